/*
 * Wraps a TreeViewer that shows rule-check errors for whatever is set as input through
 * setErrorSource. A single AcmeError input is shown as the only root. An AcmeElement input lists
 * the errors that the current model's rule manager reports for it, and an AcmeEnumeration input
 * lists its items. Each error expands into its causes. ErrorLabelProvider labels elements by name
 * and errors by message, with an icon picked from the message type.
 */
package ValriLor.ui.views.parts;

import ValriLor.core.ASModel;
import ValriLor.util.ImageManager;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeElement;
import peltaZa.errorManagement.AcmeError;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class AcmeErrorTree {
	
	private static final Object[] emptyErrors = new Object[0];
	
	protected TreeViewer _viewer;
	protected AcmeError _rootError;
	
	class ErrorContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		
		public Object[] getElements(Object inputElement) {
			// A lone error is wrapped so its own message is a visible root instead of only its
			// causes.
			if (inputElement instanceof AcmeError) {
				return new Object[] {inputElement };
			}
			return getChildren(inputElement);
		}
		
		public void dispose() {
		}
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		
		public Object[] getChildren(Object parentElement) {
			Object[] children = emptyErrors;
			if (parentElement instanceof AcmeElement) {
				AcmeElement element = (AcmeElement) parentElement;
				// Errors come from the rule manager of the element's own design, through the model
				// that ASModel.current returns at call time.
				AcmeEnumeration errNum = 
				ASModel.current().getRuleManager(element.getParentDesign()).getErrors(element);
				
				// A null enumeration falls through to the shared empty array, so the element shows
				// no children.
				if (errNum != null) {
					children = new Object[errNum.getSize()];
					
					int index = 0;
					while (errNum.moreItems()) {
						AcmeError error = (AcmeError) errNum.getNextItem();
						children[index++] = error;
					}
					return children;
				}
			} else if (parentElement instanceof AcmeError) {
				
				AcmeError parentError = (AcmeError) parentElement;
				// Causes form the next tree level, so nested causes go as deep as the error chain
				// does.
				AcmeEnumeration errors = parentError.getCauses();
				children = new Object[errors.getSize()];
				int index = 0;
				while (errors.moreItems()) {
					children[index++] = errors.getNextItem();
				}
				return children;
			} else if (parentElement instanceof AcmeEnumeration) {
				AcmeEnumeration errors = (AcmeEnumeration) parentElement;
				int index = 0;
				children = new Object[errors.getSize()];
				while (errors.moreItems()) {
					children[index++] = errors.getNextItem();
				}
				return children;
			}
			return children;
		}
		
		public Object getParent(Object element) {
			return null;
		}
		
		public boolean hasChildren(Object element) {
			if (element instanceof AcmeError) {
				if (((AcmeError) element).getCauses().getSize() != 0) {
					return true;
				} else {
					return false;
				}
			} else if (element instanceof AcmeElement) {
				// Asks the rule manager again for the same errors getChildren would list, so the
				// expand arrow matches what is shown.
				AcmeEnumeration errEnum = 
						ASModel.current().getRuleManager(((AcmeElement) element).getParentDesign()).
						getErrors((AcmeElement) element);
				if ((errEnum == null) || (errEnum.getSize() == 0)) {
					return false;
				} else {
					return true;
				}
			} else {
				// Enumerations and other objects never report children; an enumeration is only
				// used as the input.
				return false;
			}
		}
	}
	
	
	static class ErrorLabelProvider extends LabelProvider {
		final AcmeErrorTree _tree;
		
		ErrorLabelProvider(AcmeErrorTree tree) {
			_tree = tree;
		}
		
		public Image getImage(Object element) {
			
			if (element instanceof AcmeError) {
				AcmeError error = (AcmeError) element;
				int type = error.getMsgType();
				// 2 = error, 1 = warning
				if (type == 2)
					return ImageManager.getIcon("ID_ERROR");
				if (type == 1)
					return ImageManager.getIcon("ID_WARNING");
			}
			// Errors with any other message type, and all non-error nodes, show no icon.
			return null;
		}
		
		public String getText(Object element) {
			if (element instanceof AcmeElement) {
				return ((AcmeElement) element).getName();
			} else if (element instanceof AcmeError) {
				return ((AcmeError) element).getErrorMessage();
			} else {
				// Unknown nodes get an empty label, not an exception.
				return "";
			}
		}
	}
	
	public AcmeErrorTree(Composite parent) {
		// Scrollbars in both directions let long error messages and deep cause chains be scrolled.
		_viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		_viewer.setContentProvider(new ErrorContentProvider());
		_viewer.setLabelProvider(new ErrorLabelProvider(this));
	}
	
	public void setErrorSource(AcmeObject element) {
		_viewer.setInput(element);
	}
	
	public void setVisible(boolean visible) {
		_viewer.getTree().setVisible(visible);
	}
	
	public Tree getTree() {
		return _viewer.getTree();
	}
}
