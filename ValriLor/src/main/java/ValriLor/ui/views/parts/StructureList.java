/*
 * Shows the child elements of one model object in a three-column table (an unlabelled column, Name
 * and Type) and offers actions to create, delete, retype and browse to those children. Components
 * and connectors are listed for a system, ports for a component and roles for a connector.
 * createControl builds the viewer, then calls makeActions, hookDoubleClickAction and
 * hookContextMenu in that order. Every action reads _selectedObject or the table selection, runs a
 * model command against _acmeDesign, and then calls setInput to reload the rows. setInput is what
 * sets _selectedObject, and the context menu and the add actions depend on it.
 */
package ValriLor.ui.views.parts;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.model.CreateElementCommand;
import ValriLor.model.DeleteElementCommand;
import ValriLor.model.ModelCompoundCommand;
import ValriLor.model.TypeAssignmentCommand;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.ImageManager;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.ComponentTypeEnumFilter;
import peltaZa.core.filters.ConnectorTypeEnumFilter;
import peltaZa.core.filters.PortTypeEnumFilter;
import peltaZa.core.filters.RoleTypeEnumFilter;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.WorkbenchImages;

public class StructureList extends ElementViewPart implements ISelectionListener{
  
	/**
	 * Each action is created in makeActions. The four add actions override isEnabled so that they
	 * are enabled only for the input type they can extend.
	 */
	private Action               _addPortAction;
	private Action               _addRoleAction;
	private Action               _addComponentAction;
	private Action               _addConnectorAction;
	private Action               _deleteElementAction;
	private Action               _changeTypesAction;
	private Action               _selectSubElementAction;
	/**
	 * Toolbar items returned by getContributions. The array stays null until makeActions has run
	 * from createControl.
	 */
	private IContributionItem[]  _myContributions;
  
	TableViewer _viewer = null;
    private AcmeElement _selectedElement = null;
	/**
	 * Parent whose children fill the table, set only by setInput. The add and delete actions use
	 * it as the parent for the commands they build.
	 */
	AcmeObject          _selectedObject = null;
	/**
	 * Set in createControl and passed to every model command. Context-menu registration and the
	 * browse action also read it.
	 */
	IElementViewPage    _parentView     = null;   
	/**
	 * Invoked by the double-click listener when the click happens. It ends up holding the browse
	 * action.
	 */
	private Action _doubleClickAction;
    
	/**
	 * Column indexes shared by the table columns and the label provider. The unlabelled INHERITCOL
	 * column gets no text and no image.
	 */
	private static final int INHERITCOL = 0;
	private static final int NAMECOL    = 1;
	private static final int TYPECOL    = 2;
    
	private static final int INHERITWIDTH = 5;
	/**
	 * Relative ColumnWeightData weights, not pixels. With the first column weighted 0, Name gets
	 * 30/95 (about 32%) of the width and Type gets 65/95 (about 68%).
	 */
	private static final int NAMEWIDTH = 30;
	private static final int TYPEWIDTH = 65;
    
	/**
	 * Supplies the child elements of the current input: the
	 * components and connectors of a system, the ports of a
	 * component or the roles of a connector.
	 */
     
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		/**
		 * Sizes the array from getSize, then fills it by walking each enumeration. For a system,
		 * components come before connectors, though the sorter set in createControl decides the
		 * displayed order. Any other input, including null, yields an empty array, which leaves
		 * the table empty.
		 */
		public Object[] getElements(Object parent) {
			if (parent instanceof AcmeSystem) {
				AcmeSystem sys = (AcmeSystem) parent;
				AcmeEnumeration comps = sys.getComponents();
				AcmeEnumeration conns = sys.getConnectors();
				Object[] elements = new Object[comps.getSize() + conns.getSize()];
				int index = 0;
				while (comps.moreItems()) {
					elements[index++] = comps.getNextItem();
				}
				while (conns.moreItems()) {
					elements[index++] = conns.getNextItem();
				}
				return elements;
			} else if (parent instanceof AcmeComponent) {
				AcmeComponent comp = (AcmeComponent) parent;
				AcmeEnumeration ports = comp.getPorts();
				Object[] elements = new Object[ports.getSize()];
				int index = 0;
				while (ports.moreItems()) {
					elements[index++] = ports.getNextItem();
				}
				return elements;
			} else if (parent instanceof AcmeConnector) {
				AcmeConnector comp = (AcmeConnector) parent;
				AcmeEnumeration roles = comp.getRoles();
				Object[] elements = new Object[roles.getSize()];
				int index = 0;
				while (roles.moreItems()) {
					elements[index++] = roles.getNextItem();
				}
				return elements;
			} else
				return new Object[0];
		}
	}

    
	/**
	 * The label provider class is responsible for returning
	 * the label text for the objects provided
	 * by the content provider
	 */
     
	static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		final StructureList structureList;
        
		ViewLabelProvider(StructureList _parent) {
			structureList = _parent;
		}
		/**
		 * Assumes every row is an AcmeElement. For the type column it joins the declared type
		 * names with commas and then strips the trailing comma, so types A and B build "A,B," and
		 * return "A,B". An element with no declared types, and every column other than name and
		 * type, yields "".
		 */
		public String getColumnText(Object obj, int index) {
			AcmeElement el = (AcmeElement) obj;
			String retStr = "";
			switch (index) {
				case NAMECOL :
					retStr = el.getName();
					break;
				case TYPECOL :
					AcmeEnumeration types = el.getDeclaredTypes();
					retStr = "";
					while (types.moreItems()) {
						AcmeElementType et = (AcmeElementType) types.getNextItem();
						retStr += et.getTypeName() + ",";
					}
					if (!retStr.equals(""))
						retStr = retStr.substring(0, retStr.length() - 1);
					break;
			}
			return retStr;
		}
		/**
		 * Only the name column carries an icon, looked up from the element's kind. All other
		 * columns return null.
		 */
		public Image getColumnImage(Object obj, int index) {
			switch (index) {
				case NAMECOL :
					return ImageManager.getSmallImageByType(obj);
				default :
					return null;
			}
		}
		public Image getImage(Object obj) {
			return null;
		}
	}
    
	/**
	 * Does not override compare, so rows are ordered by the ViewerSorter default, which compares
	 * the label provider's text for each element.
	 */
	static class NameSorter extends ViewerSorter {
		final StructureList structureList;
        
		NameSorter(StructureList _parent) {
			structureList = _parent;
		}
	}

	/**
	 * Detaches this part from the active window's selection service before the superclass cleans
	 * up.
	 */
	public void dispose() {
		ValriLorPlugin.getActiveWindow().getSelectionService().removeSelectionListener(this);    	
		super.dispose();
	}    

	/**
	 * Double-clicks do not reach this method, because hookDoubleClickAction replaces
	 * _doubleClickAction with the browse action.
	 */
	public void handleDoubleClick() {
	}
    
	/**
	 * Must run after makeActions. Otherwise _doubleClickAction would become null and the listener,
	 * which reads the field on each click, would throw.
	 */
	private void hookDoubleClickAction() {
		_doubleClickAction = _selectSubElementAction;
		_viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				_doubleClickAction.run();
			}
		});
	}
    
	/**
	 * setRemoveAllWhenShown makes the menu rebuild on every popup, so the entries always reflect
	 * the current _selectedObject. Until setInput has supplied an object, only the "Additions"
	 * separator appears. The separator gives other contributors a group to add to.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				if (_selectedObject != null) {
					manager.add(_deleteElementAction);
					// The add entries are filtered by their overridden isEnabled, so a system
					// offers components and connectors, a component offers ports and a connector
					// offers roles.
					if (_addComponentAction.isEnabled())
						manager.add(_addComponentAction);
					if (_addConnectorAction.isEnabled())
						manager.add(_addConnectorAction);
					if (_addPortAction.isEnabled())
						manager.add(_addPortAction);
					if (_addRoleAction.isEnabled())
						manager.add(_addRoleAction);
					manager.add(_changeTypesAction);
				}
				manager.add(new Separator("Additions"));
			}
		});
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);
		// The menu is registered with the workbench site only when a parent view was supplied.
		if (_parentView != null)
			_parentView.getSite().registerContextMenu(
				"StructureList",
				menuMgr,
				_viewer);
	}    
    
	/**
	 * Records the parent for the actions, reloads the rows through the content provider, then lets
	 * the superclass track the object. The actions call this after executing a command so that the
	 * table shows the change.
	 */
	public void setInput(AcmeObject o) {
		_selectedObject = o;
		_viewer.setInput(o);
		super.setInput(o);
	}
    
	public boolean setFocus() {
		return _viewer.getControl().setFocus();
	}

	/**
	 * Left empty, so workbench selection changes do not alter the table's input.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	}
    
	public IContributionItem[] getContributions() {
		return _myContributions;
	}
    
	private void makeActions() {
		_deleteElementAction = new Action() {
			public void run() {
				// Gathers every selected row into one compound command, each deleting the row's
				// element from _selectedObject. isInherited always returns false, so every row is
				// included. An empty selection still executes an empty compound command.
				ISelection isel = _viewer.getSelection();
				if (isel instanceof IStructuredSelection) {
					IStructuredSelection iss = (IStructuredSelection) isel;
					java.util
						.Iterator
						it = iss.iterator();
					ModelCompoundCommand deleteCommand = new ModelCompoundCommand("Delete selection");
					while (it.hasNext()) {
						AcmeElement elem = (AcmeElement) it.next();
						if (!isInherited(elem)) {
							DeleteElementCommand command =
								new DeleteElementCommand(
									(AcmeElement) _selectedObject,
									elem,
									_parentView);
							deleteCommand.add(command);
						}
					}
					deleteCommand.execute(_acmeDesign);
					// Reloads the rows so that deleted elements disappear.
					setInput(_selectedObject);
				}
			}
		};
		_deleteElementAction.setText("Delete");
		_deleteElementAction.setDescription("Deletes the currently selected element");
		_deleteElementAction.setImageDescriptor(
			WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));
		// Acts only on a single-row selection. The dialog's four lists become one compound
		// command: declared additions (flag false), then instance additions (true), then declared
		// deletions (false), then instance deletions (true).
		_changeTypesAction = new Action() {
			public void run() {
				ISelection selection = _viewer.getSelection();
				if (selection instanceof StructuredSelection) {
					StructuredSelection s = (StructuredSelection) selection;
					if (s.size() == 1) {
						AcmeElement element = (AcmeElement) s.getFirstElement();
						AssignTypeDialog dialog =
							new AssignTypeDialog(Display.getDefault().getActiveShell(), element);
						if (dialog.open() == Window.OK) {
							ModelCompoundCommand c = new ModelCompoundCommand("Change types");
							java.util.Iterator i = dialog.declAdditions.iterator();
							while (i.hasNext()) {
								AcmeElementType type = (AcmeElementType) i.next();
								TypeAssignmentCommand command =
									new TypeAssignmentCommand(
										"$AssignType$",
										element,
										type,
										false,
										_parentView);
								c.add(command);
							}
							i = dialog.instAdditions.iterator();
							while (i.hasNext()) {
								AcmeElementType type = (AcmeElementType) i.next();
								TypeAssignmentCommand command =
									new TypeAssignmentCommand(
										"$AssignType$",
										element,
										type,
										true,
										_parentView);
								c.add(command);
							}
							i = dialog.declDeletions.iterator();
							while (i.hasNext()) {
								AcmeElementType type = (AcmeElementType) i.next();
								TypeAssignmentCommand command =
									new TypeAssignmentCommand(
										"$UnAssignType$",
										element,
										type,
										false,
										_parentView);
								c.add(command);
							}
							i = dialog.instDeletions.iterator();
							while (i.hasNext()) {
								AcmeElementType type = (AcmeElementType) i.next();
								TypeAssignmentCommand command =
									new TypeAssignmentCommand(
										"$UnAssignType$",
										element,
										type,
										true,
										_parentView);
								c.add(command);
							}
							c.execute(_acmeDesign);
						}
						// The input is reloaded whether the dialog returned OK or was cancelled.
						setInput(_selectedObject);
					}
				}
			}
		};
		_changeTypesAction.setText("Change types");
		_changeTypesAction.setToolTipText("Changes the types of the substructure");
		_changeTypesAction.setImageDescriptor(ImageManager.getImageDescriptor("ID_CHANGE_TYPE"));
		// Needs exactly one selected row. It sends a selection event naming that element, with the
		// parent view's selection provider as its source, straight to the active editor, so
		// _parentView must be non-null.
		_selectSubElementAction = new Action() {
			public void run() {
				ISelection sel = _viewer.getSelection();
				if (sel instanceof IStructuredSelection) {
					IStructuredSelection s = (IStructuredSelection) sel;
					if (s.size() == 1) {
						AcmeElement element = (AcmeElement) s.getFirstElement();
						SelectionChangedEvent evt = new SelectionChangedEvent(_parentView.getSite().getSelectionProvider(),new StructuredSelection(element));
						ASContext.current().getActiveEditor().selectionChanged(evt);
					}
				}
			}
		};
		_selectSubElementAction.setText("Browse to element");
		_selectSubElementAction.setToolTipText("Browses to the element in all views");
		_selectSubElementAction.setImageDescriptor(ImageManager.getImageDescriptor("ID_GOTO_ELEMENT"));
		// Offers only the component's available types that pass the port-type filter, and creates
		// the new port at point (0, 0) of the component.
		_addPortAction = new Action() {
			public void run() {
				if (_selectedObject instanceof AcmeComponent) {
					AcmeComponent comp = (AcmeComponent) _selectedObject;
					AcmeEnumeration availableTypes =
						comp.getAvailableTypes().castToAcmeSetVector().enumerate(
							new PortTypeEnumFilter());
					NewElementDialog dialog =
						new NewElementDialog(
							Display.getDefault().getActiveShell(),
							availableTypes,AcmePort.class);
					if (dialog.open() == Window.OK) {
						CreateElementCommand createCommand =
							new CreateElementCommand(
								comp,
								dialog.getNewElement(),
								new Point(0, 0),_parentView);
						createCommand.execute(_acmeDesign);
						setInput(_selectedObject);
					}
				}
			}
			public boolean isEnabled() {
				return _selectedObject instanceof AcmeComponent;
			}
		};
		_addPortAction.setText("New Port");
		_addPortAction.setDescription("Creates a new port in the selected component");
		_addPortAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_PORT"));
		_addRoleAction = new Action() {
			public void run() {
				if (_selectedObject instanceof AcmeConnector) {
					AcmeConnector conn = (AcmeConnector) _selectedObject;
					// The new role is placed 75 units below the connector's location. A connector
					// at (100, 40) gives a role at (100, 115).
					Point connLoc = SystemView.getLocation(conn, true);
					AcmeEnumeration availableTypes =
						conn.getAvailableTypes().castToAcmeSetVector().enumerate(
							new RoleTypeEnumFilter());
					NewElementDialog dialog =
						new NewElementDialog(
							Display.getDefault().getActiveShell(),
							availableTypes,
							AcmeRole.class);
					if (dialog.open() == Window.OK) {
						CreateElementCommand createCommand =
							new CreateElementCommand(
								conn,
								dialog.getNewElement(),
								new Point(connLoc.x, connLoc.y + 75),_parentView);
						createCommand.execute(_acmeDesign);
						setInput(_selectedObject);
					}
				}
			}
			public boolean isEnabled() {
				return _selectedObject instanceof AcmeConnector;
			}
		};
		_addRoleAction.setText("New Role");
		_addRoleAction.setDescription("Creates a new role in the selected connector");
		_addRoleAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_ROLE"));
		// Same flow as the port action, but the types are filtered to component types and the new
		// element is added to the system at (0, 0).
		_addComponentAction = new Action() {
			public void run() {
				if (_selectedObject instanceof AcmeSystem) {
					AcmeSystem sys = (AcmeSystem) _selectedObject;
					AcmeEnumeration availableTypes =
						sys.getAvailableTypes().castToAcmeSetVector().enumerate(
							new ComponentTypeEnumFilter());
					NewElementDialog dialog =
						new NewElementDialog(
							Display.getDefault().getActiveShell(),
							availableTypes,
								AcmeComponent.class);
					if (dialog.open() == Window.OK) {
						CreateElementCommand createCommand =
							new CreateElementCommand(
								sys,
								dialog.getNewElement(),
								new Point(0, 0),_parentView);
						createCommand.execute(_acmeDesign);
						setInput(_selectedObject);
					}
				}
			}
			public boolean isEnabled() {
				return _selectedObject instanceof AcmeSystem;
			}
		};
		_addComponentAction.setText("New Component");
		_addComponentAction.setDescription("Creates a new component in the selected system");
		_addComponentAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_COMP"));
		// Like the component action, except that the types are filtered to connector types.
		_addConnectorAction = new Action() {
			public void run() {
				if (_selectedObject instanceof AcmeSystem) {
					AcmeSystem sys = (AcmeSystem) _selectedObject;
					AcmeEnumeration availableTypes =
						sys.getAvailableTypes().castToAcmeSetVector().enumerate(
							new ConnectorTypeEnumFilter());
					NewElementDialog dialog =
						new NewElementDialog(
							Display.getDefault().getActiveShell(),
							availableTypes,
								AcmeConnector.class);
					if (dialog.open() == Window.OK) {
						CreateElementCommand createCommand =
							new CreateElementCommand(
								sys,
								dialog.getNewElement(),
								new Point(0, 0),_parentView);
						createCommand.execute(_acmeDesign);
						setInput(_selectedObject);
					}
				}
			}
			public boolean isEnabled() {
				return _selectedObject instanceof AcmeSystem;
			}
		};
		_addConnectorAction.setText("New Connector");
		_addConnectorAction.setDescription("Creates a new connector in the selected system");
		_addConnectorAction.setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_CONN"));
		// Seven items in all. Every item except delete is dynamic, and the four add items are
		// visible only while their action is enabled, so the toolbar shows only the creations that
		// fit the current input.
		_myContributions =
			new ActionContributionItem[] {
		 new ActionContributionItem(_selectSubElementAction) {
				public boolean isDynamic() {
					return true;
				}
			},
		 new ActionContributionItem(_changeTypesAction) {
				public boolean isDynamic() {
					return true;
				}
			},
									  new ActionContributionItem(_deleteElementAction),
									  new ActionContributionItem(_addComponentAction) {
				public boolean isDynamic() {
					return true;
				}
				public boolean isVisible() {
					return getAction().isEnabled();
				}
			},
									  new ActionContributionItem(_addConnectorAction) {
				public boolean isDynamic() {
					return true;
				}
				public boolean isVisible() {
					return getAction().isEnabled();
				}
			},
									  new ActionContributionItem(_addPortAction) {
				public boolean isDynamic() {
					return true;
				}
				public boolean isVisible() {
					return getAction().isEnabled();
				}
			},
									  new ActionContributionItem(_addRoleAction) {
				public boolean isDynamic() {
					return true;
				}
				public boolean isVisible() {
					return getAction().isEnabled();
				}
			}
		 };
	}
    
	/**
	 * Accepts exactly the three types for which the content provider returns children. Any other
	 * object, or null, is rejected.
	 */
	public boolean isValidFor(AcmeObject o) {
		if ((o instanceof AcmeSystem)
			|| (o instanceof AcmeComponent)
			|| (o instanceof AcmeConnector))
			return true;
		return false;
	}
    
	/**
	 * Always returns false, so the delete action never skips a selected element.
	 */
	final boolean isInherited(AcmeElement elem) {
		return false;
	}

	/**
	 * The superclass call must come first, because it supplies the composite from getComposite.
	 * _parentView is assigned before hookContextMenu reads it.
	 */
	public void createControl(Composite parent, int style, IElementViewPage vp) {
		super.createControl(parent,style,vp);
		_parentView = vp;
        
		FillLayout tableLayout = new FillLayout();
		getComposite().setLayout(tableLayout);
        
		// SWT.MULTI allows the multi-row selections the delete action iterates. Changing types and
		// browsing act only when exactly one row is selected.
		_viewer = new TableViewer(getComposite(), SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		_viewer.setContentProvider(new ViewContentProvider());
		_viewer.setLabelProvider(new ViewLabelProvider(this));
		_viewer.setSorter(new NameSorter(this));
		// The initial input is the active design, given directly to the viewer, so _selectedObject
		// stays null and the menu stays empty until setInput is called.
		_viewer.setInput(ASContext.current().getActiveDesign());
		Table table = _viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Columns are inserted at the explicit constant indexes that the label provider switches
		// on.
		TableColumn inheritCol = new TableColumn(table, SWT.CENTER, INHERITCOL);
		TableColumn nameCol = new TableColumn(table, SWT.LEFT, NAMECOL);
		TableColumn typeCol = new TableColumn(table, SWT.LEFT, TYPECOL);
		nameCol.setText("Name");
		typeCol.setText("Type");
        
		// A weight of 0 gives the first column no share of the extra width.
		ColumnLayoutData inheritLayout = new ColumnWeightData(0, true);
		ColumnLayoutData nameLayout = new ColumnWeightData(NAMEWIDTH, true);
		ColumnLayoutData typeLayout = new ColumnWeightData(TYPEWIDTH, true);
		TableLayout layout = new TableLayout();
		layout.addColumnData(inheritLayout);
		layout.addColumnData(nameLayout);
		layout.addColumnData(typeLayout);
		table.setLayout(layout);
		// Only a placeholder: hookDoubleClickAction, called below, replaces it.
		_doubleClickAction = new Action() {
			public void run() {
				handleDoubleClick();
			}
		};
		// The order matters: the actions must exist before the double-click hook copies
		// _selectSubElementAction and before the context menu adds them.
		this.makeActions();
		this.hookDoubleClickAction();
		this.hookContextMenu();
		if (_parentView != null) {
		}
		table.setVisible(true);
	}
}
