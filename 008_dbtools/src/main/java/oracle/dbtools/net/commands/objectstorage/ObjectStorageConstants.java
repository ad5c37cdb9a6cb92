/*
 * Context property keys written by SET and read by the model and profile lookup.
 */
package oracle.dbtools.net.commands.objectstorage;

public class ObjectStorageConstants {

	public static final String OCI_PROFILE_NAME = "oci.profile.name";
	public static final String OCI_NAMESPACE = "oci.namespace.name";
	public static final String OCI_BUCKET_NAME = "oci.bucket.name";
}
