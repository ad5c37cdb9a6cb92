package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed representation of the export archive's {@code manifest.json} plus
 * a {@code writeTo}/{@code readFrom} convenience layer that delegates to
 * jackson-jr ("JSON" facade).
 *
 * <p>Mutable POJO (getters / setters / no-arg ctor) so jackson-jr can
 * bind directly to/from JSON without ceremony.
 * {@link JSON.Feature#PRESERVE_FIELD_ORDERING} keeps the wire output in
 * field-declaration order, and {@link JSON.Feature#WRITE_NULL_PROPERTIES}
 * is disabled so absent values don't appear as {@code "folder":null} on
 * the wire. The {@code getFolderOptional()} accessor exposes an Optional
 * for callers that want the absence-aware API on top of the flat-string
 * JSON contract.
 *
 * <p>All keys {@code camelCase}, no extended structures.
 */
public final class ExportManifest {

	/**
	 * Default format version stamped on manifests made by the builder; readFrom does not check it.
	 */
	private static final String CURRENT_FORMAT_VERSION = "1.0";

	private String formatVersion;
	private String exportTimestamp;
	private boolean preserveFolderStructure;
	private List<ConnectionEntry> connections;

	/** Per-connection summary recorded in the manifest. */
	public static final class ConnectionEntry {
		private String identifier;
		private String name;
		private String type;
		private String folder;

		public ConnectionEntry() { /* no-arg ctor for jackson-jr bean construction */ }

		public ConnectionEntry(String identifier, String name, String type, String folder) {
			this.identifier = identifier;
			this.name = name;
			this.type = type;
			this.folder = folder;
		}

		public String getIdentifier() { return identifier; }
		public String getName()       { return name; }
		public String getType()       { return type; }
		public String getFolder()     { return folder; }

		/** {@code Optional}-flavoured accessor for callers that prefer
		 *  absence-aware API; mirrors {@link #getFolder()}. */
		public Optional<String> getFolderOptional() {
			return Optional.ofNullable(folder);
		}

		public void setIdentifier(String identifier) { this.identifier = identifier; }
		public void setName(String name)             { this.name = name; }
		public void setType(String type)             { this.type = type; }
		public void setFolder(String folder)         { this.folder = folder; }
	}

	/**
	 * Only this path gives a mutable list. Builder-made manifests hold an unmodifiable one, so
	 * adding to getConnections() on them throws.
	 */
	public ExportManifest() {
		// No-arg ctor for jackson-jr. Initialise mutable container so
		// callers don't have to null-check.
		this.connections = new ArrayList<>(0);
	}

	private ExportManifest(Builder builder) {
		this.formatVersion = builder.formatVersion;
		this.exportTimestamp = builder.exportTimestamp;
		this.preserveFolderStructure = builder.preserveFolderStructure;
		// Copied defensively, so later addConnection calls on the builder don't change a manifest
		// that was already built.
		this.connections = Collections.unmodifiableList(new ArrayList<>(builder.connections));
	}

	// ----------------------------------------------------------------
	// Getters — used by jackson-jr during serialisation
	// ----------------------------------------------------------------

	public String getFormatVersion() { return formatVersion; }
	public String getExportTimestamp() { return exportTimestamp; }
	public boolean isPreserveFolderStructure() { return preserveFolderStructure; }
	public List<ConnectionEntry> getConnections() { return connections; }

	// ----------------------------------------------------------------
	// Setters — used by jackson-jr during deserialisation
	// ----------------------------------------------------------------

	public void setFormatVersion(String formatVersion) { this.formatVersion = formatVersion; }
	public void setExportTimestamp(String exportTimestamp) { this.exportTimestamp = exportTimestamp; }
	public void setPreserveFolderStructure(boolean preserveFolderStructure) { this.preserveFolderStructure = preserveFolderStructure; }
	public void setConnections(List<ConnectionEntry> connections) { this.connections = connections; }

	// ----------------------------------------------------------------
	// JSON I/O convenience layer (jackson-jr)
	// ----------------------------------------------------------------

	/** Write this manifest as pretty-printed JSON to {@code out}.
	 *  Caller owns the stream — we don't close it. */
	public void writeTo(OutputStream out) throws IOException {
		JsonGenerator gen = new JsonFactory().createGenerator(out);
		// Keeps the caller's stream open; only this generator is flushed.
		gen.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		JSON json = JSON.builder()
			.enable(JSON.Feature.PRETTY_PRINT_OUTPUT)
			.enable(JSON.Feature.PRESERVE_FIELD_ORDERING)
			.disable(JSON.Feature.WRITE_NULL_PROPERTIES)
			.build();
		json.write(this, gen);
		gen.flush();
		// do not close
	}

	/** Serialise this manifest to a pretty-printed JSON string. */
	public String toJson() throws IOException {
		return JSON.builder()
			.enable(JSON.Feature.PRETTY_PRINT_OUTPUT)
			.enable(JSON.Feature.PRESERVE_FIELD_ORDERING)
			.disable(JSON.Feature.WRITE_NULL_PROPERTIES)
			.build()
			.asString(this);
	}

	/** Read a manifest from a JSON stream. */
	public static ExportManifest readFrom(InputStream in) throws IOException {
		// Uses the default JSON settings. A missing connections key keeps the empty list from the
		// no-arg ctor, but an explicit null sets it to null.
		return JSON.std.beanFrom(ExportManifest.class, in);
	}

	public static Builder builder() { return new Builder(); }

	/** Fluent builder. */
	public static final class Builder {
		private String formatVersion = CURRENT_FORMAT_VERSION;
		/**
		 * Taken when the builder is created, not at build(), unless overridden.
		 */
		private String exportTimestamp = Instant.now().toString();
		private boolean preserveFolderStructure = false;
		private final List<ConnectionEntry> connections = new ArrayList<>();

		private Builder() { }

		public Builder formatVersion(String formatVersion) { this.formatVersion = formatVersion; return this; }
		public Builder exportTimestamp(String exportTimestamp) { this.exportTimestamp = exportTimestamp; return this; }
		public Builder preserveFolderStructure(boolean preserveFolderStructure) { this.preserveFolderStructure = preserveFolderStructure; return this; }

		public Builder addConnection(String id, String name, String type, String folder) {
			this.connections.add(new ConnectionEntry(id, name, type, folder));
			return this;
		}

		public Builder addConnection(ConnectionEntry entry) {
			// Unlike the four-arg overload, a null entry is rejected here.
			this.connections.add(Objects.requireNonNull(entry, "entry"));
			return this;
		}

		public ExportManifest build() { return new ExportManifest(this); }
	}
}
