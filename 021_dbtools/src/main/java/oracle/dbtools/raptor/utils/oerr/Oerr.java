package oracle.dbtools.raptor.utils.oerr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Looks up the text of an ORA or TNS error in the message files shipped on the class path
 * ({@code oracle/dbtools/raptor/utils/oerr/ora.msg}, {@code tns.msg}), in the message file layout:
 * a line {@code 01017, 00000, "invalid username/password; logon denied"} followed by its
 * {@code // *Cause:} and {@code // *Action:} comment lines, which are returned together.
 */
public class Oerr {
    private static final String RESOURCE_DIR = "oracle/dbtools/raptor/utils/oerr/"; //$NON-NLS-1$

    /**
     * Returns the message line and its following "//" lines, each ending in '\n'.
     */
    public String oerr(String facility, String number) throws OerrException {
        if (facility == null || number == null) {
            throw new OerrException(OerrArb.getString(OerrArb.OERR_NULL));
        }
        // The facility is trimmed and matched ignoring case.
        String fac = facility.trim().toLowerCase(Locale.US);
        if (!fac.equals("ora") && !fac.equals("tns")) { //$NON-NLS-1$ //$NON-NLS-2$
            throw new OerrException(OerrArb.getString(OerrArb.ONLY_ORA_TNS));
        }
        int num;
        try {
            // "1017" and "01017" both give 1017.
            num = Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            throw new OerrException(OerrArb.format(OerrArb.OERR_NUMBER, number));
        }
        String path = RESOURCE_DIR + fac + ".msg"; //$NON-NLS-1$
        InputStream in = Oerr.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new OerrException(OerrArb.format(OerrArb.GET_RESOURCE_AS_STREAM, path));
        }
        // 1017 gives "01017,". The comma keeps "01017" from matching the line of 010170.
        String key = String.format("%05d,", num); //$NON-NLS-1$
        StringBuilder sb = new StringBuilder();
        // The resource stream closes with the reader, also when reading fails.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            boolean found = false;
            // Only the first matching line is used. Its text ends at the first later line that
            // does not start with "//", a blank line included.
            while ((line = r.readLine()) != null) {
                if (!found) {
                    if (line.startsWith(key)) {
                        found = true;
                        sb.append(line).append('\n');
                    }
                } else if (line.startsWith("//")) { //$NON-NLS-1$
                    sb.append(line).append('\n');
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            throw new OerrException(OerrArb.format(OerrArb.GET_FILE_ERROR, path), e);
        }
        // No line matched. The error shows the facility in upper case and the number padded to
        // five digits.
        if (sb.length() == 0) {
            throw new OerrException(OerrArb.format(OerrArb.NO_VALUE_OERR_STRING_STRING, fac.toUpperCase(Locale.US), String.format("%05d", num))); //$NON-NLS-1$
        }
        return sb.toString();
    }
}
