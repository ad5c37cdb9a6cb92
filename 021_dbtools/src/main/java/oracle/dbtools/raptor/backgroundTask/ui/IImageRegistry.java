package oracle.dbtools.raptor.backgroundTask.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The status lights shown next to a task: small filled circles drawn in code, so nothing needs
 * loading (and nothing is drawn unless a user interface asks).
 */
public interface IImageRegistry {

    /**
     * Interface fields are implicitly public static final, so these are shared single instances.
     */
    Icon LIGHT_GREEN = new Light(new Color(0x2E, 0xA0, 0x43));
    Icon LIGHT_YELLOW = new Light(new Color(0xE0, 0xB0, 0x20));
    Icon LIGHT_RED = new Light(new Color(0xD0, 0x30, 0x30));

    /** A 12 by 12 filled circle. */
    final class Light implements Icon {
        private final Color color;

        Light(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Restores the caller's colour so later painting on the same Graphics is unaffected.
            Color old = g.getColor();
            g.setColor(color);
            // A 10-pixel circle inset by 1 pixel, leaving a one-pixel margin inside the 12-pixel
            // box.
            g.fillOval(x + 1, y + 1, 10, 10);
            g.setColor(old);
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
