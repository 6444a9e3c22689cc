package ValriLor.ui.editors;

import ValriLor.core.actions.CopyAcmeElementAction;
import ValriLor.core.actions.EditTypeVisualizationAction;
import ValriLor.core.actions.PasteAcmeElementAction;
import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.model.RepresentationCommand;
import ValriLor.ui.editors.actions.AdjustPortAlignmentAction;
import ValriLor.ui.editors.actions.DiagramDeleteAction;
import ValriLor.ui.editors.actions.EditorContextMenuProvider;
import ValriLor.ui.editors.actions.NewBindingAction;
import ValriLor.ui.editors.actions.NewElementAction;
import ValriLor.ui.editors.actions.RepresentationAction;
import ValriLor.ui.editors.actions.ResetPortAlignmentAction;
import ValriLor.ui.editors.actions.ResetRoleRouteAction;
import ValriLor.ui.editors.actions.ResetSystemLayoutAction;
import ValriLor.ui.editors.actions.ShowGridAction;
import ValriLor.ui.editors.actions.TypeAssignmentMenuAction;
import ValriLor.ui.editors.diagram.actions.NavigateUpAction;
import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.palette.PaletteManager;
import ValriLor.ui.editors.diagram.parts.ComponentEditPart;
import ValriLor.ui.editors.diagram.parts.ConnectorEditPart;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.parts.ElementEditPartFactory;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.ui.editors.diagram.templates.SystemTemplateTransferDropTargetListener;
import ValriLor.util.ASEditorInput;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;
import ValriLor.util.ImageManager;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeSystem;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.parts.Thumbnail;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.dnd.TemplateTransferDragSourceListener;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.PaletteContextMenuProvider;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.GraphicalEditorWithPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.stackview.CommandStackInspectorPage;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.MultiPageSelectionProvider;

/**
 * 
 * A Diagram Editor for visualizing the topology of an
 * Acme System.
 *
 */
public class DiagramEditor extends GraphicalEditorWithPalette implements CommandStackListener, AcmeModelChangeListener, ISelectionChangedListener {

	
	/** The resource provider */
	private ASResourceProvider _resourceProv = null; 

	/** The Acme system */
	private AcmeSystem _acmeSystem = null;
    private AcmeDesign _acmeDesign = null;
	

	/** 
	 * same as <code>DefaultEditDomain._sharedGraphicalViewerKeyHandler</code> This
	 * field provides access to the association between a
	 * key sequence and the label that is displayed in the
	 * menu for the <code>undo</code>, <code>redo</code> operations. To
	 * make sure that the GraphicalViewer responds to the
	 * same Accelerator keys after it loses focus, reuse the
	 * same <code>KeyHandler</code>
	 */
	private KeyHandler _sharedKeyHandler;

	/** <code>true</code> if must Save Changes Before Closing */
	private boolean _savePreviouslyNeeded = false; 
	
	/** indicates whether or not the grid should be shown */
	private boolean _showGrid = true;
	
	/** the currently selected AcmeObject */
	private AcmeObject _selectedObject = null;	
 
    private MultiPageAcmeEditor _parentEditor; // TODO REMOVE REFERENCE TO PARENT
	
	/**
	 * Constructs a DiagramEditor that belongs to the given multi-page editor.
	 */
    public DiagramEditor (MultiPageAcmeEditor parentEditor) {
		DefaultEditDomain editDomain = new DefaultEditDomain(this);
		// setEditDomain has not run yet, so getCommandStack skips installing the stack on the
		// domain, and _acmeDesign is still null here. Every later getCommandStack call fetches the
		// stack for the current design and installs it on this domain.
		editDomain.setCommandStack(getCommandStack());
		editDomain.setDefaultTool(new SelectionTool());
		setEditDomain(editDomain);
        
        _parentEditor = parentEditor;
	}

	/**
	 * Configure the GraphicalViewer
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#configureGraphicalViewer()
	 */
	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		ScrollingGraphicalViewer viewer = (ScrollingGraphicalViewer)getGraphicalViewer();

        // setInput calls this again on every re-input, so each run builds a fresh root and
        // re-registers the zoom actions against that root's ZoomManager. getAdapter,
        // getZoomManager and getOverview cast or test for ScalableFreeformRootEditPart, so the
        // root type must stay.
        ScalableFreeformRootEditPart root = new ScalableFreeformRootEditPart();
		getActionRegistry().registerAction(new ZoomInAction(root.getZoomManager()));
		getActionRegistry().registerAction(new ZoomOutAction(root.getZoomManager()));
	
		viewer.setRootEditPart(root);

		viewer.setEditPartFactory(new ElementEditPartFactory());
				
		EditorContextMenuProvider provider = new EditorContextMenuProvider(viewer, getActionRegistry());
		provider.setEditorPart(this);
		viewer.setContextMenu(provider);

		((FigureCanvas)viewer.getControl()).setScrollBarVisibility(FigureCanvas.ALWAYS);
		// The viewer handler delegates to the shared handler, which needs the "delete" action
		// already in the registry; GEF runs createActions before the viewer is configured.
		viewer.setKeyHandler(new GraphicalViewerKeyHandler(viewer).setParent(getCommonKeyHandler())); 

		viewer.addSelectionChangedListener (_parentEditor);
	}
	
	/**
	 * Initialize the GraphicalViewer
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#initializeGraphicalViewer()
	 */
	@Override
	protected void initializeGraphicalViewer() {
		ScrollingGraphicalViewer viewer = (ScrollingGraphicalViewer)getGraphicalViewer();
		// The system is the contents object; getRootEditPart looks its edit part up under the same
		// key.
		viewer.setContents(getAcmeSystem());
		
		getGraphicalViewer().addDropTargetListener (new SystemTemplateTransferDropTargetListener(getGraphicalViewer()));
		
		Rectangle bounds=
			SystemView.getSystemBounds(getAcmeSystem());
		
		final FigureCanvas canvas = (FigureCanvas)viewer.getControl();
		// Any scroll of either bar repaints the whole canvas, and a default selection is handled
		// the same way.
		canvas.getHorizontalBar().addSelectionListener(
				new SelectionListener(){

					public void widgetSelected(SelectionEvent se) {
						canvas.redraw();
					} 
					
					public void widgetDefaultSelected(SelectionEvent se) {
						widgetSelected(se);
					}
				});
		
		canvas.getVerticalBar().addSelectionListener(
				new SelectionListener(){
					public void widgetSelected(SelectionEvent se) {
						canvas.redraw();
					} 
					
					public void widgetDefaultSelected(SelectionEvent se) {
						widgetSelected(se);
					}
				});
		
		// The view starts centred on the system's bounds.
		canvas.scrollSmoothTo(bounds.getCenter().x, bounds.getCenter().y);
        viewer.addSelectionChangedListener (this);
	}

	/**
	 * Lazily creates and returns the shared key handler.
	 * 
	 * @return the shared key handler
	 */
	protected KeyHandler getCommonKeyHandler() {
		if (_sharedKeyHandler == null) {
			_sharedKeyHandler = new KeyHandler();
			
			// DEL is bound twice, with character 127 and with 0, so the binding matches whichever
			// character the key event carries. Both go to the same action.
			_sharedKeyHandler.put(
				/*DELETE (key code 127)*/
				KeyStroke.getPressed(SWT.DEL, 127, 0),
				getActionRegistry().getAction("delete"));
			_sharedKeyHandler.put(
				/*DELETE*/
				KeyStroke.getPressed(SWT.DEL, 0, 0),
				getActionRegistry().getAction("delete"));

			
		}
		return _sharedKeyHandler;
	}
	
	/**
	 * Returns the acme system we are editing
	 * 
	 * @return the abstract acme system we are editing
	 */
	public AcmeSystem getAcmeSystem() {
		return _acmeSystem;
	}

    protected AcmeDesign getAcmeDesign () {
        return _acmeDesign;
    }
	
	 private PaletteManager _paletteManager;
	 
	/**
	 * @see org.eclipse.gef.ui.parts.GraphicalEditorWithPalette#getPaletteRoot()
	 */
	protected PaletteRoot getPaletteRoot() {
	    // Each call disposes the previous manager and builds one from the current _acmeSystem, so
	    // the palette shows the system's types at that moment. refreshPalette gets its new root
	    // through here via initializePaletteViewer.
	    if( _paletteManager != null )
	        _paletteManager.dispose();
	    _paletteManager = new PaletteManager( _acmeSystem, this );
		
		return _paletteManager.getPaletteRoot();
	}

	/**
	 * Create actions
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditor#createActions()
	 */
	@SuppressWarnings("unchecked")
	protected void createActions () {
		ActionRegistry registry = getActionRegistry();
		IAction action;
		IWorkbenchPart wpart = this;
		
		action = new UndoAction (this);
		registry.registerAction(action);
		// Stack actions are updated on command stack changes, selection actions on selection
		// changes, and property actions on dirty changes.
		getStackActions().add(action.getId());

		action = new RedoAction (this);
		registry.registerAction(action);
		getStackActions().add(action.getId());

		action = new DiagramDeleteAction(this);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		action = new SaveAction(this);
		registry.registerAction(action);
		getPropertyActions().add(action.getId());

		action = new PrintAction(this);
		registry.registerAction(action);


		// These ids are the keys other code uses: getCommonKeyHandler looks up "delete", and
		// registerKeyBindings looks up "undo", "redo", "copy" and "paste".
		createSelectionAction(
				"edvisln",
				new EditTypeVisualizationAction (this));

		/* Custom context menu options (assign and unassign) */
		createSelectionAction (
				"$AssignType$",
				new TypeAssignmentMenuAction (this, "$AssignType$"));

		createSelectionAction (
				"$UnAssignType$",
				new TypeAssignmentMenuAction (this, "$UnAssignType$"));

		createSelectionAction (
				"$AssignFamily$",
				new TypeAssignmentMenuAction (this, "$AssignFamily$"));

		createSelectionAction (
				"$UnAssignFamily$",
				new TypeAssignmentMenuAction (this, "$UnAssignFamily$"));
		
		createSelectionAction (
				"$NavUpRep$",
				new NavigateUpAction (this));	

		createSelectionAction (
				RepresentationCommand.ADD_REP,
				new RepresentationAction 
					(RepresentationCommand.ADD_REP, this));

		createSelectionAction (
				RepresentationCommand.REMOVE_REP,
				new RepresentationAction 
					(RepresentationCommand.REMOVE_REP, this));

		createSelectionAction (
				"New Component",
				new NewElementAction(this, "New Component"));
		
		createSelectionAction (
				"New Connector",
				new NewElementAction(this, "New Connector"));

		createSelectionAction (
				"New Role", 
				new NewElementAction(this, "New Role"));

		createSelectionAction (
				"New Port", 
				new NewElementAction(this, "New Port"));

		// Not in the selection list, so selection changes do not update it.
		getActionRegistry().registerAction (new ShowGridAction (this));

		createSelectionAction (
				"New binding", 
				new NewBindingAction(this));

		SelectionAction selAction;

		selAction = new DirectEditAction(wpart);
		createSelectionAction(selAction.getId(), selAction);

		selAction = new AlignmentAction(wpart, PositionConstants.LEFT);
		createSelectionAction(selAction.getId(), selAction);
		
		selAction = new AlignmentAction(wpart, PositionConstants.RIGHT);
		createSelectionAction(selAction.getId(), selAction);

		selAction = new AlignmentAction(wpart, PositionConstants.TOP);
		createSelectionAction(selAction.getId(), selAction);		

		selAction = new AlignmentAction(wpart, PositionConstants.BOTTOM);
		createSelectionAction(selAction.getId(), selAction);
		
		selAction = new AlignmentAction(wpart, PositionConstants.CENTER);
		createSelectionAction(selAction.getId(), selAction);

		selAction = new AlignmentAction(wpart, PositionConstants.MIDDLE);
		createSelectionAction(selAction.getId(), selAction);

		createSelectionAction(
			"copy",
			new CopyAcmeElementAction(this));
		createSelectionAction(
			"paste", 
			new PasteAcmeElementAction(this));
			
			createSelectionAction(
					"$NavUpRep$",
					new NavigateUpAction (this));
            
			createSelectionAction (
					"$ResetSystemLayout$",
					new ResetSystemLayoutAction (this, "$ResetSystemLayout$"));
                    
        createSelectionAction (
                "$ResetPortAlignment$",
                new ResetPortAlignmentAction (this, "$ResetPortAlignment$"));
                
        createSelectionAction (
                "$AdjustPortAlignment$",
                new AdjustPortAlignmentAction (this, "$AdjustPortAlignment$"));
            
            createSelectionAction (
					"$ResetRoleRoute$",
					new ResetRoleRouteAction (this, "$ResetRoleRoute$"));

			createSelectionAction("$OITH$", new SelectionAction (wpart) { 
				protected boolean calculateEnabled() { return true; }
				@Override
				public void run () {
					super.run ();
					
					MessageBox errBox = new MessageBox (getSite().getShell(), SWT.ICON_ERROR | SWT.OK);
					errBox.setText("Testnachricht");
					errBox.setMessage("Test");
					errBox.open();
				}
			});	
	}
	
	/**
	 * Create, initialize, and register the given SelectionAction.
	 * 
	 * @param id the action's id
	 * @param action the SelectionAction
	 */
	@SuppressWarnings("unchecked")
	protected void createSelectionAction(String id, SelectionAction action) {
		// The id must be set before registering, because the registry keys actions by id; it
		// overrides whatever id the action chose itself.
		action.setId(id);
		getActionRegistry().registerAction(action);
		getSelectionActions().add(action.getId());
	}
	
	/**
	 * If a Save is needed before Closing this properties page
	 * 
	 * @return TRUE if must save
	 */
	protected boolean savePreviouslyNeeded () {
		return  _savePreviouslyNeeded;
	}
	
	/**
	 * Set the Save Before Closing indication for this properties page
	 * 
	 * @param value TRUE if must save
	 */
	protected void setSavePreviouslyNeeded(boolean value) {
		_savePreviouslyNeeded = value;
	}

	/**
	 * Set our site.
	 */
	protected void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
	}

	/**
	 * Update dirty property
	 * 
	 * 
	 */
	public void commandStackChanged (EventObject event) {
		// Worked case: with a clean provider and an empty stack, the first executed command leaves
		// isDirty false but isSaveOnCloseNeeded true. The else branch then sets the flag and marks
		// the editor dirty once, and later commands find the flag set and fire nothing. While the
		// provider is clean and nothing can be undone, the flag is cleared and the dirty state
		// follows the stack.
		if (!isDirty() && !isSaveOnCloseNeeded()) {
			setSavePreviouslyNeeded(false);
			setDirty(((CommandStack)event.getSource()).isDirty());
		} else {
			if (!savePreviouslyNeeded()) {
				setSavePreviouslyNeeded(true);
				setDirty(true);
			}
		}
		super.commandStackChanged(event);
	}

	/**
	 * Asks this part to take whatever action is necessary to make the part's persistent state save-able.
	 * 
	 * 
	 */
	@Override
	public void doSave (IProgressMonitor progressMonitor) {
		// The design file is saved by the enclosing editor.
		_parentEditor.doSave(progressMonitor);
	}
	
	/**
	 * Extend the Adaptor Chain
	 */
	@SuppressWarnings({"unchecked", "unused"})
    public Object getAdapter(Class type) {
		
		if (type == org.eclipse.gef.ui.stackview.CommandStackInspectorPage.class)
			return new CommandStackInspectorPage(getCommandStack());
		
		if (type == org.eclipse.gef.commands.CommandStack.class)
			return getCommandStack();

		if (type == org.eclipse.gef.editparts.ZoomManager.class) {
			// The cast relies on the root installed in configureGraphicalViewer and needs the
			// viewer to exist.
			ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart)getGraphicalViewer().getRootEditPart();
			return root.getZoomManager();
		}

		return super.getAdapter(type);
	}

	/**
	 * Show and select the marker's corresponding model object
	 * 
	 * 
	 */
	public void gotoMarker (IMarker marker) {
		// TODO Implement this
	}

	/**
	 * Return the root EditPart
	 * 
	 * @return the root EditPart for this diagram
	 */
	public SystemEditPart getRootEditPart() {
		// Returns null until setContents has run, and whenever _acmeSystem is not the object, by
		// equals, that was passed to setContents.
		return (SystemEditPart)getGraphicalViewer().getEditPartRegistry().get(_acmeSystem);
	}

	/**
	 * Indicates if the contents of this model has changed.
	 * The owner of the model is responsible for setting this
	 * flag when the contents changes.
	 *
	 * @return true if the contents of this model has changed
	 */
	@Override
	public boolean isDirty() {
	    // Stays false until setInput has supplied a resource provider.
	    if( _resourceProv != null )
	        return _resourceProv.isDirty();
	    else
	        return false;
	}

	/**
	 * Indicates if it is permissible to perform "Save As" on this diagram model.
	 * 
	 * @return <code>true</code>
	 */
	@Override
	public boolean isSaveAsAllowed () {
		return true;
	}

	/**
	 * Returns whether the "save" operation should be enabled for
	 * this part.
	 * 
	 * @return the save on Close flag
	 */
	public boolean isSaveOnCloseNeeded () {
		// True whenever anything can be undone, whether or not it has been saved.
		if (getCommandStack().getUndoCommand() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the dirty status on the resource provider, and fires a PROP_DIRTY 
	 * property change event if necessary.
	 * @param dirty dirty status to set
	 */
	public void setDirty(boolean dirty) {
		if(_resourceProv != null) {
			// Fires PROP_DIRTY only on an actual change, and does nothing before an input has
			// supplied a provider.
			if(_resourceProv.isDirty() != dirty) {
				_resourceProv.setDirty(dirty);
				// Need to call the firePropertyChanged event, so the editor's title 
			  // changes.
				firePropertyChange(IEditorPart.PROP_DIRTY);
			}
		}
	}

	/**
	 * Set input -- The following line is necessary to cause the property page
	 * to honor its Apply button and to mark the page clean when the OK button
	 * is hit (and the editor saved). -- you initiate save -- the model resource
	 * pages save your diagram -- the save to the model resource changes its
	 * timestamp -- the editor ends up here because Eclipse signals to close the
	 * editor because its source has changed -- so we refresh the page with the
	 * current In line, the getEditorInput returns the this input without the
	 * lines below. By setting the input to itself, below, however, the
	 * getEditorInput returns the correct resource/model
	 */
	public void setInput(IEditorInput input) {
		
		// Before the model is swapped, the old viewer state is taken down: the selection is
		// cleared, the figure-to-part map is emptied and the old root is deactivated.
		if (getGraphicalViewer () != null) {
		    
			getGraphicalViewer ().deselectAll ();		
			getGraphicalViewer ().getVisualPartMap ().clear ();
			getGraphicalViewer ().getRootEditPart().deactivate();
                
		}
        
		// Any other input type is ignored entirely and the model fields keep their values; the
		// change listener below is still registered.
		if (input instanceof ASEditorInput) {
			
			super.setInput(input);
			
			ASEditorInput model = (ASEditorInput)input;

			_resourceProv = model.getResourceProvider();
			// The element must be an AcmeSystem or this cast throws; a null element fails on the
			// next line.
			_acmeSystem = (AcmeSystem) model.getElement();
            // _acmeDesign has to be set before the command stack, change events and setFocus use
            // it.
            _acmeDesign = _acmeSystem.getParentDesign();

			super.setInput (input);

			// On the first setInput the viewer does not exist yet, and createPartControl
			// configures it later. Only re-inputs such as refreshInput rebuild it here.
			if (getGraphicalViewer () != null) {
				configureGraphicalViewer ();
				initializeGraphicalViewer ();
			}
            
		}
		
        // Registered on every call, including each refreshInput; dispose removes it.
        ValriLorChangeManager.registerListener (this);
	}

	/**
	 * Refresh the input to the EditPart so that it reflects changes made to the
	 * model outside the editor
	 */
	public void refreshInput () {
		if (getEditorInput() != null) {
            setInput(getEditorInput());
        }
	}

	/**
	 * Explicitly set the reference to the AcmeSystem
	 * 
	 * @param acmeSystem our AcmeSystem
	 */
	public void setAcmeSystem (AcmeSystem acmeSystem) {
		// Only the field changes; _acmeDesign and the viewer contents stay as they are, while
		// getRootEditPart and getSystemView look up this object.
		_acmeSystem = acmeSystem;
	}
	
	/**
	 * Sets the focus on a particular AcmeObject on the diagram, so the 
	 * user might appreciate which AcmeObject she is supposed to look at. Focus can only
	 * be set on AcmeObjects that are visible on the diagram that this Editor edits.
	 * 
	 * @param object focus is set on this object
	 */
	public void setFocus(AcmeObject object) {
	    
	    // If object already has focus, there is nothing to do
	    if(_selectedObject == object)
	        return;
	    
        // Only AcmeElements of this editor's design are taken. Any other object leaves the
        // remembered object unchanged, and the check above compares by identity.
        boolean interestedIn = false;
	    //Check if the object sending the focus event is relevant
	    if(object instanceof AcmeElement) {
	        
	        AcmeElement element = (AcmeElement)object;
            interestedIn = (element.getParentDesign() == _acmeDesign);
	    }
	    
	    if(interestedIn) {
	        _selectedObject = object;
	        EditPart part = getEditPart ((AcmeElement)object);
	        if (part != null)
	            getGraphicalViewer().select(part);
	        else
	            getGraphicalViewer().deselectAll();
	    }
	}

	/**
	 * Refreshes the figures to reflect the changes of the model
	 * 
	 * 
	 */
	// TODO you could probably do more intelligent refreshing here
	public void changeModel (ValriLorChangeManager.ValriLorChangeEvent evt) {
		// Events with no data, or not tied to this design, are ignored.
		if (evt.getData() != null &&
				Helper.eventRelatedToDesign (evt, _acmeDesign)) {

			switch (evt.getEventType()) {

			/** SOME OR ALL ELEMENT TYPES HAVE BEEN ADDED OR REMOVED (a type, or a family assigned) */
			case 11:
			case 25:
			case 12:
			case 28:
				refreshPalette ();
				break;

			/** AN ELEMENT HAS BEEN ADDED OR REMOVED */
			case 13:
			case 29:
				// Element types are not drawn on the diagram, so only instances are looked up.
				if (!(evt.getTarget() instanceof AcmeElementType)) {
					AcmeElement element = (AcmeElement)evt.getTarget();
					GraphicalEditPart p = (GraphicalEditPart)getEditPart (element);
					if (p != null) {
						IFigure figure = 
							p.getFigure();
						if (figure instanceof AcmeVisElement)
							((AcmeVisElement)figure).resetVisualization();
					}
				}
				break;
				
			/** A VISUALIZATION MAY HAVE CHANGED.. */
			case 26:
			case 27:
				if (!(evt.getTarget() instanceof AcmeElementType)) {
					AcmeElement element = (AcmeElement)evt.getTarget();
					GraphicalEditPart p = (GraphicalEditPart)getEditPart (element);
					if (p != null) {
						// Repainting the parent covers the area around the figure as well as the
						// figure itself.
						if (p.getFigure().getParent() != null)
							p.getFigure().getParent().repaint();
						else
							p.getFigure().repaint();
					}
				}
				break;
                
            /** A PORT OF A COMPONENT HAS BEEN ADDED OR REMOVED */
            case 46:
				// The target's edit part is cast to ComponentEditPart; any other edit part class
				// throws ClassCastException.
				if (getEditPart ((AcmeElement)evt.getTarget()) != null)
                {
                    ((ComponentEditPart) getEditPart
                            ((AcmeElement)evt.getTarget ())).refresh ();
                }
                break;

			/** A ROLE OF A CONNECTOR HAS BEEN ADDED OR REMOVED */
            case 47:
				if (getEditPart ((AcmeElement)evt.getTarget()) != null)
                {
                    ((ConnectorEditPart) getEditPart
                            ((AcmeElement)evt.getTarget ())).refresh ();
                }
                break;

            /** SOMETHING ELSE HAS CHANGED... */
			default:
				if (getRootEditPart() != null) {
					EditPartViewer epv = getRootEditPart().getViewer();

					// A change announced by this diagram's own viewer is not refreshed again here.
					if (epv != evt.getAnnouncer()) {
						getRootEditPart().refresh();
					}
				}
				break;
			}
		}
	}

	/**
	 * Return a title for this editor
	 * 
	 * @return the title
	 */
	public String getTitle() {
		// With no system the title reads "System ???".
		String systemName = "???";
		if (_acmeSystem != null)
			systemName = _acmeSystem.getName();
		return new StringBuffer("System ").append(systemName).toString();
	}

	/**
	 * Do some special processing to make our palette drop target 
	 * conform to what is really dropped (for layout push)
	 * 
	 * @see org.eclipse.gef.ui.parts.GraphicalEditorWithPalette#initializePaletteViewer()
	 */
	protected void initializePaletteViewer() {
		super.initializePaletteViewer();
		// While the old root's parts are removed, the viewer selects the new root's default entry,
		// which has no part yet; the default entry is given once the new root is shown.
		PaletteRoot root = getPaletteRoot();
		ToolEntry defaultEntry = root.getDefaultEntry();
		root.setDefaultEntry(null);
		getEditDomain().setPaletteRoot(root);
		root.setDefaultEntry(defaultEntry);
		getEditDomain().loadDefaultTool();
		getPaletteViewer().enableVerticalScrollbar(true);
		getPaletteViewer().addDragSourceListener(new TemplateTransferDragSourceListener(getPaletteViewer()));
	}
	
	/**
	 * Configure the PaletteViewer
	 */
	protected void configurePaletteViewer () {
		super.configurePaletteViewer();
		PaletteViewer viewer = getPaletteViewer();
		PaletteContextMenuProvider provider = new PaletteContextMenuProvider(viewer);
		getPaletteViewer().setContextMenu(provider);
		// A null customizer removes palette customization.
		viewer.setCustomizer(null);
	}
	
	protected boolean _needsRefreshing = false;
	
	public boolean getRefreshNeeded () {
	    return _needsRefreshing;
	}

	/**
	 * This method causes to completely rebuild the palette as it may
	 * contain new types now to render.
	 *
	 */
	public void refreshPalette() {
	    _needsRefreshing = true;
	    // The palette viewer is absent before createPartControl, and its control may already be
	    // disposed; the flag above is set either way.
	    if (getPaletteViewer() != null &&
	    	getPaletteViewer().getControl() != null &&
	    	!getPaletteViewer().getControl().isDisposed()) {
            // A non-null palette viewer means getPaletteRoot has already created _paletteManager.
            _paletteManager.dispose();

            configurePaletteViewer();
            hookPaletteViewer();
            ImageManager.beginTrace ();
            initializePaletteViewer();
            ImageManager.endTrace ();			
            // redraw queues a paint and update processes it at once.
            getPaletteViewer().getControl().redraw();
            getPaletteViewer().getControl().update();
        }
	}
	
	/**
	 * Gets this DiagramEditor's command stack.
	 * 
	 * @return the CommandStack for this DiagramEditor
	 */
	@SuppressWarnings("deprecation")
    protected CommandStack getCommandStack () {
        // The stack belongs to the design, not to this editor, so every editor on the same design
        // shares one undo history. Each call also installs it on the edit domain, so the domain
        // follows a change of design after setInput.
        CommandStack commandStack = ValriLorChangeManager.globalChangeManager.getCommandStack(_acmeDesign);
        //set the EditDomain's commandStack to the current stack ...
        if (getEditDomain() != null)
        	getEditDomain().setCommandStack(commandStack);
        return commandStack;
    }
	
	/**
	 * @return the EditPart for the given AcmeElement in the current viewer
	 */
	public EditPart getEditPart(AcmeElement model){
		EditPart editPart = null;		
		if(getGraphicalViewer() != null && getGraphicalViewer().getEditPartRegistry() != null){
			Map map = getGraphicalViewer().getEditPartRegistry();
			for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
				Object obj = iter.next();
				if (obj instanceof AcmeElement) {
					String objName = ((AcmeElement)obj).getQualifiedName();
					// Matches on qualified name rather than identity, so a model object recreated
					// under the same name still finds its existing edit part. The first match in
					// map order wins, and the search is linear in the number of registered parts.
					// model must not be null.
					if( model.getQualifiedName().equals(objName))
					{
						editPart = (EditPart)map.get(obj);
						break;
					}
				}
			}
		}
		return editPart;
	}
	
	/**
	 * @return the <code>SystemView</code> corresponding to the <code>AcmeSystem</code> 
	 * this editor is editing
	 */
	public SystemView getSystemView () {
		return (SystemView)getFigure(_acmeSystem);
	}

	/**
	 * @return the IFigure for the given AcmeElement in the current viewer 
	 */
	public IFigure getFigure(AcmeElement model){
		EditPart editPart = getEditPart(model);
		IFigure fig = null;
		if(editPart != null){
			// Any edit part found must be an ElementEditPart, or the cast throws.
			fig = ((ElementEditPart)editPart).getFigure();
		}
		return fig;
	}

	/**
	 * This is called when Save As option is selected
	 *  
	 * 
	 */
    public void doSaveAs() {
        
    }
    
	/**
	 * The global change listener is removed first, so no model event reaches an editor part-way
	 * through disposal; super.dispose runs last.
	 */
	public void dispose () {
		/* REMOVE LISTENER TO CHANGES BY OTHER VIEWS AND EDITORS */
	    ValriLorChangeManager.removeListener (this);
	    
	    // The viewer is null if the part control was never created.
	    if( getGraphicalViewer () != null ) {
		getGraphicalViewer ().removeSelectionChangedListener (_parentEditor);
	    getGraphicalViewer ().removeSelectionChangedListener(this);
	    }
	    
	    if( _paletteManager != null ) {
	        _paletteManager.dispose();
	        _paletteManager = null;
	    }
	    
	    _resourceProv = null;
	    _parentEditor = null;
	    _parent = null;

	    super.dispose();
	}

	/**
	 * Returns the <code>ZoomManager</code> for this DiagramEditor.
	 * @return the <code>ZoomManager</code> for this DiagramEditor.
	 */
	public ZoomManager getZoomManager() {
		return ((ScalableFreeformRootEditPart)getGraphicalViewer().getRootEditPart()).getZoomManager(); //Get the cached value
	}
	
	/** 
	 * Part listener that reapplies the viewer's current selection when this
	 * editor is activated.
	 */
	@SuppressWarnings("unused")
    private IPartListener _partListener = new IPartListener () {
		public void partOpened(IWorkbenchPart part) { }
		public void partClosed(IWorkbenchPart part) { }
		public void partDeactivated(IWorkbenchPart part) { }
		public void partBroughtToTop(IWorkbenchPart part) { }
		public void partActivated(IWorkbenchPart part) {

			if (part == DiagramEditor.this)
                getGraphicalViewer ().setSelection (
                        getGraphicalViewer ().getSelection ());
		}
	};
    
    /**
     * Sets focus on selected Editparts. Selections coming from other providers
     * (e.g. the outline view) are mapped to the corresponding EditParts of this
     * diagram; selections made by the diagram viewer itself are ignored. In all
     * cases the selection actions are updated and the root EditPart refreshed.
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(SelectionChangedEvent)
     */
    public void selectionChanged (SelectionChangedEvent event) {
    	
    	// Events from this viewer, from any scrolling GEF viewer or from the multi-page provider
    	// are not mapped back, since calling setSelection here would fire into the viewer's
    	// listeners again.
    	if (event.getSelectionProvider () != getGraphicalViewer () &&
    		!(event.getSelectionProvider () instanceof MultiPageSelectionProvider) &&
    		!(event.getSelectionProvider () instanceof ScrollingGraphicalViewer)) {
    		ISelection selection = event.getSelection();

    		if (selection instanceof IStructuredSelection) {
    			IStructuredSelection sels = (IStructuredSelection)selection;

    			// An empty selection returns before the action update and the root refresh below.
    			if (sels.isEmpty())
    				return;

    			Iterator iterator = sels.iterator();
    			List<Object> selectedEditParts = new ArrayList<Object>();

    			while (iterator.hasNext()) {
	                Object sel = iterator.next();
	                // TODO Use selection of all objects!
	                if (sel instanceof AcmeElement &&
	                	!(sel instanceof AcmeElementType) &&
	                	!(sel instanceof AcmeSystem)) {
	                	// This registry lookup matches the model object itself, unlike
	                	// getEditPart, which matches by qualified name.
	                	Object ep = getGraphicalViewer().getEditPartRegistry().get(sel);
	                	if (ep instanceof EditPart)
	                		selectedEditParts.add(ep);
	                }
                }
    			
    			// When nothing maps to an edit part, the diagram keeps its current selection.
    			if (!selectedEditParts.isEmpty()) {
	                StructuredSelection newSelections = new StructuredSelection(selectedEditParts);
	                getGraphicalViewer().setSelection(newSelections);
    			}
    		}
    	}
		
		// Runs for every event that did not return early, including those from this viewer.
		updateActions (this.getSelectionActions ());
		EditPart x = getGraphicalViewer ().getRootEditPart ();
		x.refresh ();
    }
    	
    /** 
     * The <code>super.getGraphicalViewer</code> fetches the graphical viewer. We 
     * need to override here in order to make it accessible to the MultiPageAcmeEditor 
     * when it updates the outline view.
     * @see org.eclipse.gef.ui.parts.GraphicalEditor#getGraphicalViewer()
     */ 
    public GraphicalViewer getGraphicalViewer () {
    	return super.getGraphicalViewer ();
    }
    
    Composite _parent;
    
    /**
     * Remembers the parent composite and creates the part control
     * @see org.eclipse.gef.ui.parts.GraphicalEditorWithPalette 
     */
    public void createPartControl (Composite parent) {
        // Kept so dispose can clear it, and set before super builds the controls.
        _parent = parent;
        super.createPartControl (parent);
    }
    
    /** SETUP KEY BINDINGS */
    public void registerKeyBindings () {
        IKeyBindingService kbs = getEditorSite().getKeyBindingService();
        
        // Must run after createActions; each id has to match an action registered there.
        IAction action = getActionRegistry().getAction("undo");
        action.setActionDefinitionId ("org.eclipse.ui.edit.undo");
        kbs.registerAction(action);
        
        action = getActionRegistry().getAction("redo");
        action.setActionDefinitionId ("org.eclipse.ui.edit.redo");
        kbs.registerAction(action);
        
        action = getActionRegistry().getAction("copy");
        action.setActionDefinitionId ("org.eclipse.ui.edit.copy");
        kbs.registerAction(action);
        
        action = getActionRegistry().getAction("paste");
        action.setActionDefinitionId ("org.eclipse.ui.edit.paste");
        kbs.registerAction(action);
    }
        
    /**
     * Returns the action registry of this diagram editor
     */
    public ActionRegistry getActionRegistry() {
    	return super.getActionRegistry();
    }
    
    /**
     * Returns an overview canvas.
     * @param overview the FigureCanvas to use when creating the 
     * overview lightweight system
     * @return a canvas for the overview
     */
    public Canvas getOverview(FigureCanvas overview) {
    	LightweightSystem lws = new LightweightSystem(overview);
    	if (getGraphicalViewer() != null) {
	    	RootEditPart rep = getGraphicalViewer().getRootEditPart();
	    	// With no viewer or a different root type, the overview canvas is returned without
	    	// contents.
	    	if(rep instanceof ScalableFreeformRootEditPart) {
		    	ScalableFreeformRootEditPart root =
		    		(ScalableFreeformRootEditPart)rep;

		    	Thumbnail thumbnail = new Thumbnail(root.getFigure());
		    	lws.setContents(thumbnail);
	    	}
    	}

    	// The canvas passed in is returned itself.
    	return overview;
    }

    public ISelection getSelection() {
    	return getGraphicalViewer().getSelection();
    }

	public boolean isShowGrid() {
		return _showGrid;
	}

	public void setShowGrid(boolean _showGrid) {
		this._showGrid = _showGrid;
	}
}
