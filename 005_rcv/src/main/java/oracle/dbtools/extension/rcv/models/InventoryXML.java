/*
 * Locates the central inventory through the inventory_loc line of /etc/oraInst.loc, parses its
 * inventory.xml and sorts the HOME elements into one grid home and a list of other Oracle homes.
 * The public parseInventoryXml chains findInventoryXml into the path-taking overload, which can
 * also be called directly with another file. Results are read afterwards through getGridHome and
 * getOracleHomes.
 */
package oracle.dbtools.extension.rcv.models;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The central Oracle inventory (ContentsXML/inventory.xml under the inventory_loc named in
 * /etc/oraInst.loc): the Oracle homes installed on this host, the grid home being the one marked
 * CRS="true".
 */
public class InventoryXML {
    private static final String ORA_INST_LOC = "/etc/oraInst.loc";

    private final List<String> oracleHomes = new ArrayList<>();
    private String gridHome;

    private InventoryXML() {
    }

    public static InventoryXML parseInventoryXml() throws Exception {
        return parseInventoryXml(findInventoryXml());
    }

    static InventoryXML parseInventoryXml(Path inventoryXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this Xerces feature set, a document carrying a DOCTYPE declaration makes parse
        // throw instead of being read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(inventoryXml.toFile());
        InventoryXML inventory = new InventoryXML();
        NodeList homes = document.getElementsByTagName("HOME");
        for (int i = 0; i < homes.getLength(); i++) {
            Element home = (Element) homes.item(i);
            String location = home.getAttribute("LOC");
            // getAttribute returns an empty string for a missing attribute, so homes without LOC
            // are skipped; homes flagged REMOVED="T" in either case are skipped too.
            if (location.isEmpty() || "T".equalsIgnoreCase(home.getAttribute("REMOVED"))) {
                continue;
            }
            if ("true".equalsIgnoreCase(home.getAttribute("CRS"))) {
                // If several homes are marked CRS, the last one in document order is kept.
                inventory.gridHome = location;
            } else {
                inventory.oracleHomes.add(location);
            }
        }
        return inventory;
    }

    private static Path findInventoryXml() throws IOException {
        Path oraInstLoc = Paths.get(ORA_INST_LOC);
        if (!Files.exists(oraInstLoc)) {
            throw new IOException(ORA_INST_LOC + " not found");
        }
        for (String line : Files.readAllLines(oraInstLoc)) {
            String trimmed = line.trim();
            // The first inventory_loc line wins; for example, inventory_loc=/u01/app/oraInventory
            // gives /u01/app/oraInventory/ContentsXML/inventory.xml.
            if (trimmed.startsWith("inventory_loc=")) {
                String location = trimmed.substring("inventory_loc=".length()).trim();
                return Paths.get(location, "ContentsXML", "inventory.xml");
            }
        }
        throw new IOException("inventory_loc not set in " + ORA_INST_LOC + File.separator);
    }

    public Optional<String> getGridHome() {
        return Optional.ofNullable(gridHome);
    }

    /**
     * Returns a new array, in document order, on each call.
     */
    public String[] getOracleHomes() {
        return oracleHomes.toArray(new String[0]);
    }
}
