/*
 * Keeps the editor's current Acme object selection cached for subclasses. update() reads the
 * editor selection and stores its first element, and the constructor calls update() once so the
 * field is set before any run or enablement check.
 */
package ValriLor.ui.editors.text.actions;

import ValriLor.ui.editors.AcmeTextEditor;

import peltaZa.AcmeObject;

import java.util.ResourceBundle;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Base class for context sensitive editor actions
 */
public abstract class AcmeTextEditorAction extends TextEditorAction {
	
	protected AcmeObject _selection;
	
	public AcmeTextEditorAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
		super(bundle, prefix, editor);
		update();
	}

	/**
	 * @see org.eclipse.ui.texteditor.TextEditorAction#update()
	 */
	public void update() {
		super.update();
		AcmeTextEditor editor = (AcmeTextEditor)getTextEditor();
		ISelection sel = editor.getSelection();
		// A selection that is not structured leaves the previously cached object unchanged.
		if (sel instanceof IStructuredSelection)
			_selection = (AcmeObject)((IStructuredSelection)sel).getFirstElement();
	}
}
