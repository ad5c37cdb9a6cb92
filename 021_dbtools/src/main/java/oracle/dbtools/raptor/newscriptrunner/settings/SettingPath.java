package oracle.dbtools.raptor.newscriptrunner.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Immutable, never-null dotted path to a setting, decomposed at construction into an
 * {@linkplain #segments() unmodifiable ordered list} of segments.
 *
 * <p>Segments are lower-cased and validated against {@code ^[a-zA-Z0-9_-]+$}, so the path
 * is case-insensitive and the separator {@value #SEPARATOR} can never appear inside a
 * segment.
 *
 * <p>The list itself is the canonical representation; {@link #fullPath()} is a cached
 * join of the segments.
 */
public final class SettingPath {

	private static final Pattern VALID_SEGMENT_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

	private static final String SEPARATOR = ".";

	/**
	 * Underlying local variable that contains the normalized and decomposed path. Lower case representation.
	 */
	private final List<String> segments;

	/**
	 * Underlying local variable that contains the normalized and non-decomposed path. Lower case representation.
	 */
	private final String fullPath;

	private SettingPath(List<String> segs) {
		this.segments = Collections.unmodifiableList(segs);
		this.fullPath = String.join(SEPARATOR, segs);
	}

	/**
	 * Parses a dotted path into a {@code SettingPath}.
	 *
	 * @param dottedPath e.g. <code>"editor.timeout"</code>
	 * @return a new instance of the {@code SettingPath} linked to <code>dottedPath</code> parameter
	 * @throws IllegalArgumentException if the path is {@code null}/blank or any segment
	 *         fails {@code ^[a-zA-Z0-9_-]+$}.
	 */
	public static SettingPath of(String dottedPath) {
		if (dottedPath == null || dottedPath.isBlank()) {
			throw new IllegalArgumentException("path can not be null or blank");
		}

		// Lower-casing before the split makes "Editor.Timeout" and "editor.timeout" produce equal
		// paths.
		String norm = dottedPath.toLowerCase(Locale.ROOT);
		// The separator is escaped because split takes a regex and a bare dot would match any
		// character. Split drops trailing empty strings, so "a.b." yields ["a","b"], but "a..b" or
		// ".a" leaves an empty segment that fails validation.
		String[] parts = norm.split("\\" + SEPARATOR);
		List<String> segs = new ArrayList<>(parts.length);
		for (String p : parts) {
			if (isNotValid(p)) {
				throw new IllegalArgumentException("invalid segment '" + p
						+ "' in path: " + dottedPath);
			}
			segs.add(p);
		}
		return new SettingPath(segs);
	}

	/**
	 * Builds a path from explicit segments.
	 *
	 * @param first first segment
	 * @param more  remaining segments
	 * @return a new instance of the {@code SettingPath} linked to <code>first</code> and <code>more</code> parameter
	 * @throws IllegalArgumentException if {@code null} or blank segments
	 */
	public static SettingPath of(String first, String... more) {
		// A null or blank first segment is allowed when more segments follow; a null first is then
		// omitted, but a blank one is kept, so the joined string starts with a separator or a
		// blank and the re-parse below rejects it.
		if ((first == null || first.isBlank()) && (more == null || more.length == 0)) {
			throw new IllegalArgumentException("first segment can not be null or blank");
		}

		StringBuilder sb = new StringBuilder();
		if (first != null) {
			sb.append(first.toLowerCase(Locale.ROOT));
		}

		if (more != null) {
			for (String s : more) {
				// Only the trailing segments are checked here; the first one is validated when the
				// joined string is parsed again.
				if (isNotValid(s)) {
					throw new IllegalArgumentException("segment can not be null or blank");
				}
				sb.append(SEPARATOR).append(s.toLowerCase(Locale.ROOT));
			}
		}
		// Re-parsing the joined string applies the same validation and normalization as the
		// single-string form.
		return of(sb.toString());
	}

	/**
	 * Returns the segments, e.g. <code>["editor", "timeout"]</code> for {@code editor.timeout}
	 *
	 * @return segments of the path
	 */
	public List<String> segments() {
		return segments;
	}

	/**
	 * Returns the segments size.
	 *
	 * @return the segments size
	 */
	public int size() {
		return segments.size();
	}

	/**
	 * The full dotted path, e.g. <code>"editor.timeout"</code> or just {@code "editor"}.
	 *
	 * @return the full dotted path
	 */
	public String fullPath() {
		return fullPath;
	}

	/**
	 * Gets the last segment.
	 *
	 * @return the last segment
	 */
	public String last() {
		// The parsers never produce an empty list, so this index is valid for their results; a
		// path from sub with an empty range would fail here.
		return segments.get(segments.size() - 1);
	}

	/**
	 * Gets a path made of the first segment only.
	 *
	 * @return the root path
	 */
	public SettingPath root() {
		return of(segments.get(0));
	}

	/**
	 * The parent path, or {@link Optional#empty()} if this path has only one segment
	 * (e.g. <code>"version"</code> has no parent).
	 *
	 * @return the parent path
	 */
	public Optional<SettingPath> parent() {
		if (segments.size() <= 1) {
			return Optional.empty();
		} else {
			// The sublist is copied so the parent does not share a view backed by this path's
			// list.
			return Optional.of(new SettingPath(new ArrayList<>(segments.subList(0, segments.size() - 1))));
		}
	}

	/**
	 * Builds a new path from a range of this path's segments.
	 *
	 * @param fromIndex index of the first segment, inclusive
	 * @param toIndex index of the last segment, exclusive
	 * @return the new <code>SettingPath</code> containing the selected segments
	 */
	public SettingPath sub(int fromIndex, int toIndex) {
		// Indices follow List.subList, so out-of-range values throw IndexOutOfBoundsException;
		// equal indices give an empty path.
		return new SettingPath(new ArrayList<>(segments.subList(fromIndex, toIndex)));
	}

	/**
	 * Checks whether this path begins with all segments of <code>other</code>.
	 *
	 * @param other the prefix path
	 * @return {@code true} if this path starts with <code>other</code> else {@code false}
	 */
	public boolean startsWith(SettingPath other) {
		if (other == null) {
			return false;
		}

		if (other.segments.size() > this.segments.size()) {
			return false;
		}

		for (int i = 0; i < other.segments.size(); i++) {
			if (!this.segments.get(i).equals(other.segments.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The namespace (root segment), e.g. <code>"editor"</code> for {@code editor.timeout},
	 * or {@link Optional#empty()} for a single-segment path.
	 *
	 * @return the namespace, if it exists
	 */
	public Optional<String> namespaceId() {
		// Only paths with at least two segments have a namespace; "version" gives empty while
		// "editor.timeout" gives "editor".
		if (segments.isEmpty() || segments.size() < 2) {
			return Optional.empty();
		} else {
			return Optional.of(segments.get(0));
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SettingPath that = (SettingPath) o;
		// Equality and hashing use only the joined string, which is derived from the segments, so
		// equal segment lists give equal paths.
		return Objects.equals(fullPath, that.fullPath);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fullPath);
	}

	@Override
	public String toString() {
		// Renders with a space instead of the separator, so "editor.timeout" displays as "editor
		// timeout"; this is not parseable by of().
		return namespaceId()
			.map(namespace -> namespace + " " + this.last())
			.orElse(this.last());
	}

	/**
	 * The separator between segments.
	 *
	 * @return the separator between segments, i.e. <code>.</code> for the dotted path.
	 */
	public static String separator() {
		return SEPARATOR;
	}

	private static boolean isNotValid(String s) {
		return s == null || !VALID_SEGMENT_PATTERN.matcher(s).matches();
	}
}
