/*
 * Preference page with a single radio group choosing how constraints are evaluated; the choice is
 * stored under the key "ConstraintEvaluation" in the plugin's preference store.
 */
package ValriLor.prefs;

import ValriLor.ValriLorPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ArmaniPreferences extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	
	public ArmaniPreferences() {
		super("Constraints", GRID);
	}
	
	protected void createFieldEditors() {
		// Each row pairs a visible label with the value written to the store. The column count of
		// 1 stacks the options vertically, and the final true puts them inside a titled group.
		RadioGroupFieldEditor analysisGroup = new RadioGroupFieldEditor("ConstraintEvaluation", "Evaluation", 1, new String[][]{
				{"Do not evaluate constraints", "$NoEvaluation"}, 
				{"Evaluate constraints in background", "$EvaluateBackground$"},
				{"Pause while constraints are evaluated", "$EvaluateForeground$"}
		}, getFieldEditorParent(), true);
		addField(analysisGroup);
	}

	public void init(IWorkbench workbench) {
	}

    /**
     * Values go to the plugin's store, so other ValriLor code can read them by key.
     */
    protected IPreferenceStore doGetPreferenceStore() {
        return ValriLorPlugin.getDefault().getPreferenceStore();
    }
}
