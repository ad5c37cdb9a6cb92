package oracle.dbtools.net.commands.objectstorage;

import oracle.dbtools.core.oci.objectstorage.OCIObjectStorageClient;
import oracle.dbtools.core.oci.objectstorage.ObjectDeleteOptions;
import oracle.dbtools.core.oci.objectstorage.ObjectDeleteResult;
import oracle.dbtools.core.oci.objectstorage.ObjectStorageException;

/**
 * delete object into Object Storage via Java SDK (OCIObjectStorageClient.deleteObject).
 *
 * <p>
 * This class <b>validates input</b> from {@link ObjectStorageModel} and
 * <b>orchestrates execution</b> of an object delete operation:
 * </p>
 * <ol>
 *   <li><b>VALIDATE</b> required fields:
 *       <ul>
 *         <li>{@link ObjectStorageOptions.Symbol#NAMESPACE}&nbsp;(<code>namespace</code>)</li>
 *         <li>{@link ObjectStorageOptions.Symbol#BUCKET_NAME}&nbsp;(<code>bucket-name</code>)</li>
 *         <li>{@link ObjectStorageOptions.Symbol#OBJECT_NAME}&nbsp;(<code>object-name</code>)</li>
 *       </ul>
 *   </li>
 *   <li><b>EXECUTE</b> the deletion using the model's profile. If {@link ObjectStorageOptions.Symbol#ETAG}&nbsp;(<code>etag</code>) is supplied it is passed with the request</li>
 *   <li><b>RESPOND</b> with user-facing message according to HTTP status:
 *       <ul>
 *         <li>Success: OBJECT_DELETE_SUCCESS</li>
 *         <li>Failure: ERR_DELETE_OBJECT</li>
 *       </ul>
 *   </li>
 * </ol>
 */
public class ObjectDelete {

	private final String bucketName;

	private String eTag;

	private final String namespace;

	private final String objectName;

	private final ObjectStorageModel model;

	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Constructs and validates delete arguments from the model.
	 *
	 * @param model parsed command model
	 * @throws ObjectStorageCommandException if validation fails
	 */
	public ObjectDelete(ObjectStorageModel model) throws ObjectStorageCommandException {

		// Validation runs before any field is set, so a model missing namespace, bucket-name or
		// object-name never yields an instance.
		validate(model);
		this.model = model;

		bucketName = model.bucketName();
		namespace = model.namespace();

		objectName = model.optionValue(ObjectStorageOptions.Symbol.OBJECT_NAME);

		// Null when etag is not given; the options builder receives it unchanged.
		eTag = model.optionValue(ObjectStorageOptions.Symbol.ETAG);
	}

	/**
	 * Builds options, calls SDK delete and writes a user-friendly result.
	 *
	 * <p>Message selection:</p>
	 * <ul>
	 * <li>200/204 and the returned object name matches: success message</li>
	 * <li>Otherwise: error message, with the status code when it is not 200/204</li>
	 * </ul>
	 */
	public void execute() {
		try {

			OCIObjectStorageClient client = OCIObjectStorageClient.builder(model.profile()).build();

			ObjectDeleteOptions options = ObjectDeleteOptions.builder(namespace, bucketName, objectName).eTag(eTag)
					.build();

			ObjectDeleteResult result = client.deleteObject(options);
			// A null result writes nothing at all, neither success nor error.
			if (result != null) {

				int httpStatusCode = result.getStatusCode();

				// Only 200 and 204 count as a completed delete; any other status is reported with
				// its code.
				if ((httpStatusCode != 200) && (httpStatusCode != 204)) {
					StringBuilder sb = new StringBuilder();
					sb.append(ObjectStorageMessages.format("ERR_DELETE_OBJECT", objectName));
					sb.append(NEW_LINE);
					sb.append(ObjectStorageMessages.format("STATUS_CODE", httpStatusCode));
					model.context().writeln(sb.toString());					
				} else {
					// Even with a success status, the returned object name must equal the
					// requested one exactly, otherwise the generic error is written without a
					// status code.
					if ((result.getObjectName() != null) && (result.getObjectName().equals(objectName))) {
						model.context()
						.writeln(ObjectStorageMessages.format("OBJECT_DELETE_SUCCESS", objectName));
					} else {
						model.context()
						.writeln(ObjectStorageMessages.format("ERR_DELETE_OBJECT", objectName));
					}					
				}
			}
		} catch (ObjectStorageException e) {
			// SDK failures are reported as text, not rethrown, so execute never signals failure to
			// its caller.
			model.context().writeln(e.getLocalizedMessage());
		}
	}

	/**
	 * Validates required options: namespace, bucket-name, object-name.
	 *
	 * @throws ObjectStorageCommandException listing every missing value
	 */
	private void validate(ObjectStorageModel model) throws ObjectStorageCommandException {
		// Collects every missing option so the user sees all of them in one exception rather than
		// one per run.
		StringBuilder sb = new StringBuilder();

		// MANDATORY PARAMETERS
		if (isEmpty(model.namespace())) {
			sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_NAMESPACE")).append(NEW_LINE);
		}

		if (isEmpty(model.bucketName())) {
			sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_BUCKETNAME")).append(NEW_LINE);
		}
		if (isEmpty(model.optionValue(ObjectStorageOptions.Symbol.OBJECT_NAME))) {
			sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_OBJECTNAME")).append(NEW_LINE);
		}

		if (sb.length() > 0) {
			throw new ObjectStorageCommandException(sb.toString());
		}
	}

	/** True for null or blank strings. */
	private static boolean isEmpty(String s) {
		// Whitespace-only values count as missing, e.g. "  " fails the same way as null.
		return s == null || s.trim().isEmpty();
	}
}
