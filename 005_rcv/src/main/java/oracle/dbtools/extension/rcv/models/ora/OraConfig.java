package oracle.dbtools.extension.rcv.models.ora;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.ProcessLock;

/**
 * Oracle Network configuration file held as one tree per top-level entry. Later entries win in
 * getNode.
 */
public class OraConfig {

    private List<Node<String>> entries;

    /**
     * Constructor for creating an empty Oracle Network configuration file
     * (I.e. OraConfig)
     */
    public OraConfig() {
        entries = new ArrayList<>();
    }

    public OraConfig(List<Node<String>> entries) {
        this.entries = entries;
    }

    public static OraConfig load(String filePath) {
        return new OraConfig(getEntries(filePath));
    }

    /**
     * Parses the file given as the input parameter and converts entries into List
     * of Node
     *
     * @param filePath Path of the Oracle Network configuration file
     * @return List of Node entries from the given filePath
     *
     */
    public static List<Node<String>> getEntries(String filePath) {
        // Joins physical lines into logical entries. A line that leaves parentheses open is
        // concatenated with the following lines until they balance.
        List<String> data = new ArrayList<>();
        String currentEntry = "";
        int leftParentheses = 0;
        Pattern p = Pattern.compile("^([^\\s\\(\\)]+)\\s*=\\s*(\\S+)$");
        // Lines whose first non-blank character is '#' are skipped, including a bare "#".
        Pattern commentP = Pattern.compile("^#");

        File file = new File(filePath);
        try (Scanner sqlnetReader = new Scanner(file);) {
            while (sqlnetReader.hasNextLine()) {
                String line = sqlnetReader.nextLine().strip();
                Matcher commentM = commentP.matcher(line);
                if (commentM.find()) {
                    continue;
                }
                // All whitespace is removed, so values that contain spaces lose them.
                line = line.replaceAll("\\s", "");
                currentEntry += line;

                char[] charArr = line.toCharArray();

                for (char c : charArr) {
                    if (c == '(') {
                        leftParentheses++;

                    } else if (c == ')') {
                        leftParentheses--;
                    }
                }

                // An entry is complete once its parentheses are balanced
                if (leftParentheses == 0) {
                    // A balanced entry that does not match key=value stays in currentEntry and is
                    // glued to the next line.
                    Matcher m = p.matcher(currentEntry);
                    if (m.find()) {
                        data.add(currentEntry);
                        currentEntry = "";
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gives an empty list rather than an error. Text that is still pending
            // when the file ends is dropped.
            return new ArrayList<>();
        }

        return parseLines(data);
    }

    /**
     * Parses given list of strings into Node list.
     *
     * @param lines List of one line entry strings
     * @return List of Node tree representation
     */
    static List<Node<String>> parseLines(List<String> lines) {
        List<Node<String>> data = new ArrayList<>();
        for (String line : lines) {
            data.add(parseLine(line));
        }
        return data;
    }

    /**
     * Parses the given string into tree structure. I.e. converts the single string
     * to a tree.
     *
     * @param line String of single config line which is to be added to config file.
     * @return Tree representation of the single config line.
     */
    static Node<String> parseLine(String line) {
        // p1 matches a scalar value, for example "A=B". p2 matches one flat group, for example
        // "A=(x,y)", and keeps the parentheses in a single leaf. p3 matches nested groups.
        Pattern p1 = Pattern.compile("^([^\\s\\(\\)]+)\\s*=\\s*([^\\s\\(\\)=]+)$");
        Pattern p2 = Pattern.compile("^([^\\s\\(\\)]+)\\s*=\\s*(\\([^\\(\\)=]+\\))$");
        Pattern p3 = Pattern.compile("^([^\\s\\(\\)]+)\\s*=\\s*(\\(\\S+\\))$");

        Matcher m = p1.matcher(line);
        if (m.find()) {
            return new Node<String>(m.group(1)).addChild(new Node<String>(m.group(2)));
        }

        m = p2.matcher(line);
        if (m.find()) {
            return new Node<String>(m.group(1)).addChild(new Node<String>(m.group(2)));
        }

        m = p3.matcher(line);
        if (m.find()) {
            // Each balanced top-level group is parsed again as its own key=value line. For example
            // "A=(B=1)(C=2)" yields A with children B→1 and C→2.
            int leftParentheses = 0;
            int leftParenthesisIndex = line.indexOf("(");
            char c;
            Node<String> node = new Node<String>(m.group(1));
            for (int i = leftParenthesisIndex; i < line.length(); i++) {
                c = line.charAt(i);
                if (c == '(') {
                    leftParentheses++;
                    if (leftParenthesisIndex == -1) {
                        leftParenthesisIndex = i;
                    }
                } else if (c == ')') {
                    leftParentheses--;
                }

                if (leftParenthesisIndex == -1 || leftParentheses != 0) {
                    continue;
                }

                Node<String> child;
                child = parseLine(line.substring(leftParenthesisIndex + 1, i));
                node.addChild(child);
                // Setting the index to -1 marks that we are between groups, so characters up to
                // the next '(' are ignored.
                leftParenthesisIndex = -1;
            }
            return node;
        }

        // Returns null when the line fits none of the patterns. parseLines keeps that null in its
        // result list.
        return null;
    }

    /**
     * 
     * @return The List<Node> as internally parsed.
     */
    public List<Node<String>> getEntries() {
        return entries;
    }

    /**
     * Gets a matching Node tree from the current list of config entries,
     * searching the entries from the last one to the first one.
     * 
     * @param parameter Parameter of which we want a config tree
     * @return Tree node of the last entry which matches with the given parameter
     */
    public Optional<Node<String>> getNode(String parameter) {
        Node<String> n;
        // Scans in reverse so that, when a key repeats, the last definition wins, as in the file.
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            n = this.entries.get(i);
            Node<String> result = n.getNode(parameter);
            if (result != null) {
                return Optional.of(result);
            }
        }
        return Optional.empty();
    }

    /**
     * 
     * @param parameter Parameter string which is to be looked for in the list of
     *                  parsed config nodes.
     * @return List of all matching nodes in the current config tree object.
     */
    public List<Node<String>> getAllMatchingNodes(String parameter) {
        List<Node<String>> results = new ArrayList<>();

        for (Node<String> entry : this.entries) {
            results.addAll(entry.getAllNodes(parameter));
        }
        return results;
    }

    /**
     * 
     * @param node The node for which the value is needed.
     * @return String value of the given node. Returns empty string if the given
     *         node is null.
     */
    public String getParameterValue(Node<String> node) {
        if (node == null) {
            return "";
        }
        if (node.isLeaf()) {
            // A leaf prints as its own value. A single child prints without parentheses. Several
            // children are each wrapped in "( )".
            return toString(node, 0);
        }

        List<Node<String>> nodeChildren = node.getChildren();
        if (!nodeChildren.isEmpty()) {
            if (nodeChildren.size() == 1) {
                return toString(node.getChildren().get(0), 0);
            }
            StringBuilder sb = new StringBuilder();
            for (Node<String> child : node.getChildren()) {
                sb.append("(").append(toString(child, 0)).append(")");
            }
            return sb.toString();
        }

        return "";
    }

    /**
     * Gets the parameter's (parameter as in the entry-key for value in
     * configuration file) value from the node found by getNode. Returns empty
     * string if the parameter is not present in the object.
     * 
     * @param parameter The parameter for which the value is to be queried from
     *                  config nodes.
     * @return Value for the given parameter. Returns empty string if the
     *         given parameter is not present in the config nodes.
     */
    public String getParameterValue(String parameter) {
        return getNode(parameter).map(this::getParameterValue).orElse("");
    }

    /**
     * Gets the parameter value by path (starting from top level node), i.e.,
     * nested lookup
     * 
     * @param path The path of the parameter value
     * @return The parameter value wrapped in an Optional object. If no value is
     *         found, returns an empty Optional.
     */
    public Optional<String> findParameterValueByPath(String... path) {
        if (path == null || path.length == 0) {
            return Optional.empty();
        }

        Optional<Node<String>> currentNode = getNode(path[0]);
        // Keep traversing down the tree
        for (int i = 1; i < path.length; i++) {
            String key = path[i];
            // Each step searches the whole subtree of the previous match, not just its direct
            // children. A missing key empties the Optional.
            currentNode = currentNode.map(node -> node.getNode(key));
        }

        return currentNode
            .map(this::getParameterValue)
            .map(String::trim)
            .filter(value -> !value.isEmpty());
    }

    /**
     * 
     * @param parameter The parameter for which the value is to be queried from
     *                  config nodes.
     * @return List of all values (as strings) for the given parameter.
     */
    public List<String> getAllMatchingParameter(String parameter) {
        List<String> values = new ArrayList<>();
        List<Node<String>> matchedNodes = getAllMatchingNodes(parameter);
        for (Node<String> n : matchedNodes) {
            values.add(toString(n, 0));
        }
        return values;
    }

    /**
     * Replaces the children of the given node with the given value. An empty value
     * leaves the node unchanged.
     *
     * @param node  The config node entry to be updated
     * @param value Value to be put as the config node's new value.
     * @return The updated node
     *
     */
    public synchronized Node<String> updateParameter(Node<String> node, String value) {
        // The value must not be null. Whitespace and newlines are stripped before the first
        // character is checked.
        value = value.replaceAll("[\\n\\s]", "");
        if (!value.isEmpty()) {

            if (value.charAt(0) != '(') {
                // This is an immutable list; see Node.setChildren.
                node.setChildren(List.of(new Node<>(value)));
            } else {
                // The value is reparsed as "key=value", and only the resulting children are kept.
                // A value that fits no pattern leaves the node unchanged.
                Node<String> newEntry = parseLine(node.getValue() + "=" + value);
                if (newEntry != null) {
                    node.setChildren(newEntry.getChildren());
                }
            }
        }

        return node;
    }

    /**
     * Updates the parameter's entry value (the node found by getNode) in the
     * current config nodes object. If the parameter is not found, adds a new entry
     * in the list with the given parameter and returns it.
     * 
     * @param parameter Parameter (or key) for the config node entry to be updated
     * @param value     Value to be put as the config node's new value.
     * @return Updated/newly added node
     */
    public synchronized Node<String> updateParameter(String parameter, String value) {
        Optional<Node<String>> nodeOptional = getNode(parameter);
        if (nodeOptional.isEmpty()) {
            Node<String> node = new Node<>(parameter);
            // A new key is appended as a top-level entry even when the same name exists nested
            // elsewhere, because getNode searches nested nodes as well.
            this.entries.add(node);
            return updateParameter(node, value);
        }

        return updateParameter(nodeOptional.get(), value);
    }

    /**
     * Returns a list of all the IFILEs present in the current configuration.
     * @return List of IFILEs.
     */
    public List<String> getIfiles() {
        final List<String> ifiles = new ArrayList<>();

        List<Node<String>> ifileEntries = getAllMatchingNodes("IFILE");
        for (Node<String> ifileEntry : ifileEntries) {
            if (!ifileEntry.getChildren().isEmpty()) {
                ifiles.add(toString(ifileEntry.getChildren().get(0), 0));
            }
        }

        return ifiles;
    }

    /**
     * Adds an IFILE to the configuration. If the current file is already present, does nothing.
     * @param ifile The path of the IFILE to include in the configuration.
     * @return false if the IFILE was already present.
     */
    public boolean addIfile(String ifile) {
        List<String> currentIfiles = getIfiles();
        for (String currentIfile : currentIfiles) {
            if (currentIfile.equals(ifile)) {
                return false;
            }
        }

        entries.add(new Node<>("IFILE").addChild(new Node<>(ifile)));
        return true;
    }

    /**
     * Removes an IFILE from the configuration.
     * @param ifile The IFILE to remove.
     * @return true if the IFILE was present and removed, false otherwise.
     */
    public boolean removeIfile(String ifile) {
        boolean removed = false;

        List<Node<String>> ifileEntries = getAllMatchingNodes("IFILE");
        for (Node<String> ifileEntry : ifileEntries) {
            if (!ifileEntry.getChildren().isEmpty() && ifileEntry.getChildren().get(0).getValue().equals(ifile)) {
                // Only top-level IFILE entries can be removed this way. A nested match is looked
                // for in the entries list and is not found there.
                entries.remove(ifileEntry);
                removed = true;
            }
        }

        return removed;
    }

    /**
     * Gets the string representation of a Node tree.
     * 
     * @param node  Config node for which the string representation
     *              is needed
     * @param depth Depth of the current Node in the tree structure
     * @return String representation of the Node tree, with 2 spaces as
     *         indent.
     */
    static public String toString(Node<String> node, int depth) {
        if (node == null) {
            return "";
        }

        StringBuilder s = new StringBuilder();
        List<Node<String>> children = node.getChildren();
        if (children.isEmpty()) {
            return node.getValue();
        }

        // Nested children are each placed on a new line, indented two spaces per depth level. For
        // example, depth 1 gives "\n  (".
        s.append(node.getValue()).append(" = ");

        for (Node<String> child : children) {
            if (child == null) {
                continue;
            }
            if (child.isLeaf()) {
                s.append(toString(child, depth + 1));
            } else {
                s.append("\n").append("  ".repeat(depth)).append("(")
                        .append(toString(child, depth + 1)).append(")");
            }
        }

        return s.toString();
    }

    /**
     * Gets the string representation of the full network configuration, i.e. list
     * of Node objects.
     *
     * @return String representation of the full configuration
     *
     */
    @Override
    synchronized public String toString() {
        StringBuilder s = new StringBuilder();

        for (Node<String> entry : this.entries) {
            // Entries are separated by a blank line.
            s.append(toString(entry, 0)).append("\n\n");
        }

        return s.toString();
    }

    /**
     * Removes the given parameter and its children, if any, from the config entries
     * (if present)
     *
     * @param parameter Parameter (or key) of the node which is to be removed
     *                  from the entries, along with its associated values/children.
     */
    synchronized public void removeParameter(String parameter) {
        // Removes only the first match, whether it is top level or nested. The method returns
        // right after a list removal, so the loop never continues over the changed list.
        for (Node<String> entry : this.entries) {
            if (entry.getValue().equals(parameter)) {
                this.entries.remove(entry);
                return;
            } else {
                Node<String> removed = entry.remove(parameter);
                if (removed != null) {
                    return;
                }
            }
        }
    }

    /**
     * Writes the current configuration to the input file
     *
     * @param filePath Absolute file path of the file to which the configuration
     *                 entries are saved.
     */
    public synchronized void write(String filePath) throws IOException {
        // A lock file next to the target serializes writers across processes. The meaning of 10
        // belongs to ProcessLock.
        ProcessLock fl = new ProcessLock(filePath + ".lock", 10);
        fl.execute(() -> {
            Utils.createParentDirectoryForFile(filePath);
            try (
                    FileOutputStream fileStream = new FileOutputStream(filePath);
                    OutputStreamWriter fileWriter = new OutputStreamWriter(fileStream)) {
                // The file is written in the platform default charset.
                fileWriter.write(this + "\n");
            }
            
            return null;
        });
        
    }

    /**
     * 
     * @param other The OraConfig to compare with.
     * @return true if the Oracle Network configuration is same as the given oraconfig object,
     *         false otherwise.
     */
    public boolean equals(OraConfig other) {
        // This overloads Object.equals rather than overriding it, so collections will not use it.
        // other must not be null.
        return this.toString().equals(other.toString());
    }
    
    /**
     * 
     * @param entry1 First entry to compare.
     * @param entry2 Second entry to compare.
     * @return true if both the entries are equal (checked by comparing string representations), false otherwise.
     */
    public static boolean entryEquals(Node<String> entry1, Node<String> entry2) {
        return toString(entry1, 0).equals(toString(entry2, 0));
    }

    public static boolean entryEquals(Node<String> entry1, String value) {
        // Compares entries while ignoring all whitespace, including indentation and newlines.
        String trimmedValue = toString(entry1, 0).replaceAll("[\\n\\s]", "");
        return trimmedValue.equals(value.replaceAll("[\\n\\s]", ""));
    }
}
