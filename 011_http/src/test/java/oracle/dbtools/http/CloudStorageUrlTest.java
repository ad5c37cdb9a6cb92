/*
 * Checks CloudStorageUrl against fixed URLs. An /o/ qualifier is resolved against a bucket URL,
 * converted to Swift form, and used to derive the identity host and namespace URL. A Swift URL is
 * converted back, and three malformed cases must fail with exact messages. Each test builds its
 * own instances.
 */
package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;

import org.junit.jupiter.api.Test;

/** The URL rules the CS command rests on: qualifiers resolved against the cloud storage URI, OCI and Swift forms, validation. */
class CloudStorageUrlTest {

    /**
     * A bucket URL ending in /o/, so an object qualifier is expected to land right after it.
     */
    static final String OCI = "https://objectstorage.us-ashburn-1.oraclecloud.com/n/ns1/b/bkt1/o/";

    @Test
    void qualifierResolvesAndConvertsBetweenOciAndSwift() throws Exception {
        CloudStorageUrl u = new CloudStorageUrl(OCI);
        u.qualifiedUrl("/o/dir/file.csv");
        assertEquals(OCI + "dir/file.csv", u.getFinalUrl().toString());
        // In Swift form the /n/, /b/ and /o/ markers disappear, and namespace and bucket follow
        // /v1/ directly.
        assertEquals("https://swiftobjectstorage.us-ashburn-1.oraclecloud.com/v1/ns1/bkt1/dir/file.csv", u.getFinalUrlAsSwift().toString());
        assertEquals("identity.us-ashburn-1.oraclecloud.com", u.getHostAsID());
        assertEquals("https://objectstorage.us-ashburn-1.oraclecloud.com/n/ns1", u.getNamespaceUrl().toString());

        CloudStorageUrl s = new CloudStorageUrl("https://swiftobjectstorage.us-ashburn-1.oraclecloud.com/v1/ns1/bkt1/file.csv");
        assertTrue(s.isSwiftUrl());
        assertEquals(OCI + "file.csv", s.getFinalUrlAsOCI().toString());
        // The namespace URL converted from Swift ends in /b/, unlike the OCI namespace URL above,
        // which stops after the namespace.
        assertEquals("https://objectstorage.us-ashburn-1.oraclecloud.com/n/ns1/b/", s.getNamespaceUrlAsOCI().toString());
    }

    @Test
    void incompleteOrForeignQualifiersAreRefused() throws Exception {
        // Has namespace and bucket but an empty object, so object validation fails; a qualifier
        // naming another bucket fails too.
        String bucket = "https://objectstorage.x.oraclecloud.com/n/ns1/b/bkt1/o/";
        assertEquals("The URI is incomplete: it needs a namespace, a bucket and an object.",
                assertThrows(MalformedURLException.class, () -> new CloudStorageUrl(bucket).validateUrlAsObject()).getMessage());
        assertEquals("The bucket of the qualifier differs from the bucket of the URI.",
                assertThrows(MalformedURLException.class, () -> new CloudStorageUrl(bucket).qualifiedUrl("/b/other/o/x")).getMessage());
        // A qualifier that doesn't start with /n/, /b/ or /o/ is rejected even against a namespace
        // URL.
        assertEquals("Invalid qualifier: it must start with /n/, /b/ or /o/.",
                assertThrows(MalformedURLException.class,
                        () -> new CloudStorageUrl("https://objectstorage.x.oraclecloud.com/n/ns1/").qualifiedUrl("bad")).getMessage());
    }
}
