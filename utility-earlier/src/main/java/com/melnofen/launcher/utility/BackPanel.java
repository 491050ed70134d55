/*
 * Builds a non-resizable dialog whose tab pane holds About, Acknowledgements and Advanced tabs,
 * added in that order by the constructor and all sharing one UtilityProperties. Closing the dialog
 * disposes it, and the resulting WINDOW_CLOSED event saves the properties before normal event
 * handling continues. isOkayToShutdown passes the Advanced tab's purge state on to the caller.
 */
package com.melnofen.launcher.utility;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;

public class BackPanel extends JDialog
{
	private final I18nLite i18n;
	private JTabbedPane tabs = null;
	private AboutPanel aboutPanel = null;
	private AdvancedPanel advancedPanel = null;
	private AcknowledgementsPanel acknowledgementsPanel = null;
	private UtilityProperties configProperties = null;
	private String version = null;
    private Path jwsCachePath = null;

	BackPanel(UtilityProperties cp, String version, Path jwsCachePath)
	{
		super();

		this.configProperties = cp;
		this.version = version;
        this.jwsCachePath = jwsCachePath;
		i18n = I18nLite.getInstance(this);

		tabs = new JTabbedPane(JTabbedPane.TOP);

		createAboutTab();
		createAcknowledgementsTab();
		createAdvancedTab();

		setTitle(i18n.getString("BackPanel.backPanelTitle"));
		setResizable(false);
		setContentPane(tabs);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	public boolean isOkayToShutdown()
	{
		// Reports false when there is no Advanced tab; otherwise it is true only while no cache
		// purge is running.
		if (advancedPanel != null)
			return advancedPanel.isOkayToShutdown();

		return false;
	}

	private void createAboutTab()
	{
		aboutPanel = new AboutPanel();
		aboutPanel.createContent(configProperties, version);
		// Caps the About tab at 500 pixels wide while leaving its height unbounded.
		aboutPanel.setMaximumSize(new Dimension(500, Integer.MAX_VALUE));
		aboutPanel.setOpaque(false);
		tabs.addTab(i18n.getString("BackPanel.aboutTabTitle"), aboutPanel);
	}

	private void createAdvancedTab()
	{
		advancedPanel = new AdvancedPanel(configProperties, jwsCachePath);
		advancedPanel.createContent();
		advancedPanel.setOpaque(false);
		tabs.addTab(i18n.getString("BackPanel.advancedTabTitle"), advancedPanel);
	}

	private void createAcknowledgementsTab()
	{
		acknowledgementsPanel = new AcknowledgementsPanel();
		acknowledgementsPanel.setOpaque(false);
		tabs.addTab(i18n.getString("BackPanel.acknowledgementsTabTitle"), acknowledgementsPanel);
	}

	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSED)
		{
			try
			{
				// A failed save is logged and swallowed, so the close event still reaches
				// super.processWindowEvent.
				configProperties.saveAppProperties();
			}
			catch (Throwable t)
			{
				Logger.getSharedInstance().exception(t, "Saving propeties on window closed");
			}
		}

		super.processWindowEvent(e);
	}
}
