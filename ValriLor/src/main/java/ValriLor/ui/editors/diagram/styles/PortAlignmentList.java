/*
 * Shows a list of placement rules as a three-column table of type, side and alignment. setInput
 * hands the LinkedList to a content provider that wraps each rule in a holder, and the label
 * provider turns side and alignment numbers into names. The cell modifier edits side and alignment
 * on the shared rules and then calls setInput again, which rebuilds the holders, editors and
 * modifier. The alignment combo's items depend on _currentSide, which the modifier sets from the
 * edited row first, so combo indexes and stored alignments are translated both ways.
 */
package ValriLor.ui.editors.diagram.styles;

import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.ui.editors.actions.SuperTypeAssignmentMenuAction;
import ValriLor.util.Debug;
import ValriLor.util.HoverHelp;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.eclipse.jface.action.Action;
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
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

public class PortAlignmentList extends Composite {

	private static final int TYPECOL = 0;
	private static final int TYPEWIDTH = 100;
	private static final int SIDECOL = 1;
	private static final int SIDEWIDTH = 80;
	private static final int ALIGNMENTCOL = 2;
	private static final int ALIGNMENTWIDTH = 80;
	/**
	 * Row element of the table; the content provider makes a new holder for each rule on every
	 * call, so holders are not kept between refreshes.
	 */
	class PortAlignmentRuleHolder {
		private PlacementRule _rule = null;
		public PlacementRule getRule() {
			return _rule;
		}
		public void setRule(PlacementRule rule) {
			_rule = rule;
		}
	};
	/**
	 * Column property names in column order; the cell modifier compares the property it is given
	 * against these same strings.
	 */
	private static final String[] PROPERTIES =
	{ "Type" ,
	  "Side" ,
	  "Alignment"
	};
	private IContributionItem[] _myContributions;


	TableViewer _viewer = null;

	private PortAlignmentRuleHolder _selectedStyle = null;
	private int _currentSide = 0;


	private boolean _beingRefreshed = false;
	private String _category = null;
	private AcmeStyleEditor _parentEditor = null;
	private Vector _acmeTypes = null;
	private AcmeFamily _acmeFamily = null;
	private Action _doubleClickAction;
	private IAction _newTypeAction;
	LinkedList _input = null;
	/**
	 * One slot per column; only the side and alignment slots are filled, by updateCellEditors,
	 * since type cells are never editable.
	 */
	private CellEditor[] _cellEditors = new CellEditor[3];
	private Action _deleteRuleAction;
	private IToolBarManager _parentToolBar;
	private static final Object[] emptyElements = new Object[0];
	private boolean _editable = true;

	private static final String EMPTYVALUE = "<<No Value>>";
	private class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput,
				Object newInput) {
		}
		public void dispose() {
		}
		/**
		 * The parent is the LinkedList passed to setInput; one holder is returned per rule, in
		 * list order.
		 */
		public Object[] getElements(Object parent) {
			LinkedList ll = (LinkedList)parent;
			if(ll == null)
				return null;
			Object[] elements = new Object[ll.size()];
			int i=0;
			for(Iterator iter = ll.iterator(); iter.hasNext();) {
				PlacementRule rule = (PlacementRule)iter.next();
				PortAlignmentRuleHolder holder = new PortAlignmentRuleHolder();
				holder._rule = rule;
				elements[i++] = holder;
			}
			return elements;
		}
	}
	private static class ViewLabelProvider extends LabelProvider
		implements ITableLabelProvider {
			final PortAlignmentList portList;
			ViewLabelProvider(PortAlignmentList list) {
				portList = list;
			}
			/**
			 * A null type shows a placeholder. Side and alignment serve as indexes into the name
			 * lists, so each must be a valid index there; for example, side 2 shows SIDENAMES
			 * entry 2. Any other column index yields null.
			 */
			public String getColumnText(Object obj, int index) {
				PortAlignmentRuleHolder ruleHolder = (PortAlignmentRuleHolder) obj;
				String retStr = null;
				switch (index) {
					case TYPECOL :
						retStr = ((PortAlignmentRuleHolder)ruleHolder)._rule._type;
						if(retStr == null)
							retStr = "<<No Name>>";
						break;
					case SIDECOL :
						int side = ((PortAlignmentRuleHolder)ruleHolder)._rule._side;
						retStr = (String) SideOptions.SIDENAMES.get(side);
						break;
					case ALIGNMENTCOL :
						int alignment = ((PortAlignmentRuleHolder)ruleHolder)._rule._alignment;
						retStr = (String) AlignmentOptions.ALIGNMENTNAMES.get(alignment);
						break;
					default :
						break;
				}
				return retStr;
			}
			public Image getColumnImage(Object obj, int index) {
				return null;
			}
			public Image getImage(Object obj) {
				return null;
			}
		}

/**
 * Builds the table, its columns and widths, then the double-click action, the delete action and
 * the context menu. The Delete key listener is added before makeActions, but it only runs the
 * action on a later key press.
 */
public PortAlignmentList(Composite parent, int style) {

		super(parent, style);
		FillLayout tableLayout = new FillLayout();
		this.setLayout(tableLayout);
		this.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));

		// MULTI lets several rules be selected, so one delete can remove more than one rule.
		_viewer = new TableViewer(this,
					SWT.MULTI
						| SWT.H_SCROLL
						| SWT.V_SCROLL
						| SWT.FULL_SELECTION
						| SWT.BORDER);
		_viewer.setContentProvider(new ViewContentProvider());
		_viewer.setLabelProvider(new ViewLabelProvider(this));
		final Table table = _viewer.getTable();
		table.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent evt) {
				// The Delete key runs the same action as the context menu's delete entry.
				if(evt.character == SWT.DEL) {
					_deleteRuleAction.run();
				}
			}	
			public void keyReleased(KeyEvent evt) {
			}
		});
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn typeCol = new TableColumn(table, SWT.LEFT, TYPECOL);
		TableColumn sideCol = new TableColumn(table, SWT.LEFT, SIDECOL);
		TableColumn alignmentCol = new TableColumn(table, SWT.LEFT, ALIGNMENTCOL);
		typeCol.setText("Type");
		sideCol.setText("Side");
		alignmentCol.setText("Alignment");
		// Fixed, resizable pixel widths, given to the columns in order: type, side, alignment.
		ColumnLayoutData typeLayout =
			new ColumnPixelData(TYPEWIDTH, true);
		ColumnLayoutData visLayout = new ColumnPixelData(SIDEWIDTH, true);
		ColumnLayoutData descLayout = new ColumnPixelData(ALIGNMENTWIDTH, true);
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
		makeActions();
		registerContextMenu();
		HoverHelp help = new HoverHelp();
		help.activateHoverHelp(_viewer.getTable());
	}
	public TableViewer getViewer() {
		return _viewer;
	}
	/**
	 * A selection that is not structured, or whose first element is not a holder, is caught and
	 * printed, and _selectedStyle keeps its previous value.
	 */
	public void handleDoubleClick() {
		ISelection selection = _viewer.getSelection();
		try  {
			_selectedStyle = (PortAlignmentRuleHolder) ((IStructuredSelection) selection).getFirstElement();
		} catch(ClassCastException e) {
			e.printStackTrace();
		} catch(NullPointerException ne) {
			ne.printStackTrace();
		}
	}
	/**
	 * A null list is ignored and the current input stays. Each call rebuilds the cell editors for
	 * _currentSide and installs a new cell modifier, which is how the modifier and the delete
	 * action redisplay the table after changing a rule or the list.
	 */
	public void setInput(LinkedList ll) {
		if (ll == null)
			return;

		_input = ll;
		_viewer.setInput(ll);
		updateCellEditors();
		_viewer.setCellEditors(_cellEditors);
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
	private void makeActions() {

		// Each selected holder's rule is removed from _input through PlacementRule.equals, so the
		// first rule with the same type goes. setInput then redisplays the shortened list.
		_deleteRuleAction = new Action() {
			public void run() {
				ISelection isel = _viewer.getSelection();
				if( isel instanceof IStructuredSelection) {
					IStructuredSelection iss = (IStructuredSelection) isel;
					for(Iterator it = iss.iterator(); it.hasNext();) {
						Object obj = it.next();
						if(obj instanceof PortAlignmentRuleHolder) {
							PortAlignmentRuleHolder ruleHolder = (PortAlignmentRuleHolder) obj;
							PlacementRule rule = ruleHolder.getRule();
							_input.remove(rule);
						}
					}
					setInput(_input);
				}
			}
		};

		_deleteRuleAction.setText("Delete Rule");
		_deleteRuleAction.setToolTipText("Deletes selected rules");
		_deleteRuleAction.setImageDescriptor(
		WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));
	}

	/**
	 * With setRemoveAllWhenShown the menu is emptied before each showing and rebuilt by
	 * fillContextMenu, so its entries follow _editable as it is at that moment.
	 */
	private void registerContextMenu() {
		MenuManager menuMgr = new MenuManager("StyleEditorPopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);
			// Registration with the editor site lets the workbench add contributions to the menu;
			// it is skipped when there is no parent editor.
			if(_parentEditor != null) {
				_parentEditor.getSite().registerContextMenu(menuMgr, _viewer);
					
			}
	}

	/**
	 * The "Additions" separator marks where other contributions go. Editable tables get the parent
	 * editor's two type-assignment submenus, plus delete and new-type entries; the list in a
	 * dialog has no parent editor and no new-type action, so it gets the delete entry only.
	 * Read-only tables show only a message.
	 */
	private void fillContextMenu(IMenuManager manager) {
		if(_editable) {
			if(_parentEditor != null) {
				// Both actions are looked up by id from the parent editor and cast; each builds
				// its submenu anew on every showing.
				SuperTypeAssignmentMenuAction assFamAction =
					(SuperTypeAssignmentMenuAction)_parentEditor.getAction("$AssignType$");
				SuperTypeAssignmentMenuAction unassFamAction =
					(SuperTypeAssignmentMenuAction)_parentEditor.getAction("$UnAssignType$");
				manager.add(assFamAction.buildMenu());
				manager.add(unassFamAction.buildMenu());
				manager.add(new Separator());
			}
			manager.add(_deleteRuleAction);
			if(_newTypeAction != null)
				manager.add(_newTypeAction);
			manager.add(new Separator("Additions"));
		} else {
			// The item is used only to show one line of text inside the menu.
			StatusLineContributionItem item = new StatusLineContributionItem("$XXX$");
			item.setText("You must open the family file directly to edit this family");
			manager.add(item);
			manager.add(new Separator("Additions"));
		}
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	}

	public IContributionItem[] getContributions() {
		return _myContributions;
	}

	public void controlMoved(ControlEvent e) {
    }

	public void controlResized(ControlEvent e) {
    	Object obj = e.getSource();
    	if(obj instanceof TableColumn) {
    	}
	}
	public Table getTable() {
    	return _viewer.getTable();
    }
	/**
	 * Copies column widths from another list by index over this table's columns, so the source
	 * must have at least as many columns. _beingRefreshed is true only while the widths are being
	 * set.
	 */
	public void refresh(PortAlignmentList source) {
		_beingRefreshed = true;
		Table table = getTable();
		Table sourceTable = source.getTable();
		int size = table.getColumnCount();
		for(int i = 0; i < size; ++i) {
			TableColumn tc =  table.getColumn(i);
			TableColumn sourceTc = sourceTable.getColumn(i);
			tc.setWidth(sourceTc.getWidth());
		}
		this.redraw();
		_beingRefreshed = false;
	}
	public void deselectAll() {
		Table table = getTable();
		table.deselectAll();
	}

	public boolean isValidFor(AcmeObject o) {
		return true;
	}

	/**
	 * Edits the side and alignment of the rule behind a row; the type column is read-only.
	 */
	private class StyleCellModifier implements ICellModifier{
		public StyleCellModifier() {
			super();
		}
		
		/**
		 * Besides answering, this sets _currentSide to the row's side and rebuilds the editors, so
		 * the alignment combo lists the names for that side before editing starts. A Type request
		 * returns before that step.
		 */
		public boolean canModify(Object element, String property) {
			if(property.equals("Type")) {
				return false;
			}
			if(element instanceof PortAlignmentRuleHolder) {
				PortAlignmentRuleHolder ruleHolder = (PortAlignmentRuleHolder) element;
				_currentSide = ruleHolder.getRule()._side;
				updateCellEditors();
			}
			return true;

		}

		/**
		 * canModify runs first and sets _currentSide for this row, which translateFromAlignment
		 * relies on. Side is returned as is, as an index into the side combo's labels. Example: a
		 * rule on side 1 with alignment 3 yields alignment index 3 - 2 = 1.
		 */
		public Object getValue(Object element, String property) {
			Object value = null;
			// Type is never editable, so a Type request returns null here.
			if (!(element instanceof PortAlignmentRuleHolder) || !canModify(element, property))
				return value;

			PortAlignmentRuleHolder ruleHolder = (PortAlignmentRuleHolder) element;
			int side = ruleHolder.getRule()._side;
			updateCellEditors();
			if (property.equals("Type")) {
				value = ruleHolder.getRule()._type;
			} else if (property.equals("Side")) {
				value = new Integer(side);
			} else if (property.equals("Alignment")) {
				int alignment = ruleHolder.getRule()._alignment;
				value = new Integer(translateFromAlignment(alignment));
			}
			return value;
		}

		public void modify(Object element, String property, Object value) {
			// JFace passes the table item rather than the row element here, so the holder is read
			// from the item's data.
			if(element instanceof TableItem) {
				//We have to have a new list of possible values if the side changes, so we update em.
				updateCellEditors();
				TableItem item = (TableItem) element;
				PortAlignmentRuleHolder ruleHolder = (PortAlignmentRuleHolder) item.getData();
				if (property.equals("Side")) {
					// The side combo index is stored directly as the side number.
					ruleHolder.getRule()._side = ((Integer) value).intValue();
					// An alignment that the new side does not offer goes back to Default.
					_currentSide = ruleHolder.getRule()._side;
					updateCellEditors();
					// The check goes by name against the new side's combo items; for example,
					// moving to side 1 hides names 1 and 2, so a rule with alignment 2 is reset to
					// 0.
					if (!Arrays.asList(((ComboBoxCellEditor) _cellEditors[ALIGNMENTCOL]).getItems())
							.contains(AlignmentOptions.ALIGNMENTNAMES.get(ruleHolder.getRule()._alignment)))
						ruleHolder.getRule()._alignment = 0;
				} else if (property.equals("Alignment")) {
					// The combo index goes back to an alignment using _currentSide, which
					// canModify set for this row; on side 3, index 3 becomes alignment 5.
					ruleHolder.getRule()._alignment = translateToAlignment(((Integer) value).intValue());
				} //Another must be type.
				// Redisplays the list with the edited rule; an edit to any other property changes
				// nothing but still redisplays.
				setInput(_input);
			}
		}
		// Maps a combo index to an alignment value, skipping the entries hidden for the current side.
		private int translateToAlignment(int index) {
			if(index == 0)
				return index;
			// Sides 1 and 2 hide alignments 1 and 2, so each index past 0 moves up by two: index 1
			// gives alignment 3.
			if(_currentSide == 1 || _currentSide == 2)
				return index + 2;
			// Sides 3 and 4 hide alignments 3 and 4: indexes 1 and 2 keep their values, index 3
			// gives 5, and index 4 gives 6.
			if(_currentSide == 3 || _currentSide == 4)
				switch(index) {
					case 1 : {
						return index;
					}
					case 2 : {
						return index;
					}
					case 3 : {
						return 5;
					}
					default : {
						return index + 2;
					}
				}
			// Any other side uses the index unchanged.
			return index;
		}
		// Maps an alignment value back to its combo index for the current side.
		private int translateFromAlignment(int index) {
			if(index == 0)
				return index;
				
			// Inverse shift for sides 1 and 2: alignment 3 gives index 1.
			if(_currentSide == 1 || _currentSide == 2)
				return index - 2;
			// For sides 3 and 4, alignments 1 and 2 stay, alignment 5 gives index 3, and alignment
			// 6 gives index 4.
			if(_currentSide == 3 || _currentSide == 4)
				switch(index) {
					case 1 : {
						return index;
					}
					case 2 : {
						return index;
					}
					case 5 : {
						return 3;
					}
					default : {
						return index - 2;
					}
				}
			return index;
		}
	}
	/**
	 * Builds a new side combo from SideOptions.LABELGROUP1 and a new alignment combo from
	 * ALIGNMENTNAMES without the names hidden for _currentSide. The two translate methods expect
	 * these same removals, and the remaining names keep their list order.
	 */
	protected void updateCellEditors() {
		_cellEditors[SIDECOL] = 
			new ComboBoxCellEditor(
			_viewer.getTable(),SideOptions.LABELGROUP1);

		// A copy, so removing names here leaves the shared name list untouched.
		ArrayList items = new ArrayList(AlignmentOptions.ALIGNMENTNAMES);
		// Side 0 hides name 5; sides 1 and 2 hide names 1 and 2; sides 3 and 4 hide names 3 and 4;
		// any other side keeps the whole list. Removal goes by string, so the first equal name is
		// the one removed.
		switch(_currentSide) {
			case 0: {
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(5));
				break;
			}
			case 1: {
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(1));
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(2));
				break;
			}
			case 2: {
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(1));
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(2));
				break;
			}
			case 3: {
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(3));
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(4));
				break;
			}
			case 4: {
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(3));
				items.remove(AlignmentOptions.ALIGNMENTNAMES.get(4));
				break;
			}
		}
		String[] labels = new String[items.size()];
		int i = 0;
		for(Iterator iter = items.iterator(); iter.hasNext();) {
			String label = (String) iter.next();
			labels[i++] = label;
		}
		
		_cellEditors[ALIGNMENTCOL] = 
			new ComboBoxCellEditor(
			_viewer.getTable(),labels);
	}
	public void widgetSelected(SelectionEvent e) {
			Object obj = e.getSource();
			Table table = (Table) obj;
			TableItem[] items = table.getSelection();
			TableItem item = items[0];
			PortAlignmentRuleHolder data =
				(PortAlignmentRuleHolder) item.getData();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}
	public void selectionChanged(SelectionChangedEvent event) {
		Debug.diagnoseln(
		new StringBuffer(
			"ElementTypeList.selectionChanged(): ").append(
			event.toString()).toString());
	}
	public void focusGained(FocusEvent e) {
	}
	public void focusLost(FocusEvent e) {
	}

	/**
	 * Does nothing once the composite or its table has been disposed.
	 */
	public void refresh() {
			if(this.isDisposed() || _viewer.getControl().isDisposed())
				return;
			
			_viewer.refresh();
	}
	/**
	 * In this class only fillContextMenu reads this flag, each time the menu is shown.
	 */
	public void setEditable(boolean canEdit) {
			_editable = canEdit;

	}

	/**
	 * Deletes the selected rules through the same action that the Delete key runs.
	 */
	public void deleteSelectedRule() {
		_deleteRuleAction.run();
	}
}
