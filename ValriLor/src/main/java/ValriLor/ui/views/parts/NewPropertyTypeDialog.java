/*
 * A JFace dialog that defines a new property type, or shows an existing one, from a name, one of
 * nine kinds chosen by radio button, and a detail page that a PageBook swaps to match the kind.
 * Each radio listener records the chosen kind in _currentSelection and shows its page. On OK,
 * createNewType reads the name and that page's widgets and builds the matching type into
 * _newPropertyType, which callers read back through getNewType. Record fields are edited in a
 * table over the scratch record _recordPlaceholder, whose content provider adds a trailing blank
 * row and whose cell modifier turns edits on that row into new fields. When given an existing
 * type, fillFromOrigType loads it into the widgets after they are all built.
 */
package ValriLor.ui.views.parts;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmeRecordField;
import peltaZa.properties.BooleanType;
import peltaZa.properties.EnumType;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;
import peltaZa.properties.RecordType;
import peltaZa.properties.SequenceType;
import peltaZa.properties.SetType;
import peltaZa.properties.StringType;

import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.PageBook;

public class NewPropertyTypeDialog extends Dialog {


    /**
     * Shows one page of _pages at a time; several kinds share one page object, so showing a kind
     * only picks which of the distinct composites is visible.
     */
    private PageBook _fldDefinitions;

    /**
     * Index into TYPEIMAGE and _pages, set by the radio listeners or fillFromOrigType; it starts
     * at 0, which is INT, so pressing OK on a new type without picking a kind builds an IntType.
     */
    protected int _currentSelection;

    protected AcmeElement _scope;

    /**
     * Null when creating a type; when set, fillFromOrigType copies it into the widgets and the
     * name field is locked.
     */
    protected AcmePropertyType _origPropertyType = null;

    protected AcmePropertyType _newPropertyType = null;

    /**
     * Scratch record used as the field table's input; createNewType copies its rows into the real
     * RecordType, so its own name never reaches the result.
     */
    protected RecordType _recordPlaceholder = new RecordType("__dummy__");

    protected Text _txtName;

    protected Button _btnNewIntType;

    protected Button _btnNewFloatType;

    protected Button _btnNewStringType;

    protected Button _btnNewBooleanType;

    protected Button _btnNewEnumType;

    protected Button _btnNewRecordType;

    protected Button _btnNewSequenceType;

    protected Button _btnNewSetType;

    protected Button _btnNewOtherType;

    protected Combo _cmbContainedType;

    protected TableViewer _recordFields;

    protected Text _txtEnumValues;

    /**
     * The kind constants index both TYPEIMAGE and _pages, so their values must stay 0 to 8 and in
     * the same order as TYPEIMAGE.
     */
    protected final static int INT = 0;

    protected final static int FLOAT = 1;

    protected final static int STRING = 2;

    protected final static int BOOL = 3;

    protected final static int ENUM = 4;

    protected final static int RECORD = 5;

    protected final static int SEQ = 6;

    protected final static int SET = 7;

    protected final static int OTHER = 8;

    /**
     * Radio button labels, looked up by kind constant in createRadioButton.
     */
    protected final static String[] TYPEIMAGE = { "int", "float", "string", "boolean", "enum", "record",
            "sequence", "set", "other" };

    /**
     * Column property names given to setColumnProperties; the cell modifier compares against index
     * 0 for the name column and index 1 for the type column.
     */
    private final static String[] REC_PROPERTIES = { "name", "type" };

    /**
     * Type names shown by the combo editors; getCellEditors runs after createTypeChooser and
     * reassigns this array, so it ends up holding the list given to the record table's combo
     * editor, which is the list the cell modifier indexes.
     */
    private String[] _availablePropertyTypes;

    protected Composite[] _pages;

    /**
     * Only valid after createDialogArea has filled _pages and created the PageBook.
     */
    protected void showPage(int page) {
        _fldDefinitions.showPage(_pages[page]);
    }

    /**
     * The kind is captured by the listener, so each button always switches to its own page and
     * sets _currentSelection to its own constant.
     */
    protected Button createRadioButton(Group radioGroup, final int kind) {
        Button button = new Button(radioGroup, SWT.RADIO);
        button.setText(TYPEIMAGE[kind]);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                showPage(kind);
                _currentSelection = kind;
            }
        });
        return button;
    }

    /**
     * Used to create a type: no original is set, so the dialog opens with an empty name and no
     * kind selected.
     */
    public NewPropertyTypeDialog(Shell parentShell, AcmeElement scope) { //Create a new
        // type
        super(parentShell);
        _scope = scope;
    }

    /**
     * Used to view or redefine an existing type, which fillFromOrigType loads once the widgets
     * exist.
     */
    public NewPropertyTypeDialog(Shell parentShell, AcmeElement scope, AcmePropertyType type) {
        super(parentShell);
        _scope = scope;
        _origPropertyType = type;
    }

    /**
     * Null until okPressed has run createNewType, so read it only after the dialog closed with OK.
     */
    public AcmePropertyType getNewType() {
        return _newPropertyType;
    }

    /**
     * Called by the Dialog framework when the window is built; every widget that fillFromOrigType
     * writes into has to exist before its call at the end.
     */
    protected Control createDialogArea(Composite parent) {
        Composite top = (Composite) super.createDialogArea(parent);

        GridLayout tgl = new GridLayout(2, false);
        top.setLayout(tgl);
        Label nameLabel = new Label(top, SWT.NONE);
        nameLabel.setText("Type Name:");

        _txtName = new Text(top, SWT.BORDER);
        GridData ngd = new GridData(GridData.FILL_HORIZONTAL);
        _txtName.setLayoutData(ngd);

        Group radioGroup = new Group(top, SWT.NONE);
        radioGroup.setText("Type:");
        GridData rgtd = new GridData(GridData.FILL_HORIZONTAL);
        rgtd.horizontalSpan = 4;
        radioGroup.setLayoutData(rgtd);
        radioGroup.setLayout(new RowLayout(SWT.HORIZONTAL));

        // Creating SET before SEQ only sets the on-screen order of the buttons; each button still
        // carries the constant passed to it.
        _btnNewIntType = createRadioButton(radioGroup, INT);
        _btnNewFloatType = createRadioButton(radioGroup, FLOAT);
        _btnNewStringType = createRadioButton(radioGroup, STRING);
        _btnNewBooleanType = createRadioButton(radioGroup, BOOL);
        _btnNewEnumType = createRadioButton(radioGroup, ENUM);
        _btnNewRecordType = createRadioButton(radioGroup, RECORD);
        _btnNewSetType = createRadioButton(radioGroup, SET);
        _btnNewSequenceType = createRadioButton(radioGroup, SEQ);
        _btnNewOtherType = createRadioButton(radioGroup, OTHER);

        Group pageGroup = new Group(top, SWT.NONE);
        pageGroup.setText("Definition:");
        pageGroup.setLayout(new FillLayout());
        GridData pggd = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
        pggd.horizontalSpan = 4;
        pageGroup.setLayoutData(pggd);
        // Nine slots, one for each kind constant from INT (0) to OTHER (8).
        _pages = new Composite[9]; //One page per kind of type
        _fldDefinitions = new PageBook(pageGroup, SWT.NONE);
        pageGroup.setSize(100, 300);

        // One shared page for the kinds that need nothing beyond a name.
        Composite empty = new Composite(_fldDefinitions, SWT.NONE);
        empty.setLayout(new FillLayout());
        Label mtL = new Label(empty, SWT.NONE);
        mtL.setText("No further details.");
        empty.setSize(100, 300);
        // Built before the record page, whose getCellEditors loads _availablePropertyTypes again.
        Composite typeChooser = createTypeChooser(_fldDefinitions);
        // The page starts hidden; a page only becomes visible when showPage picks it.
        empty.setVisible(false);
        //Remember to hit all the different cases for creating types.
        _pages[INT] = empty; //Int, float, string, boolean need nothing more
        _pages[FLOAT] = empty;
        _pages[STRING] = empty;
        _pages[BOOL] = empty;
        _pages[ENUM] = createEnumPage(_fldDefinitions); //Enum needs more input
        _pages[RECORD] = createRecordPage(_fldDefinitions); //Record needs more input
        _pages[SET] = typeChooser; //Set needs to know its subtype
        _pages[SEQ] = typeChooser; //Sequence needs to know its subtype
        _pages[OTHER] = typeChooser; //The most abstract type (yet to be implemented)

        // Runs last because it fills _txtName, the radio buttons, the record table and the
        // contained-type combo created above.
        fillFromOrigType();
        return top;
    }

    private void createTabItem(TabFolder folder, int kind) {
        TabItem item = new TabItem(folder, SWT.NONE);
        item.setControl(_pages[kind]);
        item.setText("");
    }

    /**
     * The values are typed as one comma-separated line and only split in createNewType.
     */
    private Composite createEnumPage(Composite parent) {
        Composite evPage = new Composite(parent, SWT.NONE);
        evPage.setLayout(new GridLayout(2, false));
        Label l = new Label(evPage, SWT.NONE);
        l.setText("Values:");
        _txtEnumValues = new Text(evPage, SWT.BORDER);
        _txtEnumValues.setToolTipText("Enter a comma separated list of values for the enum");
        _txtEnumValues.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return evPage;
    }

    /**
     * Loads an existing type into the dialog: its name, fixed from then on, and the matching radio
     * button. EnumType has no branch here, so an enum falls through to the other button. The
     * button, _currentSelection and the visible page are all set to the matching kind, with a
     * record's fields and a set's or sequence's element type.
     */
    private void fillFromOrigType() {
        if (_origPropertyType != null) {
            // Locking the name keeps the rebuilt type under the same name as the one being
            // redefined.
            _txtName.setText(_origPropertyType.getTypeName());
            _txtName.setEnabled(false); //Names cannot be changed
            if (_origPropertyType instanceof IntType) {
                _btnNewIntType.setSelection(true);
                _currentSelection = INT;
            } else if (_origPropertyType instanceof FloatType) {
                _btnNewFloatType.setSelection(true);
                _currentSelection = FLOAT;
            } else if (_origPropertyType instanceof StringType) {
                _btnNewStringType.setSelection(true);
                _currentSelection = STRING;
            } else if (_origPropertyType instanceof BooleanType) {
                _btnNewBooleanType.setSelection(true);
                _currentSelection = BOOL;
            } else if (_origPropertyType instanceof RecordType) {
                _btnNewRecordType.setSelection(true);
                _currentSelection = RECORD;
                // The fields are copied, as the record table edits its fields in place.
                AcmeEnumeration fields = ((RecordType) _origPropertyType).getFields();
                while (fields.moreItems())
                    _recordPlaceholder.addField(((AcmeRecordField) fields.getNextItem()).copy());
                // Refreshing makes the table show the copied fields plus the trailing blank row.
                _recordFields.refresh();
            } else if (_origPropertyType instanceof SetType) {
                _btnNewSetType.setSelection(true);
                _currentSelection = SET;
                // A set with no element type leaves the combo empty.
                if (((SetType) _origPropertyType).getSetType() != null)
                    _cmbContainedType.setText(((SetType) _origPropertyType).getSetType().getTypeName());
            } else if (_origPropertyType instanceof SequenceType) {
                _btnNewSequenceType.setSelection(true);
                _currentSelection = SEQ;
                if (((SequenceType) _origPropertyType).getSequenceType() != null)
                    _cmbContainedType.setText(((SequenceType) _origPropertyType).getSequenceType().getTypeName());
            } else if (_origPropertyType instanceof AcmePropertyType) {
                _btnNewOtherType.setSelection(true);
                _currentSelection = OTHER;
            } else
                showPage(SWT.NULL);
            // Shows the detail page after the button and _currentSelection are set, so all three
            // agree.
            showPage(_currentSelection);
        }
    }

    /**
     * Builds a two-column table, name and type, split evenly by 50/50 column weights.
     */
    private Composite createRecordPage(Composite parent) {
        Composite rgPage = new Composite(parent, SWT.NONE);
        rgPage.setLayout(new FillLayout());
        _recordFields = new TableViewer(rgPage, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        Table table = _recordFields.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TableColumn nameCol = new TableColumn(table, SWT.LEFT, 0);
        TableColumn typeCol = new TableColumn(table, SWT.LEFT, 1);
        nameCol.setText("Field name");
        typeCol.setText("Field type");

        TableLayout layout = new TableLayout();
        layout.addColumnData(new ColumnWeightData(50, false));
        layout.addColumnData(new ColumnWeightData(50, false));
        table.setLayout(layout);

        // Providers, modifier and editors are set before setInput, because setInput makes the
        // viewer fetch its rows from the content provider.
        _recordFields.setContentProvider(new RecordFieldContentProvider());
        _recordFields.setLabelProvider(new RecordFieldLabelProvider(this));
        _recordFields.setCellModifier(new RecordCellModifier());
        _recordFields.setCellEditors(getCellEditors(_recordFields.getTable()));

        // The content provider casts its input to RecordType, so the input has to be the
        // placeholder record.
        _recordFields.setInput(_recordPlaceholder);
        _recordFields.setColumnProperties(REC_PROPERTIES);

        return rgPage;
    }

    /**
     * Editor 0 is text for the name column and editor 1 a combo for the type column, in the same
     * order as REC_PROPERTIES. The focus listeners apply the value when the editor loses focus, so
     * a value typed before clicking elsewhere, such as on OK, is committed instead of dropped.
     */
    private CellEditor[] getCellEditors(Table table) {
        //Create the cell editors
        final CellEditor[] editors = new CellEditor[2];
        editors[0] = new AutoApplyTextCellEditor(this, table);
        editors[0].getControl().addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                ((AutoApplyTextCellEditor) editors[0]).fireApplyEditorValue();
            }
        });

        // The combo editor holds indexes into this array, and the cell modifier maps them back
        // through the same field.
        _availablePropertyTypes = ModifyPropertyDialog.getAvailablePropertyTypes(_scope);
        editors[1] = new AutoApplyComboCellEditor(this, table, _availablePropertyTypes);
        editors[1].getControl().addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                ((AutoApplyComboCellEditor) editors[1]).fireApplyEditorValue();
            }
        });
        return editors;
    }

    /**
     * The combo is read-only, so only listed type names can be chosen; createNewType resolves the
     * chosen name within _scope through ModifyPropertyDialog.getPropertyType.
     */
    private Composite createTypeChooser(Composite parent) {
        _availablePropertyTypes = ModifyPropertyDialog.getAvailablePropertyTypes(_scope);
        Composite tcPage = new Composite(parent, SWT.NONE);
        tcPage.setLayout(new GridLayout(2, false));
        Label l = new Label(tcPage, SWT.NONE);
        l.setText("Contained type");
        _cmbContainedType = new Combo(tcPage, SWT.DROP_DOWN | SWT.READ_ONLY);
        _cmbContainedType.setItems(_availablePropertyTypes);
        GridData ctgd = new GridData(GridData.GRAB_HORIZONTAL);
        ctgd.grabExcessHorizontalSpace = true;
        ctgd.horizontalAlignment = GridData.HORIZONTAL_ALIGN_FILL;
        _cmbContainedType.setLayoutData(ctgd);

        return tcPage;
    }

    /**
     * The type is built before super.okPressed, which closes the dialog and disposes the widgets
     * that createNewType reads.
     */
    protected void okPressed() {
        createNewType();
        super.okPressed();
    }

    private void createNewType() {
        //create a new type and put it in _newPropertyType
        switch (_currentSelection) {
        case INT:
            _newPropertyType = new IntType(_txtName.getText());
            break;
        case FLOAT:
            _newPropertyType = new FloatType(_txtName.getText());
            break;
        case STRING:
            _newPropertyType = new StringType(_txtName.getText());
            break;
        case BOOL:
            _newPropertyType = new BooleanType(_txtName.getText());
            break;
        case ENUM: {
            _newPropertyType = new EnumType(_txtName.getText());
            // Only commas split the text, so "red, green" gives "red" and " green" with its space
            // kept, while an empty entry as in "a,,b" yields no value.
            StringTokenizer tokens = new StringTokenizer(_txtEnumValues.getText(), ",");
            while (tokens.hasMoreTokens()) {
                ((EnumType) _newPropertyType).addValue((String) tokens.nextToken());
            }
            break;
        }
        case RECORD: {
            _newPropertyType = new RecordType(_txtName.getText());
            // Reads rows until getElementAt returns null; with two fields the rows are indexes 0,
            // 1 and the blank row at 2, and index 3 ends the loop.
            int index = 0;
            while (_recordFields.getElementAt(index) != null) {
                AcmeRecordField f = (AcmeRecordField) _recordFields.getElementAt(index++);
                // Rows without a name or a type are skipped; the blank row's type is null, so it
                // never becomes a field. The placeholder's own field objects are passed to
                // addField.
                if (f.getName() != null && f.getType() != null)
                    ((RecordType) _newPropertyType).addField(f);
            }
            break;
        }
        case SEQ:
            _newPropertyType = new SequenceType(_txtName.getText());
            ((SequenceType) _newPropertyType).setSequenceType(ModifyPropertyDialog.getPropertyType(_cmbContainedType
                    .getText(), _scope));
            break;
        case SET:
            _newPropertyType = new SetType(_txtName.getText());
            ((SetType) _newPropertyType).setSetType(ModifyPropertyDialog.getPropertyType(_cmbContainedType.getText(),
                    _scope));
            break;
        }

    }

    //Needed to define the proper behavior for the table editors for Records.
    private class RecordCellModifier implements ICellModifier {

        public RecordCellModifier() {
        }

        /**
         * Every cell is editable, the blank row included, which is how new fields are entered.
         */
        public boolean canModify(Object element, String property) {
            return true;
        }

        /**
         * Returns a String for the text editor and an Integer index into _availablePropertyTypes
         * for the combo editor; with the types "int" and "float", a field typed float gives 1, and
         * a field with no type gives -1.
         */
        public Object getValue(Object element, String property) {
            Object value = "";
            if (element instanceof AcmeRecordField) {
                AcmeRecordField f = (AcmeRecordField) element;
                if (property.equals(REC_PROPERTIES[0])) {
                    return f.getName();
                }
                if (property.equals(REC_PROPERTIES[1])) {
                    boolean foundType = false;
                    int index = 0;
                    if (f.getType() == null)
                        index = -1;
                    else
                        while (index < _availablePropertyTypes.length && !foundType) {
                            if (_availablePropertyTypes[index].equals(f.getType().getTypeName())) {
                                foundType = true;
                            } else
                                index++;
                        }
                    value = new Integer(index);
                }
            } else {
                if (property.equals(REC_PROPERTIES[0]))
                    value = "";
                else if (property.equals(REC_PROPERTIES[1]))
                    value = new Integer(-1);
            }
            return value;

        }

        /**
         * The viewer passes the TableItem, so the field is taken from the item's data.
         */
        public void modify(Object element, String property, Object value) {

            if (element instanceof TableItem) {
                TableItem item = (TableItem) element;
                AcmeRecordField f = (AcmeRecordField) item.getData();

                if (property.equals(REC_PROPERTIES[0])) {
                    // An empty name with no type marks the blank row, which getElements builds
                    // anew on every refresh, so a new field is added rather than the row object
                    // being kept.
                    if (f.getName().equals("") && f.getType() == null) {
                        AcmeRecordField newF = new AcmeRecordField((String) value, null, null);
                        _recordPlaceholder.addField(newF);
                    } else
                        try {
                            // The field is taken out under its old name and added again after
                            // renaming; if setName throws, the catch adds the field back so it is
                            // not lost.
                            _recordPlaceholder.removeField(f.getName());
                            f.setName((String) value);
                            _recordPlaceholder.addField(f);
                        } catch (AcmeIllegalNameException e) {
                            e.printStackTrace();
                            _recordPlaceholder.addField(f);
                        }
                } else if (property.equals(REC_PROPERTIES[1])) {
                    // -1 means nothing was picked in the combo, which leaves the type null.
                    int index = ((Integer) value).intValue();
                    AcmePropertyType type = null;
                    if (index != -1) {
                        //Determine property type
                        String val = _availablePropertyTypes[((Integer) value).intValue()];
                        type = ModifyPropertyDialog.getPropertyType(val, _scope);
                    }
                    // Picking a type on the blank row adds an unnamed field with that type.
                    if (f.getName().equals("") && f.getType() == null) {
                        AcmeRecordField newF = new AcmeRecordField("", type, null);
                        _recordPlaceholder.addField(newF);
                        _recordFields.refresh(true);
                    } else
                        f.setType(type);
                }
                // Any edited row left with an empty name and no type is removed from the
                // placeholder, so clearing a field deletes it.
                if (f.getName().equals("") && f.getType() == null)
                    _recordPlaceholder.removeField(f);
            }
            // Refreshing rebuilds the rows through getElements, which also creates a fresh blank
            // row.
            _recordFields.refresh(true);
        }

    }

    private final static Object[] emptyElements = new Object[0];

    private class RecordFieldContentProvider implements IStructuredContentProvider {
        RecordFieldContentProvider() {
        }

        /**
         * The array holds one slot more than there are fields, so two fields give three rows, the
         * last a new blank AcmeRecordField.
         */
        public Object[] getElements(Object inputElement) {
            Object[] elements = emptyElements;
            RecordType rt = (RecordType) inputElement;
            AcmeEnumeration fields = rt.getFields();
            elements = new Object[fields.getSize() + 1];
            int index = 0;
            while (fields.moreItems()) {
                elements[index++] = fields.getNextItem();
            }
            //Trailing blank row for entering a new field
            elements[index] = new AcmeRecordField("", null, null);
            return elements;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * Shows prompt text in the blank cells so the user sees where to type.
     */
    private static class RecordFieldLabelProvider extends LabelProvider implements ITableLabelProvider {

        final NewPropertyTypeDialog dialog;

        RecordFieldLabelProvider(NewPropertyTypeDialog dialog) {
            this.dialog = dialog;
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            //Decide what goes in each column
            if (columnIndex == 0) { //field name
                String name = ((AcmeRecordField) element).getName();
                // An empty name is shown as a prompt instead of a blank cell.
                if (name.equals("")) { //There is no name here
                    return "<Enter field name>";
                }
                return ((AcmeRecordField) element).getName();
            } else if (columnIndex == 1) { //field type
                AcmePropertyType t = ((AcmeRecordField) element).getType();
                // A field without a type is shown with a prompt in the type column.
                if (t != null) {
                    return t.getTypeName();
                }
                return "<Enter field type>";

            }
            // The table has only two columns, so any other index gets empty text.
            return "";
        }

    }

}
