/*
 * Registers a "cloudstorage" settings namespace, abbreviated "cs", with uri, transfer, profile and
 * credential options. Their set handlers and show formatters share a map held on the
 * ScriptRunnerContext under the "cloud.storage" property. Set handlers create that map on demand,
 * while formatters and the namespace-wide show only read it and fall back to an empty immutable
 * map. Setting uri parses the value into a CloudStorageUrl, setting transfer maps the user's word
 * to an internal key, and setting credential is checked against the connection before it is
 * recorded.
 */
package oracle.dbtools.net.commands.cloudstorage;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.net.commands.CSCommon;
import oracle.dbtools.net.commands.CommandMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;

/**
 * Registers the cloudstorage setting namespace and the cloudstorage.* settings.
 * 
 *
 */
public class CloudStorageSettingsNamespace implements Settings.Feature {

  /**
   * Ids for the namespace and its four options.
   */
  private enum SettingId implements Id {
    CLOUDSTORAGE,
    URI,
    TRANSFER,
    PROFILE,
    CREDENTIAL
  }

  /**
   * StoreCapability lets the settings framework keep the value, and the set handler also copies it
   * into the context map that formatUri reads back.
   */
  private static final Option<String> URI_OPTION =
      Factory.option(SettingId.URI)
          .helpId("CLOUDSTORAGE_URI")
          .dataType(String.class)
          .capability(StoreCapability.getDefault())
          .capability(
              SetCapability.builder()
                  .handler((settingsContext, path, value) -> applyUri(settingsContext.getScriptRunnerContext(), (String) value))
                  .build())
          .capability(
              ShowCapability.builder()
                  .formatter((context, path, value) -> formatUri(context.getScriptRunnerContext()))
                  .build())
          .build();

  /**
   * StringEnum is given the same two words that toInternalTransfer accepts.
   */
  private static final Option<String> TRANSFER_OPTION =
      Factory.option(SettingId.TRANSFER)
          .helpId("CLOUDSTORAGE_TRANSFER")
          .dataType(String.class)
          .transformer(new StringEnum("OCI", "DBMS_CLOUD"))
          .capability(StoreCapability.getDefault())
          .capability(
              SetCapability.builder()
                  .handler((settingsContext, path, value) -> applyTransfer(settingsContext.getScriptRunnerContext(), (String) value))
                  .build())
          .capability(
              ShowCapability.builder()
                  .formatter((context, path, value) -> formatTransfer(context.getScriptRunnerContext()))
                  .build())
          .build();

  /**
   * Profile has only a show capability, with no store or set, so its value comes from the
   * "oci.profile.name" context property.
   */
  private static final Option<String> PROFILE_OPTION =
      Factory.option(SettingId.PROFILE)
          .helpId("CLOUDSTORAGE_PROFILE")
          .dataType(String.class)
          .capability(
              ShowCapability.builder()
                  .formatter((context, path, value) -> formatProfile(context.getScriptRunnerContext()))
                  .build())
          .build();

  /**
   * The handler is also passed the connection, because the credential's existence is checked in
   * the database.
   */
  private static final Option<String> CREDENTIAL_OPTION =
      Factory.option(SettingId.CREDENTIAL)
          .helpId("CLOUDSTORAGE_CREDENTIAL")
          .dataType(String.class)
          .capability(StoreCapability.getDefault())
          .capability(
              SetCapability.builder()
                  .handler((settingsContext, path, value) -> applyCredential(settingsContext.getConnection(), settingsContext.getScriptRunnerContext(), path, (String) value))
                  .build())
          .capability(
              ShowCapability.builder()
                  .formatter((context, path, value) -> formatCredential(context.getScriptRunnerContext()))
                  .build())
          .build();

  /**
   * Shows every cloud storage property at once. The copy into a new HashMap hands formatShowParms
   * a mutable map even when the fallback is the immutable Map.of(), and changes to the copy do not
   * reach the context.
   */
  private static final NamespaceCustomShowCapability CUSTOM_SHOW =
      (settings, ctx, namespace) ->
          Optional.of(CloudStorageCommand.formatShowParms(ctx, new HashMap<>(getCloudStorageProps(ctx, false))));

  @Override
  public void configure(Settings.Builder builder) {
    Type type =
        Factory.type(SettingId.CLOUDSTORAGE)
            .helpId("CLOUDSTORAGE_SETTINGS")
            .abbrevs("cs")
            .add(URI_OPTION)
            .add(TRANSFER_OPTION)
            .add(PROFILE_OPTION)
            .add(CREDENTIAL_OPTION)
            .build();

    builder.addNamespace(
        Namespace.builder(type)
            .helpContainerFor(this)
            .customShowCapability(CUSTOM_SHOW)
            .build());
  }

  /**
   * A null or blank value is a no-op that keeps the earlier URI. Otherwise the raw string goes
   * under "cloud_str" and the parsed URL under "cloud_url", and a MalformedURLException is
   * rethrown as IllegalArgumentException carrying bestMessage.
   */
  private static boolean applyUri(ScriptRunnerContext ctx, String uri) {
    if (uri == null || uri.isBlank()) {
      return true;
    }
    try {
      // createIfMissing is true, so the first set installs the map on the context.
      Map<String, Object> props = getCloudStorageProps(ctx, true);
      props.put("cloud_str", uri);
      props.put("cloud_url", new CloudStorageUrl(uri));
      return true;
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(bestMessage(e), e);
    }
  }

  /**
   * Null or blank input is ignored. Otherwise the word is stored in its internal form; for
   * example, "dbms_cloud" matches case-insensitively and is stored as "transfer.dbms_cloud".
   */
  private static boolean applyTransfer(ScriptRunnerContext ctx, String transfer) {
    if (transfer == null || transfer.isBlank()) {
      return true;
    }
    Map<String, Object> props = getCloudStorageProps(ctx, true);
    props.put("transfer", toInternalTransfer(transfer));
    return true;
  }

  /**
   * Every path returns true. A missing connection or an unknown credential is reported with a
   * message and a reset, not an exception.
   */
  private static boolean applyCredential(Connection conn, ScriptRunnerContext ctx, SettingPath path, String value) {
    if (value != null && !value.isBlank()) {
      if (isMissingConnection(conn)) {
        ctx.writeln(CommandMessages.getString("DBC_CONN_EXP"));
        resetCredentialSetting(ctx, path);
        return true;
      }
      // The name that gets checked and stored is whatever CSCommon.getCredential derives from the
      // raw value.
      String credential = CSCommon.getCredential(value);
      if (!CSCommon.existsCredential(ctx, conn, credential)) {
        ctx.writeln(CommandMessages.format("DBC_CRED_INVALID", credential));
        resetCredentialSetting(ctx, path);
        return true;
      }
	  // The returned map is discarded; the call is made only so the context map exists.
	  getCloudStorageProps(ctx, true);
	  CSCommon.setCredentialAndWarn(ctx, credential, false);
	  return true;
	}
	return true;
  }

  /**
   * Nulls the stored setting so show no longer reports the rejected value, then drops the
   * credential key. The isEmpty check keeps remove away from the immutable Map.of() fallback,
   * which throws UnsupportedOperationException on remove.
   */
  private static void resetCredentialSetting(ScriptRunnerContext ctx, SettingPath path) {
    Settings settings = ctx.getService(Settings.class);
    if (settings != null) {
      settings.setValue(path, null);
    }
    Map<String, Object> props = getCloudStorageProps(ctx, false);
    if (!props.isEmpty()) {
      props.remove("dbms.cloud.credential");
    }
  }

  /**
   * A null connection, a class name containing "VacuousConnection", null metadata, a closed
   * connection, or a SQLException while checking all count as no connection.
   */
  private static boolean isMissingConnection(Connection conn) {
    if (conn == null) {
      return true;
    }
    if (conn.getClass().getName().contains("VacuousConnection")) {
      return true;
    }
    try {
      if (conn.getMetaData() == null) {
        return true;
      }
      return conn.isClosed();
    } catch (SQLException e) {
      return true;
    }
  }

  /**
   * Returns the live context map when it exists. Otherwise it returns a new one when
   * createIfMissing is true, or an empty immutable map when it is false, which callers must not
   * mutate.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> getCloudStorageProps(ScriptRunnerContext ctx, boolean createIfMissing) {
    Map<String, Object> props = (Map<String, Object>) ctx.getProperty("cloud.storage");
    if (props == null && createIfMissing) {
      props = new HashMap<>();
      ctx.putProperty("cloud.storage", props);
    }
    return props == null ? Map.of() : props;
  }

  /**
   * Reads the raw "cloud_str", not the parsed URL.
   */
  private static String formatUri(ScriptRunnerContext ctx) {
    String uri = (String) getCloudStorageProps(ctx, false).get("cloud_str");
    if (uri == null || uri.isBlank()) {
      return CommandMessages.getString("CSMISSING_URL");
    }
    return CommandMessages.getString("CSURL_SPEC") + " " + uri;
  }

  /**
   * Shows the stored key in user form, or a missing message when no transfer is set.
   */
  private static String formatTransfer(ScriptRunnerContext ctx) {
    String transfer = (String) getCloudStorageProps(ctx, false).get("transfer");
    if (transfer == null || transfer.isBlank()) {
      return CommandMessages.getString("DBC_TRANSFER_METHOD") + " " + CommandMessages.getString("DBC_TRANSFER_MISSING");
    }
    return CommandMessages.getString("DBC_TRANSFER_METHOD") + " " + toExternalTransfer(transfer);
  }

  /**
   * Reads the profile from its own context property, not the cloud storage map.
   */
  private static String formatProfile(ScriptRunnerContext ctx) {
    String profile = (String) ctx.getProperty("oci.profile.name");
    if (profile == null || profile.isBlank()) {
      return CommandMessages.getString("CSMISSING_PROFILE");
    }
    return CommandMessages.getString("CSPROFILE") + " " + profile;
  }

  private static String formatCredential(ScriptRunnerContext ctx) {
    String credential = (String) getCloudStorageProps(ctx, false).get("dbms.cloud.credential");
    if (credential == null || credential.isBlank()) {
      return CommandMessages.getString("CSMISSING_CREDENTIAL");
    }
    return CommandMessages.getString("CSCREDENTIAL") + " " + credential;
  }

  /**
   * Any other word throws IllegalArgumentException, which applyTransfer lets propagate.
   */
  private static String toInternalTransfer(String transfer) {
    if ("OCI".equalsIgnoreCase(transfer)) {
      return "transfer.oci";
    }
    if ("DBMS_CLOUD".equalsIgnoreCase(transfer)) {
      return "transfer.dbms_cloud";
    }
    throw new IllegalArgumentException("Unsupported transfer: " + transfer);
  }

  /**
   * Unknown stored values are shown unchanged.
   */
  private static String toExternalTransfer(String transfer) {
    if ("transfer.oci".equals(transfer)) {
      return "OCI";
    }
    if ("transfer.dbms_cloud".equals(transfer)) {
      return "DBMS_CLOUD";
    }
    return transfer;
  }

  /**
   * Prefers the cause's message, so a wrapped exception shows its inner text. It falls back to the
   * exception's own message and then to toString; a null argument gives "".
   */
  private static String bestMessage(Throwable t) {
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
}
