/*
 * Shows the properties of the selected element or property in a four-column table and lets the
 * user edit them in place or through a dialog. setInput hands the object to the viewer, and the
 * content provider wraps each property that passes every registered filter in a holder that can
 * also carry rejected name or value text. The label provider, sorter and hover help read that
 * holder. Name and value edits run through doModifyPropertyName and ChangePropertyCommand against
 * the design in _acmeDesign, and properties found on supertypes or declared types limit which
 * cells can be edited. Model change events for the shown object trigger a full reload, which
 * builds new holders.
 */
package ValriLor.ui.views.parts;

import ValriLor.ValriLorPlugin;
import ValriLor.model.ChangePropertyCommand;
import ValriLor.model.PropertyCommand;
import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.HoverHelp;
import ValriLor.util.ITipInformer;
import ValriLor.util.ImageManager;

import peltaZa.AcmeObject;
import peltaZa.armaniParser.ParseException;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyBearer;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.StringType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchImages;

public class PropertyList extends ElementViewPart implements ISelectionListener,
		AcmeModelChangeListener {
	/**
	 * Column indices must match the order of PROPERTIES and the order in which createControl
	 * creates the TableColumns; the widths are relative weights (5+20+20+55 = 100), so the value
	 * column gets about 55% of the table width.
	 */
	private final static int INHERITCOL = 0, INHERITCOLWIDTH = 5;

	private final static int NAMECOL = 1, NAMEWIDTH = 20;

	private final static int TYPECOL = 2, TYPEWIDTH = 20;

	private final static int VALUECOL = 3, VALUEWIDTH = 55;

	private final static String EMPTYVALUE = "<<No Value>>";

	/**
	 * Wraps one property for a table row together with any name or value text the model rejected,
	 * so the row can show what the user typed and an error icon instead of losing the edit. Each
	 * erroneous string is paired with the exception that explains it, and HoverHelp reads it
	 * through ITipInformer.
	 */
	class AcmePropertyHolder implements ITipInformer {
		public String erroneousName = null, erroneousValue = null;

		public AcmeProperty property = null;

		public Exception nameException = null, valueException = null;

		/**
		 * Returns the pending invalid name when there is one, so sorting and rename checks use
		 * what the row shows rather than the model's name.
		 */
		public String getName() {
			return (erroneousName == null) ? property.getName()
					: erroneousName;
		}

		/**
		 * Joins the name and value error messages, putting a dashed line between them only when
		 * both are present; with no errors the result is the empty string.
		 */
		public String getTipInformation() {
			String tip = "";

			if (erroneousName != null) {
				tip = tip + nameException.getMessage();
			}
			if (erroneousValue != null) {
				if (!tip.equals("")) {
					tip = tip + "\n" + "---------------------\n";
				}
				tip = tip + valueException.getMessage();
			}

			return tip;
		}

		public boolean hasTipInformation() {
			if (erroneousValue != null || erroneousName != null) {
				return true;
			}
			return false;
		}

		public Image getTipImage() {

			return null;
		}
	};

	/**
	 * Column property keys that JFace passes to the cell modifier; canModify, getValue and modify
	 * compare against these entries, indexed by the column constants.
	 */
	private final static String[] PROPERTIES = { "inherit", "name", "type",
			"value" };

	private IContributionItem[] _myContributions;

	/**
	 * Type names offered by the type combo, refreshed for each new scope in setInput; the type
	 * column's cell value is an index into this array.
	 */
	private String[] availablePropertyTypes = null;

	private Action _deletePropertyAction;

	private Action _addPropertyAction;

	private Action _filterListWithAction;

	private Action _filterOutValriLorPropsAction;

	TableViewer _viewer = null;

	private AcmePropertyHolder _selectedProperty = null;

	AcmeObject _selectedObject = null;

	/**
	 * Filters applied by the content provider, keyed by name so adding under an existing key
	 * replaces that filter; makeActions checks the key "NoVis".
	 */
	Map _filters = new Hashtable();

	IElementViewPage _parentView = null;

	private Action _doubleClickAction;

	private IToolBarManager _parentToolBar;

	private class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * Filters are chained, each narrowing the enumeration left by the one before, so a
		 * property is shown only if it passes all of them. A new holder is built for every
		 * property on each call, so any erroneous name or value shown on a row is dropped whenever
		 * the input is set again. Any parent that is neither an element nor a property gives an
		 * empty table.
		 */
		public Object[] getElements(Object parent) {
			AcmeEnumeration props = null;
			Object[] elements = emptyElements;

			if (parent instanceof AcmeElement) {
				AcmeElement el = (AcmeElement) parent;
				props = el.getProperties();
			} else if (parent instanceof AcmeProperty) {
				AcmeProperty prop = (AcmeProperty) parent;
				props = prop.getProperties();
			}

			if (props != null) {
				Iterator keys = _filters.keySet().iterator();
				while (keys.hasNext()) {
					AcmeObjectFilter filter = (AcmeObjectFilter) _filters
							.get(keys.next());
					props = props.castToAcmeVector().enumerate(filter);
				}
				elements = new Object[props.getSize()];
				int index = 0;
				while (props.moreItems()) {
					AcmePropertyHolder holder = new AcmePropertyHolder();
					holder.property = (AcmeProperty) props.getNextItem();
					elements[index++] = holder;
				}
			}
			return elements;
		}
	}

	private static class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		final PropertyList propertyList;

		ViewLabelProvider(PropertyList list) {
			propertyList = list;
		}

		/**
		 * Rejected text takes precedence over the model value in the name and value columns. A
		 * type whose name is the empty string is shown through the type's toString, and a null
		 * value with no pending error shows the "<<No Value>>" marker. The inherit column has text
		 * only through its icon.
		 */
		public String getColumnText(Object obj, int index) {
			AcmePropertyHolder prop = (AcmePropertyHolder) obj;
			String retStr = "";

			switch (index) {
			case INHERITCOL:
				break;
			case NAMECOL:
				retStr = (prop.erroneousName == null) ? prop.property
						.getName() : prop.erroneousName;
				if (retStr == null) {
					retStr = "<<No Name>>";
				}
				break;
			case TYPECOL:
				retStr = prop.property.getType().getTypeName();
				if (retStr == null) {
					retStr = "<<No Type>>";
				} else if ("".equals(retStr)) {
					retStr = prop.property.getType().toString();
				}
				break;
			case VALUECOL:
				if (prop.property.getValue() == null
						&& prop.erroneousValue == null) {
					retStr = EMPTYVALUE;
				} else {
					retStr = (prop.erroneousValue != null) ? prop.erroneousValue
							: prop.property.getValue().toString();
				}
				break;
			default:
			}
			return retStr;
		}

		/**
		 * The inherit column shows an icon when a property of the same name is found on a
		 * supertype or declared type; the name and value columns show an error icon while their
		 * holder carries rejected text.
		 */
		public Image getColumnImage(Object obj, int index) {
			AcmePropertyHolder holder = (AcmePropertyHolder) obj;
			Image icon = null;

			switch (index) {
			case INHERITCOL:
				if (propertyList.isInheritedProperty(holder.property)) {
					icon = ImageManager.getIcon("ID_INHERITS");
				}
				break;
			case NAMECOL:
				if (holder.erroneousName != null) {
					icon = ImageManager.getIcon("ID_ERROR");
				}
				break;
			case TYPECOL:
				break;
			case VALUECOL:
				if (holder.erroneousValue != null) {
					icon = ImageManager.getIcon("ID_ERROR");
				}
			}
			return icon;
		}

		public Image getImage(Object obj) {
			return PlatformUI
					.getWorkbench()
					.getSharedImages()
					.getImage("IMG_OBJ_ELEMENTS");
		}
	}

	private static class NameSorter extends ViewerSorter {

		final PropertyList propertyList;

		NameSorter(PropertyList list) {
			propertyList = list;
		}

		/**
		 * Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
			AcmePropertyHolder h1 = (AcmePropertyHolder) e1, h2 = (AcmePropertyHolder) e2;

			// if either have errors, compare the names they'd have
			// gotten...
			String name1 = (h1.erroneousName == null) ? h1.property
					.getName() : h1.erroneousName, name2 = (h2.erroneousName == null) ? h2.property
					.getName() : h2.erroneousName;

			return name1.compareTo(name2);
		}
	}

	/**
	 * Unregisters from the change manager and the selection service before the superclass disposes
	 * the control, so neither sends events to a disposed view.
	 */
	public void dispose() {
		ValriLorChangeManager.removeListener(this);
		ValriLorPlugin.getActiveWindow().getSelectionService()
				.removeSelectionListener(this);

		super.dispose();
	}

	public TableViewer getViewer() {
		return _viewer;
	}

	/**
	 * With an empty selection _selectedProperty becomes null and modifyProperty throws a
	 * NullPointerException; that and a first element that is not a holder are caught, so the
	 * double-click then does nothing.
	 */
	public void handleDoubleClick() {
		ISelection selection = _viewer.getSelection();

		try {
			_selectedProperty = (AcmePropertyHolder) ((IStructuredSelection) selection)
					.getFirstElement();
			modifyProperty();
		} catch (ClassCastException cce) {
		} catch (NullPointerException npe) {
		}
	}

	/**
	 * Renames the supplied property in the supplied scope to "newName". If that
	 * name is already present, then the property is marked as being erroneous.
	 * <p>
	 * 
	 * @param inScope
	 *            the scope where the property is present - this is either an
	 *            element or another property.
	 * @param holder
	 *            the supplied property
	 * @param newName
	 *            the name that the property is to receive
	 */
	private void doModifyPropertyName(Scope inScope, AcmePropertyHolder holder,
			String newName) {
		// holder.getName() is the pending erroneous name when there is one. Example: a row for
		// property "cost" shows the rejected name "price"; typing "cost" passes this test because
		// "price" differs, then matches the model name below and just clears the error.
		if (!newName.equals(holder.getName())) {
			if (holder.property.getName().equals(newName)) {
				holder.erroneousName = null;
				return;
			} else if (inScope.lookupName(newName, false) != null) {
				holder.erroneousName = newName;
				holder.nameException = new Exception(newName
						+ " already exists.");
				return;
			} else {
				ValriLorChangeManager globalChangeManager = ValriLorChangeManager.globalChangeManager;
				// The renamed copy shares the original's type and value; the rename is performed
				// as a delete of the old property followed by an add of the copy.
				AcmeProperty newProperty = new AcmeProperty(
						holder.property.getType());
				newProperty.setValue(holder.property.getValue());

				if (inScope instanceof AcmeElement) {
					AcmeElement element = (AcmeElement) inScope;
					holder.property.getName();

					try {
						// setName or addProperty throws AcmeIllegalNameException for a name the
						// model rejects. The original is taken out first so the copy can be added,
						// then both are swapped back so the compound command starts from the
						// unchanged element.
						newProperty.setName(newName);
						// check that the renamed property is accepted, then
						// restore the original before running the commands
						element.removeProperty(holder.property.getName());
						element.addProperty(newProperty);
						element.removeProperty(newProperty);
						element.addProperty(holder.property);
						CompoundCommand changeNameCommand = new CompoundCommand(
								"ChangePropName");

						changeNameCommand.setLabel("Change Property");
						changeNameCommand.add(new PropertyCommand("$DelProp$",
								element, holder.property, _parentView));
						changeNameCommand.add(new PropertyCommand("$AddProp$",
								element, newProperty, _parentView));
						// The delete and add run as one compound command on the design's command
						// stack, so they form a single undoable "Change Property" step.
						globalChangeManager.getCommandStack(_acmeDesign)
								.execute(changeNameCommand);
						holder.property = newProperty;
						holder.erroneousName = null;
					} catch (AcmeIllegalNameException e) {
						// On a rejected name the holder keeps the typed name and its exception,
						// and the original property is put back in case it had been removed before
						// the failure.
						holder.erroneousName = newName;
						holder.nameException = e;
						try {
							element.addProperty(holder.property);
						} catch (AcmeIllegalNameException f) {
						}
					}

				} else if (inScope instanceof AcmeProperty) {
					AcmeProperty target = (AcmeProperty) inScope;
					holder.property.getName();
					// In a property scope the original is removed before the try block, and the
					// catch puts it back.
					target.removeProperty(holder.property);
					try {
						newProperty.setName(newName);
						target.addProperty(newProperty);
						// check that the renamed property is accepted, then
						// restore the original before running the commands
						target.removeProperty(newProperty);
						target.addProperty(holder.property);
						holder.erroneousName = null;
						CompoundCommand changeNameCommand = new CompoundCommand(
								"ChangePropName");

						changeNameCommand.setLabel("Change Property");
						changeNameCommand
								.add(new PropertyCommand("$DelProp$", target,
										holder.property, _parentView));
						changeNameCommand.add(new PropertyCommand("$AddProp$",
								target, newProperty, _parentView));

						globalChangeManager.getCommandStack(_acmeDesign)
								.execute(changeNameCommand);
						holder.property = newProperty;
					} catch (AcmeIllegalNameException e) {
						holder.erroneousName = newName;
						holder.nameException = e;
						try {
							target.addProperty(holder.property);
						} catch (AcmeIllegalNameException f) {
						}
						return;
					}
				}
			}
		} else {
			// same name: re-apply the property's current value
			ChangePropertyCommand command = new ChangePropertyCommand();

			command.setNewValue(holder.property.getValue());
			command.setProperty(holder.property);
			command.setTarget((AcmeObject)inScope);
			// Runs a ChangePropertyCommand with the value already on the property, so an edit that
			// kept the name still passes through a command executed against the design.
			command.execute(_acmeDesign);
		}

	}

	/**
	 * Opens the property dialog for _selectedProperty and applies the result in a fixed order:
	 * type and value, then meta properties, then the name. The row must be identified before the
	 * call, as handleDoubleClick does.
	 */
	private void modifyProperty() {
		Shell shell = ValriLorPlugin.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		int flag = 0;

		// Inherited properties cannot change name or type, and a value given by the inherited
		// definition cannot be changed; the dialog receives only the permitted bits, so with
		// neither bit it opens with nothing editable.
		if (!isInheritedProperty(_selectedProperty.property)) {
			flag |= ModifyPropertyDialog.MODIFY_DETAILS;
		}

		if (!isInheritedValue(_selectedProperty.property)) {
			flag |= ModifyPropertyDialog.MODIFY_VALUE;
		}

		ModifyPropertyDialog propDialog = new ModifyPropertyDialog(shell,
				_selectedProperty.property, flag);
		int retCode = propDialog.open();

		if (retCode == Dialog.OK) {

			// If the row reflects an inherited definition, the edits are applied to the property
			// of that name fetched from the selected object itself, so the definition on the
			// supertype is not changed.
			if (isInheritedProperty(_selectedProperty.property)) {
				_selectedProperty.property = ((AcmePropertyBearer) _selectedObject)
						.getProperty(_selectedProperty.property.getName());
			}

			_selectedProperty.property.setType(propDialog._propertyType);
			_selectedProperty.property.setValue(propDialog._propertyValue);

			// remove the existing meta properties
			AcmeEnumeration existingMPs = _selectedProperty.property
					.getProperties();
			// All meta properties are removed before the dialog's list is added, so the result
			// holds exactly the accepted entries from the dialog.
			while (existingMPs.moreItems()) {
				AcmeProperty mp = (AcmeProperty) existingMPs.getNextItem();

				_selectedProperty.property.removeProperty(mp);
			}

			Iterator mpIt = propDialog.getMetaProperties().iterator();

			// now add in the new ones, keeping track of name problems...
			boolean haveError = false;
			// Each meta property whose name is rejected is skipped; the rest are still added, and
			// one error dialog covers every skipped entry.
			while (mpIt.hasNext()) {
				try {
					_selectedProperty.property.addProperty((AcmeProperty) mpIt
							.next());
				} catch (AcmeIllegalNameException e) {
					haveError = true;
				}
			}
			if (haveError) {
				MessageDialog
						.openError(
								shell,
								"Meta Property Error",
								"Property contains invalid meta properties - they were ignored");
			}

			// Renaming runs last so that doModifyPropertyName sees the updated type and value;
			// resetting the input then rebuilds every row.
			doModifyPropertyName((Scope) _selectedObject, _selectedProperty,
					propDialog._propertyName);
			_viewer.setInput(_selectedObject);
		}
	}

	/**
	 * A null input is ignored and the previous object stays shown. The design is taken from the
	 * element, or for a property from the element that is its scope; it must be set before any
	 * edit command runs.
	 */
	public void setInput(AcmeObject o) {
		if (o == null)
			return;
		_selectedObject = o;
		_viewer.setInput(o);

		if (o instanceof AcmeElement) {
			_acmeDesign = ((AcmeElement) o).getParentDesign();
		} else if (o instanceof AcmeProperty) {
			_acmeDesign = ((AcmeElement) ((AcmeProperty) o).getScope())
					.getParentDesign();
		}

		// The cell editors are made once; for every input the type combo is given the property
		// types available in the newly selected scope.
		CellEditor[] editors = _viewer.getCellEditors();
		// Cell editors are built on the first input because getCellEditors needs _selectedObject
		// to list the types in scope.
		if (editors == null) {
			_viewer.setCellEditors(getCellEditors(_viewer.getTable()));
			_viewer.setColumnProperties(PROPERTIES);
			_viewer.setCellModifier(new PropertyCellModifier());
		} else {
			availablePropertyTypes = ModifyPropertyDialog
					.getAvailablePropertyTypes((Scope) _selectedObject);
			((AutoApplyComboCellEditor) editors[TYPECOL]).setItems(availablePropertyTypes);
		}

	}

	public boolean setFocus() {
		return _viewer.getControl().setFocus();
	}

	/**
	 * Resetting the input after storing the filter makes the table apply it at once.
	 */
	public void addFilter(String key, PropertyFilter filter) {
		_filters.put(key, filter);
		setInput(_selectedObject);
	}

	public void removeFilter(String key) {
		_filters.remove(key);
	}
	
	private void hookDoubleClickAction() {
		_viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				_doubleClickAction.run();
			}
		});
	}

	/**
	 * The filter toggle starts checked exactly when a filter is stored under "NoVis".
	 */
	private void makeActions() {
		_deletePropertyAction = new DeletePropertyAction(this);
        _deletePropertyAction.setText("Delete property");
        _deletePropertyAction.setToolTipText("Deletes selected properties");
        _deletePropertyAction.setImageDescriptor(WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));

		_addPropertyAction = new NewPropertyAction(this);
		_addPropertyAction.setText("New Property...");
		_addPropertyAction.setToolTipText("Creates a new property");
		_addPropertyAction.setImageDescriptor(ImageManager.getImageDescriptor("ID_NEW_PROPERTY"));

		_filterOutValriLorPropsAction = new ShowValriLorPropertiesAction(this);
		_filterOutValriLorPropsAction.setText("Show ValriLor Properties");
		_filterOutValriLorPropsAction.setToolTipText("Toggles whether to show ValriLor specific properties");
		_filterOutValriLorPropsAction.setImageDescriptor(ImageManager
				.getImageDescriptor("ID_SHOW_VIS_PROPERTIES"));
		if (_filters.get("NoVis") == null) {
			_filterOutValriLorPropsAction.setChecked(false);
		} else {
			_filterOutValriLorPropsAction.setChecked(true);
		}
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");

		// With remove-all-when-shown, the menu is cleared and refilled by fillContextMenu each
		// time it opens, so its entries follow the current _selectedObject.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);
		if (_parentView != null) {
			// Registering the manager under the id "PropertyList" lets other plug-ins contribute
			// to the menu; without a parent view the menu holds only this class's entries.
			_parentView.getSite().registerContextMenu("PropertyList", menuMgr,
					_viewer);
		}

	}

	/**
	 * Property actions appear only while an object is shown; the "Additions" separator is always
	 * added as the place for contributed actions.
	 */
	private void fillContextMenu(IMenuManager manager) {

		if (_selectedObject != null) {
			manager.add(_addPropertyAction);
			manager.add(_deletePropertyAction);
			
			manager.add(new Separator("Filters"));
			manager.add(_filterOutValriLorPropsAction);
		}
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("Additions"));
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {

	}

	public IContributionItem[] getContributions() {
		return _myContributions;
	}

	private class PropertyCellModifier implements ICellModifier {

		PropertyCellModifier() {
		}

		/**
		 * Name and type are locked for inherited properties, while the value is locked only when
		 * the inherited definition has a non-null value. Example: a supertype declares "cost" with
		 * no value, so a subtype's "cost" row is locked in name and type but its value can still
		 * be edited.
		 */
		public boolean canModify(Object element, String property) {
			if (element instanceof AcmePropertyHolder) {
				AcmePropertyHolder holder = (AcmePropertyHolder) element;
				boolean isInherited = isInheritedProperty(holder.property);

				if ((property.equals(PROPERTIES[NAMECOL]) || property
						.equals(PROPERTIES[TYPECOL]))
						&& isInherited) {
					return false;
				} else if (property.equals(PROPERTIES[VALUECOL])
						&& isInheritedValue(holder.property)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Returns null for a cell that cannot be edited. For the type column the result is the
		 * position of the property's type name in availablePropertyTypes; a name not in the list
		 * yields the array length.
		 */
		public Object getValue(Object element, String property) {
			Object value = null;

			if (element instanceof AcmePropertyHolder) {
				if (canModify(element, property)) {
					AcmePropertyHolder holder = (AcmePropertyHolder) element;

					if (property.equals(PROPERTIES[NAMECOL])) {
						if (holder.erroneousName != null) {
							value = holder.erroneousName;
						} else {
							value = holder.property.getName();
						}
					} else if (property.equals(PROPERTIES[TYPECOL])) {
						int index = 0;
						boolean foundType = false;

						while (index < availablePropertyTypes.length
								&& !foundType) {
							if (availablePropertyTypes[index]
									.equals(holder.property.getType()
											.getTypeName())) {
								foundType = true;
							} else {
								index++;
							}
						}
						// Example: with types {"int", "string"} and a string-typed property the
						// loop stops at 1, which the combo shows as its second entry.
						value = new Integer(index);
					} else if (property.equals(PROPERTIES[VALUECOL])) {
						if (holder.erroneousValue != null) {
							value = holder.erroneousValue;
						} else {
							if (holder.property.getValue() == null) {
								value = "";
							} else {
								value = holder.property.getValue().toString();
							}
						}
					}
				}
			}
			return value;
		}

		/**
		 * Each branch either changes the model or stores rejected text on the holder, then
		 * refreshes only the edited column of that row.
		 */
		public void modify(Object element, String property, Object value) {
			// the element passed in is the table item, not the model element

			if (element instanceof TableItem) {
				TableItem item = (TableItem) element;
				AcmePropertyHolder holder = (AcmePropertyHolder) item.getData();

				if (property.equals(PROPERTIES[NAMECOL])) {
					doModifyPropertyName((Scope) _selectedObject, holder, (String)value);
				} else if (property.equals(PROPERTIES[TYPECOL])) {

					// A combo index of -1 leaves the type unchanged.
					if (((Integer) value).intValue() != -1) {
						String val = availablePropertyTypes[((Integer) value)
								.intValue()];

						holder.property.setType(ModifyPropertyDialog
								.getPropertyType(val, (Scope) _selectedObject));
					}
				} else if (property.equals(PROPERTIES[VALUECOL])) {
					try {
						String valueToParse = ((String) value);
						// Text for a string-typed property is wrapped in double quotes before
						// parsing, so typing hello is parsed as the string literal "hello" rather
						// than as some other kind of value.
						if (holder.property.getType() instanceof StringType) {
							valueToParse = "\"" + valueToParse + "\"";
						}
						AcmePropertyValue newValue = ModifyPropertyDialog
								.getPropertyValue(valueToParse);

						// Only values that pass the type check reach the model. As in
						// modifyProperty, an inherited row is first switched to the selected
						// object's own property of that name, so the command changes the local
						// copy.
						if (AcmeTypeManager.typecheckProperty(
								holder.property.getType(), newValue)) {

							if (isInheritedProperty(holder.property)) {
								holder.property = ((AcmePropertyBearer) _selectedObject)
										.getProperty(holder.property.getName());
							}

							ChangePropertyCommand command = new ChangePropertyCommand();
							command.setProperty(holder.property);
							command.setTarget(_selectedObject);
							command.setNewValue(newValue);
							command.execute(_acmeDesign);
							holder.erroneousValue = null;
						} else {
							// A parsable value of the wrong type is kept on the row with an
							// explanation naming the expected type.
							holder.erroneousValue = (String) value;
							holder.valueException = new Exception(value
									+ " does not conform to type "
									+ holder.property.getType().getTypeName());
						}
					} catch (ParseException pe) {
						holder.erroneousValue = (String) value;
						holder.valueException = pe;
					}
				}
				_viewer.update(holder, new String[] { property });
			}
		}
	}

	/*
	 * Creates the cell editors for the name, type and value columns; the
	 * inherit column is not editable.
	 */
	protected CellEditor[] getCellEditors(Table table) {

		// The array is sized by PROPERTIES, so each column index selects its editor; the inherit
		// column has none, which makes it read-only.
		CellEditor[] editors = new CellEditor[PropertyList.PROPERTIES.length];

		editors[INHERITCOL] = null;
		editors[NAMECOL] = new AutoApplyTextCellEditor(this, table);
		editors[NAMECOL].getControl().addFocusListener(
				new NameCellFocusListener(this, editors));
		editors[VALUECOL] = new AutoApplyTextCellEditor(this, table);

		editors[NAMECOL].getControl().addFocusListener(
				new NameCellFocusListener(this, editors));

		// Fills availablePropertyTypes for the current scope before the combo is built, since the
		// combo shows these names and getValue and modify index into them.
		availablePropertyTypes = ModifyPropertyDialog
				.getAvailablePropertyTypes((Scope) _selectedObject);
		editors[TYPECOL] = new AutoApplyComboCellEditor(this, table,
				availablePropertyTypes);
		editors[TYPECOL].getControl().addFocusListener(
				new TypeCellFocusListener(this, editors));
		return editors;
	}

	/**
	 * Events announced by this viewer are ignored, as are events for objects other than the one
	 * shown. Only event types 7 and 21 trigger a full reload; all other types leave the table as
	 * it is.
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {
		if (evt.getAnnouncer() != _viewer
				&& evt.getTarget() == _selectedObject) {
			int eventType = evt.getEventType();
			boolean needToFullyRefresh = false;

			switch (eventType) {
			case 7:
				// fall through intended
			case 21:
				needToFullyRefresh = true;
			}
			if (needToFullyRefresh) {
				setInput(_selectedObject);
			}
		}
	}

	public boolean isValidFor(AcmeObject o) {
		return true;
	}

	/**
	 * Looks for a property of the same name on the supertypes of a type, or on the declared and
	 * instantiated types of an element, returning the first match found. For any other input, such
	 * as a property, no inherited property is found.
	 */
	private AcmeProperty getInheritedProperty(AcmeProperty property) {
		AcmeProperty iProp = null;
		AcmeEnumeration types = null;
		if (_selectedObject instanceof AcmeElementType) {
			types = ((AcmeElementType) _selectedObject).getSuperTypes()
					.enumerate();
		} else if (_selectedObject instanceof AcmeElement) {
			AcmeElement el = (AcmeElement) _selectedObject;
			types = el.getDeclaredTypes();
			types.concatenate(el.getInstantiatedTypes());

			types = types.castToAcmeSetVector().enumerate();
		}
		if (types != null) {
			while (iProp == null && types.moreItems()) {
				AcmeElement superType = (AcmeElement) types.getNextItem();
				iProp = superType.getProperty(property.getName());
			}
		}
		return iProp;
	}

	final boolean isInheritedProperty(AcmeProperty property) {
		if (getInheritedProperty(property) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isInheritedProperty, this also requires the inherited definition to carry a non-null
	 * value.
	 */
	final boolean isInheritedValue(AcmeProperty property) {
		AcmeProperty iProp = getInheritedProperty(property);
		if (iProp != null && iProp.getValue() != null) {
			return true;
		}
		return false;
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createControl(Composite parent, int style, IElementViewPage vp) {
		// The superclass sets up the composite that the table is placed in, so it is called first.
		super.createControl(parent, style, vp);
		
		FillLayout tableLayout = new FillLayout();
		getComposite().setLayout(tableLayout);
		int tableStyle = SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI
				| SWT.FULL_SELECTION;
		_viewer = new TableViewer(getComposite(), tableStyle);		

		_viewer.setContentProvider(new ViewContentProvider());
		_viewer.setLabelProvider(new ViewLabelProvider(this));
		_viewer.setSorter(new NameSorter(this));
		Table table = _viewer.getTable();
		// Pressing the DEL key in the table runs the same action as the Delete property menu
		// entry.
		table.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent evt) {
				if (evt.character == 127) // ASCII 127 is DEL character
					_deletePropertyAction.run();
			}

			public void keyReleased(KeyEvent evt) {
			}
		});
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Columns are created in index order so that their positions match the column constants
		// used by the providers and editors.
		new TableColumn(table, SWT.CENTER, INHERITCOL);
		TableColumn nameCol = new TableColumn(table, SWT.LEFT, NAMECOL);
		TableColumn typeCol = new TableColumn(table, SWT.LEFT, TYPECOL);
		TableColumn valueCol = new TableColumn(table, SWT.LEFT, VALUECOL);

		nameCol.setText("Name");
		typeCol.setText("Type");
		valueCol.setText("Value");

		ColumnLayoutData inhLayout = new ColumnWeightData(INHERITCOLWIDTH, true);
		ColumnLayoutData nameLayout = new ColumnWeightData(NAMEWIDTH, true);
		ColumnLayoutData typeLayout = new ColumnWeightData(TYPEWIDTH, true);
		ColumnLayoutData valueLayout = new ColumnWeightData(VALUEWIDTH, true);

		TableLayout layout = new TableLayout();

		layout.addColumnData(inhLayout);
		layout.addColumnData(nameLayout);
		layout.addColumnData(typeLayout);
		layout.addColumnData(valueLayout);

		table.setLayout(layout);

		// The double-click action is created before the listener that runs it is added;
		// makeActions must run before the contribution array below, which wraps the action objects
		// it creates.
		_doubleClickAction = new EditPropertyAction(this);
		hookDoubleClickAction();
		makeActions();
		hookContextMenu();

		// saving the contributions - if anyone else is interested!
		_myContributions = new ActionContributionItem[] {
				new ActionContributionItem(_filterOutValriLorPropsAction),
				new ActionContributionItem(_addPropertyAction),
				new ActionContributionItem(_deletePropertyAction) };

		// Registration is undone in dispose; from here on changeModel can reload the table.
		ValriLorChangeManager.registerListener(this);
		HoverHelp help = new HoverHelp();
		help.activateHoverHelp(_viewer.getTable());

	}

	/**
	 * Shared empty result returned by the content provider when the input has no properties to
	 * show.
	 */
	private static final Object[] emptyElements = new Object[0];

}
