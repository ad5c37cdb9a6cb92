/*
 * Compares one table as loaded from a fresh install and from two upgraded installs, and returns a
 * plain-text diagnostic report. analyze first appends row and full-key counts, then a breakdown of
 * which sides hold each full key. Next comes a classification of full keys for rows that share a
 * raw primary key, and last a per-column classification of non-key values for rows that share a
 * full key. Both classifications compare fresh with each upgraded side and the two upgraded sides
 * with each other. Stats tallies each class and keeps a few sample keys for printing; the analyzer
 * holds no state between calls.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Diagnostic-only analyzer for comparing fresh and upgraded installs.
 *
 * For each table it reports:
 * - full-key presence across the three sides;
 * - raw-pk-aligned fullKey stability and mismatches;
 * - non-key column differences classified as deterministic actual differences vs id-drift suspects.
 */
public class TernaryDiffAnalyzer {

	/**
	 * Number of sample keys kept per class; the count keeps growing past this limit.
	 */
	private static final int SAMPLE_LIMIT = 5;

	enum FullKeyClassification {
		/** All three full keys are the same. */
		STABLE,
		/** Fresh differs, but the two upgraded sides agree. Probably PK-shift caused by deterministic id drift. */
		DETERMINISTIC_KEY_DRIFT_CANDIDATE,
		/** Fresh differs from both upgrade sides, with the upgrade sides different from each other. */
		VOLATILE_OR_BAD_KEY_CANDIDATE,
		/** Fresh matches one upgraded side but not the other. */
		ONE_OFF_KEY_MISMATCH,
		/** Full key is missing for at least one side. */
		NULL_FULL_KEY
	}

	enum ColumnClassification {
		/** Fresh differs, but the two upgraded sides agree. */
		DETERMINISTIC_ACTUAL_DIFF,
		/** Fresh differs from both upgrade sides, and the two upgrade sides differ from each other. */
		VOLATILE_NOISE_CANDIDATE,
		/** Fresh matches one upgraded side but not the other. */
		ONE_OFF_ENVIRONMENT_SPECIFIC,
		/** Any difference in an id-like column. */
		DRIFT_CANDIDATE
	}

	/**
	 * Per-class tally: count includes every occurrence, while samples keeps only the first
	 * SAMPLE_LIMIT in arrival order.
	 */
	static class Stats {
		int count;
		final List<String> samples = new LinkedList<>();
		void add(String sample)
		{	count++;
			if (samples.size() < SAMPLE_LIMIT)
			{	samples.add(sample);
			}
		}
	}

	/**
	 * Sections are appended in a fixed order, and only the fresh side's table name is printed as
	 * the heading.
	 */
	public String analyze(Table fresh, Table upgraded1, Table upgraded2) throws SQLException
	{	StringBuilder report = new StringBuilder();
		report.append(fresh.fullTableName).append('\n');
		report.append("rows: fresh=").append(fresh.rawPk2row.size())
			.append(" up1=").append(upgraded1.rawPk2row.size())
			.append(" up2=").append(upgraded2.rawPk2row.size()).append('\n');
		report.append("fullKeys: fresh=").append(fresh.fullKey2row.size())
			.append(" up1=").append(upgraded1.fullKey2row.size())
			.append(" up2=").append(upgraded2.fullKey2row.size()).append('\n').append('\n');

		appendFullKeyPresence(report, fresh, upgraded1, upgraded2);
		Map<FullKeyClassification, Stats> fullKeyStats = classifyFullKeys(fresh, upgraded1, upgraded2);
		appendStats(report, "full-key analysis (raw-pk aligned, diagnostic only)", fullKeyStats);

		Map<ColumnClassification, Map<String, Stats>> columnStats = classifyColumns(fresh, upgraded1, upgraded2);
		appendColumnStats(report, columnStats);
		return report.toString();
	}

	/**
	 * Walks the union of the three full-key sets. The branches test the seven non-empty presence
	 * combinations in turn, so each key lands in exactly one counter.
	 */
	private void appendFullKeyPresence(StringBuilder report, Table fresh, Table upgraded1, Table upgraded2)
	{
		Set<ProjectedTuple> keys = new TreeSet<>();
		keys.addAll(fresh.fullKey2row.keySet());
		keys.addAll(upgraded1.fullKey2row.keySet());
		keys.addAll(upgraded2.fullKey2row.keySet());
		int stable = 0, freshOnly = 0, up1Only = 0, up2Only = 0, freshUp1 = 0, freshUp2 = 0, up1Up2 = 0;
		for (ProjectedTuple key: keys)
		{	boolean inFresh = fresh.fullKey2row.containsKey(key);
			boolean inUp1 = upgraded1.fullKey2row.containsKey(key);
			boolean inUp2 = upgraded2.fullKey2row.containsKey(key);
			if (inFresh && inUp1 && inUp2)
			{	stable++;
			}
			else if (inFresh && !inUp1 && !inUp2)
			{	freshOnly++;
			}
			else if (!inFresh && inUp1 && !inUp2)
			{	up1Only++;
			}
			else if (!inFresh && !inUp1 && inUp2)
			{	up2Only++;
			}
			else if (inFresh && inUp1)
			{	freshUp1++;
			}
			else if (inFresh && inUp2)
			{	freshUp2++;
			}
			else if (inUp1 && inUp2)
			{	up1Up2++;
			}
		}
		report.append("full-key presence\n");
		report.append("  stable in all three: ").append(stable).append('\n');
		report.append("  fresh only: ").append(freshOnly).append('\n');
		report.append("  up1 only: ").append(up1Only).append('\n');
		report.append("  up2 only: ").append(up2Only).append('\n');
		report.append("  fresh+up1 only: ").append(freshUp1).append('\n');
		report.append("  fresh+up2 only: ").append(freshUp2).append('\n');
		report.append("  up1+up2 only: ").append(up1Up2).append('\n').append('\n');
	}

	/**
	 * Only raw keys present on all three sides are compared, so a row whose raw key is missing
	 * from any side is skipped here.
	 */
	private Map<FullKeyClassification, Stats> classifyFullKeys(Table fresh, Table upgraded1, Table upgraded2) throws SQLException
	{	Map<FullKeyClassification, Stats> ret = new EnumMap<>(FullKeyClassification.class);
		Set<ProjectedTuple> rawKeys = new TreeSet<>();
		rawKeys.addAll(fresh.rawPk2row.keySet());
		rawKeys.retainAll(upgraded1.rawPk2row.keySet());
		rawKeys.retainAll(upgraded2.rawPk2row.keySet());
		for (ProjectedTuple rawKey: rawKeys)
		{	ProjectedTuple freshKey = fullKey(fresh.rawPk2row.get(rawKey));
			ProjectedTuple up1Key = fullKey(upgraded1.rawPk2row.get(rawKey));
			ProjectedTuple up2Key = fullKey(upgraded2.rawPk2row.get(rawKey));
			FullKeyClassification classification = classifyFullKey(freshKey, up1Key, up2Key);
			stats(ret, classification).add(sample(rawKey));
		}
		return ret;
	}

	private ProjectedTuple fullKey(Tuple row) throws SQLException
	{	if (row == null)
		{	return null;
		}
		return row.fullKey();
	}

	/**
	 * Test order matters, because the agreeing-upgrades test must come before the both-differ
	 * test. Keys A, B, B give DETERMINISTIC_KEY_DRIFT_CANDIDATE, and A, B, C give
	 * VOLATILE_OR_BAD_KEY_CANDIDATE. A, A, B and A, B, A both give ONE_OFF_KEY_MISMATCH.
	 */
	private FullKeyClassification classifyFullKey(ProjectedTuple freshKey, ProjectedTuple up1Key, ProjectedTuple up2Key)
	{	if (freshKey == null || up1Key == null || up2Key == null)
		{	return FullKeyClassification.NULL_FULL_KEY;
		}
		boolean freshEqualsUp1 = freshKey.equals(up1Key);
		boolean freshEqualsUp2 = freshKey.equals(up2Key);
		boolean up1EqualsUp2 = up1Key.equals(up2Key);
		if (freshEqualsUp1 && freshEqualsUp2)
		{	return FullKeyClassification.STABLE;
		}
		if (!freshEqualsUp1 && !freshEqualsUp2 && up1EqualsUp2)
		{	return FullKeyClassification.DETERMINISTIC_KEY_DRIFT_CANDIDATE;
		}
		if (!freshEqualsUp1 && !freshEqualsUp2)
		{	return FullKeyClassification.VOLATILE_OR_BAD_KEY_CANDIDATE;
		}
		return FullKeyClassification.ONE_OFF_KEY_MISMATCH;
	}

	private Map<ColumnClassification, Map<String, Stats>> classifyColumns(Table fresh, Table upgraded1, Table upgraded2)
	{	Map<ColumnClassification, Map<String, Stats>> ret = new EnumMap<>(ColumnClassification.class);
		// Column diagnostics use fullKey alignment because rows with unstable full keys are reported by full-key analysis.
		Set<ProjectedTuple> stableKeys = new TreeSet<>();
		// The intersection keeps only full keys found on all three sides, so each lookup below
		// finds a row on every side.
		stableKeys.addAll(fresh.fullKey2row.keySet());
		stableKeys.retainAll(upgraded1.fullKey2row.keySet());
		stableKeys.retainAll(upgraded2.fullKey2row.keySet());
		// Primary-key, reference and semantic columns are left out of value comparison; the set
		// comes from the fresh table alone.
		Set<String> nonValueColumns = nonValueColumns(fresh);
		for (ProjectedTuple fullKey: stableKeys)
		{	Tuple freshRow = fresh.fullKey2row.get(fullKey);
			Tuple up1Row = upgraded1.fullKey2row.get(fullKey);
			Tuple up2Row = upgraded2.fullKey2row.get(fullKey);
			// The comparable column set is rebuilt for every row, but it depends only on the three
			// headers, so it is the same each time.
			for (String column: comparableColumns(fresh, upgraded1, upgraded2))
			{	if (nonValueColumns.contains(column))
				{	continue;
				}
				String freshValue = freshRow.stringValue(column);
				String up1Value = up1Row.stringValue(column);
				String up2Value = up2Row.stringValue(column);
				ColumnClassification classification = classifyColumn(column, freshValue, up1Value, up2Value);
				// Null means all three values agree, so nothing is recorded.
				if (classification == null)
				{	continue;
				}
				stats(ret, classification, column).add(sample(fullKey));
			}
		}
		return ret;
	}

	/**
	 * Keeps the fresh columns that also exist on both upgraded sides, in fresh header order; a
	 * column missing from either upgraded side is never compared.
	 */
	private Set<String> comparableColumns(Table fresh, Table upgraded1, Table upgraded2)
	{	Set<String> ret = new LinkedHashSet<>();
		for (String column: fresh.headerName2Pos.keySet())
		{	if (upgraded1.headerName2Pos.containsKey(column) && upgraded2.headerName2Pos.containsKey(column))
			{	ret.add(column);
			}
		}
		return ret;
	}

	private Set<String> nonValueColumns(Table table)
	{	Set<String> ret = new HashSet<>();
		ret.addAll(table.pkColumns());
		// refOutColumns and refInColumns are iterated as Object and cast to String.
		for (Object column: table.refOutColumns())
		{	ret.add((String) column);
		}
		for (Object column: table.refInColumns())
		{	ret.add((String) column);
		}
		for (String column: table.thisTableSemanticColumns())
		{	ret.add(column);
		}
		return ret;
	}

	/**
	 * Objects.equals treats two nulls as equal. Any disagreement in an id-like column becomes
	 * DRIFT_CANDIDATE before the three-way pattern is checked. For other columns, fresh X with
	 * upgrades Y, Y gives DETERMINISTIC_ACTUAL_DIFF, and X, Y, Z gives VOLATILE_NOISE_CANDIDATE.
	 * X, X, Y gives ONE_OFF_ENVIRONMENT_SPECIFIC.
	 */
	private ColumnClassification classifyColumn(String column, String freshValue, String up1Value, String up2Value)
	{	boolean freshEqualsUp1 = Objects.equals(freshValue, up1Value);
		boolean freshEqualsUp2 = Objects.equals(freshValue, up2Value);
		boolean up1EqualsUp2 = Objects.equals(up1Value, up2Value);
		if (freshEqualsUp1 && freshEqualsUp2)
		{	return null;
		}
		if (isIdLike(column))
		{	return ColumnClassification.DRIFT_CANDIDATE;
		}
		if (!freshEqualsUp1 && !freshEqualsUp2 && up1EqualsUp2)
		{	return ColumnClassification.DETERMINISTIC_ACTUAL_DIFF;
		}
		if (!freshEqualsUp1 && !freshEqualsUp2)
		{	return ColumnClassification.VOLATILE_NOISE_CANDIDATE;
		}
		return ColumnClassification.ONE_OFF_ENVIRONMENT_SPECIFIC;
	}

	/**
	 * Matches by name alone: USER# and OBJ# match because they end with #, as do names ending in
	 * OID$ and the exact names TOID and TVOID, while NAME does not.
	 */
	private boolean isIdLike(String column)
	{	return column.endsWith("#")
			|| column.endsWith("OBJ#")
			|| column.endsWith("OID$")
			|| "OID$".equals(column)
			|| "TOID".equals(column)
			|| "TVOID".equals(column);
	}

	/**
	 * Creates the Stats for a class the first time that class is seen.
	 */
	private Stats stats(Map<FullKeyClassification, Stats> stats, FullKeyClassification classification)
	{	Stats ret = stats.get(classification);
		if (ret == null)
		{	ret = new Stats();
			stats.put(classification, ret);
		}
		return ret;
	}

	/**
	 * Creates the per-class column map and the column's Stats on first use; the TreeMap sorts
	 * columns by name for the report.
	 */
	private Stats stats(Map<ColumnClassification, Map<String, Stats>> stats, ColumnClassification classification, String column)
	{	Map<String, Stats> byColumn = stats.get(classification);
		if (byColumn == null)
		{	byColumn = new TreeMap<>();
			stats.put(classification, byColumn);
		}
		Stats ret = byColumn.get(column);
		if (ret == null)
		{	ret = new Stats();
			byColumn.put(column, ret);
		}
		return ret;
	}

	/**
	 * Prints classes in enum declaration order and skips any never seen. Each class appears as its
	 * lower-case name, such as "stable: 12", followed by its sample lines.
	 */
	private void appendStats(StringBuilder report, String title, Map<FullKeyClassification, Stats> stats)
	{	report.append(title).append('\n');
		for (FullKeyClassification classification: FullKeyClassification.values())
		{	Stats stat = stats.get(classification);
			if (stat == null)
			{	continue;
			}
			report.append("  ").append(classification.name().toLowerCase(Locale.ROOT));
			appendStat(report, stat);
		}
		report.append('\n');
	}

	/**
	 * Classes print in enum order, with their columns listed alphabetically beneath each class and
	 * indented one level deeper.
	 */
	private void appendColumnStats(StringBuilder report, Map<ColumnClassification, Map<String, Stats>> stats)
	{	report.append("non-key column analysis\n");
		for (ColumnClassification classification: ColumnClassification.values())
		{	Map<String, Stats> byColumn = stats.get(classification);
			if (byColumn == null || byColumn.isEmpty())
			{	continue;
			}
			report.append("  ").append(classification.name().toLowerCase(Locale.ROOT)).append('\n');
			for (String column: byColumn.keySet())
			{	report.append("    ").append(column);
				Stats stat = byColumn.get(column);
				appendStat(report, stat);
			}
		}
		report.append('\n');
	}

	private void appendStat(StringBuilder report, Stats stat)
	{	report.append(": ").append(stat.count).append('\n');
		for (String sample: stat.samples)
		{	report.append("      sample: ").append(sample).append('\n');
		}
	}

	/**
	 * Flattens the key's condition text onto one line; text longer than 240 characters becomes its
	 * first 237 characters plus three dots, 240 in all.
	 */
	private String sample(ProjectedTuple tuple)
	{	String sample = tuple.condition().replace('\n', ' ');
		if (sample.length() <= 240)
		{	return sample;
		}
		return sample.substring(0, 237) + "...";
	}
}
