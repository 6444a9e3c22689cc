/*
 * Shows the property types of an Acme family in a three-column table: type name, definition and
 * description. The content provider reads the enclosing list's _acmeFamily each time the viewer
 * asks for elements, so rows appear only after setInput has supplied a family. Double-clicking
 * opens the type dialog and replaces the chosen type with a compound remove-then-add command. The
 * context menu offers new and delete actions only while the list is editable. Column resizes go
 * through the controlResized handler inherited from StyleList, which passes this list to the
 * parent editor's refreshStyleLists.
 */
package ValriLor.ui.editors.style.parts;

import ValriLor.model.ModelCompoundCommand;
import ValriLor.model.TypeCommand;
import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.ui.views.parts.NewPropertyTypeDialog;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.PropertyTypeEnumFilter;
import peltaZa.properties.AcmePropertyType;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.internal.WorkbenchImages;

public class PropertyStyleList extends StyleList {

	// column constants
	private static final int TYPECOL = 0;
	/**
	 * Initial pixel widths handed to the TableLayout: 120 + 120 + 360 = 600 pixels in total before
	 * any user resizing.
	 */
	private static final int TYPEWIDTH = 120;
	private static final int DEFNCOL = 1;
	private static final int DEFNWIDTH = 120;
	private static final int DESCCOL = 2;
	private static final int DESCWIDTH = 360;

	/**
	 * Header labels are indexed by the column constants, so their order must stay TYPECOL,
	 * DEFNCOL, DESCCOL.
	 */
	private static final String[] PROPERTIES = new String[] { "Type", "Definition", "Description" };

	private AcmeObject _selectedObject = null;

	private Action _doubleClickAction;
	private Action _newTypeAction;
	private Action _deleteTypeAction;


/**
 * Non-static so that getElements can read the enclosing list's _acmeFamily; the parent argument
 * the viewer passes in is ignored.
 */
private class ViewContentProvider implements IStructuredContentProvider {
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}
	public void dispose() {
	}
	public Object[] getElements(Object parent) {
		Object types[] = (Object[]) null;
		// Keeps only the property types of the family, using the filter; _acmeFamily is assigned
		// by setInput, which ignores a null family.
		AcmeEnumeration pTypes = _acmeFamily.getTypes().castToAcmeSetVector().enumerate(new PropertyTypeEnumFilter());
		// The array is sized from getSize and then filled in enumeration order; each item becomes
		// one row.
		types = new Object[pTypes.getSize()];
		int index = 0;
		while (pTypes.moreItems()) {
			types[index++] = pTypes.getNextItem();
		}
		return types;
	}
}

	
private static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
	ViewLabelProvider(final PropertyStyleList propertyStyleList) {
	    this.propertyStyleList = propertyStyleList;
    }

	/**
	 * Every element is cast to AcmePropertyType, matching what the content provider supplies; any
	 * index other than the three column constants leaves retStr empty.
	 */
	public String getColumnText(Object obj, int index) {
		AcmePropertyType type = (AcmePropertyType) obj;
		String retStr = "";
		switch (index) {
			case TYPECOL :
				retStr = type.getTypeName();
			break;
			case DEFNCOL :
				retStr = type.getDefinitionAsString();
			break;
			case DESCCOL :
				retStr = type.getComment();
			break;
		}
		// A null name, definition or comment is shown as an empty cell.
		if (retStr == null) {
			retStr = "";
		}
		return retStr;
	}
	
	public Image getColumnImage(Object obj, int index) {
		return null;
	}
	
	public Image getImage(Object obj) {
		return null;
	}
	final PropertyStyleList propertyStyleList;
}


	public PropertyStyleList(Composite parent, int style, AcmeStyleEditor parentEditor) {
		super(parent, style, parentEditor);
		FillLayout tableLayout = new FillLayout();
		setLayout(tableLayout);
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));
		// MULTI lets several rows be selected, which the delete action iterates over;
		// FULL_SELECTION highlights whole rows.
		_viewer = new TableViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		_viewer.setContentProvider(new ViewContentProvider());
		_viewer.setLabelProvider(new ViewLabelProvider(this));
		Table table = _viewer.getTable();
		table.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent evt) { }
			public void keyReleased(KeyEvent evt) { }
		});
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Columns are created at explicit indices equal to the constants, so the headers and the
		// label provider's switch refer to the same columns.
		TableColumn typeCol = new TableColumn(table, SWT.LEFT, TYPECOL);
		TableColumn defnCol = new TableColumn(table, SWT.LEFT, DEFNCOL);
		TableColumn descCol = new TableColumn(table, SWT.LEFT, DESCCOL);

		typeCol.setText(PROPERTIES[TYPECOL]);
		defnCol.setText(PROPERTIES[DEFNCOL]);
		descCol.setText(PROPERTIES[DESCCOL]);

		// Each column reports resizes to this list, and the inherited controlResized forwards them
		// to the parent editor unless a width refresh is in progress.
		typeCol.addControlListener(this);
		defnCol.addControlListener(this);
		descCol.addControlListener(this);

		// The true flag makes each column resizable by the user.
		ColumnLayoutData typeLayout = new ColumnPixelData(TYPEWIDTH, true);
		ColumnLayoutData defnLayout = new ColumnPixelData(DEFNWIDTH, true);
		ColumnLayoutData descLayout = new ColumnPixelData(DESCWIDTH, true);

		TableLayout layout = new TableLayout();
		layout.addColumnData(typeLayout);
		layout.addColumnData(defnLayout);
		layout.addColumnData(descLayout);
		table.setLayout(layout);

		// Registers with the change manager; the changeModel inherited from StyleList ignores
		// every event.
		ValriLorChangeManager.registerListener(this);

		table.addSelectionListener(this);
		table.addFocusListener(this);
		// The listener added by hookDoubleClickAction reads _doubleClickAction only when a click
		// happens. makeActions only has to run before the menu is first shown, because
		// fillContextMenu reads the action fields at that point.
		_doubleClickAction = new DoubleClickAction(this);
		hookDoubleClickAction();
		makeActions();
		hookContextMenu();
	}


	private void hookDoubleClickAction() {
		_viewer.addDoubleClickListener(new IDoubleClickListener() {
		public void doubleClick(DoubleClickEvent evt) {
			_doubleClickAction.run();
		}
		});
	}

	/**
	 * Only the first selected row is edited, even under a multi-selection. The selection is
	 * assumed to be structured. The dialog is seeded with that type, and on OK a compound command
	 * runs against the family's parent design.
	 */
	protected void handleDoubleClick() {
		ISelection selection = _viewer.getSelection();
		AcmePropertyType pType = (AcmePropertyType) ((IStructuredSelection) selection).getFirstElement();
		NewPropertyTypeDialog dialog = new NewPropertyTypeDialog(Display.getCurrent().getActiveShell(), _acmeFamily, pType);
		if (dialog.open() == Window.OK) {
			ModelCompoundCommand command = new ModelCompoundCommand("Change type");
			TypeCommand c1 = new TypeCommand("$RemoveType$", pType, _acmeFamily, _parentEditor);
			TypeCommand c2 = new TypeCommand("$AddType$", dialog.getNewType(), _acmeFamily, _parentEditor);
			// The old type's remove command is added before the new type's add command, so they
			// execute in that order.
			command.add(c1);
			command.add(c2);
			command.execute(_acmeFamily.getParentDesign());
		}
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PropertyTypePopupMenu");
		// The menu is emptied before each showing, so fillContextMenu rebuilds it from the current
		// _editable value every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);
		// Site registration is skipped when there is no parent editor.
		if (_parentEditor != null) {
			_parentEditor.getSite().registerContextMenu(menuMgr, _viewer);
		}
	}

	protected void fillContextMenu(IMenuManager manager) {
		if (_editable) {
			manager.add(_newTypeAction);
			manager.add(_deleteTypeAction);
			// The "Additions" separator marks the standard group where other contributions can
			// place menu items.
			manager.add(new Separator("Additions"));
		}
	}

	private void makeActions() {
		_deleteTypeAction = new DeleteTypeAction(this);
		_deleteTypeAction.setText("Delete type");
		_deleteTypeAction.setToolTipText("Deletes selected types");
		_deleteTypeAction.setImageDescriptor(
			WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));
		_newTypeAction = new NewTypeAction(this);
		_newTypeAction.setText("New Property Type...");
	}
}
