/*
 * Manages the LDAP connection setting. The transformer trims input, rejects blank values and turns
 * any casing of default into Default; applyLDAPConSetting stores the value as the
 * script.runner.ldapcon property on the script runner context, and formatShowValue renders it
 * through a bundle message.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

final class LDAPConSetting {

    static final String DEFAULT = "Default";

    private LDAPConSetting() {
    }

    static boolean applyLDAPConSetting(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        // Null is treated as Default, and Default in any case is stored as a null property, so the
        // default leaves the property unset rather than holding the word itself.
        String ldapCon = value == null ? DEFAULT : String.valueOf(value);
        settingsContext.getScriptRunnerContext().putProperty("script.runner.ldapcon",
                DEFAULT.equalsIgnoreCase(ldapCon) ? null : ldapCon);
        return true;
    }

    static String formatShowValue(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        String ldapCon = value == null ? DEFAULT : String.valueOf(value);
        return MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LDAPCON"),
                DEFAULT.equalsIgnoreCase(ldapCon) ? DEFAULT : ldapCon);
    }

    static final class LDAPConTransformer implements Transformer<String, String> {

        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            if (rawValue == null || rawValue.isBlank()) {
                if (context != null) {
                    // This error text is a literal rather than a bundle message, and a null
                    // context means nothing is recorded.
                    context.addError("LDAPCON requires a value");
                }
                return null;
            }
            String value = rawValue.trim();
            if (DEFAULT.equalsIgnoreCase(value)) {
                return DEFAULT;
            }
            return value;
        }

        @Override
        public String getFormat(Locale locale) {
            // Usage hint giving the accepted forms: an LDAP JDBC URL template with an entry
            // placeholder, or the word default.
            return "jdbc:oracle:thin:@ldap://ldap.acme.com:7777/cn=TNSnames,cn=OracleContext,dc=acme,dc=com/#ENTRY#|default";
        }

        @Override
        public String toString(String transformedValue) {
            return transformedValue;
        }
    }
}
