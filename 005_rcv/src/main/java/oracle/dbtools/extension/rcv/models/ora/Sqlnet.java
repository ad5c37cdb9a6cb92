package oracle.dbtools.extension.rcv.models.ora;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.utils.Utils;

/**
 * sqlnet.ora view with helpers for TLS, the wallet and list-valued parameters.
 */
public class Sqlnet extends OraConfig {

    public Sqlnet() {
        super();
    }

    public Sqlnet(List<Node<String>> entries) {
        super(entries);
    }

    public static Sqlnet load(String file) {
        return new Sqlnet(OraConfig.getEntries(file));
    }

    /**
     * Get the absolute path for the system-wide sqlnet.ora file. Falls back to
     * TNS_ADMIN when the file is not present under the Oracle base home.
     * 
     * @return The path of the system-wide sqlnet.ora file.
     */
    public static Path getSqlnetOraPath() {
        // Only the Oracle base home and TNS_ADMIN locations are tried. If neither file exists, the
        // base-home path is returned anyway.
        Path sqlnetPath = Paths.get(Utils.getOracleBaseHome(), "network", "admin", "sqlnet.ora");
        
        if (!Files.exists(sqlnetPath)) {
            String tnsAdmin = System.getenv("TNS_ADMIN");
            if (tnsAdmin != null && Files.exists(Paths.get(tnsAdmin, "sqlnet.ora"))) {
                sqlnetPath = Paths.get(tnsAdmin, "sqlnet.ora");
            }
        }

        return sqlnetPath;
    }

    /**
     * Appends a value to the parenthesized value list of the parameter. If the
     * parameter does not exist, it is added with the value as its only list item.
     * 
     * @param parameter Parameter name
     * @param value     Value to be added to the existing list
     */
    public void appendValueToParameterList(String parameter, String value) {
        Optional<Node<String>> entryOptional = super.getNode(parameter);
        boolean update = false;
        String newValue = "";

        if (entryOptional.isEmpty()) {
            update = true;
            newValue = "(" + value + ")";
        } else {
            Node<String> entry = entryOptional.get();
            String currentValue = toString(entry, 0);
            // Picks up the innermost text in parentheses at the end of the printed entry. For
            // example "X = (BEQ)" gives "BEQ".
            Pattern p = Pattern.compile("[\\(]+\\s*([^()\\s][^()]*?)\\s*[\\)]+$");
            Matcher m = p.matcher(currentValue);
            String existing = null;
            if (m.find()) {
                // Parameter already has at least one value enclosed in parentheses.
                existing = m.group(1);
            } else if (!entry.getChildren().isEmpty()) {
                // Parameter has a single value that is not enclosed in parentheses.
                existing = toString(entry.getChildren().get(0), 0).trim();
            }
            if (existing != null && !existing.contains(value)) {
                update = true;
                newValue = "(" + existing + "," + value + ")";
            }
        }

        if (update) {
            updateParameter(parameter, newValue);
        }
    }

    public void removeValueFromParameterList(String parameter, String value) {
        Optional<Node<String>> entryOptional = super.getNode(parameter);
        if (entryOptional.isPresent()) {
            Node<String> entry = entryOptional.get();
            if (!entry.getChildren().isEmpty()) {
                String currentValue = toString(entry.getChildren().get(0), 0);
                // Strips the outer parentheses and splits on commas. For example "(BEQ,TCPS)"
                // gives ["BEQ","TCPS"]. Matching ignores case.
                String[] valueArr = currentValue.replaceAll("^\\(|\\)$", "").split(",\\s*", 0);
                String[] newValueArr = Arrays.stream(valueArr)
                        .filter(val -> !val.equalsIgnoreCase(value))
                        .toArray(String[]::new);

                if (valueArr.length != newValueArr.length) {
                    // Something was removed from the array.
                    if (newValueArr.length == 0) {
                        // Removing the last item removes the whole parameter instead of leaving
                        // "()".
                        super.removeParameter(parameter);
                    } else {
                        updateParameter(parameter, "(" + String.join(", ", newValueArr) + ")");
                    }
                }
            } else {
                super.removeParameter(parameter);
            }
        }
    }

    /**
     * Update the entry found by getNode, or add a new one if none is found.
     * 
     * @param parameter Parameter (or key) for the config node entry to be updated
     * @param value     Value to be put as the child of the config node's entry.
     *
     * @return Updated/newly added node
     */
    @Override
    public synchronized Node<String> updateParameter(String parameter, String value) {
        Optional<Node<String>> nodeOptional = getNode(parameter);
        Node<String> node;

        if (nodeOptional.isEmpty()) {
            node = new Node<>(parameter);
            super.getEntries().add(node);
        } else {
            node = nodeOptional.get();
        }

        if (!value.isEmpty()) {
            value = value.replaceAll("[\\n\\s]", "");
            Pattern p = Pattern.compile("^\\([^()]*\\)$");
            Matcher m = p.matcher(value);
            // Unlike the base method, a flat list such as "(BEQ,TCPS)" is kept as one leaf. This
            // is the form that appendValueToParameterList reads back.
            if (value.charAt(0) != '(' || m.matches()) {
                // Regular value entry
                node.setChildren(List.of(new Node<>(value)));
            } else {
                List<Node<String>> nodeChildren = new ArrayList<>();
                Node<String> newEntry = parseLine(node.getValue() + "=" + value);
                if (newEntry != null) {
                    node.setChildren(newEntry.getChildren());
                }
            }
        }

        return node;
    }

    /**
     * Adds the required parameters to make the sqlnet.ora support TLS.
     * 
     * @param tls True: adds TLS support, False: removes TLS support
     */
    public void setTls(boolean tls) {
        final String AUTH_SERVICES = "SQLNET.AUTHENTICATION_SERVICES";
        final Map<String, String> tlsParams = Map.of(
                "SSL_VERSION", "1.2",
                "SSL_CLIENT_AUTHENTICATION", "FALSE");

        if (tls) {
            // Enabling TLS keeps BEQ so that local bequeath connections still authenticate.
            // Disabling TLS removes only TCPS.
            updateParameter("SSL_VERSION", "1.2");
            updateParameter("SSL_CLIENT_AUTHENTICATION", "FALSE");
            appendValueToParameterList("SQLNET.AUTHENTICATION_SERVICES", "BEQ");
            appendValueToParameterList("SQLNET.AUTHENTICATION_SERVICES", "TCPS");
        } else {
            super.removeParameter("SSL_VERSION");
            super.removeParameter("SSL_CLIENT_AUTHENTICATION");
            removeValueFromParameterList("SQLNET.AUTHENTICATION_SERVICES", "TCPS");
        }
    }

    /**
     * Updates the wallet location to the given path.
     * @param walletLocation The absolute path of the wallet.
     */
    public void updateWallet(String walletLocation) {
        updateParameter("SQLNET.WALLET_OVERRIDE", "true");
        // Wallet path whitespace is stripped by updateParameter, so the path must not contain
        // spaces.
        updateParameter("WALLET_LOCATION", "(SOURCE=(METHOD=FILE)(METHOD_DATA=(DIRECTORY=" + walletLocation + ")))");
    }
}
