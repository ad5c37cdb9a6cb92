/*
 * Parses cloud storage subcommands (DELETE, GET, PUT, PEEK, LIST) and hands each to a handler.
 * Each handler first resolves an object qualifier and builds a per-call copy of the stored
 * "cloud.storage" properties, with any URI option applied. It then runs its transfer inside
 * withEffectiveProps, which puts that copy into the context and restores the previous value
 * afterward. Handlers get a Location from CSCommon, connect it, and then delete, stream, copy or
 * list, writing failures to the context output instead of throwing. Help text comes from a
 * resource bundle with a message fallback, and static helpers format the current configuration for
 * display.
 */
package oracle.dbtools.net.commands.cloudstorage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.net.commands.CSCommon;
import oracle.dbtools.net.commands.CommandMessages;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.transfer.location.Location;

/**
 * Holds no per-call instance state; all settings for a call reach CSCommon through the context
 * passed to it.
 */
public class CloudStorageCommand extends ParsedCommandListener
{
	private static final String  NL             = "\n";
  private static final String  SPACE          = " ";
  
  /**
   * The root key serves two purposes: it is the default command word and the key looked up in the
   * help bundle.
   */
  private static final String HELP_BUNDLE = "oracle.dbtools.net.commands.cloudstorage.Help";
  private static final String HELP_ROOT_KEY = "CLOUDSTORAGE";
  
  public static final String CLOUD_STR = "cloud_str";
  public static final String DBDIR = "dbdir";
  public static final String DBDIRECTORY = "dbdirectory";

  @Override
  public String getCommand() {
    return HELP_ROOT_KEY;
  }

  @Override
  public boolean isSqlPlus() {
    return false;
  }
  
  @Override
  public String getDescription() {
    return CommandMessages.getString("CS_DESC");
  }

  /**
   * A fresh type is built on each call; writeCommandHelp also uses its name as the help page path.
   */
  @Override
  protected Type createType() {
     return CloudStorageType.commandType();
  }

  /**
   * Every path returns true. A null parse, a missing type or an id outside
   * CloudStorageType.Commands shows help instead. Exceptions escaping a handler are printed, using
   * toString when the message is null or blank; one example is the IllegalArgumentException that
   * buildEffectiveProps raises for a bad URI.
   */
  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
    if (parsedCommand == null || parsedCommand.getType() == null) {
      writeCommandHelp(ctx);
      return true;
    }
    Id id = parsedCommand.getType().getId();
    if (! (id instanceof CloudStorageType.Commands) ) {
      writeCommandHelp(ctx);
      return true;
    }
    CloudStorageType.Commands cmdType = (CloudStorageType.Commands)id;
    try {
      switch(cmdType){
      case DELETE: return handleDelete(conn, ctx, parsedCommand);
      case GET: return handleGet(conn, ctx, parsedCommand);
      case PUT: return handlePut(conn, ctx, parsedCommand);
      case PEEK: return handlePeek(conn, ctx, parsedCommand);
      case LIST: return handleList(conn, ctx, parsedCommand);
		// Any other command id falls through to the help text below.
		default:
			break;
      }
      writeCommandHelp(ctx);
      return true;
    }catch (Exception e) {   
      String msg = e.getLocalizedMessage();
      if (msg == null || msg.isBlank()) {
        msg = e.toString();
      }
      ctx.write(NL + msg + NL);
    }
    return true;
  }

  /**
   * The properties are built before the qualifier because normalizeObjectQualifier resolves bare
   * object names against their "cloud_url" entry. A null Location prints nothing.
   */
  private boolean handleDelete(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand){
    Map<String,Object> effectiveProps = buildEffectiveProps(ctx, parsedCommand);
    String qualifier = normalizeObjectQualifier(effectiveProps, (String)parsedCommand.getParameterValue(CloudStorageOptions.Parameters.OBJECT));
    return withEffectiveProps(ctx, effectiveProps, () -> {
      CloudStorageUrl csUrl = null;
      try (Location location = CSCommon.getLocation(ctx,conn,qualifier);){		        
  			if(location != null){
  				location.connect();       
  				location.delete(null);
  				// The URL is looked up only for the success message, after the delete has already
  				// happened, so a lookup failure is ignored and the message shows an empty URL.
  				try {
  				   csUrl = CSCommon.getCloudStorageUrl(ctx, qualifier);
  				} catch (Exception e){
  				  
  				}
  			    ctx.write(CommandMessages.format("CS_DELETE_OBJ",  csUrl == null ? "" : csUrl.getFinalUrl())+NL);
  			}
      }catch (IOException se){
        ctx.write(CommandMessages.getString("CS_DELETE_ERR")+NL + bestMessage(se) + NL);
      }catch (Exception e){
        ctx.write(CommandMessages.getString("CS_DELETE_ERR")+NL + bestMessage(e) + NL);
      }
    });
  }
  
  /**
   * Uses the help page found under the type name if there is one, otherwise the fallback text.
   */
  private void writeCommandHelp(ScriptRunnerContext ctx) {
    String pagePath = createType().getName();
    ctx.write(getHelp(ctx, pagePath).orElse(getFallbackHelp()));
  }

  /**
   * A missing bundle or a missing root key both lead to the generic CS_CMD_HELP message.
   */
  protected String getFallbackHelp() {
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(HELP_BUNDLE);
      return bundle.getString(HELP_ROOT_KEY);
    } catch (MissingResourceException e) {
    }
    return CommandMessages.getString("CS_CMD_HELP");
  }
  
  /**
   * With no DBDIRECTORY option, the object is written to a local file named after the object,
   * relative to the current directory, replacing any existing file. With the option, it is copied
   * into the database directory location under that directory name instead.
   */
  private boolean handleGet(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand){
    String dbDirectory = (String)parsedCommand.getOptionValue(CloudStorageOptions.Options.DBDIRECTORY);
    Map<String,Object> effectiveProps = buildEffectiveProps(ctx, parsedCommand);
    String qualifier = normalizeObjectQualifier(effectiveProps, (String)parsedCommand.getParameterValue(CloudStorageOptions.Parameters.OBJECT));
    return withEffectiveProps(ctx, effectiveProps, () -> {
      Location dirLocation = null;
      String targetDir = dbDirectory;
      try (Location csLocation = CSCommon.getLocation(ctx,conn,qualifier);){
        if(dbDirectory != null && !dbDirectory.isBlank()){
          dirLocation = CSCommon.getDbDirectoryLocation(conn);
        }
        if(csLocation != null){
          CloudStorageUrl csUrl = CSCommon.getCloudStorageUrl(ctx, qualifier);
          String localFile = csUrl.getObject();
          // The name is checked before anything is read. For example, "/tmp/x" is rooted and
          // "a/../../x" normalizes to "../x", so both are rejected, while "dir/f.csv" passes.
          if (localFile != null && !staysInsideBase(localFile)) {
            throw new IOException(localFile + " is not a valid local file name");
          }
          csLocation.connect();
          try {
            // The stream is closed before the success message is written, so the message reports a
            // finished copy.
            try (InputStream is = csLocation.asInputStream(null, 0, 0)) {
              if (dirLocation == null) {
                localFile = ctx.prependCD(localFile);
                java.nio.file.Path targetPath = new File(localFile).toPath();
                Files.copy(is, targetPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
              } else {
                dirLocation.copy(is, targetDir + "/" + localFile);
              }
            }
          } catch (IOException e) {
            throw e;
          }
          // When no DBDIRECTORY option is given, localFile has been prefixed with the current
          // directory by this point, so the message shows the full local path.
          ctx.write(CommandMessages.format("CS_GET_OBJ", localFile, csUrl.getFinalUrl())+NL);
        } else {
          ctx.write(CommandMessages.getString("CS_GET_ERR")+NL);
        }
      }catch (IOException se){
        ctx.write(CommandMessages.getString("CS_GET_ERR")+NL + bestMessage(se) + NL);
      }catch (Exception e){
        ctx.write(CommandMessages.getString("CS_GET_ERR")+NL + bestMessage(e) + NL);
      }
    });
  }

  /**
   * FILE is required; when it is missing, a message is printed and nothing else runs. The target
   * is the QUALIFIER option if one is given, otherwise the file's leaf name, resolved against the
   * effective URL. For example, "C:\data\emp.csv" with no option uploads as "emp.csv".
   */
  private boolean handlePut(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand){
   
  	String file = (String)parsedCommand.getParameterValue(CloudStorageOptions.Parameters.FILE);
  	String qualifier = (String)parsedCommand.getOptionValue(CloudStorageOptions.Options.QUALIFIER);
    String dbDirectory = (String)parsedCommand.getOptionValue(CloudStorageOptions.Options.DBDIRECTORY);
  	if(file == null || file.isBlank()){
  		writeFormatMissing(ctx,  CloudStorageOptions.Parameters.FILE.getName());
  		return true;
  	}
  	Map<String,Object> effectiveProps = buildEffectiveProps(ctx, parsedCommand);
  	String targetQualifier = normalizeObjectQualifier(effectiveProps, resolvePutTargetQualifier(file, qualifier));
  	return withEffectiveProps(ctx, effectiveProps, () -> {
      String bodyFile = file;
      File srcFile = null;
      Location dirLocation = null;
      Path dirPath = null;
      CloudStorageUrl csUrl = null;      
      try{
        // With DBDIRECTORY set, the source is read from the database directory location. Otherwise
        // it is read from a local path relative to the current directory, which must be an
        // existing regular file.
        if(dbDirectory != null && !dbDirectory.isBlank()){
          dirLocation = CSCommon.getDbDirectoryLocation(conn);
          bodyFile = resolveDbDirectorySource(file, dbDirectory);
          dirPath = (new File(bodyFile)).toPath();
        }else{
          bodyFile = ctx.prependCD(file);
          srcFile = new File(bodyFile);
          if(!srcFile.isFile()){
            throw new IOException(bodyFile + " is not a file");
          }
        }
        // The source stream opens before the target Location, and try-with-resources closes them
        // in reverse order, so both are closed even if connecting or copying fails.
        try(InputStream is = new BufferedInputStream(dirLocation == null? new FileInputStream(srcFile) : dirLocation.asInputStream(dirPath, -1, -1));
           Location location = CSCommon.getLocation(ctx,conn,targetQualifier);){
          if(location != null){
            location.connect();
            location.copy(is, null);
            // The URL is used only for the message, so a lookup failure leaves it empty rather
            // than reporting a failed upload.
            try {
              csUrl = CSCommon.getCloudStorageUrl(ctx, targetQualifier);          
            }catch (Exception e){
              
            }  
            ctx.write(CommandMessages.format("CS_PUT_OBJ", csUrl == null ? "" : csUrl.getFinalUrl(), bodyFile) + NL);     
          }
        }catch (IOException se){
          throw se;
        }
      }catch (IOException se){
        ctx.write(CommandMessages.getString("CS_PUT_ERR")+NL + bestMessage(se) + NL);
      }catch (Exception e){      
        ctx.write(CommandMessages.getString("CS_PUT_ERR")+NL+bestMessage(e)+NL);      
      }
    });
  }

  /**
   * POSITION and SIZE stay as strings here; writePeek parses them and applies defaults.
   */
  private boolean handlePeek(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand){
    String pos = (String)parsedCommand.getOptionValue(CloudStorageOptions.Options.POSITION);
    String size = (String)parsedCommand.getOptionValue(CloudStorageOptions.Options.SIZE);
    Map<String,Object> effectiveProps = buildEffectiveProps(ctx, parsedCommand);
    String qualifier = normalizeObjectQualifier(effectiveProps, (String)parsedCommand.getParameterValue(CloudStorageOptions.Parameters.OBJECT));
    return withEffectiveProps(ctx, effectiveProps, () -> writePeek(ctx, conn, qualifier, pos, size));
  }
  
  /**
   * Flags are checked in a fixed order, compartment then bucket then object, so only the first one
   * set counts. A bucket listing needs a target, and with no flag set the command prints help.
   */
  @SuppressWarnings("incomplete-switch")
  private boolean handleList(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand){
    // type - c,o,b
    boolean compartment = parsedCommand.isFlagSet(CloudStorageOptions.Options.COMPARTMENT);
    boolean bucket = parsedCommand.isFlagSet(CloudStorageOptions.Options.BUCKET);
    boolean object = parsedCommand.isFlagSet(CloudStorageOptions.Options.OBJECT);
    String qualifier = (String)parsedCommand.getParameterValue(CloudStorageOptions.Parameters.LIST_TARGET);
    String listType;
    if(compartment){
      listType = "c";
    }else if(bucket){
      listType = "b";
      if(qualifier == null || qualifier.isBlank()){
    	writeCommandHelp(ctx);
        return true;
      }
    }else if(object){
      listType = "o";
    }else{
    	writeCommandHelp(ctx);
      return true;
    }
    Map<String,Object> effectiveProps = buildEffectiveProps(ctx, parsedCommand);
    // When an object listing target is not a qualified path, it is treated as a bucket name. The
    // effective URL is rewritten to that bucket and the qualifier is cleared, so the listing
    // relies on the rewritten URL alone.
    if("o".equals(listType) && qualifier != null && !qualifier.isBlank()){
      qualifier = normalizeObjectListBucket(effectiveProps, qualifier);
      if(!isQualifiedObjectPath(qualifier)){
        applyObjectListBucketOverride(effectiveProps, qualifier);
        qualifier = null;
      }
    }
    // Copied into a variable that is never reassigned so the lambda can capture it.
    String listQualifier = qualifier;
    return withEffectiveProps(ctx, effectiveProps, () -> writeList(ctx, conn, listType, listQualifier));
  }
  
  @SuppressWarnings("unchecked")
  private Map<String,Object> getStoredProps(ScriptRunnerContext ctx){
    Map<String, Object> props = (Map<String, Object>) ctx.getProperty("cloud.storage");
    if(props == null){
      props = new HashMap<>();
    }
    return props;
  }

  /**
   * A non-blank override wins; otherwise the leaf name of the file is used, and a null or blank
   * file is returned as it is.
   */
  static String resolvePutTargetQualifier(String file, String qualifierOverride) {
    if (qualifierOverride != null && !qualifierOverride.isBlank()) {
      return qualifierOverride;
    }
    return getLeafName(file);
  }

  /**
   * Only a bare file name is placed under the directory: ("emp.csv", "DIR") gives "DIR/emp.csv". A
   * name containing either kind of slash, or any null or blank input, is returned unchanged,
   * keeping its original separators.
   */
  static String resolveDbDirectorySource(String file, String dbDirectory) {
    if (file == null || file.isBlank() || dbDirectory == null || dbDirectory.isBlank()) {
      return file;
    }
    String normalized = file.replace("\\", "/");
    if (normalized.contains("/")) {
      return file;
    }
    return dbDirectory + "/" + file;
  }

  /**
   * Backslashes become slashes before normalizing, so Windows-style ".." segments are caught on
   * any platform. Names that normalize to empty, such as "." or "a/..", are rejected too.
   */
  private static boolean staysInsideBase(String name){
    Path p = Paths.get(name.replace("\\", "/")).normalize();
    return p.getRoot() == null && !p.isAbsolute() && !p.toString().isEmpty() && !p.startsWith("..");
  }

  /**
   * Accepts both separators: "dir\sub\f.txt" gives "f.txt", a trailing slash gives an empty
   * string, and a name without any slash is returned whole.
   */
  private static String getLeafName(String path){
    if(path == null || path.isBlank()){
      return path;
    }
    String normalized = path.replace("\\", "/");
    int slashPos = normalized.lastIndexOf('/');
    return slashPos >= 0 ? normalized.substring(slashPos + 1) : normalized;
  }

  /**
   * A bare name is turned into a qualifier by the effective URL's getQualifierForFileName. Null,
   * blank or already qualified names, and any call without a "cloud_url" entry, return the input
   * unchanged.
   */
  static String normalizeObjectQualifier(Map<String,Object> props, String objectName){
    if(objectName == null || objectName.isBlank() || isQualifiedObjectPath(objectName)){
      return objectName;
    }
    CloudStorageUrl csUrl = (CloudStorageUrl)props.get("cloud_url");
    if(csUrl == null){
      return objectName;
    }
    return csUrl.getQualifierForFileName(objectName);
  }

  /**
   * Only converts backslashes to slashes; qualified, null or blank names are returned untouched.
   */
  private static String normalizeObjectListBucket(Map<String,Object> props, String bucketName){
    if(bucketName == null || bucketName.isBlank() || isQualifiedObjectPath(bucketName)){
      return bucketName;
    }
    return bucketName.replace("\\", "/");
  }

  private static void applyObjectListBucketOverride(Map<String,Object> props, String bucketName){
    CloudStorageUrl csUrl = (CloudStorageUrl)props.get("cloud_url");
    if(csUrl == null){
      return;
    }
    try{
      String uri = "https://" + csUrl.getHostAsOCI() + "/n/" + csUrl.getNameSpace() + "/b/" + bucketName + "/o/";
      props.put(CLOUD_STR, uri);
      props.put("cloud_url", new CloudStorageUrl(uri));
    }catch (Exception e){
      
    }
  }

  /**
   * Requires a non-null name; the callers check for null before calling.
   */
  private static boolean isQualifiedObjectPath(String objectName){
    return objectName.startsWith("/n/")
        || objectName.startsWith("/b/")
        || objectName.startsWith("/o/")
        || objectName.startsWith("/v1/");
  }

  /**
   * Copies the stored map so a URI option affects only this call and never the stored
   * configuration. The copy is shallow, so the value objects are still shared with the stored map.
   * A URI that fails to parse is rethrown as IllegalArgumentException.
   */
  private Map<String,Object> buildEffectiveProps(ScriptRunnerContext ctx, ParsedCommand parsedCommand){
    Map<String,Object> effective = new HashMap<>(getStoredProps(ctx));
    String uri = (String)parsedCommand.getOptionValue(CloudStorageOptions.Options.URI);
    if(uri == null || uri.isBlank()){
      return effective;
    }
    try{
      effective.put(CLOUD_STR, uri);
      effective.put("cloud_url", new CloudStorageUrl(uri));
    }catch (Exception e){
      throw new IllegalArgumentException(bestMessage(e), e);
    }
    return effective;
  }

  /**
   * The finally block puts back the previous property, or removes it if there was none. It does so
   * even when the action throws, so one command's URI override never leaks into later commands.
   */
  private boolean withEffectiveProps(ScriptRunnerContext ctx, Map<String,Object> effectiveProps, Runnable action){
    Object original = ctx.getProperty("cloud.storage");
    try{
      ctx.putProperty("cloud.storage", effectiveProps);
      action.run();
      return true;
    }finally{
      if(original == null){
        ctx.removeProperty("cloud.storage");
      }else{
        ctx.putProperty("cloud.storage", original);
      }
    }
  }

  @SuppressWarnings("resource")
  private void writeList(ScriptRunnerContext ctx, Connection conn, String listType, String qualifier){
    try(Location location = "o".equals(listType) ? CSCommon.getLocation(ctx,conn,qualifier) : CSCommon.getLocation(ctx,conn);){      
      if(location != null){
        location.connect();
        List<Map<?,?>> list = location.list(listType,qualifier);
        if(list != null){
          ctx.write(NL);
          for(Map<?,?> entry : list){
            String name = (String)entry.get("name");
            String bytes = (String)entry.get("bytes");
            ctx.write(name + (bytes == null ? "" : SPACE + bytes) + NL);
          }
        }
      }
    }catch (IOException se){
      ctx.write(bestMessage(se) + NL);
    }catch (Exception e){      
      ctx.write(NL + bestMessage(e) + NL);
    }
  }
   
	/**
	 * Position defaults to 0 and size to 2000 when the options are blank. A non-numeric value
	 * throws NumberFormatException, which the generic handler prints without the peek error
	 * header.
	 */
	private void writePeek(ScriptRunnerContext ctx, Connection conn, String qualifier, String sPos, String sSize){
	  InputStream inputStream = null;
	    try (Location location = CSCommon.getLocation(ctx,conn,qualifier);){  
	      if(location != null){
	        location.connect();
	        long pos = 0;
	        long size = 2000;
	        if(sPos != null && !sPos.isBlank()){
	          pos = Long.parseLong(sPos);
	        }
	        if(sSize != null && !sSize.isBlank()){
	          size = Long.parseLong(sSize);
	        }
	        // The stream is not a try resource, so the finally block closes it separately and
	        // writes any error from close.
	        inputStream = location.asInputStream(null, pos, size);
          //  Wrapping InputStream into BufferedReader
          BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
          // reading from input stream
          StringBuilder data = new StringBuilder();
          char[] buffer = new char[1024];
          int read;
          while ((read = br.read(buffer)) != -1) {
              data.append(buffer, 0, read); 
          }
          ctx.write(NL);
          ctx.write(data.toString());
          ctx.write(NL);
	      }
	    }catch (IOException se){
	      ctx.write(CommandMessages.getString("CS_PEEK_ERR")+NL + bestMessage(se) + NL);
	    }catch (Exception e){       
	      ctx.write(NL+bestMessage(e)+NL);
	    } finally {     
	     if (inputStream != null) {
	       try {
	      inputStream.close();
	        } catch (Exception e) {
	          ctx.write(NL+bestMessage(e)+NL);
	        }      
	      }
	    }
	  }
	
	 /**
	  * When no configuration is stored, an empty map is shown, so every entry reports as missing.
	  */
	 public static void showConfig(ScriptRunnerContext ctx) {
		    @SuppressWarnings("unchecked")
			Map<String, Object> props = (Map<String, Object>) ctx.getProperty("cloud.storage");				
		    if (props == null)
		    	props = new HashMap<>();
			CloudStorageCommand.showParms(ctx, props);
		 }

  private void writeFormatMissing(ScriptRunnerContext ctx, String option){
    ctx.write(CommandMessages.format("CSMISSINGVALUE", option) + NL);
  }

  /**
   * The cause's message is preferred over the exception's own message. For example, a wrapper
   * whose cause says "timeout" yields "timeout"; without any message, toString is used.
   */
  private String bestMessage(Throwable t){
    if (t == null) {
      return "";
    }
    if (t.getCause() != null && t.getCause().getLocalizedMessage() != null) {
      return t.getCause().getLocalizedMessage();
    }
    if (t.getLocalizedMessage() != null) {
      return t.getLocalizedMessage();
    }
    return t.toString();
  }

	
	 /**
	  * The credential, transfer method, URL string and qualifier come from props, but the profile
	  * is read from the context property "oci.profile.name". Transfer values other than
	  * "transfer.dbms_cloud" and "transfer.oci" show as missing.
	  */
	 public static String formatShowParms(ScriptRunnerContext ctx, Map<String, Object> props) {
		 String transfer = (String) props.get("transfer");
		 String show = "";
		 String credential = (String) props.get("dbms.cloud.credential");
		 if (credential != null && !credential.isEmpty())
			 show += CommandMessages.getString("CSCREDENTIAL") + SPACE + credential + NL;
		 else 
		   show += CommandMessages.getString("CSMISSING_CREDENTIAL") + NL;
		
		 String profile =  (String) ctx.getProperty("oci.profile.name");
		 if (profile != null && !profile.isEmpty())
			 show += CommandMessages.getString("CSPROFILE") + SPACE  + profile + NL;
		 else 
           show += CommandMessages.getString("CSMISSING_PROFILE") + NL;
		 
		 show += CommandMessages.getString("DBC_TRANSFER_METHOD");
		 if (transfer == null)
		   show += SPACE + CommandMessages.getString("DBC_TRANSFER_MISSING") + NL;
		 else if ("transfer.dbms_cloud".equals(transfer))
		   show +=" dbms_cloud" + NL ;
		 else if ("transfer.oci".equals(transfer))
		   show += " oci" +NL;
		 else
		   show += SPACE + CommandMessages.getString("DBC_TRANSFER_MISSING") + NL;
		 
		 String cloudStr = (String) props.get("cloud_str");
		 if (cloudStr != null && !cloudStr.isEmpty())
            show += CommandMessages.getString("CSURL_SPEC") + SPACE  + cloudStr + NL;
		 else 
		   show += CommandMessages.getString("CSMISSING_URL")  + NL;		
		 
		 CloudStorageUrl csUrl = (CloudStorageUrl) props.get("cloud_url");
		 String qualifier =  (String) props.get("qualifier");
		 try{
		   // With a qualifier and a stored URL, qualifiedUrl is applied to the very object held in
		   // props and the OCI form is shown. With a qualifier but no URL, a CloudStorageUrl is
		   // only constructed, so a bad qualifier reports an error and nothing else is shown.
		   if (qualifier != null && !qualifier.isEmpty()) {
			 show += "QUALIFIER: " + qualifier + NL;
			 if(csUrl == null)
			   csUrl = new CloudStorageUrl(qualifier);
			 else {
			   csUrl.qualifiedUrl(qualifier);
			   URL cloudUrl=csUrl.getFinalUrlAsOCI();
			   show += CommandMessages.getString("CSOCIURL") + SPACE  + (cloudUrl == null ? "" : cloudUrl.toString()) +NL;
			 }
		   }
		 }catch (Exception e) {
			 String error=e.getLocalizedMessage();
			 show += NL+CommandMessages.getString("CSOCIURL") + SPACE  + (error);		   
		 }
		 
		return show;
	 }
  
	 public static void showParms(ScriptRunnerContext ctx, Map<String, Object> props) {

		 ctx.write(formatShowParms(ctx, props));
	  
	    ctx.write("");
	  
	 }

}
