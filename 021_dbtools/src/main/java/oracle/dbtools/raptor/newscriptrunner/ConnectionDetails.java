package oracle.dbtools.raptor.newscriptrunner;

/**
 * The script runner's name for {@link oracle.dbtools.db.ConnectionDetails}; it adds nothing.
 */
public class ConnectionDetails extends oracle.dbtools.db.ConnectionDetails {

    public ConnectionDetails() {
        super();
    }

    public ConnectionDetails(String url) {
        super(url);
    }

    public ConnectionDetails(String name, String url) {
        super(name, url);
    }

    /** The parts of a connect string; see {@link oracle.dbtools.db.ConnectionDetails#parse(String)}. */
    public static ConnectionDetails parse(String spec) {
        // The object is built empty and then filled by parseConnectString, so the result is of
        // this class.
        ConnectionDetails cd = new ConnectionDetails();
        cd.parseConnectString(spec);
        return cd;
    }
}
