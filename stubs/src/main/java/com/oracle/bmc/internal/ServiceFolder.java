// Stand-in helper (no counterpart in the maker's cloud SDK): the folder where the stand-in cloud
// clients keep the service's resources, one JSON file per resource. The folder is the
// oci.recovery.dir system property, else the OCI_RECOVERY_DIR environment variable, else
// ~/.oci/recovery-service.
//
// Layout:
//   protectedDatabases/<ocid>.json      protected databases
//   protectionPolicies/<ocid>.json      protection policies (the four predefined ones are written on first use)
//   recoveryServiceSubnets/<ocid>.json  recovery service subnets
//   workRequests/<id>.json              work requests of the create/update/delete calls
//   subnets/<ocid>.json                 VCN subnets ({"id","compartmentId","vcnId","displayName","cidrBlock"})
//   identity/compartments.json          [{"id","name","compartmentId":<parent>,"lifecycleState":"ACTIVE"}]
//   dbSystems/<ocid>.json, dbHomes/<ocid>.json, databases/<ocid>.json   DB systems, homes and databases
package com.oracle.bmc.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import com.oracle.bmc.model.BmcException;

public final class ServiceFolder {
    public static final String DIR_PROPERTY = "oci.recovery.dir";
    public static final String DIR_ENV = "OCI_RECOVERY_DIR";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

    /** Reads and writes the models through their fields. */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private final Path root;

    private ServiceFolder(Path root) {
        this.root = root;
    }

    public static ServiceFolder get() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isBlank()) {
            dir = System.getenv(DIR_ENV);
        }
        if (dir == null || dir.isBlank()) {
            dir = Paths.get(System.getProperty("user.home"), ".oci", "recovery-service").toString();
        }
        return new ServiceFolder(Paths.get(dir));
    }

    public Path getRoot() {
        return root;
    }

    /** A new OCID of the type, e.g. ocid1.recoveryservicesprotecteddatabase.oc1.&lt;region&gt;.&lt;id&gt;. */
    public static String newOcid(String type, String region) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return "ocid1." + type + ".oc1." + (region == null ? "" : region.toLowerCase(Locale.ROOT)) + "." + sb;
    }

    public <T> T read(String kind, String id, Class<T> type) {
        if (id == null || id.isBlank() || id.contains("/") || id.contains("\\")) {
            return null;
        }
        Path file = root.resolve(kind).resolve(id + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return MAPPER.readValue(file.toFile(), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The resource, or a 404 BmcException. */
    public <T> T require(String kind, String id, Class<T> type, String what) {
        T value = read(kind, id, type);
        if (value == null) {
            throw new BmcException(404, "NotAuthorizedOrNotFound",
                    "Authorization failed or requested resource not found: " + what + " " + id, null);
        }
        return value;
    }

    public <T> List<T> list(String kind, Class<T> type) {
        List<T> values = new ArrayList<>();
        Path dir = root.resolve(kind);
        if (!Files.isDirectory(dir)) {
            return values;
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            stream.forEach(files::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.sort(null);
        for (Path file : files) {
            try {
                values.add(MAPPER.readValue(file.toFile(), type));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return values;
    }

    public void write(String kind, String id, Object value) {
        try {
            Path dir = root.resolve(kind);
            Files.createDirectories(dir);
            MAPPER.writeValue(dir.resolve(id + ".json").toFile(), value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static BmcException badRequest(String message) {
        return new BmcException(400, "InvalidParameter", message, null);
    }

    public static BmcException conflict(String message) {
        return new BmcException(409, "Conflict", message, null);
    }
}
