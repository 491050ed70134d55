package com.melnofen.launcher.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * In-memory view of a properties file. Changes only reach disk through saveAppProperties, which
 * writes only when a setter has actually changed a value.
 */
public class UtilityProperties {
	//
	// Loaded Property File Store
	//
	private final Properties	propertyStore = new Properties();
	
	private File appPropertiesFile;

	private boolean dirty;
	
	
	UtilityProperties(final String propertiesFilePath) {
		if (propertiesFilePath == null) {
			throw new NullPointerException("null settings path");
		}
		
		dirty= false;
		
		appPropertiesFile= new File(propertiesFilePath).getAbsoluteFile();
		try {
			// If canonicalization fails the absolute path is kept and loading still proceeds.
			appPropertiesFile= appPropertiesFile.getCanonicalFile();
		}
		catch (Throwable thr) {
			thr.printStackTrace();
		}
		
		this.loadAppProperties();
	}
	
	
	/**
	 * Reloads the properties from the settings file; when the file is missing
	 * the store stays empty and default settings apply.
	 */
	public void loadAppProperties() {
		// Cleared first, so a reload drops keys that are no longer in the file, and a read error
		// leaves a store that may be empty or partly filled.
		propertyStore.clear();
		if (!appPropertiesFile.exists()) {
			Logger.getSharedInstance().println("Warning: settings file "+appPropertiesFile+" does not exist, default settings apply");
			return;
		}
		
		FileInputStream appProps = null;
		try {
			appProps = new FileInputStream(appPropertiesFile);
			propertyStore.load(appProps);
		} 
		catch (IOException ioe) {
			Logger.getSharedInstance().exception(ioe, "reading settings file "+appPropertiesFile);
		} 
		finally {
			if (appProps != null) {
				try {
					appProps.close();
				} catch (Throwable ignored) {}
			}
		}
	}
	
	public void setSetting(final String key, final String newValue) {
		String currentValue= propertyStore.getProperty(key);
		// No-op when the value is unchanged, so setting the same value again does not trigger a
		// save; a null value removes the key.
		if ((currentValue == null && newValue == null) ||
			(currentValue != null && currentValue.equals(newValue))) {
			return;
		}
		
		dirty= true;
		if (newValue == null) {
			propertyStore.remove(key);
		}
		else {
			propertyStore.setProperty(key, newValue);
		}
	}
	
	
	
	/* 
	 * Basic Settings Access Methods
	 */
	public boolean getBooleanSetting(final String key, final boolean dflt) {
		return booleanValue(getSetting(key), dflt);
	}
	
	public String getSetting(final String key) {
		return getSetting(key, null);
	}
	
	public void setSetting(final String key, final boolean val) {
		setSetting(key, val?"true":"false");
	}

	public String getSetting(final String key, final String defaultValue) {
		return propertyStore.getProperty(key, defaultValue);
	}
	
	public String getStringSetting(final String key, final String defaultValue) {
		return getSetting(key, defaultValue);
	}
	
	public static boolean booleanValue(final Object value, final boolean dflt) {
		if (value == null) {
			return dflt;
		}
		if (value instanceof Boolean) {
			return ((Boolean)value);
		}
		
		// Accepts true/yes and false/no in any case; any other text, such as "1", yields the
		// default.
		String sval = String.valueOf(value);
		if (sval.equalsIgnoreCase("true") ||
			sval.equalsIgnoreCase("yes"))  {
			return true;
		}
		else if (sval.equalsIgnoreCase("false") ||
			sval.equalsIgnoreCase("no")) {
			return false;
		}
		return dflt;
	}
	
	
	public int getIntegerSetting(final String key, final int dflt) {
		return integerValue(getSetting(key), dflt);
	}
	
	public void setSetting(final String key, final int val) {
		setSetting(key, String.valueOf(val));
	}
	
	public static int integerValue(final Object value, final int dflt) {
		if (value == null) {
			return dflt;
		}
		if (value instanceof Number) {
			// Numbers are truncated by intValue, so 3.9 becomes 3.
			return ((Number)value).intValue();
		}
				
		String sval = String.valueOf(value);
		try {
		    // Text that is not a plain decimal int, for example " 8" or "99999999999", falls back
		    // to the default.
		    return Integer.parseInt(sval);
		}
		catch (NumberFormatException nfe) {
		    return dflt;
		}
	}

	/**
	 * Save the application properties file.
	 * 1.  Write to a temporary file
	 * 2.  If the temporary file differs from the current app properties
	 *     file, create a backup in a temporary file of the current saved
	 *     properties 
	 * 3.  Move the temporary file (now with the current save properties)
	 *     into the app properties file.
	 */
	public void saveAppProperties() {
		if (!dirty) {
			return;
		}
		
		File containingDirectory= appPropertiesFile.getParentFile();
		// getParentFile is non-null here because the path was made absolute in the constructor.
		if (containingDirectory.exists() && !containingDirectory.isDirectory()) {
			throw new RuntimeException("Settings file containing directory is not a directory: "+containingDirectory);
		}
		if (!containingDirectory.exists()) {
			if (!containingDirectory.mkdirs()) {
				throw new RuntimeException("Failed to create containing directory tree: "+containingDirectory);
			}
		}
		
		File saveFile= null;
		
		try {
		    // Create temporary file
			String appPropertiesFileBaseName= appPropertiesFile.getName().split("\\.", 2)[0];
		    try {
		    	saveFile = File.createTempFile(appPropertiesFileBaseName, null, containingDirectory);
		    } 
		    catch (IOException | IllegalArgumentException ioe) {
		    	// IllegalArgumentException: a base name of fewer than three characters is too short
		    	// a prefix for createTempFile.
		    	Logger.getSharedInstance().exception(ioe, "saving to "+appPropertiesFileBaseName+" in "+containingDirectory);
		    	Logger.getSharedInstance().println("Attempting direct save...");
		    	// Fallback writes straight into the live file, so an interrupted write can leave
		    	// it truncated; the backup and move steps below are then skipped.
		    	saveFile = appPropertiesFile;
		    }
		    
		    // Save current properties onto temporary file
		    FileOutputStream appProps = null;
		    try {
		    	appProps = new FileOutputStream(saveFile);
		    	propertyStore.store(appProps, "---Saved---");
		    }
		    catch (IOException ioe) {
		    	throw new RuntimeException("Failed to save properties", ioe);
		    }
		    finally {
		    	if (appProps != null) {
		    		try { 
		    			appProps.close(); 
		    		}
		    		catch (Throwable thr) {
		    		}
		    		appProps= null;
		    	}
		    }

		    if (!saveFile.equals(appPropertiesFile)) {
		    	// Move current contents of app props file to backup
		    	File backupFile= null;
		    	try {
		    		if (appPropertiesFile.exists()) {
						// Create backup file
			    		try {
			    			// The current file is moved onto the freshly created empty .bkp file,
			    			// so REPLACE_EXISTING is required for the move.
			    			backupFile = File.createTempFile(appPropertiesFileBaseName, ".bkp", containingDirectory);
			    			if (!replaceFile(backupFile, appPropertiesFile)) {
			    				Logger.getSharedInstance().println("Failed to backup "+appPropertiesFile);
			    			}
			    		}
			    		catch (IOException thr) {
			    			thr.printStackTrace();
			    		}
		    		}
		    		
		    		// Atomic move within the same directory, so readers see either the old file or
		    		// the complete new one.
		    		if (!replaceFile(appPropertiesFile, saveFile)) {
		    			throw new RuntimeException("Failed to move saved properties into place: "+saveFile);
		    		}
		    		
		    		if (!appPropertiesFile.exists()) {
		    			throw new RuntimeException("Failed to save properties: "+appPropertiesFile);
		    		}
		    	}
		    	finally {
					// When the new file could not be moved into place, the backup holds the only
					// copy of the old settings, so it is moved back; otherwise it is deleted.
					if (backupFile != null) {
						if (!appPropertiesFile.exists()) {
							replaceFile(appPropertiesFile, backupFile);
						}
						if (backupFile.exists()) {
							backupFile.delete();
						}
					}
		    	}
		    }
		}
		finally {		
		    if (saveFile != null) {
		    	if (!saveFile.equals(appPropertiesFile)) {
					// Cleanup temporary file
					if (saveFile.exists()) {
						saveFile.delete();
					}
					saveFile= null;
		    	}    	
		    }
		}
		
		Logger.getSharedInstance().println("Saved "+appPropertiesFile);
		
		// Reached only when no exception was thrown, so a failed save leaves the store dirty and a
		// later call retries.
		dirty= false;
	}
	
	private boolean replaceFile(final File toFile, final File fromFile)  {
		Path toPath= Paths.get(toFile.getAbsolutePath());
		Path fromPath= Paths.get(fromFile.getAbsolutePath());
		try {
			// ATOMIC_MOVE throws instead of falling back to copying when the file system cannot
			// move atomically; that case is reported as false.
			Files.move(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (Throwable thr) {
			thr.printStackTrace();
			return false;
		}
		return true;
	}
}
