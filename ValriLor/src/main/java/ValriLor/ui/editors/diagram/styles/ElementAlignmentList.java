/*
 * Shows a list of placement rules as a four-column table (type, region, side, alignment) and lets
 * the user edit region, side and alignment through combo-box cell editors, or delete rules with
 * the Delete key or the context menu. Rows are AlignmentRuleHolder wrappers that the content
 * provider builds afresh from the caller's list. Every edit or delete changes that list or its
 * rules in place, then calls setInput to rebuild the rows. The field _currentSide is shared
 * between canModify, updateCellEditors and the two translate methods. canModify sets it from the
 * row being edited, so the alignment combo lists only the options for that side and combo indices
 * map back to the right alignment values.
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
import java.util.List;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

/**
 * An ElementAlignmentList object contains a TableViewer object to
 * display a list of placement rules.
 *
 */
public class ElementAlignmentList
        extends Composite {


    // column indices and widths
    private final static int TYPECOL = 0, TYPEWIDTH = 100;
    /**
     * Each index is both the table column position and the slot in _cellEditors, and it matches
     * the order of PROPERTIES. The type column gets no editor, so slot TYPECOL stays null.
     */
    private final static int REGIONCOL = 1, REGIONWIDTH = 60;
    private final static int SIDECOL = 2, SIDEWIDTH = 100;
    private final static int ALIGNMENTCOL = 3, ALIGNMENTWIDTH = 80;
    private static final String EMPTYVALUE = "<<No Value>>";

    /**
     * Wraps one PlacementRule per table row. The content provider creates new holders on every
     * setInput, so a holder is only valid until the next edit or delete, but getRule still reaches
     * the rule object held in the list.
     */
    class AlignmentRuleHolder {
        private PlacementRule _rule = null;
        /**
         * Returns the placement rule.
         *
         * @return PlacementRule
         */
        public PlacementRule getRule() {
            return _rule;
        }

        /**
         * Sets the placement rule.
         *
         * @param rule The rule to set
         */
        public void setRule(PlacementRule rule) {
            this._rule = rule;
        }
    }

    /**
     * Properties for the columns.
     */
    private final static String[] PROPERTIES = {
        "Type",
        "Region",
        "Side",
        "Alignment",
    };
    private IContributionItem[] _myContributions;
    private final static int TO_CREATE = 1;
    private final static int TO_EDIT = 2;
    /**
     * Package-visible; all row, selection and editor wiring goes through this viewer.
     */
    TableViewer _viewer = null;
    /**
     * Holds the first selected row at the last double click, or null.
     */
    private AlignmentRuleHolder _selectedStyle = null;
    /**
     * Side of the row most recently checked by canModify, or the side just chosen in modify. It
     * selects which alignment options the combo offers and how combo indices translate.
     */
    private int _currentSide = 0;
    private boolean _beingRefreshed = false;
    private String _category = null;
    private AcmeStyleEditor _parentEditor = null;
    private Vector _acmeTypes = null;
    private AcmeFamily _acmeFamily = null;
    private Action _doubleClickAction;
    private IAction _newTypeAction;
    /**
     * The caller's list of PlacementRule objects, kept by reference. Delete removes entries from
     * it directly, and cell edits change its rules in place.
     */
    List _input = null;
    /**
     * Four slots indexed by column constant; they are filled lazily by updateCellEditors and then
     * reused, so later setItems calls change the editors the viewer already holds.
     */
    private CellEditor[] _cellEditors = new CellEditor[4];
    private Action _deleteRuleAction;
    private IToolBarManager _parentToolBar;
    private final static Object[] emptyElements = new Object[0];
    private boolean _editable = true;
    /**
     * Number of region choices in the Region combo. The default 1 offers only "1".
     */
    private int _regions = 1;

    private class ViewContentProvider
            implements IStructuredContentProvider {


        ViewContentProvider() {}

        public void inputChanged(Viewer v, Object oldInput, Object newInput) {}

        public void dispose() {}

        /**
         * Returns null for a null input. Otherwise it wraps each element, in list order, in a new
         * holder; the element is cast to PlacementRule, so a list holding anything else throws
         * ClassCastException here.
         */
        public Object[] getElements(Object parent) {

            List ll = (List)parent;
            if (ll == null) return null;

            Object[] elements = new Object[ll.size()];
            int i=0;
            for (Iterator iter = ll.iterator(); iter.hasNext(); ) {

                PlacementRule rule = (PlacementRule)iter.next();
                AlignmentRuleHolder holder = new AlignmentRuleHolder();
                holder._rule = rule;
                elements[i++] = holder;
            }

            return elements;
        }
    }

    private static class ViewLabelProvider
            extends LabelProvider
            implements ITableLabelProvider {


        final ElementAlignmentList owner;

        ViewLabelProvider(ElementAlignmentList list) {

            this.owner = list;
        }

        /**
         * Side and alignment are stored as ints and shown by looking up their name lists. Region
         * is shown as stored, which is one-based: a rule with region 2 shows "2" even though its
         * combo index is 1. A null type is shown as a placeholder, and an unknown column index
         * yields null.
         */
        public String getColumnText(Object obj, int index) {

            AlignmentRuleHolder ruleHolder = (AlignmentRuleHolder)obj;
            String retStr = null;

            switch (index) {
            case TYPECOL:
                retStr = ruleHolder.getRule()._type;
                if (retStr == null) retStr = "<<No Name>>";
                break;
            case REGIONCOL:
                retStr = Integer.toString(ruleHolder.getRule().getRegion());
                break;
            case SIDECOL:
                int side = ruleHolder.getRule()._side;
                retStr = (String)SideOptions.SIDENAMES.get(side);
                break;
            case ALIGNMENTCOL:
                int alignment = ruleHolder.getRule()._alignment;
                retStr = (String)AlignmentOptions.ALIGNMENTNAMES.get(alignment);
                break;
            default:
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
     * Constructor
     *
     * @param parent
     * @param style
     */
    public ElementAlignmentList(Composite parent, int style) {
        // Order matters here: columns are created at their index constants before the TableLayout
        // is set. The delete action must exist before the context menu can show it, so makeActions
        // runs before hookContextMenu.
        super (parent, style);

        FillLayout tableLayout = new FillLayout();
        this.setLayout(tableLayout);
        this.setLayoutData(new GridData(784));

        _viewer = new TableViewer(
                    this,
                    SWT.MULTI |
                    SWT.H_SCROLL |
                    SWT.V_SCROLL |
                    SWT.BORDER |
                    SWT.FULL_SELECTION);

        _viewer.setContentProvider(new ViewContentProvider());
        _viewer.setLabelProvider(new ViewLabelProvider(this));

        Table table = _viewer.getTable();

        table.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent evt) {
                // Runs the same delete action as the context menu, so keyboard and menu deletion
                // behave identically.
                if (evt.character == SWT.DEL)
                    _deleteRuleAction.run();
            }

            public void keyReleased(KeyEvent evt) {}

          });

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableColumn typeCol = new TableColumn(table, SWT.LEFT, TYPECOL);
        TableColumn regionCol = new TableColumn(table, SWT.LEFT, REGIONCOL);
        TableColumn sideCol = new TableColumn(table, SWT.LEFT, SIDECOL);
        TableColumn alignmentCol = new TableColumn(table, SWT.LEFT, ALIGNMENTCOL);

        typeCol.setText("Type");
        regionCol.setText("Region");
        sideCol.setText("Side");
        alignmentCol.setText("Alignment");

        // Fixed pixel widths; the true flag lets the user resize each column.
        ColumnLayoutData typeLayout = new ColumnPixelData(TYPEWIDTH, true);
        ColumnLayoutData regionLayout = new ColumnPixelData(REGIONWIDTH, true);
        ColumnLayoutData visLayout = new ColumnPixelData(SIDEWIDTH, true);
        ColumnLayoutData descLayout = new ColumnPixelData(ALIGNMENTWIDTH, true);

        TableLayout layout = new TableLayout();
        layout.addColumnData(typeLayout);
        layout.addColumnData(regionLayout);
        layout.addColumnData(visLayout);
        layout.addColumnData(descLayout);
        table.setLayout(layout);

        _doubleClickAction = new Action(){
            public void run(){handleDoubleClick();}
        };

        hookDoubleClickAction();
        makeActions();
        hookContextMenu();
        HoverHelp help = new HoverHelp();
        help.activateHoverHelp(_viewer.getTable());
    }

    public TableViewer getViewer() {
        return _viewer;
    }

    /**
     * Only stores the first selected row. A cast or null failure is printed and swallowed, leaving
     * _selectedStyle unchanged.
     */
    public void handleDoubleClick() {

        ISelection selection = _viewer.getSelection();

        try {
            _selectedStyle =
                (AlignmentRuleHolder) ((IStructuredSelection)selection).getFirstElement();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * A null list is ignored and the previous input stays. Every edit and delete comes back here,
     * so each change rebuilds all row holders and updates the cell editors.
     */
    public void setInput(List ll) {
        if (ll == null) return;
        _input = ll;
        _viewer.setInput(ll);
        // Must run before setCellEditors, because on the first call the editor slots are still
        // null until updateCellEditors creates them.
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

        // Removes every selected row's rule from _input with List.remove, so only the first equal
        // entry goes per row. It then calls setInput to rebuild the rows. A selection that is not
        // structured leaves the list untouched.
        _deleteRuleAction = new Action() {
            public void run() {
                ISelection isel = _viewer.getSelection();
                if (isel instanceof IStructuredSelection) {
                    IStructuredSelection iss = (IStructuredSelection)isel;
                    for (Iterator it = iss.iterator(); it.hasNext();) {

                        Object obj = it.next();
                        if (obj instanceof AlignmentRuleHolder) {
                            AlignmentRuleHolder ruleHolder = (AlignmentRuleHolder)obj;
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

        // Takes the delete icon from the workbench's own image registry rather than loading a
        // file.
        _deleteRuleAction.setImageDescriptor(
            WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));
    }

    private void hookContextMenu() {

        MenuManager menuMgr = new MenuManager("StyleEditorPopupMenu");

        // constraint: must clear before building so we don't get duplicates
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {

                public void menuAboutToShow(IMenuManager manager) {
                    ElementAlignmentList.this.fillContextMenu(manager);
                }

        });

        // The menu is attached to the table control, so it opens on right-click anywhere in the
        // table.
        Menu menu = menuMgr.createContextMenu(_viewer.getControl());
        _viewer.getControl().setMenu(menu);
        if (_parentEditor != null) {
            _parentEditor.getSite().registerContextMenu(menuMgr, _viewer);
        }
    }

    private void fillContextMenu(IMenuManager manager) {
        if (_editable) {
            // A parent editor provides SuperTypeAssignmentMenuAction instances under these two
            // ids. The list in a dialog has no parent editor and no new-type action, so its menu
            // holds the delete action only.
            if (_parentEditor != null) {
                SuperTypeAssignmentMenuAction assFamAction = (SuperTypeAssignmentMenuAction)_parentEditor.getAction("$AssignType$");
                SuperTypeAssignmentMenuAction unassFamAction = (SuperTypeAssignmentMenuAction)_parentEditor.getAction("$UnAssignType$");
                manager.add(assFamAction.buildMenu());
                manager.add(unassFamAction.buildMenu());
                manager.add(new Separator());
            }
            manager.add(_deleteRuleAction);
            if (_newTypeAction != null)
                manager.add(_newTypeAction);
            manager.add(new Separator("Additions"));	// Other plug-ins can contribute there actions here
        } else {
            // In read-only mode the menu holds only this message item and the additions group; no
            // edit actions are offered.
            StatusLineContributionItem item = new StatusLineContributionItem("$XXX$");
            item.setText("You must open the family file directly to edit this family");
            manager.add(item);
            manager.add(new Separator("Additions"));	// Other plug-ins can contribute there actions here
        }
    }

    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    }

/**
 *
 * Returns the contribution items for this manager
 *
 */
    public IContributionItem[] getContributions() {
        return _myContributions;
    }


    public void controlMoved(ControlEvent e) {
    }


    public void controlResized(ControlEvent e) {

        Object obj = e.getSource();
        if (obj instanceof TableColumn);
    }

/**
 * Gets the table.
 * <p>
 * This is a convenience method. The following call:
 * <pre>
 * Table table = myList.getTable();
 * </pre>
 * is equivalent to:
 * <pre>
 * Table table = (Table)myList.getViewer().getControl();
 * </pre>
 */
    public Table getTable() {

        return _viewer.getTable();
    }


/**
 * Updates this list so that its column widths match those of the
 * specified list.
 *
 * @param source The source ElementAlignmentList
 */
    public void refresh(ElementAlignmentList source) {

        // Get the new column settings from the source list
        _beingRefreshed = true;

        Table table = this.getTable();
        Table sourceTable = source.getTable();

        // Columns are matched by index up to this table's count. Every list builds the same four
        // columns in its constructor, so the source has a column at each index.
        int size = table.getColumnCount();
        for (int i = 0; i < size; i++) {

            TableColumn tc = table.getColumn(i);
            TableColumn sourceTc = sourceTable.getColumn(i);

            tc.setWidth(sourceTc.getWidth());

        }

        // Redraws this composite after all widths are copied. The flag stays true for the whole
        // copy and is cleared afterwards.
        this.redraw();

        _beingRefreshed = false;
    }


/**
 * Deselects all objects in this list
 */
    public void deselectAll() {

        Table table = this.getTable();
        table.deselectAll();
    }


/**
 * Always returns true.
 */
    public boolean isValidFor(AcmeObject o) {
        return true;
    }


/**
 * Cell modifier for editing the region, side and alignment of a rule.
 */
    private class StyleCellModifier
            implements ICellModifier {


        StyleCellModifier() {
        }

        /**
         * Type is never editable. For a rule row, this records the row's side and rebuilds the
         * alignment combo before the editor opens, so the options match that row. Any other
         * element or property is reported as editable.
         */
        public boolean canModify(Object element, String property) {
            if (property.equals("Type")) {
                return false;
            }
            if (element instanceof AlignmentRuleHolder) {
                AlignmentRuleHolder ruleHolder = (AlignmentRuleHolder)element;
                _currentSide = ruleHolder.getRule()._side;
                updateCellEditors();
            }
            return true;
        }

/**
 *
 *@see ICellModifier#getValue(Object,String)
 */
        public Object getValue(Object element, String property) {

            // Returns combo indices, not stored values. Calling canModify first sets _currentSide
            // from this row, which translateFromAlignment depends on. For example, region 3 gives
            // index 2, and alignment 5 on side 4 gives index 3.
            Object value = null;

            if (element instanceof AlignmentRuleHolder && canModify(element, property)) {

                AlignmentRuleHolder ruleHolder = (AlignmentRuleHolder)element;
                int side = ruleHolder.getRule()._side;
                updateCellEditors();
                if (property.equals("Type")) {
                    value = ruleHolder.getRule()._type;
                } else if (property.equals("Side")) {
                    value = new Integer(side);
                } else if (property.equals("Region")) {
                    value = new Integer(ruleHolder.getRule().getRegion()-1);
                } else if (property.equals("Alignment")) {
                    int alignment = ruleHolder.getRule()._alignment;
                    value = new Integer(translateFromAlignment(alignment));
                }
            }

            return value;
        }

/**
 *
 *@see ICellModifier#modify(Object,String,Object)
 */
        public void modify(Object element, String property, Object value) {

            // JFace passes the TableItem here, not the holder, so the holder is read from the
            // item's data. A negative index means no valid choice and leaves the rule unchanged.
            if (element instanceof TableItem) {

                updateCellEditors();
                TableItem item = (TableItem)element;
                int test;

                AlignmentRuleHolder ruleHolder = (AlignmentRuleHolder)item.getData();
                if (property.equals("Side")) {
                    test = ((Integer)value).intValue();
                    if (test >= 0) {
                        // The side combo lists the side labels in order, so the chosen index is
                        // stored directly as the side value.
                        ruleHolder.getRule()._side = test;
                        // An alignment that the new side does not offer goes back to Default.
                        _currentSide = test;
                        updateCellEditors();
                        // Compares by name against the new side's combo list. For example,
                        // changing to side 1 removes alignment names 1 and 2, so a rule with
                        // alignment 1 drops to 0.
                        if (!Arrays.asList(((ComboBoxCellEditor)_cellEditors[ALIGNMENTCOL]).getItems())
                                .contains(AlignmentOptions.ALIGNMENTNAMES.get(ruleHolder.getRule()._alignment)))
                            ruleHolder.getRule()._alignment = 0;
                    }
                } else if (property.equals("Alignment")) {
                    test = ((Integer)value).intValue();
                    if (test >= 0) {
                        // Uses _currentSide, which canModify set for this row, to undo the gap
                        // left by the removed options.
                        ruleHolder.getRule()._alignment = translateToAlignment(test);
                    }
                } else if (property.equals("Region")) {
                    test = ((Integer)value).intValue();
                    if (test >= 0) {
                        // Combo index 0 stands for region 1, so the stored region is index plus
                        // one.
                        ruleHolder.getRule().setRegion(test+1);
                    }
                }
                // Rebuilds all row holders from the changed list and refreshes the cell editors,
                // so the table shows the new values.
                setInput(_input);
            }
        }

        // maps a combo box index back to an alignment value, given the options removed in updateCellEditors()
        private int translateToAlignment(int index) {
            // Index 0 is Default on every side. For sides 1, 2 and 6 the combo lacks alignments 1
            // and 2, so index 1 maps to 3 and index 2 maps to 4. For sides 3, 4 and 5 it lacks 3
            // and 4, so indices 1 and 2 stay, index 3 maps to 5 and index 4 maps to 6. Any other
            // side returns the index unchanged.
            if (index == 0) return index;
            switch (_currentSide) {
                case 1:
                case 2:
                case 6:
                    return index + 2; // account for the two options removed from the list
                case 3:
                case 4:
                case 5:
                    switch (index) {
                        case 1:
                        case 2: return index;
                        case 3: return 5;
                        default: return index + 2; // account for the two options removed from the list
                    }
            }
            return index;
        }

        // maps an alignment value to its combo box index, given the options removed in updateCellEditors()
        private int translateFromAlignment(int index) {
            // Inverse of translateToAlignment for the same side groups. For example, alignment 3
            // on side 2 gives index 1, alignment 5 on side 3 gives index 3, and alignment 6 on
            // side 5 gives index 4.
            if (index == 0) return index;
            switch (_currentSide) {
                case 1:
                case 2:
                case 6:
                    return index - 2; // account for the two options removed from the list
                case 3:
                case 4:
                case 5:
                    switch (index) {
                        case 1:
                        case 2: return index;
                        case 5: return 3;
                        default: return index - 2; // account for the two options removed from the list
                    }
            }
            return index;
        }
    
    }


    /**
     * Creates the three combos once and then updates their items. The alignment list depends on
     * _currentSide, which is the side of the row most recently passed to canModify.
     */
    protected void updateCellEditors() {

        // The side editor's labels never change, so it is created once and not updated.
        if (_cellEditors[SIDECOL] == null)
            _cellEditors[SIDECOL] = new ComboBoxCellEditor(
                _viewer.getTable(),
                SideOptions.LABELGROUP2);
        // Builds the one-based labels "1" to _regions; with _regions 3 this gives {"1","2","3"},
        // and with 0 or less the combo has no choices.
        String[] regionNumbers = new String[_regions];
        for (int i=1; i<=_regions; i++)
            regionNumbers[i-1] = Integer.toString(i);
        if (_cellEditors[REGIONCOL] == null)
            _cellEditors[REGIONCOL] = new ComboBoxCellEditor(
                _viewer.getTable(),
                regionNumbers);
        else
            ((ComboBoxCellEditor)_cellEditors[REGIONCOL]).setItems(regionNumbers);
        // Works on a copy, so removing entries never changes the shared ALIGNMENTNAMES list.
        // Entries are removed by name, so the remaining labels keep their relative order.
        ArrayList items = new ArrayList(AlignmentOptions.ALIGNMENTNAMES);
        // offer only the alignments that apply to the current side
        switch (_currentSide) {
            // Side 0 drops alignment 5. Sides 1, 2 and 6 drop 1 and 2. Sides 3, 4 and 5 drop 3 and
            // 4. Any other side keeps the full list. These groups must match the translate methods
            // in StyleCellModifier.
            case 0:
                items.remove(AlignmentOptions.ALIGNMENTNAMES.get(5));
                break;
            case 1:
            case 2:
            case 6:
                items.remove(AlignmentOptions.ALIGNMENTNAMES.get(1));
                items.remove(AlignmentOptions.ALIGNMENTNAMES.get(2));
                break;
            case 3:
            case 4:
            case 5:
                items.remove(AlignmentOptions.ALIGNMENTNAMES.get(3));
                items.remove(AlignmentOptions.ALIGNMENTNAMES.get(4));
        }
        String[] labels = new String[items.size()];
        Iterator iter = items.iterator();
        int i = 0;
        while (iter.hasNext()) {
            String label = (String) iter.next();
            labels[i++] = label;
        }
        // Updating the existing editor in place matters, because the viewer keeps the same editor
        // objects between setInput calls.
        if (_cellEditors[ALIGNMENTCOL] == null)
            _cellEditors[ALIGNMENTCOL] = new ComboBoxCellEditor(
                _viewer.getTable(),
                labels);
        else
            ((ComboBoxCellEditor)_cellEditors[ALIGNMENTCOL]).setItems(labels);

    }

/**
 * Empty definition
 */
    public void widgetDefaultSelected(SelectionEvent e) {}

    public void widgetSelected(SelectionEvent e) {

        Object obj = e.getSource();
        Table table = (Table)obj;
        TableItem[] items = table.getSelection();
        TableItem item = items[0];
        // Reads the holder of the first selected row. The first item is taken by index, so an
        // event from an empty selection would throw here.
        AlignmentRuleHolder data = (AlignmentRuleHolder)item.getData();
    }

    public void selectionChanged(SelectionChangedEvent event) {

        Debug.diagnoseln("ElementTypeList.selectionChanged(): "+event.toString());
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Refreshes the viewer unless this list or its control has been disposed.
     */
        public void refresh() {

            if (isDisposed())
                return ;

            // The viewer's control can be disposed apart from this composite, so both are checked
            // before refreshing.
            Control c = _viewer.getControl();
            if (c.isDisposed())
                return ;
            _viewer.refresh();
        }

        /**
         * Set whether the list may be edited.
         * 
         * @param canEdit
         */
        public void setEditable(boolean canEdit) {
            // Read by fillContextMenu each time the menu is about to show, so a change takes
            // effect on the next right-click.
            _editable = canEdit;
        }

        public void deleteSelectedRule() {
            // Same action as the Delete key and the menu item: removes the selected rules from the
            // input list and rebuilds the rows.
            _deleteRuleAction.run();
        }

        public void setRegions(int regions) {
            // Updates the editors at once so the region combo offers the new count.
            this._regions = regions;
            // If the combos already exist, this replaces the region labels in the editor the
            // viewer is using.
            updateCellEditors();
        }
}
