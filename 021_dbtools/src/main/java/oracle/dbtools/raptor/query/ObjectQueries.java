// Stand-in for the maker's per-object query set (oracle.dbtools.raptor.query.ObjectQueries); kept in 021 because it picks queries by the project's Version and ConnectionIdentifier.
package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.ConnectionIdentifier;
import oracle.dbtools.db.VersionTracker;
import oracle.xml.parser.v2.XMLNode;

/**
 * The variants of one query (e.g. of a report display), each for a range of database versions,
 * read from the {@code <query>} children of a node:
 *
 * <pre>
 * &lt;query minversion="12.1" maxversion="23"&gt;
 *   &lt;sql&gt;&lt;![CDATA[select ... where owner = :OWNER]]&gt;&lt;/sql&gt;
 *   &lt;binds&gt;
 *     &lt;bind id="OWNER"&gt;&lt;prompt&gt;Owner&lt;/prompt&gt;&lt;tooltip&gt;Schema owner&lt;/tooltip&gt;&lt;value&gt;&lt;/value&gt;&lt;/bind&gt;
 *   &lt;/binds&gt;
 * &lt;/query&gt;
 * </pre>
 *
 * minversion is inclusive, maxversion exclusive; a query without either fits every version.
 */
public class ObjectQueries {
    private final List<Query> queries = new ArrayList<>();

    /** Reads the query children of the node; a null node gives an empty set. */
    public ObjectQueries(XMLNode node) {
        if (node != null) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Only element children named query, in any case, are read; text and comments
                // between them are skipped.
                if (child instanceof Element && "query".equalsIgnoreCase(localName(child))) {
                    queries.add(readQuery((Element) child));
                }
            }
        }
    }

    /** Adds a query variant. */
    public void initQueries(Query query) {
        if (query != null) {
            queries.add(query);
        }
    }

    public List<Query> getQueries() {
        return Collections.unmodifiableList(queries);
    }

    public boolean isEmpty() {
        return queries.isEmpty();
    }

    /** The variant for the version of the identified connection's database. */
    public Query getQuery(ConnectionIdentifier id) {
        // Without a connection the version is empty, so select falls back to the variant with the
        // highest minversion.
        return getQuery(id == null ? new Version("") : VersionTracker.getDbVersion(id)); //$NON-NLS-1$
    }

    /** The variant for the version (see {@link #select}). */
    public Query getQuery(Version version) {
        return select(queries, version);
    }

    /**
     * The variant whose range holds the version, preferring the highest minversion; when none
     * holds it (or the version is unknown) the one with the highest minversion. Null for no
     * variants.
     */
    static Query select(List<Query> variants, Version version) {
        Query best = null;
        Query newest = null;
        // A null or empty version cannot be placed in any range, so only newest is tracked then.
        boolean known = version != null && !version.isEmpty();
        for (Query q : variants) {
            Version min = q.getMinVersion() == null ? null : new Version(q.getMinVersion());
            // The >= keeps the later of two equal minversions, so among ties the last in document
            // order wins. A missing minversion ranks below any given one.
            if (newest == null || compareMin(min, newest) >= 0) {
                newest = q;
            }
            if (!known) {
                continue;
            }
            // Version 19 fits minversion 12.1 with maxversion 23, but not minversion 23:
            // minversion is inclusive and maxversion exclusive.
            boolean fits = (min == null || min.isEmpty() || version.compareTo(min) >= 0)
                    && (q.getMaxVersion() == null || new Version(q.getMaxVersion()).isEmpty()
                            || version.compareTo(new Version(q.getMaxVersion())) < 0);
            if (fits && (best == null || compareMin(min, best) >= 0)) {
                best = q;
            }
        }
        // With no fitting variant, newest is returned even if its range excludes the version. The
        // result is null only when there are no variants.
        return best != null ? best : newest;
    }

    private static int compareMin(Version min, Query other) {
        Version otherMin = other.getMinVersion() == null ? null : new Version(other.getMinVersion());
        // Missing or empty minversions count as equal to each other and lower than any given one.
        if (min == null || min.isEmpty()) {
            return otherMin == null || otherMin.isEmpty() ? 0 : -1;
        }
        if (otherMin == null || otherMin.isEmpty()) {
            return 1;
        }
        return min.compareTo(otherMin);
    }

    /** Builds a Query from a {@code <query>} element (see the class comment). */
    static Query readQuery(Element e) {
        Query q = new Query();
        String id = e.getAttribute("id"); //$NON-NLS-1$
        // An absent or empty id attribute is stored as null.
        q.setId(id.isEmpty() ? null : id);
        q.setMinVersion(attribute(e, "minversion")); //$NON-NLS-1$
        q.setMaxVersion(attribute(e, "maxversion")); //$NON-NLS-1$
        Element sql = child(e, "sql"); //$NON-NLS-1$
        if (sql != null) {
            q.setSql(sql.getTextContent().trim());
            // A minversion on the sql element is used only when the query element has none.
            if (q.getMinVersion() == null) {
                q.setMinVersion(attribute(sql, "minversion")); //$NON-NLS-1$
            }
        } else {
            // Without an sql child, the query's own text and CDATA children form the SQL. Text
            // inside nested elements such as binds is left out.
            StringBuilder text = new StringBuilder();
            NodeList children = e.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node c = children.item(i);
                if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(c.getNodeValue());
                }
            }
            q.setSql(text.toString().trim());
        }
        Element binds = child(e, "binds"); //$NON-NLS-1$
        if (binds != null) {
            NodeList list = binds.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node b = list.item(i);
                // Children of binds that are not bind elements are ignored.
                if (b instanceof Element && "bind".equalsIgnoreCase(localName(b))) { //$NON-NLS-1$
                    q.addBind(readBind((Element) b));
                }
            }
        }
        return q;
    }

    private static Bind readBind(Element b) {
        String name = attribute(b, "id"); //$NON-NLS-1$
        // The name comes from the id attribute, else from a name child element.
        if (name == null) {
            name = text(b, "name"); //$NON-NLS-1$
        }
        Bind.Mode mode = Bind.Mode.UNKNOWN;
        // For mode and type, a child element takes precedence over an attribute of the same name.
        String m = text(b, "mode"); //$NON-NLS-1$
        if (m == null) {
            m = attribute(b, "mode"); //$NON-NLS-1$
        }
        if (m != null) {
            try {
                // Spaces and underscores are removed before the lookup, so "in out" and "IN_OUT"
                // look up the same constant name.
                mode = Bind.Mode.valueOf(m.trim().toUpperCase(Locale.ROOT).replace(" ", "").replace("_", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } catch (IllegalArgumentException ex) {
                // An unrecognised mode becomes UNKNOWN instead of failing the whole query.
                mode = Bind.Mode.UNKNOWN;
            }
        }
        String type = text(b, "type"); //$NON-NLS-1$
        if (type == null) {
            type = attribute(b, "type"); //$NON-NLS-1$
        }
        Bind bind = new Bind(name, type, text(b, "prompt"), text(b, "value"), text(b, "tooltip"), mode); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String bracket = text(b, "bracket"); //$NON-NLS-1$
        // A bracket holding the literal text "null", in any case, counts as no bracket.
        if (bracket != null && !"null".equalsIgnoreCase(bracket)) { //$NON-NLS-1$
            bind.setBracket(bracket);
        }
        return bind;
    }

    private static String localName(Node n) {
        // Falls back to the node name when the local name is null, as for nodes built without
        // namespace awareness.
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static String attribute(Element e, String name) {
        String v = e.getAttribute(name);
        // An empty attribute counts as absent.
        return v == null || v.isEmpty() ? null : v;
    }

    private static Element child(Element e, String name) {
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c instanceof Element && name.equalsIgnoreCase(localName(c))) {
                return (Element) c;
            }
        }
        return null;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        // Child text is trimmed. An empty child gives an empty string, not null.
        return c == null ? null : c.getTextContent().trim();
    }
}
