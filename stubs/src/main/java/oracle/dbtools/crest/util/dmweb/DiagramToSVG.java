// Stand-in for the maker's modeling engine (oracle.dbtools.crest): draws diagrams as SVG for the reports.
package oracle.dbtools.crest.util.dmweb;

import java.util.IdentityHashMap;
import java.util.Map;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DataTypedObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;

/**
 * Numbers the objects of a model (the numbers are the anchors of the report) and draws a diagram:
 * boxes with the object's name and elements, lines for the links.
 */
public class DiagramToSVG {
    private static final Map<DesignObject, Integer> NUM_IDS = new IdentityHashMap<>();
    private static int next = 1;
    private static final int PER_ROW = 3;
    private static final int GAP = 60;

    private DiagramToSVG() {
    }

    /** Starts the numbering afresh for the objects of a model. */
    public static synchronized void initNumIDs(DesignPart model) {
        NUM_IDS.clear();
        next = 1;
        getNumID(model);
    }

    /** The number of an object, given on first request. */
    public static synchronized int getNumID(DesignObject obj) {
        return NUM_IDS.computeIfAbsent(obj, o -> next++);
    }

    /** Places the boxes of a diagram in rows of three, each sized to its name and elements. */
    public static void layout(DesignPartView dpv) {
        int x = GAP / 2, y = GAP / 2, rowHeight = 0, inRow = 0;
        for (TopView tv : dpv.getTopviewsList()) {
            if (tv.isLink()) {
                continue;
            }
            int chars = tv.getModel().getName() == null ? 4 : tv.getModel().getName().length();
            int lines = 0;
            if (tv.getModel() instanceof ContainerWithKeyObject) {
                for (DataTypedObject e : ((ContainerWithKeyObject) tv.getModel()).getElements()) {
                    chars = Math.max(chars, line(e).length());
                    lines++;
                }
            }
            int w = Math.max(120, chars * 7 + 20);
            int h = 28 + lines * 16;
            tv.setBounds(x, y, w, h);
            rowHeight = Math.max(rowHeight, h);
            x += w + GAP;
            if (++inRow == PER_ROW) {
                inRow = 0;
                x = GAP / 2;
                y += rowHeight + GAP;
                rowHeight = 0;
            }
        }
    }

    /** The diagram as an SVG element. */
    public static String toSVG(DesignPartView dpv) {
        int width = 0, height = 0;
        for (TopView tv : dpv.getTopviewsList()) {
            if (!tv.isLink() && tv.getWidth() == 0) {
                layout(dpv);
                break;
            }
        }
        for (TopView tv : dpv.getTopviewsList()) {
            width = Math.max(width, tv.getX() + tv.getWidth() + GAP / 2);
            height = Math.max(height, tv.getY() + tv.getHeight() + GAP / 2);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"").append(height)
                .append("\" font-family=\"sans-serif\" font-size=\"12\">\n");
        for (TopView tv : dpv.getTopviewsList()) {
            if (tv.isLink()) {
                TopView a = tv.getFrom(), b = tv.getTo();
                sb.append("  <line x1=\"").append(a.getX() + a.getWidth() / 2).append("\" y1=\"").append(a.getY() + a.getHeight() / 2)
                        .append("\" x2=\"").append(b.getX() + b.getWidth() / 2).append("\" y2=\"").append(b.getY() + b.getHeight() / 2)
                        .append("\" stroke=\"#555\" stroke-width=\"1.5\"><title>").append(esc(tv.getModel().getName())).append("</title></line>\n");
            }
        }
        for (TopView tv : dpv.getTopviewsList()) {
            if (tv.isLink()) {
                continue;
            }
            DesignObject m = tv.getModel();
            sb.append("  <a href=\"#").append(getNumID(m)).append("\"><g>\n");
            sb.append("    <rect x=\"").append(tv.getX()).append("\" y=\"").append(tv.getY()).append("\" width=\"").append(tv.getWidth())
                    .append("\" height=\"").append(tv.getHeight()).append("\" fill=\"#fdfdf0\" stroke=\"#333\"/>\n");
            sb.append("    <text x=\"").append(tv.getX() + 8).append("\" y=\"").append(tv.getY() + 17).append("\" font-weight=\"bold\">")
                    .append(esc(m.getName())).append("</text>\n");
            if (m instanceof ContainerWithKeyObject) {
                int ly = tv.getY() + 36;
                for (DataTypedObject e : ((ContainerWithKeyObject) m).getElements()) {
                    sb.append("    <text x=\"").append(tv.getX() + 8).append("\" y=\"").append(ly).append("\">").append(esc(line(e)))
                            .append("</text>\n");
                    ly += 16;
                }
            }
            sb.append("  </g></a>\n");
        }
        sb.append("</svg>\n");
        return sb.toString();
    }

    private static String line(DataTypedObject e) {
        String type = e.getNativeDataType() != null ? e.getNativeDataType() : e.getTypeDescription();
        return (e.isPrimaryKey() ? "P " : e.isMandatory() ? "* " : "  ") + e.getName() + " " + type;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
