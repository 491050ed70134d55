/*
 * Builds a modal dialog that edits proxy host and port settings for four protocols, a flag for
 * using one server for all of them, and a semicolon-separated bypass list, all held in a
 * UtilityProperties store. After construction, createContent must run once to build and lay out
 * the widgets. After that, setVisible(true) reloads every field from the store each time the
 * dialog opens. The first row mirrors two text fields owned by the caller: loading copies their
 * text in, and OK writes that row back to them as well as to the store. The use-same checkbox
 * decides which rows are editable, through updateEnabledComponents.
 */
package com.melnofen.launcher.utility;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Values typed into the fields exist only in the widgets until OK, and each showing reloads from
 * the store, so Cancel discards edits.
 */
public class ProxySettingsPanel extends JDialog{

	/**
	 * Each address or port key is a prefix plus "ProxyAddress" or "ProxyPort", which is how
	 * loadSettings and storeSettings build them; for example "ftp"+"ProxyPort" gives
	 * "ftpProxyPort", so changing a prefix or one of these strings alone splits the two apart.
	 */
	public static final String HTTP_PROXY_ADDRESS_PREF = "httpProxyAddress";
	public static final String SECURE_PROXY_ADDRESS_PREF= "secureProxyAddress";
	public static final String FTP_PROXY_ADDRESS_PREF = "ftpProxyAddress";
	public static final String SOCKS_PROXY_ADDRESS_PREF= "socksProxyAddress";
	
	public static final String HTTP_PROXY_PORT_PREF= "httpProxyPort";
	public static final String SECURE_PROXY_PORT_PREF= "secureProxyPort";
	public static final String FTP_PROXY_PORT_PREF= "ftpProxyPort";
	public static final String SOCKS_PROXY_PORT_PREF= "socksProxyPort";
	
	public static final String USE_SAME_PROXY_SERVER_PREF= "useSameProxyServerForAllProctocols";
	public static final String DO_NOT_USE_PROXY_SERVER_ADDRESS_LIST_PREF= "doNotUseProxyServerAddressList";
	
	private static final String HTTP_PREFIX = "http";
	private static final String SECURE_PREFIX = "secure";
	private static final String FTP_PREFIX= "ftp";
	private static final String SOCKS_PREFIX= "socks";

	/**
	 * Dialog rows follow this order: index 0 is the row tied to the caller's fields, and the
	 * secure and FTP indexes are found by searching the array.
	 */
	private static final String[] PROXY_PREFIX= new String[] {
		HTTP_PREFIX, SECURE_PREFIX, FTP_PREFIX, SOCKS_PREFIX};

	private final I18nLite i18n;
	
	private UtilityProperties properties= null;
	private JTextComponent proxyDoNotUseList;
	private JButton okayButton; 
	private JButton cancelButton;
	private JCheckBox useSameProxyCheckBox;
	private JTextField addressEntry;
	private JTextField portEntry;

	/**
	 * Holds the widgets of one row; createContent makes one per entry in PROXY_PREFIX.
	 */
	private class ProxyServerPanel {
		public JLabel label;
		public JTextField address;
		public JLabel colon;
		public JTextField port;
	}
	private ProxyServerPanel[] proxyServers;
	
	/**
	 * -1 means that prefix is absent from PROXY_PREFIX, and updateEnabledComponents then leaves no
	 * row for it.
	 */
	private int secureProxyIdx= -1;
	private int ftpProxyIdx= -1;
	
	/**
	 * Builds no widgets; createContent must run before the dialog is shown, because it sets
	 * properties and proxyServers, which loadSettings reads.
	 */
	ProxySettingsPanel(JTextField addressEntry, JTextField portEntry) {
		super();

		i18n= I18nLite.getInstance(this);
		this.addressEntry= addressEntry;
		this.portEntry= portEntry;
		
	}
	
	protected void createContent(UtilityProperties props) {
		this.properties= props;
		
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(i18n.getString("ProxySettingsPanel.proxySettingsTitle"));
		setResizable(false);

		getContentPane().setLayout(new GridBagLayout());
		
		proxyServers= new ProxyServerPanel[PROXY_PREFIX.length];
		for (int i= 0; i < proxyServers.length; i++) {
			// Remember the rows that follow the "use same proxy" setting
			if (PROXY_PREFIX[i] == SECURE_PREFIX) {
				// The reference comparison matches because the array holds these same constants;
				// with the current order, secure is index 1 and FTP index 2.
				secureProxyIdx= i;
			}
			if (PROXY_PREFIX[i] == FTP_PREFIX) {
				ftpProxyIdx= i;
			}
			
			proxyServers[i]= new ProxyServerPanel();
			// The label key comes from the prefix; for the last row it is
			// ProxySettingsPanel.socksLabel.
			proxyServers[i].label= new JLabel(i18n.getString("ProxySettingsPanel."+PROXY_PREFIX[i]+"Label"), SwingConstants.LEFT);
			proxyServers[i].address= new JTextField(22);
			proxyServers[i].colon= new JLabel(i18n.getString("ProxySettingsPanel.proxyPortSeparator"), SwingConstants.CENTER);
			proxyServers[i].port= new JTextField(4);
			
			
			// The cast relies on the field's default document being an AbstractDocument; the
			// filter, built with 65535, then sees every edit of the port text.
			Document portDocument= proxyServers[i].port.getDocument();
		    ((AbstractDocument) portDocument).setDocumentFilter(new NumericDocumentFilter(65535));	
		}
		
		useSameProxyCheckBox= new JCheckBox(i18n.getString("ProxySettingsPanel.useSameForAllLabel"));
		// Toggling the box re-runs the enable logic at once, so the secure and FTP rows follow it
		// while the dialog is open.
		useSameProxyCheckBox.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent event) {
				updateEnabledComponents();
			}
		});
		
		proxyDoNotUseList= new JTextPane();
		proxyDoNotUseList.setPreferredSize(new Dimension(256, 64));
		
		okayButton= new JButton(i18n.getString("ProxySettingsPanel.okayButton"));
		cancelButton= new JButton(i18n.getString("ProxySettingsPanel.cancelButton"));
		
		final JLabel typeLabel= new JLabel(i18n.getString("ProxySettingsPanel.typeLabel"), SwingConstants.LEFT);
		final JLabel proxyAddressLabel= new JLabel(i18n.getString("ProxySettingsPanel.proxyAddressLabel"), SwingConstants.CENTER);
		final JLabel portLabel= new JLabel(i18n.getString("ProxySettingsPanel.portLabel"), SwingConstants.RIGHT);
		final JLabel doNotUseLabel= new JLabel(i18n.getString("ProxySettingsPanel.doNotUseForAddressesLabel"), SwingConstants.LEFT);
		final JScrollPane paneScrollPane = new JScrollPane(proxyDoNotUseList, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		final JLabel semicolonLabel= new JLabel(i18n.getString("ProxySettingsPanel.useSemicolonToSeparateLabel"), SwingConstants.LEFT);

		// Runs after all the widgets it fills exist and before layout; setVisible repeats it on
		// every showing.
		loadSettings();
		
		GridBagConstraints c= new GridBagConstraints();
		c.gridx= 0;
		c.gridy= 0;
		c.gridwidth= 1;
		c.gridheight= 1;
		c.fill= GridBagConstraints.HORIZONTAL;
		c.anchor= GridBagConstraints.BASELINE;
		c.weightx= 0.0;
		c.weighty= 0.0;
		c.insets.left= 24;
		c.insets.right= 4;
		c.insets.top= 24;
		c.insets.bottom= 12;
		getContentPane().add(typeLabel, c);
		c.gridx= 1;
		c.weightx= 1.0;
		c.insets.left= 4;
		getContentPane().add(proxyAddressLabel, c);
		// Skips column 2, the colon column, so the port heading sits above the port fields in
		// column 3.
		c.gridx+= 2;
		c.weightx= 0.5;
		c.insets.right= 24;
		getContentPane().add(portLabel, c);
		
		// Each server row goes below the heading row; with four prefixes, the rows are gridy 1 to
		// 4.
		for (int i= 0; i < proxyServers.length; i++) {
			c.gridx= 0;
			c.gridy++;
			c.fill= GridBagConstraints.HORIZONTAL;
			c.anchor= GridBagConstraints.BASELINE;
			c.weightx= 0.0;
			c.insets.left= 24;
			c.insets.right= 4;
			c.insets.top= 2;
			c.insets.bottom= 2;
			getContentPane().add(proxyServers[i].label, c);
			
			c.gridx++;
			c.weightx= 1.0;
			c.insets.left= 4;
			getContentPane().add(proxyServers[i].address, c);
			
			c.gridx++;
			c.weightx= 0.0;
			getContentPane().add(proxyServers[i].colon, c);
			
			c.gridx++;
			c.weightx= 0.5;
			c.insets.right= 24;
			getContentPane().add(proxyServers[i].port, c);
		}

		c.gridx= 0;
		c.gridy++;
		// REMAINDER stays set for every later row, so each of those rows spans all four columns.
		c.gridwidth= GridBagConstraints.REMAINDER;
		c.anchor= GridBagConstraints.NORTH;
		c.weightx= 1.0;
		c.insets.left= 48;
		c.insets.right= 24;
		c.insets.top= 2;
		c.insets.bottom= 8;
		getContentPane().add(useSameProxyCheckBox, c);

		c.gridx= 0;
		c.gridy++;
		c.anchor= GridBagConstraints.CENTER;
		c.insets.left= 24;
		c.insets.right= 24;
		c.insets.top= 0;
		c.insets.bottom= 0;
		getContentPane().add(Box.createVerticalStrut(18), c);

		
		c.gridx= 0;
		c.gridy++;
		c.anchor= GridBagConstraints.SOUTH;
		c.insets.top= 8;
		c.insets.bottom= 2;
		getContentPane().add(doNotUseLabel, c);

		c.gridx= 0;
		c.gridy++;
		c.anchor= GridBagConstraints.CENTER;
		c.fill= GridBagConstraints.BOTH;
		// Only the bypass list gets vertical weight, so it takes any extra height.
		c.weighty= 1.0;
		c.insets.top= 2;
		c.insets.bottom= 2;
		getContentPane().add(paneScrollPane, c);
		
		c.gridx= 0;
		c.gridy++;
		c.anchor= GridBagConstraints.NORTH;
		c.fill= GridBagConstraints.HORIZONTAL;
		c.weighty= 0.0;
		c.insets.top= 2;
		c.insets.bottom= 8;
		getContentPane().add(semicolonLabel, c);
		
		JPanel buttons= new JPanel(new GridLayout(1, 2, 12, 0));
		buttons.add(okayButton);
		buttons.add(cancelButton);

		// NONE with LINE_END keeps the button pair at its preferred width, against the trailing
		// edge.
		c.fill= GridBagConstraints.NONE;
		c.anchor= GridBagConstraints.LINE_END;
		
		c.gridx= 0;
		c.gridy++;
		c.insets.left= 24;
		c.insets.right= 24;
		c.insets.top= 24;
		c.insets.bottom= 8;
		getContentPane().add(buttons, c);
		
		okayButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ignored) {
				// Stores before dispose, so the caller's fields and the store are both updated by
				// the time the dialog closes.
				storeSettings();

				
				dispose();
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ignored) {
				// Nothing is written, and the next setVisible(true) reloads from the store, so the
				// edits are lost.
				dispose();
			}
		});
	}

	
	/* (non-Javadoc)
	 * @see java.awt.Dialog#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Set on each showing so that Enter triggers OK.
			getRootPane().setDefaultButton(okayButton);
			// Reloading here drops edits left from a cancelled earlier showing and picks up the
			// caller's current entry text.
			loadSettings();
		}
		super.setVisible(visible);
	}
	
	
	private void loadSettings() {
		for (int i= 0; i < proxyServers.length; i++) {
			// A missing key yields an empty string, so a fresh store shows blank rows.
			proxyServers[i].address.setText(properties.getStringSetting(PROXY_PREFIX[i]+"ProxyAddress", ""));
			proxyServers[i].port.setText(properties.getStringSetting(PROXY_PREFIX[i]+"ProxyPort", ""));
		}
	    // Take what was entered on the initial dialog
		proxyServers[0].address.setText(addressEntry.getText());
		// Replaces what was just read for row 0, so the caller's fields win over the stored http
		// values.
		proxyServers[0].port.setText(portEntry.getText());
		
		useSameProxyCheckBox.setSelected(properties.getBooleanSetting(USE_SAME_PROXY_SERVER_PREF, false));
		proxyDoNotUseList.setText(properties.getStringSetting(DO_NOT_USE_PROXY_SERVER_ADDRESS_LIST_PREF, ""));
		// setSelected fires the change listener only when the state actually changes, so this
		// explicit call keeps the rows in step even when the loaded value equals the old one.
		updateEnabledComponents();
	}
	
	private void storeSettings() {
		for (int i= 0; i < proxyServers.length; i++) {
			// setSetting ignores a value equal to the stored one, so unchanged fields do not mark
			// the store dirty; an empty field is stored as an empty string, not removed.
			properties.setSetting(PROXY_PREFIX[i]+"ProxyAddress", proxyServers[i].address.getText());
			properties.setSetting(PROXY_PREFIX[i]+"ProxyPort", proxyServers[i].port.getText());
			
			if (i == 0) {
				//Take these values just like user entered them on the initial proxy dialog
				addressEntry.setText(proxyServers[i].address.getText());
				// Keeps the caller's fields in step with the http row.
				portEntry.setText(proxyServers[i].port.getText());
			}
		}
		
		// Only the in-memory store changes here; nothing in this method calls saveAppProperties.
		properties.setSetting(USE_SAME_PROXY_SERVER_PREF, useSameProxyCheckBox.isSelected());
		properties.setSetting(DO_NOT_USE_PROXY_SERVER_ADDRESS_LIST_PREF, proxyDoNotUseList.getText());
	}
	
	private void updateEnabledComponents() {
		// A checked box gives false, disabling the secure and FTP rows while http and socks stay
		// editable; the disabled rows keep their text and storeSettings still saves them.
		boolean enabled= !useSameProxyCheckBox.isSelected();
		
		if (secureProxyIdx >= 0) {
			proxyServers[secureProxyIdx].address.setEnabled(enabled);
			proxyServers[secureProxyIdx].port.setEnabled(enabled);
		}
		
		if (ftpProxyIdx >= 0) {
			proxyServers[ftpProxyIdx].address.setEnabled(enabled);
			proxyServers[ftpProxyIdx].port.setEnabled(enabled);
		}
	}
}
