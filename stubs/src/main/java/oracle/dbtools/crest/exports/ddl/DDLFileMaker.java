// Stand-in for the maker's modeling engine (oracle.dbtools.crest): makes the DDL script of a relational model.
package oracle.dbtools.crest.exports.ddl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.DataTypedObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Makes the DDL of the relational model of a storage (physical) design, for that design's RDBMS
 * site: CREATE TABLE with column types, defaults and domain checks, comments, primary and unique
 * keys, indexes, views and foreign keys, for the objects selected for DDL, then a summary.
 */
public class DDLFileMaker {
    private final Design design;
    private StorageDesign storageDesign;
    private String content = "";

    public DDLFileMaker(Design design) {
        this.design = design;
    }

    public void setStorageDesign(StorageDesign storageDesign) {
        this.storageDesign = storageDesign;
    }

    public String getContent() {
        return content;
    }

    public void generateDDLContent() {
        if (storageDesign == null) {
            throw new IllegalStateException("No storage design set");
        }
        RelationalDesign rd = storageDesign.getRelationalDesign();
        String rdbms = storageDesign.getRDBMSType().getName();
        Map<String, Boolean> opt = rd.getDDLOptions();
        int tables = 0, indexes = 0, alters = 0, views = 0, comments = 0, drops = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("-- DDL of relational model ").append(rd.getName()).append(" of design ").append(design.getName()).append('\n');
        sb.append("-- site: ").append(storageDesign.getSite().getName());
        if (!storageDesign.getSite().getName().equals(rdbms)) {
            sb.append(" (").append(rdbms).append(')');
        }
        sb.append("\n\n");

        List<Table> selTables = new ArrayList<>();
        for (Table t : rd.getTableSet()) {
            if (t.isDDLSelected()) {
                selTables.add(t);
            }
        }
        List<TableView> selViews = new ArrayList<>();
        if (opt.getOrDefault("views", true)) {
            for (TableView v : rd.getTableViewSet()) {
                if (v.isDDLSelected()) {
                    selViews.add(v);
                }
            }
        }

        if (opt.getOrDefault("dropStatements", false)) {
            for (int i = selViews.size() - 1; i >= 0; i--) {
                sb.append("DROP VIEW ").append(selViews.get(i).getName()).append(" \n;\n");
                drops++;
            }
            for (int i = selTables.size() - 1; i >= 0; i--) {
                sb.append("DROP TABLE ").append(selTables.get(i).getName()).append(" CASCADE CONSTRAINTS \n;\n");
                drops++;
            }
            sb.append('\n');
        }

        for (Table t : selTables) {
            sb.append("CREATE TABLE ").append(t.getName()).append(" \n    ( \n");
            int width = 0;
            for (Column c : t.getColumnSet()) {
                width = Math.max(width, c.getName().length());
            }
            int n = 0;
            for (Column c : t.getColumnSet()) {
                sb.append("     ").append(pad(c.getName(), width)).append(' ').append(type(c, rdbms));
                if (c.getDefaultValue() != null) {
                    sb.append(" DEFAULT ").append(c.getDefaultValue());
                }
                if (c.isMandatory()) {
                    sb.append(" NOT NULL");
                }
                Domain d = c.getDomain();
                String check = d == null ? null : d.getCheckCondition(c.getName());
                if (check != null) {
                    sb.append(" CHECK ( ").append(check).append(")");
                }
                sb.append(++n < t.getColumnSet().size() ? " , \n" : " \n");
            }
            sb.append("    ) \n");
            String ts = storageDesign.getTablespaceFor(t.getName());
            if (ts != null) {
                sb.append("    TABLESPACE ").append(ts).append(" \n");
            }
            sb.append(";\n\n");
            tables++;

            if (opt.getOrDefault("comments", true)) {
                if (t.getComment() != null) {
                    sb.append("COMMENT ON TABLE ").append(t.getName()).append(" IS ").append(quote(t.getComment())).append("\n;\n\n");
                    comments++;
                }
                for (Column c : t.getColumnSet()) {
                    if (c.getComment() != null) {
                        sb.append("COMMENT ON COLUMN ").append(t.getName()).append('.').append(c.getName()).append(" IS ")
                                .append(quote(c.getComment())).append("\n;\n\n");
                        comments++;
                    }
                }
            }
            if (opt.getOrDefault("indexes", true)) {
                for (Table.Index idx : t.getIndexes()) {
                    if (!idx.isUniqueKey()) {
                        sb.append("CREATE ").append(idx.isUnique() ? "UNIQUE " : "").append("INDEX ").append(idx.getName()).append(" ON ")
                                .append(t.getName()).append(" \n    ( \n");
                        for (int i = 0; i < idx.getColumns().size(); i++) {
                            sb.append("     ").append(idx.getColumns().get(i)).append(" ASC")
                                    .append(i + 1 < idx.getColumns().size() ? " , \n" : " \n");
                        }
                        sb.append("    ) \n;\n\n");
                        indexes++;
                    }
                }
            }
            List<DataTypedObject> pk = t.getPrimaryKeyElements();
            if (!pk.isEmpty()) {
                List<String> names = new ArrayList<>();
                pk.forEach(c -> names.add(c.getName()));
                sb.append("ALTER TABLE ").append(t.getName()).append(" \n    ADD CONSTRAINT ").append(t.getPrimaryKeyName())
                        .append(" PRIMARY KEY ( ").append(String.join(", ", names)).append(" ) ;\n\n");
                alters++;
            }
            for (Table.Index idx : t.getIndexes()) {
                if (idx.isUniqueKey()) {
                    sb.append("ALTER TABLE ").append(t.getName()).append(" \n    ADD CONSTRAINT ").append(idx.getName())
                            .append(" UNIQUE ( ").append(String.join(", ", idx.getColumns())).append(" ) ;\n\n");
                    alters++;
                }
            }
        }

        for (TableView v : selViews) {
            sb.append("CREATE OR REPLACE VIEW ").append(v.getName()).append(" AS\n")
                    .append(v.getSelectStatement() == null ? "SELECT NULL FROM DUAL" : v.getSelectStatement().trim()).append(" \n;\n\n");
            views++;
        }

        for (FKIndexAssociation fk : rd.getFKIndexAssociationSet()) {
            if (!(fk.getSourceObject() instanceof Table) || !(fk.getTargetObject() instanceof Table)
                    || !selTables.contains(fk.getSourceObject()) || !selTables.contains(fk.getTargetObject())) {
                continue;
            }
            sb.append("ALTER TABLE ").append(fk.getSourceObject().getName()).append(" \n    ADD CONSTRAINT ").append(fk.getName())
                    .append(" FOREIGN KEY \n    ( \n     ").append(String.join(" , \n     ", fk.getColumns())).append(" \n    ) \n")
                    .append("    REFERENCES ").append(fk.getTargetObject().getName()).append(" \n    ( \n     ")
                    .append(String.join(" , \n     ", fk.getReferencedColumns())).append(" \n    ) \n");
            if (fk.getDeleteRule() != null && !fk.getDeleteRule().equalsIgnoreCase("NO ACTION")) {
                sb.append("    ON DELETE ").append(fk.getDeleteRule().toUpperCase()).append(" \n");
            }
            sb.append(";\n\n");
            alters++;
        }

        sb.append("-- Summary\n");
        summary(sb, "CREATE TABLE", tables);
        summary(sb, "CREATE INDEX", indexes);
        summary(sb, "ALTER TABLE", alters);
        summary(sb, "CREATE VIEW", views);
        summary(sb, "COMMENT", comments);
        summary(sb, "DROP", drops);
        content = sb.toString();
    }

    private static String type(Column c, String rdbms) {
        return c.getNativeDataType() != null ? c.getNativeDataType() : c.getDatatypeString(rdbms);
    }

    private static void summary(StringBuilder sb, String what, int count) {
        sb.append("-- ").append(pad(what, 40)).append(count).append('\n');
    }

    private static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }
}
