// Stand-in for the maker's SQL*Plus statement buffer type (oracle.dbtools.plusplus.IBuffer).
package oracle.dbtools.plusplus;

import java.util.List;

/**
 * The SQL*Plus buffer: the lines of the statement last entered or edited.
 */
public interface IBuffer {

    /** The buffer's lines. */
    List<String> getBufferList();

    /** The buffer's text, lines joined by new lines. */
    default String getBufferString() {
        return String.join("\n", getBufferList());
    }

    /** Replaces the buffer's content with the text. */
    void setBufferString(String text);

    /** Empties the buffer. */
    void clear();
}
