package oracle.dbtools.net.commands.objectstorage;

import java.nio.file.Path;

import oracle.dbtools.core.oci.OCIUtils;
import oracle.dbtools.core.oci.objectstorage.OCIObjectStorageClient;
import oracle.dbtools.core.oci.objectstorage.ObjectDetails.ChecksumAlgorithm;
import oracle.dbtools.core.oci.objectstorage.ObjectDetails.StorageTier;
import oracle.dbtools.core.oci.objectstorage.ObjectPutOptions;
import oracle.dbtools.core.oci.objectstorage.ObjectPutResult;
import oracle.dbtools.core.oci.objectstorage.ObjectStorageException;

/**
 * upload an object into Object Storage via Java SDK (OCIObjectStorageClient.putObject).
 * 
 * <p>
 * This class <b>validates input</b> from {@link ObjectStorageModel} and
 * <b>orchestrates execution</b> of an object put operation:
 * </p>
 * <ol>
 * <li><b>VALIDATE</b> required fields:
 * <ul>
 * <li>{@link ObjectStorageOptions.Symbol#NAMESPACE}&nbsp;(<code>namespace</code>)</li>
 * <li>{@link ObjectStorageOptions.Symbol#BUCKET_NAME}&nbsp;(<code>bucket-name</code>)</li>
 * <li>{@link ObjectStorageOptions.Symbol#FILE}&nbsp;(<code>file</code>)</li> 
 * </ul></li>
 * <li><b>EXECUTE</b> the upload using the model's profile; without overwrite the request is sent as no-overwrite.</li>
 * <li><b>RESPOND</b> with user-facing message according to HTTP status:
 * <ul>
 * <li>Success: OBJECT_PUT_SUCCESS</li>
 * <li>Failure: ERR_UPLOAD_FILE</li>
 * </ul>
 * </li>
 * </ol>
 */
public class ObjectPut {

	private final ObjectStorageModel model;

	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Constructs and validates put arguments from the model.
	 *
	 * @param model parsed command model
	 * @throws ObjectStorageCommandException if validation fails
	 */
	public ObjectPut(ObjectStorageModel model) throws ObjectStorageCommandException {
		// Only validation runs here; every option is read again from the model in execute and
		// getOptions.
		validate(model);
		this.model = model;
	}

	/**
	 * Builds options, calls SDK put and writes a user-friendly result.
	 *
	 * <p>Message selection:</p>
	 * <ul>
	 * <li>200 OK: success message</li>
	 * <li>Otherwise: error message with the status code</li>
	 * </ul>
	 */
	public void execute() {
		try {

			OCIObjectStorageClient client = OCIObjectStorageClient.builder(model.profile()).build();
			Path filePath = model.filePath();
			// Read only for the failure message; the success message uses the name returned in the
			// result.
			String objectName = model.optionValue(ObjectStorageOptions.Symbol.OBJECT_NAME);
			ObjectPutOptions options = getOptions();
			ObjectPutResult result = client.putObject(options);
			if (result != null) {

				int httpStatusCode = result.getStatusCode();

				// Unlike get and delete, only 200 counts as success here; any other status,
				// including 204, is reported as an error.
				if (httpStatusCode == 200) {
					model.context()
					.writeln(ObjectStorageMessages.format("OBJECT_PUT_SUCCESS", filePath, result.getObjectName()));
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(ObjectStorageMessages.format("ERR_UPLOAD_FILE", filePath, objectName));
					sb.append(NEW_LINE);
					sb.append(ObjectStorageMessages.format("STATUS_CODE", httpStatusCode));
					model.context().writeln(sb.toString());
				}
			}
		} catch (ObjectStorageException e) {
			// Exceptions become a message line; execute returns normally either way.
			model.context().writeln(e.getLocalizedMessage());
		}
	}

	/** builds the object put options from the model */
	private ObjectPutOptions getOptions() {

		Path filePath = model.filePath();

		ObjectPutOptions.Builder options = ObjectPutOptions.builder(model.namespace(), model.bucketName(), filePath)
				.cacheControl(model.optionValue(ObjectStorageOptions.Symbol.CACHE_CONTROL))
				.contentDisposition(model.optionValue(ObjectStorageOptions.Symbol.CONTENT_DISPOSITION))
				.contentEncoding(model.optionValue(ObjectStorageOptions.Symbol.CONTENT_ENCODING))
				.contentLanguage(model.optionValue(ObjectStorageOptions.Symbol.CONTENT_LANGUAGE))
				.contentMD5(model.optionValue(ObjectStorageOptions.Symbol.CONTENT_MD5))
				.contentType(model.optionValue(ObjectStorageOptions.Symbol.CONTENT_TYPE))
				.eTag(model.optionValue(ObjectStorageOptions.Symbol.ETAG))
				.objectName(model.optionValue(ObjectStorageOptions.Symbol.OBJECT_NAME))
				.opcClientRequestId(model.optionValue(ObjectStorageOptions.Symbol.CLIENT_REQUEST_ID));

		// Upload defaults to no-overwrite: unless overwrite is set, noOverwrite is sent as true.
		boolean overwrite = model.optionBooleanValue(ObjectStorageOptions.Symbol.OVERWRITE);
		options.noOverwrite(!overwrite);

		String checksumAlg = model.optionValue(ObjectStorageOptions.Symbol.CHECKSUM_ALGORITHM);
		String checksumContent = model.optionValue(ObjectStorageOptions.Symbol.CHECKSUM_CONTENT);
		ChecksumAlgorithm checksumAlgorithm = null;
		// Checksum options are applied only when both values are present; validate rejects having
		// just one.
		if ((!OCIUtils.isEmpty(checksumAlg) && (!OCIUtils.isEmpty(checksumContent)))) {
			// Uppercased with the default locale before the enum lookup, so "sha256" matches a
			// constant named SHA256 if one exists.
			checksumAlg = checksumAlg.toUpperCase();
			try {
				checksumAlgorithm = ChecksumAlgorithm.valueOf(checksumAlg);
			} catch (IllegalArgumentException e) {
				// An unknown algorithm name is silently dropped instead of failing, so the upload
				// goes ahead without a checksum.
				checksumAlgorithm = null;
			}
			if (checksumAlgorithm != null) {
				options.checksumAlgorithm(checksumAlgorithm).checksumContent(checksumContent);					
			}
		}

		String storTier = model.optionValue(ObjectStorageOptions.Symbol.STORAGE_TIER);
		StorageTier storageTier = null;
		if (!OCIUtils.isEmpty(storTier)) {
			// Case-insensitive match against each tier's toString, e.g. "archive" selects Archive.
			if (StorageTier.Standard.toString().equalsIgnoreCase(storTier)) {
				storageTier = StorageTier.Standard;
			} else if (StorageTier.InfrequentAccess.toString().equalsIgnoreCase(storTier)) {
				storageTier = StorageTier.InfrequentAccess;
			} else if (StorageTier.Archive.toString().equalsIgnoreCase(storTier)) {
				storageTier = StorageTier.Archive;
			}
			// An unrecognised tier still calls storageTier with null.
			options.storageTier(storageTier);
		}

		return options.build();
	}

	/**
	 * Validates required options: namespace, bucket-name, file; checksum algorithm and
	 * content must be given together; etag requires overwrite.
	 *
	 * @throws ObjectStorageCommandException listing every problem found
	 */
	private void validate(ObjectStorageModel model) throws ObjectStorageCommandException {
		StringBuilder sb = new StringBuilder();

		// MANDATORY PARAMETERS
		if (OCIUtils.isEmpty(model.namespace())) {
			sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_NAMESPACE")).append(NEW_LINE);
		}

		if (OCIUtils.isEmpty(model.bucketName())) {
			sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_BUCKETNAME")).append(NEW_LINE);
		}
    
		if (OCIUtils.isEmpty(model.optionValue(ObjectStorageOptions.Symbol.FILE))) {
			sb.append(ObjectStorageMessages.get("ERR_REQUIRE_OPTION_FILE")).append(NEW_LINE);
		}

		// Checksum algorithm and content must come as a pair; each missing half gets its own
		// message.
		if (!OCIUtils.isEmpty(model.optionValue(ObjectStorageOptions.Symbol.CHECKSUM_ALGORITHM))
				&& (OCIUtils.isEmpty(model.optionValue(ObjectStorageOptions.Symbol.CHECKSUM_CONTENT)))) {
			sb.append(ObjectStorageMessages.get("ERR_CHECKSUM_CONTENT_MISSING")).append(NEW_LINE);
		}

		if (!OCIUtils.isEmpty(model.optionValue(ObjectStorageOptions.Symbol.CHECKSUM_CONTENT))
				&& (OCIUtils.isEmpty(model.optionValue(ObjectStorageOptions.Symbol.CHECKSUM_ALGORITHM)))) {
			sb.append(ObjectStorageMessages.get("ERR_CHECKSUM_ALGORITHM_MISSING")).append(NEW_LINE);
		}

		boolean overwrite = model.optionBooleanValue(ObjectStorageOptions.Symbol.OVERWRITE);

		String eTag = model.optionValue(ObjectStorageOptions.Symbol.ETAG);
		// An etag is accepted only together with overwrite, since uploads default to no-overwrite.
		if ((overwrite == false) && (!OCIUtils.isEmpty(eTag))) {
			sb.append(ObjectStorageMessages.format("ERR_ETAG_NO_OVERWRITE",
					eTag)).append(NEW_LINE);
		}

		// All collected problems are thrown together so a single run reports every invalid option.
		if (sb.length() > 0) {
			throw new ObjectStorageCommandException(sb.toString());
		}
	}

}
