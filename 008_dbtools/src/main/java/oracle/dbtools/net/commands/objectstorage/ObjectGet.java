package oracle.dbtools.net.commands.objectstorage;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.core.oci.objectstorage.OCIObjectStorageClient;
import oracle.dbtools.core.oci.objectstorage.ObjectGetOptions;
import oracle.dbtools.core.oci.objectstorage.ObjectGetResult;
import oracle.dbtools.core.oci.objectstorage.ObjectStorageException;

/**
 * download an object from Object Storage via Java SDK (OCIObjectStorageClient.getObject).
 *
 * <p>
 * This class <b>validates input</b> from {@link ObjectStorageModel} and
 * <b>orchestrates execution</b> of an object get operation:
 * </p>
 * <ol>
 *   <li><b>VALIDATE</b> required fields:
 *       <ul>
 *         <li>{@link ObjectStorageOptions.Symbol#NAMESPACE}&nbsp;(<code>namespace</code>)</li>
 *         <li>{@link ObjectStorageOptions.Symbol#BUCKET_NAME}&nbsp;(<code>bucket-name</code>)</li>
 *         <li>{@link ObjectStorageOptions.Symbol#OBJECT_NAME}&nbsp;(<code>object-name</code>)</li>
 *         <li>{@link ObjectStorageOptions.Symbol#FILE}&nbsp;(<code>file</code>)</li>
 *         <li>{@code etag} and {@code avoid-etag-match} cannot be supplied at the same time</li>
 *       </ul>
 *   </li>
 *   <li><b>EXECUTE</b> the download using the model's profile. {@link ObjectStorageOptions.Symbol#ETAG}&nbsp;(<code>etag</code>) and {@link ObjectStorageOptions.Symbol#AVOID_ETAG_MATCH}&nbsp;(<code>avoid-etag-match</code>) are passed with the request when supplied</li>
 *   <li><b>RESPOND</b> with user-facing message according to HTTP status:
 *       <ul>
 *         <li>Success: OBJECT_GET_SUCCESS</li>
 *         <li>Failure: ERR_DOWNLOAD_FILE</li>
 *       </ul>
 *   </li>
 * </ol>
 */
public class ObjectGet {

	private final String avoidEtag;

	private final String bucketName;

	private String eTag;

	private final Path filePath;

	private final String namespace;

	private final String objectName;

	private final ObjectStorageModel model;

	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Constructs and validates get arguments from the model.
	 *
	 * @param model parsed command model
	 * @throws ObjectStorageCommandException if validation fails
	 */
	public ObjectGet(ObjectStorageModel model) throws ObjectStorageCommandException {

		// Validation runs first, so an invalid model never reaches the field assignments.
		validate(model);
		this.model = model;

		namespace = model.namespace();
		bucketName = model.bucketName();
		objectName = model.optionValue(ObjectStorageOptions.Symbol.OBJECT_NAME);
		// The path comes from model.filePath() while validation checks the FILE option string;
		// both are expected to reflect the same input.
		filePath = model.filePath();
		eTag = model.optionValue(ObjectStorageOptions.Symbol.ETAG);
		avoidEtag = model.optionValue(ObjectStorageOptions.Symbol.AVOID_ETAG_MATCH);
	}

	/**
	 * Builds options, calls SDK get and writes a user-friendly result.
	 *
	 * <p>Message selection:</p>
	 * <ul>
	 * <li>200/206 and the downloaded file exists: success message</li>
	 * <li>Otherwise: error message, with the status code when it is not 200/206</li>
	 * </ul>
	 */
	public void execute() {
		try {

			OCIObjectStorageClient client = OCIObjectStorageClient.builder(model.profile()).build();

			ObjectGetOptions options = ObjectGetOptions.builder(namespace, bucketName, objectName, filePath).eTag(eTag)
					.avoidEtag(avoidEtag).build();

			ObjectGetResult result = client.getObject(options);
			if (result != null) {

				int httpStatusCode = result.getStatusCode();

				// 200 and 206 (partial content) are the statuses treated as a successful download.
				if ((httpStatusCode != 200) && (httpStatusCode != 206)) {
					StringBuilder sb = new StringBuilder();
					sb.append(ObjectStorageMessages.format("ERR_DOWNLOAD_FILE", objectName, filePath));
					sb.append(NEW_LINE);
					// When avoid-etag-match was given and the object's etag equals it, an extra
					// line explains the refusal before the status code.
					if (avoidEtag != null) {
						String objectETag = result.getETag();
						// Checking objectETag for null first keeps a result without an etag from
						// adding the explanation line.
						if ((objectETag != null) && (avoidEtag.equals(objectETag))) {
							sb.append(ObjectStorageMessages.format("ERR_AVOID_ETAG_MATCH", objectETag));
							sb.append(NEW_LINE);
						}
					}
					sb.append(ObjectStorageMessages.format("STATUS_CODE", httpStatusCode));
					model.context().writeln(sb.toString());					
				} else {
					// A success status alone is not enough; the local file reported in the result
					// must exist on disk.
					if ((result.getFilePath() != null) && (Files.exists(result.getFilePath()))) {
						model.context()
						.writeln(ObjectStorageMessages.format("OBJECT_GET_SUCCESS", objectName, filePath));
					} else {
						model.context()
						.writeln(ObjectStorageMessages.format("ERR_DOWNLOAD_FILE", objectName, filePath));
					}					
				}
			}
		} catch (ObjectStorageException e) {
			// Errors are written to the context and swallowed, the same as in the other object
			// commands.
			model.context().writeln(e.getLocalizedMessage());
		}
	}

	/**
	 * Validates required options: namespace, bucket-name, object-name, file;
	 * etag and avoid-etag-match are mutually exclusive.
	 *
	 * @throws ObjectStorageCommandException listing every problem found
	 */
	private void validate(ObjectStorageModel model) throws ObjectStorageCommandException {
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
		if (isEmpty(model.optionValue(ObjectStorageOptions.Symbol.FILE))) {
			sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_FILE")).append(NEW_LINE);
		}
		// Both etag options together is an error only when both are non-blank; a blank one is
		// ignored.
		if ((!isEmpty(model.optionValue(ObjectStorageOptions.Symbol.AVOID_ETAG_MATCH)))
				&& (!isEmpty(model.optionValue(ObjectStorageOptions.Symbol.ETAG)))) {
			sb.append(ObjectStorageMessages.format("ERR_OPTION_ETAG_AND_AVOID_ETAG",
					model.optionValue(ObjectStorageOptions.Symbol.ETAG),
					model.optionValue(ObjectStorageOptions.Symbol.AVOID_ETAG_MATCH))).append(NEW_LINE);
		}

		// Every problem found above is reported together in a single exception.
		if (sb.length() > 0) {
			throw new ObjectStorageCommandException(sb.toString());
		}
	}

	/** True for null or blank strings. */
	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
