package ValriLor.ui.views.parts;

import ValriLor.ValriLorPlugin;
import ValriLor.util.Listeners;

import peltaZa.AcmeType;
import peltaZa.armaniParser.ArmaniParser;
import peltaZa.armaniParser.ParseException;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.PropertyTypeEnumFilter;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.StringType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog allows you to modify an AcmeProperty instance or create
 * a new AcmeProperty instance.
 *
 */
public class ModifyPropertyDialog extends Dialog {

    /** Indicates you want to be able to modify the property details */
    public static int MODIFY_DETAILS = 1;
    /** Indicates you want to be able to modify the property value */
    public static int MODIFY_VALUE   = 2;

	// The control that we are dialoging into
    private Composite _parent;

    // These are all the GUI elements in this dialog.
    private Text _nameText;
    private Combo _typeCombo;
    Button _assignValueButton;
    Text _valueText;
    
    private PropertyList _metaPropertyList;
    private TabFolder _folder;
    
    private AcmeProperty _propertyToModify = null;
    
    // We'll use these after okPressed.
    public String _propertyName;
    public AcmePropertyType _propertyType;
    public AcmePropertyValue _propertyValue;
    private List _metaProperties;
    
    /**
     * Maps the primitive names offered in the type combo to the library's built-in types. Any
     * other name, including "any", is resolved through the property's scope.
     */
    private static Map _primitiveTypes = new Hashtable();
	static {
        _primitiveTypes.put("string",ConstantTypes.STRING_TYPE);
        _primitiveTypes.put("int",ConstantTypes.INT_TYPE);
        _primitiveTypes.put("float",ConstantTypes.FLOAT_TYPE);
        _primitiveTypes.put("boolean",ConstantTypes.BOOLEAN_TYPE);
        _primitiveTypes.put("sequence",ConstantTypes.ANY_SEQUENCE_TYPE);
        _primitiveTypes.put("set",ConstantTypes.ANY_SET_TYPE);
        _primitiveTypes.put("record",ConstantTypes.ANY_RECORD_TYPE);
        _primitiveTypes.put("enum",ConstantTypes.EMPTY_ENUM_TYPE);  	
    }
    
    // Which parts of the property (details and/or value) may be modified.
    private int _modifyFlags = 0;
    
    /**
     * Create a new ModifyPropertyDialog.
     * @param parentShell   The Shell on which you wish this dialog to be placed
     * @param prop          The property you wish to modify
     * @param flags         Flags that indicate if you want to modify details and/or values
     */
    public ModifyPropertyDialog(Shell parentShell, AcmeProperty prop, int flags) {
        // The property must not be null: createDialogArea and okPressed read its name, type, value
        // and scope.
        super(parentShell);
        _propertyToModify = prop;
        _modifyFlags = flags;
    }

    /**
     * Stays null until okPressed has run. It is filled on every OK press, even when a parse or
     * type error keeps the dialog open.
     */
    public List getMetaProperties() {
    	return _metaProperties;
    }
    
	// Create contents of the dialog area
    protected Control createDialogArea(Composite parent) {
        _parent = (Composite)super.createDialogArea(parent);
        _parent.setSize(500, 500);
        
        // We'll have two columns
        final GridLayout gl = new GridLayout(2, false);
        _parent.setLayout(gl);
        
        // The Label
        Label nameLabel = new Label(_parent, SWT.RIGHT);
        nameLabel.setText("Name:");
        nameLabel.setLayoutData(new GridData());
        
        // The Text box
        _nameText = new Text(_parent, SWT.SINGLE | SWT.BORDER );
        _nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        _nameText.addVerifyListener(Listeners.VERIFY_ACMEID);
        
        // Okay, set the name if there is one
        if (_propertyToModify.getName() == null){
            _nameText.setText("aProp");
        }
        else {
            _nameText.setText(_propertyToModify.getName());
        }
        
        // The Label for the combo box
        Label typeLabel = new Label(_parent, SWT.RIGHT);
        typeLabel.setText("Type:");
        typeLabel.setLayoutData(new GridData());

        // The combo box
        _typeCombo = new Combo(_parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        fillTypes();
        
        // Okay, set the type, if there is one
        if (_propertyToModify.getType() == null){
            _typeCombo.setText("int");
        }
        else {
            _typeCombo.setText(_propertyToModify.getType().getTypeName());
            // An empty type name is shown through the type's toString instead.
            if (_propertyToModify.getType().getTypeName().equals("")) {
            	_typeCombo.setText(_propertyToModify.getType().toString());
            }
        }
        
        _typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // do they want to assign a value??
        _assignValueButton = new Button(_parent, SWT.CHECK);
        _assignValueButton.setText("Assign Value to Property");
        _assignValueButton.setSelection(true);
        GridData bd = new GridData();
        bd.horizontalSpan = 2;
        _assignValueButton.setLayoutData(bd);
        
        // The checkbox decides whether okPressed parses a value at all. This listener keeps the
        // value box's enabled state in step with it.
        _assignValueButton.addSelectionListener(new SelectionAdapter () {
            public void widgetSelected( SelectionEvent event ) { 
                
                if ( event.widget == _assignValueButton && _assignValueButton.getSelection() ) {
                    ModifyPropertyDialog.this._valueText.setEnabled( true );
                }
                else if ( !_assignValueButton.getSelection() ) {
                    ModifyPropertyDialog.this._valueText.setEnabled(false);
                }
            }
        });

        _folder = new TabFolder( parent, SWT.NONE );
        
        // This is the insert index for the tabs: Value goes at 0 and Meta Properties at 1.
        int i = 0;
        
		GridData gdFolder = new GridData(GridData.FILL_HORIZONTAL);
		gdFolder.horizontalSpan = 2;
		gdFolder.heightHint = 200;
		gdFolder.widthHint = 300;
        _folder.setLayoutData(gdFolder);
        _folder.setLayout(new FillLayout(SWT.VERTICAL));

        // set up Value tab
        TabItem propertyTab = new TabItem( _folder, SWT.NONE, i++ );
        propertyTab.setText("Value");

        _valueText = new Text(_folder, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        if (_propertyToModify.getValue() != null) {
            _valueText.setText(_propertyToModify.getValue().toString());
        }
        propertyTab.setControl(_valueText);

        // So, by default, if this property has a value, enable it, else, disable it
        _valueText.setEnabled(_propertyToModify.getValue() != null);
        _assignValueButton.setSelection(_propertyToModify.getValue() != null);
        
        // set up Meta Property tab
        TabItem metaPropertyTab = new TabItem( _folder, SWT.NONE, i++ );
        metaPropertyTab.setText("Meta Properties");
        _metaPropertyList = new PropertyList();
        _metaPropertyList.createControl( _folder, SWT.NONE, null );
        _metaPropertyList.setInput(_propertyToModify);
        
        metaPropertyTab.setControl( _metaPropertyList.getComposite() );


        // By default, disable everything
        _nameText.setEnabled(false);
        _typeCombo.setEnabled(false);
        _valueText.setEnabled(false);

        // Now, let's decide which things to make accessible
        if ((_modifyFlags & MODIFY_DETAILS) == MODIFY_DETAILS) {
        	_nameText.setEnabled(true);
        	_typeCombo.setEnabled(true);
        }
        
        if ((_modifyFlags & MODIFY_VALUE)   == MODIFY_VALUE) {
        	// Even with MODIFY_VALUE set, the value box starts enabled only when a value already
        	// exists. Otherwise the checkbox enables it.
        	_valueText.setEnabled(_propertyToModify.getValue() != null);
        }
        
        return _parent;
    }
    
    private void fillTypes() {
        fillComboWithPropertyTypesInScope(_typeCombo,_propertyToModify.getScope());
	}

    /**
     * Returns the nine base names first, then the names of the property types visible from the
     * scope. For example, two declared types give 9 + 2 = 11 entries. The scope must be an
     * AcmeElement, or a property whose scope is one; otherwise the cast fails.
     */
    public static String[] getAvailablePropertyTypes(Scope scope) {
        String[] baseTypes =  {"int", "float", "string", "boolean",
                "sequence", "set", "enum", "record","any"};

        AcmeElement scopingElement = null;
        if (scope instanceof AcmeProperty)
            // use the element that the property belongs to
            scopingElement = (AcmeElement)((AcmeProperty)scope).getScope();
        else
            scopingElement = (AcmeElement)scope;
        
        AcmeEnumeration types = scopingElement.getAvailableTypes().castToAcmeSetVector().
            enumerate(new PropertyTypeEnumFilter());
        
        String[] availableTypes = new String [baseTypes.length + types.getSize()];
        
        int index = 0;
        for (int i = 0; i < baseTypes.length; i ++) 
            availableTypes[index++] = baseTypes[i];
        while (types.moreItems()) 
            availableTypes[index++] = ((AcmeType)types.getNextItem()).getTypeName();

        return availableTypes;
    }

    public static void fillComboWithPropertyTypesInScope(Combo combo,Scope scope) {
        combo.setItems(getAvailablePropertyTypes(scope));
    }

    public static AcmePropertyType getPropertyType(String name, Scope scope) {
        // Primitive names never reach the scope lookup. Any other name may resolve to null.
        if (_primitiveTypes.containsKey(name)) 
            return (AcmePropertyType)_primitiveTypes.get(name);
        else {
            return (AcmePropertyType)scope.lookupName(name,true);
            // might return a null type if it cannot be resolved
        }
    }

    /**
     * The parser is used through static state. It is constructed once on the first call and then
     * re-initialised with a new stream for every value. getBytes uses the platform default
     * charset.
     */
    public static AcmePropertyValue getPropertyValue(String valueToParse) throws ParseException {
        AcmePropertyValue propertyValue = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(valueToParse.getBytes());

        if (!ArmaniParser.parserConstructed())
            new ArmaniParser(bis);

        ArmaniParser.ReInit(bis);
        propertyValue = ArmaniParser.PropertyValueDeclaration();
        return propertyValue;
    }

    protected void okPressed() {
        boolean okToCloseDialog = true;
        
        _propertyName  = _nameText.getText();
        _propertyType  = getPropertyType(_typeCombo.getText(),_propertyToModify.getScope());
        _propertyValue = null;
		
        // The name and type are always taken, but the value is parsed only while the checkbox is
        // set.
        if ( _assignValueButton.getSelection() ) {
            try {
                String valueToParse = _valueText.getText();
                // String values are wrapped in quotes so the raw text parses as a string literal:
                // hello becomes "hello".
                if (_propertyType instanceof StringType) { // surround with quotes
                    valueToParse = new StringBuffer("\"").append(valueToParse).append("\"").toString();
                }
                _propertyValue = getPropertyValue(valueToParse);
                
                // Typecheck
	                boolean checksOK = AcmeTypeManager.typecheckProperty(_propertyType,_propertyValue);
	                // A type mismatch or a parse error shows a message and leaves the dialog open.
	                if (!checksOK) {
	                    Shell shell = ValriLorPlugin.getDefault().
	                        getWorkbench().getActiveWorkbenchWindow().getShell();
	                    MessageDialog.openError(shell,"Type error","Value does not satisfy selected type");
	                    okToCloseDialog = false;
	                }
            } catch (ParseException pe) {
                Shell shell = ValriLorPlugin.getDefault().
                    getWorkbench().getActiveWorkbenchWindow().getShell();
                MessageDialog.openError(shell,"Parse error","Unable to parse the value.");
                okToCloseDialog = false;
            }
        }
        
        // Collect the meta properties from the list
        _metaProperties = new Vector();
        int index = 0;
        // The viewer is read by index until getElementAt returns null. This collects the meta
        // properties in display order.
        while (_metaPropertyList.getViewer().getElementAt(index) != null) {
            _metaProperties.add(_metaPropertyList.getViewer().getElementAt(index++));
        }
        
        // Everything passes, close it.
        if (okToCloseDialog)
        	super.okPressed();
    }
}
