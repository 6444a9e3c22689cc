/*
 * Shows the element types of one category (Component, Connector, Port or Role) from an Acme family
 * as a three-column table of preview image, type name and description, and lets the user restyle,
 * describe, delete or browse them. setInput stores the family and hands it to the TableViewer,
 * whose content provider rereads the family's types and wraps each matching one in an
 * AcmeStyleHolder row. The label provider draws each row from that holder. Double-click and the
 * static modifyStyle run the style dialogs and then refresh through setInput, as the delete action
 * does. Row selections are forwarded to the parent editor.
 */
package ValriLor.ui.editors.style.parts;

import ValriLor.ValriLorPlugin;
import ValriLor.core.actions.OpenTypeHierarchyAction;
import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.model.TypeCommand;
import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.ui.editors.actions.SuperTypeAssignmentMenuAction;
import ValriLor.ui.editors.diagram.styles.EditVisualizationDialog;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyle;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;
import ValriLor.util.HoverHelp;
import ValriLor.util.ITipInformer;
import ValriLor.util.ImageManager;
import ValriLor.util.Utils;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRoleType;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

public class ElementTypeList extends StyleList {
	/**
	 * Column indices; they match the order of PROPERTIES and of the editor array built in
	 * getCellEditors.
	 */
	private static final int TYPECOL = 1;
	/**
	 * Initial pixel widths for the columns, handed to ColumnPixelData as resizable.
	 */
	private static final int TYPEWIDTH = 120;
	private static final int VISCOL = 0;
	private static final int VISWIDTH = 120;
	private static final int DESCCOL = 2;
	private static final int DESCWIDTH = 360;
	private static final String EMPTYVALUE = "<<No Value>>";

	/**
	 * Row object for the table: each row wraps one type so the providers, the cell modifier and
	 * hover help can reach it. For hover help it always reports having tip information, but
	 * supplies only an image, the preview at its native size (getPreviewImage with zoom off), and
	 * no text.
	 */
	class AcmeStyleHolder implements ITipInformer {
		private AcmeElementType _type = null;
		public AcmeElementType getType() { return _type; }
		public void setType(AcmeElementType type) { _type = type; }
		public String getTipInformation() { return null; }
		public Image getTipImage() {
			return getPreviewImage(_type, false);
		}
		public boolean hasTipInformation() { return true; }
	}
	
	
	/**
	 * Column property names given to setColumnProperties; StyleCellModifier compares the property
	 * strings against these, so renaming one changes which column is treated as editable.
	 */
	private static final String[] PROPERTIES = { "Visualization", "Type",
			"Description" };
	/**
	 * Toolbar contributions returned by getContributions: the category's new-type action and the
	 * delete action.
	 */
	private IContributionItem[] _myContributions;
	private static final int TO_CREATE = 1;
	private static final int TO_EDIT = 2;
	/**
	 * Row last opened by handleDoubleClick.
	 */
	private AcmeStyleHolder _selectedStyle = null;
	private AcmeObject _selectedObject = null;
	private String _category = null;
	/**
	 * Types of the family, reread by setInput and on every getElements call, so it is only as
	 * current as the last refresh.
	 */
	private Vector _acmeTypes = null;
	private Action _doubleClickAction;
	private IAction _newTypeAction;
	Action _deleteTypeAction;
	private Action _browseTypeAction;
	private IToolBarManager _parentToolBar;

	private class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * Keeps only the family's types that are instances of this list's category class, and
		 * wraps each in a new holder. The array is sized for all types and count trims it: with
		 * five types of which two are components, a five-slot array gets two entries and two
		 * holders are returned. A category matching none of the four names leaves types null, and
		 * the method returns null.
		 */
		public Object[] getElements(Object parent) {
			int size = 0;
			AcmeElementType[] types = null;
			_acmeTypes = Helper.getTypes(_acmeFamily);

			if (_category.equals("Component")) {
                                size = _acmeTypes.size();
                                ImageManager.getSmallIcon("ID_COMP");
				types = new AcmeElementType[size];
				int count = 0;
				for (int i=0; i<size; i++) {
					Object acmeType = _acmeTypes.get(i);
					if (acmeType instanceof AcmeComponentType)
						types[count++] = (AcmeComponentType)acmeType;
				}
				size = count;
			} else if (_category.equals("Connector")) {
				size = _acmeTypes.size();
				ImageManager.getSmallIcon("ID_CONN");
				types = new AcmeElementType[size];
				int count = 0;
				for (int i=0; i<size; i++) {
					Object acmeType = _acmeTypes.get(i);
					if (acmeType instanceof AcmeConnectorType)
						types[count++] = (AcmeConnectorType)acmeType;
				}
				size = count;
			} else if (_category.equals("Port")) {
				size = _acmeTypes.size();
                                ImageManager.getSmallIcon("ID_PORT");
				types = new AcmeElementType[size];
				int count = 0;
				for (int i=0; i<size; i++) {
					Object acmeType = _acmeTypes.get(i);
					if (acmeType instanceof AcmePortType)
						types[count++] = (AcmePortType)acmeType;
				}
				size = count;
			} else if (_category.equals("Role")) {
				size = _acmeTypes.size();
                                ImageManager.getSmallIcon("ID_ROLE");
				types = new AcmeElementType[size];
				int count = 0;
				for (int i=0; i<size; i++) {
					Object acmeType = _acmeTypes.get(i);
					if (acmeType instanceof AcmeRoleType)
						types[count++] = (AcmeRoleType)acmeType;
				}
				size = count;
			}

			Object[] elements = null;
			if (types != null) {
				elements = new Object[size];
				for (int i=0; i<size; i++) {
					AcmeStyleHolder holder = new AcmeStyleHolder();
					holder.setType(types[i]);
					elements[i] = holder;
				}
				return elements;
			}
			return elements;
		}
	}

	private static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		final ElementTypeList owner;
		
		ViewLabelProvider(ElementTypeList list){
			super();
			owner = list;
		}
		
		/**
		 * The Visualization column has no text, only the image from getColumnImage. A type with a
		 * null name shows a placeholder, and the description comes from Helper. An index outside
		 * the three columns yields null.
		 */
		public String getColumnText(Object obj, int index) {
			AcmeStyleHolder acmeStyle = (AcmeStyleHolder) obj;
			String retStr = null;
			switch (index) {
			case VISCOL:
				retStr = "";
				break;
			case TYPECOL:
				retStr = acmeStyle.getType().getTypeName();
				if (retStr == null)
					retStr = "<<No Name>>";
				break;
			case DESCCOL:
				retStr = Helper.getDescription((AcmeElement) acmeStyle
						.getType());
				break;
			}
			return retStr;
		}

		/**
		 * Only the Visualization column has an image: the zoomed preview, scaled to fit a table
		 * row.
		 */
		public Image getColumnImage(Object obj, int index) {
			AcmeStyleHolder holder = (AcmeStyleHolder) obj;
			Image icon = null;
			switch (index) {
			case VISCOL:
                            AcmeElementType type = holder.getType();
                            icon = owner.getPreviewImage(type, true);
				break;
			}
			return icon;
		}
		
		public Image getImage(Object obj) {
			return null;
		}
	}

	/**
	 * Builds the table and its columns, then wires the actions, context menu, change listener,
	 * hover help and selection and focus listeners. The category string picks both which types are
	 * shown and which new-type action is taken from the parent editor.
	 */
	public ElementTypeList(Composite parent, int style, String category, AcmeStyleEditor parentEditor) {
		super(parent, style, parentEditor);

		_category = category;
		FillLayout tableLayout = new FillLayout();
		this.setLayout(tableLayout);
		this.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.FILL_HORIZONTAL));

		// SWT.MULTI lets several rows be selected, and the delete action iterates over all of
		// them.
		_viewer = new TableViewer(
				this,
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL |
				SWT.BORDER | SWT.FULL_SELECTION);
		_viewer.setContentProvider(new ViewContentProvider());
		_viewer.setLabelProvider(new ViewLabelProvider(this));

		Table table = _viewer.getTable();
                table.addKeyListener(
                        new KeyListener(){
                            public void keyPressed(KeyEvent evt){
                                // Character 127 is the Delete key; the handler copes with an empty
                                // selection by removing nothing and refreshing. A family that cannot
                                // be edited here keeps its types, as its context menu offers no delete.
                                if (evt.character == 127 && _editable)
                                    _deleteTypeAction.run();
                            }
                            public void keyReleased(KeyEvent evt){
                            }
                        }
                );
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Columns are created at explicit indices, so VISCOL, TYPECOL and DESCCOL address them as
		// named.
		TableColumn visCol = new TableColumn(table, SWT.LEFT, VISCOL);
		TableColumn typeCol = new TableColumn(table, SWT.LEFT, TYPECOL);
		TableColumn descCol = new TableColumn(table, SWT.LEFT, DESCCOL);
		typeCol.setText("Type");
		visCol.setText("Visualization");
		descCol.setText("Description");
		
		// Each column reports move and resize events to this list.
		typeCol.addControlListener(this);
		visCol.addControlListener(this);
		descCol.addControlListener(this);

		ColumnLayoutData typeLayout = new ColumnPixelData(TYPEWIDTH, true);
		ColumnLayoutData visLayout = new ColumnPixelData(VISWIDTH, true);
		ColumnLayoutData descLayout = new ColumnPixelData(DESCWIDTH, true);
		TableLayout layout = new TableLayout();
		layout.addColumnData(typeLayout);
		layout.addColumnData(visLayout);
		layout.addColumnData(descLayout);
		table.setLayout(layout);
		
		_doubleClickAction = new Action() {
			public void run() {
				handleDoubleClick();
			}
		};
		hookDoubleClickAction();

		// Looks up the category's new-type action in the parent editor; for any other category it
		// stays null.
		if (_category.equals("Component")) {
			_newTypeAction = _parentEditor.getAction("New Component Type");
		} else if (_category.equals("Connector")) {
			_newTypeAction = _parentEditor.getAction("New Connector Type");
		} else if (_category.equals("Role")) {
			_newTypeAction = _parentEditor.getAction("New Role Type");
		} else if (_category.equals("Port")) {
			_newTypeAction = _parentEditor.getAction("New Port Type");
		}
		
		// makeActions must run first, since the contribution items below wrap _deleteTypeAction,
		// which it creates.
		makeActions();
		_myContributions = new ActionContributionItem[] {
				new ActionContributionItem(_newTypeAction),
				new ActionContributionItem(_deleteTypeAction) };
		hookContextMenu();
		ValriLorChangeManager.registerListener(this);
		HoverHelp help = new HoverHelp();
		help.activateHoverHelp(this._viewer.getTable());
                table.addSelectionListener(this);
                table.addFocusListener(this);
	}

	public TableViewer getViewer() {
		return _viewer;
	}

	/**
	 * Opens the style dialogs for the first selected row. With nothing selected the first element
	 * is null, so dereferencing it throws NullPointerException, which is caught and printed, and
	 * no dialog opens. A non-holder element is handled the same way through ClassCastException.
	 */
	public void handleDoubleClick() {
		ISelection selection = _viewer.getSelection();

		try {
			_selectedStyle = (AcmeStyleHolder) ((IStructuredSelection) selection)
					.getFirstElement();
			modifyStyle(_selectedStyle._type);

		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
	}

	/**
	 * A null family is ignored and the table keeps its previous contents. Otherwise the family is
	 * stored, and setInput on the viewer makes the content provider rebuild the rows. The cell
	 * editors and cell modifier are replaced with fresh ones on each call; delete and modifyStyle
	 * call this to refresh.
	 */
	public void setInput(AcmeFamily acmeFamily) {
		if (acmeFamily == null)
			return;
		_acmeFamily = acmeFamily;
		_acmeTypes = Helper.getTypes(_acmeFamily);
		_viewer.setInput(acmeFamily);
		_viewer.setCellEditors(this.getCellEditors(_viewer.getTable()));
		_viewer.setColumnProperties(PROPERTIES);
		_viewer.setCellModifier(new StyleCellModifier());
	}

	public boolean setFocus() {
		return _viewer.getControl().setFocus();
	}

	private void hookDoubleClickAction() {
		_viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				_doubleClickAction.run();
			}
		});
	}

	/**
	 * Creates the delete and browse actions. Both override isEnabled to read the viewer's
	 * selection at query time, so they are disabled while no row is selected.
	 */
	private void makeActions() {
		// Deletes every selected type by running one remove command per row, then refreshes the
		// table once after the loop rather than after each row.
		class Handler extends Action{
                    public void run(){
                        ISelection isel = _viewer.getSelection();

			if (isel instanceof IStructuredSelection) {
				IStructuredSelection iss = (IStructuredSelection) isel;
				Iterator it = iss.iterator();
				while (it.hasNext()) {
					Object obj = it.next();

					if (obj instanceof AcmeStyleHolder) {
						AcmeStyleHolder style = (AcmeStyleHolder) obj;
						AcmeElementType acmeType = style.getType();

						TypeCommand command = new TypeCommand("$RemoveType$",
								acmeType, _acmeFamily, _parentEditor);

						command.execute();

					}
				}

				setInput(_acmeFamily);
			}
                    }
                    
                    public boolean isEnabled(){
                        return !_viewer.getSelection().isEmpty();
                    }
                }
                _deleteTypeAction = new Handler();
		_deleteTypeAction.setText("Delete type");
		_deleteTypeAction.setToolTipText("Deletes selected types");
		_deleteTypeAction
				.setImageDescriptor(WorkbenchImages
						.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));

		// Opens the type hierarchy for the first selected type only; any other selected rows are
		// ignored.
		_browseTypeAction = new Action(){
                    public void run(){
                        ISelection isel = _viewer.getSelection();
                        if(isel instanceof IStructuredSelection){
                            OpenTypeHierarchyAction hierarchyAction = new OpenTypeHierarchyAction();
                            IStructuredSelection iss = (IStructuredSelection)isel;
                            AcmeStyleHolder style = (AcmeStyleHolder) iss.getFirstElement();
                            AcmeElementType acmeType = style.getType();
                            hierarchyAction.setElement((AcmeElement)acmeType);
                            hierarchyAction.run();
                        }
                    }
                    
                    public boolean isEnabled(){
                        return !_viewer.getSelection().isEmpty();
                    }
                };
                _browseTypeAction.setText("Open in Type Browser");
	}

	/**
	 * setRemoveAllWhenShown empties the menu before each display, so fillContextMenu rebuilds it
	 * from the current _editable state every time. Registering with the editor site lets other
	 * contributions add items at the Additions separator.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#ElementTypePopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);
		if (_parentEditor != null) {
			_parentEditor.getSite().registerContextMenu(menuMgr, _viewer);
		}
	}

	/**
	 * Editable families get the new and delete actions, the assign and unassign submenus built by
	 * the editor's actions, and browsing. Otherwise the menu holds only a status item saying the
	 * family file must be opened directly.
	 */
	private void fillContextMenu(IMenuManager manager) {
		if (_editable) {
			manager.add(_newTypeAction);
			manager.add(_deleteTypeAction);
			manager.add(new Separator());
			SuperTypeAssignmentMenuAction assFamAction = (SuperTypeAssignmentMenuAction) _parentEditor
					.getAction("$AssignType$");
			SuperTypeAssignmentMenuAction unassFamAction = (SuperTypeAssignmentMenuAction) _parentEditor
					.getAction("$UnAssignType$");
			manager.add(assFamAction.buildMenu());
			manager.add(unassFamAction.buildMenu());
			manager.add(_browseTypeAction);
			manager.add(new Separator("Additions"));
		} else {
			StatusLineContributionItem item = new StatusLineContributionItem(
				"$XXX$");
			item
				.setText("You must open the family file directly to edit this family");
			manager.add(item);
			manager.add(new Separator("Additions"));
		}
	}

	/**
	 * Forwards a workbench selection to the parent editor only when its first element is an
	 * element type; other selections are ignored.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection iSel = (IStructuredSelection) selection;
			if (iSel.getFirstElement() instanceof AcmeElementType)
				_parentEditor.dispatchNewSelection((AcmeElementType) iSel
						.getFirstElement());
		}
	}

	/**
	 * @see StyleList#getContributions()
	 */
	public IContributionItem[] getContributions() {
		return _myContributions;
	}

	/**
	 * @see StyleList#isValidFor(AcmeObject)
	 */
	public boolean isValidFor(AcmeObject o) {
		// Accepts every object, so this list never rejects an input.
		return true;
	}

	/**
	 * Runs the shared static flow with the editor's current family and resource provider, and
	 * refreshes the table only when the user confirmed with OK.
	 */
	private void modifyStyle(AcmeElementType acmeElementType) {
		if (modifyStyle(acmeElementType, _parentEditor.getFamily(), _parentEditor.getResourceProvider()))
			setInput(_parentEditor.getFamily());
	}

	/**
	 * If the family has no visual style yet, the user first picks how to proceed; cancelling
	 * aborts without opening the editor. On OK the design is marked dirty and true returned (the
	 * Family page refreshes its table; Edit Visualization for Type takes the same path).
	 */
	public static boolean modifyStyle(AcmeElementType acmeElementType, AcmeFamily acmeFamily, ASResourceProvider provider) {
		// Dialogs are parented on the active workbench window's shell.
		Shell shell = ValriLorPlugin.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		// The type's visualization is captured before any dialog runs, so it can be reset after a
		// style is registered for the family.
		ElementVisualization oldVis = VisualStyleRegistry
				.getVisualization(acmeElementType);

		boolean editVis = true;
		boolean hasStyle = VisualStyleRegistry.hasVisualStyle(acmeFamily);
		int selection = -1;
		VisualStyle style = VisualStyleRegistry.getVisualStyle(acmeFamily);
		// Without a family style, the preference dialog asks how to proceed; when a style already
		// exists, selection stays -1.
		if (!hasStyle) {
			StyleEditPrefDialog sepd = new StyleEditPrefDialog(shell);
			sepd.open();
			if (Window.CANCEL == sepd.getReturnCode())
				editVis = false;
			else
				selection = sepd.getSelection();
		}
		if (editVis) {
			// The third argument is true only when the preference dialog returned 1.
			EditVisualizationDialog dialog = new EditVisualizationDialog(shell,
					acmeElementType, selection == 1);
			int retCode = dialog.open();
			if (retCode == Window.OK) {
				ElementVisualization vis = dialog.getVisualization();
				// With an existing style, the new visualization is simply added to it. Otherwise a
				// fresh VisualStyle is made for selection 1, or else the style the registry
				// returned is used; either way that style is registered for the family and the
				// earlier visualization is reset.
				if (hasStyle && style != null)
					style.add(acmeElementType, vis);
				else {
					// selection 1 asks for a brand-new style
					if (selection == 1)
						style = new VisualStyle();

					style.add(acmeElementType, vis);
					VisualStyleRegistry.addStyle(acmeFamily, style);
					oldVis.resetVisualization();
				}
				// Marks the resource provider as modified before reporting success.
				provider.setDirty(true);
				return true;
			}
		}
		return false;
	}

	private class StyleCellModifier implements ICellModifier {

		/**
		 * Every property reports as modifiable, but only the Description column has a cell editor,
		 * so only it is actually edited.
		 */
		public boolean canModify(Object element, String property) {
			return true;
		}

		/**
		 * Returns the type's description for any property, replaced by the fixed text Change Style
		 * for the Visualization column. Non-holder elements give null.
		 */
		public Object getValue(Object element, String property) {
			Object value = null;
			if (element instanceof AcmeStyleHolder && canModify(element, property)) {
				AcmeStyleHolder holder = (AcmeStyleHolder) element;
				AcmeElementType type = holder._type;
				value = Helper.getDescription((AcmeElement) type);
				if (property.equals("Visualization"))
					value = "Change Style";
			}
			return value;
		}

		/**
		 * The viewer passes the TableItem, not the holder, so the holder is read from the item's
		 * data. Only Description is written back. Afterwards the viewer input is reset so the rows
		 * are rebuilt with the new text, without replacing the cell editors as setInput would.
		 */
		public void modify(Object element, String property, Object value) {
			if (element instanceof TableItem) {
				TableItem item = (TableItem) element;
				AcmeStyleHolder holder = (AcmeStyleHolder) item.getData();
				if (property.equals("Description")) {
					AcmeElementType type = holder._type;
					Helper.setDescription((AcmeElement) type, (String) value);
					_viewer.setInput(_acmeFamily);
				}
			}
		}
	}

	/**
	 * Only the description column gets an editor; the null entries leave the visualization and
	 * type cells with no in-cell editor. When the text control loses focus, performUndo is invoked
	 * on that editor.
	 */
	protected CellEditor[] getCellEditors(Table table) {
		final CellEditor[] editors = new CellEditor[3];
		editors[VISCOL] = null;
		editors[TYPECOL] = null;
		editors[DESCCOL] = new AutoApplyTextCellEditor(this, table);
		editors[DESCCOL].getControl().addFocusListener(
				new FocusAdapter(){
					public void focusLost(FocusEvent e) {
						editors[DESCCOL].performUndo();
					}
				}
		);

		return editors;
	}

	/**
	 * Renders the type's visualization from a copy whose label source is set to 1, so the
	 * registered visualization itself is not altered. Without zoom, the preview is returned as
	 * rendered. With zoom, it is shrunk to fit a row and the copy is disposed.
	 */
	private Image getPreviewImage(AcmeElementType type, boolean zoom) {
		ElementVisualization vis = VisualStyleRegistry.getVisualization(type);
		ElementVisualization visWithoutLabel = vis.copy();
		visWithoutLabel.setLabelSource(1);
		Image preview = visWithoutLabel.getPreviewImage(type);
		if (!zoom)
			return preview;
		
		
		ImageData previewImageData = preview.getImageData();
		int imageHeight = preview.getBounds().height;
		int imageWidth = preview.getBounds().width;
		// Height over width, used to keep the proportions when one side is fixed.
		float aspectRatio = ((float)imageHeight) / ((float)imageWidth);
		Image smallImage = ImageManager.createUnreferencedImage(previewImageData);
		new StringBuffer(
			"AcmeStyleFormSection_"
		).append(type.getTypeName()
		).append("_preview_"
		).append(type.getClass().getName() 
		).toString();
		
		// A preview taller than 12 pixels is scaled to height 12. For 40 by 24, the ratio is 0.6
		// and the width is 12 / 0.6 = 20, giving 20 by 12. A width under 3 after Utils.zeroGuard
		// becomes 20. The unscaled copy is disposed before it is replaced.
		if (imageHeight > 12) {
			// scale to preferred height
			int scaledWidth = Utils.zeroGuard((int)(12f / aspectRatio));
			if (scaledWidth < 3) scaledWidth = 20;
			ImageData sid = previewImageData.scaledTo(scaledWidth, 12);
			smallImage.dispose();
			smallImage = ImageManager.createUnreferencedImage(sid);
		} else if (imageWidth > 20) {
			// scale to preferred width
			int scaledHeight = Utils.zeroGuard((int)(20f * aspectRatio));
			if (scaledHeight < 5) scaledHeight = 12;
			ImageData smallDataImage = previewImageData.scaledTo(20, scaledHeight);
			smallImage.dispose();
			smallImage = ImageManager.createUnreferencedImage(smallDataImage);
		}
		
		visWithoutLabel.dispose();
		return smallImage;
	}

	/**
	 * Reports the first selected row's type to the parent editor and asks it to refocus the style
	 * lists, passing this list. An empty selection does nothing.
	 */
	public void widgetSelected(SelectionEvent e) {
            Object obj = e.getSource();
            Table table = (Table)obj;
            TableItem[] items = table.getSelection();
            if (items.length == 0)
                return;
            TableItem item = items[0];
            AcmeStyleHolder holder = (AcmeStyleHolder)item.getData();
            AcmeElementType type = holder._type;
            
            _parentEditor.dispatchNewSelection(type);
            _parentEditor.refocusStyleLists(this);
	}
}
