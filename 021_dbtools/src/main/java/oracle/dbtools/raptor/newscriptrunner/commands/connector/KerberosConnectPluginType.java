/*
 * Connect plugin type for Kerberos, selected by KERBEROS or KER, that carries the credential-cache
 * and configuration properties and turns parsed connector arguments into a KerberosConnectPlugin.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;

public class KerberosConnectPluginType extends AuthenticationPluginType {
    
    public static final String NAME = "KERBEROS";
    
    private static final String SHORT_NAME = "KER";
    
    public KerberosConnectPluginType() {
        // Non-mandatory selector first, then the two Kerberos properties in this order.
        super(createSelectorProperty(NAME, SHORT_NAME, false));
        addProperty(Krb5CCNameProperty.KRB5CCNAME);
        addProperty(Krb5ConfigProperty.KRB5_CONFIG);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public ConnectPlugin createConnectAddin(ConnectorArgs args) {
        return new KerberosConnectPlugin(args);
    }

}
