/*
 * Reads a hosts file into an ordered list that mixes verbatim text lines with parsed Entry
 * objects, lets callers swap or drop entries, and writes the list back. load parses each line once
 * through Entry.toEntry. replaceEntries and removeEntriesWithAddresses work on a copy of the list
 * and return a new HostsFile, leaving the original untouched. save turns every line back into text
 * with toString, so entries are rewritten in a normalized form while comment and blank lines come
 * out exactly as they went in.
 */
package oracle.dbtools.extension.rcv.models;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The lines of a hosts file (/etc/hosts). Comment and blank lines are kept as they are; the other
 * lines are entries "address hostname [alias ...] [# comment]". Changes return a new HostsFile.
 */
public class HostsFile {
    /**
     * Used by loadDefault and by the no-argument save, so both read and write the same system
     * file.
     */
    private static final String DEFAULT_FILE = "/etc/hosts";

    /**
     * Each line is either a String (kept verbatim) or an Entry.
     */
    private final List<Object> lines;

    private HostsFile(List<Object> lines) {
        this.lines = lines;
    }

    public static String getDefaultFile() {
        return DEFAULT_FILE;
    }

    public static HostsFile loadDefault() throws IOException {
        return load(Paths.get(DEFAULT_FILE));
    }

    public static HostsFile load(Path path) throws IOException {
        List<Object> lines = new ArrayList<>();
        // Files.readAllLines decodes as UTF-8 and throws on malformed input; a line that does not
        // parse as an entry is stored as its original String.
        for (String line : Files.readAllLines(path)) {
            Optional<Entry> entry = Entry.toEntry(line);
            lines.add(entry.isPresent() ? entry.get() : line);
        }
        return new HostsFile(lines);
    }

    /**
     * Returns a fresh list of only the parsed entries in file order; changing that list does not
     * change this file.
     */
    public List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();
        for (Object line : lines) {
            if (line instanceof Entry) {
                entries.add((Entry) line);
            }
        }
        return entries;
    }

    /**
     * Each given entry replaces the existing entries that share one of its host names (in place of
     * the first of them); an entry sharing no host name is appended.
     */
    public HostsFile replaceEntries(List<Entry> entries) {
        // Entries placed by an earlier given entry are also matched by later ones, so two given
        // entries sharing a host name leave only the later one.
        List<Object> result = new ArrayList<>(lines);
        for (Entry entry : entries) {
            int first = -1;
            for (int i = 0; i < result.size(); i++) {
                Object line = result.get(i);
                if (line instanceof Entry && !Collections.disjoint(((Entry) line).getHostnames(), entry.getHostnames())) {
                    if (first < 0) {
                        first = i;
                        result.set(i, entry);
                    } else {
                        // Stepping i back after a removal makes the loop examine the line that
                        // slid into this index instead of skipping it.
                        result.remove(i);
                        i--;
                    }
                }
            }
            // No line shared a host name with this entry, so it goes at the end of the file.
            if (first < 0) {
                result.add(entry);
            }
        }
        return new HostsFile(result);
    }

    public HostsFile removeEntriesWithAddresses(List<String> addresses) {
        List<Object> result = new ArrayList<>();
        for (Object line : lines) {
            // Matching is exact string equality on the address; comment and blank lines are always
            // kept.
            if (line instanceof Entry && addresses.contains(((Entry) line).getAddress())) {
                continue;
            }
            result.add(line);
        }
        return new HostsFile(result);
    }

    public void save() throws IOException {
        save(Paths.get(DEFAULT_FILE));
    }

    public void save(Path path) throws IOException {
        List<String> text = new ArrayList<>();
        for (Object line : lines) {
            text.add(line.toString());
        }
        // Files.write with no options creates the file or truncates it, writing UTF-8 with the
        // platform line separator after each line.
        Files.write(path, text);
    }

    @Override
    public boolean equals(Object o) {
        // Lines compare by position and type, so a raw String line never equals an Entry even when
        // their text matches.
        return o instanceof HostsFile && lines.equals(((HostsFile) o).lines);
    }

    @Override
    public int hashCode() {
        return lines.hashCode();
    }

    /**
     * One address with its host names and an optional comment.
     */
    public static class Entry {
        private final String address;
        private final List<String> hostnames;
        private final String comment;

        public Entry(String address, List<String> hostnames, String comment) {
            this.address = address;
            // The host names are copied into an unmodifiable list, so later changes to the
            // caller's list do not reach the entry, and getHostnames cannot be used to change it.
            this.hostnames = Collections.unmodifiableList(new ArrayList<>(hostnames));
            this.comment = comment;
        }

        /**
         * Parses a hosts line; empty for comment, blank or incomplete lines.
         */
        public static Optional<Entry> toEntry(String line) {
            if (line == null) {
                return Optional.empty();
            }
            String content = line;
            String comment = null;
            int hash = line.indexOf('#');
            if (hash >= 0) {
                content = line.substring(0, hash);
                comment = line.substring(hash + 1).trim();
            }
            String[] words = content.trim().split("\\s+");
            // A blank line, a comment-only line or an address with no host name leaves fewer than
            // two words and is not an entry.
            if (words.length < 2 || words[0].isEmpty()) {
                return Optional.empty();
            }
            // An empty comment, such as a line ending in a bare '#', is stored as null, so
            // toString writes no '#' for it.
            return Optional.of(new Entry(words[0], Arrays.asList(words).subList(1, words.length),
                    comment == null || comment.isEmpty() ? null : comment));
        }

        /**
         * Keeps the address and host names and returns a new entry; this entry is unchanged.
         */
        public Entry withComment(String comment) {
            return new Entry(address, hostnames, comment);
        }

        public String getAddress() {
            return address;
        }

        public List<String> getHostnames() {
            return hostnames;
        }

        public String getComment() {
            return comment;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) o;
            return address.equals(other.address) && hostnames.equals(other.hostnames)
                    && Objects.equals(comment, other.comment);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, hostnames, comment);
        }

        @Override
        public String toString() {
            // A tab separates the address from the names and single spaces separate the names;
            // save writes this form, not the spacing of the original line.
            return address + "\t" + String.join(" ", hostnames) + (comment != null ? " # " + comment : "");
        }
    }
}
