// Stand-in for the maker's query file loader (oracle.dbtools.raptor.query.QueryXMLSupport); kept in 021 because it reads the project's MetaResource.
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.util.Logger;

/**
 * The queries of a query definition file on the class path, looked up by id:
 *
 * <pre>
 * &lt;queries&gt;
 *   &lt;query id="mcp.open.mode"&gt;
 *     &lt;sql&gt;&lt;![CDATA[select open_mode from v$database]]&gt;&lt;/sql&gt;
 *   &lt;/query&gt;
 *   &lt;query id="x" minversion="12.2"&gt; ... &lt;/query&gt;
 * &lt;/queries&gt;
 * </pre>
 *
 * Every {@code <query>} element with an id counts, wherever it sits; several with the same id
 * are variants for different database versions (see {@link ObjectQueries}). A file is read once
 * per class loader and path.
 */
public class QueryXMLSupport {
    /**
     * Entries are keyed by loader identity and path and never removed, so each file is read once
     * for the life of this class.
     */
    private static final Map<String, QueryXMLSupport> CACHE = new ConcurrentHashMap<>();

    private final String source;
    private final Map<String, List<Query>> queries;

    private QueryXMLSupport(String source, Map<String, List<Query>> queries) {
        this.source = source;
        this.queries = queries;
    }

    /** The queries of the resource; an empty set (logged) when it is missing or malformed. */
    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        // The loader's identity hash is part of the key, so the same path seen through two class
        // loaders is read once for each.
        String key = System.identityHashCode(resource.getClassLoader()) + ":" + resource.getPath(); //$NON-NLS-1$
        // load never returns null, so a missing or malformed file is cached as an empty set and is
        // not retried.
        return CACHE.computeIfAbsent(key, k -> load(resource));
    }

    private static QueryXMLSupport load(MetaResource resource) {
        Map<String, List<Query>> map = new LinkedHashMap<>();
        try (InputStream in = resource.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            // Coalescing joins CDATA sections and the text around them into one text node, so a
            // query's SQL is not split up.
            f.setCoalescing(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder b = f.newDocumentBuilder();
            Document doc = b.parse(in);
            // This matches at any depth, in document order. The LinkedHashMap keeps the ids, and
            // each id's variants, in file order.
            NodeList list = doc.getElementsByTagName("query"); //$NON-NLS-1$
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Query q = ObjectQueries.readQuery(e);
                if (q.getId() != null) {
                    map.computeIfAbsent(q.getId(), id -> new ArrayList<>()).add(q);
                }
            }
        } catch (Exception e) {
            // If readQuery throws part way through, the queries read before it stay in the map.
            Logger.warn(QueryXMLSupport.class, "Unable to read queries from " + resource.getPath() + ": " //$NON-NLS-1$ //$NON-NLS-2$
                    + e.getLocalizedMessage(), e);
        }
        return new QueryXMLSupport(resource.getPath(), map);
    }

    /** The variant of the query for the connection's database version; null for an unknown id. */
    public Query getQuery(String id, Connection conn) {
        List<Query> variants = queries.get(id);
        if (variants == null || variants.isEmpty()) {
            return null;
        }
        // With a single variant or no connection, the database version is not looked up.
        Version v = variants.size() == 1 || conn == null ? new Version("") : VersionTracker.getDbVersion(conn); //$NON-NLS-1$
        return ObjectQueries.select(variants, v);
    }

    /** The variant of the query for the version; null for an unknown id. */
    public Query getQuery(String id, Version version) {
        List<Query> variants = queries.get(id);
        // Lists in the map are never empty, because load only creates a list in order to add a
        // query to it.
        return variants == null ? null : ObjectQueries.select(variants, version);
    }

    /** The SQL of {@link #getQuery(String, Connection)}, or null. */
    public String getSql(String id, Connection conn) {
        Query q = getQuery(id, conn);
        return q == null ? null : q.getSql();
    }

    public Set<String> getQueryIds() {
        return Collections.unmodifiableSet(queries.keySet());
    }

    @Override
    public String toString() {
        return source;
    }
}
