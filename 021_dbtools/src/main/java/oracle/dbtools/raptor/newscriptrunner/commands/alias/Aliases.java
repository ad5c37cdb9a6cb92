package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.ObjectQueries;
import oracle.dbtools.raptor.query.Query;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

/**
 * The aliases of the session, by name. They are kept in a plain XML file, by default
 * {@code aliases.xml} in the shell's folder below the user's home folder ({@link HomeFolder}); that
 * file is read when the store is first used, if it exists.
 *
 * <pre>
 * &lt;aliases&gt;
 *   &lt;alias name="emp" group="hr" nulldefaults="true"&gt;
 *     &lt;description&gt;Employees of a department&lt;/description&gt;
 *     &lt;query&gt;&lt;sql&gt;select * from emp where deptno = :dept&lt;/sql&gt;&lt;/query&gt;
 *   &lt;/alias&gt;
 * &lt;/aliases&gt;
 * </pre>
 *
 * A file whose root is DISPLAYS (a report file) is read as reports with {@link ReportsParser}.
 */
public final class Aliases {

    /**
     * Failures of load and save are logged here at FINE only; the caller gets a message string
     * instead.
     */
    private static final Logger LOGGER = Logger.getLogger(Aliases.class.getName());

    /** Name of the default alias file. */
    public static final String ALIAS_FILE = "aliases.xml"; //$NON-NLS-1$

    private static final String ALIASES = "aliases"; //$NON-NLS-1$
    private static final String ALIAS = "alias"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String GROUP = "group"; //$NON-NLS-1$
    private static final String NULLDEFAULTS = "nulldefaults"; //$NON-NLS-1$
    private static final String DESCRIPTION = "description"; //$NON-NLS-1$
    private static final String QUERY = "query"; //$NON-NLS-1$
    private static final String SQL = "sql"; //$NON-NLS-1$
    private static final String MINVERSION = "minversion"; //$NON-NLS-1$
    private static final String MAXVERSION = "maxversion"; //$NON-NLS-1$

    /**
     * Created once, under the class lock in getInstance.
     */
    private static Aliases instance;

    /**
     * Insertion order is kept, which getAliases and save rely on. put keeps at most one key per
     * name ignoring case, so key() finds a single match.
     */
    private final Map<String, Alias> aliases = new LinkedHashMap<>();

    private Aliases() {
    }

    /** The store; the default alias file is read the first time, when it exists. */
    public static synchronized Aliases getInstance() {
        if (instance == null) {
            instance = new Aliases();
            Path file = defaultFile();
            if (Files.isRegularFile(file)) {
                // load never throws; its result message, including a failure message, is only
                // logged.
                LOGGER.fine(instance.load(file.toString()));
            }
        }
        return instance;
    }

    /** The default alias file. */
    public static Path defaultFile() {
        return HomeFolder.ofSystem().sqlclPath().resolve(ALIAS_FILE);
    }

    /** The names of all aliases, in the order they were added. */
    public synchronized ArrayList<String> getAliases() {
        return new ArrayList<>(aliases.keySet());
    }

    /** The alias of that name (exact spelling first, then ignoring case), or null. */
    public synchronized Alias get(String name) {
        if (name == null) {
            return null;
        }
        // The exact lookup is a map hit; key() is a linear scan over all names.
        Alias a = aliases.get(name);
        if (a == null) {
            String key = key(name);
            a = key == null ? null : aliases.get(key);
        }
        return a;
    }

    /** The stored spelling of a name, ignoring case, or null. */
    private String key(String name) {
        for (String k : aliases.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    /** Adds an alias, or replaces the one of the same name (ignoring case). */
    public synchronized void add(String name, String query, String desc, boolean nulldefaults, String group,
            List<Bind> binds) {
        Query q = new Query(query);
        if (binds != null) {
            for (Bind b : binds) {
                // A bind with no tooltip or an empty one shows its name instead.
                if (b.getTooltip() == null || b.getTooltip().isEmpty()) {
                    b.setTooltip(b.getName());
                }
                q.addBind(b);
            }
        }
        put(new Alias(name, q, desc, group, nulldefaults));
    }

    /** Adds the aliases, replacing those of the same names. */
    public synchronized void add(List<Alias> list) {
        if (list != null) {
            for (Alias a : list) {
                put(a);
            }
        }
    }

    private void put(Alias a) {
        // The old spelling is removed first, so adding "EMP" over "emp" leaves one entry. The
        // replacement then moves to the end of the order.
        String old = key(a.getName());
        if (old != null) {
            aliases.remove(old);
        }
        aliases.put(a.getName(), a);
    }

    /** Removes the alias; predefined aliases stay. Returns the message to show. */
    public synchronized String drop(String name) {
        // Exact spelling first, then ignoring case. A null name reports not found.
        String k = name == null ? null : (aliases.containsKey(name) ? name : key(name));
        if (k == null) {
            return Messages.format("AliasCommand.27", name); //$NON-NLS-1$
        }
        // Predefined aliases are refused here and also survive load.
        if (aliases.get(k).isPredefined()) {
            return Messages.format("Aliases.dropPredefined", k); //$NON-NLS-1$
        }
        aliases.remove(k);
        return Messages.format("Aliases.dropped", k); //$NON-NLS-1$
    }

    /** Reads the default alias file. Returns the message to show. */
    public String load() {
        Path file = defaultFile();
        if (!Files.isRegularFile(file)) {
            return Messages.format("Aliases.noFile", file.toString()); //$NON-NLS-1$
        }
        return load(file.toString());
    }

    /**
     * Reads aliases from a file or an http(s)/ftp URL and adds them, replacing those of the same
     * names (predefined ones excepted). Returns the message to show.
     */
    public String load(String file) {
        // Reading and parsing run without the lock; only the merge below holds it.
        try {
            // A plain path becomes a file URL, so one openStream serves files and URLs alike.
            URL url = isUrl(file) ? new URL(file) : new File(file).toURI().toURL();
            List<Alias> read;
            DOMParser parser = new DOMParser();
            parser.setPreserveWhitespace(false);
            try (InputStream in = url.openStream()) {
                parser.parse(in);
            }
            XMLDocument doc = parser.getDocument();
            Element root = doc.getDocumentElement();
            // A report file is read a second time from the URL, this time by ReportsParser.
            if (root != null && "DISPLAYS".equalsIgnoreCase(root.getNodeName())) { //$NON-NLS-1$
                read = new ReportsParser().processXML(url);
            } else {
                read = readAliases(root);
            }
            int count = 0;
            // Only added or replaced aliases are counted; names held by predefined aliases are
            // skipped.
            synchronized (this) {
                for (Alias a : read) {
                    Alias existing = get(a.getName());
                    if (existing == null || !existing.isPredefined()) {
                        put(a);
                        count++;
                    }
                }
            }
            return Messages.format("Aliases.loaded", count, file); //$NON-NLS-1$
        } catch (Exception e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
            return Messages.format("Aliases.loadFailed", file, String.valueOf(e.getMessage())); //$NON-NLS-1$
        }
    }

    private static List<Alias> readAliases(Element root) {
        List<Alias> read = new ArrayList<>();
        // No root means no aliases.
        if (root == null) {
            return read;
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // Only direct children named alias, in any case, are read; text, comments and other
            // elements are skipped.
            if (!(n instanceof Element) || !ALIAS.equalsIgnoreCase(n.getNodeName())) {
                continue;
            }
            Element e = (Element) n;
            String name = e.getAttribute(NAME);
            // DOM returns "" for a missing attribute, so an alias without a name is ignored.
            if (name.isEmpty()) {
                continue;
            }
            String group = e.getAttribute(GROUP);
            String desc = null;
            NodeList parts = e.getChildNodes();
            for (int j = 0; j < parts.getLength(); j++) {
                // When there are several descriptions, the last one wins.
                if (DESCRIPTION.equalsIgnoreCase(parts.item(j).getNodeName())) {
                    desc = ParserUtil.getCdataValue(parts.item(j));
                }
            }
            // The cast needs nodes from the Oracle parser used in load. An empty group is stored
            // as null. Only "true", in any case, sets nulldefaults.
            read.add(new Alias(name, desc, new ObjectQueries((XMLNode) e), group.isEmpty() ? null : group,
                    Boolean.parseBoolean(e.getAttribute(NULLDEFAULTS))));
        }
        return read;
    }

    /** Writes the aliases that are not predefined to the default alias file. */
    public String save() {
        return save(defaultFile().toString());
    }

    /** Writes the aliases that are not predefined to the file. Returns the message to show. */
    public String save(String file) {
        // Saving goes only to local paths, tested by the same prefixes that load treats as URLs.
        if (isUrl(file)) {
            return Messages.format("Aliases.saveFailed", file, "not a local file"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ALIASES);
            doc.appendChild(root);
            int count = 0;
            // The document is built under the lock; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Alias a : aliases.values()) {
                    if (a.isPredefined()) {
                        continue;
                    }
                    Element e = doc.createElement(ALIAS);
                    e.setAttribute(NAME, a.getName());
                    if (a.getGroup() != null) {
                        e.setAttribute(GROUP, a.getGroup());
                    }
                    // Written only when true, since a missing attribute reads back as false.
                    if (a.isNullDefaults()) {
                        e.setAttribute(NULLDEFAULTS, "true"); //$NON-NLS-1$
                    }
                    if (a.getDesc() != null) {
                        Element d = doc.createElement(DESCRIPTION);
                        d.setTextContent(a.getDesc());
                        e.appendChild(d);
                    }
                    if (a.getQueries() != null) {
                        for (Query q : a.getQueries().getQueries()) {
                            Element qe = doc.createElement(QUERY);
                            if (q.getMinVersion() != null) {
                                qe.setAttribute(MINVERSION, q.getMinVersion());
                            }
                            if (q.getMaxVersion() != null) {
                                qe.setAttribute(MAXVERSION, q.getMaxVersion());
                            }
                            Element s = doc.createElement(SQL);
                            s.setTextContent(q.getSql());
                            qe.appendChild(s);
                            e.appendChild(qe);
                        }
                    }
                    root.appendChild(e);
                    count++;
                }
            }
            // Made absolute so that a bare file name still has a parent folder to create.
            Path path = Paths.get(file).toAbsolutePath();
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            // An existing file is truncated and rewritten.
            try (OutputStream out = Files.newOutputStream(path)) {
                t.transform(new DOMSource(doc), new StreamResult(out));
            }
            return Messages.format("Aliases.saved", count, file); //$NON-NLS-1$
        } catch (Exception e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
            return Messages.format("Aliases.saveFailed", file, String.valueOf(e.getMessage())); //$NON-NLS-1$
        }
    }

    private static boolean isUrl(String file) {
        return file != null && (file.startsWith("http://") || file.startsWith("https://") //$NON-NLS-1$ //$NON-NLS-2$
                || file.startsWith("ftp://")); //$NON-NLS-1$
    }
}
