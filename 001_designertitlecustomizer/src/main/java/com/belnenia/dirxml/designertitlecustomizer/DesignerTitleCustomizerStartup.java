/*
 * Sets the workbench window title at startup from a format with $...$ placeholders, read from the
 * plugin's configuration-scope preferences. earlyStartup expands the format into the
 * customizedName field, sets the shell text synchronously on the UI thread, then queues
 * addListeners. The listeners reapply customizedName on perspective activation and on part
 * activation, deactivation or bring-to-top. They recompute it when the mode or format preference
 * changes; every title update reads the field, so initializeName must run first.
 */
package com.belnenia.dirxml.designertitlecustomizer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.Preferences;

public class DesignerTitleCustomizerStartup implements IStartup {

  private String customizedName;
  
  private static final String INSTALL_NAME = "$installName$";
  private static final String INSTALL_LOCATION = "$installLocation$";
  private static final String APP_VERSION = "$appVersion$";
  private static final String APP_NAME = "$appName$";
  private static final String APP_TYPE = "$appType$";
  private static final String WS_LOCATION = "$wsLocation$";
  private static final String WS_NAME = "$wsName$";
  
  private static final String TITLE_MODE_KEY="titleMode";
  private static final String TITLE_FORMAT_KEY="titleFormat";
  
  /**
   * Used when no preference is stored; with an app named MyApp at version 4.8.2, the first format
   * gives "MyApp 4.8.2" and the second appends the workspace path in parentheses.
   */
  static final String DEFAULT_MODE="version";
  static final String DEFAULT_FORMAT_1 = APP_NAME + " " +APP_VERSION;
  static final String DEFAULT_FORMAT_2 = APP_NAME + " " + APP_VERSION + " - (" + WS_LOCATION + ")";
  
  /**
   * Same qualifier as the preference page's store, so values saved there are read here.
   */
  private final Preferences prefs  = ConfigurationScope.INSTANCE.getNode("com.belnenia.dirxml.designertitlecustomizer");

  @Override
  public void earlyStartup() {
    
    // earlyStartup is called off the UI thread, so the name is computed here and only the shell
    // access goes through the Display.
    initializeName();

    //Change the title using an anonymous Runnable 
    Display.getDefault().syncExec(
			new Runnable() {
				@Override
				public void run() {
						IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						// No window is active while focus is outside the workbench; the title then
						// goes to its first window.
						if (win == null)
							win = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
						win.getShell().setText(customizedName);
				}
    });  
    
 
   
    //Add the listeners later on the UI thread, once the active window is available
    Display.getDefault().asyncExec (new Runnable() { public void run() { addListeners();  }  });

  }

	/**
	 * Queued with asyncExec, so the title is set after the current event handling returns; unlike
	 * earlyStartup it does nothing when no window is active.
	 */
	private void updateWindowTitle() {
		Display.getDefault().asyncExec (new Runnable() {
				@Override
				public void run() {
					IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (win != null)
						win.getShell().setText(customizedName);
				}
			}  );  
	}

  private void initializeName() {
    // Folder names come from the URL path; for a path of /opt/app/ the File name is app and its
    // path is /opt/app.
    File installFolder = new File(Platform.getInstallLocation().getURL().getPath());
    File workspaceFolder = new File(Platform.getInstanceLocation().getURL().getPath());
    
    IProduct product = Platform.getProduct();
    String appName = product.getName() != null ? product.getName() : "";
    String appVersion = product.getDefiningBundle().getVersion().toString();
    String appType = "";
    
    //Read the version number and type from the RCP plugin.properties
	Bundle rcpBundle = Platform.getBundle("com.novell.idm.rcp"); //$NON-NLS-1$
	URL pluginPropertiesURL = rcpBundle.getEntry("plugin.properties"); //$NON-NLS-1$
	File pluginPropertiesFile = null;
	try {
		URL pluginPropertiesFileURL = FileLocator.toFileURL(pluginPropertiesURL);
		// Rebuilding the URI from protocol and path gives a file URI the File constructor accepts;
		// either failure is only printed and leaves the file null.
		URI pluginPropertiesFileURI = new URI(pluginPropertiesFileURL.getProtocol(), pluginPropertiesFileURL.getPath(), null);
		pluginPropertiesFile = new File(pluginPropertiesFileURI);
	} catch (URISyntaxException e1) {
		e1.printStackTrace();
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	if (pluginPropertiesFile != null && pluginPropertiesFile.exists()) {
	try {

		FileReader propFileReader= new FileReader(pluginPropertiesFile);
		Properties props = new Properties();
		try {
			props.load(propFileReader);
			if (props.containsKey("productBlurb")) {
				String raw = (String) props.get("productBlurb");
				// Keeps the text between "Version: " and the character before "Build": "Version:
				// 4.8.2 Build 7" gives 4.8.2; without a match the whole blurb becomes the version.
				appVersion = raw.replaceFirst("(?s).*Version: (.+).Build.*", "$1");
				// A blurb marked LDAP, or a version starting with CE or 4.7 to 4.9, counts as
				// LDAP; any other blurb gives NCP, and without a blurb the type stays empty.
				if (raw.contains("(LDAP)") || appVersion.matches("(CE|4\\.[789]).*")) {
			    	appType = "LDAP";
			    }else {
			    	appType = "NCP";
			    }
			}
		}finally {
			propFileReader.close();
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	}
	

    String customizationFormat  = prefs.get(TITLE_FORMAT_KEY, DEFAULT_FORMAT_1);
    String titleMode  = prefs.get(TITLE_MODE_KEY, DEFAULT_MODE);
    
    if (titleMode.equals("disabled")) {
    	customizedName = appName;
    } else {
	    customizedName = customizationFormat;
	    // Each placeholder is replaced at every occurrence in this fixed order, so text inserted
	    // by an earlier replacement can itself be expanded by a later one.
	    customizedName = customizedName.replace(APP_NAME, appName);
	    customizedName = customizedName.replace(APP_TYPE, appType);
	    customizedName = customizedName.replace(APP_VERSION, appVersion);
	    customizedName = customizedName.replace(INSTALL_NAME, installFolder.getName());
	    customizedName = customizedName.replace(INSTALL_LOCATION, installFolder.getPath());
	    customizedName = customizedName.replace(WS_NAME, workspaceFolder.getName());
	    customizedName = customizedName.replace(WS_LOCATION, workspaceFolder.getPath());
	    
	    // Write the unexpanded format back to the preferences
	    prefs.put(TITLE_FORMAT_KEY, customizationFormat);
    }
  }

  private void addListeners() {
	  // This runs through asyncExec after the first title is set. Without an active window the
	  // listeners go to the workbench's first window.
	  IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	  if (win == null)
		  win = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		    
		win.addPerspectiveListener( new  IPerspectiveListener() {

				@Override
				public void perspectiveChanged(IWorkbenchPage page,
						IPerspectiveDescriptor perspective, String changeId) {
					//nothing to do here, only activation matters
				}

				@Override
				public void perspectiveActivated(IWorkbenchPage page,IPerspectiveDescriptor perspective) {
					updateWindowTitle();			
				}

		});


	  // Attached to the page active at this point; partActivated, partDeactivated and
	  // partBroughtToTop each requeue the current title.
	  win.getActivePage().addPartListener(new IPartListener() {	
			@Override
			public void partOpened(IWorkbenchPart part) {
			
			}
		
			@Override
			public void partDeactivated(IWorkbenchPart part) {
				updateWindowTitle();		
			}
		
			@Override
			public void partClosed(IWorkbenchPart part) {
			}
		
			@Override
			public void partBroughtToTop(IWorkbenchPart part) {
				updateWindowTitle();		
			}
		
			@Override
			public void partActivated(IWorkbenchPart part) {
				updateWindowTitle();		
			}
	  });
	  
	  // A separate store on the same qualifier; a mode or format change saved from the page
	  // recomputes customizedName before the title is requeued, so the new format shows without a
	  // restart.
	  IPreferenceStore prefStore = new ScopedPreferenceStore (ConfigurationScope.INSTANCE, "com.belnenia.dirxml.designertitlecustomizer");
	  
	  prefStore.addPropertyChangeListener(new IPropertyChangeListener() {
		
		  @Override
		  public void propertyChange(PropertyChangeEvent event) {
			if (event.getProperty().equals(TITLE_FORMAT_KEY) || event.getProperty().equals(TITLE_MODE_KEY)) {
				initializeName();
				updateWindowTitle();
			}
		  }
	  });
	  
  }
}
