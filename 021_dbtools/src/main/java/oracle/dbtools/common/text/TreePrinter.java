/*
 * Renders a labelled tree as lines of text in a directory-listing style. renderLines picks a
 * TreeStyle from the Options, then walks the tree depth first. Each child inherits its parent's
 * prefix extended by a vertical bar, or by blanks once its parent was the last sibling, and is
 * emitted as that prefix plus a branch glyph and its label. TreeNode is the only contract the
 * renderer reads. SimpleTreeNode and its Builder supply a ready-made implementation, and edges can
 * optionally be wrapped in ANSI colour codes.
 */
package oracle.dbtools.common.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.utils.PlatformUtils;

/**
 * Utility class for formatting a tree model in a classic directory-listing style.
 *
 * <p>Example output:</p>
 * <pre>
 * root
 * +--- first
 * |___ second
 * </pre>
 */
public final class TreePrinter {
    /**
     * Four spaces, the same width as each style's vertical segment, so columns stay aligned below
     * a last child.
     */
    private static final String BLANK = "    ";

    private TreePrinter() {
    }

    /**
     * Minimal tree-model contract consumed by the renderer.
     */
    public interface TreeNode {
        String getLabel();

        List<TreeNode> getChildren();
    }

    /**
     * Simple immutable tree-node implementation.
     */
    public static final class SimpleTreeNode implements TreeNode {
        private final String label;
        private final List<TreeNode> children;

        public SimpleTreeNode(final String label) {
            this(label, Collections.emptyList());
        }

        public SimpleTreeNode(final String label, final List<TreeNode> children) {
            // A null label becomes an empty string and null children become an empty list, so
            // getters never return null for these nodes.
            this.label = label == null ? "" : label;
            this.children = children == null ? Collections.emptyList() : children;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public List<TreeNode> getChildren() {
            return children;
        }

        public static Builder builder(final String label) {
            return new Builder(label);
        }

        public static final class Builder {
            private final String label;
            private final List<TreeNode> children = new ArrayList<>();

            private Builder(final String label) {
                this.label = label;
            }

            public Builder addChild(final TreeNode child) {
                // Null children are dropped here, so a built node never holds null entries.
                if (child != null) {
                    children.add(child);
                }
                return this;
            }

            public SimpleTreeNode build() {
                // List.copyOf gives an unmodifiable snapshot, so later addChild calls on this
                // builder do not change nodes already built.
                return new SimpleTreeNode(label, List.copyOf(children));
            }
        }
    }

    /**
     * Visual style for branch rendering.
     */
    public enum TreeStyle {
        ASCII("+--- ", "|   ", "|___ "),
        UNICODE("\u251c\u2500\u2500 ", "\u2502   ", "\u2514\u2500\u2500 ");

        public final String branch;
        public final String vertical;
        public final String lastBranch;

        TreeStyle(final String branch, final String vertical, final String lastBranch) {
            this.branch = branch;
            this.vertical = vertical;
            this.lastBranch = lastBranch;
        }

        public static TreeStyle defaultStyle() {
            // UNICODE is chosen only off Windows and when the JVM's default charset name is UTF-8;
            // every other case falls back to ASCII.
            if (!PlatformUtils.isWindows() && StandardCharsets.UTF_8.name().equalsIgnoreCase(Charset.defaultCharset().displayName())) {
                return UNICODE;
            }
            return ASCII;
        }
    }

    /**
     * Simple ANSI color constants usable across modules.
     */
    public static final class AnsiCodes {
        public static final String RESET = "\u001B[0m";
        public static final String YELLOW = "\u001B[0;33m";
        public static final String LIGHT_YELLOW = "\u001B[0;93m"; //Bright yellow (aka Light Yellow): '\033[0;93m'
        public static final String DARK_GREEN = "\u001B[0;32m";
        public static final String WHITE = "\u001B[0;37m";
        /**
         * Holds the same escape sequence as YELLOW.
         */
        public static final String DARK_YELLOW = "\u001B[0;33m";

        private AnsiCodes() {
        }
    }

    /**
     * Options for tree rendering.
     */
    public static final class Options {
        /**
         * While this stays true, resolveStyle ignores the style field and detects the style from
         * the platform instead.
         */
        private boolean autoDetectStyle = true;
        private TreeStyle style = TreeStyle.UNICODE; // prefer unicode
        private String edgeColor = "";

        public Options autoDetectStyle(final boolean autoDetectStyle) {
            this.autoDetectStyle = autoDetectStyle;
            return this;
        }

        public Options treeStyle(final TreeStyle style) {
            this.style = style == null ? TreeStyle.UNICODE : style;
            // Choosing a style explicitly turns auto-detection off; a null argument selects
            // UNICODE.
            this.autoDetectStyle = false;
            return this;
        }

        public Options edgeColor(final String edgeColor) {
            this.edgeColor = edgeColor == null ? "" : edgeColor;
            return this;
        }

        TreeStyle resolveStyle() {
            return autoDetectStyle ? TreeStyle.defaultStyle() : style;
        }

        String colorizeEdge(final String value) {
            if (edgeColor == null || edgeColor.isEmpty()) {
                return value;
            }
            // Appending RESET keeps the colour from spilling into the label that follows the edge.
            return edgeColor + value + AnsiCodes.RESET;
        }
    }

    public static String applyColor(final String value, final String colorCode) {
        if (value == null) {
            return null;
        }
        if (colorCode == null || colorCode.isEmpty()) {
            return value;
        }
        return colorCode + value + AnsiCodes.RESET;
    }

    public static Options options() {
        return new Options();
    }

    public static List<String> renderLines(final TreeNode root) {
        return renderLines(root, options());
    }

    public static List<String> renderLines(final TreeNode root, final Options options) {
        if (root == null) {
            return Collections.emptyList();
        }

        // A null options argument falls back to the defaults: auto-detected style and no colour.
        final Options effectiveOptions = options == null ? options() : options;
        final TreeStyle style = effectiveOptions.resolveStyle();
        final List<String> lines = new ArrayList<>();
        renderNode(root, lines, "", true, true, style, effectiveOptions);
        return lines;
    }

    public static String render(final TreeNode root, final Options options) {
        // An empty tree, such as a null root, yields an empty string.
        return String.join(System.lineSeparator(), renderLines(root, options));
    }

    private static void renderNode(
            final TreeNode node,
            final List<String> lines,
            final String prefix,
            final boolean isLast,
            final boolean isRoot,
            final TreeStyle style,
            final Options options
    ) {
        if (node == null) {
            return;
        }

        String childPrefix = prefix;
        final String label = Objects.toString(node.getLabel(), "");
        // The root line has no prefix or branch glyph, and its children start with an empty
        // prefix.
        if (isRoot) {
            lines.add(label);
        } else {
            String branch = isLast ? style.lastBranch : style.branch;
            branch = options.colorizeEdge(branch);
            lines.add(prefix + branch + label);
            // For example, take a root with children A, which has child C, and B. A is not last,
            // so it prints as "+--- A" and C gets the prefix "|   ", printing as "|   |___ C". B
            // is last, so it prints as "|___ B", and its children would get four blanks instead.
            childPrefix += isLast ? BLANK : options.colorizeEdge(style.vertical);
        }

        final List<TreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }

        for (int i = 0; i < children.size(); i++) {
            final TreeNode child = children.get(i);
            // Only the final child gets the lastBranch glyph, which ends the vertical line for
            // that level.
            final boolean childIsLast = i == children.size() - 1;
            renderNode(child, lines, childPrefix, childIsLast, false, style, options);
        }
    }
}
