/*
 * Builds the utility's settings dialog: three tabs (About, Acknowledgements, Advanced) in one
 * tabbed pane that serves as the content pane, with titles read from the package's Strings bundle.
 * The same UtilityProperties object is handed to the About and Advanced panels, and it is saved
 * back when the dialog closes. isOkayToShutdown defers the shutdown decision to the Advanced
 * panel.
 */
package com.melnofen.launcher.utility;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class BackPanel extends JDialog
{
    /**
     * Fields are set before the tab builders run, since those builders read configProperties,
     * version, jwsCachePath and admin; tabs must also exist before any tab is added to it.
     */
    BackPanel(UtilityProperties configProperties, String launcherVersion, Path jwsCachePath, boolean admin)
    {
        this.configProperties = configProperties;
        this.version = launcherVersion;
        this.jwsCachePath = jwsCachePath;
        this.admin = admin;

        this.i18n = I18nLite.getInstance(this);

        this.tabs = new JTabbedPane(SwingConstants.TOP);

        // Call order fixes the tab order: About, Acknowledgements, then Advanced.
        createAboutTab();
        createAcknowledgementsTab();
        createAdvancedTab();

        setTitle( i18n.getString("BackPanel.backPanelTitle") );
        setResizable( false );
        setContentPane( tabs );
        // Disposing on close is what produces the WINDOW_CLOSED event that saves the properties in
        // processWindowEvent.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }


    /**
     * @return true if okay to shutdown.  False will be
     * returned if there is no user interface created,
     * otherwise the advanced panel decides.
     */
    public boolean isOkayToShutdown()
    {
        if ( advancedPanel != null )
            return advancedPanel.isOkayToShutdown();

        else
            return false;
    }


    private void createAboutTab()
    {
        aboutPanel = new AboutPanel();

        aboutPanel.createContent( configProperties, this.version );
        // Caps the width at 500 pixels while leaving the height unbounded.
        aboutPanel.setMaximumSize( new Dimension( 500, Integer.MAX_VALUE ) );
        aboutPanel.setOpaque( false );

        tabs.addTab( i18n.getString("BackPanel.aboutTabTitle"), aboutPanel );
    }


    private void createAdvancedTab()
    {
        advancedPanel = new AdvancedPanel( configProperties, jwsCachePath, admin );

        advancedPanel.createContent();
        advancedPanel.setOpaque( false );

        tabs.addTab( i18n.getString("BackPanel.advancedTabTitle"), advancedPanel );
    }


    private void createAcknowledgementsTab()
    {
        acknowledgementsPanel = new AcknowledgementsPanel();

        acknowledgementsPanel.setOpaque( false );

        tabs.addTab( i18n.getString("BackPanel.acknowledgementsTabTitle"),
                     acknowledgementsPanel );
    }


    @Override
    protected void processWindowEvent( WindowEvent event )
    {
        switch ( event.getID() )
        {
            // A save failure is logged and swallowed, so the event still reaches
            // super.processWindowEvent.
            case WindowEvent.WINDOW_CLOSED:

                try
                {
                    configProperties.saveAppProperties();
                }
                catch ( Throwable ex )
                {
                    Logger.getSharedInstance().exception( ex, "Saving propeties on window closed" );
                }
                break;
        }

        super.processWindowEvent( event );
    }


    private final I18nLite i18n;

    private JTabbedPane tabs = null;

    private AboutPanel aboutPanel = null;
    private AdvancedPanel advancedPanel = null;
    private AcknowledgementsPanel acknowledgementsPanel = null;

    private UtilityProperties configProperties = null;
    private String version = null;
    private Path jwsCachePath = null;
    private boolean admin = false;
}
