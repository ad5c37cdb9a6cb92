/*
 * Keeps the cloud-storage state of a script session and turns it into transfer locations. The
 * state is a Map held under the context property CLOUD_STORAGE, with the credential, OCI profile,
 * transfer kind, URL and qualifier in it. The set and reset methods edit that map and keep the
 * transfer kind in step: setting a credential selects dbms_cloud, and setting a profile selects
 * OCI. getLocation reads the map, settles the transfer kind through getTransfer, and builds an OCI
 * or DBMS_CLOUD location from the stored URL, which may be qualified.
 */
package oracle.dbtools.net.commands;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.deployment.DbmsCloudAPI;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.location.OracleDbDirectoryLocation;
import oracle.dbtools.transfer.location.OracleDbmsCloudStorageLocation;
import oracle.dbtools.transfer.location.OracleOciStorageLocation;
import oracle.dbtools.util.Logger;

/**
 * Each method that reads a context expects its CLOUD_STORAGE property to already hold a Map,
 * because the property is cast and used directly.
 */
public class CSCommon {
	public final static String CLOUD_STORAGE = "cloud.storage";
	public final static String TRANSFER = "transfer";
	public final static String CLOUD_STORAGE_TRANSFER =  CLOUD_STORAGE+"."+ TRANSFER;
	/**
	 * Transfer values carry the "transfer." prefix, as in "transfer.oci", while the map key they
	 * are stored under is the bare TRANSFER string.
	 */
	public final static String TRANSFER_OCI =  TRANSFER+".oci";
	public final static String TRANSFER_DBMS_CLOUD =  TRANSFER+".dbms_cloud";
	public final static String CLOUD_URL = "cloud_url";
	public final static String CLOUD_STR = "cloud_str";
	public final static String DBMS_CLOUD_CREDENTIAL = "dbms.cloud.credential";
	public final static String OCI_PROFILE_NAME = "oci.profile.name";
	public final static String DBMS_CLOUD = "dbms_cloud";
	public final static String DBCC = "dbcc";
	public final static String DBC_CRED = "dbc_cred";
	public final static String DBCCRED = "dbccred";
	public final static String DBC = "dbc";
	public final static String OCI = "oci";
	public final static String SWIFT = "swift";
	public final static String CREDENTIAL = "credential";
	public final static String CREDENTIALS = "credentials";
	public final static String CRED = "cred";
	public final static String PROFILE = "profile";
	public final static String SECTION = "section";
	public final static String QUALIFIER = "qualifier";
	public final static String Q = "q";
	public final static String CLEAR = "clear";
	public final static String HELP = "help";
	public final static String SHOW = "show";
	private final static String DELETE = "delete";
	private final static String GET = "get";
	private final static String PUT = "put";
	private final static String DQUOTE = "\"";
	private final static String SQUOTE = "'";
	private final static String NL = "\n";
	private final static String SPACE = " ";
	
	/**
	 * Used as the logging source in existsCredential.
	 */
	private final static Class<?>clazz = CSCommon.class;

	/**
	 * Uppercases a credential name that neither starts nor ends with a double quote, and keeps
	 * quoted names as typed; null comes back as null. For example, mycred becomes MYCRED, while
	 * "myCred" keeps its quotes and case.
	 */
	static public String getCredential(String cred) {
		if(cred== null || (!cred.startsWith(DQUOTE) && !cred.endsWith(DQUOTE)))
			return cred!=null?cred.toUpperCase():cred;
		else
			return cred;
	}

	/**
	 * Prints the missing-credential message when no credential is set, but still returns null in
	 * that case, so callers must check the result themselves.
	 */
	public static String checkCredential(ScriptRunnerContext ctx) {
		@SuppressWarnings("unchecked")
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		String cred = (String)props.get(CSCommon.DBMS_CLOUD_CREDENTIAL);
		if(cred==null)
			ctx.write(CommandMessages.getString("DBC_MISSING_CRED"));
		return cred;
	}
	
	public static void setCredential(String cred) {
		setCredentialAndWarn(ScriptRunnerContext.getCurrentContext(),cred,false);
	}
	
	public static void setCredentialAndWarn(ScriptRunnerContext ctx,String cred) {
		setCredentialAndWarn(ctx,cred,true);
	}
	
	/**
	 * Stores the credential and then selects dbms_cloud as the transfer kind. As a result,
	 * whichever of the credential or the profile was set last decides the store used by later
	 * getLocation calls. With warn false nothing is printed, and a null context makes the call do
	 * nothing.
	 */
	public static void setCredentialAndWarn(ScriptRunnerContext ctx,String cred,boolean warn) {
		if(ctx==null)
			return;
		@SuppressWarnings("unchecked")
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		props.put(CSCommon.DBMS_CLOUD_CREDENTIAL, cred);
		if(warn)
			ctx.write(CommandMessages.format("CSCREDSET",cred)+NL);
		// If setting cred also set transfer
		setTransferAndWarn(ctx,CSCommon.TRANSFER_DBMS_CLOUD,warn);
	}
	
	static public void resetCredential(String cred) {
		resetCredentialAndWarn(ScriptRunnerContext.getCurrentContext(),cred,false);
	}
	
	static public void resetCredentialAndWarn(ScriptRunnerContext ctx,String cred) {
		resetCredentialAndWarn(ctx,cred,true);
	}
	
	/**
	 * Removes the credential, then clears the transfer kind only if it is currently dbms_cloud, so
	 * a session already switched to OCI keeps that choice.
	 */
	static public void resetCredentialAndWarn(ScriptRunnerContext ctx,String cred,boolean warn) {
		if(ctx==null)
			return;
		@SuppressWarnings("unchecked")
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		props.remove(CSCommon.DBMS_CLOUD_CREDENTIAL);
		if(warn)
			ctx.write(CommandMessages.format("CSCREDCLR",cred)+NL);
		// If clearing cred and transfer was dbms_cloud clear it also 
		resetTransferAndWarn(ctx,CSCommon.TRANSFER_DBMS_CLOUD,warn);
	}
	
	static public void setProfile(String profile) {
		setProfileAndWarn(ScriptRunnerContext.getCurrentContext(),profile,false);
	}
	
	public static void setProfileAndWarn(ScriptRunnerContext ctx,String profile) {
		setProfileAndWarn(ctx,profile,true);
	}
	
	/**
	 * Writes the profile both as a top-level context property and into the session map;
	 * resetProfileAndWarn removes both, so the two copies change together.
	 */
	public static void setProfileAndWarn(ScriptRunnerContext ctx,String profile,boolean warn) {
		if(ctx==null)
			return;
		@SuppressWarnings("unchecked")
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		ctx.putProperty(CSCommon.OCI_PROFILE_NAME, profile);
		props.put(CSCommon.OCI_PROFILE_NAME, profile);
		if(warn)
			ctx.write(CommandMessages.format("CSPROFSET",profile)+NL);
		// If setting profile also set transfer
		setTransferAndWarn(ctx,CSCommon.TRANSFER_OCI,warn);
	}
	
	static public void resetProfile(String profile) {
		resetProfileAndWarn(ScriptRunnerContext.getCurrentContext(),profile,false);
	}
	
	static public void resetProfileAndWarn(ScriptRunnerContext ctx,String profile) {
		resetProfileAndWarn(ctx,profile,true);
	}
	
	static public void resetProfileAndWarn(ScriptRunnerContext ctx,String profile,boolean warn) {
		if(ctx==null)
			return;
		@SuppressWarnings("unchecked")
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		ctx.removeProperty(CSCommon.OCI_PROFILE_NAME);
		props.remove(CSCommon.OCI_PROFILE_NAME);
		if(warn)
			ctx.write(CommandMessages.format("CSPROFCLR",profile)+NL);
		// If clearing profile and transfer was transfer.oci clear it also
		resetTransferAndWarn(ctx,CSCommon.TRANSFER_OCI,warn);
	}
	
	static public void setTransfer(String transfer) {
		setTransferAndWarn(ScriptRunnerContext.getCurrentContext(),transfer,false);
	}
	
	public static void setTransferAndWarn(ScriptRunnerContext ctx,String transfer) {
		setTransferAndWarn(ctx,transfer,true);
	}
	
	/**
	 * When warn is true, the value must carry the nine-character "transfer." prefix, because
	 * substring(9) strips it for the message; for example, "transfer.oci" prints as "oci".
	 */
	public static void setTransferAndWarn(ScriptRunnerContext ctx,String transfer,boolean warn) {
		if(ctx==null)
			return;
		@SuppressWarnings("unchecked")
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		props.put(CSCommon.TRANSFER, transfer);
		// Message shows the transfer type without the "transfer." prefix
		if(warn)
			ctx.write(CommandMessages.format("CSTRANSFERSET",transfer.substring(9))+NL);
	}
	
	static public void resetTransfer(String transfer) {
		resetTransferAndWarn(ScriptRunnerContext.getCurrentContext(),transfer,false);
	}
	
	static public void resetTransferAndWarn(ScriptRunnerContext ctx,String transfer) {
		resetTransferAndWarn(ctx,transfer,true);
	}
	
	/**
	 * Clears the transfer kind only when it equals the given value. Resetting "transfer.oci" while
	 * "transfer.dbms_cloud" is set therefore changes nothing and prints nothing.
	 */
	static public void resetTransferAndWarn(ScriptRunnerContext ctx,String transfer,boolean warn) {
		if(ctx==null)
			return;
		@SuppressWarnings("unchecked")
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		if((String)props.get(CSCommon.TRANSFER)!=null && ((String)props.get(CSCommon.TRANSFER)).equals(transfer)) {
			props.remove(CSCommon.TRANSFER);
			if(warn)
				ctx.write(CommandMessages.format("CSTRANSFERCLR",transfer)+NL);
		}	
	}
	
	/**
	 * Returns null when there is neither a stored URL nor a qualifier. With only a qualifier, that
	 * qualifier becomes the URL. With both, a new URL is built from the stored URL's final form
	 * and then qualified, so the stored object stays unchanged for later calls.
	 */
	static public CloudStorageUrl getCloudStorageUrl(ScriptRunnerContext ctx,String qualifier) throws MalformedURLException {
		@SuppressWarnings("unchecked")
		final Map<String,Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		CloudStorageUrl csUrl = (CloudStorageUrl)props.get(CLOUD_URL);
		if(csUrl == null) {
			if(qualifier == null)
				return null;
			else
				csUrl = new CloudStorageUrl(qualifier);
		} else {
			if(qualifier != null) {
				csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
				csUrl.qualifiedUrl(qualifier);
			}	
		}
		return csUrl;
	}
	
	/**
	 * Asks DbmsCloudAPI on the given connection whether the named credential exists. Any failure
	 * is logged, written to the session and reported as false, so false does not tell a missing
	 * credential apart from an error. finishService runs in every case.
	 */
	static public boolean existsCredential(ScriptRunnerContext ctx, Connection conn, String credential) {
		DbmsCloudAPI dcApi= new DbmsCloudAPI();
		boolean exists = false;
		try {
			dcApi.startService(null, conn);
			exists =dcApi.existsCredential(credential);		
		} catch (Exception e) {
			Logger.info(clazz, e.getLocalizedMessage());
			ctx.write(e.getLocalizedMessage()+ NL);
			return false;
		} finally {
			dcApi.finishService();
		}
		return exists;
	}
	
	/**
	 * Updates one attribute of a database credential. On success it makes that credential the
	 * session credential with messages printed, which also switches the transfer kind to
	 * dbms_cloud. If the update call throws, only an error line is written and the session
	 * credential is not changed.
	 */
	static public void updateCredential(ScriptRunnerContext ctx, Connection conn, String cred, String attribute, String value) {
		DbmsCloudAPI dcApi= new DbmsCloudAPI();
		try {
			dcApi.startService(null, conn);
			dcApi.updateCredential(cred, attribute, value);
			ctx.write(CommandMessages.format("DBC_CRED_UPDATED",cred)+NL);
			setCredentialAndWarn(ctx,cred);
		} catch (Exception e) {
			ctx.write(CommandMessages.getString("DBC_CRED_UPDATE_ERR")+" "+cred+NL);
			return;
		} finally {
			dcApi.finishService();
		}
	}
	
	
	static public Location getLocation(ScriptRunnerContext ctx,Connection conn) throws IOException {
		return getLocation(ctx,conn,null);
	}
	
	@SuppressWarnings("unchecked")
	static public Location getLocation(ScriptRunnerContext ctx,Connection conn,String qualifier) throws IOException { 
		final Map<String, Object> props = (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		return getLocation(props,conn,qualifier);
	}
	
	/**
	 * Takes the qualifier from the session map's QUALIFIER entry instead of from the caller.
	 */
	static public Location getLocation(Map<String, Object> props,Connection conn) throws IOException {
		return getLocation(props,conn,(String)props.get(QUALIFIER));
	}
	
	/**
	 * Dispatches on the settled transfer kind; any value other than the two known kinds yields
	 * null, so callers must handle a null location.
	 */
	static public Location getLocation(Map<String, Object> props,Connection conn,String qualifier) throws IOException {
		String transfer = getTransfer(props);
		if(transfer==null) 
			throw new IOException(CommandMessages.getString("CS_PROFILE_OR_CRED_REQ")+NL);
		else {
			switch(transfer) {
			case TRANSFER_OCI:
				return getOciLocation(props,qualifier);
			case TRANSFER_DBMS_CLOUD:
				return getDbmsCloudLocation(props, conn,qualifier);
			default:
				return null;	
			}
		}	
	}
	
	static public Location getOciLocation(Map<String, Object> props) throws IOException {
		return getOciLocation(props,null);
	}
	
	/**
	 * Applies the qualifier the same way as getCloudStorageUrl. The URL is checked before the
	 * profile, so when neither is set the missing-URL message is the one raised; an empty profile
	 * string counts as missing.
	 */
	static public Location getOciLocation(Map<String, Object> props,String qualifier) throws IOException {
		CloudStorageUrl csUrl= (CloudStorageUrl)props.get(CSCommon.CLOUD_URL);
		if(qualifier != null && csUrl!=null) { // append/qualify a copy each time
			csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
			csUrl.qualifiedUrl(qualifier);
		} else if(qualifier != null) {
			csUrl = new CloudStorageUrl(qualifier);
		}
		if(csUrl==null) 
			throw new IOException(CommandMessages.getString("CSMISSING_URL")+"\n\n");
		String profile = (String)props.get(CSCommon.OCI_PROFILE_NAME);
		if(profile != null && !profile.isEmpty())
			return new OracleOciStorageLocation(csUrl,profile);
		else
			throw new IOException(CommandMessages.getString("CSMISSING_PROFILE")+"\n\n");
	}

	static private OracleDbmsCloudStorageLocation getDbmsCloudLocation(Map<String, Object> props, Connection conn) throws IOException {
		return getDbmsCloudLocation(props,conn,null);
	}	
	
	/**
	 * Follows the same URL rules as getOciLocation, but requires a non-empty credential instead of
	 * a profile and hands the connection on to the location.
	 */
	static public OracleDbmsCloudStorageLocation getDbmsCloudLocation(Map<String, Object> props,Connection conn,String qualifier) throws IOException {
		CloudStorageUrl csUrl= (CloudStorageUrl)props.get(CSCommon.CLOUD_URL);
		if(qualifier != null && csUrl!=null) { // append/qualify a copy each time
			csUrl = new CloudStorageUrl(csUrl.getFinalUrl());
			csUrl.qualifiedUrl(qualifier);
		} else if(qualifier != null) {
			csUrl = new CloudStorageUrl(qualifier);
		}
		if(csUrl==null) 
			throw new IOException(CommandMessages.getString("CSMISSING_URL")+"\n\n");
		String credential = (String)props.get(CSCommon.DBMS_CLOUD_CREDENTIAL);
		if(credential != null && !credential.isEmpty())
			return new OracleDbmsCloudStorageLocation(csUrl, credential, conn);
		else
			throw new IOException(CommandMessages.getString("DBC_MISSING_CRED")+"\n\n");
	}

	static public OracleDbDirectoryLocation getDbDirectoryLocation(Connection conn) throws IOException {
		return new OracleDbDirectoryLocation(conn);
	}
	
	private static String getTransfer(ScriptRunnerContext ctx) throws IOException {
		@SuppressWarnings("unchecked")
		final Map<String, Object> props =  (Map<String,Object>)ctx.getProperty(CLOUD_STORAGE);
		return getTransfer(props);
	}

	/**
	 * An explicit transfer entry wins, even when both profile and credential are set. Without one,
	 * exactly one of the two must be present: a profile alone gives transfer.oci and a credential
	 * alone gives transfer.dbms_cloud. Both or neither raise an IOException, so the method never
	 * returns null.
	 */
	private static String getTransfer(Map<String, Object> props) throws IOException {
		String transfer= (String)props.get(CSCommon.TRANSFER);
		String profile= (String)props.get(CSCommon.OCI_PROFILE_NAME);
		String cred= (String)props.get(CSCommon.DBMS_CLOUD_CREDENTIAL);
		// Without an explicit transfer, derive it from whichever of profile or credential is set
		if(transfer == null) {
			if(profile != null && cred != null) 
				throw new IOException(CommandMessages.getString("CS_PROFILE_AND_CRED"));
			else if(profile != null)
				transfer = CSCommon.TRANSFER_OCI;
			else if(cred != null)
				transfer = CSCommon.TRANSFER_DBMS_CLOUD;
			else 
				throw new IOException(CommandMessages.getString("CS_PROFILE_OR_CRED_REQ"));
		}
		return transfer;
	}
	
	/**
	 * These three writers differ only in their message key; each one ends its line with a newline.
	 */
	public static void writeFormatMissing(ScriptRunnerContext ctx, String option) {
		ctx.write(CommandMessages.format("CSMISSINGVALUE",option)+NL);
	}
	
	public static void writeFormatBad(ScriptRunnerContext ctx, String option) {
		ctx.write(CommandMessages.format("CSFORMATBAD",option)+NL);
	}
	
	public static void writeFormatUnX(ScriptRunnerContext ctx, String option) {
		ctx.write(CommandMessages.format("DBC_UNEXPECTED",option)+NL);
	}
	
	/**
	 * Strips one matching pair of single or double quotes around the whole word; a word with mixed
	 * quotes, such as 'abc", comes back unchanged.
	 */
	public static String unQuote(String word) {
		if(word.startsWith(SQUOTE) && word.endsWith(SQUOTE))
			return word.substring(1,word.length()-1);
		else if(word.startsWith(DQUOTE) && word.endsWith(DQUOTE))
			return word.substring(1,word.length()-1);
		else
			return word;	
	}
	
	/**
	 * Splits an owner.name string into two parts, uppercasing each part that neither starts nor
	 * ends with a double quote. For example, hr.emp gives HR and EMP, and a single name gives a
	 * null owner. Three or more dot-separated parts give a null owner, with the whole string,
	 * uppercased, as the name.
	 */
	public String[] splitObjectName(String object) {
		String[] parts = new String[2];
		parts[0] = getObjectOwner(object);
		// Default is to uppercase unless quoted but if object is quoted use quotes
		if(parts[0]!= null && !parts[0].startsWith("\"") && !parts[0].endsWith("\""))
			parts[0] = parts[0].toUpperCase();
		parts[1] = getObjectName(object);
		if(parts[1] != null && !parts[1].startsWith("\"") && !parts[1].endsWith("\""))
			parts[1] = parts[1].toUpperCase();
		return parts;
	}
	
	private String getObjectName(String object) {
		if(object == null)
		    return null;
	    else {
		    String [] names = object.split("\\.");
		    if(names.length == 1) 
			    return names[0];
		    else if(names.length == 2) 
			    return names[1];
		    else
			    return object;
	    }
	}

	private String getObjectOwner(String object) {
		if(object == null)
		    return null;
	    else {
		    String [] names = object.split("\\.");
		    if(names.length == 1) 
			    return null;
		    else if(names.length == 2) 
			    return names[0];
		    else
			    return null;
	    }
	}
	
	/**
	 * Returns the throwable itself when it is an IOException, else its direct cause when that is
	 * one, and otherwise wraps it; only one level of cause is examined.
	 */
	protected static IOException asIOException(Throwable t) {
		if (t instanceof IOException) {
			return (IOException) t;
		} else {
			Throwable c = t.getCause();
			if (c instanceof IOException) {
				return (IOException) c;
			} else {
				return new IOException(t);
			}
		}
	}
	
}
