/*
 * Builds a read-only HTML "about" view inside a scroll pane and opens clicked links through the
 * Windows command shell. Nothing is shown until createContent is called. That call stores the
 * properties and version, then generates the HTML from localized strings, the pane's own font and
 * the stored version. Link clicks go from the pane to LinkHandler, which passes the link's URL to
 * goToURL.
 */
package com.melnofen.launcher.utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Display the About panel
 */
public class AboutPanel extends JPanel {

    /**
     * Every visible string in the generated page is looked up through this instance.
     */
    private final I18nLite i18n = I18nLite.getInstance(this);

    private JTextPane aboutTextPane;
    private JScrollPane scrollPane;

    private UtilityProperties utilityProperties;
    private String version;
    
    AboutPanel() {
        super();
    }

    /**
     * Caps each dimension of the preferred size at the maximum size independently; for example a
     * preferred 800x600 with a maximum of 640x800 gives 640x600. Working on a copy leaves the
     * superclass's Dimension unchanged.
     */
    @Override
    public Dimension getPreferredSize() {
        final Dimension d = super.getPreferredSize();
        final Dimension max = super.getMaximumSize();
        final Dimension pref = new Dimension(d);
        if (pref.width > max.width) {
            pref.width = max.width;
        }
        if (pref.height > max.height) {
            pref.height = max.height;
        }
        return pref;
    }
    
    /**
     * Create the contents of this panel
     * @param utilityProperties the properties that have been parsed
     * @param version String representing the current version
     */
    protected void createContent(final UtilityProperties utilityProperties, final String version) {
        // These are assigned first because generateAboutHTML reads version from the field, not
        // from a parameter.
        this.utilityProperties = utilityProperties;
        this.version = version;

        aboutTextPane = new JTextPane();
        aboutTextPane.setContentType("text/html");
        aboutTextPane.setEditable(false);
        aboutTextPane.setMargin(new Insets(0, 20, 0, 20));
        aboutTextPane.addHyperlinkListener(new LinkHandler());

        final Font f = aboutTextPane.getFont();
        // Body text uses the pane's default font two points larger, e.g. a 12-point default gives
        // 14.
        aboutTextPane.setText(generateAboutHTML(f.getName(), f.getSize() + 2));

        scrollPane = new JScrollPane(aboutTextPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        final Border b1 = scrollPane.getBorder();
        final Border b2 = BorderFactory.createEmptyBorder(8, 8, 8, 9);
        // The empty gap of 8 pixels (9 on the right) sits outside the scroll pane's existing
        // border.
        final Border b = BorderFactory.createCompoundBorder(b2, b1);
        scrollPane.setBorder(b);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        // Ensure that the window is displayed from the top
        SwingUtilities.invokeLater(new Runnable() {
           @Override
           public void run() {
              aboutTextPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
           }
        });
    }
    
    private String generateAboutHTML(final String fontFamily, final int fontSize) {
        
        final StringBuilder buffer = new StringBuilder();
        buffer.append("<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 3.2 Final/EN\">\n");
        buffer.append("<html>\n");
        buffer.append("<head>\n");
        buffer.append("<title>" + i18n.getString("AboutPanel.titleText") + "</title>\n");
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
        buffer.append("<p>" + i18n.getString("AboutPanel.launcherDescriptionText") + "</p>\n");
        buffer.append("<p><a href=\"" + i18n.getString("AboutPanel.learningCentreUrlTarget")
                + "\">" + i18n.getString("AboutPanel.learningCentreUrlText") + "</a></p>\n");
        buffer.append("<p>" + i18n.getString("AboutPanel.mainLauncherVersionTitleText") + " " + version + "</p>\n");
        buffer.append("<p>" + i18n.getString("AboutPanel.copyrightText") + "</p>\n");
        buffer.append("<br>\n");
        buffer.append("</body>\n");
        buffer.append("</html>\n");
        
        return buffer.toString();
    }

    /**
     * Open given URL in default web-browser
     * @param url the url to launch
     */
    static void goToURL(final String url) {
        // Hands the URL to "cmd.exe /c start", so opening a link depends on the Windows command
        // shell. The child's error stream goes to this process's standard error, and the launcher
        // does not wait for the child.
        final ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "start", url);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            pb.start();
        } catch (Exception ex) {
            // A failure to start the process is logged rather than thrown, so a bad click leaves
            // the panel usable.
            Logger.getSharedInstance().exception(ex, "Launching web browser: " + url);            
        }
    }
    
    private static class LinkHandler implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(final HyperlinkEvent hle) {
            // Only clicks (ACTIVATED) open a link; hover enter and exit events are ignored.
            if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                goToURL(hle.getURL().toString());
            }
        }
    }
}
