/*
 * Builds an ExportEntity in a fixed order: the schema row, with the installed version when it can
 * be read; every module row, filtered in memory against the request; each kept module's templates
 * and each template's handlers; and last the privileges and their roles, which depend on the kept
 * module names. Module and template IDs never leave the method that reads them; they serve only as
 * keys for the next query down. Try-with-resources closes every statement and result set. Any
 * SQLException other than one from the version lookup propagates to the caller.
 */
package oracle.dbtools.extension.rest;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.rest.exceptions.ModuleNotFoundException;
import oracle.dbtools.extension.rest.exceptions.ModuleSearchOrigin;
import oracle.dbtools.rest.model.RestModule;
import oracle.dbtools.rest.model.RestPrivilege;
import oracle.dbtools.rest.model.RestResourceHandler;
import oracle.dbtools.rest.model.RestSchema;
import oracle.dbtools.rest.model.RestTemplate;
import oracle.jdbc.OracleConnection;

/**
 * Reads the REST definitions of the current schema from the USER_ORDS_* views, for the Java-side
 * export ({@code rest export [name | /prefix/]}): the schema, the modules asked for (all of them,
 * the one with a name, or the one with a URI prefix) with their templates and handlers, and the
 * privileges protecting those modules with the roles they need.
 */
public class RESTExtractor {

    private static final String SCHEMA_QUERY = "select PARSING_SCHEMA, PATTERN, STATUS, AUTO_REST_AUTH from USER_ORDS_SCHEMAS"; //$NON-NLS-1$
    private static final String VERSION_QUERY = "select ORDS.INSTALLED_VERSION from DUAL"; //$NON-NLS-1$
    /**
     * Every module of the schema is read, sorted by name, and the request is filtered in Java
     * rather than in SQL.
     */
    private static final String MODULES_QUERY = "select ID, NAME, URI_PREFIX, STATUS, ITEMS_PER_PAGE, COMMENTS from USER_ORDS_MODULES order by NAME"; //$NON-NLS-1$
    private static final String TEMPLATES_QUERY = "select ID, URI_TEMPLATE, PRIORITY, ETAG_TYPE, ETAG_QUERY, COMMENTS from USER_ORDS_TEMPLATES where MODULE_ID = ? order by URI_TEMPLATE"; //$NON-NLS-1$
    private static final String HANDLERS_QUERY = "select METHOD, SOURCE_TYPE, SOURCE, ITEMS_PER_PAGE, MIMES_ALLOWED, COMMENTS from USER_ORDS_HANDLERS where TEMPLATE_ID = ?"; //$NON-NLS-1$
    /**
     * Returns one row per pair of privilege and protected module, so a privilege protecting three
     * modules comes back three times.
     */
    private static final String PRIVILEGES_QUERY = "select p.NAME, p.LABEL, p.DESCRIPTION, p.COMMENTS, pm.MODULE_NAME from USER_ORDS_PRIVILEGES p, USER_ORDS_PRIVILEGE_MODULES pm where pm.PRIVILEGE_ID = p.ID"; //$NON-NLS-1$
    private static final String PRIVILEGE_ROLES_QUERY = "select ROLE_NAME from USER_ORDS_PRIVILEGE_ROLES where PRIVILEGE_NAME = ?"; //$NON-NLS-1$
    private static final String ROLES_QUERY = "select NAME from USER_ORDS_ROLES"; //$NON-NLS-1$

    /** What an export writes. */
    public static class ExportEntity {
        /**
         * Null when USER_ORDS_SCHEMAS returns no row.
         */
        public RestSchema schema;
        public List<RestModule> modules = new ArrayList<>();
        /**
         * A set that keeps first-seen order, so a role needed by several privileges is listed
         * once.
         */
        public Collection<String> rolesToCreate = new LinkedHashSet<>();
        /**
         * Keyed by privilege name, in the order of the first row seen for each.
         */
        public Map<String, RestPrivilege> privileges = new LinkedHashMap<>();
    }

    /**
     * @param itemName a module name, a URI prefix (starting with "/"), or empty for all modules
     */
    public ExportEntity getExport(OracleConnection conn, String itemName) throws SQLException, IOException, ModuleNotFoundException {
        ExportEntity result = new ExportEntity();
        result.schema = readSchema(conn);

        // Examples: null or "  " gives ALL; " /hr/demo/ " trims to "/hr/demo/" and gives PATH;
        // "my.module" gives NAME.
        String item = itemName == null ? "" : itemName.trim(); //$NON-NLS-1$
        ModuleSearchOrigin origin = item.isEmpty() ? ModuleSearchOrigin.ALL
                : item.startsWith("/") ? ModuleSearchOrigin.PATH : ModuleSearchOrigin.NAME; //$NON-NLS-1$
        // Keyed by module ID, which the templates query needs but RestModule does not hold.
        // Insertion order keeps the name order of the query.
        Map<Long, RestModule> modules = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(MODULES_QUERY); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                RestModule m = new RestModule(rs.getString(2), rs.getString(3));
                m.setStatus(rs.getString(4));
                m.setItemsPerPage(rs.getInt(5));
                m.setComments(rs.getString(6));
                // NAME matches exactly and case-sensitively. PATH goes through samePrefix, which
                // ignores case and surrounding slashes.
                if (origin == ModuleSearchOrigin.ALL
                        || (origin == ModuleSearchOrigin.NAME && item.equals(m.getName()))
                        || (origin == ModuleSearchOrigin.PATH && samePrefix(item, m.getURIPrefix()))) {
                    modules.put(rs.getLong(1), m);
                }
            }
        }
        // An empty result is an error even for ALL. The item is passed only in the argument that
        // matches the origin, and the other argument is null.
        if (modules.isEmpty()) {
            throw new ModuleNotFoundException(origin, origin == ModuleSearchOrigin.NAME ? item : null, origin == ModuleSearchOrigin.PATH ? item : null);
        }
        for (Map.Entry<Long, RestModule> e : modules.entrySet()) {
            readTemplates(conn, e.getKey(), e.getValue());
            result.modules.add(e.getValue());
        }
        // Must run after the loop, because privileges are filtered by the names in result.modules.
        readPrivileges(conn, result);
        return result;
    }

    private static RestSchema readSchema(OracleConnection conn) throws SQLException {
        RestSchema schema = null;
        try (PreparedStatement ps = conn.prepareStatement(SCHEMA_QUERY); ResultSet rs = ps.executeQuery()) {
            // Only the first row is used.
            if (rs.next()) {
                schema = new RestSchema(rs.getString(1), rs.getString(2), rs.getString(3));
                schema.setAuthRequired("ENABLED".equalsIgnoreCase(rs.getString(4))); //$NON-NLS-1$
            }
        }
        // With no schema row, the version is not queried and null is returned.
        if (schema != null) {
            try (PreparedStatement ps = conn.prepareStatement(VERSION_QUERY); ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    schema.setOrdsSchemaVersion(rs.getString(1));
                }
            } catch (SQLException e) {
                // the version only labels the export
            }
        }
        return schema;
    }

    private static void readTemplates(OracleConnection conn, long moduleId, RestModule module) throws SQLException {
        // One statement per module. Each template row also runs its own handler query while this
        // result set is still open.
        try (PreparedStatement ps = conn.prepareStatement(TEMPLATES_QUERY)) {
            ps.setLong(1, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RestTemplate t = new RestTemplate();
                    t.setURIPattern(rs.getString(2));
                    // getInt yields 0 for a SQL NULL, so a missing priority becomes 0; the same
                    // holds for the items-per-page columns.
                    t.setPriority(rs.getInt(3));
                    t.setEntityTag(rs.getString(4));
                    t.setEntityTagQuery(rs.getString(5));
                    t.setComments(rs.getString(6));
                    readHandlers(conn, rs.getLong(1), t);
                    module.addTemplate(t);
                }
            }
        }
    }

    private static void readHandlers(OracleConnection conn, long templateId, RestTemplate template) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(HANDLERS_QUERY)) {
            ps.setLong(1, templateId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RestResourceHandler.HTTP_METHOD_TYPE method = RestResourceHandler.HTTP_METHOD_TYPE.of(rs.getString(1));
                    // Rows for which HTTP_METHOD_TYPE.of gives null are skipped, and the template
                    // gets no handler for them.
                    if (method == null) {
                        continue;
                    }
                    RestResourceHandler h = new RestResourceHandler(method, RestResourceHandler.SOURCE_TYPE.of(rs.getString(2)), rs.getString(3));
                    h.setItemsPerPage(rs.getInt(4));
                    h.setMimesAllowed(rs.getString(5));
                    h.setComments(rs.getString(6));
                    template.addResourceHandler(method, h);
                }
            }
        }
    }

    private static void readPrivileges(OracleConnection conn, ExportEntity result) throws SQLException {
        // Names of the exported modules; a privilege row for any other module is dropped below.
        List<String> moduleNames = new ArrayList<>();
        for (RestModule m : result.modules) {
            moduleNames.add(m.getName());
        }
        try (PreparedStatement ps = conn.prepareStatement(PRIVILEGES_QUERY); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String module = rs.getString(5);
                if (!moduleNames.contains(module)) {
                    continue;
                }
                // computeIfAbsent creates the privilege on its first row. Later rows for it
                // rewrite the same label, description and comments and add one more module.
                // Example: privilege P over exported modules A and B yields one entry with modules
                // [A, B].
                RestPrivilege p = result.privileges.computeIfAbsent(rs.getString(1), RestPrivilege::new);
                p.setLabel(rs.getString(2));
                p.setDescription(rs.getString(3));
                p.setComments(rs.getString(4));
                p.getModules().add(module);
            }
        }
        // Roles defined in this schema, read once for the role check below.
        List<String> existingRoles = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(ROLES_QUERY); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                existingRoles.add(rs.getString(1));
            }
        }
        for (RestPrivilege p : result.privileges.values()) {
            // Prepared again for each privilege. A privilege with no role rows keeps an empty role
            // list.
            try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_ROLES_QUERY)) {
                ps.setString(1, p.getName());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String role = rs.getString(1);
                        p.getRoles().add(role);
                        // Roles defined in this schema are recreated by the export; built-in
                        // roles (not listed in USER_ORDS_ROLES) exist everywhere.
                        if (existingRoles.contains(role)) {
                            result.rolesToCreate.add(role);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares with case and leading or trailing slashes ignored, so "/HR/demo/" matches a prefix
     * "hr/demo". A module with a null prefix never matches.
     */
    private static boolean samePrefix(String wanted, String prefix) {
        if (prefix == null) {
            return false;
        }
        return strip(wanted).equalsIgnoreCase(strip(prefix));
    }

    /**
     * Trims whitespace first, then removes every leading and every trailing slash. For example,
     * "//a/b//" becomes "a/b", and "/" becomes the empty string, which matches only a prefix that
     * is empty or all slashes after trimming.
     */
    private static String strip(String p) {
        String s = p.trim();
        while (s.startsWith("/")) { //$NON-NLS-1$
            s = s.substring(1);
        }
        while (s.endsWith("/")) { //$NON-NLS-1$
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
