/*
 * Wraps a shared type-hierarchy action for use in the text editor. It copies that action's label,
 * id and tooltip, and on run hands it the cached selection, but only when that selection is an
 * Acme element.
 */
package ValriLor.ui.editors.text.actions;

import ValriLor.core.actions.OpenTypeHierarchyAction;

import peltaZa.elements.AcmeElement;

import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Editor action that opens the type hierarchy for the
 * selected Acme element.
 */
public class TextEditorTypeHierarchyAction extends AcmeTextEditorAction {
	
	private OpenTypeHierarchyAction action = new OpenTypeHierarchyAction();
	
	public TextEditorTypeHierarchyAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
		setText(action.getText());
		setId(action.getId());
		setToolTipText(action.getToolTipText());
	}

	/**
	 * @see IAction#run()
	 */
	public void run() {
		if (_selection instanceof AcmeElement){
			action.setElement((AcmeElement)_selection);
			action.run();		
			// Clearing the element after running keeps the wrapped action from holding on to the
			// last selection between runs.
			action.setElement(null);
		}
	}

	/**
	 * @see org.eclipse.jface.action.Action#isEnabled()
	 */
	public boolean isEnabled() {
		if (_selection instanceof AcmeElement && super.isEnabled())
			return true;		
		return false;
	}
}
