/*
 * A modal dialog edits a copy of a system visualization. It builds one tab holding a layout
 * chooser, layout-specific property controls, a grid preview and an element alignment table, and
 * writes every control change straight into that copy. Rows and columns are the shared state: a
 * layered layout keeps one of them at 0, with rows 0 meaning horizontal layers and columns 0
 * meaning vertical ones. After any change to them, the handlers here and in the separate listener
 * classes reset the alignment table's region count and call updateLayoutPreview. Callers read the
 * result through getSysVis.
 */
package ValriLor.ui.editors.diagram.styles;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.filters.ComponentTypeEnumFilter;
import peltaZa.core.filters.ConnectorTypeEnumFilter;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.GroupBoxBorder;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class EditSysVisDialog extends Dialog {

    protected Composite _parent;
    /**
     * The copy being edited; every control writes into it, and getSysVis hands it back.
     */
    protected SystemVisualization _sysVis;
    /**
     * Family whose component and connector types fill the available-types list; only the family
     * constructor sets it.
     */
    protected AcmeFamily _family;
    protected Combo _typeCombo;
    protected Combo _rowsCombo;
    protected Combo _colsCombo;

    protected Combo _layerStyleCombo;// layered layout style combo
    protected Combo _layersCombo;// layered layout combo
    protected FigureCanvas _layoutPreview;
    /**
     * Available type names, with sorted component types followed by sorted connector types; an
     * item's text becomes a placement rule's type when it is added.
     */
    protected List _typeList;
    /**
     * Table of placement rules; its region count must track rows times columns, with a 0 dimension
     * counted as 1.
     */
    protected ElementAlignmentList _alignElementTypeTable;
    /**
     * Folder whose first tab holds the property page for the current layout; that page is swapped
     * when the layout changes.
     */
    protected TabFolder _layoutFolder;
    protected boolean _newVisualization;
    protected TabFolder _folder;
    protected Composite _layoutPage;
    /**
     * Labels for the layout combo; an item's index is the layout index stored in the visualization
     * and passed to createLayoutProperties.
     */
    private String[] _basicLayouts = SystemVisualization.Layout.LABELS;

    protected Combo _layoutCombo;
    /**
     * Created by the first preview that needs it, shared by all later preview cells, and disposed
     * by close.
     */
    private Font _previewFont;

    public EditSysVisDialog(Shell parentShell, Visualization vs) {

        super(parentShell);
        // Edits a copy, so changes reach the caller only through getSysVis; the cast requires a
        // SystemVisualization.
        _sysVis = ((SystemVisualization) vs).copy();
    }

    public EditSysVisDialog(Shell parentShell, AcmeFamily type, boolean isCreating) {

        super(parentShell);
        _family = type;
        // Starts from the family's registered visualization, again as a copy.
        _sysVis = VisualStyleRegistry.getSysVis(type).copy();
        _newVisualization = isCreating;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {

        // JFace's dialog area comes with a GridLayout, which is what the cast below relies on.
        _parent = (Composite) super.createDialogArea(parent);
        GridLayout gl = (GridLayout) _parent.getLayout();
        gl.verticalSpacing = 10;

        // Index at which createLayoutPage inserts its tab, which is the folder's only tab.
        int tabCount = 0;

        // Create a tab folder in which to construct custom pages
        _folder = new TabFolder(_parent, SWT.NONE);

        // the page with the layout settings
        createLayoutPage(tabCount);

        // Packing after the page is built sizes the folder to its content.
        _folder.pack();

        return _parent;
    }

    /**
     * Builds the grid layout page: two combos offering 1 to 10 rows and columns, each updated
     * either by picking an item or by typing a number.
     */
    private Composite createGridLayoutPropertyPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);

        // set up layout
        GridData gd = new GridData(GridData.FILL_BOTH);
        page.setLayoutData(gd);
        page.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));

        // here go the control components for this particular page
        Label label = new Label(page, SWT.NONE);
        label.setText("Number of Rows:");
        _rowsCombo = new Combo(page, SWT.DROP_DOWN);
        // Items "1" to "10", so item index i stands for count i + 1; the row and column selection
        // listeners rely on this.
        String[] regionNumbers = new String[10];
        for (int i = 1; i <= 10; i++)
            regionNumbers[i - 1] = Integer.toString(i);
        _rowsCombo.setItems(regionNumbers);
        _rowsCombo.setLayoutData((new GridData(GridData.FILL_HORIZONTAL)));
        int rows = _sysVis.getRows();
        // Preselects the current count, e.g. 3 rows selects index 2.
        _rowsCombo.select(rows - 1);
        _rowsCombo.addSelectionListener(new RowsSelectionListener(this));
        _rowsCombo.addKeyListener(new KeyListener() {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
             */
            public void keyReleased(KeyEvent e) {

                // check contents of rowsCombo to see if it is a number from 1 to 10
                // set rows to that number if so, do nothing otherwise
                int rows = -1;
                // Text is parsed on key release, after the key has changed the combo text; any
                // text that is not an integer is wiped.
                try {
                    // Reads the combo text after the key has been applied to it.
                    rows = Integer.parseInt(_rowsCombo.getText());
                } catch (Exception ex) {
                    _rowsCombo.setText("");// clear out the junk text
                    return;// break out, no need to continue...
                }
                // Out-of-range numbers such as 0 or 12 stay in the combo but change nothing.
                if (rows > 0 && rows <= 10) {
                    _sysVis.setRows(rows);
                    _alignElementTypeTable.setRegions(_sysVis.getRows() * _sysVis.getCols());
                    updateLayoutPreview();
                }
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
             */
            public void keyPressed(KeyEvent e) {
            }
        });

        label = new Label(page, SWT.NONE);
        label.setText("Number of Columns:");
        _colsCombo = new Combo(page, SWT.DROP_DOWN);
        _colsCombo.setItems(regionNumbers);
        _colsCombo.setLayoutData((new GridData(GridData.FILL_HORIZONTAL)));
        int cols = _sysVis.getCols();
        _colsCombo.select(cols - 1);
        _colsCombo.addSelectionListener(new ColsSelectionListener(this));
        _colsCombo.addKeyListener(new KeyListener() {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
             */
            public void keyReleased(KeyEvent e) {

                // check contents of colsCombo to see if it is a number from 1 to 10
                // set cols to that number if so, do nothing otherwise
                int cols = -1;
                try {
                    cols = Integer.parseInt(_colsCombo.getText());
                } catch (Exception ex) {
                    _colsCombo.setText("");// clear out the junk text
                    return;// break out, no need to continue...
                }
                // Same 1 to 10 rule as for rows; regions are recomputed from both dimensions, e.g.
                // 4 rows and 2 cols give 8.
                if (cols > 0 && cols <= 10) {
                    _sysVis.setCols(cols);
                    _alignElementTypeTable.setRegions(_sysVis.getRows() * _sysVis.getCols());
                    updateLayoutPreview();
                }
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
             */
            public void keyPressed(KeyEvent e) {
            }
        });

        return page;
    }

    /**
     * Builds the layered layout page: a style combo choosing vertical or horizontal layers and a
     * layer count combo, both set from whichever dimension is 0.
     */
    private Composite createLayeredLayoutPropertyPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);

        // set up layout
        GridData gd = new GridData(GridData.FILL_BOTH);
        page.setLayoutData(gd);
        page.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));

        Label label = new Label(page, SWT.NONE);
        label.setText("Style:");
        _layerStyleCombo = new Combo(page, SWT.DROP_DOWN);
        String[] layerStyles = new String[2];
        layerStyles[0] = "Vertical";
        layerStyles[1] = "Horizontal";
        _layerStyleCombo.setItems(layerStyles);
        _layerStyleCombo.setLayoutData((new GridData(GridData.FILL_HORIZONTAL)));
        // Rows 0 means horizontal (index 1) and columns 0 means vertical (index 0); if neither is
        // 0, nothing is preselected.
        if (_sysVis.getRows() == 0)
            _layerStyleCombo.select(1);
        if (_sysVis.getCols() == 0)
            _layerStyleCombo.select(0);
        _layerStyleCombo.addSelectionListener(new LayerStyleSelectionListener(this));
        _layerStyleCombo.addKeyListener(new KeyListener() {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
             */
            public void keyPressed(KeyEvent e) {

                // Each key press wipes the style text; the style changes only through the
                // selection listener.
                _layerStyleCombo.setText("");
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
             */
            public void keyReleased(KeyEvent e) {
            }
        });

        label = new Label(page, SWT.NONE);
        label.setText("Number of Layers:");
        _layersCombo = new Combo(page, SWT.DROP_DOWN);
        String[] layerNumbers = new String[10];
        for (int i = 1; i <= 10; i++)
            layerNumbers[i - 1] = Integer.toString(i);
        _layersCombo.setItems(layerNumbers);
        _layersCombo.setLayoutData((new GridData(GridData.FILL_HORIZONTAL)));
        // The layer count lives in whichever dimension is not 0, e.g. rows 0 and cols 4 selects
        // item "4".
        int cols = _sysVis.getCols();
        int rows = _sysVis.getRows();
        if (rows == 0)
            _layersCombo.select(cols - 1);
        if (cols == 0)
            _layersCombo.select(rows - 1);
        _layersCombo.addSelectionListener(new LayersSelectionListener(this));
        _layersCombo.addKeyListener(new KeyListener() {

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
             */
            public void keyReleased(KeyEvent e) {

                // Rows 0 means horizontal layers, so a typed count goes into columns; otherwise it
                // goes into rows.
                if (_sysVis.getRows() == 0) {
                    int cols = -1;
                    try {
                        cols = Integer.parseInt(_layersCombo.getText());
                    } catch (Exception ex) {
                        _layersCombo.setText("");// clear out the junk text
                        return;// break out, no need to continue...
                    }
                    if (cols > 0 && cols <= 10) {
                        _sysVis.setCols(cols);
                        // Only one dimension is non-zero here, so the region count equals the
                        // layer count.
                        _alignElementTypeTable.setRegions(cols);
                        updateLayoutPreview();
                    }
                } else {
                    int rows = -1;
                    try {
                        rows = Integer.parseInt(_layersCombo.getText());
                    } catch (Exception ex) {
                        _layersCombo.setText("");// clear out the junk text
                        return;// break out, no need to continue...
                    }
                    if (rows > 0 && rows <= 10) {
                        _sysVis.setRows(rows);
                        _alignElementTypeTable.setRegions(rows);
                        updateLayoutPreview();
                    }
                }
            }

            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
             */
            public void keyPressed(KeyEvent e) {
            }
        });

        return page;
    }

    /**
     * Puts the property page for the given layout into the first tab of the folder.
     * @param parent The tab folder holding the layout properties
     * @param layout The layout index
     */
    final void createLayoutProperties(TabFolder parent, int layout) {

        // Reuses the first tab when present, so switching layouts swaps its page instead of adding
        // tabs.
        TabItem tabItem = null;
        if (parent.getItemCount() == 0)
            tabItem = new TabItem(parent, SWT.NONE, 0);
        else
            tabItem = parent.getItem(0);
        tabItem.setText("Layout Properties");
        Composite page = null;
        // Layout index 0 gets the layered page; every other index gets the grid page.
        switch (layout) {
        case 0:
            page = createLayeredLayoutPropertyPage(parent);
            break;
        default:
            page = createGridLayoutPropertyPage(parent);
            break;
        }
        tabItem.setControl(page);
    }

    /**
     * Builds the System Layout group: the layout combo and property folder on the left, the
     * preview canvas on the right.
     */
    private void createLayoutSelectionGroup(Composite parent) {

        Group layoutSelectionGroup = new Group(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        layoutSelectionGroup.setLayout(gl);
        layoutSelectionGroup.setText("System Layout");

        Composite left = new Composite(layoutSelectionGroup, SWT.NONE);
        left.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Composite right = new Composite(layoutSelectionGroup, SWT.NONE);
        left.setLayout(new GridLayout(2, false));
        
        final Label label = new Label(left, SWT.NONE);
        label.setText("Layout Name:");
        _layoutCombo = new Combo(left, SWT.DROP_DOWN);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        layoutSelectionGroup.setLayoutData(gd);
        _layoutCombo.setItems(_basicLayouts);
        // The combo index and the stored layout index are the same number.
        _layoutCombo.select(_sysVis.getLayout());
        _layoutCombo.setLayoutData((new GridData(GridData.FILL_HORIZONTAL)));
        
        // set up a tab folder that has layout-specific properties on it
        _layoutFolder = new TabFolder(left, SWT.NONE);
        _layoutCombo.addSelectionListener(new LayoutSelectionListener(this));
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        _layoutFolder.setLayoutData(gd);
        // Builds the initial property page for the stored layout.
        createLayoutProperties(_layoutFolder, _sysVis.getLayout());
        
        //Set up preview canvas on right
        gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        right.setLayoutData(gd);
        right.setLayout(new GridLayout(1, false));
        
        Group layoutPreviewGroup = new Group(right, SWT.NONE);
        gd = new GridData(GridData.FILL_BOTH);
        layoutPreviewGroup.setLayoutData(gd);
        layoutPreviewGroup.setLayout(new GridLayout(1, false));
        _layoutPreview = new FigureCanvas(layoutPreviewGroup);
        gd = new GridData(GridData.FILL_BOTH);
        _layoutPreview.setLayoutData(gd);
        // The first preview can be drawn only once the canvas above exists.
        updateLayoutPreview();
    }

    /**
     * Updates the layout preview. This method must be called after changes to rows or cols.
     */
    final void updateLayoutPreview() {
        // Fixed preview size, and the smallest cell that still shows its number as text.
        final int MAX_WIDTH  = 150;
        final int MAX_HEIGHT = 120;
        final int MIN_WIDTH  = 20;
        final int MIN_HEIGHT = 20;
        
        //derrive the rows/cols - account for the none (0 dimensions)
        int rows = _sysVis.getRows();
        int cols = _sysVis.getCols();        
        // A layered layout has one dimension at 0; counting it as 1 draws the layers as a single
        // row or column of cells.
        rows = rows == 0 ? 1 : rows;
        cols = cols == 0 ? 1 : cols;
        
        Figure panel = new Panel();
        panel.setSize(new Dimension(MAX_WIDTH, MAX_HEIGHT));

        //fit items onto panel
        Rectangle r = panel.getClientArea();//adjusts for panel borders and other paddings
        // Integer division, e.g. a client area 150 wide split into 4 columns gives cells 37 wide
        // and leaves 2 pixels unused.
        int w = r.width /cols;
        int h = r.height/rows;
        for(int i = 1; i <= rows; i++)
            for(int j = 1; j <= cols; j++) {
                org.eclipse.draw2d.Label label = new org.eclipse.draw2d.Label(""); //unfortunately need to pass a parameter here even when we'll just change it so for now '""'
                // Cells are numbered row by row from 1: with 3 columns, row 2 column 1 is cell 4.
                String id = Integer.toString(((i-1)*cols)+j);
                // Cells below the minimum size move their number into a tooltip, e.g. 10 columns
                // in an area 150 wide give cells 15 wide.
                if( w < MIN_WIDTH || h < MIN_HEIGHT) //stash the label in a tooltip
                    label.setToolTip(new org.eclipse.draw2d.Label(id));
                else
                    label.setText(id);
                GroupBoxBorder border = new GroupBoxBorder();
                border.setLabel(""); 
                // One SWT Font is shared by all cells and disposed when the dialog closes.
                if (_previewFont == null)
                    _previewFont = new Font(null,"",1,1);
                border.setFont(_previewFont);
                label.setBorder(border);
                // Places cell (i, j) at its grid offset within the panel.
                label.setBounds(new Rectangle( (j-1)*w, (i-1)*h, w, h));
                panel.add(label);
            }
        // Replacing the canvas contents drops the previous preview panel.
        _layoutPreview.setContents(panel);
    }

    /**
     * Creates the 'System Layout' page
     * @param parent The SWT composite in which to create the new page
     * @return The new page. 
     */
    private Composite createSystemLayoutPage(Composite parent) {

        // Two-column page whose left column stacks the layout group above the alignment group.
        Composite thePage = new Composite(parent, SWT.NONE);
        GridLayout pageLayout = new GridLayout(2, false);
        thePage.setLayout(pageLayout);

        Composite leftColumn = new Composite(thePage, SWT.NONE);

        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        leftColumn.setLayoutData(gd);
        leftColumn.setLayout(new GridLayout(1, false));

        // The layout group's key and selection handlers use the alignment table created by the
        // next call; they run only on user input, after both groups are built.
        createLayoutSelectionGroup(leftColumn);
        createElementAlignmentGroup(leftColumn);
        
        return thePage;
    }

    public boolean close() {

        // The font is disposed only when the shell actually closed; clearing the field lets a
        // later preview create a new one.
        boolean closed = super.close();
        if (closed && _previewFont != null) {
            _previewFont.dispose();
            _previewFont = null;
        }
        return closed;
    }

    public SystemVisualization getSysVis() {

        // Returns the edited copy, not the visualization passed to the constructor.
        return _sysVis;
    }

    private void createLayoutPage(int tabCount) {

        String title = null;

        // The title stays null only when _sysVis is null, and then no tab is added.
        if (_sysVis instanceof SystemVisualization) {
            title = "System Visualization";
            _layoutPage = createSystemLayoutPage(_folder);
        }

        if (title != null) {
            // tabCount is 0 here, so the page becomes the first tab.
            TabItem specialTab = new TabItem(_folder, SWT.NONE, tabCount++);
            specialTab.setText(title);
            specialTab.setControl(_layoutPage);
        }
    }

    /**
     * Builds the Element Alignment group in three columns: the placement rule table, the ">>" and
     * "<<" buttons, and the available-types list.
     */
    private void createElementAlignmentGroup(Composite parent) {

        Group mainGroup = new Group(parent, SWT.NONE);
        GridData sgld = new GridData(GridData.FILL_HORIZONTAL);
        mainGroup.setLayoutData(sgld);

        mainGroup.setText("Element Alignment");
        GridLayout sggl = new GridLayout(3, false);
        mainGroup.setLayout(sggl);

        _alignElementTypeTable = new ElementAlignmentList(mainGroup, SWT.NONE);
        GridData pard = new GridData(GridData.FILL_BOTH);
        pard.grabExcessHorizontalSpace = true;
        _alignElementTypeTable.setLayoutData(pard);
        _alignElementTypeTable.setSize(300, 80);
        // The table shows the visualization's own rule list, which the add listener appends to.
        _alignElementTypeTable.setInput(_sysVis.getPlacementRules());
        // In a layered layout one dimension is 0 and counts as one, so the region count equals
        // the layer count.
        _alignElementTypeTable.setRegions(Math.max(_sysVis.getRows(), 1) * Math.max(_sysVis.getCols(), 1));

        Composite buttons = new Composite(mainGroup, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        Button deleteButton = new Button(buttons, SWT.PUSH);
        deleteButton.setText(">>");
        // ">>" removes the rule selected in the table.
        deleteButton.addSelectionListener(new DeleteRuleSelectionListener(this));
        Button addButton = new Button(buttons, SWT.PUSH);
        addButton.setText("<<");
        // "<<" adds rules for the types selected in the list, which allows multiple selection.
        addButton.addSelectionListener(new AddRuleSelectionListener(this));

        Composite ruleContainer = new Composite(mainGroup, SWT.NONE);
        ruleContainer.setLayout(new GridLayout(1, false));
        Label label = new Label(ruleContainer, SWT.NONE);
        pard = new GridData(GridData.FILL_HORIZONTAL);
        label.setLayoutData(pard);
        label.setText("Available Types:");

        Composite alignPortContainer = new Composite(ruleContainer, SWT.NONE);
        _typeList = new List(alignPortContainer, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
        pard = new GridData(GridData.FILL_BOTH);
        _typeList.setLayoutData(pard);
        _typeList.setSize(150, 80);
        // The list must exist before it is filled.
        refreshTypesInAlignmentGroup();
    }

    /**
     * Fills the available-types list from the family: sorted component type names first, then
     * sorted connector type names, so list positions follow that order.
     */
    private void refreshTypesInAlignmentGroup() {

        // Clearing first keeps a refill from duplicating names.
        _typeList.removeAll();
        AcmeVector types = _family.getTypes().castToAcmeSetVector();
        AcmeEnumeration componentEnum = types.enumerate(new ComponentTypeEnumFilter());
        AcmeEnumeration connectorEnum = types.enumerate(new ConnectorTypeEnumFilter());

        java.util.List comps = new LinkedList();
        java.util.List conns = new LinkedList();

        while (componentEnum.moreItems())
            comps.add(((AcmeElementType) componentEnum.getNextItem()).getTypeName());

        while (connectorEnum.moreItems())
            conns.add(((AcmeElementType) connectorEnum.getNextItem()).getTypeName());

        // Each kind is sorted on its own, so a connector name never lands among component names.
        Collections.sort(comps);
        Collections.sort(conns);

        for (Iterator i = comps.iterator(); i.hasNext();)
            _typeList.add((String) i.next());

        for (Iterator i = conns.iterator(); i.hasNext();)
            _typeList.add((String) i.next());
    }

}
