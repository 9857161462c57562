package org.jalvirix.resources;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.UIManager;

/** Stand-in for the library's icon theme: the look and feel's option pane icons, scaled. */
public class AWUTheme {

    private static final AWUTheme INSTANCE = new AWUTheme();

    public static AWUTheme I() {
        return INSTANCE;
    }

    private AWUTheme() {
    }

    /** Icon for the key ("error", "info", "warning", "question") as a size x size image. */
    public Icon getIcon(String key, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            Icon source = UIManager.getIcon(uiManagerKey(key));
            if (source != null && source.getIconWidth() > 0 && source.getIconHeight() > 0) {
                BufferedImage original = new BufferedImage(source.getIconWidth(), source.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D og = original.createGraphics();
                try {
                    source.paintIcon(new JLabel(), og, 0, 0);
                } finally {
                    og.dispose();
                }
                g.drawImage(original, 0, 0, size, size, null);
            } else {
                g.setColor(colour(key));
                g.fillOval(0, 0, size - 1, size - 1);
            }
        } finally {
            g.dispose();
        }
        return new ImageIcon(image);
    }

    private static String uiManagerKey(String key) {
        if ("error".equals(key)) {
            return "OptionPane.errorIcon";
        } else if ("warning".equals(key)) {
            return "OptionPane.warningIcon";
        } else if ("question".equals(key)) {
            return "OptionPane.questionIcon";
        }
        return "OptionPane.informationIcon";
    }

    private static Color colour(String key) {
        if ("error".equals(key)) {
            return new Color(0xCC2222);
        } else if ("warning".equals(key)) {
            return new Color(0xE0A000);
        } else if ("question".equals(key)) {
            return new Color(0x2E7D32);
        }
        return new Color(0x1E5AA8);
    }
}
