package ValriLor.ui.editors;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.core.resource.provider.IResourceProviderListener;
import ValriLor.core.resource.provider.ResourceProviderEvent;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.parts.RoleEditPart;
import ValriLor.ui.views.DesignBrowser;
import ValriLor.ui.views.ElementView;
import ValriLor.ui.views.ElementViewPage;
import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Debug;
import ValriLor.util.Helper;

import peltaZa.AcmeObject;
import peltaZa.armaniParser.ParseError;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeRepresentation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.draw2d.parts.Thumbnail;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
* Primary ACME editor.  Has a text editor page that is a vanilla text editor, and edits on
* the text itself.  Also, when the text is valid, has several other representations of the ACME
* source which encode the state of the text at the time of the last successful parse.  Each
* page kind is represented by an instance of a subclass of org.eclipse.ui.part.EditorPart, 
* or an instance of <code>org.eclipse.gef.ui.parts.GraphicalEditor</code>.  The MultiPageAcmeEditor
* handles these editors and takes care of synching their content, and handling save, etc.
*
* @see ValriLor.ui.editors.AcmeTextEditor
* @see ValriLor.ui.editors.DiagramEditor
* @see org.eclipse.ui.part.EditorPart
*/
public class MultiPageAcmeEditor extends MultiPageEditorPart implements ISelectionChangedListener, AcmeModelChangeListener, IResourceProviderListener {
	// Page names.
	public static final String FAMILY_PAGE = "Family - ";
	public static final String SYSTEM_PAGE = "System - ";
	
	// Position of the text editor in the editors array. 
	private static final int TEXT_EDITOR_IDX = 0;

	// Browser for the structural parts of the Acme design.
	private DesignBrowser _designBrowser = null;
	private ElementViewPage _elementViewPage = null;
	
	// The editor for editing graphics representing the Acme design.
	private DiagramEditor _activeDiagramEditor = null;
	private AcmeTextEditor _acmeSourceEditor;
	
	// Current Text Editor Cursor Pos.
	private int _cursorPos = 0;

	private Map _sysEditorMap = new Hashtable();
	
	// Vector of inactive diagram editors -- these do not have visible pages, but
	// are kept to receive selection changed events and pick up the coreesponding selection
	// changes in the actual diagram editor.
	private Vector _inactiveDiagramEditors = new Vector();
	private List _topEditors = new ArrayList();
	private ASResourceProvider _resourceProv = null;
	private AcmeSystem _rootAcmeSystem = null;
	AcmeDesign _acmeDesign = null;
	private AcmeSystem _activeAcmeSystem = null;

	// Listener for resource (file) related activity on the shown file.
	private ResourceTracker _resourceListener = new ResourceTracker();

	// True if the editors are in the process of being renewed.
	private boolean _renewingPages = false;

	private Thumbnail _thumbnail = null;
	private LightweightSystem _lws = null;

	private IStructuredSelection _lastSelection = null;

	/**
	* Divides the current selection between branches (e.g., text, diagram, style and the design browser
	* to show the fact that a new selection has taken place.  Strips out the actual AcmeObjects that have
	* been selected so that they can be handled appropriately by the design browser (which does not know 
	* anything of the graphical representations).
	*/
	public void selectionChanged(SelectionChangedEvent event) {
		addSelectionListenerToDesignBrowser();
		
		if (event.getSelection() instanceof IStructuredSelection) {
			IStructuredSelection structSel = (IStructuredSelection)event.getSelection();
			
			// Both checks against _lastSelection stop a selection that comes back to this editor,
			// for example from the design browser it also feeds, from being broadcast again.
			if (structSel.equals(_lastSelection)) {
				return;
			}

			// Edit parts are replaced by their model objects and other objects are dropped. A
			// selection holding only unknown objects becomes an empty selection, which is still
			// forwarded.
			Vector convertedSel = new Vector();
			Iterator sel = structSel.iterator();
			while (sel.hasNext()) {
				Object theSel = sel.next();
				if (theSel instanceof ElementEditPart) {
					ElementEditPart partSelected = (ElementEditPart) theSel;
					convertedSel.add(partSelected.getModel());
				}
				else if (theSel instanceof RoleEditPart) {
					RoleEditPart partSelected = (RoleEditPart) theSel;
					convertedSel.add(partSelected.getModel());
				}
				// Acme objects are passed on as they are.
				else if (theSel instanceof AcmeObject) {
					convertedSel.add(theSel);
				}
			}

			SelectionChangedEvent copy = new SelectionChangedEvent((ISelectionProvider)event.getSource(), new StructuredSelection(convertedSel));
			// The converted selection is compared too. Two different edit-part selections that
			// wrap the same model objects are therefore forwarded only once.
			if (copy.getSelection().equals(_lastSelection)) {
				return;
			}
			_lastSelection = (IStructuredSelection)copy.getSelection();
			if (_designBrowser != null) {
				_designBrowser.selectionChanged(copy);
				// The element view page is created together with the design browser in
				// initContentPages, so it is present whenever the browser is.
				_elementViewPage.selectionChanged(copy);
			}

			if (ValriLorPlugin.findElementView() != null) {
				ValriLorPlugin.findElementView().selectionChanged(copy);
			}

			// In the text editor only the source editor gets the selection.
			if (!getResourceProvider().isInTextEditor()) {
				Iterator i = _sysEditorMap.keySet().iterator();
				while (i.hasNext()) {
					ISelectionChangedListener l = (ISelectionChangedListener)_sysEditorMap.get(i.next());
					l.selectionChanged(copy);
				}
			}
			else {
				_acmeSourceEditor.selectionChanged(copy);
			}
		}
	}

	/**
	* Method that responds to a change model event and the underlying AcmeModel having
	* some part that changes.  Changes to the model mark the associated ACME text as
	* out of sync and the editor as dirty.
	*/
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {
		// Test that the event is related to the design that we're concerned about.
		if (Helper.eventRelatedToDesign(evt, _acmeDesign)) {
			switch (evt.getEventType()) {
			case 8:
				AcmeElement elem = (AcmeElement)evt.getTarget();
				if (elem.getParentDesign().equals(_acmeDesign)) {
					AcmeRepresentation rep = (AcmeRepresentation)evt.getSource();
					try {
						// If the editor cannot be created, the representation simply gets no
						// editor; the model change is still recorded below.
						addRepresentationEditor(rep.getSystem());
					}
					catch (PartInitException e) {
						// Ignore
					}
				}
				break;
			case 44:
				// Add editors for all the families of the imported design.
				AcmeDesign des = (AcmeDesign)evt.getTarget();
				String importedDesF = (String)evt.getSource();
				AcmeDesign newDesign = des.getImportedDesign(importedDesF);
				if (newDesign != null) {
					AcmeEnumeration families = newDesign.getFamilies();
					while (families.moreItems()) {
						AcmeFamily family = (AcmeFamily)families.getNextItem();
						// addFamilyEditor makes these pages read-only, because their families
						// belong to the imported design and not to _acmeDesign.
						addFamilyEditor(family);
					}
				}
				break;
			case 10:
				// When a new system is added, we want to add a page for that system in this MultiPageAcmeEditor.
				if (evt.getTarget().equals(_acmeDesign)) {
					// addDiagramEditor returns 0 on failure, so the text page is shown then.
					int index = addDiagramEditor((AcmeSystem)evt.getSource());
					setActivePage(index);
				}
				break;
			case 24:
				if (evt.getTarget().equals(_acmeDesign)) {
					int numEditors = getPageCount();
					int foundEditor = -1;
					IEditorPart sysEditor = null;
					for (int index=0; index < numEditors; index++) {
						IEditorPart part = getEditor(index);
						if (part instanceof DiagramEditor && ((DiagramEditor)part).getAcmeSystem().equals(evt.getSource())) {
							foundEditor = index;
							sysEditor = part;
							// Setting the index to the bound ends the loop at the first match.
							index=numEditors;
						}
					}
					// If we are going to remove the editor that we currently have active, then we should first
					// activate some other page (prevents an exception thrown because there is no selected page).
					// We choose to activate the page just before the deleted page (we can't go to page 0 because
					// that is the text page).
					if (foundEditor > TEXT_EDITOR_IDX) {
						setActivePage(foundEditor-1);
					}
					// -1 means no page showed that system, so nothing is removed. Activating a diagram page
					// whose palette changed renews all pages from the model, which has no page for the system
					// any more.
					if (foundEditor >= 0 && foundEditor < getPageCount() && getEditor(foundEditor) == sysEditor) {
						removeEditorsForPage(foundEditor);
						removePage(foundEditor);
					}
				}
				break;
			case 42:
				AcmeFamily fam = (AcmeFamily)evt.getSource();
				AcmeDesign des2 = (AcmeDesign)evt.getTarget();
				if (des2.equals(_acmeDesign)) {
					int index = addFamilyEditor(fam);
					setActivePage(index);
				}
				break;
			case 43:
				AcmeFamily fam2 = (AcmeFamily)evt.getSource();
				AcmeDesign des3 = (AcmeDesign)evt.getTarget();
				if (des3.equals(_acmeDesign)) {
					int numEditors = getPageCount();
					int foundEditor = -1;
					IEditorPart famEditor = null;
					for (int i=0; i < numEditors; i++) {
						IEditorPart part = getEditor(i);
						if ((part instanceof MultiPageAcmeStyleEditor) && ((MultiPageAcmeStyleEditor)part).getAcmeFamily().equals(fam2)) {
							foundEditor = i;
							famEditor = part;
							i = numEditors;
						}
					}
					// If we are going to remove the editor that we currently have active, then we should first
					// activate some other page (prevents an exception thrown because there is no selected page).
					// We choose to activate the page just before the deleted page (we can't go to page 0 because
					// that is the text page).
					if (foundEditor > TEXT_EDITOR_IDX) {
						setActivePage(foundEditor-1);
					}
					// Activating a diagram page whose palette changed renews all pages from the model,
					// which has no page for the family any more.
					if (foundEditor >= 0 && foundEditor < getPageCount() && getEditor(foundEditor) == famEditor) {
						removePage(foundEditor);
					}
				}
				break;
			default:
				break;
			}
			// Every event related to this design, including types not handled above, marks the
			// text as out of sync and the editor as dirty.
			getResourceProvider().setSynchedWithText(false);
			setDirty(true);
		}
	}

	/**
	* Reacts to the change in the <code>ASResouceProvider</code> by updating anything
	* that needs updating, such as the <code>EditorInput</code> that is used by the 
	* editor parts.
	*/
	public void providerChanged(ResourceProviderEvent event) {
		switch (event.getKind()) {
		case ResourceProviderEvent.ABOUT_TO_REMOVE:
			if (isDirty()) {
				// A dirty editor reruns the activation handler. It re-registers the listeners and,
				// if the file no longer exists, offers Save As or Close. A clean editor closes
				// without saving.
				_partListener.partActivated(this);
			}
			else {
				closeEditor(false);
			}
			break;
		default:
			ASResourceProvider prov = event.getProvider();
			setInput(prov.getTextEditorInput());
			if (_acmeSourceEditor != null) {
				// The offset is kept so that the text editor created by renewPages can restore it.
				_cursorPos = _acmeSourceEditor.getCursorOffset();
			}
			
			// The kind is tested as a bit set. Any kind other than 1 lands here, but pages are
			// rebuilt only when bit 2 is set; for example, kind 3 rebuilds them and kind 4 does
			// not.
			if ( (event.getKind() & ResourceProviderEvent.AS_RESOURCE_CHANGED) > 0 ) {
				// Captured before renewPages, because renewPages ends in setActivePage, which
				// resets the text-editor flag to false whenever the page shown is not page 0.
				boolean wasInTextEditor = prov.isInTextEditor();
				renewPages();
				if (wasInTextEditor) {
					setActivePage(0);
				}
			}
			refreshThumbnail();
			break;
		}
	}
	
	/**
	* Adds the specified representation editor (actually  subclass of DiagramEditor)
	* to the MultiPageAcmeEditor.  Representation editors are not tied to their own
	* editor page, and are not therefore part of the normal page list.
	*/
	protected void addRepresentationEditor(AcmeSystem system) throws PartInitException {
		// A representation editor gets a hidden composite instead of a page. It lives only to
		// receive forwarded selections through _sysEditorMap, which is keyed by system, so a later
		// editor for the same system replaces the map entry.
		DiagramEditor inactiveDiagramEditor = new DiagramEditor(this);
		IEditorSite site = createSite(inactiveDiagramEditor);
		inactiveDiagramEditor.init(site, getResourceProvider().getSystemEditorInput(system));
		Composite dummyParent = new Composite(getContainer(), SWT.NONE);
		
		inactiveDiagramEditor.createPartControl(dummyParent);
		_sysEditorMap.put(system, inactiveDiagramEditor);
		_inactiveDiagramEditors.add(inactiveDiagramEditor);
	}

	/**
	* Adds the specified system editor (actually  subclass of DiagramEditor)
	* to the MultiPageAcmeEditor.
	*
	* @param system The system for which you wish to add an editor.
	* @return The page for the added editor.
	*/
	protected int addDiagramEditor(AcmeSystem system) {
		// Stays 0 when creation fails, which points at the text page.
		int index = 0;
		try {
			DiagramEditor sysEd = new DiagramEditor(this);
			_topEditors.add(sysEd);
			index = addPage(sysEd, getResourceProvider().getSystemEditorInput(system));
			setPageText(index, SYSTEM_PAGE + system.getName());
			_sysEditorMap.put(system, sysEd);
			// Each added system becomes the active diagram editor. After a rebuild, the overview
			// therefore follows the last system added.
			_activeDiagramEditor = sysEd;

			Vector subSystems = Helper.getSubAcmeSystems(system);
			for (int i=0; i < subSystems.size(); i++) {
				AcmeSystem sys = (AcmeSystem)subSystems.get(i);
				addRepresentationEditor(sys);
			}
			getEditorSite().getActionBars().updateActionBars();
		}
		catch (PartInitException e) {
			// Ignore
		}

		return index;
	}
	
	/**
	* Creates the pages that this MultipageAcmeEditor is responsible for managing.
	* These include the text view of the <code>AcmeDesign</code>, and copies of the 
	* graphical representations of the <code>AcmeSystem</code> instances that 
	* are part of that <code>AcmeDesign</code>.
	* 
	* @see MultiPageEditorPart#createPages()
	*/
	protected void createPages() {
		renewPages();
	}

	protected void renewPages(AcmeEnumeration systems) {
		// While this flag is set, pageChange does nothing. This keeps the text/model sync logic
		// out of the page switches caused by removing and adding pages.
		_renewingPages = true;

		// Clear all the pages.
		if (getPageCount() > 0) {
			// Calls the superclass directly, because this class's setActivePage can call
			// renewPages again and also changes the text-editor flag while the pages are being
			// torn down.
			super.setActivePage(0);
			// Remove all the pages starting with the top-most pages
			for (int i = getPageCount(); i > 0; i--) {
				removeEditorsForPage(i-1);
				removePage(i-1);
			}
		}
		
		try {
			int index = -1;

			// The text editor is always the first page added, which is what TEXT_EDITOR_IDX relies
			// on.
			if (getPageCount() == 0) {
				_acmeSourceEditor = new AcmeTextEditor(this);
				_topEditors.add(_acmeSourceEditor);
				index = addPage(_acmeSourceEditor, getResourceProvider().getTextEditorInput());
				setPageText(index, "Acme Source");
				_acmeSourceEditor.setCursorPos(_cursorPos); // restore cursor position
			}

			// If the design cannot be opened, only the text page exists and the family and system
			// pages are not created.
			if (getResourceProvider().canOpenDesign()) {
				_acmeSourceEditor.setEditable(true);
				// Walk the families adding them to the workspace.
				for (Iterator famIter = getResourceProvider().getAllFamilies().iterator(); famIter.hasNext(); ) {
					AcmeFamily family = (AcmeFamily)famIter.next();
					index = addFamilyEditor(family);
				}
		
				// Walk the systems adding them to the workspace.
				while (systems.moreItems()) {
					AcmeSystem system = (AcmeSystem)systems.getNextItem();
					index = addDiagramEditor(system);
				}
				
				initContentPages();
				getSite().getWorkbenchWindow().getPartService().addPartListener(_partListener);
			}
			else {
				MessageDialog.openInformation(getEditorSite().getShell(), ValriLorPlugin.getMessage("MultiPageAcmeEditor.parseErrorTitle"),
											  ValriLorPlugin.getMessage("MultiPageAcmeEditor.openParseError"));
			}
			
			// Example: two families and one system give pages 0 (text), 1–2 (families) and 3
			// (system), and page 3 is shown. With families but no systems, the first family page
			// is shown. This last activation goes through pageChange, so the action bars follow
			// the new page.
			_renewingPages = false;
			if (systems.getSize() == 0 && getPageCount() > 1) {
				setActivePage(1);
			}
			else {
				setActivePage(index);
			}
		}
		catch (PartInitException e) {
			Debug.errorln(e);
			// The editor is closed with save requested when a page cannot be created.
			closeEditor(true);
		}
		_renewingPages = false;
	}

	/**
	 * The browser and the element view page are created once and only retargeted afterwards, so
	 * repeated rebuilds do not add further selection listeners for new instances.
	 */
	private void initContentPages() {
		if (_designBrowser != null) {
			_designBrowser.setAcmeDesign(_acmeDesign);
		}
		else {
			_designBrowser = new DesignBrowser(_acmeDesign);
			getSite().getSelectionProvider().addSelectionChangedListener(_designBrowser);
		}
		
		if (_elementViewPage != null) {
			_elementViewPage.setAcmeDesign(_acmeDesign);
		}
		else {
			_elementViewPage = new ElementViewPage(_acmeDesign);
			getSite().getSelectionProvider().addSelectionChangedListener(_elementViewPage);
		}
	}
	
	protected void renewPages() {
		if (_acmeDesign != null) {
			renewPages(_acmeDesign.getSystems());
		}
		else {
			renewPages(new AcmeEnumeration());
		}
	}
	
	public void setActiveAcmePage(String pageType) {
		if (pageType != null) {
			// The search runs backwards, so a prefix such as SYSTEM_PAGE selects the last matching
			// page.
			for (int i = getPageCount()-1; i >= 0; i--) {
				if (getPageText(i).startsWith(pageType)) {
					setActivePage(i);
					return;
				}
			}
		}
	}
	
	protected int addFamilyEditor(AcmeFamily family) {
		int index = -1;
		try {
			MultiPageAcmeStyleEditor famEd = new MultiPageAcmeStyleEditor(this);
			_topEditors.add(famEd);
			index = addPage(famEd, getResourceProvider().getFamilyEditorInput(family));
			setPageText(index, FAMILY_PAGE + family.getName());
			// Families that come from another design are shown read-only.
			if (family.getParentDesign() != _acmeDesign) {
				famEd.setEditable(false);
			}
		}
		catch (PartInitException e) {
			index = -1;
		}
		return index;
	}

	public void swapDiagramEditor(AcmeSystem activeAcmeSystem, AcmeSystem oldSystem) {
		// Renew the pages with only the active system.
		AcmeVector v = new AcmeVector();
		v.addItem(activeAcmeSystem);
		renewPages(v.enumerate());
		refreshThumbnail();
	}

	protected void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
	}

	public Vector getSystemEditors() {
		Vector editors = new Vector();
		Iterator i = _sysEditorMap.values().iterator();
		while (i.hasNext()) {
			editors.add(i.next());
		}
		return editors;
	}

	/* (non-Javadoc)
	 * Method declared on ISaveablePart.
	 */
	public void doSave(IProgressMonitor monitor) {
		// In the text editor, the text is written directly and then reparsed into the model.
		// Otherwise, the text is first regenerated from the model and then written by the
		// workspace operation.
		try {
			if (getResourceProvider().isInTextEditor()) {
				_acmeSourceEditor.doSave(monitor);
				getResourceProvider().reloadFromText();
				getResourceProvider().setDirty(false);
				return;
			}
			
			getResourceProvider().updateText();
		}
		catch (CoreException e) {
			Debug.errorln(e);
			ErrorDialog.openError(getEditorSite().getShell(), 
								  ValriLorPlugin.getMessage("MultiPageAcmeEditor.saveErrorTitle"), e.getStatus().getMessage(), e.getStatus());
			return;
		}

		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			public void execute(final IProgressMonitor monitor) throws CoreException {
				getResourceProvider().saveText(monitor);
			}
		};
		boolean success = false;
		try {
			// If there is no file we have to do a SaveAs.
			if (getResourceProvider().getFile() == null) {
				success = performSaveAs();
			}
			else {
				op.run(monitor);
				success = true;
			}
		}
		catch (InterruptedException e) {
			// Ignore
		}
		catch (InvocationTargetException e) {
			Debug.errorln(e);
			MessageDialog.openError(getSite().getShell(), 
									ValriLorPlugin.getMessage("MultiPageAcmeEditor.saveErrorTitle"), e.getTargetException().getMessage());
		}
		
		if (monitor != null) {
			// A failed save marks the monitor as canceled, so the caller can tell that the save
			// did not complete.
			monitor.setCanceled(!success);
			monitor.done();
		}
	}
	
	/**
	 * @see MultiPageEditorPart#doSaveAs()
	 */
	public void doSaveAs() {
		performSaveAs();
	}

	public void gotoMarker(IMarker marker) {
		// The cast relies on page 0 always holding the AcmeTextEditor.
		AcmeTextEditor editor = (AcmeTextEditor)getEditor(TEXT_EDITOR_IDX);
		if (editor != null) {
			editor.gotoMarker(marker);
			setActivePage(TEXT_EDITOR_IDX);
		}
	}
	
	/**
	 * @see MultiPageEditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}
	
	/* (non-Javadoc)
	 * Method declared on IEditorPart.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException { 
		super.init(site, input);
		
		// Input errors are only logged, so the editor still opens.
		try {
			Debug.traceln("MultiPageAcmeEditor.init: setting input");
			setInput(input);
			Debug.traceln("MultiPageAcmeEditor.init: set input");
		}
		catch (Exception e) {
			Debug.traceln("MultiPageAcmeEditor.init: got exception");
			e.printStackTrace(Debug.getWriter());
		}
	}

	/**
	 * Saves the multi-page editor's document.
	 */
	protected boolean performSaveAs() {
		if (getResourceProvider().isInTextEditor()) {
			_acmeSourceEditor.doSaveAs();
			setInput(_acmeSourceEditor.getEditorInput());
			renewPages();
			return true;
		}

		Shell shell = getSite().getWorkbenchWindow().getShell();
		SaveAsDialog dialog = new SaveAsDialog(shell);
		IFile original = ((IFileEditorInput) getEditorInput()).getFile();
		dialog.setOriginalFile(original);
		dialog.open();
	
		IPath path = dialog.getResult();
		// A null path means the dialog was canceled.
		if (path == null) {
			return false;
		}
			
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor aMonitor) throws CoreException, InterruptedException, InvocationTargetException {
				if (getResourceProvider().isInTextEditor()) {
					getResourceProvider().updateText();
				}
				setInput(getResourceProvider().saveAsText(aMonitor, path));
				renewPages();
			}
		};
	
		boolean success = false;
		try {
			// fork is false, so the operation runs on the UI thread; setInput and renewPages work
			// on widgets. The run is cancelable.
			new ProgressMonitorDialog(getSite().getShell()).run(false, true, op);
			success = true;
		}
		catch (InterruptedException e) {
			// Ignore -- it was canceled.
		}
		catch (InvocationTargetException e) {
			Debug.errorln(e);
			MessageDialog.openError(getSite().getShell(), 
									ValriLorPlugin.getMessage("MultiPageAcmeEditor.saveErrorTitle"), e.getTargetException().getMessage());
		}
		return success;
	}

	private IPartListener _partListener = new IPartListener() {
		public void partActivated(IWorkbenchPart part) {
			if (part == MultiPageAcmeEditor.this) {
				if (getActiveEditor() instanceof DiagramEditor) {
					DiagramEditor ed = (DiagramEditor)getActiveEditor();
					// Setting the viewer's selection to itself re-announces it, so the views catch
					// up with this editor.
					ed.getGraphicalViewer().setSelection(ed.getGraphicalViewer().getSelection());
				}

				getSite().getSelectionProvider().addSelectionChangedListener(MultiPageAcmeEditor.this);
				getSite().getSelectionProvider().addSelectionChangedListener(_designBrowser);
				if (_elementViewPage != null) {
					getSite().getSelectionProvider().addSelectionChangedListener(_elementViewPage);
				}

				// The cast relies on the input being a FileEditorInput.
				if (!((FileEditorInput)getEditorInput()).getFile().exists()) {
					Shell shell = getSite().getShell();
					String title = ValriLorPlugin.getMessage("GraphicalEditor.FILE_DELETED_TITLE_UI"); 
					String message = ValriLorPlugin.getMessage("GraphicalEditor.FILE_DELETED_WITHOUT_SAVE_INFO"); 
					String[] buttons = new String[] {
						ValriLorPlugin.getMessage("GraphicalEditor.SAVE_BUTTON_UI"), 
						ValriLorPlugin.getMessage("GraphicalEditor.CLOSE_BUTTON_UI")};
					MessageDialog dialog = new MessageDialog(
							shell, title, null, message, MessageDialog.QUESTION, buttons, 0);
					if (dialog.open() == 0) {
						if (!performSaveAs()) {
							// If Save As is canceled or fails, the prompt is shown again until the
							// user saves or closes.
							partActivated(part);
						}
					} else {
						closeEditor(false);
					}
				}
				else {
					// Reset the active design and editor in the ASContext.
					ASContext.current().setActiveDesign(_acmeDesign);
					ASContext.current().setActiveEditor(MultiPageAcmeEditor.this);

					// Add this editor as a listener to changes in the underlying document's Acme model.
					ValriLorChangeManager.registerListener(MultiPageAcmeEditor.this);
				}
			} 
		}
		public void partBroughtToTop(IWorkbenchPart part) {
			// Do nothing
		}
		public void partClosed(IWorkbenchPart part) {
			// Do nothing
		}
		// Model events therefore reach this editor only from its activation until the next
		// deactivation of any part.
		public void partDeactivated(IWorkbenchPart part) {
			// Deregister the editor as a model change listener.
			ValriLorChangeManager.removeListener(MultiPageAcmeEditor.this);
		}
		public void partOpened(IWorkbenchPart part) {
			// Do nothing 
		}
	};

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (adapter == IContentOutlinePage.class) {
			return _designBrowser;
		}
		else if (adapter == IElementViewPage.class) {
				// A closed Element view disposed its page: the view opened again gets a new one, which
				// the next selection reaches even if it is the one the old page last showed.
				if (_elementViewPage != null && _elementViewPage.getControl() == null) {
					getSite().getSelectionProvider().removeSelectionChangedListener(_elementViewPage);
					_elementViewPage = new ElementViewPage(_acmeDesign);
					getSite().getSelectionProvider().addSelectionChangedListener(_elementViewPage);
					_lastSelection = null;
				}
				return _elementViewPage;
		}
		else if (adapter == ElementView.class) {
			// This only logs the query; the lookup continues below.
			Debug.diagnoseln("Querying for element view");
		}
		else if (adapter == ActionRegistry.class && getActiveEditor() != null) {
			// A new registry is made on each call. Each lookup is passed on to the registry of
			// the editor that is active at that time.
			return new MyActionRegistry() {
				// Ask the active editor for its registry and look the action up there.
				public IAction getAction(Object key) {
					ActionRegistry registry = (ActionRegistry)getActiveEditor().getAdapter(ActionRegistry.class);
					return registry != null ? registry.getAction(key) : super.getAction(key);
				}
				public Iterator getActions() {
					ActionRegistry registry = (ActionRegistry)getActiveEditor().getAdapter(ActionRegistry.class);
					return registry != null ? registry.getActions() : super.getActions();
				}
			};
		}
		Object adapted = super.getAdapter(adapter);
		// Adapters this part does not supply are requested from the active page's editor.
		if (adapted == null && getActiveEditor() != null) {
			adapted = getActiveEditor().getAdapter(adapter);
		}
		return adapted;
	}

	private class MyActionRegistry extends ActionRegistry {
		public void dispose() {
			super.dispose();
		}
		public IAction getAction(Object key) {
			return super.getAction(key);
		}
		public Iterator getActions() {
			return super.getActions();
		}
		public void registerAction(IAction action) {
			super.registerAction(action);
		}
	}
	
	private boolean _selectionAdded=false;	

	public void addSelectionListenerToDesignBrowser(){
		// The guard flag means this editor is registered with the design browser only once, and
		// only after the browser's control exists.
		if (_designBrowser != null && _designBrowser.getControl()!=null && !_designBrowser.getControl().isDisposed() && !_selectionAdded){
					_designBrowser.addSelectionChangedListener(this);
					_selectionAdded=true;
			}
		}
	
	public IEditorPart getActiveEditor(){
		return super.getActiveEditor();
	}
	
	public DesignBrowser getDesignBrowser() {
		return _designBrowser;
	}

	public DiagramEditor getDiagramEditor() {
		return _activeDiagramEditor;
	}

	public IEditorPart[] getTopEditors() {
		return (IEditorPart[])_topEditors.toArray(new IEditorPart[0]);
	}

	public ASResourceProvider getResourceProvider() {
		return _resourceProv;
	}

	protected void setResourceProvider(ASResourceProvider resourceProv) {
		_resourceProv = resourceProv;
	}

	/**
	 * Closes this editor, for example when connecting fails or the shown file
	 * has been deleted.
	 *
	 * @param save whether the editor should be saved before closing
	 */
	protected void closeEditor(final boolean save) {
		getSite().getPage().closeEditor(MultiPageAcmeEditor.this, save);
	}
	
	/*
	 * @see EditorPart#dispose()
	 */
	public void dispose() {
		// Listeners are detached while the site and fields still exist; super.dispose runs last.
		getSite().getWorkbenchWindow().getPartService().removePartListener(_partListener);
		// Unhook this editor from selection changes.
		getSite().getSelectionProvider().removeSelectionChangedListener(this);
		_partListener = null;
		// The workspace listener is attached in superSetInput, and here it is removed only for
		// file inputs.
		if (getEditorInput() instanceof FileEditorInput) {
			((FileEditorInput)getEditorInput()).getFile().getWorkspace().removeResourceChangeListener(_resourceListener);
			_resourceListener = null;
		}
		
		if (_resourceProv != null) {
			_resourceProv.removeResourceProviderListener(this);
			_resourceProv.disconnect();
			_resourceProv = null;
		}

		if (_topEditors != null) {
			_topEditors.clear();
			_topEditors = null;
		}

		if (_sysEditorMap != null) {
			_sysEditorMap.clear();
			_sysEditorMap = null;
		}

		if (_inactiveDiagramEditors != null) {
			_inactiveDiagramEditors.clear();
			_inactiveDiagramEditors = null;
		}

		_acmeDesign = null;
		_acmeSourceEditor = null;
		_activeAcmeSystem = null;
		_activeDiagramEditor = null;
		_lws = null;
		
		if (_thumbnail != null) {
			_thumbnail.deactivate();
			_thumbnail.setSource(null);
			_thumbnail = null;
		}
	 
		if (_designBrowser != null) {
			getSite().getSelectionProvider().removeSelectionChangedListener(_designBrowser);
			_designBrowser = null;
		}

		if (_elementViewPage != null) {
			getSite().getSelectionProvider().removeSelectionChangedListener(_elementViewPage);
			_elementViewPage.dispose();
			_elementViewPage = null;
		}

		_rootAcmeSystem = null;

		super.dispose();
	}
	
	protected void setInput(IEditorInput input) {
		super.setInput(input);
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput)input).getFile();
			try {
				// The first file input creates and connects the provider. Switching to another
				// file reconnects the same provider, and the same file keeps the current
				// connection.
				if (getResourceProvider() == null) {
					setResourceProvider(new ASResourceProvider());
					getResourceProvider().connect(this);
					getResourceProvider().addResourceProviderListener(this);
				}
				else if (!file.equals(getResourceProvider().getFile())) {
					getResourceProvider().disconnect();
					getResourceProvider().connect(this);
					getResourceProvider().addResourceProviderListener(this);
				}
				Debug.traceln("MultiPageAcmeEditor.setInput: getting resource provider");
				Debug.traceln("resouceProvider = " + getResourceProvider());
				Debug.traceln("resourceProvider.acmeDesign = " + getResourceProvider().getAcmeDesign());
				_acmeDesign = getResourceProvider().getAcmeDesign();
				Debug.traceln("MultiPageAcmeEditor.setInput: got resource provider");
				Debug.traceln("input = " + input);
				setTitle(input.getName());
				Debug.traceln("MultiPageAcmeEditor.setInput: set title");
			}
			catch (CoreException e) {
				ErrorDialog.openError(getEditorSite().getShell(), 
									  ValriLorPlugin.getMessage("MultiPageAcmeEditor.openErrorTitle "), 
									  e.getStatus().getMessage(), e.getStatus());
				closeEditor(true);
			}
			catch (ParseError e) {
				// If there's a parse error, just ignore it and begin listening to the 
				// resource stuff anyway.
				getResourceProvider().addResourceProviderListener(this);
			}
		}
		Debug.traceln("MultipageAcmeEditor.setInput: returning");
	}
	
	/**	
	* Much as the setInput method, but this one does not have to do anything with
	* the AcmeDesign object that is the in-memory representation of the editor's 
	* content.
	*
	* Needed because of the resource change listener.
	*/
	protected void superSetInput(IEditorInput input) {
		// Moves the workspace listener from the old file to the new one. Only the input changes;
		// the provider and the design are left alone.
		if (getEditorInput() != null) {
			IFile file = ((FileEditorInput)getEditorInput()).getFile();
			file.getWorkspace().removeResourceChangeListener(_resourceListener);
		}
		super.setInput(input);
		if (getEditorInput() != null) {
			IFile file = ((FileEditorInput)getEditorInput()).getFile();
			file.getWorkspace().addResourceChangeListener(_resourceListener);
			setTitle(file.getName());
		}
	}
	
	class ResourceTracker implements IResourceChangeListener, IResourceDeltaVisitor {
		public void resourceChanged(IResourceChangeEvent event) {
			IResourceDelta delta = event.getDelta();
			try {
				if (delta != null) {
					delta.accept(this);
				}
			}
			catch (CoreException e) {
				Debug.errorln(e);
			}
		}
		public boolean visit(IResourceDelta delta) {
			boolean result = false;
			// True means "go on into the children" until the delta for the edited file is found.
			// The delta of the file itself returns false.
			if (delta == null || !delta.getResource().equals(((FileEditorInput) getEditorInput()).getFile())) {
				result = true; // visit the children
			} 
			else {
				if (delta.getKind() == IResourceDelta.REMOVED) {
					if ((IResourceDelta.MOVED_TO & delta.getFlags()) == 0) {
						// if the file was deleted:
						// NOTE: The case where an open, unsaved file is deleted 
						// is being handled by the partActivated() method.
						if (!isDirty()) {
							closeEditor(false);
						}
					}
					else {
						// else if it was moved or renamed:
						final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(delta.getMovedToPath());
						Display display = getSite().getShell().getDisplay();
						// The new input is posted to the display thread, because resource change
						// notifications can arrive on other threads and while the workspace is
						// still reporting the change.
						display.asyncExec(new Runnable() {
							public void run() {
								MultiPageAcmeEditor.this.superSetInput(new FileEditorInput(newFile));
							}
						});
					}
				}
			}
			return result;
		}
	}

	/**
	* @see MultiPageEditorPart#pageChange(int)
	*/
	protected void pageChange(int newPageIndex) {
		if (!_renewingPages && newPageIndex < getPageCount()) {
			// Reset the selection listeners to listen based on where we are.
			getSite().getSelectionProvider().removeSelectionChangedListener(this);
			if (_designBrowser != null) {
				getSite().getSelectionProvider().removeSelectionChangedListener(_designBrowser);
			}
			if (_elementViewPage != null) {
				getSite().getSelectionProvider().removeSelectionChangedListener(_elementViewPage);
			}

			// getActiveEditor already returns the editor of the new page here. So a text flag that
			// is still set, together with a non-text editor, means the user is leaving the text
			// page.
			if (getResourceProvider().isInTextEditor() && !(getActiveEditor() instanceof AcmeTextEditor)) {
				// We're switching out rather than in ...
				Debug.diagnoseln("MPAE.pageChanged(): Changing from text editor page");
				getResourceProvider().setInTextEditor(false);
				try {
					if (!getResourceProvider().isSynchedWithText()) {
						Debug.diagnoseln("MPAE.pageChanged(): Replacing AcmeDesign...");
						getResourceProvider().reloadFromText(); // synch resource
						// When the text had to be reparsed, the method ends here. super.pageChange
						// and the listener re-registration below are skipped.
						return;
					}
				}
				catch (CoreException e) {
					ErrorDialog.openError(getEditorSite().getShell(), 
										  "Source Sync Error", 
										  e.getStatus().getMessage(), e.getStatus());
					// The text could not be turned into a model, so the text flag is restored and the
					// user is sent back to the text page; with the flag set first, going back does not
					// regenerate the text from the old model over the user's text.
					getResourceProvider().setInTextEditor(true);
					setActivePage(0);
					return;
				}
			}
			else if (!getResourceProvider().isInTextEditor() && getActiveEditor() instanceof AcmeTextEditor) {
				Debug.diagnoseln("MPAE.pageChanged(): Changing to text editor page");
				getResourceProvider().setInTextEditor(true);
				try {
					if (!getResourceProvider().isSynchedWithText()) {
						Debug.diagnoseln("MPAE.pageChanged(): Replacing Text Editor content...");
						 getResourceProvider().updateText();
					}
				}
				catch (CoreException e) {
					ErrorDialog.openError(getEditorSite().getShell(), 
										  "Source Update Error", 
										  e.getStatus().getMessage(), e.getStatus());
				}
			}

			// Registered first: super.pageChange activates the page's own key binding service only
			// once it exists, else the keys stay with the page shown before.
			registerKeyBindings(getEditor(newPageIndex));
			super.pageChange(newPageIndex);
			
			getSite().getSelectionProvider().addSelectionChangedListener(this);
			if (_designBrowser != null) {
				getSite().getSelectionProvider().addSelectionChangedListener(_designBrowser);
			}
			if (_elementViewPage != null) {
				getSite().getSelectionProvider().addSelectionChangedListener(_elementViewPage);
			}

			// The new page's current selection is broadcast so that the design browser and the
			// views match the page now shown.
			IEditorPart newEditor = getEditor(newPageIndex);
			ISelection selection = null;
			if (newEditor instanceof DiagramEditor) {
				selection = ((DiagramEditor)newEditor).getSelection();
			}
			else if (newEditor instanceof AcmeTextEditor) {
				selection = ((AcmeTextEditor)newEditor).getSelection();
			}
			else if (newEditor instanceof MultiPageAcmeStyleEditor) {
				selection = ((MultiPageAcmeStyleEditor)newEditor).getSelection();
			}

			if (selection != null) {
				SelectionChangedEvent evt = new SelectionChangedEvent(getSite().getSelectionProvider(), selection);
				selectionChanged(evt);
			}
		}
	}
	
	public AcmeDesign getAcmeDesign() {
		return _acmeDesign;
	}

	/** 
	* Returns the dirty state kept by the resource provider.
	*/
	public boolean isDirty() {
		return getResourceProvider().isDirty();
	}

	public void setDirty(boolean d) {
		// The provider owns the dirty flag. Both property events fire even when the flag did not
		// change.
		if (getResourceProvider().isDirty() != d) {
			getResourceProvider().setDirty(d);
		}
		firePropertyChange(IEditorPart.PROP_DIRTY);
		firePropertyChange(IEditorPart.PROP_INPUT);
	}

	protected void removeEditorsForPage(int i) {
		IEditorPart editor = getEditor(i);
		_topEditors.remove(editor);

		if (editor instanceof DiagramEditor) {
			if (editor.equals(_activeDiagramEditor)) {
				_activeDiagramEditor = null;
			}

			AcmeSystem sys = ((DiagramEditor)editor).getAcmeSystem();
			_sysEditorMap.remove(sys);
			// Go through and remove the corresponding inactive representation editors.
			for (int j=0; j < _inactiveDiagramEditors.size(); j++) {
				DiagramEditor repEditor = (DiagramEditor)_inactiveDiagramEditors.get(j);
				if (repEditor.getAcmeSystem().getParentDesign().equals(_acmeDesign)) {
					_inactiveDiagramEditors.remove(j); j--;
				}
			}
		}
		else if (editor instanceof AcmeTextEditor) {
			_acmeSourceEditor = null;
		}
	}

	protected void setActivePage(int pageIndex) {
		// Before switching, check if the page we're switching to needs
		// to be refreshed.
		if (getEditor(pageIndex) instanceof DiagramEditor  && ((DiagramEditor)getEditor(pageIndex)).getRefreshNeeded()) {
			renewPages();
		}
		super.setActivePage(pageIndex);

		// Page 0 is the only page that puts the provider in text mode.
		if (pageIndex == TEXT_EDITOR_IDX) {
			getResourceProvider().setInTextEditor(true);
			_acmeSourceEditor.setFocus();
		}
		else {
			getResourceProvider().setInTextEditor(false);
		}
	}

	private void registerKeyBindings(IEditorPart newEditor) {
		if (newEditor instanceof AcmeTextEditor) {
			((AcmeTextEditor)newEditor).registerKeyBindings();
		}
		else if (newEditor instanceof DiagramEditor) {
			((DiagramEditor)newEditor).registerKeyBindings();
		}
		else if (newEditor instanceof AcmeStyleEditor) {
			((AcmeStyleEditor)newEditor).registerKeyBindings();
		}
	}

	public Canvas getOverview(Canvas overview) {
		if (_activeDiagramEditor != null) {
			_lws = new LightweightSystem(overview);
			
			if (_activeDiagramEditor != null) {
				RootEditPart rep = _activeDiagramEditor.getGraphicalViewer().getRootEditPart();
				if (rep instanceof ScalableFreeformRootEditPart) {
					ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart)rep;
					_thumbnail = new ScrollableThumbnail((Viewport)root.getFigure());
					// "Printable Layers" is GEF's key for the printable layer stack, so the
					// thumbnail shows the diagram without handle or feedback layers.
					_thumbnail.setSource(root.getLayer("Printable Layers"));
					_lws.setContents(_thumbnail);
				}
			}
		}
		else {
			Label label = new Label(overview, SWT.NONE);
			label.setText("No overview available");
		}

		return overview;
	}
	
	public void setThumbnailVisible(boolean vis) {
		if (_thumbnail != null) {
			_thumbnail.setVisible(vis);
		}
	}
	
	public boolean canShowOverview() {
		if (_activeDiagramEditor != null) {
			return true;
		}

		return false;
	}
	
	private void refreshThumbnail() {
		if (_activeDiagramEditor != null) {
			RootEditPart rep = _activeDiagramEditor.getGraphicalViewer().getRootEditPart();
			if (rep instanceof ScalableFreeformRootEditPart) {
				ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart)rep;
				_thumbnail = new ScrollableThumbnail((Viewport)root.getFigure());
				_thumbnail.setSource(root.getLayer("Printable Layers"));
				// The new thumbnail is shown only if getOverview has already created the
				// lightweight system.
				if (_lws != null) {
					_lws.setContents(_thumbnail);
				}
			}
		}
	}

}
