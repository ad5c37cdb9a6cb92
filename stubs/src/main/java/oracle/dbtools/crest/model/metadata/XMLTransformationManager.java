// Stand-in for the maker's modeling engine (oracle.dbtools.crest): reads a design and its models from the design file.
package oracle.dbtools.crest.model.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DataTypedObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.ObjectSet;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;

/**
 * Reads designs. A design file is one JSON document (gzipped when the design is compressed, i.e.
 * its file ends in .dmdz):
 *
 * <pre>
 * { "name": "shop", "id": "optional ID",
 *   "sites":   [ {"name": "Production", "type": "Oracle Database 19c"} ],
 *   "domains": [ {"name": "STATUS", "type": "VARCHAR", "size": 10, "values": ["NEW","PAID"], "comment": "..."},
 *                {"name": "QTY", "type": "NUMERIC", "precision": 6, "min": "1", "max": "999"} ],
 *   "logical": { "name": "Logical",
 *     "entities":    [ {"name": "Customer", "comment": "...", "attributes": [ ELEMENT ... ]} ],
 *     "entityViews": [ {"name": "...", "select": "...", "attributes": [ ELEMENT ... ]} ],
 *     "relations":   [ {"name": "places", "source": "Customer", "target": "Order", "cardinality": "1:N",
 *                       "sourceOptional": false, "targetOptional": true} ],
 *     "subtypes":    [ {"child": "...", "parent": "..."} ],
 *     "subviews":    [ {"name": "...", "id": "...", "objects": ["Customer"]} ] },
 *   "relational": [ { "name": "Shop", "site": "Oracle Database 21c",
 *     "tables": [ {"name": "CUSTOMERS", "comment": "...", "generate": true, "primaryKeyName": "CUSTOMERS_PK",
 *                  "columns": [ ELEMENT ... ],
 *                  "uniqueKeys": [ {"name": "...", "columns": ["EMAIL"]} ],
 *                  "indexes":    [ {"name": "...", "columns": ["..."], "unique": false} ]} ],
 *     "views":  [ {"name": "...", "select": "...", "columns": [ ELEMENT ... ]} ],
 *     "foreignKeys": [ {"name": "ORDERS_CUSTOMERS_FK", "table": "ORDERS", "columns": ["CUSTOMER_ID"],
 *                       "references": "CUSTOMERS", "referencedColumns": ["ID"], "deleteRule": "CASCADE"} ],
 *     "subtypes": [...], "subviews": [...] } ] }
 * ELEMENT: {"name": "ID", "type": "NUMERIC", "size": 20, "precision": 10, "scale": 0, "domain": "STATUS",
 *           "mandatory": true, "primaryKey": true, "default": "0", "comment": "..."}
 * </pre>
 *
 * Every object may carry an "id"; without one it gets an ID derived from its name. A relational
 * model's physical model for a site is the optional file named by
 * {@link RelationalDesign#getStorageDesign(RDBMSSite)}: {"tablespace": "USERS", "tables": {"ORDERS": "DATA"}}.
 */
public class XMLTransformationManager {
    private static final XMLTransformationManager INSTANCE = new XMLTransformationManager();
    private final ObjectMapper mapper = new ObjectMapper();

    public static XMLTransformationManager getInstance() {
        return INSTANCE;
    }

    /** Reads the design file: the design's name, sites and the list of its models (not yet opened). */
    public void openDesign(Design design, File file) throws IOException {
        JsonNode root;
        try (InputStream in = design.isCompressedDesign() ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file)) {
            root = mapper.readTree(in);
        }
        if (root == null || !root.isObject()) {
            throw new IOException(file.getPath() + " is not a design (a JSON object was expected)");
        }
        design.setSource(root);
        if (root.hasNonNull("name")) {
            design.setName(root.get("name").asText());
        }
        if (root.hasNonNull("id")) {
            design.setObjectID(root.get("id").asText());
        }
        for (JsonNode s : root.path("sites")) {
            RDBMSSite type = design.getRDBMSSiteSet().getByName(s.path("type").asText(Design.DEFAULT_RDBMS_TYPE));
            if (type == null) {
                throw new IOException("Unknown RDBMS type of site " + s.path("name").asText() + ": " + s.path("type").asText());
            }
            design.getRDBMSSiteSet().add(new RDBMSSite(text(s, "name"), type));
        }
        JsonNode logical = root.path("logical");
        LogicalDesign ld = design.getLogicalDesign();
        ld.setSource(logical);
        if (logical.hasNonNull("name")) {
            ld.setName(logical.get("name").asText());
        }
        common(logical, ld);
        for (JsonNode r : root.path("relational")) {
            RelationalDesign rd = new RelationalDesign(design, text(r, "name"));
            common(r, rd);
            rd.setSource(r);
            if (r.hasNonNull("site")) {
                RDBMSSite site = design.getRDBMSSiteSet().getByName(r.get("site").asText());
                if (site == null) {
                    throw new IOException("Unknown site of relational model " + rd.getName() + ": " + r.get("site").asText());
                }
                rd.setSelectedRDBMSSite(site);
            }
            design.getRelationalDesigns().add(rd);
        }
    }

    /** Reads the design's domains. */
    public void loadDomains(Design design) {
        JsonNode root = design.getSource();
        if (root != null) {
            readDomains(root.path("domains"), design);
        }
    }

    /** Adds the domains of a JSON array to the design. */
    public void readDomains(JsonNode domains, Design design) {
        for (JsonNode d : domains) {
            Domain domain = new Domain(text(d, "name"));
            common(d, domain);
            domain.setLogicalType(d.path("type").asText(null));
            domain.setSize(integer(d, "size"));
            domain.setPrecision(integer(d, "precision"));
            domain.setScale(integer(d, "scale"));
            for (JsonNode v : d.path("values")) {
                domain.getValues().add(v.asText());
            }
            domain.setMinValue(d.path("min").asText(null));
            domain.setMaxValue(d.path("max").asText(null));
            design.getDomainSet().add(domain);
        }
    }

    /** Opens a model: reads its objects from its part of the design file. */
    public void openDesignPart(DesignPart part) throws IOException {
        if (part.isOpen()) {
            return;
        }
        JsonNode src = part.getSource();
        if (part instanceof LogicalDesign && src != null) {
            LogicalDesign ld = (LogicalDesign) part;
            for (JsonNode e : src.path("entities")) {
                Entity entity = new Entity(text(e, "name"));
                container(e, entity, ld, "attributes", entity.getAttributeSet());
                ld.getEntitySet().add(entity);
            }
            for (JsonNode e : src.path("entityViews")) {
                EntityView ev = new EntityView(text(e, "name"));
                container(e, ev, ld, "attributes", ev.getElements());
                ld.getEntityViewSet().add(ev);
            }
            for (JsonNode r : src.path("relations")) {
                Relation rel = new Relation(text(r, "name"));
                common(r, rel);
                rel.setOwner(ld);
                rel.setSourceObject(find(ld.getEntitySet(), r, "source"));
                rel.setTargetObject(find(ld.getEntitySet(), r, "target"));
                rel.setCardinality(r.path("cardinality").asText("1:N"));
                rel.setSourceOptional(r.path("sourceOptional").asBoolean(false));
                rel.setTargetOptional(r.path("targetOptional").asBoolean(true));
                ld.getRelationSet().add(rel);
            }
            subtypes(src, ld, ld.getEntitySet());
            subviews(src, ld);
        } else if (part instanceof RelationalDesign && src != null) {
            RelationalDesign rd = (RelationalDesign) part;
            for (JsonNode t : src.path("tables")) {
                Table table = new Table(text(t, "name"));
                container(t, table, rd, "columns", table.getColumnSet());
                for (JsonNode u : t.path("uniqueKeys")) {
                    table.getIndexes().add(new Table.Index(text(u, "name"), names(u.path("columns")), true, true));
                }
                for (JsonNode i : t.path("indexes")) {
                    table.getIndexes().add(new Table.Index(text(i, "name"), names(i.path("columns")), i.path("unique").asBoolean(false), false));
                }
                rd.getTableSet().add(table);
            }
            for (JsonNode v : src.path("views")) {
                TableView view = new TableView(text(v, "name"));
                container(v, view, rd, "columns", view.getColumnSet());
                rd.getTableViewSet().add(view);
            }
            ObjectSet<FKContainer> all = new ObjectSet<>();
            rd.getTableSet().forEach(all::add);
            rd.getTableViewSet().forEach(all::add);
            for (JsonNode f : src.path("foreignKeys")) {
                FKIndexAssociation fk = new FKIndexAssociation(text(f, "name"));
                common(f, fk);
                fk.setOwner(rd);
                fk.setSourceObject(find(all, f, "table"));
                fk.setTargetObject(find(all, f, "references"));
                fk.getColumns().addAll(names(f.path("columns")));
                fk.setReferencedColumns(names(f.path("referencedColumns")));
                fk.setDeleteRule(f.path("deleteRule").asText(null));
                rd.getFKIndexAssociationSet().add(fk);
            }
            subtypes(src, rd, all);
            subviews(src, rd);
        }
        part.setOpen(true);
    }

    /** Reads the physical model's file: the default tablespace and those of single tables. */
    public void openPhysicalModel(StorageDesign storageDesign) throws IOException {
        JsonNode root = mapper.readTree(new File(storageDesign.getStorageName()));
        storageDesign.setDefaultTablespace(root.path("tablespace").asText(null));
        root.path("tables").fields().forEachRemaining(e -> storageDesign.getTablespaces().put(e.getKey().toUpperCase(), e.getValue().asText()));
    }

    /** Places the boxes of the model's main diagram (rows of up to three). */
    public void loadMainDPV(DesignPart part) {
        DiagramToSVG.layout(part.getMainView());
    }

    private void container(JsonNode node, ContainerWithKeyObject c, DesignPart owner, String elementsKey, ObjectSet<? extends DataTypedObject> elements) throws IOException {
        common(node, c);
        c.setOwner(owner);
        c.setGenerateInDDL(node.path("generate").asBoolean(true));
        c.setSelectStatement(node.path("select").asText(null));
        if (node.hasNonNull("primaryKeyName")) {
            c.setPrimaryKeyName(node.get("primaryKeyName").asText());
        }
        @SuppressWarnings("unchecked")
        ObjectSet<DataTypedObject> set = (ObjectSet<DataTypedObject>) elements;
        for (JsonNode e : node.path(elementsKey)) {
            DataTypedObject el = c instanceof FKContainer ? new Column(text(e, "name")) : new DataTypedObject(text(e, "name"));
            common(e, el);
            el.setOwner(owner);
            el.setLogicalType(e.path("type").asText(null));
            el.setDomainName(e.path("domain").asText(null));
            el.setSize(integer(e, "size"));
            el.setPrecision(integer(e, "precision"));
            el.setScale(integer(e, "scale"));
            el.setMandatory(e.path("mandatory").asBoolean(false) || e.path("primaryKey").asBoolean(false));
            el.setPrimaryKey(e.path("primaryKey").asBoolean(false));
            el.setDefaultValue(e.path("default").asText(null));
            set.add(el);
        }
    }

    private void subtypes(JsonNode src, DesignPart part, ObjectSet<? extends DesignObject> containers) throws IOException {
        for (JsonNode s : src.path("subtypes")) {
            DesignObject child = find(containers, s, "child");
            DesignObject parent = find(containers, s, "parent");
            TypeSubstitution ts = new TypeSubstitution(child.getName() + " is " + parent.getName(), child, parent);
            ts.setOwner(part);
            part.getTypeSubstitutionSet().add(ts);
        }
    }

    private void subviews(JsonNode src, DesignPart part) throws IOException {
        for (JsonNode s : src.path("subviews")) {
            DesignPartView view = part instanceof LogicalDesign ? new oracle.dbtools.crest.swingui.logical.DPVLogical((LogicalDesign) part)
                    : new oracle.dbtools.crest.swingui.relational.DPVRelational((RelationalDesign) part);
            for (JsonNode o : s.path("objects")) {
                DesignObject obj = byName(part, o.asText());
                if (obj == null) {
                    throw new IOException("Subview " + s.path("name").asText() + ": no object " + o.asText());
                }
                view.createTopViewFor(obj);
            }
            DiagramToSVG.layout(view);
            DesignPartViewPlaceHolder ph = new DesignPartViewPlaceHolder(text(s, "name"), view);
            common(s, ph);
            ph.setOwner(part);
            part.getDesignSubviews().add(ph);
        }
    }

    private static DesignObject byName(DesignPart part, String name) {
        if (part instanceof LogicalDesign) {
            LogicalDesign ld = (LogicalDesign) part;
            DesignObject o = ld.getEntitySet().getByName(name);
            return o != null ? o : ld.getEntityViewSet().getByName(name);
        }
        RelationalDesign rd = (RelationalDesign) part;
        DesignObject o = rd.getTableSet().getByName(name);
        return o != null ? o : rd.getTableViewSet().getByName(name);
    }

    private static <T> T find(ObjectSet<T> set, JsonNode node, String key) throws IOException {
        String name = node.path(key).asText(null);
        T found = set.getByName(name);
        if (found == null) {
            throw new IOException("\"" + node.path("name").asText(key) + "\": no object named " + name + " for " + key);
        }
        return found;
    }

    private static void common(JsonNode node, DesignObject obj) {
        if (node.hasNonNull("id")) {
            obj.setObjectID(node.get("id").asText());
        }
        if (node.hasNonNull("comment")) {
            obj.setComment(node.get("comment").asText());
        }
    }

    private static String text(JsonNode node, String key) {
        return node.path(key).asText(null);
    }

    private static Integer integer(JsonNode node, String key) {
        return node.hasNonNull(key) ? Integer.valueOf(node.get(key).asInt()) : null;
    }

    private static List<String> names(JsonNode array) {
        List<String> list = new ArrayList<>();
        for (JsonNode n : array) {
            list.add(n.asText());
        }
        return list;
    }
}
