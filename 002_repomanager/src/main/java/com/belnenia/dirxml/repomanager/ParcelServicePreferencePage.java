/*
 * Builds the preference page for update, monitoring and tracing settings as field editors bound to
 * the plugin's preference store, with explanatory labels, spacer rows and a button that starts an
 * update check. init runs before the editors are created, so the page already holds the Activator
 * store and its defaults when each editor loads its value. propertyChange enables or disables
 * dependent editors when the AutoUpdate or Monitoring checkbox is toggled. It then passes every
 * event to the base page, which tracks validity.
 */
package com.belnenia.dirxml.repomanager;

import com.belnenia.dirxml.repomanager.views.UpdateService;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Parcel Service preference page.
 *
 */

@SuppressWarnings("restriction")
public class ParcelServicePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * The editors are kept in fields so that propertyChange can compare an event's source against
     * them and toggle the dependent editors.
     */
    BooleanFieldEditor      autoUpdate;
    IntegerFieldEditor      autoUpdateInterval;
    StringFieldEditor       updateSite;

    BooleanFieldEditor      autoRefresh;
    RadioGroupFieldEditor   autoRefreshAction;

    BooleanFieldEditor      traceToConsole;
    BooleanFieldEditor      traceToFile;
    RadioGroupFieldEditor   traceToFileAppend;
    StringFieldEditor       traceFile;

    public ParcelServicePreferencePage() {
        // In GRID style the base page sets the shared grid's column count after all editors are
        // added, so the plain labels and the button below set their own span to fill whole rows.
        super(FieldEditorPreferencePage.GRID);
    }

    @Override
    public void createFieldEditors() {
        Label l;

        l = new Label(getFieldEditorParent(), SWT.WRAP);
        // The bundle id must match this plugin's symbolic name, because getBundle yields null for
        // an unknown id.
        l.setText("Current version is " + Platform.getBundle("com.belnenia.dirxml.repomanager").getVersion().toString());
        l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 2));

        // An empty label spanning the row serves as vertical spacing between sections.
        l = new Label(getFieldEditorParent(), SWT.NONE);
        l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));

        l = new Label(getFieldEditorParent(), SWT.WRAP);
        l.setText("AutoUpdate checks for updates each time Parcel Service is loaded and the AutoUpdate interval has passed " +
                "\nsince the last successful check occured.");
        l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 2));

        // Each editor's key must equal the key given a default in ParcelServicePreferenceDefaults;
        // the "&" marks the mnemonic letter in the label.
        autoUpdate = new BooleanFieldEditor("AutoUpdate",
                "Enable &AutoUpdate",
                getFieldEditorParent());
        addField(autoUpdate);

        autoUpdateInterval = new IntegerFieldEditor("AutoUpdateInterval",
                "   &Interval (sec)",
                getFieldEditorParent());
        addField(autoUpdateInterval);

        updateSite = new StringFieldEditor("UpdateSite",
                "   Update &URL",
                getFieldEditorParent());
        addField(updateSite);

        // The button is a plain SWT widget rather than a field editor, so nothing it does is
        // stored or restored with the page.
        Button updateLink = new Button(getFieldEditorParent(), SWT.FLAT);
        updateLink.setText(" Check for Updates... ");
        updateLink.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The listener reacts to MouseDown, and this check limits it to the primary mouse
                // button.
                if(event.button == 1) {
                    UpdateService.update(true);
                }
            }
        });
        updateLink.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));

        l = new Label(getFieldEditorParent(), SWT.NONE);
        l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));

        l = new Label(getFieldEditorParent(), SWT.WRAP);
        l.setText("Monitoring watches local repos for external changes and notifies or refreshes the table if required.");
        l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 2));

        autoRefresh = new BooleanFieldEditor("AutoRefresh",
                "Enable &Monitoring",
                getFieldEditorParent());
        addField(autoRefresh);

        // One column stacks the two choices vertically. Each pair is a display label and the value
        // stored under AutoRefreshAction, and the final true draws the choices inside a titled
        // group.
        autoRefreshAction = new RadioGroupFieldEditor("AutoRefreshAction",
                "When an external change is detected...",
                1,
                new String[][] { { "reload table data.", "reload" },
                                 { "notify me about changes.", "notify"} },
                getFieldEditorParent(), true);
        addField(autoRefreshAction);

        l = new Label(getFieldEditorParent(), SWT.NONE);
        l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));

        l = new Label(getFieldEditorParent(), SWT.NONE);
        l.setText("Tracing writes verbose debugging information to a file or the console.");
        l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 2));

        traceToConsole = new BooleanFieldEditor("TraceToConsole",
                "Trace to Console",
                getFieldEditorParent());
        addField(traceToConsole);

        traceToFile = new BooleanFieldEditor("TraceToFile",
                "Trace to File",
                getFieldEditorParent());
        addField(traceToFile);

        // Two columns put Append and Overwrite side by side under an empty title, storing "append"
        // or "overwrite".
        traceToFileAppend = new RadioGroupFieldEditor("TraceToFileAppend",
                "",
                2,
                new String[][] { { "Append", "append" },
                                 { "Overwrite", "overwrite"} },
                getFieldEditorParent(), true);
        addField(traceToFileAppend);

        traceFile = new StringFieldEditor("TraceFile",
                "Trace File",
                getFieldEditorParent());
        addField(traceFile);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // BooleanFieldEditor reports its new state as a Boolean, which is why the cast is needed;
        // the toggle here affects only the interval and URL editors.
        if(event.getSource() == autoUpdate) {
            autoUpdateInterval.setEnabled((boolean)event.getNewValue(), getFieldEditorParent());
            updateSite.setEnabled((boolean)event.getNewValue(), getFieldEditorParent());
        }
        if(event.getSource() == autoRefresh) {
            // The radio group's label control is disabled separately from its buttons.
            autoRefreshAction.getLabelControl(getFieldEditorParent()).setEnabled((boolean)event.getNewValue());
            autoRefreshAction.setEnabled((boolean)event.getNewValue(), getFieldEditorParent());
        }
        // Calling the base class keeps its validity and Apply handling working for every editor,
        // including those not handled above.
        super.propertyChange(event);
    }

    @Override
    public void init(IWorkbench workbench) {
        // The store has to be set here, before the workbench builds the contents, because the base
        // page passes this store to each editor it initializes.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        // The defaults are reapplied each time the page opens; setDefault leaves any value a user
        // has stored untouched.
        new ParcelServicePreferenceDefaults().initializeDefaultPreferences();
    }    
}
