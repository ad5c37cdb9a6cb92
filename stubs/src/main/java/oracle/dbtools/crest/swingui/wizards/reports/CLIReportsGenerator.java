// Stand-in for the maker's modeling engine (oracle.dbtools.crest): writes the HTML reports of a model.
package oracle.dbtools.crest.swingui.wizards.reports;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DataTypedObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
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
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;

/**
 * Writes one HTML report of a model: a header (caption, company, date), the contents, the
 * diagram and the subviews, then a section per object with the sections its template asks for.
 *
 * Parameters read: reportCaption, cssFiles (space-separated), report_template
 * (StandardReportTemplate) or custom_report_template (CustomReportTemplate), subviews
 * (DesignPartViewPlaceHolder -> objects).
 */
public class CLIReportsGenerator {
    private static final String EXPANDED = "<img src=\"img/discloseexpanded_ena.png\" alt=\"\"/> ";

    /**
     * @param clazz       the class of objects reported (Label for mixed lists, Domain for domains)
     * @param model       the model the objects belong to
     * @param objects     the objects (search results with a custom template); null for all domains
     * @param params      the report parameters
     * @param out         where the HTML goes (left open)
     * @param dpv         the diagram to draw; null for none
     * @param showDiagram whether to draw the diagram
     */
    public void createReport(Class<?> clazz, DesignPart model, List<?> objects, Map<String, Object> params, OutputStream out,
            DesignPartView dpv, boolean showDiagram) throws IOException {
        Design design = model.getDesign();
        List<Object> list = new ArrayList<>();
        if (objects != null) {
            list.addAll(objects);
        } else if (clazz == Domain.class) {
            design.getDomainSet().addAllElementsTo(list);
        }
        String caption = String.valueOf(params.getOrDefault("reportCaption", model.getName()));
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\"/>\n<title>").append(esc(caption)).append("</title>\n");
        Object css = params.get("cssFiles");
        if (css != null) {
            for (String f : css.toString().trim().split("\\s+")) {
                if (!f.isEmpty()) {
                    html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(esc(f)).append("\"/>\n");
                }
            }
        }
        html.append("</head>\n<body>\n<div class=\"header\">\n<h1>").append(esc(caption)).append("</h1>\n");
        String company = design.getSettings().getReportsCompanyName();
        if (company != null && !company.isEmpty()) {
            html.append("<p class=\"company\">").append(esc(company)).append("</p>\n");
        }
        html.append("<p class=\"date\">Created ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
                .append("</p>\n</div>\n");

        html.append("<div class=\"toc\">\n<h2>Contents</h2>\n<ul class=\"tree\">\n");
        for (Object o : list) {
            DesignObject d = unwrap(o);
            if (d != null) {
                html.append("<li><a href=\"#").append(DiagramToSVG.getNumID(d)).append("\">").append(esc(kind(d))).append(' ')
                        .append(esc(d.getName())).append("</a></li>\n");
            }
        }
        html.append("</ul>\n</div>\n");

        if (showDiagram && dpv != null) {
            html.append("<div class=\"diagram\">\n<h2>").append(EXPANDED).append("Diagram</h2>\n").append(DiagramToSVG.toSVG(dpv)).append("</div>\n");
        }
        Object subviews = params.get("subviews");
        if (subviews instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) subviews).entrySet()) {
                if (e.getKey() instanceof DesignPartViewPlaceHolder) {
                    DesignPartViewPlaceHolder ph = (DesignPartViewPlaceHolder) e.getKey();
                    html.append("<div class=\"subview\">\n<h2>").append(EXPANDED).append("Subview ").append(esc(ph.getName())).append("</h2>\n");
                    html.append(DiagramToSVG.toSVG(ph.getDesignPartView())).append("<ul>\n");
                    for (Object o : (Collection<?>) e.getValue()) {
                        html.append("<li>").append(esc(String.valueOf(o))).append("</li>\n");
                    }
                    html.append("</ul>\n</div>\n");
                }
            }
        }

        Object custom = params.get("custom_report_template");
        if (custom instanceof CustomReportTemplate) {
            SearchResultsReports.write(html, (CustomReportTemplate) custom, list);
        } else {
            Object t = params.get("report_template");
            StandardReportTemplate srt = t instanceof StandardReportTemplate ? (StandardReportTemplate) t : new StandardReportTemplate(" ", null, "0", true);
            for (Object o : list) {
                DesignObject d = unwrap(o);
                if (d instanceof Domain) {
                    domain(html, (Domain) d, design, srt);
                } else if (d instanceof Entity || d instanceof EntityView) {
                    entity(html, (ContainerWithKeyObject) d, srt);
                } else if (d instanceof FKContainer) {
                    table(html, (FKContainer) d, srt, design);
                }
            }
        }
        html.append("</body>\n</html>\n");
        out.write(html.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static DesignObject unwrap(Object o) {
        if (o instanceof oracle.dbtools.crest.swingui.search.SearchResultObject) {
            o = ((oracle.dbtools.crest.swingui.search.SearchResultObject) o).getObject();
        }
        return o instanceof DesignObject ? (DesignObject) o : null;
    }

    private static String kind(DesignObject d) {
        if (d instanceof Table) {
            return "Table";
        }
        if (d instanceof TableView) {
            return "View";
        }
        if (d instanceof EntityView) {
            return "Entity View";
        }
        return d.getClass().getSimpleName();
    }

    private static void start(StringBuilder html, DesignObject d, StandardReportTemplate srt) {
        html.append("<div class=\"object\" id=\"").append(DiagramToSVG.getNumID(d)).append("\">\n<h2>").append(EXPANDED)
                .append(esc(kind(d))).append(' ').append(esc(d.getName())).append("</h2>\n");
        if (srt.isUse("DescriptionInfo") && d.getComment() != null) {
            html.append("<p class=\"comment\">").append(esc(d.getComment())).append("</p>\n");
        }
    }

    private static void table(StringBuilder html, FKContainer t, StandardReportTemplate srt, Design design) {
        start(html, t, srt);
        RelationalDesign rd = (RelationalDesign) t.getOwner();
        String rdbms = rd.getSelectedRDBMSSite() == null ? null : rd.getSelectedRDBMSSite().getRDBMSType().getName();
        List<FKIndexAssociation> referringTo = new ArrayList<>();
        List<FKIndexAssociation> referredFrom = new ArrayList<>();
        for (FKIndexAssociation fk : rd.getFKIndexAssociationSet()) {
            if (fk.getSourceObject() == t) {
                referringTo.add(fk);
            }
            if (fk.getTargetObject() == t) {
                referredFrom.add(fk);
            }
        }
        if (srt.isUse("QuantitativeInfo")) {
            html.append("<p class=\"quantity\">Columns: ").append(t.getColumnSet().size());
            if (t instanceof Table) {
                html.append(", indexes: ").append(((Table) t).getIndexes().size()).append(", foreign keys: ").append(referringTo.size());
            }
            html.append("</p>\n");
        }
        if (t instanceof TableView && t.getSelectStatement() != null && design.getSettings().isIncludeSelectStatementInViewReport()) {
            html.append("<h3>Select</h3>\n<pre>").append(esc(t.getSelectStatement())).append("</pre>\n");
        }
        if (srt.isUse("TableColumns")) {
            boolean comments = srt.isUse("TableColumnsComments");
            List<String[]> rows = new ArrayList<>();
            for (Column c : t.getColumnSet()) {
                boolean fk = false;
                for (FKIndexAssociation a : referringTo) {
                    fk |= a.getColumns().stream().anyMatch(n -> n.equalsIgnoreCase(c.getName()));
                }
                String type = c.getNativeDataType() != null ? c.getNativeDataType() : c.getDatatypeString(rdbms);
                rows.add(row(comments, c.getName(), c.isPrimaryKey() ? "P" : "", fk ? "F" : "", c.isMandatory() ? "Y" : "", type,
                        c.getDomainName() == null ? "" : c.getDomainName(), c.getComment()));
            }
            grid(html, "Columns", row(comments, "Column Name", "PK", "FK", "M", "Data Type", "Domain", "Comment"), rows);
        }
        if (srt.isUse("TableConstraints")) {
            List<String[]> rows = new ArrayList<>();
            List<String> pk = names(t.getPrimaryKeyElements());
            if (!pk.isEmpty()) {
                rows.add(new String[] { t.getPrimaryKeyName(), "Primary Key", String.join(", ", pk) });
            }
            if (t instanceof Table) {
                for (Table.Index i : ((Table) t).getIndexes()) {
                    if (i.isUniqueKey()) {
                        rows.add(new String[] { i.getName(), "Unique Key", String.join(", ", i.getColumns()) });
                    }
                }
            }
            checks(t, rows);
            grid(html, "Constraints", new String[] { "Name", "Type", "Columns / Condition" }, rows);
        }
        if (srt.isUse("TableIndexes") && t instanceof Table) {
            List<String[]> rows = new ArrayList<>();
            for (Table.Index i : ((Table) t).getIndexes()) {
                rows.add(new String[] { i.getName(), i.isUniqueKey() ? "Unique Key" : i.isUnique() ? "Unique" : "Non Unique",
                        String.join(", ", i.getColumns()) });
            }
            grid(html, "Indexes", new String[] { "Index Name", "Type", "Columns" }, rows);
        }
        if (srt.isUse("TableFKReferringTo")) {
            List<String[]> rows = new ArrayList<>();
            for (FKIndexAssociation fk : referringTo) {
                rows.add(new String[] { fk.getName(), fk.getTargetObject().getName(), String.join(", ", fk.getColumns()),
                        String.join(", ", fk.getReferencedColumns()), fk.getDeleteRule() == null ? "NO ACTION" : fk.getDeleteRule() });
            }
            grid(html, "Foreign Keys Referring To", new String[] { "FK Name", "Referring To", "Columns", "Referenced Columns", "On Delete" }, rows);
        }
        if (srt.isUse("TableFKReferredFrom")) {
            List<String[]> rows = new ArrayList<>();
            for (FKIndexAssociation fk : referredFrom) {
                rows.add(new String[] { fk.getName(), fk.getSourceObject().getName(), String.join(", ", fk.getColumns()) });
            }
            grid(html, "Foreign Keys Referred From", new String[] { "FK Name", "Referred From", "Columns" }, rows);
        }
        html.append("</div>\n");
    }

    private static void entity(StringBuilder html, ContainerWithKeyObject e, StandardReportTemplate srt) {
        start(html, e, srt);
        LogicalDesign ld = (LogicalDesign) e.getOwner();
        List<Relation> relations = new ArrayList<>();
        for (Relation r : ld.getRelationSet()) {
            if (r.getSourceObject() == e || r.getTargetObject() == e) {
                relations.add(r);
            }
        }
        if (srt.isUse("QuantitativeInfo")) {
            html.append("<p class=\"quantity\">Attributes: ").append(e.getElements().size()).append(", relations: ").append(relations.size())
                    .append("</p>\n");
        }
        if (e instanceof EntityView && e.getSelectStatement() != null && ld.getDesign().getSettings().isIncludeSelectStatementInViewReport()) {
            html.append("<h3>Select</h3>\n<pre>").append(esc(e.getSelectStatement())).append("</pre>\n");
        }
        if (srt.isUse("EntityAttributes")) {
            boolean comments = srt.isUse("EntityAttributesComments");
            List<String[]> rows = new ArrayList<>();
            for (DataTypedObject a : e.getElements()) {
                rows.add(row(comments, a.getName(), a.isPrimaryKey() ? "P" : "", a.isMandatory() ? "Y" : "",
                        a.getDomain() != null ? a.getDomain().getLogicalTypeString() : a.getTypeDescription(),
                        a.getDomainName() == null ? "" : a.getDomainName(), a.getComment()));
            }
            grid(html, "Attributes", row(comments, "Attribute Name", "PK", "M", "Data Type", "Domain", "Comment"), rows);
        }
        if (srt.isUse("EntityIdentifiers")) {
            List<String[]> rows = new ArrayList<>();
            List<String> pk = names(e.getPrimaryKeyElements());
            if (!pk.isEmpty()) {
                rows.add(new String[] { e.getPrimaryKeyName(), "Primary", String.join(", ", pk) });
            }
            grid(html, "Identifiers", new String[] { "Name", "Type", "Attributes" }, rows);
        }
        if (srt.isUse("EntityConstraints")) {
            List<String[]> rows = new ArrayList<>();
            checks(e, rows);
            grid(html, "Constraints", new String[] { "Name", "Type", "Condition" }, rows);
        }
        if (srt.isUse("EntityRelationships")) {
            List<String[]> rows = new ArrayList<>();
            for (Relation r : relations) {
                boolean source = r.getSourceObject() == e;
                DesignObject other = source ? r.getTargetObject() : r.getSourceObject();
                rows.add(new String[] { r.getName(), other.getName(), source ? r.getCardinality() : reverse(r.getCardinality()),
                        (source ? r.isSourceOptional() : r.isTargetOptional()) ? "Y" : "N" });
            }
            grid(html, "Relationships", new String[] { "Relation", "Related Entity", "Cardinality", "Optional" }, rows);
        }
        html.append("</div>\n");
    }

    private static void domain(StringBuilder html, Domain d, Design design, StandardReportTemplate srt) {
        start(html, d, srt);
        html.append("<table class=\"props\">\n<tr><th>Logical Type</th><td>")
                .append(esc(d.getLogicalTypeString()))
                .append("</td></tr>\n<tr><th>Native Type (").append(esc(Design.DEFAULT_RDBMS_TYPE)).append(")</th><td>")
                .append(esc(d.getDatatypeString(Design.DEFAULT_RDBMS_TYPE, design))).append("</td></tr>\n</table>\n");
        if (srt.isUse("DomainConstraints")) {
            List<String[]> rows = new ArrayList<>();
            if (!d.getValues().isEmpty()) {
                rows.add(new String[] { "List of values", String.join(", ", d.getValues()) });
            }
            if (d.getMinValue() != null || d.getMaxValue() != null) {
                rows.add(new String[] { "Range", (d.getMinValue() == null ? "" : d.getMinValue()) + " .. " + (d.getMaxValue() == null ? "" : d.getMaxValue()) });
            }
            grid(html, "Constraints", new String[] { "Constraint", "Value" }, rows);
        }
        if (srt.isUse("DomainUsedInTables")) {
            List<String[]> rows = new ArrayList<>();
            for (RelationalDesign rd : design.getRelationalDesigns()) {
                for (Table t : rd.getTableSet()) {
                    for (Column c : t.getColumnSet()) {
                        if (d.getName().equalsIgnoreCase(c.getDomainName())) {
                            rows.add(new String[] { rd.getName(), t.getName(), c.getName() });
                        }
                    }
                }
            }
            grid(html, "Used in Tables", new String[] { "Relational Model", "Table", "Column" }, rows);
        }
        if (srt.isUse("DomainUsedInEntities")) {
            List<String[]> rows = new ArrayList<>();
            for (Entity e : design.getLogicalDesign().getEntitySet()) {
                for (DataTypedObject a : e.getAttributeSet()) {
                    if (d.getName().equalsIgnoreCase(a.getDomainName())) {
                        rows.add(new String[] { e.getName(), a.getName() });
                    }
                }
            }
            grid(html, "Used in Entities", new String[] { "Entity", "Attribute" }, rows);
        }
        html.append("</div>\n");
    }

    private static void checks(ContainerWithKeyObject c, List<String[]> rows) {
        for (DataTypedObject e : c.getElements()) {
            Domain d = e.getDomain();
            String check = d == null ? null : d.getCheckCondition(e.getName());
            if (check != null) {
                rows.add(new String[] { "CH_INH_DOM_" + c.getName() + "_" + e.getName(), "Check (domain " + d.getName() + ")", check });
            }
        }
    }

    private static String reverse(String cardinality) {
        int colon = cardinality == null ? -1 : cardinality.indexOf(':');
        return colon < 0 ? cardinality : cardinality.substring(colon + 1) + ":" + cardinality.substring(0, colon);
    }

    private static List<String> names(List<DataTypedObject> elements) {
        List<String> names = new ArrayList<>();
        elements.forEach(e -> names.add(e.getName()));
        return names;
    }

    /** The cells, without the last one (the comment) unless withLast. */
    private static String[] row(boolean withLast, String... cells) {
        if (withLast) {
            return cells;
        }
        String[] r = new String[cells.length - 1];
        System.arraycopy(cells, 0, r, 0, r.length);
        return r;
    }

    private static void grid(StringBuilder html, String title, String[] headers, List<String[]> rows) {
        html.append("<h3>").append(esc(title)).append("</h3>\n");
        if (rows.isEmpty()) {
            html.append("<p class=\"none\">None</p>\n");
            return;
        }
        html.append("<table class=\"grid\">\n<tr>");
        for (String h : headers) {
            html.append("<th>").append(esc(h)).append("</th>");
        }
        html.append("</tr>\n");
        for (String[] r : rows) {
            html.append("<tr>");
            for (String c : r) {
                html.append("<td>").append(esc(c == null ? "" : c)).append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
