/*
 * Registers fallback values in the plugin's preference store for the update, monitoring and
 * tracing keys, taking the update and trace values from static fields of UpdateService and Tracer.
 * setDefault changes only the default, so any value a user has stored stays in effect.
 */
package com.belnenia.dirxml.repomanager;

import com.belnenia.dirxml.repomanager.views.Tracer;
import com.belnenia.dirxml.repomanager.views.UpdateService;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class ParcelServicePreferenceDefaults extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        store.setDefault("AutoUpdate", UpdateService.defaultAutoUpdate);
        store.setDefault("AutoUpdateInterval", UpdateService.defaultAutoUpdateInterval);
        store.setDefault("UpdateSite", UpdateService.defaultUpdateSite);

        // The monitoring defaults are literals here, and "reload" must match one of the values
        // offered by the page's radio group ("reload" or "notify").
        store.setDefault("AutoRefresh", true);
        store.setDefault("AutoRefreshAction", "reload");

        store.setDefault("TraceToFile", Tracer.defaultTraceToFile);
        store.setDefault("TraceToFileAppend", Tracer.defaultTraceToFileAppend);
        store.setDefault("TraceToConsole", Tracer.defaultTraceToConsole);
        store.setDefault("TraceFile", Tracer.defaultTraceFile);
	}
}
