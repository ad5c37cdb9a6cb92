/*
 * Handles two commands around the JVM property oracle.net.tns_admin: a SET TNS command that points
 * it at a directory or clears it, and a SHOW command that reports where TNS entries are looked up
 * and which names are available. The property written by handleEvent is read back by handleShow,
 * so a SET TNS changes what later SHOW output lists as the location used. handleShow first
 * collects lookup locations from the cloud wallet, the property or TNSHelper, then hands the
 * entries to writeEntries. writeEntries merges wallet and file entries and, for the tnsping alias,
 * calls testURL once per TCP entry to attempt a real connection.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.CloudConfigProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.WalletValue;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.jdbc.pool.OracleDataSource;

@Restricted(level=Restricted.Level.R4)
public class SetTNSAdmin extends CommandListener implements IShowCommand {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        boolean rc = false;
        
        // Matching the lowered, whitespace-free text lets "SET  TNS" and "set tns" both match; rc
        // becomes true even for usage errors, so the command counts as handled.
        if (cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("settns")) {
            rc = true;
            // Splitting the original text keeps the path's case; parts[0] and parts[1] are the
            // command words, so fewer than three parts means no argument.
            String[] parts = cmd.getSQLOrig().split(" ");
            if (parts.length < 3) {
                ctx.write(Messages.getString("TNS_USAGE"));
            } else {
            	if ( parts[2].equalsIgnoreCase("off")){
            		// Clearing uses an empty string rather than removing the property; handleShow
            		// treats an empty value like an unset one and falls back to the lookup list.
            		System.setProperty("oracle.net.tns_admin", "");
            	} else {
            	
	                // Tokens from index 2 are rejoined with single spaces so a path containing
	                // spaces survives the split, e.g. "set tns /opt/my dir" rebuilds "/opt/my dir
	                // " and trim drops the trailing space.
	                StringBuilder sb = new StringBuilder();
	                for (int i = 2; i < parts.length; i++) {
	                    sb.append(parts[i]).append(" ");
	                }
	                
	                File f = new File(sb.toString().trim());
	                
	                // Only an existing directory is accepted; otherwise the property keeps its
	                // previous value and the absolute path is reported.
	                if (f.exists() && f.isDirectory()) {
	                    ctx.write(MessageFormat.format(Messages.getString("TNS_LOCATION"), sb.toString().trim()) + "\n");
	                    System.setProperty("oracle.net.tns_admin",sb.toString().trim());
	                } else {
	                    ctx.write(MessageFormat.format(Messages.getString("TNS_INVALID"), f.getAbsolutePath()) + "\n");
	                }
            	}
            }
        }
        
        return rc;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {}

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {}

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    	String sql = cmd.getSql().trim();
    	String[] bits = sql.split("\\s");
    	// Pinging is enabled only for exactly two tokens with tnsping second, e.g. "show tnsping"
    	// gives true while "show tns" gives false.
    	boolean pingDB = bits.length == 2 && bits[1].equalsIgnoreCase("tnsping");

        ArrayList<TCPTNSEntry> entries = TNSHelper.getTNSEntries();
        ArrayList<String> usedLocations = new ArrayList<String>();

        TNSNames tnsNames = null;

        // A cloud config wallet on the connection context supplies its own TNS names, which
        // writeEntries lists ahead of the file entries, and its location becomes the first used
        // location.
        PropertyValues properties = ctx.getService(ConnectionContext.class).getContextPropertyValues();
        WalletValue cloudWallet = CloudConfigProperty.CLOUDCONFIG.getValue(properties);
        if (cloudWallet != null) {
            OracleWalletArchive walletArchive = cloudWallet.getArchive();
            tnsNames = (walletArchive != null) ? walletArchive.getTNSNames() : null;
            if (tnsNames != null) {
                String archiveLocation = cloudWallet.getLocation();
                String message = MessageFormat.format(Messages.getString("CLOUD_LOCATION"), archiveLocation);
                ctx.write(message);
                usedLocations.add(archiveLocation);
            }
        }

        // A non-empty property replaces the lookup list entirely; the numbered search locations
        // are printed only when it is unset or empty.
        String tnsAdminLocation = System.getProperty("oracle.net.tns_admin");
        if (tnsAdminLocation != null && tnsAdminLocation.length() > 0) {
            String message = MessageFormat.format(Messages.getString("TNS_LOCATION"), tnsAdminLocation);
            ctx.write(message);
            usedLocations.add(tnsAdminLocation);
        } else {
            // Every lookup location except the last is printed as a numbered search step; the last
            // key's location is recorded as the one used, e.g. three keys print steps 1 and 2 and
            // record the third.
            Iterator<String> it = TNSHelper.getTNSLookupLocations().keySet().iterator();
            int i = 1;
            ctx.write("\n");
            ctx.write(underline(Messages.getString("TNS_LOOKUP_LOCATIONS"), "\n"));
            ctx.write("\n");
            while (it.hasNext()) {
                String key = it.next();
                if (it.hasNext()) {
                    ctx.write(MessageFormat.format("{0}.  {1}\n\t{2}\n", i++, key,TNSHelper.getTNSLookupLocations().get(key)));
                } else {
                    usedLocations.add(TNSHelper.getTNSLookupLocations().get(key));
                }
            }
        }
        
        ctx.write("\n");
        // The heading is chosen by count, e.g. a wallet plus a property gives two used locations
        // and the plural heading.
        ctx.write(underline(usedLocations.size() != 1 ? Messages.getString("TNS_LOOKUP_LOCATIONS_USED") : Messages.getString("TNS_LOOKUP_LOCATION_USED"), "\n"));
        ctx.write("\n");

        int i = 1;
        for (String location : usedLocations) {
            ctx.write(MessageFormat.format("{0}.  {1}\n", i++, location));
        }

        writeEntries(ctx, entries, tnsNames, pingDB);

        // Always reports the show as handled, even when no locations or entries were found.
        return true;
    }

    @Override
    public String[] getShowAliases() {
        return new String[] { "tns", "tnsadmin", "tns_admin", "tnsping" };
    }

    @Override
    public boolean needsDatabase() {
        return false;
    }

    @Override
    public boolean inShowAll() {
        return true;
    }

	/**
	 * Looks up an entry by name and returns the connection-test message for its JDBC URL.
	 */
	public static String test(String entry_name) {
		return testURL(TNSHelper.getEntry(entry_name).getJDBCUrl());
	}

	private static String testURL(String url){
		StringBuilder sb = new StringBuilder();

		Connection pconnection = null;
		// start is declared outside the try so the login-error branch can still measure latency up
		// to the moment the failure came back.
		long ping = 0;
		long start = 0;
		try {
			OracleDataSource ods = new OracleDataSource();
			ods.setURL(url);
			start = System.currentTimeMillis();
			pconnection = ods.getConnection();
			ping = System.currentTimeMillis() - start;
		} catch (SQLException e) {
			// The connection error code selects the message; any code not listed is reported with
			// the code and the URL.
			switch (e.getErrorCode()){
			    case 17067:
			        sb.append("\t");
			        sb.append(MessageFormat.format(Messages.getString("TNS_PING_INVALID_CONNECT_URL"),url));
			        break;
				case 1017:
					// the listener answered with a login error, so the database is reachable
					ping = System.currentTimeMillis() - start;
					sb.append("\t");
					sb.append(Messages.getString("TNS_PING_DATABASE_UP"));
					sb.append("\n\t");
					sb.append(MessageFormat.format(Messages.getString("TNS_PING_LATENCY"),ping));
					break;
				case 17002:
					sb.append("\t");
					sb.append(Messages.getString("TNS_PING_LISTENER_DOWN"));
					break;
				case 12514:
					sb.append("\t");
					sb.append(Messages.getString("TNS_PING_DATABASE_DOWN"));
					break;
				default:
					sb.append("\t");
		        	sb.append(MessageFormat.format(Messages.getString("TNS_PING_CONNECT_ERROR"),e.getErrorCode(),url));
			}
		} finally {
			// Errors while closing are swallowed so the built message is still returned.
			try {
				if (pconnection != null){
					pconnection.close();
				}
			} catch (Exception e) {				
			}
		}
		return sb.toString();
	}

    private void writeEntries(ScriptRunnerContext ctx, ArrayList<TCPTNSEntry> entries, TNSNames walletTNSNames, boolean pingDB) {
        ctx.write("\n");
        ctx.write(underline(Messages.getString("TNS_LOOKUP_AVAILABLE"), "\n"));
        ctx.write("\n");

        // The case-insensitive TreeMap lists names alphabetically and makes names differing only
        // in case collide; wallet names are inserted first and file entries are added only when
        // absent, so a wallet "DB1" hides a file entry "db1".
        TreeMap<String, Object> availableEntries = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);

        if (walletTNSNames != null){
            for (String tnsName : walletTNSNames.nsNames()) {
                TNSEntry tnsEntry = walletTNSNames.getTNSEntry(tnsName);
                availableEntries.put(tnsName, tnsEntry);
            }
        }
        for (TCPTNSEntry tnsEntry : entries) {
        	String tnsName = tnsEntry.getName();
            if (!availableEntries.containsKey(tnsName)){
            	availableEntries.put(tnsName, tnsEntry);
            }
        }
        for(Map.Entry<String,Object> entry: availableEntries.entrySet()){
        	ctx.write(entry.getKey() + "\n");
        	// Only TCPTNSEntry values carry a JDBC URL here, so wallet entries are listed but
        	// never pinged.
        	if (pingDB && entry.getValue() instanceof TCPTNSEntry){
        		ctx.write(testURL(((TCPTNSEntry)entry.getValue()).getJDBCUrl()) + "\n");
        	}
        }
    }

    /**
     * Appends the separator and then a dash line as long as the text, e.g. "Abc" with "\n" gives
     * "Abc\n---".
     */
    private String underline(String text, String alignment) {
        StringBuilder sb = new StringBuilder(text);
        sb.append(alignment);
        char[] array = new char[text.length()];
        Arrays.fill(array, '-');
        sb.append(new String(array));
        return sb.toString();
    }

}
