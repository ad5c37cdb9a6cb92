package oracle.dbtools.extension.project.commands.stage.objectclasses;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The snapshot trailer that export writes at the end of each source file:
 * <pre>-- sqlcl_snapshot {"hash":"..","type":"TABLE","name":"EMP","schemaName":"HR"[,"dependentObjects":".."],"sxml":".."}</pre>
 * (see DbmsMetadata.appendSxmlAndHash). The sxml value is normally JSON-escaped; one written
 * unescaped is cut out as text before the rest is read as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SrcSnapShot {

    /** The marker that opens the trailer. */
    public static final String MARKER = "-- sqlcl_snapshot";
    /**
     * The opening of the sxml member exactly as export writes it, with no space after the colon;
     * the fallback searches for this text.
     */
    private static final String SXML_KEY = "\"sxml\":\"";

    /**
     * Lenient parsing accepts raw control characters and backslash escapes of any character inside
     * strings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
            .enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

    private String hash;
    private String type;
    private String name;
    private String schemaName;
    private String dependentObjects;
    private String sxml;

    public SrcSnapShot() {
    }

    /**
     * Reads the trailer of a file; null when the file has none.
     */
    public static SrcSnapShot loadSnapShot(File file) throws IOException {
        return loadSnapShot(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Reads the trailer from a file's content (the last marker wins); null when the content is
     * null or has no trailer.
     */
    public static SrcSnapShot loadSnapShot(String content) throws JsonProcessingException {
        if (content == null) {
            return null;
        }
        // Only the last marker counts, so marker text earlier in the source body is not read as
        // the trailer.
        int marker = content.lastIndexOf(MARKER);
        if (marker < 0) {
            return null;
        }
        String header = content.substring(marker + MARKER.length()).trim();
        // A marker that is not followed by a JSON object is not a trailer.
        if (!header.startsWith("{")) {
            return null;
        }
        // export escapes the sxml, so the trailer is normally one line of JSON
        int eol = header.indexOf('\n');
        // Only the first line is parsed; text after it is ignored unless the fallback below is
        // needed.
        String line = (eol > 0 ? header.substring(0, eol) : header).trim();
        try {
            return MAPPER.readValue(line, SrcSnapShot.class);
        } catch (JsonProcessingException e) {
            // an sxml value written unescaped: cut it out as text and read the rest
            int sx = header.indexOf(SXML_KEY);
            // The sxml value is taken to run up to the last quote and brace in the content, so it
            // may span lines and contain quotes.
            int end = header.lastIndexOf("\"}");
            // With no sxml key, or no closing quote and brace after it, the original parse error
            // is rethrown.
            if (sx < 0 || end < sx + SXML_KEY.length()) {
                throw e;
            }
            String before = header.substring(0, sx).trim();
            // The comma before sxml is dropped so the other members close into an object, e.g.
            // {"hash":"a", becomes {"hash":"a"}.
            if (before.endsWith(",")) {
                before = before.substring(0, before.length() - 1);
            }
            SrcSnapShot snap = MAPPER.readValue(before + "}", SrcSnapShot.class);
            // The cut-out sxml is kept exactly as written, with no unescaping.
            snap.sxml = header.substring(sx + SXML_KEY.length(), end);
            return snap;
        }
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getDependentObjects() {
        return dependentObjects;
    }

    public void setDependentObjects(String dependentObjects) {
        this.dependentObjects = dependentObjects;
    }

    public String getSxml() {
        return sxml;
    }

    public void setSxml(String sxml) {
        this.sxml = sxml;
    }
}
