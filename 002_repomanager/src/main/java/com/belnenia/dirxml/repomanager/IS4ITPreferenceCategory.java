/*
 * Supplies an empty field-editor preference page that adds no editors and only sets a description
 * that points the user to its sub pages.
 */
package com.belnenia.dirxml.repomanager;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Parcel Service preference category parent page.
 *
 */

public class IS4ITPreferenceCategory extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public IS4ITPreferenceCategory() {
    }

    @Override
    public void init(IWorkbench workbench) {
        setDescription("See sub pages");
    }

	@Override
	protected void createFieldEditors() {
		
	}

}
