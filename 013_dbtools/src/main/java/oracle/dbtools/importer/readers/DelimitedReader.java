package oracle.dbtools.importer.readers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.data.readservice.DataFormatException;

/**
 * Reads a delimited text file line by line. The delimiter, enclosures, header and rows to skip
 * come from the data format (a comma and double quotes when none is set); a doubled right
 * enclosure inside an enclosed field stands for one enclosure character.
 */
public class DelimitedReader extends DataReader {
    public static final String NAME = "Delimited"; //$NON-NLS-1$
    public static final String TYPE = "delimited"; //$NON-NLS-1$
    public static final String FORMAT = "dsv"; //$NON-NLS-1$
    public static final String KEY_HEADER = "IMPORT_DLM_HEADER"; //$NON-NLS-1$

    private static final int PREVIEW_ROWS = 100;

    private BufferedReader reader;
    private String currentLine;
    private String nextLine;
    private String[] columnNames;
    private int columnCount = -1;
    private int[] widths;
    private String scannedLayout;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }

    @Override
    public String getHeaderConfigKey() {
        return KEY_HEADER;
    }

    @Override
    public String getDefaultDelimiter() {
        return ","; //$NON-NLS-1$
    }

    @Override
    public boolean isDelimiterSupported() {
        return true;
    }

    @Override
    public boolean isDelimiterConfigurable() {
        return true;
    }

    @Override
    public boolean isEnclosuresSupported() {
        return true;
    }

    @Override
    public boolean isLineTerminatorSupported() {
        return true;
    }

    /** The delimiter used to split lines: the data format's, else the reader's default. */
    protected String delimiter() {
        String d = dataFormat != null ? dataFormat.getDelimiter() : null;
        return d == null || d.isEmpty() ? getDefaultDelimiter() : d;
    }

    protected String left() {
        if (dataFormat == null) {
            return "\""; //$NON-NLS-1$
        }
        return dataFormat.getEnclosures() ? dataFormat.getEnclosureLeft() : null;
    }

    protected String right() {
        if (dataFormat == null) {
            return "\""; //$NON-NLS-1$
        }
        String r = dataFormat.getEnclosureRight();
        return dataFormat.getEnclosures() ? (r == null || r.isEmpty() ? dataFormat.getEnclosureLeft() : r) : null;
    }

    private Charset charset() {
        String enc = dataFormat != null ? dataFormat.getEncoding() : null;
        try {
            return enc == null || enc.isEmpty() ? Charset.defaultCharset() : Charset.forName(enc);
        } catch (RuntimeException e) {
            return Charset.defaultCharset();
        }
    }

    @Override
    public void openFile(String filename) throws DataReaderException {
        closeFile();
        try {
            reader = Files.newBufferedReader(Paths.get(filename), charset());
        } catch (IOException | RuntimeException e) {
            throw new DataReaderException(e.getMessage());
        }
        currentLine = null;
        nextLine = null;
    }

    @Override
    public void closeFile() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        reader = null;
    }

    /** Reopens the file and moves past the skipped rows and the header. */
    @Override
    public void start() throws DataReaderException {
        openFile(getFileName());
        int skip = getSkipRows() + (isHeader() ? 1 : 0);
        for (int i = 0; i < skip && nextRawLine() != null; i++) {
            // skipped
        }
    }

    private String nextRawLine() {
        if (nextLine != null) {
            String l = nextLine;
            nextLine = null;
            return l;
        }
        try {
            return reader == null ? null : reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean hasMoreRows() {
        if (nextLine == null) {
            try {
                nextLine = reader == null ? null : reader.readLine();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return nextLine != null;
    }

    @Override
    public Object[] readline() throws DataFormatException {
        currentLine = nextRawLine();
        if (currentLine == null) {
            return null;
        }
        // an enclosed field may hold line breaks: read on until the enclosure is closed
        while (isOpen(currentLine)) {
            String more = nextRawLine();
            if (more == null) {
                break;
            }
            currentLine = currentLine + "\n" + more; //$NON-NLS-1$
        }
        return split(currentLine).toArray();
    }

    @Override
    public String readCurrentLine() throws DataFormatException {
        return currentLine;
    }

    private boolean isOpen(String line) {
        String l = left();
        String r = right();
        if (l == null || l.isEmpty()) {
            return false;
        }
        boolean open = false;
        boolean fieldStart = true;
        String d = delimiter();
        for (int i = 0; i < line.length();) {
            if (!open && fieldStart && line.startsWith(l, i)) {
                open = true;
                fieldStart = false;
                i += l.length();
            } else if (open && line.startsWith(r, i)) {
                if (line.startsWith(r + r, i)) {
                    i += 2 * r.length();
                } else {
                    open = false;
                    i += r.length();
                }
            } else if (!open && line.startsWith(d, i)) {
                fieldStart = true;
                i += d.length();
            } else {
                fieldStart = false;
                i++;
            }
        }
        return open;
    }

    /** Splits one record into its fields, removing enclosures. */
    protected List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        String d = delimiter();
        String l = left();
        String r = right();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i <= line.length()) {
            sb.setLength(0);
            if (l != null && !l.isEmpty() && line.startsWith(l, i)) {
                i += l.length();
                while (i < line.length()) {
                    if (line.startsWith(r + r, i)) {
                        sb.append(r);
                        i += 2 * r.length();
                    } else if (line.startsWith(r, i)) {
                        i += r.length();
                        break;
                    } else {
                        sb.append(line.charAt(i++));
                    }
                }
                // text after the closing enclosure up to the delimiter is kept
                int end = line.indexOf(d, i);
                if (end < 0) {
                    end = line.length();
                }
                sb.append(line, i, end);
                i = end;
            } else {
                int end = line.indexOf(d, i);
                if (end < 0) {
                    end = line.length();
                }
                sb.append(line, i, end);
                i = end;
            }
            fields.add(sb.toString());
            if (i >= line.length()) {
                break;
            }
            i += d.length();
            if (i == line.length()) {
                fields.add(""); //$NON-NLS-1$
                break;
            }
        }
        return fields;
    }

    /** The header row (when there is one) followed by up to 100 data rows. */
    @Override
    public List<Object[]> getPreviewRows() {
        List<Object[]> rows = new ArrayList<>();
        try {
            openFile(getFileName());
            for (int i = 0; i < getSkipRows() && nextRawLine() != null; i++) {
                // skipped
            }
            int max = PREVIEW_ROWS + (isHeader() ? 1 : 0);
            while (rows.size() < max && hasMoreRows()) {
                Object[] row = readline();
                if (row != null) {
                    rows.add(row);
                }
            }
        } catch (DataReaderException | DataFormatException e) {
            fireSimpleEvent(e.getMessage());
        } finally {
            closeFile();
        }
        return rows;
    }

    private String layoutKey() {
        return getFileName() + '\u0000' + delimiter() + '\u0000' + left() + '\u0000' + right() + '\u0000'
                + isHeader() + '\u0000' + getSkipRows() + '\u0000' + charset();
    }

    private void scan() {
        String key = layoutKey();
        if (columnCount >= 0 && key.equals(scannedLayout)) {
            return;
        }
        scannedLayout = key;
        columnNames = null;
        List<Object[]> rows = getPreviewRows();
        columnCount = 0;
        for (Object[] row : rows) {
            columnCount = Math.max(columnCount, row.length);
        }
        widths = new int[columnCount];
        boolean first = true;
        for (Object[] row : rows) {
            if (first && isHeader()) {
                columnNames = new String[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    columnNames[i] = i < row.length ? String.valueOf(row[i]) : null;
                }
            } else {
                for (int i = 0; i < row.length; i++) {
                    widths[i] = Math.max(widths[i], row[i] == null ? 0 : row[i].toString().length());
                }
            }
            first = false;
        }
    }

    @Override
    public int getColumnCount() {
        scan();
        return columnCount;
    }

    @Override
    public String[] getColumnNames() {
        scan();
        if (isUserDefaultColumnNames() && getUserDefaultColumnNames() != null) {
            return getUserDefaultColumnNames();
        }
        String[] defaults = getDefaultColumnNames();
        if (columnNames == null) {
            return defaults;
        }
        String[] names = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            String n = columnNames[i];
            names[i] = n == null || n.trim().isEmpty() ? defaults[i] : n.trim();
        }
        return names;
    }

    @Override
    public String getType(int columnPosition) {
        return null;
    }

    @Override
    public int getWidth(int columnPosition) {
        scan();
        return columnPosition < widths.length ? widths[columnPosition] : 0;
    }

    @Override
    public int getNosPages() {
        return 1;
    }

    @Override
    public String[] getPageNames() {
        return new String[] { getFileName() };
    }

    @Override
    public String getPageLabel() {
        return ""; //$NON-NLS-1$
    }

    @Override
    public void setPage(int pageid) throws DataReaderException {
        // a text file has one page
    }
}
