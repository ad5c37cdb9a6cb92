// Stand-in for the maker's zip output writer (oracle.dbtools.util.ZipOutputHandler).
package oracle.dbtools.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes text into entries of a zip stream: {@link #newEntry} starts an entry, the
 * {@code writeEntry*} methods add to it.
 */
public class ZipOutputHandler implements Closeable {
    private final ZipOutputStream zip;
    private boolean entryOpen;

    public ZipOutputHandler(OutputStream out) {
        this.zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
    }

    /** Closes the current entry, if any, and starts one of the name. */
    public void newEntry(String name) throws IOException {
        closeEntry();
        zip.putNextEntry(new ZipEntry(name));
        entryOpen = true;
    }

    /** Adds UTF-8 text to the current entry (an entry named "data" when none was started). */
    public void writeEntryText(String text) throws IOException {
        writeEntryBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public void writeEntryBytes(byte[] bytes) throws IOException {
        if (!entryOpen) {
            newEntry("data");
        }
        zip.write(bytes);
    }

    public void closeEntry() throws IOException {
        if (entryOpen) {
            zip.closeEntry();
            entryOpen = false;
        }
    }

    @Override
    public void close() throws IOException {
        closeEntry();
        zip.close();
    }
}
