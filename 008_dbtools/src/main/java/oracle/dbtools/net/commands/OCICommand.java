/*
 * Runs the OCI command: it reads the OCI config profiles, keeps the chosen profile and region as
 * context properties, and sends each parsed subcommand to a handler. The subcommands are clear,
 * compartments, region, profile, and the HTTP delete, get and put requests to OCI hosts. State is
 * shared only through the ScriptRunnerContext properties `oci.profile.name` and `oci.region.name`
 * and the `cloud.storage` map. A profile must first be stored through the profile subcommand,
 * which also stores its home region. Until then, HTTP requests only print help, and region and
 * compartment requests report that no profile is set.
 */
package oracle.dbtools.net.commands;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.stree.JacksonJrsTreeCodec;
import com.fasterxml.jackson.jr.stree.JrsArray;
import com.fasterxml.jackson.jr.stree.JrsValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.core.oci.OCIClientException;
import oracle.dbtools.core.oci.OCIIdentityClient;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.oci.OCIRESTClient;
import oracle.dbtools.oci.OCIRequest;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * This class implements the OCI command. Supported commands are:
 * 
 * OCI profile                      -- list profiles
 * 
 * OCI profile <profile_name>       -- set profile 
 * 
 * OCI region                       -- show region
 *  
 * OCI region <region-name>         -- set region
 * 
 * OCI region list                  -- show all subscribed regions
 * 
 * OCI compartments list            -- show all compartments
 * 
 * 
 */
@Restricted(level = Restricted.Level.R4)
public class OCICommand extends ParsedCommandListener {

  private static final String OCI_CMD = "oci";
  private static final String OCI_CMDU = "OCI";
  /**
   * Context property keys for the stored profile and region. handleClear also removes the profile
   * key from the `cloud.storage` map.
   */
  private static final String OCI_PROFILE_NAME = "oci.profile.name";
  private static final String OCI_REGION_NAME = "oci.region.name";
  /**
   * Used as the name of a context property and of a JVM system property; handleSetProfile sets
   * both to the chosen config file path.
   */
  private static final String OCI_SQLCL_CONFIG_FILE = "OCI_SQLCL_CONFIG_FILE";
  private static final String DELETE = "delete";
  private static final String GET = "get";
  private static final String PUT = "put";
  private static final String NL = "\n";
  /**
   * Static, so one value is shared by every instance. handleSetProfile only ever sets it to true,
   * and once set, callOCIEndpoint uses the fixed identity host instead of the region-based one.
   */
  private static boolean useR1Endpoint = false;

  public OCICommand() {
    super();
  }

  public String getCommand() {
    return OCI_CMDU;
  }

  public String getHelp() {
    return CommandMessages.getString("OCI_CMD_HELP");
  }

  public boolean isSqlPlus() {
    return false;
  }
  
  public String getDescription() {
    return "The OCI command provides interaction with OCI Services";
  }

  @Override
  protected Type createType() {
    // The parser matches input against this type, and handleEvent compares
    // `parsedCommand.getType()` with its subtypes by reference.
    return OCIOptions.COMMAND;
  }

  /**
   * Every path returns true, so the command always counts as handled; failures are written to ctx
   * instead of being thrown.
   */
  @Override
  protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
    Type type = parsedCommand.getType();

    OCIProfiles profiles = null;
    
    // The profile list is rebuilt on each call, before any subcommand runs, so an error reading
    // the config stops even CLEAR.
    try {
        OCIProfiles.Builder builder = OCIProfiles.builder();
        profiles = builder.build();
    } catch (IOException ex) {
        ctx.writeln(ex.getLocalizedMessage());
        return true;
    }
   
    // Clear runs before the stored profile name is checked, so it still works when that name is no
    // longer in the config.
    if(type == OCIOptions.CLEAR_COMMAND) {
        handleClear(ctx);
        return true;
    }    

    String profileName = (String) ctx.getProperty(OCI_PROFILE_NAME);
    String regionName = (String) ctx.getProperty(OCI_REGION_NAME);
    
    OCIProfile profile = null;
    // If the stored profile name is not found, every later subcommand stops here, including
    // `profile <name>`; only clear can reset it.
    if (profileName != null) {
        profile = profiles.getProfile(profileName);
        if (profile == null) {
            ctx.writeln("Profile " + profileName + " does not exist");
            return true;
        }
    }
    
    if(type == OCIOptions.COMPARTMENTS_COMMAND) {
        String arg = (String) parsedCommand.getParameterValue(OCIOptions.Symbol.COMPARTMENT_PARAMETER);
        handleCompartments(ctx, regionName, profile, arg); 
        return true;
    }
        
    
    if(type == OCIOptions.REGION_COMMAND) {
        String arg = (String) parsedCommand.getParameterValue(OCIOptions.Symbol.REGION_PARAMETER);
        handleRegion(ctx, arg, profileName, profile);
        return true;
    }
    
    if(type == OCIOptions.PROFILE_COMMAND) {
        String arg = (String) parsedCommand.getParameterValue(OCIOptions.Symbol.PROFILE_PARAMETER);
        // With no argument, profiles are listed with the current one marked. With one, the profile
        // is set, optionally from another config file.
        if(arg == null) {
            handleListProfiles(ctx, profiles, profileName);
        } else {
            handleSetProfile(ctx, profiles, (String) parsedCommand.getParameterValue(OCIOptions.Symbol.CONFIG_FILE),
                    (String) parsedCommand.getParameterValue(OCIOptions.Symbol.PROFILE_PARAMETER));
        }
        return true;
    }      
    
    // HTTP requests need a stored profile name; without one, control falls through to the help
    // text at the end.
    if(ctx.getProperty(OCI_PROFILE_NAME) != null) {
        String host = null;
        String method = null;
        String bodyFile = null;
        String target = null;
        try {
            if (type == OCIOptions.DELETE || type == OCIOptions.GET || type == OCIOptions.PUT) { // http commands
                // The option type's name, lowercased, becomes the method string that OCIRequest
                // receives.
                method = type.getName().toLowerCase();
                Map<String, Object> props = (Map<String, Object>) ctx.getProperty("cloud.storage");

                String qualifier = null;
                if (type == OCIOptions.PUT) {
                    bodyFile = (String) parsedCommand.getParameterValue(OCIOptions.Symbol.FILE);
                    qualifier = (String) parsedCommand.getParameterValue(OCIOptions.Symbol.QUALIFIER);
                } else { // method is get or delete
                    qualifier = (String) parsedCommand.getParameterValue(OCIOptions.Symbol.QUALIFIER);
                }
                host = (String) parsedCommand.getOptionValue(OCIOptions.Symbol.HOST);

                // With no HOST option, the URL comes from `cloud_url` in the `cloud.storage` map.
                // If there is none, the command returns without output.
                if (host == null) {

                    CloudStorageUrl propsURL = (CloudStorageUrl) (props != null ? props.get("cloud_url") : null);

                    if (propsURL == null) {
                        return true;
                    }

                    // A new CloudStorageUrl is built from the stored one's final URL, and the
                    // qualifier is applied to this new instance.
                    CloudStorageUrl csUrl = new CloudStorageUrl(propsURL.getFinalUrl());

                    if (qualifier != null) {
                        csUrl.qualifiedUrl(qualifier);
                    }
                    
                    URL url = csUrl.getFinalUrlAsOCI();                   
                    
                    // CHECK URL. Validate for file
                    if (method.equalsIgnoreCase("delete") || method.equalsIgnoreCase("get") || method.equalsIgnoreCase("put")) {
                        csUrl.validateUrlAsObject();
                    }
                    // The host and path of the OCI-form URL become the request host and target.
                    host = url.getHost();
                    target = url.getPath();
                    csUrl.dropQualifiedUrl();
                } else { // target has been specified so no fancy cloud url stuff.
                    // When a host is given, the qualifier is used verbatim as the request target.
                    target = qualifier;
                }

                // This is the `oracle.dbtools.oci` OCIProfiles, not the core one used above; the
                // REST client is keyed by the stored profile name.
                oracle.dbtools.oci.OCIProfiles p = new oracle.dbtools.oci.OCIProfiles();
                OCIRESTClient client = p.getOciClient((String) ctx.getProperty(OCI_PROFILE_NAME));
                OCIRequest req = null;
                if(bodyFile == null) {
                    req = new OCIRequest.Builder().host(host).method(method).target(target).build();  
                } else if(bodyFile != null && !bodyFile.isEmpty()) {
                    bodyFile = ctx.prependCD(bodyFile);
                    File srcFile = new File(bodyFile);
                    if (!srcFile.isFile()) {
                        throw new IOException(bodyFile + " is not a file");
                    }
                    req = new OCIRequest.Builder().host(host).method(method).bodyFile(new File(bodyFile)).target(target).build(); 
                }

                CloseableHttpResponse response = client.getResponse(req);
                // The status line is printed first, whatever happens to the body.
                ctx.write("Status:" + response.getCode() + " " + response.getReasonPhrase() + NL);
                HttpEntity ent = response.getEntity();
                // The content type defaults when the entity or its header is missing. Only an
                // exact "application/json" is printed inline; "application/json; charset=utf-8"
                // fails `equals` and goes to a file.
                String ct = (ent!=null && ent.getContentType()!=null)?ent.getContentType(): "application/octect";
                if(ct.equals("application/json")){
                    String ret = response != null && response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";    
                    ctx.write(ret + NL);
                } else if (ent != null && ent.getContentLength()!=0) {
                    // handle other responses in a file                  
                    String responseFileName = (req.getFinalPath()==null || req.getFinalPath().trim().equals(""))?"response.oci":req.getFinalPath();
                    // The file name is the request's final path, or "response.oci" when that is
                    // blank. A zero content length skips the file, but an unknown length (-1) is
                    // still written, replacing any existing file.
                    Path responsePath = FileUtils.getNewOrExistingPath(ctx, responseFileName);
                    ctx.write(CommandMessages.format("OCI_FILE_SAVED",responsePath.toAbsolutePath()));
                    
                    // output the response to a file, or wherever response directed.
                    try (InputStream inputStream = ent.getContent()) {
                        Files.copy(inputStream, responsePath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }             
                return true;
            } else {
                // Any other subcommand type while a profile is stored prints help.
                ctx.write(CommandMessages.getString("OCI_CMD_HELP") + NL);
                return true;
            }
        } catch (IOException | ParseException | GeneralSecurityException ex) {
            ctx.write("\n" + ex.getLocalizedMessage() + "\n");
            return true;
        }        
    }    
    
    
    ctx.write(CommandMessages.getString("OCI_CMD_HELP") + NL);
    return true;
  }
  
  /**
   * Stores a new profile. It optionally switches config files first, then checks the name, stores
   * it and sets the region from the profile. Names containing "r1" anywhere, such as "prod_r1",
   * turn on the fixed identity endpoint.
   */
  @SuppressWarnings("unchecked")
  private void handleSetProfile(ScriptRunnerContext ctx, OCIProfiles profiles, String configFile, String newProfileName) {
      if(newProfileName.contains("r1")) {
          useR1Endpoint = true;
      } 
      
      // The old profile and region are cleared before the path is recorded. The profile list is
      // then rebuilt, so the name is checked after the switch.
      if (configFile != null) {
          ctx.removeProperty(OCI_PROFILE_NAME);
          ctx.removeProperty(OCI_REGION_NAME);
          ctx.putProperty(OCI_SQLCL_CONFIG_FILE, configFile);
          System.setProperty(OCI_SQLCL_CONFIG_FILE, configFile);
          try {
              OCIProfiles.Builder builder = OCIProfiles.builder();
              profiles = builder.build();
          } catch (IOException ex) {
              ctx.writeln(ex.getLocalizedMessage());
              return;
          }        
      } 
      try {
          // The name must appear in listProfiles. The old region is removed and the profile's home
          // region is stored in its place.
          if(profiles.listProfiles().contains(newProfileName)) {
              OCIProfile profile = profiles.getProfile(newProfileName);
              ctx.removeProperty(OCI_REGION_NAME);
              ctx.putProperty(OCI_PROFILE_NAME, newProfileName);
              
              Map<String, Object> csProps = (Map<String, Object>) ctx.getProperty("cloud.storage");
              // Creates the shared `cloud.storage` map if it is absent, so later cloud storage
              // steps find it.
              if (csProps == null) {
                  csProps = new HashMap<String, Object>();
                  ctx.putProperty("cloud.storage", csProps);
              }
              set_region_home(profile, ctx);
              CSCommon.setProfileAndWarn(ctx, newProfileName, true);
          } else {
              ctx.write(CommandMessages.getString("OCI_PROFILE_INVALID"));
          }
      } catch (OCIClientException ex) {
          ctx.writeln(ex.getLocalizedMessage());
      } catch (IllegalArgumentException ex) {
          ctx.write(CommandMessages.getString("OCI_PEMFILE_INVALID"));
      }

  }  
  
  /**
   * Prints each profile name on its own tab-indented line, marking the current one with "*" and
   * the others with a space. With no stored profile name, every entry gets a space. Any exception
   * is printed as its message.
   */
  private static void handleListProfiles(ScriptRunnerContext ctx, OCIProfiles profiles, String profileName) {
      try {
          ctx.write(CommandMessages.getString("OCI_PROFILES"));

          String current = "";
          String mark = "";
          if (profileName != null) {
              current = profileName;
              mark = " ";
          }
          for (String name : profiles.listProfiles()) {
              if (name.equals(current)) {
                  mark = "*";
              } else {
                  mark = " ";
              }
              ctx.write("\t" + mark + name + NL);
          }
      } catch (Exception ex) {
          ctx.write(ex.getMessage() + NL);
      }

  }

  
  /**
   * Handles five cases. With no profile, it reports that none is set. With no argument and no
   * stored region, it sets the home region. "list", in any case, prints each subscribed region and
   * marks the home one. A name matching a subscribed region exactly, case included, is stored. Any
   * other name reports that the region is not subscribed. With no argument and a stored region, it
   * shows that region. A non-null profileName always has a non-null profile, because handleEvent
   * checks this first.
   */
  private void handleRegion(ScriptRunnerContext ctx, String subcmdArgument, String profileName, OCIProfile profile) {
      if (profileName == null) {
          ctx.write(CommandMessages.getString("OCI_PROFILE_NOT_SET"));
      } else if (subcmdArgument == null && ctx.getProperty(OCI_REGION_NAME) == null) {
          set_region_home(profile, ctx);
      } else if (subcmdArgument != null) {
          try {
              String region = subcmdArgument;
              OCIIdentityClient client = OCIIdentityClient.builder(profile).build();
              if(region.equalsIgnoreCase("list")) {
                  client.listRegions().forEach(p -> { ctx.write(p.getRegionName()); if(p.isHomeRegion()) { ctx.write("\t(HOME REGION)");} ctx.write(NL);});
              } else if (client.listRegions().stream().anyMatch(p -> Objects.equals(region, p.getRegionName()))) {
                  ctx.putProperty(OCI_REGION_NAME, region);
                  ctx.write(CommandMessages.format("OCI_REGION_SET", region));
              }
              else {
                  ctx.write(CommandMessages.format("OCID_REGION_SUBSCRIBED",subcmdArgument));
              }

          } catch (IOException | OCIClientException ex) {
              ctx.writeln(ex.getLocalizedMessage());
          }

      } else {
          ctx.write(CommandMessages.format("OCI_REGION_SET", ctx.getProperty(OCI_REGION_NAME)));
      }
  }
  
  /**
   * With a profile but no stored region, this only sets the home region, so "list" needs a second
   * call. Arguments other than "list" do nothing.
   */
  private void handleCompartments(ScriptRunnerContext ctx, String regionName,  OCIProfile profile, String arg) {
        if (profile == null) {
            ctx.write(CommandMessages.getString("OCI_PROFILE_NOT_SET"));
        } else if (regionName == null) {
            set_region_home(profile, ctx);
        } 
        else if (arg != null && arg.equalsIgnoreCase("list")) {
            try {
                OCIIdentityClient client = OCIIdentityClient.builder(profile).build();
                // Each compartment is written on its own line through `ctx.writeln`.
                client.listCompartments().forEach(ctx::writeln);                      
            } catch (IOException | OCIClientException ex) {
                ctx.writeln(ex.getLocalizedMessage());
            }

        }        
  }
  
  /**
   * The cleared messages are written before the properties are removed. The connection is also
   * dropped, and the profile key is removed from the `cloud.storage` map.
   */
  @SuppressWarnings("unchecked")
  private void handleClear(ScriptRunnerContext ctx) {
      ctx.write(CommandMessages.getString("OCI_PROFILE_CLEARED") + NL);
      ctx.write(CommandMessages.getString("OCI_REGION_CLEARED")); 
      ctx.removeProperty(OCI_PROFILE_NAME);
      ctx.removeProperty(OCI_REGION_NAME);
      OCIConnClear(ctx);
      ctx.write(CommandMessages.getString("OCI_CONNECTION_CLEARED"));
      Map<String, Object> csProps = (Map<String, Object>) ctx.getProperty("cloud.storage");
      if (csProps != null) {
          csProps.remove(OCI_PROFILE_NAME);
      }      
  }

  
  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }  
 

  /**
   * Stores the profile's `region` authentication property as the current region, prints it, and
   * returns it. With a null profile, it reports that the profile was not found and returns null.
   */
  static String set_region_home(OCIProfile profile, ScriptRunnerContext ctx) {
      String region = null;
      if (profile != null) {
          // capture the region from the OCIProfile properties
          region = profile.getAuthenticationProperty("region");
          // set the properties in the suppied context, so we can access it from there later.
          ctx.putProperty(OCI_REGION_NAME, region);
          ctx.write("Region set to: " + region + "\n");
      } else {
          ctx.writeln("Profile not found");
      }
      return region;
  }  
  
  /**
   * Sends a JSON GET to the identity service and returns an iterator over the elements of the
   * top-level array. With a stored region "us-ashburn-1", the host is
   * "identity.us-ashburn-1.oraclecloud.com".
   */
  @SuppressWarnings("unchecked")
  private Iterator<JrsValue> callOCIEndpoint(String profile, String path, ScriptRunnerContext ctx) throws IOException, GeneralSecurityException, ParseException, IllegalArgumentException {
      oracle.dbtools.oci.OCIProfiles p = new oracle.dbtools.oci.OCIProfiles();
      Iterator<JrsValue> elements = null;
      try {
          OCIRESTClient client = p.getOciClient(profile);
          String host = null;
          if(useR1Endpoint) {
              host = "identity.r1.oracleiaas.com";
          }  else {
              host = "identity." + ctx.getProperty(OCI_REGION_NAME) + ".oraclecloud.com";
          }
                  
          OCIRequest request = new OCIRequest.Builder().host(host).method("get").target(path)
                  .contentType("application/json").build();

          CloseableHttpResponse response = client.getResponse(request);
          HttpEntity entity = response.getEntity();

          // The body is read as a string so it can be used as the error message when parsing
          // fails.
          String entityStr = EntityUtils.toString(entity);
          try {
              JSON json = JSON.std.with(new JacksonJrsTreeCodec());
              JrsArray array = (JrsArray) json.treeFrom(entityStr);
              elements = array.elements();
          } catch (ClassCastException ex) {
              throw new IOException(entityStr);
          }
      } catch (IOException | GeneralSecurityException | ParseException | IllegalArgumentException ex) {
          // Rethrows the same exception unchanged, so callers see the original type.
          throw ex;
      }
      return elements;
  }

  /**
   * Lists compartment names under the profile's tenancy. For profile "DEFAULT", the tenancy is
   * read from the "DEFAULT/tenancy" property and sent as the `compartmentId` query of the
   * compartments path; each element's "name" is printed on its own line.
   */
  private void compartments(String profile, ScriptRunnerContext ctx) throws ParseException, GeneralSecurityException, IOException {
      String tenancyID = null;
      Properties profiles = null;
      Iterator<JrsValue> elements;

      oracle.dbtools.oci.OCIProfiles p = new oracle.dbtools.oci.OCIProfiles();
      try {
          profiles = p.getProperties();
          tenancyID = profiles.getProperty(profile + "/" + "tenancy");
          String path = "/20160918/compartments/?compartmentId=" + tenancyID;
          elements = callOCIEndpoint(profile, path, ctx);
          while (elements.hasNext()) {
              JrsValue element = elements.next();
              String compartmentName = element.get("name").asText();
              ctx.write(compartmentName + NL);
          }
      } catch (Exception ex) {
          throw ex;
      }
  }
  
  /**
   * Drops the connection held by the ScriptExecutor under "runner", and the current and base
   * connections. It then marks the session as nolog and clears the stored CLI connection
   * properties.
   */
  private void OCIConnClear(ScriptRunnerContext ctx) {
      ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
      sqlcl.setConn(null);
      ctx.setCurrentConnection(null);
      ctx.setBaseConnection(null);
      ctx.putProperty("script.runner.sqlplus.nolog", Boolean.TRUE);
      ctx.putProperty("cli.conn.props", null);
  }

}
