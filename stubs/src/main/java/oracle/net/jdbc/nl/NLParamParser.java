// Stand-in for the maker's network-layer parameter file parser: reads tnsnames.ora / sqlnet.ora text
// ("alias[, alias2] = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=s)))",
// "name = atom", '#' comments) into named NVPair trees.
package oracle.net.jdbc.nl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NLParamParser {

    private final Map<String, NVPair> entries = new LinkedHashMap<>();
    private String text;
    private int pos;

    public NLParamParser(Reader reader) throws IOException, NLException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        text = sb.toString();
        parse();
    }

    /** The entry names in the order they appear. */
    public String[] getNLPAllNames() {
        List<String> names = new ArrayList<>();
        for (NVPair p : entries.values()) {
            names.add(p.getName());
        }
        return names.toArray(new String[0]);
    }

    /** The entry of that name (any case), or null. */
    public NVPair getNLPListElement(String name) {
        return name == null ? null : entries.get(name.toUpperCase(Locale.ROOT));
    }

    public int getNLPListSize() {
        return entries.size();
    }

    private void parse() throws NLException {
        while (true) {
            skipSpace();
            if (pos >= text.length()) {
                return;
            }
            int eq = findTopLevelEquals();
            String[] names = text.substring(pos, eq).split(",");
            pos = eq + 1;
            skipSpace();
            List<NVPair> values = new ArrayList<>();
            String atom = null;
            if (pos < text.length() && text.charAt(pos) == '(') {
                while (pos < text.length() && text.charAt(pos) == '(') {
                    values.add(pair());
                    skipSpace();
                }
            } else {
                int end = text.indexOf('\n', pos);
                end = end < 0 ? text.length() : end;
                atom = text.substring(pos, end).trim();
                pos = end;
            }
            for (String raw : names) {
                String name = raw.trim();
                if (name.isEmpty()) {
                    throw new NLException("missing name before '=' near offset " + eq);
                }
                NVPair entry = new NVPair(name);
                if (atom != null) {
                    entry.setAtom(atom);
                } else {
                    for (NVPair v : values) {
                        entry.addListElement(v);
                    }
                }
                entries.put(name.toUpperCase(Locale.ROOT), entry);
            }
        }
    }

    private int findTopLevelEquals() throws NLException {
        for (int i = pos; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                return i;
            }
            if (c == '(' || c == ')') {
                break;
            }
        }
        throw new NLException("expected 'name =' near offset " + pos);
    }

    /** "(NAME=value)" at pos. */
    private NVPair pair() throws NLException {
        pos++; // '('
        int eq = text.indexOf('=', pos);
        int close = text.indexOf(')', pos);
        if (eq < 0 || (close >= 0 && close < eq) || text.substring(pos, eq).indexOf('(') >= 0) {
            throw new NLException("expected NAME= after '(' near offset " + pos);
        }
        NVPair p = new NVPair(text.substring(pos, eq).trim());
        pos = eq + 1;
        skipBlanks();
        if (pos < text.length() && text.charAt(pos) == '(') {
            while (pos < text.length() && text.charAt(pos) == '(') {
                p.addListElement(pair());
                skipSpace();
            }
        } else {
            int start = pos;
            int depth = 0;
            boolean quoted = false;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')') {
                    if (depth == 0) {
                        break;
                    }
                    depth--;
                }
                pos++;
            }
            p.setAtom(text.substring(start, pos).trim());
        }
        if (pos >= text.length() || text.charAt(pos) != ')') {
            throw new NLException("missing ')' for " + p.getName());
        }
        pos++;
        return p;
    }

    /** Skips white space and '#' comments. */
    private void skipSpace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '#') {
                int end = text.indexOf('\n', pos);
                pos = end < 0 ? text.length() : end + 1;
            } else {
                break;
            }
        }
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
