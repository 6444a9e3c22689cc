/*
 * Preference page with two text editor checkboxes, typechecking on switching to the text editor
 * and formatting on save, both kept in the plugin's preference store.
 */
package ValriLor.prefs;

import ValriLor.ValriLorPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TextEditorSynchronizationPreferences extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {
	
	public TextEditorSynchronizationPreferences() {
		super("Text Editor", GRID);
	}
	
	protected void createFieldEditors() {
		BooleanFieldEditor autoTypecheck = new BooleanFieldEditor(
				"TextEditor.AutoTypecheck",
				"Automatically typecheck design when switching to text editor",
				getFieldEditorParent());
		BooleanFieldEditor autoFormat = new BooleanFieldEditor(
				"TextEditor.AutoFormat",
				"Format text when document is saved",
				getFieldEditorParent()
				);
		addField(autoTypecheck);
		addField(autoFormat);
	}

	public void init(IWorkbench workbench) {
		
	}
	
	protected IPreferenceStore doGetPreferenceStore() {
		return ValriLorPlugin.getDefault().getPreferenceStore();
	}
	
    /**
     * Sets the values the page falls back to: typechecking on, formatting off. The keys must match
     * those given to the field editors above, since the store looks them up by string.
     */
    public static void setDefaults(IPreferenceStore store) {
		store.setDefault("TextEditor.AutoTypecheck", true);
		store.setDefault("TextEditor.AutoFormat", false);
    }
}
