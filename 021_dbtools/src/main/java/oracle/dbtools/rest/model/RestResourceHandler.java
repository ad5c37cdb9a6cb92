package oracle.dbtools.rest.model;

import oracle.dbtools.rest.RestMessages;

/**
 * One handler of a REST template: the HTTP method it answers and the source (query or PL/SQL
 * block) that produces the answer.
 */
public class RestResourceHandler {
    /**
     * These texts are also the enum type texts, so changing one changes what HTTP_METHOD_TYPE.of
     * accepts.
     */
    public static final String METHOD_GET = "GET"; //$NON-NLS-1$
    public static final String METHOD_POST = "POST"; //$NON-NLS-1$
    public static final String METHOD_PUT = "PUT"; //$NON-NLS-1$
    public static final String METHOD_DELETE = "DELETE"; //$NON-NLS-1$

    public static enum HTTP_METHOD_TYPE {
        GET(METHOD_GET, RestMessages.METHOD_GET),
        POST(METHOD_POST, RestMessages.METHOD_POST),
        PUT(METHOD_PUT, RestMessages.METHOD_PUT),
        DELETE(METHOD_DELETE, RestMessages.METHOD_DELETE);

        private final String type;
        private final String nlsKey;

        private HTTP_METHOD_TYPE(final String type, final String nlsKey) {
            this.type = type;
            this.nlsKey = nlsKey;
        }

        public String getType() {
            return this.type;
        }

        public String getNLS() {
            // The message is looked up on every call.
            return RestMessages.getString(nlsKey);
        }

        /** The method named (ignoring case), or null. */
        public static HTTP_METHOD_TYPE of(String name) {
            if (name != null) {
                for (HTTP_METHOD_TYPE t : values()) {
                    // The name is trimmed and compared ignoring case, so " post " gives POST. An
                    // unknown name gives null, which callers must check.
                    if (t.type.equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    public static enum SOURCE_TYPE {
        /**
         * of() matches these type texts, so renaming one stops the old text from being read.
         */
        FEED("feed", RestMessages.SOURCE_FEED), //$NON-NLS-1$
        MEDIA("resource/lob", RestMessages.SOURCE_MEDIA), //$NON-NLS-1$
        PLSQL("plsql/block", RestMessages.SOURCE_PLSQL), //$NON-NLS-1$
        QUERY("query", RestMessages.SOURCE_QUERY), //$NON-NLS-1$
        QUERY_ONE_ROW("query/one_row", RestMessages.SOURCE_QUERY_ONE_ROW), //$NON-NLS-1$
        COLLECTION_QUERY("json/collection", RestMessages.SOURCE_COLLECTION_QUERY), //$NON-NLS-1$
        COLLECTION_QUERY_ITEM("json/item", RestMessages.SOURCE_COLLECTION_QUERY_ITEM); //$NON-NLS-1$

        private final String type;
        private final String nlsKey;

        private SOURCE_TYPE(final String type, final String nlsKey) {
            this.type = type;
            this.nlsKey = nlsKey;
        }

        public String getType() {
            return this.type;
        }

        public String getNLS() {
            return RestMessages.getString(nlsKey);
        }

        /** The source type named by its type text or its enum name (ignoring case), or null. */
        public static SOURCE_TYPE of(String name) {
            if (name != null) {
                for (SOURCE_TYPE t : values()) {
                    // Either form is accepted, so "query/one_row" and "QUERY_ONE_ROW" both give
                    // QUERY_ONE_ROW. The first match in declaration order wins.
                    if (t.type.equalsIgnoreCase(name.trim()) || t.name().equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    /**
     * With the no-argument constructor every field is null or 0 until set.
     */
    private HTTP_METHOD_TYPE _methodType;
    private SOURCE_TYPE _sourceType;
    private String _source;
    private String _mimesAllowed;
    private int _itemsPerPage;
    private String _comments;

    public RestResourceHandler() {
    }

    /**
     * Mimes allowed and comments stay null, and items per page stays 0, until set.
     */
    public RestResourceHandler(HTTP_METHOD_TYPE methodType, SOURCE_TYPE sourceType, String source) {
        _methodType = methodType;
        _sourceType = sourceType;
        _source = source;
    }

    public HTTP_METHOD_TYPE getMethodType() {
        return _methodType;
    }

    /**
     * Nothing here checks that the method fits the source type; any pair is accepted.
     */
    public void setMethodType(HTTP_METHOD_TYPE methodType) {
        _methodType = methodType;
    }

    public SOURCE_TYPE getSourceType() {
        return _sourceType;
    }

    public void setSourceType(SOURCE_TYPE sourceType) {
        _sourceType = sourceType;
    }

    /** The query or PL/SQL block that produces the answer. */
    public String getSource() {
        return _source;
    }

    public void setSource(String source) {
        _source = source;
    }

    /** Comma-separated MIME types a POST or PUT accepts, or null for any. */
    public String getMimesAllowed() {
        return _mimesAllowed;
    }

    public void setMimesAllowed(String mimesAllowed) {
        _mimesAllowed = mimesAllowed;
    }

    /** Rows per page of a paginated query; 0 means the server default. */
    public int getItemsPerPage() {
        return _itemsPerPage;
    }

    public void setItemsPerPage(int itemsPerPage) {
        _itemsPerPage = itemsPerPage;
    }

    public String getComments() {
        return _comments;
    }

    public void setComments(String comments) {
        _comments = comments;
    }
}
