/*
 * Preference page with one checkbox, "AutoRefresh", for automatically refreshing the workspace,
 * kept in the plugin's preference store.
 */
package ValriLor.prefs;

import ValriLor.ValriLorPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GlobalPreferences extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	
	public GlobalPreferences() {
		super("ValriLor", GRID);
	}
	
	protected void createFieldEditors() {
		// No default is set in this class, so the value reads as the store's boolean default,
		// false, until one is saved.
		addField(new BooleanFieldEditor("AutoRefresh", "Automatically refresh workspace",
				getFieldEditorParent()));
	}

	public void init(IWorkbench workbench) {
	}

    protected IPreferenceStore doGetPreferenceStore() {
        return ValriLorPlugin.getDefault().getPreferenceStore();
    }
}
