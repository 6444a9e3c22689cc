package ValriLor.ui.editors;

import ValriLor.ValriLorPlugin;
import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.model.TypeCommand;
import ValriLor.ui.editors.actions.NewElementTypeAction;
import ValriLor.ui.editors.actions.SuperTypeAssignmentMenuAction;
import ValriLor.ui.editors.style.parts.ElementTypeList;
import ValriLor.ui.editors.style.parts.StyleForm;
import ValriLor.ui.editors.style.parts.StyleList;
import ValriLor.ui.views.parts.ModifyDescriptionDialog;
import ValriLor.ui.views.parts.NewPropertyTypeDialog;
import ValriLor.util.ASEditorInput;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Debug;
import ValriLor.util.Helper;
import ValriLor.util.ImageManager;

import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.update.ui.forms.internal.AbstractSectionForm;
import org.eclipse.update.ui.forms.internal.ScrollableSectionForm;

/**
 * <b> AcmeStyleEditor is the editor for visualizing and modifying a style.</b>
 * 
 */
public class AcmeStyleEditor extends EditorPart implements ISelectionProvider, AcmeModelChangeListener{


	//The listeners for selection
	private ListenerList _selectionChangedListeners = new ListenerList();
	private MultiPageAcmeStyleEditor _parentEditor;
	private Map _actions;//Hashtable of the actions

	private ASResourceProvider _resourceProv = null;
	private List _acmeFamilies = null;
	private AcmeFamily _acmeFamily = null;
	private AcmeDesign _acmeDesign = null;
	private Table table = null;
	private Vector _acmeTypes = null;
	private AcmeElementType _selectedType; // the type that is currently selected
	private StyleList _componentStyleList = null;
	private StyleList _connectorStyleList = null;
	private StyleList _portStyleList = null;
	private StyleList _roleStyleList = null;
	private StyleList _propertyStyleList = null;
	private StyleForm _form;
	private Control _control;
	private boolean _isDirty = false;
	private final String[] tableTitles = { "Visualization" , "Type" , "Description" };

	private static final int[] tableWidths = { 200, 150, 250 };

	private List _selectionActions = new ArrayList(2);
	
	public MultiPageAcmeStyleEditor getParentEditor () {
		return this._parentEditor;	
	}
	
	public AcmeStyleEditor(MultiPageAcmeStyleEditor parentEditor){
		_form = new StyleForm(this);
			// The banner icon may not be loaded yet, so all icons are loaded once and the lookup
			// is repeated. The icon can still be null after that.
			Image icon = ImageManager.getIcon("ID_FORM_BANNER");
			if(icon == null) {
				ImageManager.loadIcons();
				icon = ImageManager.getIcon("ID_FORM_BANNER");	
			}
			_form.setHeadingImage(icon);
			_form.setHeadingText("Style");

		_parentEditor = parentEditor;

		_actions = new HashMap(6);
		createActions();
	
		ValriLorChangeManager.registerListener(this);
	}
	
	public AbstractSectionForm getForm() {
		return this._form;	
	}
	
	/*
	 * Do nothing since we don't want to allow saving
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {		
	}

	/*
	 * Do nothing since we don't want to allow saving
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() {		
	}

	/*
	 * We don't need it since we don't want to show errors
	 * @see org.eclipse.ui.IEditorPart#gotoMarker(org.eclipse.core.resources.IMarker)
	 */
	public void gotoMarker(IMarker marker) {		
	}
	
	/*
	 * Initializes element's site with provided input and site values 
	 * @see org.eclipse.ui.IEditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	 
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		// Registering as the site's selection provider lets workbench listeners receive the
		// selections this editor dispatches.
		site.setSelectionProvider(this);
	}

	/**
	 * Returns true if the contents have changed since last save.
	 */
	public boolean isDirty() {
		// The resource provider owns the dirty state. Before any ASEditorInput has been set, the
		// editor always reports clean.
		if (_resourceProv != null)
			return _resourceProv.isDirty();
		else return false;
	}

	/*
	 * Return true if saveAs is allowed 
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}	
	
	/**
	 * Focus on the table containing the types.
	 * 
	 */
	public void setFocus() {
		if (table != null)
			table.setFocus();
	}

	/**
	 * Sets the input to the type table view.
	 * 
	 * @param input the input of an editor which is an instance of ASEditorInput.
	 */
	public void setInput(IEditorInput input) {
		super.setInput(input);
		if (input instanceof IFileEditorInput) {
			Debug.warnln("AcmeStyleEditor.setInput():  Unexpected IFileEditorInput received!");
		} else if (input instanceof ASEditorInput) { 		  
			// The element of the ASEditorInput is the family this page shows. The design and the
			// family list are those of the edited file, and the family itself becomes the
			// initially selected type. An IFileEditorInput only logs a warning and leaves the
			// previous model fields as they were.
			ASEditorInput model = (ASEditorInput)input;
			_resourceProv = model.getResourceProvider();
			_acmeFamily = (AcmeFamily)model.getElement();
			_acmeDesign = _resourceProv.getAcmeDesign();
			_acmeFamilies = Helper.getAcmeFamilies(_acmeDesign);
			setTitle(_acmeFamily.getName() + " Family");
			_selectedType = _acmeFamily;
		}
		createActions();
	}

	public Object getAdapter(Class adapter) {
		if (adapter == IContentOutlinePage.class)
		return	_parentEditor.getAdapter(adapter);
		if (adapter == CommandStack.class)
		return ValriLorChangeManager.globalChangeManager.getCommandStack(_acmeDesign);
		return super.getAdapter(adapter);
	}
	/**
	 * Create the control that contains a table of types. Also register the
	 * necessary callbacks.
	 * 
	 * @param parent
	 *            the composite for this table view.
	 */
	public void createPartControl(Composite parent) {
		// The style lists exist only after the form has built its control, so they are fetched
		// after createControl. The cast requires the StyleForm to be a ScrollableSectionForm.
		_control = _form.createControl(parent);
		((ScrollableSectionForm)_form).updateScrollBars();
		_componentStyleList = _form.getCompStyleList();
		_connectorStyleList = _form.getConnStyleList();
		_portStyleList = _form.getPortStyleList();
		_roleStyleList = _form.getRoleStyleList();
		_propertyStyleList = _form.getPropertyStyleList();
		_form.reflow();
	}
	
	/**
	 * Refreshes every style list except the one that caused the change. Lists still null before
	 * createPartControl are skipped.
	 */
	public void refreshStyleLists(StyleList source){
		if(source!=_componentStyleList && _componentStyleList!=null)
			_componentStyleList.refresh(source);
		if(source!=_connectorStyleList && _connectorStyleList!=null)
			_connectorStyleList.refresh(source);
		if(source!=_portStyleList && _portStyleList!=null)
			_portStyleList.refresh(source);
		if(source!=_roleStyleList && _roleStyleList!=null)
			_roleStyleList.refresh(source);
		if(source!=_propertyStyleList && _propertyStyleList!=null)
			_propertyStyleList.refresh(source);		
	}
	/**
	 * Clears the selection in every other style list, so only the source list keeps one. The
	 * source is matched against each list by identity.
	 */
	public void refocusStyleLists(ElementTypeList source) {
		if(source!=_componentStyleList && _componentStyleList!=null)
			_componentStyleList.deselectAll();
		if(source!=_connectorStyleList && _connectorStyleList!=null)
			_connectorStyleList.deselectAll();
		if(source!=_portStyleList && _portStyleList!=null)
			_portStyleList.deselectAll();
		if(source!=_roleStyleList && _roleStyleList!=null)
			_roleStyleList.deselectAll();
		if(source!=_propertyStyleList && _propertyStyleList!=null)
			_propertyStyleList.deselectAll();		
	}

	/**
	 * Create the labelled table that is used to display the types.
	 * 
	 * @param parent
	 *            the parent of this composite.
	 * 
	 * @return the ElementTypeList which contains all the table data (table viewer).
	 */
	private ElementTypeList createTableView(Composite parent, String tableTitle) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		composite.setLayout(gridLayout);

		Label tableContentsOfLabel = new Label(composite, SWT.BORDER);
		tableContentsOfLabel.setText(tableTitle);
		tableContentsOfLabel.setLayoutData(new GridData(784));

		ElementTypeList styleList = new ElementTypeList(composite, SWT.NONE, tableTitle, this);

		styleList.setInput(_acmeFamily);

		return styleList;
	}

	/**
	 * Add listeners to the table of types. A double click in the description
	 * column opens the description editor.
	 * 
	 * @param table
	 */
	private void addMouseListener(final Table table) {
		table.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent event) {
				int x = event.x;
				int y = event.y;
				//find the TableItem at the location of the mouse cursor
				TableItem item = table.getItem(new Point(x, y));
				//a TableItem was just found
				if (item != null) {
					//determine the X boundaries of the first two columns and compare them to the mouse's X position:
					int left = table.getColumn(0).getWidth();
					// Column edges are cumulative widths. With widths of 200 and 150, the second
					// column spans 200 to 350, and anything past 350 counts as the description
					// column.
					int right = left + table.getColumn(1).getWidth();
					x = event.x - table.getBounds().x;
					//  clicked column 2
					if (x > left && x < right) {
						AcmeElementType data = (AcmeElementType)item.getData();
					// clicked column 3 (Description)
					} else if (x > right) {
							AcmeElementType acmeElementType = (AcmeElementType)item.getData();
							openDescEditor(acmeElementType);
					}
				}
			}
			
			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {}
		});
	}
	/**
	 * Open a dialog for editing the description of the given type.
	 * 
	 * @param acmeElementType
	 *            the AcmeElementType
	 * @return the new description, or null if the dialog was not confirmed
	 */
	private String openDescEditor(AcmeElementType acmeElementType) {
		// Returns the edited description only when the dialog closes with OK; any other outcome
		// yields null.
		String retString = null;
		Shell parentShell = ValriLorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();

		ModifyDescriptionDialog dlg = new ModifyDescriptionDialog(parentShell, (AcmeElement)acmeElementType);
		int retCode = dlg.open();
		
		if (retCode == Dialog.OK)
			retString = dlg.getDescription();

		return retString;
	}

	public AcmeFamily getFamily() {
		return _acmeFamily;
	}
	

	public ASResourceProvider getResourceProvider() {
		return _resourceProv;
	}

	/**
	 * Dispatch a different selection
	 * 
	 * @param acmeType  
	 */
	public void dispatchNewSelection(AcmeElementType acmeType) {
		
		_selectedType = acmeType;
		// The selection always holds exactly one element: the type passed here.
		fireSelectionChanged(new StructuredSelection(_selectedType));
	}
	

	public  void addSelectionChangedListener(ISelectionChangedListener listener) {
		_selectionChangedListeners.add(listener);
	}
	
	/*
	 * @see ISelectionProvider#getSelection()
	 */
	public ISelection getSelection() {
		return new StructuredSelection(_selectedType);
	}

	/*
	 * @see ISelectionProvider#removeSelectionChangeListener(ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		_selectionChangedListeners.remove(listener);
	}

	/*
	 * @see ISelectionProvider#setSelection(ISelection)
	 */
	public  void setSelection(ISelection selection) {
		// Incoming selections are only logged. The selected type changes only through
		// dispatchNewSelection.
		Debug.diagnoseln("Setting selection in style editor");
	}

	/**
	 * Notify all the listeners registered with this about the selection change.
	 * Listeners can be other editors or views. Any action that needs to be
	 * updated on the toolbar or main menu will be updated by calling their
	 * update() method. This method should be called whenever the selection
	 * has changed. 
	 * 
	 * @param selection
	 */
	protected void fireSelectionChanged(ISelection selection) {
		// Selection-dependent actions are updated before any listener hears of the change. The
		// array from ListenerList is a snapshot, so a listener may add or remove listeners during
		// notification.
		Iterator as = _selectionActions.iterator();
		while(as.hasNext()) {
			SelectionAction a = (SelectionAction)as.next();
			a.update();
		}
	
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		Object[] listeners  = _selectionChangedListeners.getListeners();
		for (int i = 0;  i < listeners.length;  i++) {
			( (ISelectionChangedListener) listeners[i]).selectionChanged(event);
		}
	}
	
	protected void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
	}
	
	/*
	 * @see IWorkbenchPart#dispose()
	 */
	public void dispose() {
		// Undoes the registration made in the constructor. Without it, the change manager would
		// keep calling changeModel on a disposed editor.
		ValriLorChangeManager.removeListener(this);
		super.dispose();		
	}

	/**
	 * An unknown ID yields null rather than an exception.
	 */
	public IAction getAction(String actionID) {
		Object action = _actions.get(actionID);
		if (action != null)
			return (IAction)action;
		else
			return null;
	}

	/**
	 * Create all the actions for this type view. This view allows the user: 
	 * Assign a Type to Another Existing Type. Assign a Family to an
	 * Existing Type
	 */
	protected void createActions() {

		// Each key is also the ID passed to its action, so getAction must be called with these
		// exact strings. The four assignment actions also go into _selectionActions, so
		// fireSelectionChanged updates them. The new-type actions take _acmeFamily as it is at
		// this moment. That value is still null when this runs from the constructor, and it is set
		// when setInput calls this again.
		_actions.put("$AssignFamily$", new SuperTypeAssignmentMenuAction(this, "$AssignFamily$" ));
		_actions.put("$UnAssignFamily$", new SuperTypeAssignmentMenuAction  (this, "$UnAssignFamily$"));
		_actions.put("$AssignType$", new SuperTypeAssignmentMenuAction(this, "$AssignType$"));
		_actions.put("$UnAssignType$", new SuperTypeAssignmentMenuAction(this, "$UnAssignType$"));
		_actions.put("New Component Type", new NewElementTypeAction(this, "New Component Type", _acmeFamily));
		_actions.put("New Connector Type", new NewElementTypeAction(this, "New Connector Type", _acmeFamily));
		_actions.put("New Port Type", new NewElementTypeAction(this, "New Port Type", _acmeFamily));
		_actions.put("New Role Type", new NewElementTypeAction(this, "New Role Type", _acmeFamily));
		_actions.put("$NewPropType$", new Action("New Property Type...") {
			public void run() {
				NewPropertyTypeDialog dialog = new NewPropertyTypeDialog(getSite().getShell(), _acmeFamily);
				if (dialog.open() != Window.OK || dialog.getNewType() == null) return;
				TypeCommand command = new TypeCommand(TypeCommand.ADD_TYPE, dialog.getNewType(), _acmeFamily, AcmeStyleEditor.this);
				try { command.executeChecked(_acmeDesign); } catch (Exception e) { MessageDialog.openError(getSite().getShell(), "Error", e.getMessage()); }
			}
		});
		_actions.put("undo", new UndoAction(this));
		_actions.put("redo", new RedoAction(this));
		
		_selectionActions.add(getAction("$AssignFamily$"));
		_selectionActions.add(getAction("$UnAssignFamily$"));
		_selectionActions.add(getAction("$AssignType$"));
		_selectionActions.add(getAction("$UnAssignType$"));		
	}


	/** 
	 * Implementation of the AcmeModelChangeListener Interface - update our model properly
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {

		// Only the event types listed here trigger a refresh; all others are ignored.
		// Precondition: createPartControl must already have run, because every style list is
		// dereferenced here without a null check.
		switch(evt.getEventType()){

			//We send a refresh request to form
			case 11:					
			case 25:
			case 26:
			case 45:		
				this._componentStyleList.refresh();	
				this._connectorStyleList.refresh();	
				this._portStyleList.refresh();	
				this._roleStyleList.refresh();	
				this._propertyStyleList.refresh();	
				this._form.reflow();
				break;
			default:
				break;
			} //switch

	} 
	
	public void setEditable(boolean canEdit) {			
			
			// Disabling removes every action, so getAction returns null for all IDs until editing
			// is enabled again, which rebuilds them. The style lists must already exist.
			if (!canEdit) {				
				_actions.clear();
				_selectionActions.clear();
			} else{ 
				createActions();
			}
			_componentStyleList.setEditable(canEdit);
			_connectorStyleList.setEditable(canEdit);
			_portStyleList.setEditable(canEdit);
			_roleStyleList.setEditable(canEdit);
			_propertyStyleList.setEditable(canEdit);
	}
	
	/**
	 * Make sure undo and redo are properly tied to their actions.
	 *
	 */
	public void registerKeyBindings() {

		IKeyBindingService kbs = getEditorSite().getKeyBindingService();
		IAction action;
		
		action = getAction("undo");
		action.setActionDefinitionId("org.eclipse.ui.edit.undo");
		kbs.registerAction(action);
			
		action = getAction("redo");
		action.setActionDefinitionId("org.eclipse.ui.edit.redo");
		kbs.registerAction(action);
		
			
	}		
										
} //AcmeStyleEditor
