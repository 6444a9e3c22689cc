/*
 * Edits a working copy of an element visualization in a tabbed dialog and shows a live preview
 * next to it. The copy comes from the kind's built-in defaults or from an existing visualization,
 * and its variants are copied deeply. Most widgets write their setting into the copy as soon as it
 * changes and then call updatePreview. The size fields, the allowable type list, the placement or
 * route rule lists and the variant order stay in the dialog until okPressed runs exportStyle; an
 * invalid size there keeps the dialog open. The listener objects are built with the dialog itself
 * and reach it through its package-visible fields and methods. close disposes the swatches, the
 * decoration group and the variant preview, and also disposes the copy unless OK ended the dialog.
 */
package ValriLor.ui.editors.diagram.styles;

import ValriLor.ui.editors.diagram.styles.ConnectorVisualization.RoleRouteOptions;
import ValriLor.ui.editors.diagram.styles.ConnectorVisualization.RoleRouteRule;
import ValriLor.ui.editors.diagram.styles.ElementVisualization.HorizontalTextAlignmentOptions;
import ValriLor.ui.editors.diagram.styles.ElementVisualization.LabelOptions;
import ValriLor.ui.editors.diagram.styles.ElementVisualization.Orientation;
import ValriLor.ui.editors.diagram.styles.ElementVisualization.Shape;
import ValriLor.ui.editors.diagram.styles.ElementVisualization.Variant;
import ValriLor.ui.editors.diagram.styles.ElementVisualization.VerticalTextAlignmentOptions;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.core.filters.PortTypeEnumFilter;
import peltaZa.core.filters.RoleTypeEnumFilter;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRoleType;
import peltaZa.properties.AcmeProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the visualization of an element type (or of an untyped element): shape, size, outline,
 * fill, label, font, icon and decorations, the port or role rules of its kind, and its
 * condition-based variants. The dialog always works on a copy, so Cancel changes nothing; after OK
 * the edited copy is returned by getVisualization().
 */
public class EditVisualizationDialog extends Dialog implements ImagePreviewer {

    /** Size of the colour swatches shown on the colour buttons. */
    private static final int SWATCH_WIDTH = 30;
    private static final int SWATCH_HEIGHT = 12;

    // the visualization being edited (a copy) and the type it belongs to (null for an untyped element)
    ElementVisualization _style;
    /**
     * Null only when the untyped-element constructor was used. It then decides that there is no
     * Variants page, no property names in the label combo, and only the generic name in the family
     * type lists.
     */
    AcmeElementType _type;

    // shape and size
    Combo _shapeCombo;
    /**
     * Enabled only for the filter and triangle shapes. Each entry's PositionConstants value is
     * stored as data under its label.
     */
    Combo _directionCombo;
    /** Direction labels; each one keys its PositionConstants value in the direction combo's data. */
    String[] _directionOptions = { "North", "South", "East", "West" };
    Button _replicateShapeButton;
    /**
     * readSize reads both size fields, both on each keystroke and in exportStyle. The copy's size
     * changes only when both fields hold positive whole numbers.
     */
    Text _defaultWidthText;
    Text _defaultHeightText;

    // outline and fill
    Button _outlineColorButton;
    /**
     * Entry i shows width i + 1. The combo is disabled while the outline style is 0, which means
     * no line.
     */
    Combo _outlineWidthCombo;
    Button _fillColorButton;

    // label and font
    Combo _propertyCombo;
    /**
     * Enabled only while the static-label source is chosen; the property combo likewise only while
     * the property-value source is chosen.
     */
    Text _labelText;
    /**
     * The selected index is the alignment code itself. The vertical combo follows the same rule.
     */
    Combo _horizAlignCombo;
    Combo _vertAlignCombo;
    Button _wordwrapButton;
    Button _fontButton;
    Button _fontColorButton;

    // icon and decorations
    Label _imageLabel;
    /**
     * Shows the decoration buttons for the copy. close disposes it.
     */
    ImageSelectionGroup _imageSelectionGroup;
    /**
     * A toggle button with two selection listeners, so each press runs both.
     */
    Button _clearDecorationButton;

    // ports of a component / roles of a connector
    List _availableTypeList;
    /**
     * Its items become the copy's allowed port or role types when OK is pressed, even if the
     * restriction is off.
     */
    List _allowableTypeList;
    /** Selected when the alignment (component) or route (connector) group lists only the allowable types. */
    Button _onlyButton;
    /**
     * The types offered on the right of the alignment table. refreshTypeList refills it with all
     * family types or with the allowable ones only.
     */
    List _alignPortTypeList;
    PortAlignmentList _alignPortTypeTable;
    /**
     * Copies of the copy's placement rules. The table edits them in place, and exportStyle hands
     * this same list to the copy.
     */
    LinkedList _portAlignmentRules;
    /**
     * The selected index is the number of roles a new connector gets.
     */
    Combo _roleNumber;
    List _routeRoleTypeList;
    RoleRouteList _routeRoleTypeTable;
    /**
     * Copies of the copy's route rules (type and route only). RoleRouteList edits them in place,
     * and exportStyle hands this list to the copy.
     */
    LinkedList _roleRouteRules;

    // a port or a role
    Button _rotatePortButton;
    Button _rotateRoleButton;
    Button _alignPortButton;
    /**
     * Shared by the port page and the role page. Only one of those pages is built for a given
     * copy, so only one such combo exists.
     */
    Combo _orientationCombo;

    // variants
    List _variantsList;
    /**
     * Starts disabled because no variant is selected when the page opens.
     */
    Button _modifyVariantButton;

    /**
     * Stays null until createDialogArea builds the preview. Until then updatePreview returns at
     * once, so listener calls made during page creation draw nothing.
     */
    private Label _previewLabel;
    private Label _variantPreviewLabel;
    /**
     * A variant unified with the copy for the variant preview. It is owned here: it is disposed
     * before it is replaced and again in close.
     */
    private ElementVisualization _variantPreview;
    /**
     * Together with _onlyButton, set up by createRadioPair for whichever type page exists.
     */
    private Button _allTypesButton;
    private Button _addAllowableButton;
    private Button _removeAllowableButton;
    /** Port types (component) or role types (connector) of the family, the generic name first. */
    private String[] _familyTypeNames = new String[0];
    /**
     * Every image made by createSwatch, kept so close can dispose them all.
     */
    private java.util.List _swatches = new ArrayList();

    /**
     * Edits the visualization of a type. With newStyle the dialog starts from the built-in
     * defaults of the type's kind, otherwise from the visualization the type has now.
     */
    public EditVisualizationDialog(Shell parentShell, AcmeElementType type, boolean newStyle) {
        super(parentShell);
        _type = type;
        // the class of the copy follows the type's kind, so the kind-specific page fits it
        _style = createDefaultVisualization(type);
        // When the registry holds a visualization for the type, it is passed to copyInto on the
        // fresh default object, the same way copyOf fills its copy. With none registered, the
        // kind's defaults remain.
        if (!newStyle) {
            ElementVisualization current = VisualStyleRegistry.getVisualization(type);
            if (current != null)
                _style.copyInto(current);
        }
        // Runs last, because it replaces whatever variants the copy holds at this point with deep
        // copies.
        copyVariants();
    }

    /**
     * Edits a visualization that belongs to no type (an element without a declared type). No
     * variants can be edited then, since they need the type's properties.
     */
    public EditVisualizationDialog(Shell parentShell, ElementVisualization vis) {
        super(parentShell);
        _type = null;
        // copyOf keeps the class of the given visualization, so createDialogArea picks the
        // matching kind page.
        _style = copyOf(vis);
        // With _type null no Variants page is built, but the variant copy still keeps the
        // original's variant styles separate.
        copyVariants();
    }

    /**
     * @return the edited copy of the visualization
     */
    public ElementVisualization getVisualization() {
        return _style;
    }

    /**
     * Creates a radio button whose image shows a line of the given SWT line style. The style is
     * stored as an Integer in the button's data, where the listener reads it.
     */
    public static Button createLineStyleButton(Group group, int swtLineStyle, SelectionAdapter listener) {
        Button button = new Button(group, SWT.RADIO);
        // The SWT line style, boxed. Both the listener and the selection loop in createShapePage
        // read it back.
        button.setData(new Integer(swtLineStyle));
        // A 40 by 10 image owned by the button. The dispose listener below frees it together with
        // the button.
        final Image image = new Image(group.getDisplay(), 40, 10);
        GC gc = new GC(image);
        gc.setBackground(group.getBackground());
        // Painting the whole image in the group's background makes only the line show on the
        // button.
        gc.fillRectangle(0, 0, 40, 10);
        gc.setForeground(group.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        gc.setLineStyle(swtLineStyle);
        // A horizontal line through the middle of the 10-pixel height, 2 pixels in from each side.
        gc.drawLine(2, 5, 37, 5);
        gc.dispose();
        button.setImage(image);
        button.setText(ElementVisualization.lineStyleToString(swtLineStyle));
        button.setToolTipText(ElementVisualization.lineStyleToString(swtLineStyle));
        button.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });
        // A null listener is allowed and gives a button that only shows the style.
        if (listener != null)
            button.addSelectionListener(listener);
        return button;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // A typed dialog names its type in the title; the untyped one gets the plain title.
        if (_type != null)
            shell.setText("Edit Visualization of " + _type.getTypeName());
        else
            shell.setText("Edit Visualization");
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite par = (Composite) super.createDialogArea(parent);
        // Two columns: the tab folder on the left and the preview group on the right.
        par.setLayout(new GridLayout(2, false));

        TabFolder folder = new TabFolder(par, SWT.NONE);
        folder.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The shape page must come first, because it creates the size fields that readSize and
        // exportStyle rely on.
        addPage(folder, "Shape", createShapePage(folder));
        addPage(folder, "Label", createLabelPage(folder));
        addPage(folder, "Decorations", createDecorationPage(folder));
        // the page for the kind of element: ports of a component, roles of a connector, or the
        // options of a port or role itself
        if (_style instanceof ComponentVisualization)
            addPage(folder, "Ports", createComponentPortsPage(folder));
        else if (_style instanceof ConnectorVisualization)
            addPage(folder, "Roles", createConnectorRolesPage(folder));
        else if (_style instanceof PortVisualization)
            addPage(folder, "Port", createPortPage(folder));
        else if (_style instanceof RoleVisualization)
            addPage(folder, "Role", createRolePage(folder));
        // variants are conditions on the type's properties, so they need a type
        if (_type != null)
            addPage(folder, "Variants", createVariantsPage(folder));

        Group previewGroup = new Group(par, SWT.NONE);
        previewGroup.setText("Preview");
        GridData pgd = new GridData(GridData.FILL_VERTICAL);
        // A fixed width and height hint reserve room for the preview image.
        pgd.widthHint = 220;
        pgd.heightHint = 200;
        previewGroup.setLayoutData(pgd);
        previewGroup.setLayout(new GridLayout(1, false));
        _previewLabel = new Label(previewGroup, SWT.CENTER);
        _previewLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The first real preview, drawn only now that _previewLabel exists.
        updatePreview();
        return par;
    }

    private void addPage(TabFolder folder, String title, Composite page) {
        TabItem item = new TabItem(folder, SWT.NONE);
        item.setText(title);
        item.setControl(page);
    }

    private Composite createShapePage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));

        // shape
        Group shapeGroup = new Group(page, SWT.NONE);
        shapeGroup.setText("Shape");
        shapeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        shapeGroup.setLayout(new GridLayout(2, false));
        new Label(shapeGroup, SWT.NONE).setText("Shape:");
        _shapeCombo = new Combo(shapeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        // index i stands for shape i + 1, since Shape.LABELS has no entry for DEFAULT
        _shapeCombo.setItems(Shape.LABELS);
        // Shape 1 selects entry 0, shape 2 entry 1, and so on, because the labels start after
        // DEFAULT.
        _shapeCombo.select(_style.getShape() - 1);
        _shapeCombo.addSelectionListener(new ShapeSelectionListener(this));

        new Label(shapeGroup, SWT.NONE).setText("Direction:");
        _directionCombo = new Combo(shapeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        _directionCombo.setItems(_directionOptions);
        // Each label keys its direction value in the combo's data, and the entry equal to the
        // copy's direction is selected. If none matches, nothing is selected.
        for (int i = 0; i < _directionOptions.length; i++) {
            Integer direction = new Integer(ElementVisualization.labelToDirection(_directionOptions[i]));
            _directionCombo.setData(_directionOptions[i], direction);
            if (direction.intValue() == _style.getDirection())
                _directionCombo.select(i);
        }
        // only filters and triangles point somewhere
        _directionCombo.setEnabled(_style.getShape() == Shape.FILTER || _style.getShape() == Shape.TRIANGLE);
        _directionCombo.addSelectionListener(new DirectionSelectionListener(this));

        _replicateShapeButton = new Button(shapeGroup, SWT.CHECK);
        _replicateShapeButton.setText("Draw the shape replicated (stacked)");
        GridData rgd = new GridData();
        rgd.horizontalSpan = 2;
        _replicateShapeButton.setLayoutData(rgd);
        _replicateShapeButton.setSelection(_style.getReplicateShape());
        _replicateShapeButton.addSelectionListener(new ReplicateShapeSelectionListener(this));

        // default size
        Group sizeGroup = new Group(page, SWT.NONE);
        sizeGroup.setText("Default Size");
        sizeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sizeGroup.setLayout(new GridLayout(4, false));
        new Label(sizeGroup, SWT.NONE).setText("Width:");
        _defaultWidthText = new Text(sizeGroup, SWT.SINGLE | SWT.BORDER);
        _defaultWidthText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The fields are filled before the modify listener is added, so this initial text does not
        // write back into the copy.
        _defaultWidthText.setText(Integer.toString(_style.getSize().width));
        new Label(sizeGroup, SWT.NONE).setText("Height:");
        _defaultHeightText = new Text(sizeGroup, SWT.SINGLE | SWT.BORDER);
        _defaultHeightText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        _defaultHeightText.setText(Integer.toString(_style.getSize().height));
        ModifyListener sizeListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // only a complete, positive size is taken; okPressed reports anything else
                Dimension size = readSize();
                // An incomplete value such as an empty field or "12a" leaves the copy as it is,
                // and an unchanged size skips the redraw.
                if (size != null && !size.equals(_style.getSize())) {
                    _style.setSize(size);
                    updatePreview();
                }
            }
        };
        _defaultWidthText.addModifyListener(sizeListener);
        _defaultHeightText.addModifyListener(sizeListener);

        final Button widthButton = new Button(sizeGroup, SWT.CHECK);
        widthButton.setText("Width resizeable");
        widthButton.setSelection(_style.canResizeWidth());
        final Button heightButton = new Button(sizeGroup, SWT.CHECK);
        heightButton.setText("Height resizeable");
        heightButton.setSelection(_style.canResizeHeight());
        final Button aspectButton = new Button(sizeGroup, SWT.CHECK);
        aspectButton.setText("Preserve aspect ratio");
        aspectButton.setSelection(_style.mustPreserveAspectRatio());
        GridData agd = new GridData();
        agd.horizontalSpan = 2;
        aspectButton.setLayoutData(agd);
        // One listener serves all three checkboxes and tells them apart by the event's widget; the
        // aspect-ratio box is the last branch. These settings do not redraw the preview.
        SelectionAdapter resizeListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                if (evt.widget == widthButton)
                    _style.setWidthResizeable(widthButton.getSelection());
                else if (evt.widget == heightButton)
                    _style.setHeightResizeable(heightButton.getSelection());
                else
                    _style.setPreserveAspectRatio(aspectButton.getSelection());
            }
        };
        widthButton.addSelectionListener(resizeListener);
        heightButton.addSelectionListener(resizeListener);
        aspectButton.addSelectionListener(resizeListener);

        // outline
        Group outlineGroup = new Group(page, SWT.NONE);
        outlineGroup.setText("Outline");
        outlineGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        outlineGroup.setLayout(new GridLayout(2, false));
        new Label(outlineGroup, SWT.NONE).setText("Color:");
        _outlineColorButton = new Button(outlineGroup, SWT.PUSH);
        // A swatch of the current outline colour. drawImage paints it white when the colour is
        // null.
        _outlineColorButton.setImage(createSwatch(_style.getOutlineColor()));
        // The colour dialog opens on the current RGB. The listener receives this dialog and reuses
        // it.
        ColorDialog outlineColorDialog = new ColorDialog(parent.getShell());
        if (_style.getOutlineColor() != null)
            outlineColorDialog.setRGB(_style.getOutlineColor().getRGB());
        _outlineColorButton.addSelectionListener(new OutlineColorSelectionListener(this, outlineColorDialog));

        Label styleLabel = new Label(outlineGroup, SWT.NONE);
        styleLabel.setText("Style:");
        styleLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        Group lineGroup = new Group(outlineGroup, SWT.NONE);
        lineGroup.setLayout(new GridLayout(3, false));
        SelectionAdapter lineStyleListener = new OutlineStyleSelectionListener(this);
        // Built by hand rather than with createLineStyleButton, so it has text but no line image.
        Button noLineButton = new Button(lineGroup, SWT.RADIO);
        noLineButton.setText("No line");
        // style 0 (SWT.NONE) draws no outline
        noLineButton.setData(new Integer(0));
        noLineButton.addSelectionListener(lineStyleListener);
        Button[] lineButtons = {
            noLineButton,
            createLineStyleButton(lineGroup, SWT.LINE_SOLID, lineStyleListener),
            createLineStyleButton(lineGroup, SWT.LINE_DOT, lineStyleListener),
            createLineStyleButton(lineGroup, SWT.LINE_DASH, lineStyleListener),
            createLineStyleButton(lineGroup, SWT.LINE_DASHDOT, lineStyleListener),
            createLineStyleButton(lineGroup, SWT.LINE_DASHDOTDOT, lineStyleListener) };
        // Selects the radio whose stored style equals the copy's outline style. For example,
        // SWT.LINE_DOT selects the dotted radio and 0 selects "No line".
        for (int i = 0; i < lineButtons.length; i++)
            lineButtons[i].setSelection(((Integer) lineButtons[i].getData()).intValue() == _style.getOutlineStyle());

        new Label(outlineGroup, SWT.NONE).setText("Width:");
        _outlineWidthCombo = new Combo(outlineGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        // entry i stands for width i + 1
        for (int i = 1; i <= 10; i++)
            _outlineWidthCombo.add(Integer.toString(i));
        // Width 3 selects entry 2, which reads "3".
        _outlineWidthCombo.select(_style.getOutlineWidth() - 1);
        _outlineWidthCombo.setEnabled(_style.getOutlineStyle() != 0);
        _outlineWidthCombo.addSelectionListener(new OutlineWidthSelectionListener(this));

        // fill
        Group fillGroup = new Group(page, SWT.NONE);
        fillGroup.setText("Fill");
        fillGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fillGroup.setLayout(new GridLayout(2, false));
        new Label(fillGroup, SWT.NONE).setText("Color:");
        _fillColorButton = new Button(fillGroup, SWT.PUSH);
        _fillColorButton.setImage(createSwatch(_style.getFillColor()));
        ColorDialog fillColorDialog = new ColorDialog(parent.getShell());
        if (_style.getFillColor() != null)
            fillColorDialog.setRGB(_style.getFillColor().getRGB());
        _fillColorButton.addSelectionListener(new FillColorSelectionListener(this, fillColorDialog));
        return page;
    }

    private Composite createLabelPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));

        // label source: one radio per option, its code in the button's data
        Group sourceGroup = new Group(page, SWT.NONE);
        sourceGroup.setText("Label Source");
        sourceGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sourceGroup.setLayout(new GridLayout(2, false));
        SelectionAdapter sourceListener = new LabelSourceSelectionListener(this);
        // One radio per label source code, in code order, with its label looked up by that code.
        // Each radio's code is kept in its data for the shared listener.
        for (int source = LabelOptions.NOLABEL; source <= LabelOptions.STATICLABEL; source++) {
            Button button = new Button(sourceGroup, SWT.RADIO);
            button.setText((String) LabelOptions.LABELNAMES.get(source));
            button.setData(new Integer(source));
            button.setSelection(source == _style.getLabelSource());
            button.addSelectionListener(sourceListener);
            // In the two-column grid each radio is followed by the property combo, the static text
            // field, or an empty filler label, so that every row lines up.
            if (source == LabelOptions.ACMEPROPERTYVALUE) {
                _propertyCombo = new Combo(sourceGroup, SWT.DROP_DOWN);
                _propertyCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                // Property names come only from a type that is an AcmeElement. The combo is not
                // read-only, so a name can also be typed in.
                if (_type instanceof AcmeElement) {
                    AcmeEnumeration props = ((AcmeElement) _type).getProperties();
                    while (props.moreItems())
                        _propertyCombo.add(((AcmeProperty) props.getNextItem()).getName());
                }
                if (_style.getLabelProperty() != null)
                    _propertyCombo.setText(_style.getLabelProperty());
            } else if (source == LabelOptions.STATICLABEL) {
                _labelText = new Text(sourceGroup, SWT.SINGLE | SWT.BORDER);
                _labelText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                if (_style.getLabelValue() != null)
                    _labelText.setText(_style.getLabelValue());
            } else {
                new Label(sourceGroup, SWT.NONE);
            }
        }
        // Only the widget of the source in use can be edited.
        _propertyCombo.setEnabled(_style.getLabelSource() == LabelOptions.ACMEPROPERTYVALUE);
        _labelText.setEnabled(_style.getLabelSource() == LabelOptions.STATICLABEL);
        // Added after the initial setText, so opening the page does not write into the copy. From
        // then on each keystroke updates the label property and the preview.
        _propertyCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                _style.setLabelProperty(_propertyCombo.getText());
                updatePreview();
            }
        });
        _labelText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                _style.setLabelValue(_labelText.getText());
                updatePreview();
            }
        });

        // alignment
        Group alignGroup = new Group(page, SWT.NONE);
        alignGroup.setText("Alignment");
        alignGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        alignGroup.setLayout(new GridLayout(2, false));
        new Label(alignGroup, SWT.NONE).setText("Horizontal:");
        _horizAlignCombo = new Combo(alignGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        // combo index = alignment code
        _horizAlignCombo.setItems(HorizontalTextAlignmentOptions.LABELS);
        // The copy's horizontal alignment code is used directly as the combo index; the vertical
        // combo below works the same way.
        _horizAlignCombo.select(_style.getLabelHorizontalAlignment());
        _horizAlignCombo.addSelectionListener(new HorizontalAlignmentSelectionListener(this));
        new Label(alignGroup, SWT.NONE).setText("Vertical:");
        _vertAlignCombo = new Combo(alignGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        _vertAlignCombo.setItems(VerticalTextAlignmentOptions.LABELS);
        _vertAlignCombo.select(_style.getLabelVerticalAlignment());
        _vertAlignCombo.addSelectionListener(new VerticalAlignmentSelectionListener(this));
        _wordwrapButton = new Button(alignGroup, SWT.CHECK);
        _wordwrapButton.setText("Wrap long labels at underscores");
        GridData wgd = new GridData();
        wgd.horizontalSpan = 2;
        _wordwrapButton.setLayoutData(wgd);
        _wordwrapButton.setSelection(_style.getWordwrap());
        _wordwrapButton.addSelectionListener(new WordwrapSelectionListener(this));

        // font
        Group fontGroup = new Group(page, SWT.NONE);
        fontGroup.setText("Font");
        fontGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fontGroup.setLayout(new GridLayout(2, false));
        new Label(fontGroup, SWT.NONE).setText("Font:");
        _fontButton = new Button(fontGroup, SWT.PUSH);
        _fontButton.setText("Choose Font...");
        FontDialog fontDialog = new FontDialog(parent.getShell());
        // A disposed font is not used. A live font shows on the button and preselects the font
        // dialog.
        if (_style.getFont() != null && !_style.getFont().isDisposed()) {
            _fontButton.setFont(_style.getFont());
            fontDialog.setFontList(_style.getFont().getFontData());
        }
        _fontButton.addSelectionListener(new FontSelectionListener(this, fontDialog));
        new Label(fontGroup, SWT.NONE).setText("Color:");
        _fontColorButton = new Button(fontGroup, SWT.PUSH);
        // A null text colour shows as a white swatch, as with the outline and fill.
        _fontColorButton.setImage(createSwatch(_style.getTextColor()));
        ColorDialog fontColorDialog = new ColorDialog(parent.getShell());
        if (_style.getTextColor() != null)
            fontColorDialog.setRGB(_style.getTextColor().getRGB());
        _fontColorButton.addSelectionListener(new FontColorSelectionListener(this, fontColorDialog));
        return page;
    }

    private Composite createDecorationPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));

        // icon, drawn in the middle of the shape
        Group iconGroup = new Group(page, SWT.NONE);
        iconGroup.setText("Icon");
        iconGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        iconGroup.setLayout(new GridLayout(3, false));
        _imageLabel = new Label(iconGroup, SWT.BORDER | SWT.CENTER);
        GridData igd = new GridData();
        // A 48 by 48 frame, bordered and centred, for the chosen icon.
        igd.widthHint = 48;
        igd.heightHint = 48;
        _imageLabel.setLayoutData(igd);
        // A visualization without an icon leaves the label empty.
        _imageLabel.setImage(_style.getIcon());
        Button chooseButton = new Button(iconGroup, SWT.PUSH);
        chooseButton.setText("Choose Icon...");
        chooseButton.addSelectionListener(new ChooseImageSelectionListener(this));
        Button sizeButton = new Button(iconGroup, SWT.PUSH);
        sizeButton.setText("Use Icon Size");
        sizeButton.setToolTipText("Sets the default size to the size of the icon");
        sizeButton.addSelectionListener(new ImageSizeSelectionListener(this));

        // decorations in a 3x3 grid over the shape
        Group decorationGroup = new Group(page, SWT.NONE);
        decorationGroup.setText("Decorations");
        decorationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        decorationGroup.setLayout(new GridLayout(2, false));
        // The group works on the copy and gets the dialog as its ImagePreviewer. importStyle then
        // loads the copy's decorations into its buttons.
        _imageSelectionGroup = new ImageSelectionGroup(decorationGroup, _style, this);
        _imageSelectionGroup.importStyle();
        _clearDecorationButton = new Button(decorationGroup, SWT.TOGGLE);
        _clearDecorationButton.setText("Clear");
        _clearDecorationButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        _clearDecorationButton.setToolTipText(
            "Pressing it removes the icon; while pressed, a click on a decoration button clears it");
        _clearDecorationButton.addSelectionListener(new ClearModeSelectionListener(this));
        _clearDecorationButton.addSelectionListener(new ClearDecorationSelectionListener(this));
        return page;
    }

    private Composite createComponentPortsPage(Composite parent) {
        ComponentVisualization cv = (ComponentVisualization) _style;
        // Must run before createTypeLists, which copies these names into the available list.
        _familyTypeNames = getFamilyTypeNames(new PortTypeEnumFilter(), "port");
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));

        Button resizeButton = new Button(page, SWT.CHECK);
        resizeButton.setText("Resize the component to fit its ports");
        resizeButton.setSelection(cv.resizeToFitPorts());
        // The listener gets the checkbox itself so that it can read its state.
        resizeButton.addSelectionListener(new ResizeToFitPortsSelectionListener(this, resizeButton));

        // allowable port types
        Group restrictGroup = new Group(page, SWT.NONE);
        restrictGroup.setText("Allowable Port Types");
        restrictGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        restrictGroup.setLayout(new GridLayout(3, false));
        Button onButton = new Button(restrictGroup, SWT.CHECK);
        onButton.setText("Allow only ports of these types");
        GridData ogd = new GridData();
        ogd.horizontalSpan = 3;
        onButton.setLayoutData(ogd);
        onButton.setSelection(cv.restrictPortTypes());
        onButton.addSelectionListener(new RestrictPortTypesSelectionListener(this, onButton));
        // Creates _allowableTypeList, _availableTypeList and their add and remove buttons, which
        // setRestrictionGroupEnabled uses below.
        createTypeLists(restrictGroup, cv.getAllowedPortTypes(),
            new AddAllowablePortTypeSelectionListener(this), new RemoveAllowablePortTypeSelectionListener(this));

        // port alignment rules
        Group alignGroup = new Group(page, SWT.NONE);
        alignGroup.setText("Port Alignment");
        alignGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        alignGroup.setLayout(new GridLayout(3, false));
        // Creates _allTypesButton and _onlyButton, with "only" selected exactly when the
        // restriction is on.
        createRadioPair(alignGroup, "All port types", "Allowable port types only", cv.restrictPortTypes(),
            new AlignmentPortsRefreshOnListener(this), new AlignmentPortsRefreshOffListener(this));
        // A fresh list of copies, so cancelling leaves the copy's own rules untouched.
        _portAlignmentRules = new LinkedList();
        if (cv.getPortPlacementRules() != null) {
            // the table edits its rules in place, so it gets copies
            for (Iterator i = cv.getPortPlacementRules().iterator(); i.hasNext();)
                _portAlignmentRules.add(((PlacementRule) i.next()).getCopy());
        }
        _alignPortTypeTable = new PortAlignmentList(alignGroup, SWT.NONE);
        GridData tgd = new GridData(GridData.FILL_BOTH);
        // room for its three columns
        tgd.widthHint = 270;
        tgd.heightHint = 80;
        _alignPortTypeTable.setLayoutData(tgd);
        // From here on the table shows and edits _portAlignmentRules.
        _alignPortTypeTable.setInput(_portAlignmentRules);
        Composite buttons = new Composite(alignGroup, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        // ">>" removes the selected rule from the table on the left, "<<" adds rules for the
        // types chosen in the list on the right
        Button deleteButton = new Button(buttons, SWT.PUSH);
        // The three-column grid puts the rule table, then this button column, then the type list
        // in one row.
        deleteButton.setText(">>");
        deleteButton.addSelectionListener(new DeleteAlignPortRuleSelectionListener(this));
        Button addButton = new Button(buttons, SWT.PUSH);
        addButton.setText("<<");
        addButton.addSelectionListener(new AddAlignPortTypeSelectionListener(this));
        _alignPortTypeList = createTypeList(alignGroup);

        // Called only after every list and button it touches exists.
        setRestrictionGroupEnabled(cv.restrictPortTypes());
        // Matches the radios, so refreshTypeList does not skip it. With the restriction on,
        // allTypes is false and the list is filled from the allowable types.
        refreshPortsInAlignmentGroup(!_onlyButton.getSelection());
        return page;
    }

    private Composite createConnectorRolesPage(Composite parent) {
        ConnectorVisualization cv = (ConnectorVisualization) _style;
        _familyTypeNames = getFamilyTypeNames(new RoleTypeEnumFilter(), "role");
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(1, false));

        Composite countComposite = new Composite(page, SWT.NONE);
        countComposite.setLayout(new GridLayout(2, false));
        new Label(countComposite, SWT.NONE).setText("Number of roles of a new connector:");
        _roleNumber = new Combo(countComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // entry i stands for i roles
        int count = Math.max(10, cv.getDefaultRoleCount());
        for (int i = 0; i <= count; i++)
            _roleNumber.add(Integer.toString(i));
        _roleNumber.select(cv.getDefaultRoleCount());
        _roleNumber.addSelectionListener(new DefaultRoleCountSelectionListener(this));

        // allowable role types
        Group restrictGroup = new Group(page, SWT.NONE);
        restrictGroup.setText("Allowable Role Types");
        restrictGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        restrictGroup.setLayout(new GridLayout(3, false));
        Button onButton = new Button(restrictGroup, SWT.CHECK);
        onButton.setText("Allow only roles of these types");
        GridData ogd = new GridData();
        ogd.horizontalSpan = 3;
        onButton.setLayoutData(ogd);
        onButton.setSelection(cv.restrictRoleTypes());
        onButton.addSelectionListener(new RestrictRoleTypesSelectionListener(this, onButton));
        createTypeLists(restrictGroup, cv.getAllowedRoleTypes(),
            new AddAllowableTypeSelectionListener(this), new RemoveAllowableTypeSelectionListener(this));

        // role route rules
        Group routeGroup = new Group(page, SWT.NONE);
        routeGroup.setText("Role Routes");
        routeGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        routeGroup.setLayout(new GridLayout(3, false));
        createRadioPair(routeGroup, "All role types", "Allowable role types only", cv.restrictRoleTypes(),
            new RouteRolesRefreshOnListener(this), new RouteRolesRefreshOffListener(this));
        _roleRouteRules = new LinkedList();
        if (cv.getRoleRouteRules() != null) {
            // the table edits its rules in place, so it gets copies
            for (Iterator i = cv.getRoleRouteRules().iterator(); i.hasNext();) {
                RoleRouteRule rule = (RoleRouteRule) i.next();
                RoleRouteRule copy = new RoleRouteRule();
                copy._roleType = rule._roleType;
                copy._roleRoute = rule._roleRoute;
                _roleRouteRules.add(copy);
            }
        }
        // RoleRouteList sets its own layout data, 200 by 80.
        _routeRoleTypeTable = new RoleRouteList(routeGroup, SWT.NONE);
        _routeRoleTypeTable.setInput(_roleRouteRules);
        Composite buttons = new Composite(routeGroup, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        Button deleteButton = new Button(buttons, SWT.PUSH);
        deleteButton.setText(">>");
        deleteButton.addSelectionListener(new DeleteRouteRoleRuleSelectionListener(this));
        Button addButton = new Button(buttons, SWT.PUSH);
        addButton.setText("<<");
        addButton.addSelectionListener(new AddRouteRoleRuleSelectionListener(this));
        _routeRoleTypeList = createTypeList(routeGroup);

        // The same start-up order as the ports page: restriction state first, then the type list
        // that matches the radios.
        setRestrictionGroupEnabled(cv.restrictRoleTypes());
        refreshRolesInRouteGroup(!_onlyButton.getSelection());
        return page;
    }

    private Composite createPortPage(Composite parent) {
        PortVisualization pv = (PortVisualization) _style;
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(2, false));
        _rotatePortButton = new Button(page, SWT.CHECK);
        _rotatePortButton.setText("Rotate the port around the component's center");
        GridData rgd = new GridData();
        rgd.horizontalSpan = 2;
        _rotatePortButton.setLayoutData(rgd);
        _rotatePortButton.setSelection(pv.rotatePort());
        _rotatePortButton.addSelectionListener(new RotatePortSelectionListener(this));
        // The orientation can be chosen only while rotation is on.
        createOrientationCombo(page, pv.getOrientation(), pv.rotatePort());
        _alignPortButton = new Button(page, SWT.CHECK);
        _alignPortButton.setText("Align the port with its attached role");
        GridData agd = new GridData();
        agd.horizontalSpan = 2;
        _alignPortButton.setLayoutData(agd);
        _alignPortButton.setSelection(pv.alignPort());
        _alignPortButton.addSelectionListener(new AlignPortSelectionListener(this));
        return page;
    }

    private Composite createRolePage(Composite parent) {
        RoleVisualization rv = (RoleVisualization) _style;
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(2, false));
        _rotateRoleButton = new Button(page, SWT.CHECK);
        _rotateRoleButton.setText("Turn the role decoration with the role's line");
        GridData rgd = new GridData();
        rgd.horizontalSpan = 2;
        _rotateRoleButton.setLayoutData(rgd);
        _rotateRoleButton.setSelection(rv.rotateRole());
        _rotateRoleButton.addSelectionListener(new RotateRoleSelectionListener(this));
        // The role page shares createOrientationCombo with the port page, enabled by the role's
        // rotate flag.
        createOrientationCombo(page, rv.getOrientation(), rv.rotateRole());
        return page;
    }

    /** The pointer orientation of a port or role; it only matters while the shape is rotated. */
    private void createOrientationCombo(Composite page, int orientation, boolean enabled) {
        new Label(page, SWT.NONE).setText("Orientation:");
        _orientationCombo = new Combo(page, SWT.DROP_DOWN | SWT.READ_ONLY);
        // combo index = Orientation code
        _orientationCombo.setItems(Orientation.LABELS);
        _orientationCombo.select(orientation);
        _orientationCombo.setEnabled(enabled);
        _orientationCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                // The selected index is stored as the orientation of whichever kind the copy is.
                int index = _orientationCombo.getSelectionIndex();
                if (_style instanceof PortVisualization)
                    ((PortVisualization) _style).setOrientation(index);
                else if (_style instanceof RoleVisualization)
                    ((RoleVisualization) _style).setOrientation(index);
                updatePreview();
            }
        });
    }

    private Composite createVariantsPage(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        // Three columns: the variant list, the button column, and the variant preview.
        page.setLayout(new GridLayout(3, false));
        // Multiple selection lets Remove act on several variants. The preview shows only when
        // exactly one is selected.
        _variantsList = new List(page, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        GridData lgd = new GridData(GridData.FILL_BOTH);
        lgd.widthHint = 150;
        lgd.heightHint = 150;
        _variantsList.setLayoutData(lgd);
        // the variants are listed in the order they are applied; each one is stored as data keyed
        // by its name
        for (Iterator i = _style.getVariants().iterator(); i.hasNext();) {
            Variant variant = (Variant) i.next();
            _variantsList.add(variant._name);
            // exportStyle and updateVariantsPreview find the Variant through this name key.
            _variantsList.setData(variant._name, variant);
        }
        _variantsList.addSelectionListener(new VariantSelectionListener(this));

        Composite buttons = new Composite(page, SWT.NONE);
        buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        buttons.setLayout(new GridLayout(1, true));
        Button addButton = new Button(buttons, SWT.PUSH);
        addButton.setText("Add...");
        addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addButton.addSelectionListener(new AddVariantSelectionListener(this));
        _modifyVariantButton = new Button(buttons, SWT.PUSH);
        _modifyVariantButton.setText("Modify...");
        _modifyVariantButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        _modifyVariantButton.setEnabled(false);
        _modifyVariantButton.addSelectionListener(new ModifyVariantSelectionListener(this));
        Button removeButton = new Button(buttons, SWT.PUSH);
        removeButton.setText("Remove");
        removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeButton.addSelectionListener(new RemoveVariantsSelectionListener(this));
        Button upButton = new Button(buttons, SWT.PUSH);
        upButton.setText("Up");
        upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        upButton.addSelectionListener(new MoveVariantUpSelectionListener(this));
        Button downButton = new Button(buttons, SWT.PUSH);
        downButton.setText("Down");
        downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        downButton.addSelectionListener(new MoveVariantDownSelectionListener(this));

        Group previewGroup = new Group(page, SWT.NONE);
        previewGroup.setText("Variant Preview");
        previewGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        previewGroup.setLayout(new GridLayout(1, false));
        // Exists only for a typed dialog. Until then, or without it, updateVariantsPreview returns
        // at once.
        _variantPreviewLabel = new Label(previewGroup, SWT.CENTER);
        _variantPreviewLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
        return page;
    }

    /**
     * Builds the allowable list (left), the add/remove buttons and the available list (right) of
     * the restriction group.
     */
    private void createTypeLists(Group group, LinkedList allowed, SelectionAdapter addListener,
                                 SelectionAdapter removeListener) {
        // First row: the two headings and an empty cell above the button column. Then come the
        // allowable list, the buttons and the available list.
        new Label(group, SWT.NONE).setText("Allowable types:");
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE).setText("Available types:");
        _allowableTypeList = createTypeList(group);
        if (allowed != null) {
            for (Iterator i = allowed.iterator(); i.hasNext();) {
                String type = (String) i.next();
                // an imported empty attribute gives one empty name
                if (type != null && type.length() > 0)
                    _allowableTypeList.add(type);
            }
        }
        Composite buttons = new Composite(group, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        _addAllowableButton = new Button(buttons, SWT.PUSH);
        _addAllowableButton.setText("<<");
        _addAllowableButton.addSelectionListener(addListener);
        _removeAllowableButton = new Button(buttons, SWT.PUSH);
        _removeAllowableButton.setText(">>");
        _removeAllowableButton.addSelectionListener(removeListener);
        _availableTypeList = createTypeList(group);
        // The available list gets every family name, including the generic one, even when some are
        // already allowable.
        _availableTypeList.setItems(_familyTypeNames);
    }

    private List createTypeList(Composite parent) {
        // A multi-select list with a 120 by 80 size hint, used for every type list of the dialog.
        List list = new List(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 120;
        gd.heightHint = 80;
        list.setLayoutData(gd);
        return list;
    }

    /**
     * The two radios that choose which types the alignment/route group offers: all types of the
     * family, or only the allowable ones (_onlyButton).
     */
    private void createRadioPair(Group group, String allText, String onlyText, boolean only,
                                 SelectionAdapter allListener, SelectionAdapter onlyListener) {
        Composite radios = new Composite(group, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = 3;
        radios.setLayoutData(gd);
        radios.setLayout(new GridLayout(2, false));
        // Only one kind page is built, so these fields belong to that page's group.
        _allTypesButton = new Button(radios, SWT.RADIO);
        _allTypesButton.setText(allText);
        _allTypesButton.setSelection(!only);
        _allTypesButton.addSelectionListener(allListener);
        _onlyButton = new Button(radios, SWT.RADIO);
        _onlyButton.setText(onlyText);
        _onlyButton.setSelection(only);
        _onlyButton.addSelectionListener(onlyListener);
    }

    /**
     * Names of the family's types that pass the filter, sorted, after the generic name ("port" or
     * "role") that stands for untyped ports or roles.
     */
    private String[] getFamilyTypeNames(AcmeObjectFilter filter, String genericName) {
        java.util.List names = new LinkedList();
        AcmeFamily family = getFamily();
        if (family != null) {
            // The filter keeps only the port types or only the role types of the family.
            AcmeEnumeration types = family.getTypes().castToAcmeSetVector().enumerate(filter);
            while (types.moreItems())
                names.add(((AcmeElementType) types.getNextItem()).getTypeName());
            // Sorting comes before the generic name is inserted, so the generic name stays first.
            // Types "out" and "in" with "port" give {"port", "in", "out"}.
            Collections.sort(names);
        }
        // Without a family, for example for an untyped element, the result is just the generic
        // name.
        names.add(0, genericName);
        return (String[]) names.toArray(new String[names.size()]);
    }

    private AcmeFamily getFamily() {
        if (_type instanceof AcmeElement) {
            // Only a type whose parent is a family yields one; any other parent gives null.
            AcmeElement parent = ((AcmeElement) _type).getParent();
            if (parent instanceof AcmeFamily)
                return (AcmeFamily) parent;
        }
        return null;
    }

    /**
     * Enables the allowable type lists and their buttons, and the "allowable types only" choice
     * of the alignment/route group. When the restriction goes off, that group goes back to all
     * types.
     */
    void setRestrictionGroupEnabled(boolean enabled) {
        _availableTypeList.setEnabled(enabled);
        _allowableTypeList.setEnabled(enabled);
        _addAllowableButton.setEnabled(enabled);
        _removeAllowableButton.setEnabled(enabled);
        _onlyButton.setEnabled(enabled);
        // Only a group that was showing the allowable types switches back. Because setSelection
        // fires no selection event, the type list is refreshed directly here.
        if (!enabled && _onlyButton.getSelection()) {
            _onlyButton.setSelection(false);
            _allTypesButton.setSelection(true);
            // A dialog with this group edits either a component or a connector, so any other class
            // means the route list.
            if (_style instanceof ComponentVisualization)
                refreshPortsInAlignmentGroup(true);
            else
                refreshRolesInRouteGroup(true);
        }
    }

    /**
     * Fills the list of port types offered for alignment rules: every port type of the family,
     * or only the allowable ones.
     * @param allTypes true for all types, false for the allowable types only
     */
    void refreshPortsInAlignmentGroup(boolean allTypes) {
        refreshTypeList(_alignPortTypeList, allTypes);
    }

    /**
     * Fills the list of role types offered for route rules: every role type of the family, or
     * only the allowable ones.
     * @param allTypes true for all types, false for the allowable types only
     */
    void refreshRolesInRouteGroup(boolean allTypes) {
        refreshTypeList(_routeRoleTypeList, allTypes);
    }

    private void refreshTypeList(List list, boolean allTypes) {
        // Null when no list of this kind was built, and skipped once disposed.
        if (list == null || list.isDisposed())
            return;
        // A radio button also fires when it loses its selection; such a call disagrees with the
        // radios' state and is ignored.
        if (allTypes == _onlyButton.getSelection())
            return;
        list.removeAll();
        // The allowable types are the items of the left list, as they stand now.
        String[] types = allTypes ? _familyTypeNames : _allowableTypeList.getItems();
        for (int i = 0; i < types.length; i++) {
            // A name is added only once.
            if (list.indexOf(types[i]) < 0)
                list.add(types[i]);
        }
    }

    /**
     * Redraws the preview of the edited visualization (and of the selected variant, which is
     * based on it).
     */
    public void updatePreview() {
        // Nothing to draw before the dialog area exists or after it is disposed.
        if (_previewLabel == null || _previewLabel.isDisposed())
            return;
        // drawn again with the type, so the label shows the type's name
        _style.resetPreview(_type);
        Image image = _style.getPreviewImage(_type);
        // a size of zero leaves no preview
        _previewLabel.setImage(image == null || image.isDisposed() ? null : image);
        // Lays out the group again so the label fits the new image's size.
        _previewLabel.getParent().layout(true);
        // The variant preview is built on the copy, so it is redrawn too.
        updateVariantsPreview();
    }

    /**
     * Shows the selected variant applied to the edited visualization; nothing unless exactly one
     * variant is selected.
     */
    void updateVariantsPreview() {
        if (_variantPreviewLabel == null || _variantPreviewLabel.isDisposed())
            return;
        // The image is cleared before the old preview that may own it is disposed.
        _variantPreviewLabel.setImage(null);
        if (_variantPreview != null) {
            _variantPreview.dispose();
            _variantPreview = null;
        }
        if (_variantsList.getSelectionCount() == 1) {
            Variant variant = (Variant) _variantsList.getData(_variantsList.getSelection()[0]);
            if (variant != null && variant._style != null) {
                // The unified result is kept in _variantPreview so it can be disposed on the next
                // update or in close.
                _variantPreview = variant._style.unify(_style);
                Image image = _variantPreview.getPreviewImage(_type);
                if (image != null && !image.isDisposed())
                    _variantPreviewLabel.setImage(image);
            }
        }
        // Resizes the label, with or without a new image.
        _variantPreviewLabel.getParent().layout(true);
    }

    /**
     * Paints the whole image in the colour, with a dark border, for the colour buttons.
     */
    void drawImage(Image image, Color color) {
        if (image == null || image.isDisposed())
            return;
        Display display = Display.getDefault();
        GC gc = new GC(image);
        Rectangle bounds = image.getBounds();
        // A null colour is painted white.
        gc.setBackground(color != null ? color : display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, bounds.width, bounds.height);
        gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
        // The border uses width - 1 and height - 1 so it stays inside the image. A 30 by 12 swatch
        // gets a border from (0,0) to (29,11).
        gc.drawRectangle(0, 0, bounds.width - 1, bounds.height - 1);
        gc.dispose();
    }

    /**
     * Lets the user pick an image file as the icon of the shape.
     */
    void chooseImage() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        // Only GIF, JPEG and PNG files are offered.
        dialog.setFilterExtensions(new String[] { "*.gif", "*.jpg", "*.png" });
        String filename = dialog.open();
        // a cancelled dialog leaves the icon as it is
        if (filename != null) {
            // The copy stores the chosen file path, and both the icon label and the preview show
            // the result.
            _style.setIcon(filename);
            _imageLabel.setImage(_style.getIcon());
            _imageLabel.getParent().layout(true);
            updatePreview();
        }
    }

    private Image createSwatch(Color color) {
        // A 30 by 12 image, tracked in _swatches so that close disposes it.
        Image image = new Image(Display.getDefault(), SWATCH_WIDTH, SWATCH_HEIGHT);
        drawImage(image, color);
        _swatches.add(image);
        return image;
    }

    /**
     * @return the size typed in the width and height fields, or null unless both are positive
     *         whole numbers
     */
    private Dimension readSize() {
        try {
            // Surrounding spaces are trimmed, so " 40 " reads as 40. "abc" or a number too large
            // for an int throws and gives null.
            int width = Integer.parseInt(_defaultWidthText.getText().trim());
            int height = Integer.parseInt(_defaultHeightText.getText().trim());
            // Zero or negative sizes, such as width 0, also give null.
            if (width > 0 && height > 0)
                return new Dimension(width, height);
        } catch (NumberFormatException e) {
            // not a number: no size
        }
        return null;
    }

    /**
     * Writes what is kept in the widgets (size, type lists, rules, variants) into the edited copy;
     * the other settings went there as they were changed. Returns false if the user must correct
     * something.
     */
    private boolean exportStyle() {
        Dimension size = readSize();
        // The size is checked first, so a bad size writes nothing else into the copy.
        if (size == null) {
            MessageDialog.openError(getShell(), "Error",
                "The default width and height must be positive whole numbers.");
            return false;
        }
        _style.setSize(size);

        if (_style instanceof ComponentVisualization) {
            ComponentVisualization cv = (ComponentVisualization) _style;
            // The left list's items become the allowed types whether the restriction is on or off.
            cv.setAllowedPortTypes(toLinkedList(_allowableTypeList.getItems()));
            // The working list itself is handed over, rules edited in the table included.
            cv.setPortPlacementRules(_portAlignmentRules);
        } else if (_style instanceof ConnectorVisualization) {
            ConnectorVisualization cv = (ConnectorVisualization) _style;
            cv.setAllowedRoleTypes(toLinkedList(_allowableTypeList.getItems()));
            cv.setRoleRouteRules(_roleRouteRules);
        }

        // Null for the untyped dialog, whose copy keeps the variants it was given.
        if (_variantsList != null) {
            // the list order is the order in which the variants are applied
            _style.clearVariants();
            String[] names = _variantsList.getItems();
            for (int i = 0; i < names.length; i++) {
                Variant variant = (Variant) _variantsList.getData(names[i]);
                if (variant != null)
                    _style.addVariant(variant);
            }
        }
        return true;
    }

    private static LinkedList toLinkedList(String[] items) {
        LinkedList list = new LinkedList();
        for (int i = 0; i < items.length; i++)
            list.add(items[i]);
        return list;
    }

    protected void okPressed() {
        // on failure the dialog stays open so the user can correct the input
        if (exportStyle())
            super.okPressed();
    }

    public boolean close() {
        // Read before super.close, which ends the dialog.
        boolean ok = getReturnCode() == OK;
        boolean closed = super.close();
        // If the dialog did not close, everything stays in use.
        if (closed) {
            for (Iterator i = _swatches.iterator(); i.hasNext();)
                ((Image) i.next()).dispose();
            _swatches.clear();
            if (_imageSelectionGroup != null)
                _imageSelectionGroup.dispose();
            if (_variantPreview != null) {
                _variantPreview.dispose();
                _variantPreview = null;
            }
            // the preview of a cancelled copy is never shown again
            if (!ok)
                _style.dispose();
        }
        return closed;
    }

    /**
     * Replaces the variants of the copy by copies, so editing them in the dialog leaves the
     * original's variants alone.
     */
    private void copyVariants() {
        // The variants are taken into a new list first, so clearing them does not disturb this
        // iteration.
        java.util.List variants = new ArrayList(_style.getVariants());
        _style.clearVariants();
        for (Iterator i = variants.iterator(); i.hasNext();) {
            Variant variant = (Variant) i.next();
            Variant copy = new Variant();
            copy._name = variant._name;
            copy._exclusive = variant._exclusive;
            copy._property = variant._property;
            copy._operator = variant._operator;
            copy._value = variant._value;
            // Only the style is copied deeply; name, exclusive flag, property, operator and value
            // are assigned as they are.
            copy._style = variant._style == null ? null : variant._style.copy();
            _style.addVariant(copy);
        }
    }

    /**
     * A copy of the visualization of the same class, so the kind-specific settings are kept.
     */
    private static ElementVisualization copyOf(ElementVisualization vis) {
        ElementVisualization copy;
        if (vis instanceof PortVisualization)
            copy = new PortVisualization();
        else if (vis instanceof RoleVisualization)
            copy = new RoleVisualization();
        else if (vis instanceof ComponentVisualization)
            copy = new ComponentVisualization();
        else if (vis instanceof ConnectorVisualization)
            copy = new ConnectorVisualization();
        else
            copy = new ElementVisualization();
        // Fills the new object from the given visualization, the same way the type constructor
        // fills its default.
        copy.copyInto(vis);
        return copy;
    }

    /**
     * The built-in default visualization for the kind of the type.
     */
    private static ElementVisualization createDefaultVisualization(AcmeElementType type) {
        if (type instanceof AcmeComponentType)
            return new ComponentVisualization(ElementVisualization.DEFAULT_COMPONENT);
        if (type instanceof AcmeConnectorType)
            return new ConnectorVisualization(ElementVisualization.DEFAULT_CONNECTOR);
        if (type instanceof AcmePortType)
            return new PortVisualization(ElementVisualization.DEFAULT_PORT);
        if (type instanceof AcmeRoleType)
            return new RoleVisualization(ElementVisualization.DEFAULT_ROLE);
        // An unknown kind gets a plain visualization, which has no kind page in the dialog.
        return new ElementVisualization();
    }

    /**
     * Table of role route rules: the role type, and the route, which is edited with a combo. The
     * list given to setInput is edited in place.
     */
    static class RoleRouteList extends Composite {

        private static final int TYPECOL = 0;
        private static final int ROUTECOL = 1;
        /**
         * These names serve both as column headers and as column properties, so canModify can
         * compare a property with the Route name.
         */
        private static final String[] PROPERTIES = { "Role Type", "Route" };

        private TableViewer _viewer;
        /**
         * Stays null until setInput; until then deleteSelectedRule does nothing.
         */
        private LinkedList _input = null;

        RoleRouteList(Composite parent, int style) {
            super(parent, style);
            setLayout(new FillLayout());
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.widthHint = 200;
            gd.heightHint = 80;
            setLayoutData(gd);
            // Multiple selection lets a single Delete or ">>" remove several rules.
            _viewer = new TableViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
            final Table table = _viewer.getTable();
            table.setHeaderVisible(true);
            table.setLinesVisible(true);
            TableColumn typeCol = new TableColumn(table, SWT.LEFT, TYPECOL);
            typeCol.setText(PROPERTIES[TYPECOL]);
            typeCol.setWidth(100);
            TableColumn routeCol = new TableColumn(table, SWT.LEFT, ROUTECOL);
            routeCol.setText(PROPERTIES[ROUTECOL]);
            routeCol.setWidth(100);
            _viewer.setContentProvider(new IStructuredContentProvider() {
                public Object[] getElements(Object input) {
                    // Returns a snapshot array, so changes to the list appear only after setInput
                    // or refresh.
                    return input == null ? new Object[0] : ((LinkedList) input).toArray();
                }
                public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                }
                public void dispose() {
                }
            });
            _viewer.setLabelProvider(new RouteLabelProvider());
            _viewer.setColumnProperties(PROPERTIES);
            // the role type is not editable, the route is chosen by its index in LABELS
            _viewer.setCellEditors(new CellEditor[] { null,
                new ComboBoxCellEditor(table, RoleRouteOptions.LABELS, SWT.READ_ONLY) });
            _viewer.setCellModifier(new ICellModifier() {
                public boolean canModify(Object element, String property) {
                    // Only the Route column opens its combo.
                    return PROPERTIES[ROUTECOL].equals(property);
                }
                public Object getValue(Object element, String property) {
                    // The combo is given the rule's route as its index into LABELS.
                    return new Integer(((RoleRouteRule) element)._roleRoute);
                }
                public void modify(Object element, String property, Object value) {
                    // the element is the table item, whose data is the rule
                    if (element instanceof TableItem && value instanceof Integer) {
                        int route = ((Integer) value).intValue();
                        RoleRouteRule rule = (RoleRouteRule) ((TableItem) element).getData();
                        // An index outside LABELS, such as -1 when the combo has no selection,
                        // leaves the rule unchanged.
                        if (route >= 0 && route < RoleRouteOptions.LABELS.length) {
                            rule._roleRoute = route;
                            // Redraws just this rule's row.
                            _viewer.update(rule, null);
                        }
                    }
                }
            });
            // Delete removes the selected rules, like the ">>" button
            table.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    // SWT.DEL is the character of the Delete key.
                    if (evt.character == SWT.DEL)
                        deleteSelectedRule();
                }
            });
        }

        /**
         * Shows the rules of the list; a null list is ignored. Called again after rules were added
         * to the list, to show them.
         */
        void setInput(LinkedList rules) {
            // A null list keeps whatever the table showed before.
            if (rules == null)
                return;
            _input = rules;
            _viewer.setInput(rules);
        }

        /**
         * Removes the selected rules from the list.
         */
        void deleteSelectedRule() {
            if (_input == null)
                return;
            // The selected elements are the rule objects of the input list.
            IStructuredSelection selection = (IStructuredSelection) _viewer.getSelection();
            for (Iterator i = selection.iterator(); i.hasNext();)
                _input.remove(i.next());
            // The content provider hands out copies, so the table is rebuilt from the shortened
            // list.
            _viewer.refresh();
        }

        private static class RouteLabelProvider extends LabelProvider implements ITableLabelProvider {
            public String getColumnText(Object element, int index) {
                RoleRouteRule rule = (RoleRouteRule) element;
                if (index == TYPECOL)
                    return rule._roleType;
                // A route outside LABELS shows as an empty cell instead of failing.
                if (rule._roleRoute >= 0 && rule._roleRoute < RoleRouteOptions.LABELS.length)
                    return RoleRouteOptions.LABELS[rule._roleRoute];
                return "";
            }
            public Image getColumnImage(Object element, int index) {
                return null;
            }
        }
    }
}
