/*
 * Tracks the project, Acme design and multi-page editor the workbench user is working on, held in
 * a single shared object that is created on first use. A navigator selection listener and a part
 * listener, both registered in the constructor, pass workbench events to setActiveProject and
 * setActiveEditor. Each active-project change notifies the registered IASContextListeners with an
 * ASContextEvent that carries the values held before the change. Design changes are recorded
 * through setActiveDesign but raise no notification.
 */
package ValriLor.core;

import ValriLor.ValriLorPlugin;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.util.Debug;

import peltaZa.elements.AcmeDesign;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.views.navigator.IResourceNavigator;

public class ASContext {
	
	/**
	 * Shared instance, created on the first call to current or initialize.
	 */
	private static ASContext _instance = null;
	
	private IProject _activeProject = null;

	private AcmeDesign _activeDesign = null;

	private Map _managedDesigns = null;
    
    private MultiPageAcmeEditor _activeEditor = null;
    
    /**
     * Each of these holds the value replaced by the last set call of its kind; fireContextChanged
     * passes them to listeners as the "before" state.
     */
    private IProject _prevProject = null;

	private AcmeDesign _prevDesign = null;

	private MultiPageAcmeEditor _prevEditor = null;

	private List _listeners = null;
    

	private ISelectionListener _selectionListener =
		new ISelectionListener() {
		// Only navigator selections count, and the project of the first selected resource becomes
		// active, so selecting any file or folder switches the project.
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			if (part instanceof IResourceNavigator &&
				selection instanceof IStructuredSelection && selection != null) {
				IStructuredSelection iss = (IStructuredSelection)selection;
				Object elem = iss.getFirstElement();
				if (elem instanceof IResource && elem != null) {
					ASContext.this.setActiveProject(((IResource)elem).
															getProject());
				}
			}
		}
	};

	private IPartListener _partListener = new IPartListener() {
		// Activating, bringing to top and opening an editor all switch the context; closing or
		// deactivating does not, so the last editor stays active after it closes.
		public void partActivated(IWorkbenchPart part) {
			if (part != null && part instanceof IEditorPart) {
				ASContext.this.editorChanged((IEditorPart)part);
			}
		}
		public void partBroughtToTop(IWorkbenchPart part) {
			if (part != null && part instanceof IEditorPart) {
				ASContext.this.editorChanged((IEditorPart)part);
			}
		}
		public void partClosed(IWorkbenchPart part) { }
		public void partDeactivated(IWorkbenchPart part) { }
		public void partOpened(IWorkbenchPart part) {
			if (part != null && part instanceof IEditorPart) {
				ASContext.this.editorChanged((IEditorPart)part);
			}
		}
	};
	
	
	
	/**
	 * Needs an active workbench window, because both listeners are registered on it here.
	 */
	protected ASContext () {
		_managedDesigns = new Hashtable();
        _listeners = new ArrayList ();
			
		IWorkbenchWindow window = ValriLorPlugin.getActiveWindow ();
		window.getSelectionService ().addSelectionListener (_selectionListener);
		window.getPartService ().addPartListener (_partListener);
	}

	
		
	/**
	 * ASContextEvent also calls this while it builds each event, to read the current values.
	 */
	public static ASContext current () {
		if (_instance == null) {
		    Debug.traceln ("ASContext: _instance was null, creating new one");
			_instance = new ASContext ();
		}	
		return _instance;	
	}
    
    public static void initialize () {
        if (_instance == null)
            _instance = new ASContext ();
    }
	
	

	public void addContextListener (IASContextListener listener) {
		_listeners.add (listener);
	}
	
	public void removeContextListener (IASContextListener listener) {
		_listeners.remove (listener);
	}
	
	public AcmeDesign getActiveDesign () {
		return _activeDesign;
	}
	
	public void setActiveDesign (AcmeDesign design) {
		_prevDesign = _activeDesign;
		_activeDesign = design;
	}
	
	public MultiPageAcmeEditor getActiveEditor () {
		return _activeEditor;
	}
	
	/**
	 * Editors of other types are ignored, and both the current and previous editor keep their
	 * values.
	 */
	public void setActiveEditor (IEditorPart activeEditor) {
		if (activeEditor instanceof MultiPageAcmeEditor) {
			_prevEditor = _activeEditor;
			_activeEditor = (MultiPageAcmeEditor)activeEditor;
		}
		
	}
	
	public void addDesign (String name, AcmeDesign design) {
		_managedDesigns.put (name, design);
	}
	
	public AcmeDesign getDesign (String name) {
		return (AcmeDesign)_managedDesigns.get (name);
	}

	public IProject getActiveProject () {
		return _activeProject;
	}
	
	/**
	 * Fires even when the same project is set again; listeners then see hasProjectChanged as false
	 * because the previous and current projects are equal.
	 */
	public void setActiveProject (IProject proj) {
		_prevProject = _activeProject;
		_activeProject = proj;
        
        fireContextChanged ();
	}
	
	/**
	 * The editor is recorded before the project so that listeners notified from setActiveProject
	 * already see the new editor as current. Editor inputs that are not workspace files leave the
	 * project unchanged.
	 */
	private void editorChanged (IEditorPart editor) {
		setActiveEditor (editor);
		IEditorInput input = editor.getEditorInput ();
		if (input instanceof IFileEditorInput)
			setActiveProject (((IFileEditorInput)input).getFile ().getProject ());
	}

    /**
     * The event compares the previous values with the current ones at the moment it is built, so
     * it must be created after the new values are stored.
     */
    private void fireContextChanged () {
        ASContextEvent event = new ASContextEvent (_prevProject, _prevDesign, _prevEditor);
        for (Iterator iter = _listeners.iterator (); iter.hasNext (); ) {
            IASContextListener listener = (IASContextListener)iter.next ();
            listener.contextChanged (event);
        }
    }
    
}
