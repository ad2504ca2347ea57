/*
 * Registers the default title mode and format on the configuration-scope default node for this
 * plugin's qualifier, using the startup class's constants, so any store or node on that qualifier
 * falls back to them.
 */
package com.belnenia.dirxml.designertitlecustomizer;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class DesignerTitleCustomizerPreferenceDefaults extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		 IPreferenceStore prefs = new ScopedPreferenceStore(
		            ConfigurationScope.INSTANCE, "com.belnenia.dirxml.designertitlecustomizer");
		 
		 prefs.setDefault("titleMode", DesignerTitleCustomizerStartup.DEFAULT_MODE); 
		 prefs.setDefault("titleFormat", DesignerTitleCustomizerStartup.DEFAULT_FORMAT_1);
	}
}
