package oracle.dbtools.net.commands.objectstorage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.core.oci.OCIUtils;
import oracle.dbtools.core.oci.objectstorage.OCIObjectStorageClient;
import oracle.dbtools.core.oci.objectstorage.ObjectListOptions;
import oracle.dbtools.core.oci.objectstorage.ObjectStorageException;
import oracle.dbtools.core.oci.objectstorage.ObjectSummaryResult;
import oracle.dbtools.raptor.utils.ListPrinter;

/**
 * list objects from Object Storage via Java SDK (OCIObjectStorageClient.listObjects).
 * <p>
 * This class <b>validates input</b> from {@link ObjectStorageModel} and
 * <b>orchestrates execution</b> of an object listing operation:
 * </p>
 * <ol>
 *   <li><b>VALIDATE</b> required fields:
 *       <ul>
 *         <li>{@link ObjectStorageOptions.Symbol#NAMESPACE}&nbsp;(<code>namespace</code>)</li>
 *         <li>{@link ObjectStorageOptions.Symbol#BUCKET_NAME}&nbsp;(<code>bucket-name</code>)</li>
 *       </ul>
 *   </li>
 *   <li><b>EXECUTE</b> the listing using the model's profile. Optional listing controls are applied:
 *       {@link ObjectStorageOptions.Symbol#START}, {@link ObjectStorageOptions.Symbol#END},
 *       {@link ObjectStorageOptions.Symbol#PREFIX}, {@link ObjectStorageOptions.Symbol#FIELDS},
 *       {@link ObjectStorageOptions.Symbol#LIMIT}, {@link ObjectStorageOptions.Symbol#ALL}.</li>
 *   <li><b>RESPOND</b> with a tabular result where the first column is always {@code name}.
 *       If any {@link ObjectStorageOptions.Symbol#FIELDS} are provided, the table contains exactly those fields
 *       (plus {@code name}) and nothing else. If no fields are provided, only {@code name} is shown.</li>
 * </ol>
 */
public class ObjectList {
	private final ObjectStorageModel model;
	private final String namespace;
	private final String bucketName;
	private final String start;
	private final String end;
	private final String prefix;
	private final String fields;
	private final Integer limit;
	private final boolean all;

	/**
	 * Validation precedes assignment; optional values stay null when not supplied, except limit
	 * and all, which come from the model's typed accessors.
	 */
	public ObjectList(ObjectStorageModel model) throws ObjectStorageCommandException {
		validate(model);
		this.model = model;
		this.namespace = model.namespace();
		this.bucketName = model.bucketName();

		this.start = model.optionValue(ObjectStorageOptions.Symbol.START);
		this.end = model.optionValue(ObjectStorageOptions.Symbol.END);
		this.prefix = model.optionValue(ObjectStorageOptions.Symbol.PREFIX);
		this.fields = model.optionValue(ObjectStorageOptions.Symbol.FIELDS);
		this.limit = model.optionIntegerValue(ObjectStorageOptions.Symbol.LIMIT);
		this.all = model.optionBooleanValue(ObjectStorageOptions.Symbol.ALL);
	}

	public void execute() {
	    try {
	        OCIObjectStorageClient client = OCIObjectStorageClient.builder(model.profile()).build();

	        ObjectListOptions options = ObjectListOptions.builder(namespace, bucketName)
	                .all(all)
	                .start(start)
	                .end(end)
	                .prefix(prefix)
	                .fields(fields)
	                .limit(limit)
	                .opcClientRequestId(model.optionValue(ObjectStorageOptions.Symbol.CLIENT_REQUEST_ID))
	                .build();

	        // A null list skips the header row, so the empty message is written instead of a
	        // table.
	        List<ObjectSummaryResult> results = client.listObjects(options);

	        List<List<?>> table = new ArrayList<>();
	        if (results != null) {
	            // Ordered, deduped parsed fields (always includes "name")
	            List<String> orderedFields = parseFields(fields); // e.g. [name, size, timecreated, ...]
	            // Headers in the SAME order as the values
	            List<String> headers = buildHeaders(orderedFields);

	            // The header row is always the first entry, so the table holds at least one row
	            // whenever results is non-null.
	            table.add(new ArrayList<>(headers)); // header row (copy)

	            for (ObjectSummaryResult r : results) {
	                if (r != null) {
	                    int httpStatusCode = r.getStatusCode();
						// Entries with a status other than 200 or 204 get an error line and are
						// left out of the table, but the remaining entries still print.
						if ((httpStatusCode != 200) && (httpStatusCode != 204)) {
							model.context().writeln(
									ObjectStorageMessages.format("ERR_LIST_OBJECT", r.getObjecttName()));
						} else {
							// Cells follow orderedFields, the same order used to build headers, so
							// columns line up.
							List<Object> row = new ArrayList<>(headers.size());
							for (String key : orderedFields) {
								// Values in same order as headers
								row.add(valueForField(r, key));
							}
							table.add(row);
						}
	                }
	            }
	        }

	        // Greater than 1 because row 0 is the header; a header-only table means no objects
	        // were listed.
	        if (table.size() > 1) {
	            new ListPrinter().printListofList(model.context(), table);
	        } else {
				model.context().writeln(ObjectStorageMessages.get("OBJECT_LIST_EMPTY"));
			}
	    } catch (ObjectStorageException e) {
	        model.context().writeln(e.getLocalizedMessage());
	    }
	}

	private void validate(ObjectStorageModel model) throws ObjectStorageCommandException {
		StringBuilder sb = new StringBuilder();
		// Uses '\n' instead of the platform line separator used by the other commands.
		if (OCIUtils.isEmpty(model.namespace())) sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_NAMESPACE")).append('\n');
		if (OCIUtils.isEmpty(model.bucketName())) sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_BUCKETNAME")).append('\n');
		if (sb.length() > 0) throw new ObjectStorageCommandException(sb.toString());
	}

	/** Parse user-provided fields (comma-separated), trim, lowercase, remove blanks, ensure "name" first, dedupe while preserving rest order. */
	private static List<String> parseFields(String fields) {
	    Set<String> seen = new LinkedHashSet<>();
	    // Inserted before any user field, so "name" stays first even if listed later; a user
	    // "name" is skipped as a duplicate.
	    seen.add("name"); // always first

	    if (fields != null && !fields.isBlank()) {
	        for (String p : fields.split(",")) {
	            // Locale.ROOT keeps lowercasing independent of the default locale, e.g. "Size,
	            // ETAG" becomes [name, size, etag].
	            String f = p.trim().toLowerCase(Locale.ROOT);
	            if (!f.isEmpty() && !"name".equals(f)) seen.add(f);
	        }
	    }
	    // Copied into a list so callers get index order matching the LinkedHashSet insertion
	    // order.
	    return new ArrayList<>(seen);
	}

	/** Map headers in the same order as orderedFields. */
	private static List<String> buildHeaders(List<String> orderedFields) {
	    List<String> headers = new ArrayList<>(orderedFields.size());
	    for (String f : orderedFields) {
	        // Unknown fields still get a column, headed by the fallback key or its text.
	        headers.add(message(headerKeyFor(f)));
	    }
	    return headers;
	}

	/** Map each supported field to a header key. Keep aligned with valueForField(). */
	private static String headerKeyFor(String field) {
	    // Core
	    if ("name".equals(field))            return "HEADER_LIST_NAME";

	    // Storage
	    if ("size".equals(field))            return "HEADER_LIST_SIZE";

	    // Fingerprints
	    if ("etag".equals(field))            return "HEADER_LIST_ETAG";
	    if ("md5".equals(field))             return "HEADER_LIST_MD5";

	    // Lifecycle timestamps
	    if ("timecreated".equals(field))     return "HEADER_LIST_TIMECREATED";
	    if ("timemodified".equals(field))    return "HEADER_LIST_TIMEMODIFIED";

	    // Storage/archival
	    if ("storagetier".equals(field))    return "HEADER_LIST_STORAGETIER";
	    if ("archivalstate".equals(field))  return "HEADER_LIST_ARCHIVALSTATE";


	    // Fallback: uppercase header key built from the field name
	    return "HEADER_LIST_" + field.toUpperCase(Locale.ROOT);
	}

	/** Fetch message; fall back to the key if the lookup fails. */
	private static String message(String key) {
	    try {
	        // Any exception from the lookup is caught and the raw key is shown instead, so a
	        // missing header text never aborts the listing.
	        return ObjectStorageMessages.get(key);
	    } catch (Exception ignore) {
	        return key;
	    }
	}

	/** Return column value by mapped field key. MUST be aligned with headers via headerKeyFor(). */
	private static Object valueForField(ObjectSummaryResult r, String field) {
	    // Core
	    if ("name".equals(field))         return r.getObjecttName();

	    // Storage
	    if ("size".equals(field))         return r.getObjectSize();

	    // Fingerprints
	    if ("etag".equals(field))         return r.getEtag();
	    if ("md5".equals(field))          return r.getMd5();

	    // Lifecycle timestamps
	    if ("timecreated".equals(field))  return r.getTimeCreated();
	    if ("timemodified".equals(field)) return r.getTimeModified();

	    // Storage/archival
	    if ("storagetier".equals(field))   return r.getStorageTier();
	    if ("archivalstate".equals(field)) return r.getArchivalState();


	    // Fields without a getter here produce a null cell under their fallback header.
	    return null; // unknown field: blank cell
	}

	/** Safe Integer parse; returns null for blank/failure. */
	private static Integer parseIntOrNull(String s) {
		// Blank or non-numeric input yields null instead of throwing, e.g. " 12 " gives 12 and "x"
		// gives null.
		if (s == null || s.isBlank()) return null;
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	 }
}
