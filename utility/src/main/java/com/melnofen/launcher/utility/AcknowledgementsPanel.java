/*
 * Builds a read-only, scrollable HTML page of acknowledgements as soon as the panel is
 * constructed, from localized text plus the running Java version and vendor. The page text is
 * fixed at construction, and no hyperlink listener is attached.
 */
package com.melnofen.launcher.utility;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/** Display the Acknowledgements panel */
@SuppressWarnings("serial")
public class AcknowledgementsPanel extends JPanel {
    /**
     * Field initializers run before the constructor body, so this instance is ready when the
     * constructor calls generateAcksHTML.
     */
    private final I18nLite i18n = I18nLite.getInstance(this);

    private JTextPane acksTextPane;
    private JScrollPane scrollPane;

    /**
     * Create the contents of this panel
     */
    public AcknowledgementsPanel() {
        acksTextPane = new JTextPane();
        acksTextPane.setContentType("text/html");
        acksTextPane.setEditable(false);
        acksTextPane.setMargin(new Insets(0, 20, 0, 20));

        final Font f = acksTextPane.getFont();
        // Body text uses the pane's default font enlarged by two points, e.g. 12 becomes 14.
        acksTextPane.setText(generateAcksHTML(f.getName(), f.getSize() + 2));

        scrollPane = new JScrollPane(acksTextPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        // The scroll pane keeps its own border, wrapped in an outer empty margin of 8 pixels (9 on
        // the right).
        final Border b1 = scrollPane.getBorder();
        final Border b2 = BorderFactory.createEmptyBorder(8, 8, 8, 9);
        final Border b = BorderFactory.createCompoundBorder(b2, b1);
        scrollPane.setBorder(b);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        // Ensure that the window is displayed from the top
        SwingUtilities.invokeLater(new Runnable() {
           @Override
           public void run() {
              acksTextPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
           }
        });
        
    }

    private String generateAcksHTML(final String fontFamily, final int fontSize) {
        
        final StringBuilder buffer = new StringBuilder();
        buffer.append("<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 3.2 Final/EN\">\n");
        buffer.append("<html>\n");
        buffer.append("<head>\n");
        buffer.append("<title>" + i18n.getString("AcknowledgementsPanel.titleText") + "</title>\n");
        buffer.append("<style>\n");
        buffer.append("<!--\n");
        buffer.append("body {\n");
        buffer.append("  font-family: \"" + fontFamily + "\",sans-serif;\n");
        buffer.append("  font-size: \"" + fontSize + "\"pt;\n");
        buffer.append("}\n");
        buffer.append("-->\n");
        buffer.append("</style>\n");
        buffer.append("</head>\n");
        buffer.append("<body>\n");
        // The acknowledgements message is inserted without a paragraph wrapper, so its own markup
        // decides the layout.
        buffer.append(i18n.getString("AcknowledgementsPanel.acknowledgementsHtmlText") + "\n");
        // The Java acknowledgement string is formatted with the java.version and java.vendor
        // system properties of the JVM running this panel.
        buffer.append("<p>" + i18n.getString("AcknowledgementsPanel.javaAckText",
                                             System.getProperty("java.version"),
                                             System.getProperty("java.vendor")) + "</p>\n");
        buffer.append("<br>\n");
        buffer.append("</body>\n");
        buffer.append("</html>\n");
        
        return buffer.toString();
    }
}
