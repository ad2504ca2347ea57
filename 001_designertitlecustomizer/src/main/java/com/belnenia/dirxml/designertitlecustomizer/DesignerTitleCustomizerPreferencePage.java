/*
 * Preference page for the two keys the startup class reads: a radio group for the title mode, a
 * text field for the custom format, and a label listing the placeholders. init binds the page to
 * the configuration-scope store and registers defaults before the field editors are built. When
 * the mode changes, propertyChange enables the text field only for the custom mode. For the two
 * version modes it also fills the field with the matching default format.
 */
package com.belnenia.dirxml.designertitlecustomizer;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class DesignerTitleCustomizerPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	StringFieldEditor customTitleFormat;
	Label customFormatDescription;
	RadioGroupFieldEditor titleMode;

	public DesignerTitleCustomizerPreferencePage() {
		super(GRID);
	}

	@Override
	public void createFieldEditors() {
		
		titleMode = new RadioGroupFieldEditor(
			"titleMode", 
			"Customization", 
			1, 
			new String[][] { 
				{ "Disabled", "disabled" }, 
				{ "Append Version", "version" },
				{ "Append Version and Workspace", "version-workspace" },
				{ "Custom Title Format", "custom" } 
			}, 
			getFieldEditorParent(), 
			true);
		
		addField(titleMode);
		
		customTitleFormat= new StringFieldEditor(
			"titleFormat", 
			"Custom: ", 
			getFieldEditorParent());		
		// The initial enabled state comes from the stored mode, which needs the store set in init;
		// afterwards propertyChange keeps it in step with the radio selection.
		customTitleFormat.setEnabled(getPreferenceStore().getString("titleMode").equals("custom"), getFieldEditorParent());			
		addField(customTitleFormat);
		
		customFormatDescription = new Label(getFieldEditorParent(), SWT.WRAP);
		customFormatDescription.setText (
			"\t "+"$appName$"        +"         \t name of the application \n" +
			"\t "+"$appVersion$"     +"      \t application version \n" +
			"\t "+"$appType$"        +"         \t \"LDAP\" or \"NCP\" \n" +
			"\t "+"$installName$"    +"     \t name of the install folder \n" +
			"\t "+"$installLocation$"+" \t full path to the install folder \n" +
			"\t "+"$wsName$"         +"          \t name of the workspace folder \n" +
			"\t "+"$wsLocation$"     +"      \t full path to the workspace folder" );

		// Spans two grid columns so the label sits under both the field editor's label column and
		// its text column.
		customFormatDescription.setLayoutData(new GridData(SWT.FILL, SWT.TOP,true, false, 2, 2));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore ( new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.belnenia.dirxml.designertitlecustomizer"));

		//register our default preference values
		DesignerTitleCustomizerPreferenceDefaults defaultsSetter = new DesignerTitleCustomizerPreferenceDefaults();
		defaultsSetter.initializeDefaultPreferences();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ( event.getSource() == titleMode)  {
			String newValue = (String) event.getNewValue();
			customTitleFormat.setEnabled(newValue.equals("custom"), getFieldEditorParent());
			
			// Choosing version or version-workspace overwrites any typed format with the preset;
			// disabled and custom leave the field's text unchanged.
			if (newValue.equals("version")) customTitleFormat.setStringValue( DesignerTitleCustomizerStartup.DEFAULT_FORMAT_1);
			if (newValue.equals("version-workspace")) customTitleFormat.setStringValue( DesignerTitleCustomizerStartup.DEFAULT_FORMAT_2);
		}
		// Every event is passed on, since the superclass tracks field editor validity through
		// these events.
		super.propertyChange(event);
	}

}
