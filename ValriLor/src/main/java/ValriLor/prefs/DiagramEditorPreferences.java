/*
 * Preference page for the diagram editor with three checkboxes: two error display options in one
 * group and a representation option in another, all stored in the plugin's preference store.
 * setDefaults supplies their initial values.
 */
package ValriLor.prefs;

import ValriLor.ValriLorPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DiagramEditorPreferences extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	public DiagramEditorPreferences() {
		super("Diagram Editor", GRID);
	}
	
	protected void createFieldEditors() {
		// The SWT Group frames the two error checkboxes, and its vertical FillLayout stacks them
		// one above the other.
		Group errorGroup = new Group(getFieldEditorParent(), SWT.NONE);
		errorGroup.setText("Error Options:");
		errorGroup.setLayout(new FillLayout(SWT.VERTICAL));
		BooleanFieldEditor errorInElementDisplay = new BooleanFieldEditor(
				"DiagramEditor.DisplayElementError", 
				"Place an error icon in elements with errors", errorGroup);
		BooleanFieldEditor floatinErrorDisplay = new BooleanFieldEditor(
				"DiagramEditor.DisplayFloatingError", 
				"Display floating error if the system has an error", errorGroup);
				
		addField(errorInElementDisplay);
		addField(floatinErrorDisplay);
		
		Group representationGroup = new Group(getFieldEditorParent(), SWT.NONE);
		representationGroup.setText("Representation options:");
		// Parented on the representation group, so this checkbox appears inside that frame rather
		// than directly on the page.
		BooleanFieldEditor repAutoOpen = new BooleanFieldEditor(
				"DiagramEditor.AutoOpenRepresentations",
				"Automatically open representations after creating",
				representationGroup);
		addField(repAutoOpen);
	}

	public void init(IWorkbench workbench) {
		
	}
	
    protected IPreferenceStore doGetPreferenceStore() {
        return ValriLorPlugin.getDefault().getPreferenceStore();
    }
    
    /**
     * Defaults: element error icons on, floating error and auto-open off. The keys must match the
     * field editor keys exactly, since the store looks values up by string.
     */
    public static void setDefaults(IPreferenceStore store) {
		store.setDefault("DiagramEditor.DisplayElementError", true);
		store.setDefault("DiagramEditor.DisplayFloatingError", false);
		store.setDefault("DiagramEditor.AutoOpenRepresentations", false);
    }
}
