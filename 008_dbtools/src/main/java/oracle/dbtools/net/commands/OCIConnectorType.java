/*
 * Declares the OCI connector type for the connect command: its name, the flags it accepts, how it
 * validates a connection spec, and that it creates OCIConnector instances. An accepted spec is
 * copied into the URL property.
 */
package oracle.dbtools.net.commands;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagValue;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.AbstractConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NameProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ProxyProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ReplaceFlag;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.RestProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.SavePasswordFlag;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.URLProperty;

/**
 * ConnectorType - OCI Oracle DB Tools Service
 */
public class OCIConnectorType extends AbstractConnectorType {

    private final static String NAME = "OCI";

    public OCIConnectorType() {
        // The selector property is built from the type name. The added properties are REST mode,
        // proxy, replace, save name and save-password; OCIConnector reads the REST and proxy
        // values.
        super(createSelectorProperty(NAME, null));
        addProperty(RestProperty.REST);
        addProperty(ProxyProperty.PROXY);
        addProperty(ReplaceFlag.REPLACE);
        addProperty(NameProperty.SAVE);
        addProperty(SavePasswordFlag.SAVEPWD);
             
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void parseConnectionSpec(ParseConnectionSpecArgs args) {
        super.parseConnectionSpec(args);

        // Unless the selector flag was given, the spec must start with 'ocid1.', case-sensitively.
        // 'ocid1.databasetoolsconnection...' is accepted either way, while 'mydb' is rejected
        // without the flag and accepted with it, to be resolved later as a display name.
        boolean explicitOCI = FlagValue.PRESENT.equals(args.getPropertyValue(selector));
        if (!explicitOCI
                && !args.getConnectionSpec().startsWith("ocid1.")) {
            args.addError("OCI connection specification must start with 'ocid1.'");
        } else {
            args.setPropertyValue(URLProperty.URL, args.getConnectionSpec());
        }
    }

    @Override
    public OCIConnector createConnector(ConnectorArgs args) {
        return new OCIConnector(args);
    }
}
