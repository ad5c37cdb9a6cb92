// Stand-in for the maker's SQL*Plus line buffer (oracle.dbtools.raptor.scriptrunner.cmdline.editor.Buffer).
package oracle.dbtools.raptor.scriptrunner.cmdline.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.plusplus.IBuffer;

/** A SQL*Plus buffer held in memory, one entry per line. */
public class Buffer implements IBuffer {
    private final List<String> lines = new ArrayList<>();

    @Override
    public synchronized List<String> getBufferList() {
        return Collections.unmodifiableList(new ArrayList<>(lines));
    }

    @Override
    public synchronized void setBufferString(String text) {
        lines.clear();
        if (text != null && !text.isEmpty()) {
            lines.addAll(Arrays.asList(text.replace("\r\n", "\n").split("\n", -1)));
        }
    }

    @Override
    public synchronized void clear() {
        lines.clear();
    }
}
