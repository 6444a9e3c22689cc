/*
 * Shows, in a one-column checkbox table, the types attached to the selected model object and lets
 * the user change them through model commands. setInput passes the object to a TableViewer. Its
 * content provider lists supertypes for an element type and declared types for an element, and
 * setInput then ticks the rows whose type the element instantiates. Row clicks, the Delete key and
 * two toolbar actions turn user edits into TypeAssignmentCommand or SupertypeAssignmentCommand
 * objects run against _acmeDesign. createControl must run before setInput, because it builds
 * _viewer and, through makeActions, both actions that setInput and the listeners use.
 */
package ValriLor.ui.views.parts;

import ValriLor.model.ModelCompoundCommand;
import ValriLor.model.SupertypeAssignmentCommand;
import ValriLor.model.TypeAssignmentCommand;
import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.ImageManager;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.Iterator;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.WorkbenchImages;

/**
 * Implements the selection and model-change listener interfaces, but both callbacks do nothing
 * here; dispose removes this part from ValriLorChangeManager.
 */
public class MaintainedTypesList extends ElementViewPart implements ISelectionListener, 
            AcmeModelChangeListener
{
    /**
     * Toolbar items built by makeActions; null until createControl has run.
     */
    private IContributionItem[] _myContributions;
    private Action _deleteTypeAction;
    private Action _addTypeAction;
    /**
     * Object from the last non-null setInput call; every action and listener branches on its
     * runtime class.
     */
    AcmeObject _selectedObject;
    TableViewer _viewer;
    /**
     * View page handed to each assignment command built in this class.
     */
    IElementViewPage _parentView;

    private static final Object[] emptyElements = new Object[0];
    private static final String [] PROPERTIES = new String [] {"Instantiates", "Name"};

    private class ViewContentProvider implements IStructuredContentProvider
    {
        public void inputChanged(Viewer v, Object oldInput, Object newInput)
        {
        }
        public void dispose()
        {
        }
        /**
         * The AcmeElementType test comes first, so an input matching both tests is listed by
         * supertypes rather than declared types. Null or any other input gets the shared empty
         * array. Example: a component that declares two types yields a two-element array in
         * enumeration order, which the sorter then reorders.
         */
        public Object[] getElements(Object parent)
        {
            AcmeEnumeration types = null;
            Object [] elements = emptyElements;
            // If the parent element is a Component or Connector Type
            if (parent instanceof AcmeElementType)
            {
                AcmeElementType type = (AcmeElementType) parent;
                types = type.getSuperTypes().enumerate();
                
                int index = 0;
                // The array is sized from getSize before the loop, so the loop assumes the
                // enumeration yields exactly that many items.
                elements = new Object[types.getSize()];
                while (types.moreItems())
                {
                    elements[index++] = types.getNextItem();
                }
                return elements;
            }
            // Otherwise if the parent is a component or connector, roles & ports
            // or a System or Family (supported by multiple inheritance)
            else if (parent instanceof AcmeElement)
            {
                AcmeElement el = (AcmeElement) parent;
                types = el.getDeclaredTypes();

                int index = 0;
                elements = new Object[types.getSize()];
                while (types.moreItems())
                {
                    elements[index++] = types.getNextItem();
                }
                return elements;
            }
            return elements;
        }
    }
    
    private static class ViewLabelProvider extends LabelProvider implements
            ITableLabelProvider
    {
        final MaintainedTypesList list;
        ViewLabelProvider(MaintainedTypesList list)
        {
            this.list = list;
        }
        /**
         * Only column 0, the single column created in createControl, gets text, which is the type
         * name; any other index yields an empty string, and no images are shown.
         */
        public String getColumnText(Object obj, int index)
        {
            // Assumes every row holds an AcmeElementType, as both content-provider branches are
            // expected to supply.
            AcmeElementType type = (AcmeElementType)obj;
            String retStr = "";
            switch (index)
            {
            case 0: // Name
                    retStr = type.getTypeName();
                break;
            }
            return retStr;
        }
        public Image getColumnImage(Object obj, int index)
        {
            return null;
        }
        public Image getImage(Object obj)
        {
            return null;
        }
    }
    
    /**
     * Adds no comparison of its own, so row order comes from ViewerSorter's default comparison.
     */
    private static class NameSorter extends ViewerSorter
    {
        final MaintainedTypesList list;
        NameSorter(MaintainedTypesList list)
        {
            this.list = list;
        }
    }

    /**
     * Detaches from the change manager before the superclass teardown.
     */
    public void dispose ()
    {
        ValriLorChangeManager.removeListener(this);
        super.dispose();
    }
    
	/**
	 * Returns the same array on every call; it is null before createControl.
	 */
	public IContributionItem[] getContributions()
	{
	    return _myContributions;
	}

    /**
     * Also serves as the refresh step after commands run, since the actions call it again with
     * _selectedObject. A null input returns right after the superclass call, leaving
     * _selectedObject and the table on the previous object.
     */
    public void setInput(AcmeObject o)
    {
        super.setInput(o);
        if (o == null)
        {
            return;
        }

        _selectedObject = o;
        _viewer.setInput(o);
        // If the object is an element, then mark the checkbox of any instantiated
        // type.
        if (!(_selectedObject instanceof AcmeElementType))
        {
            // Checkboxes are set only for elements. Type inputs list supertypes, where
            // instantiation has no meaning. Each item's check state is set here, since the viewer
            // may reuse items that were checked for an earlier input.
            TableItem [] items = _viewer.getTable().getItems();
            for (int i=0;i<items.length;i++)
            {
                // Each item's data is the type the content provider returned for that row.
                AcmeElementType type = (AcmeElementType)items[i].getData();
                if (_selectedObject instanceof AcmeElement)
                {
                    items[i].setChecked(((AcmeElement)_selectedObject).instantiatesType(type));
                }
            }
        }
        // The icon follows the element kind; for any other kind, such as a type, system or family,
        // the icon from the previous input stays.
        if (_selectedObject instanceof AcmeComponent)
        {
            _addTypeAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_COMP_TYPE"));
        }
        else if (_selectedObject instanceof AcmeConnector)
        {
            _addTypeAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_CONN_TYPE"));
        }
        else if (_selectedObject instanceof AcmePort)
        {
            _addTypeAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_PORT_TYPE"));
        }
        else if (_selectedObject instanceof AcmeRole)
        {
            _addTypeAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_ROLE_TYPE"));
        }
    }
    
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
	}
	    
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt)
	{
	}
	
    /**
     * Builds the delete and assign actions and wraps them in dynamic contribution items;
     * createControl calls it last, after _viewer exists, because the delete action reads the
     * viewer.
     */
    private void makeActions()
    {
        _deleteTypeAction = new Action() {
		    public void run() {
		        // Each selected type gets its own compound command executed on the design's
		        // command stack, so two selected rows produce two separate executions.
		        ISelection isel = _viewer.getSelection();
		        if (isel instanceof IStructuredSelection)
		        {
		            IStructuredSelection iss = (IStructuredSelection) isel;
		            for (Iterator it = iss.iterator(); it.hasNext();)
		            {
		                AcmeElementType type = (AcmeElementType) it.next();
		                // Only elements are handled; for a type input the loop changes nothing,
		                // but the table is still refreshed.
		                if (_selectedObject instanceof AcmeElement)
		                {
		                    AcmeElement element = (AcmeElement)_selectedObject;
		                    CompoundCommand command = new CompoundCommand();
		                    // The flag true is the one used for instantiated types in the assign
		                    // action and false the one used for declared types, so this removes
		                    // the instantiation first, then the declaration.
		                    command.add(new TypeAssignmentCommand("$UnAssignType$",
													element,type,true,_parentView));
		                    
		                    // If the object is a component, port, or role and it is instantiated,
		                    // then it must be deinstantiated also (this would have to go away
		                    // if support for non-instantiated instances was added)
		                    command.add(new TypeAssignmentCommand("$UnAssignType$",
													element, type, false, _parentView));
		                    ValriLorChangeManager.globalChangeManager.
		                    	getCommandStack(_acmeDesign).execute(command);
		                }
		            }
		            setInput(_selectedObject);
		        }
		    }
		    // Enabled whenever a row is selected, whatever the input kind.
		    public boolean isEnabled()
		    {
		        return ! _viewer.getSelection().isEmpty();
		    }
		};
		_deleteTypeAction.setText("Delete type");
		_deleteTypeAction.setDescription("Deletes the type from the list of declared " +
			"and instantiated types for this element");
		_deleteTypeAction.setImageDescriptor(WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));
		
		_addTypeAction = new Action() {
            public void run() {
                // Families and systems return before any dialog opens; element types edit
                // supertypes, and other elements edit declared and instantiated types.
                if (_selectedObject instanceof AcmeFamily ||
                        _selectedObject instanceof AcmeSystem)
                    {
                        // Families and systems are not handled here
                        return;
                    }                
                else if (_selectedObject instanceof AcmeElementType)
                {
                    AcmeElementType type = (AcmeElementType)_selectedObject;
		            AssignTypeDialog dialog = new AssignTypeDialog(Display.getDefault().getActiveShell(), type);
		            if (dialog.open() == Dialog.OK)
		            {
		                // Supertype additions are queued before deletions, and all of them run
		                // through one execute call on the design.
		                ModelCompoundCommand c = new ModelCompoundCommand("Change super types");
		                for (Iterator i=dialog.declAdditions.iterator();i.hasNext();)
			   	             {
			   	                 AcmeElementType supertype = (AcmeElementType)i.next();
			   	                 SupertypeAssignmentCommand command = new SupertypeAssignmentCommand(
			   	                         "$AssignType$", type, supertype, _parentView);
			   	                 c.add(command);
			   	             }
		                for (Iterator i=dialog.declDeletions.iterator();i.hasNext();)
			   	             {
			   	                 AcmeElementType supertype = (AcmeElementType)i.next();
			   	                 SupertypeAssignmentCommand command = new SupertypeAssignmentCommand(
			   	                         "$UnAssignType$", type, supertype, _parentView);
			   	                 c.add(command);
			   	             }
		                c.execute(_acmeDesign);
		            }
                }
				else if (_selectedObject instanceof AcmeElement)
                {
                    AcmeElement element = (AcmeElement)_selectedObject;
        	            AssignTypeDialog dialog = 
        	                new AssignTypeDialog(Display.getDefault().getActiveShell(), element);
        	            if (dialog.open() == Dialog.OK)
        	            {
        	                // Commands are queued in this order: declarations added,
        	                // instantiations added, declarations removed, instantiations removed;
        	                // the last flag is false for declared and true for instantiated types.
        	                ModelCompoundCommand c = new ModelCompoundCommand("Change types");
        	                for (Iterator i=dialog.declAdditions.iterator();i.hasNext();)
        	                {
        	                    AcmeElementType type = (AcmeElementType)i.next();
        	                    TypeAssignmentCommand command = new TypeAssignmentCommand("$AssignType$",
												element, type, false, _parentView);
        	                    c.add(command);
        	                }

        		             for (Iterator i=dialog.instAdditions.iterator();i.hasNext();)
        		             {
        		                 AcmeElementType type = (AcmeElementType)i.next();
        		                 TypeAssignmentCommand command = new TypeAssignmentCommand("$AssignType$",
    									element, type, true, _parentView);
        		                 c.add(command);
        		             }
                            for (Iterator i=dialog.declDeletions.iterator();i.hasNext();)
                            {
                                AcmeElementType type = (AcmeElementType)i.next();
                                TypeAssignmentCommand command = new TypeAssignmentCommand("$UnAssignType$",
                                		element, type, false, _parentView);
                                c.add(command);
                            }                                   
                            for (Iterator i=dialog.instDeletions.iterator();i.hasNext();)
                            {
                                AcmeElementType type = (AcmeElementType)i.next();
                                TypeAssignmentCommand command = new TypeAssignmentCommand("$UnAssignType$",
											element, type, true, _parentView);
                                c.add(command);
                            }                        
                            c.execute(_acmeDesign);
        	            }
                    	// Runs even when the dialog is cancelled, so the table is always rebuilt
                    	// for elements.
                    	setInput(_selectedObject);
                    }
            }
        };
        _addTypeAction.setText("Assign type");
        _addTypeAction.setDescription("Assigns types to the selected element");
        
        _myContributions = new ActionContributionItem [] {
		    // This contribution controls whether the actions are recomputed on
		    // selection (and thus enabled)
		    new ActionContributionItem(_deleteTypeAction) {
		        public boolean isDynamic()
		        {
		               return true;
		        }
		    },
	        new ActionContributionItem(_addTypeAction) {
                public boolean isDynamic()
                {
                       return true;
                }
            }
		};
	}
	
	/**
	 * Accepts any object that is not an AcmeType, including null, since instanceof is false for
	 * null.
	 */
	public boolean isValidFor(AcmeObject o)
	{
	    return !(o instanceof AcmeType);
	}

	/**
	 * Creates a full-row, multi-select checkbox table with scroll bars that fills the part's
	 * composite, attaches the key and mouse listeners, and finally builds the actions.
	 */
	public void createControl(Composite parent, int style, IElementViewPage vp)
	{
		super.createControl(parent, style, vp);
	    FillLayout tableLayout = new FillLayout();
		getComposite().setLayout(tableLayout);
	    _viewer = new TableViewer(getComposite(), SWT.FULL_SELECTION | SWT.MULTI | SWT.CHECK
	    		| SWT.H_SCROLL | SWT.V_SCROLL);
	   	_viewer.setContentProvider(new ViewContentProvider());
	    _viewer.setLabelProvider(new ViewLabelProvider(MaintainedTypesList.this));
	    _viewer.setSorter(new NameSorter(MaintainedTypesList.this));
	    Table table = _viewer.getTable();
	    table.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent evt)
            {
                // Delete
                if (evt.character == 127)
                {
                    // Runs even with nothing selected; the loop then has no items, and only the
                    // refresh happens.
                    _deleteTypeAction.run();
                }
            }

            public void keyReleased(KeyEvent evt)
            {
            }
        });
	    table.setHeaderVisible(true);
	    table.setLinesVisible(true);
	    // Table columns
	    TableColumn nameCol = new TableColumn(table, SWT.LEFT, 0);
	    nameCol.setText("Type");	    
	    // Weight 100 on the only column gives it the whole table width, and true lets the user
	    // resize it.
	    ColumnLayoutData nameLayout = new ColumnWeightData(100, true);
	    TableLayout layout = new TableLayout();
	    layout.addColumnData(nameLayout);
	    table.setLayout(layout);
	    
	    table.addMouseListener(new MouseListener(){

            // Fires for a release anywhere on a row, not just on the check box, so it compares the
            // row's current check state with the model and runs a command only when they differ.
            // Example: releasing on the text of a ticked row whose type is already instantiated
            // does nothing.
            public void mouseUp(MouseEvent evt)
            {
                // Checkbox toggling only applies to elements, not to types
                if (_selectedObject instanceof AcmeElementType)
                {
                    return;
                }
                TableItem item = _viewer.getTable().getItem(new Point(evt.x,evt.y));
                if (item == null) return;
                AcmeElementType type = (AcmeElementType)item.getData();
                
                // Any input that is not a type is cast to AcmeElement here.
                AcmeElement elem = (AcmeElement)_selectedObject;
                // A system's row is forced back to ticked, so a click can add but never remove an
                // instantiation for a system.
                if (elem instanceof AcmeSystem)
                {
                    item.setChecked(true);
                }                
                if (item.getChecked())
                {                    
                  	if (!elem.instantiatesType(type))
                  	{
                  		TypeAssignmentCommand command = new TypeAssignmentCommand("$AssignType$",
								elem,type,true,_parentView);
                      	// Executed directly on the design rather than through the command stack
                      	// that the delete action uses.
                      	command.execute(_acmeDesign);
                  	}
                }
                else if (elem.instantiatesType(type))
                {
                	TypeAssignmentCommand command = new TypeAssignmentCommand("$UnAssignType$",
												elem,type,true,_parentView);
                	command.execute(_acmeDesign);
                }
            }

            public void mouseDoubleClick(MouseEvent evt)
            {
            }

            public void mouseDown(MouseEvent evt)
            {
            }});
	    makeActions();
	}

}
