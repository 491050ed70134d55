package com.melnofen.launcher.utility;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;

/**
 * NetworkSettingsPanel is display a dialog box to allow configuration of network settings.
 * 
 */

public class NetworkSettingsPanel extends JDialog {

   /**
    * Preference for which proxy selection mode is active.
    */
   public static final String PROXY_SELECTION_PREF = "proxySelection";
   /**
    * Preference for the address of the proxy server.
    */
   public static final String HTTP_PROXY_ADDRESS_PREF = "httpProxyAddress";
   /**
    * Preference for the port number of the proxy server.
    */
   public static final String HTTP_PROXY_PORT_PREF = "httpProxyPort";
   /**
    * Preference for whether we should bypass the proxy server for local addresses.
    */
   public static final String PROXY_BYPASS_PROXY_SERVER_FOR_LOCAL_ADDRESSES_PREF = "bypassProxyServerForLocalAddresses";
   /**
    * Preference for the location where an automatic proxy configuration script can be downloaded.
    */
   public static final String PROXY_AUTOMATIC_PROXY_CONFIG_SCRIPT_LOCATION_PREF = "automaticProxyConfigScriptLocation";

   /**
    * Value for PROXY_SELECTION_PREF when we want to use the same settings as the web browser.
    */
   public static final int PROXY_SELECTION_USE_BROWSER_SETTINGS = 0;
   /**
    * Value for PROXY_SELECTION_PREF when we want to use manually configured proxy server.
    */
   public static final int PROXY_SELECTION_USE_PROXY_SERVER = 1;
   /**
    * Value for PROXY_SELECTION_PREF when we want to use an automatic proxy configuration script.
    */
   public static final int PROXY_SELECTION_USE_AUTOMATIC_PROXY_CONFIG_SCRIPT = 2;
   /**
    * Value for PROXY_SELECTION_PREF when we want to use a direct connection and no proxy.
    */
   public static final int PROXY_SELECTION_USE_DIRECT_CONNECTION = 3;

   /**
    * Client property key that stores a PROXY_SELECTION_* value on each radio button, so a selected
    * button can be mapped back to a mode without comparing button references.
    */
   private static final String PROXY_SELECT_CLIENT_PROPERTY = "com.melnofen.collab.proxySelectMode";

   private final I18nLite i18n;

   private UtilityProperties properties = null;

   /**
    * Array to map the PROXY_SELECTION_* values to a user-visible message key.
    */
   private String [] networkSettingsDescriptionKey = { "NetworkSettings.browserProxyDescription",
                                                       "NetworkSettings.overrideProxyDescription",
                                                       "NetworkSettings.configScriptProxyDescription",
                                                       "NetworkSettings.noProxyDescription"
                                                     };

   private ButtonGroup proxyButtonGroup;
   private JRadioButton useBrowserSettingsRadioButton;
   private JRadioButton useProxyServerRadioButton;
   private JRadioButton useAutomaticProxyScriptRadioButton;
   private JRadioButton directConnectionRadioButton;

   private JLabel networkSettingsLabel;

   private JLabel proxyServerAddressLabel;
   private JTextField addressEntry;
   private JLabel proxyServerPortLabel;
   private JTextField portEntry;
   private JButton proxyServerAdvancedButton;

   private JCheckBox bypassProxyServerCheckBox;

   private JLabel proxyScriptLocationLabel;
   private JTextField scriptLocationEntry;

   private JButton okayButton;
   private JButton cancelButton;

   private ProxySettingsPanel proxySettingsPanel;

   /**
    * NetworkSettingsPanel constructor
    */
   NetworkSettingsPanel() {
      // I18nLite is looked up with this dialog as the argument, so the i18n field is ready before
      // createContent asks for any message key.
      i18n = I18nLite.getInstance(this);
   }

   /**
    * Create contents for this dialog and wire up any event handlers
    */
   protected void createContent(final UtilityProperties properties) {
      // Kept in a field because loadSettings, storeSettings and the deferred ProxySettingsPanel
      // all read it. createContent must run before setVisible(true), or loadSettings dereferences
      // a null properties.
      this.properties = properties;

      // Application-modal, so the rest of the application is blocked while the settings are
      // edited.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setTitle(i18n.getString("NetworkSettings.title"));
      setResizable(false);

      getContentPane().setLayout(new GridBagLayout());

      // Each component goes on its own grid row. The row is advanced with ++currentRow before each
      // add, which keeps every gridy unique and in display order.
      int currentRow = 0;

      GridBagConstraints c = new GridBagConstraints();

      // The constraint object is reused for every add, and GridBagLayout copies it on each add.
      // Every field changed below therefore carries over to later components until it is set
      // again.
      c.gridwidth = GridBagConstraints.REMAINDER; // End these components on the row
      c.gridheight = 1; // We will change that here and there though
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.FIRST_LINE_START;
      c.weightx = 1;
      c.weighty = 0.5;
      c.insets.left = 10;
      c.insets.right = 10;
      c.insets.top = 12;
      c.insets.bottom = 6;
      c.gridx = 0;
      c.gridy = currentRow;
      // Adds 20 pixels of internal height to the description label only. It is reset to 0 for the
      // radio buttons.
      c.ipady = 20;
      networkSettingsLabel = new JLabel("", SwingConstants.LEFT);
      getContentPane().add(networkSettingsLabel, c);

      c.insets.top = 6;

      c.gridx = 0;
      c.gridy = ++currentRow;
      c.ipady = 0;
      useBrowserSettingsRadioButton = new JRadioButton(i18n.getString("NetworkSettings.useBrowserSettingsRadioButton"));
      useBrowserSettingsRadioButton.putClientProperty(PROXY_SELECT_CLIENT_PROPERTY, PROXY_SELECTION_USE_BROWSER_SETTINGS);
      getContentPane().add(useBrowserSettingsRadioButton, c);
      c.insets.bottom = 0;

      c.gridx = 0;
      c.gridy = ++currentRow;
      useProxyServerRadioButton = new JRadioButton(i18n.getString("NetworkSettings.useProxyServerRadioButton"));
      useProxyServerRadioButton.putClientProperty(PROXY_SELECT_CLIENT_PROPERTY, PROXY_SELECTION_USE_PROXY_SERVER);
      getContentPane().add(useProxyServerRadioButton, c);

      JPanel proxyServerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

      proxyServerAddressLabel = new JLabel(i18n.getString("NetworkSettings.proxyServerAddress"));
      proxyServerPanel.add(proxyServerAddressLabel);
      // The address and port fields are handed to ProxySettingsPanel later. That panel reads them
      // and may write to them, so they must exist before the Advanced button can be clicked.
      addressEntry = new JTextField(12);
      proxyServerPanel.add(addressEntry);

      proxyServerPortLabel = new JLabel(i18n.getString("NetworkSettings.proxyServerPort"));
      proxyServerPanel.add(Box.createHorizontalStrut(1));
      proxyServerPanel.add(proxyServerPortLabel);
      portEntry = new JTextField(5);

      AbstractDocument document = (AbstractDocument) portEntry.getDocument();
      // Limits the port field to digits with a value no higher than 65535, the largest TCP port.
      // The empty string is still allowed, so a blank port can be stored.
      document.setDocumentFilter(new NumericDocumentFilter(65535));

      proxyServerPanel.add(portEntry);

      proxyServerAdvancedButton = new JButton(i18n.getString("NetworkSettings.proxyServerAdvancedButton"));
      proxyServerPanel.add(Box.createHorizontalStrut(24));
      proxyServerPanel.add(proxyServerAdvancedButton);

      proxyServerPanel.add(Box.createHorizontalStrut(12));

      proxyServerAdvancedButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent actionEvent) {
            // Perform deferred init of the ProxySettingsPanel
            if (proxySettingsPanel == null) {
               proxySettingsPanel = new ProxySettingsPanel(addressEntry, portEntry);
               proxySettingsPanel.createContent(properties);
               proxySettingsPanel.pack();
               proxySettingsPanel.setLocationRelativeTo(NetworkSettingsPanel.this);
            }

            proxySettingsPanel.setVisible(true);
         }
      });

      // A left inset of 30 indents the proxy fields under their radio button. The weightx and
      // insets set here carry over to the checkbox row that follows.
      c.insets.left = 30;
      c.insets.top = 0;
      c.gridx = 0;
      c.weightx = 0.5;
      c.gridy = ++currentRow;
      getContentPane().add(proxyServerPanel, c);

      bypassProxyServerCheckBox = new JCheckBox(i18n.getString("NetworkSettings.proxyServerAddressBypass"));
      c.insets.left = 30;
      c.insets.bottom = 6;
      c.gridx = 0;
      c.weightx = 0.5;
      c.gridy = ++currentRow;
      getContentPane().add(bypassProxyServerCheckBox, c);

      // Starts the proxy-server controls disabled. loadSettings later calls configureForMode,
      // which enables them only when the stored mode is PROXY_SELECTION_USE_PROXY_SERVER.
      setProxyServerConfigEnabled(false);

      useAutomaticProxyScriptRadioButton = new JRadioButton(i18n.getString("NetworkSettings.useAutomaticProxyScriptRadioButton"));
      useAutomaticProxyScriptRadioButton.putClientProperty(PROXY_SELECT_CLIENT_PROPERTY, PROXY_SELECTION_USE_AUTOMATIC_PROXY_CONFIG_SCRIPT);
      c.gridx = 0;
      c.gridy = ++currentRow;
      c.insets.left = 10;
      c.insets.top = 6;
      c.insets.bottom = 0;
      getContentPane().add(useAutomaticProxyScriptRadioButton, c);

      JPanel scriptPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

      proxyScriptLocationLabel = new JLabel(i18n.getString("NetworkSettings.automaticProxyScriptLocation"));
      scriptPanel.add(proxyScriptLocationLabel);

      scriptLocationEntry = new JTextField(25);
      scriptPanel.add(scriptLocationEntry);

      c.gridx = 0;
      c.gridy = ++currentRow;
      c.insets.left = 30;
      c.insets.top = 0;
      c.insets.bottom = 6;
      c.ipady = 0;

      getContentPane().add(scriptPanel, c);

      directConnectionRadioButton = new JRadioButton(i18n.getString("NetworkSettings.directConnectionRadioButton"));
      directConnectionRadioButton.putClientProperty(PROXY_SELECT_CLIENT_PROPERTY, PROXY_SELECTION_USE_DIRECT_CONNECTION);
      c.gridx = 0;
      c.gridy = ++currentRow;
      c.insets.left = 10;
      c.insets.top = 6;
      c.insets.bottom = 6;
      getContentPane().add(directConnectionRadioButton, c);

      JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 12, 0));

      okayButton = new JButton(i18n.getString("NetworkSettings.okayButton"));
      buttonPanel.add(okayButton);

      cancelButton = new JButton(i18n.getString("NetworkSettings.cancelButton"));
      buttonPanel.add(cancelButton);

      // From here on, NONE and LINE_END keep the button pair at its preferred size, aligned to the
      // right edge, instead of stretched across the row.
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.LINE_END;
      c.gridx = 0;
      c.gridy = ++currentRow;
      c.insets.right = 24;
      c.insets.top = 12;
      c.insets.bottom = 8;

      getContentPane().add(buttonPanel, c);

      // Wire-up buttons.
      okayButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent actionEvent) {
            // Saves before hiding. Cancel skips this step, so edits are thrown away, and the next
            // setVisible(true) reloads them from properties.
            storeSettings();

            setVisible(false);
            dispose();
         }
      });

      cancelButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent actionEvent) {
            setVisible(false);
            dispose();
         }
      });

      // The buttons are grouped before loadSettings, so selectMode's iteration over the group
      // finds all four and the selection is exclusive.
      proxyButtonGroup = new ButtonGroup();
      proxyButtonGroup.add(useBrowserSettingsRadioButton);
      proxyButtonGroup.add(useProxyServerRadioButton);
      proxyButtonGroup.add(useAutomaticProxyScriptRadioButton);
      proxyButtonGroup.add(directConnectionRadioButton);

      // Runs before the selection listener is attached. setSelected does not fire action events
      // anyway, so configureForMode is called directly inside loadSettings.
      loadSettings();

      ActionListener handleSelection = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (!(source instanceof AbstractButton)) {
               return;
            }

            AbstractButton button = (AbstractButton) source;
            // Radio buttons fire action events only for user clicks. This check still ignores any
            // event whose source is no longer selected.
            if (!button.isSelected()) {
               // Event is for the de-selected button.
               return;
            }

            // If a button carries no mode property, it falls back to the browser-settings mode
            // rather than failing.
            int mode = PROXY_SELECTION_USE_BROWSER_SETTINGS;
            Number current = (Number) button.getClientProperty(PROXY_SELECT_CLIENT_PROPERTY);
            if (current != null) {
               mode = current.intValue();
            }

            configureForMode(mode);
         }
      };

      useBrowserSettingsRadioButton.addActionListener(handleSelection);
      useProxyServerRadioButton.addActionListener(handleSelection);
      useAutomaticProxyScriptRadioButton.addActionListener(handleSelection);
      directConnectionRadioButton.addActionListener(handleSelection);
   }

   /**
    * We override this method so we can set the okay button as the default button.
    * @param requestedVisibility true if the frame should be seen by the user and false if it should not.
    */
   @Override
   public void setVisible(boolean requestedVisibility) {
      // Reloads the stored values on every show, which discards edits left over from a cancelled
      // session. The default button is set so that Enter triggers OK.
      if (requestedVisibility) {
         getRootPane().setDefaultButton(okayButton);
         loadSettings();
      }

      super.setVisible(requestedVisibility);
   }

   /**
    * Get the mode designated by the currently selected radio button choice.
    * @return the networkMode we choose.
    */
   private int getCurrentMode() {
      // Returned unchanged when no button is selected, so an empty selection is stored as browser
      // settings.
      int mode = PROXY_SELECTION_USE_BROWSER_SETTINGS;

      for (Enumeration<AbstractButton> buttons = proxyButtonGroup.getElements(); buttons.hasMoreElements(); ) {
         AbstractButton button = buttons.nextElement();
         if (button == null) {
            continue;
         }

         if (button.isSelected()) {
            Number current = (Number) button.getClientProperty(PROXY_SELECT_CLIENT_PROPERTY);
            if (current != null) {
               mode = current.intValue();
            }
            break;
         }
      }

      return mode;
   }

   /**
    * Select just the indicated mode in our radio button for
    * selection.
    * @param mode the network mode we should select
    */
   private void selectMode(int mode) {
      for (Enumeration<AbstractButton> buttons = proxyButtonGroup.getElements(); buttons.hasMoreElements(); ) {
         AbstractButton button = buttons.nextElement();
         if (button == null) {
            continue;
         }

         Number current = (Number) button.getClientProperty(PROXY_SELECT_CLIENT_PROPERTY);
         if (current == null) {
            continue;
         }

         if (mode == current.intValue()) {
            button.setSelected(true);
            break;
         }
      }
   }

   /**
    * Configure our display for a specified network mode.
    * @param mode the network mode we should select
    */
   private void configureForMode(int mode) {
      networkSettingsLabel.setText(i18n.getString(networkSettingsDescriptionKey[mode]));

      // At most one of the two detail sections is enabled. For browser-settings and direct modes,
      // both are disabled.
      boolean proxyServerEnabled = (mode == PROXY_SELECTION_USE_PROXY_SERVER);
      setProxyServerConfigEnabled(proxyServerEnabled);

      boolean autoProxyEnabled = (mode == PROXY_SELECTION_USE_AUTOMATIC_PROXY_CONFIG_SCRIPT);
      setAutomaticProxyScriptConfigEnabled(autoProxyEnabled);
   }

   /**
    * Set whether we should show the enabled or disabled state of the
    * proxy server configuration.
    * @param enabled true if the configuration settings should appear enabled
    */
   private void setProxyServerConfigEnabled(boolean enabled) {
      proxyServerAddressLabel.setEnabled(enabled);
      // Both editable and enabled are cleared, so a disabled field can neither take focus nor be
      // typed into.
      addressEntry.setEditable(enabled);
      addressEntry.setEnabled(enabled);

      proxyServerPortLabel.setEnabled(enabled);
      portEntry.setEditable(enabled);
      portEntry.setEnabled(enabled);

      proxyServerAdvancedButton.setEnabled(enabled);

      bypassProxyServerCheckBox.setEnabled(enabled);
   }

   /**
    * Set whether we should show the enabled or disabled state of the
    * automatic proxy script configuration.
    * @param enabled true if the configuration settings should appear enabled
    */
   private void setAutomaticProxyScriptConfigEnabled(boolean enabled) {
      proxyScriptLocationLabel.setEnabled(enabled);
      scriptLocationEntry.setEditable(enabled);
      scriptLocationEntry.setEnabled(enabled);
   }

   /**
    * Load settings from configuration property object.
    */
   private void loadSettings() {
      String proxyServer = properties.getStringSetting(HTTP_PROXY_ADDRESS_PREF, "");
      addressEntry.setText(proxyServer);

      String proxyPort = properties.getStringSetting(HTTP_PROXY_PORT_PREF, "");
      portEntry.setText(proxyPort);


      boolean useLocalBypass = properties.getBooleanSetting(PROXY_BYPASS_PROXY_SERVER_FOR_LOCAL_ADDRESSES_PREF, false);
      bypassProxyServerCheckBox.setSelected(useLocalBypass);

      String proxyScriptUrl = properties.getStringSetting(PROXY_AUTOMATIC_PROXY_CONFIG_SCRIPT_LOCATION_PREF, "");
      scriptLocationEntry.setText(proxyScriptUrl);

      // An absent value defaults to browser settings. Any other stored integer is passed to
      // configureForMode unchecked, where it indexes the description array.
      int proxyMode = properties.getIntegerSetting(PROXY_SELECTION_PREF, PROXY_SELECTION_USE_BROWSER_SETTINGS);

      selectMode(proxyMode);
      configureForMode(proxyMode);
   }

   /**
    * Store the settings into the configuration data.
    */
   private void storeSettings() {
      String proxyServer = addressEntry.getText();
      properties.setSetting(HTTP_PROXY_ADDRESS_PREF, proxyServer);

      String proxyPort = portEntry.getText();
      properties.setSetting(HTTP_PROXY_PORT_PREF, proxyPort);

      boolean useLocalBypass = bypassProxyServerCheckBox.isSelected();
      properties.setSetting(PROXY_BYPASS_PROXY_SERVER_FOR_LOCAL_ADDRESSES_PREF, useLocalBypass);

      String proxyScriptUrl = scriptLocationEntry.getText();
      properties.setSetting(PROXY_AUTOMATIC_PROXY_CONFIG_SCRIPT_LOCATION_PREF, proxyScriptUrl);

      int proxyMode = getCurrentMode();
      properties.setSetting(PROXY_SELECTION_PREF, proxyMode);

      // Persists all five settings in a single save, after every setSetting call above.
      properties.saveAppProperties();
   }
}
