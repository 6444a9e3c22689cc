/*
 * Lets a user create or edit one diagram style variant: a name, a condition made of a property, an
 * operator and a value, and the style to apply when that condition holds. Both constructors copy a
 * style into _vis, and the color buttons, line-style radios and decoration group change only that
 * copy while the dialog is open. createDialogArea builds the widgets and then calls importVariant
 * to fill them from the variant being edited or from the base style. On OK, exportVariant checks
 * the inputs and writes them, together with a fresh copy of _vis, into the variant that getVariant
 * returns.
 */
package ValriLor.ui.editors.diagram.styles;

import ValriLor.ui.editors.diagram.styles.ElementVisualization.Variant;
import ValriLor.ui.views.parts.ModifyPropertyDialog;

import peltaZa.armaniParser.ParseException;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.typeManagement.AcmeTypeManager;

import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Passes itself to ImageSelectionGroup as the previewer for decoration changes.
 */
public class EditVariantDialog extends Dialog implements ImagePreviewer {
	/**
	 * Null when a new variant is being created; exportVariant makes one on the first OK, and
	 * getVariant returns this field.
	 */
	protected Variant _variant = null;
	
	// variant name 
	protected Text _txtVariantName;
	protected String _variantName;
	
	protected Combo _lstCondition;
	protected int _condition;
	
	// property
	protected Combo _lstProperty;
	protected String _property;
	
	// value
	protected Text _txtValue;
	/**
	 * Parsed from _txtValue in exportVariant and written to the variant only when the combo text
	 * names a property of the type.
	 */
	protected AcmePropertyValue _value;
	
	// -- Style Attributes
	protected Button _btn;
	protected Button _btnOutlineColor;
	protected Color _outlineColor;

	protected Button _btnNoLine;
	protected Button _btnSolidLine;
	protected Button _btnDotLine;
	protected Button _btnDashLine;
	protected Button _btnDashDotLine;
	protected Button _btnDashDotDotLine;
	
	protected Button _btnExclusive ;
	
	/**
	 * Edits the decorations of _vis; importStyle is called on it only when an existing variant is
	 * edited.
	 */
	ImageSelectionGroup _imageSelectionGroup;
	
	protected Text _txtOutlineWidth ;
	/**
	 * Element whose properties fill the property list; the typecheck in exportVariant uses the
	 * type of the chosen property.
	 */
	AcmeElement _type ;
	
	/**
	 * Working copy of the style that every style control changes; the variant receives its own
	 * copy of it only on a successful OK.
	 */
	ElementVisualization _vis ;

	/**
	 * Starts a new variant whose style is based on a copy of basedOn, so basedOn itself stays
	 * unchanged.
	 */
	public EditVariantDialog(Shell shell, ElementVisualization basedOn, AcmeElement type) {
		super(shell);
		_type = type ;
		_vis = basedOn.copy();
	}
	
	/**
	 * Edits an existing variant; its style is copied into _vis so changes made before Cancel or a
	 * refused OK don't reach it.
	 */
	public EditVariantDialog(Shell shell, Variant variant, AcmeElement type) {
		super(shell);
		_variant = variant ;
		_type = type;
		_vis = _variant._style.copy();
	}

	@Override
	protected Control createDialogArea(Composite parent) { 
		Composite par = (Composite)super.createDialogArea(parent); 
		par.setLayout(new GridLayout(2,false)); 		
		
		// variant name 		
		Group nameGroup = new Group(par, SWT.NONE);
		nameGroup.setLayout(new GridLayout(2,false));
		GridData ngd = new GridData(GridData.GRAB_HORIZONTAL) ;
		ngd.horizontalSpan = 256 ;
		nameGroup.setLayoutData(ngd);
		
		Label nameLabel = new Label(nameGroup, SWT.NONE) ;
		nameLabel.setText("Variant name:") ;
		_txtVariantName = new Text(nameGroup, SWT.SINGLE | SWT.BORDER) ;
		
		// condition
		Group conditionGroup = new Group(par, SWT.NONE);
		conditionGroup.setText("Condition");
		GridData cgd = new GridData(GridData.GRAB_HORIZONTAL) ;
		cgd.horizontalSpan = 4;
		conditionGroup.setLayoutData(cgd);
		conditionGroup.setLayout(new GridLayout(3,false));
		
		Label propLabel = new Label(conditionGroup, SWT.NONE) ;
		propLabel.setText("Property:");
		Label conditionLabel = new Label(conditionGroup, SWT.NONE) ;
		conditionLabel.setText("Condition:") ;
		Label valueLabel = new Label(conditionGroup, SWT.NONE);
		valueLabel.setText("Value:") ;
		
		// Editable drop-down, so a name the type does not offer can be typed; exportVariant then
		// finds no AcmeProperty for it and skips the typecheck.
		_lstProperty = new Combo(conditionGroup, SWT.DROP_DOWN);
		// Read-only, so its text is either empty or one of the added OPNAMES entries, which
		// exportVariant maps back to an index with indexOf.
		_lstCondition = new Combo(conditionGroup, SWT.DROP_DOWN | SWT.READ_ONLY);		
		_txtValue = new Text(conditionGroup, SWT.BORDER);		
	 
		// style attributes
		Group variationGroup = new Group(par, SWT.NONE);
		variationGroup.setText("Variation:");
		variationGroup.setLayout(new GridLayout(2, false));
		
	    // One color dialog is shared by both color buttons; open returns null when the user
	    // cancels, and the listeners then change nothing.
	    final ColorDialog colorDialog = new ColorDialog(variationGroup.getShell());
	    
	    // fill color
	    Label fillLabel = new Label(variationGroup, SWT.NONE) ;
	    fillLabel.setText("Fill Color:") ;
	    _btn = new Button(variationGroup, SWT.PUSH);
	    _btn.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent evt) {
				 RGB rgb = colorDialog.open();
				 if (rgb == null)
					 return;
				 // The button's existing image is repainted in place when there is one, so
				 // repeated picks don't create a new image each time.
				 Image image = _btn.getImage();
				 if (image == null)
					 image = new Image(Display.getDefault(), 30, 12);
				 drawButtonImage(image, rgb);
				 _btn.setImage(image);	
				 updatePreview();
				 _vis.setFillColor(new Color(Display.getDefault(), rgb));
				 }				
			});
		
	    // outline color
	    Label outlineLabel = new Label(variationGroup, SWT.NONE) ;
	    outlineLabel.setText("Outline Color:") ;
	    _btnOutlineColor = new Button(variationGroup, SWT.PUSH);
	    _btnOutlineColor.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent evt) {
				 RGB rgb = colorDialog.open();
				 if (rgb == null)				 
					 return;
				 Image image = _btnOutlineColor.getImage();
				 if (image == null)
					 image = new Image(Display.getDefault(), 30, 12);
				 drawButtonImage(image, rgb);
				 updatePreview();				 
				 _btnOutlineColor.setImage(image);
				 _vis.setOutlineColor(new Color(Display.getDefault(), rgb));
				 }				
			});
	    
	    // outline style 
	    Label outlineStyle = new Label(variationGroup, SWT.NONE) ;
	    outlineStyle.setText("Outline Style:") ;		
		// Shared by the radio buttons; SWT also sends a selection event to the button being
		// deselected, so the getSelection check keeps only the newly chosen one, and the widget
		// data must be an Integer line style.
		SelectionAdapter buttonSelected = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				if (((Button)evt.widget).getSelection() && evt.widget.getData() instanceof Integer) {
					Integer style = (Integer)evt.widget.getData();
					_vis.setOutlineStyle(style);
					updatePreview();
				}
			}
			};
			
		Group outlineGroup = new Group(variationGroup, SWT.NONE);
		outlineGroup.setLayout(new GridLayout(2,true));			
		_btnNoLine = new Button(outlineGroup, SWT.RADIO);
		_btnNoLine.setText("No line");
		GridData nlgd = new GridData();
		nlgd.horizontalSpan = 4;
		_btnNoLine.setLayoutData(nlgd);
		_btnNoLine.addSelectionListener(buttonSelected);
		
		_btnSolidLine = EditVisualizationDialog.createLineStyleButton(outlineGroup, SWT.LINE_SOLID, buttonSelected);
		_btnDotLine = EditVisualizationDialog.createLineStyleButton(outlineGroup, SWT.LINE_DOT, buttonSelected);
		_btnDashLine = EditVisualizationDialog.createLineStyleButton(outlineGroup, SWT.LINE_DASH, buttonSelected);
		_btnDashDotLine = EditVisualizationDialog.createLineStyleButton(outlineGroup, SWT.LINE_DASHDOT, buttonSelected);
		_btnDashDotDotLine = EditVisualizationDialog.createLineStyleButton(outlineGroup, SWT.LINE_DASHDOTDOT, buttonSelected);
		
		Label imageLabel = new Label(variationGroup, SWT.NONE);
		imageLabel.setText("Decorations: ");
		// Works on the same _vis, so decorations chosen there are saved with the rest of the
		// style.
		_imageSelectionGroup = new ImageSelectionGroup(variationGroup, _vis, this);
		
		_btnExclusive  = new Button(variationGroup, SWT.CHECK);
		_btnExclusive.setText("Cannot be blended with other variants");
		GridData egd = new GridData();
		egd.horizontalSpan = 4;
		_btnExclusive .setLayoutData(egd);
		// Must run after every widget above exists, since it fills those widgets and sets their
		// selections.
		importVariant();
		return par;
	}
	
	public void updatePreview() {
		// this dialog shows no preview
	}
	
	
	/**
	 * Paints the whole image in one solid color to make a swatch; the GC and the temporary Color
	 * are disposed right away because the image keeps the drawn pixels.
	 */
	protected void drawButtonImage(Image image, RGB rgb ) {
		Color col= new Color(Display.getDefault(), rgb) ;
		GC gc = new GC(image) ;
		gc.setBackground(col);
		gc.setForeground(col);
		Rectangle bounds = image.getBounds();
		gc.fillRectangle(0, 0, bounds.width, bounds.height) ;
		gc.drawRectangle(0, 0, bounds.width, bounds.height) ;
		gc.dispose() ;
		
		col.dispose() ;
	}
	
	private void importVariant() {
		// Each property is added by name, and the AcmeProperty is stored as widget data under that
		// name so exportVariant can look it up from the combo text.
		AcmeEnumeration props = _type.getProperties();
		while (props.moreItems()) {
			AcmeProperty prop = (AcmeProperty) props.getNextItem();
			_lstProperty.add(prop.getName());			
			_lstProperty.setData(prop.getName(), prop);
		}		
		
		if (_variant!= null) {
			_txtVariantName.setText(_variant._name);
			// The name of an existing variant is shown but cannot be edited.
			_txtVariantName.setEnabled(false);
		}

		if (_variant !=null)
			_lstProperty.setText(_variant._property);
		
		Iterator iter = Variant.OPNAMES.iterator() ;
		while (iter.hasNext()) {
			String element = (String) iter.next() ;
			_lstCondition.add(element);
		}
		if (_variant != null)
			_lstCondition.setText((String) Variant.OPNAMES.get(_variant._operator));
		
		if (_variant!= null)
			_txtValue.setText(_variant._value.toString());
		
		if (_variant != null) {
			Image fillImage= new Image(Display.getDefault(), 30, 12) ;
			drawButtonImage(fillImage, _variant._style.getFillColor().getRGB());
			_btn.setImage(fillImage) ;
		
			Image  outlineImage = new Image(Display.getDefault(), 30, 12) ;
			drawButtonImage(outlineImage, _variant._style.getOutlineColor().getRGB());
			_btnOutlineColor.setImage(outlineImage);
		
			// Maps the saved line style to its radio button; 0 selects No line, and a value
			// matching no case leaves every radio unselected.
			switch (_variant._style.getOutlineStyle()) {
				case 0:
					_btnNoLine.setSelection(true);
					break;
					
				case SWT.LINE_SOLID:
					_btnSolidLine.setSelection(true);
					break;
							
				case SWT.LINE_DASH:
					_btnDashLine.setSelection(true);
					break;
								
				case SWT.LINE_DOT:
					_btnDotLine.setSelection(true);
					break;
									
				case SWT.LINE_DASHDOT:
					_btnDashDotLine.setSelection(true);
					break;
				
				case SWT.LINE_DASHDOTDOT:
					_btnDashDotDotLine.setSelection(true);
					break;
			}
		_imageSelectionGroup.importStyle();
		_btnExclusive.setSelection(_variant._exclusive);
		} 	else	{		
			// For a new variant only the color swatches are filled from the base style copy; the
			// radios, decorations and exclusive box keep their defaults.
			Image fillImage = new Image(Display.getDefault(), 30, 12) ;
			drawButtonImage(fillImage, _vis.getFillColor().getRGB());
			_btn.setImage(fillImage) ;
					
			Image  outlineImage = new Image(Display.getDefault(), 30, 12) ;
			drawButtonImage(outlineImage, _vis.getOutlineColor().getRGB());
			_btnOutlineColor.setImage(outlineImage);
		}
		
	}
	
	private boolean exportVariant() {
		boolean ok = true;
		// A new Variant is created before any check runs, so _variant is non-null from the first
		// OK onward.
		if (_variant== null)
			_variant = new ElementVisualization.Variant() ;		
		
		String name = _txtVariantName.getText();
		// Each failed check shows its own error dialog and clears ok, so one OK can report several
		// problems before returning false.
		if (name == null || name.equals("") ) {
			ok = false ;
			MessageDialog.openError(Display.getCurrent().getActiveShell(),"Error", "The variant must be given an name") ;
		}
		
		String property = _lstProperty.getText();
		// indexOf returns -1 when no condition is chosen, which is reported as an error.
		int operator = Variant.OPNAMES.indexOf(_lstCondition.getText());
		if (operator < 0) {
			ok = false ;
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "A condition must be selected") ;
		}
		boolean storeValue = false;
		try {
			// The value text is parsed even when no known property is chosen, so a parse error is
			// reported either way.
			_value = ModifyPropertyDialog.getPropertyValue(_txtValue.getText());
			AcmeProperty prop = (AcmeProperty) _lstProperty.getData(_lstProperty.getText());
			if (prop!= null) {
				// Runs only when the combo text names a property of the type; storeValue is set
				// even when the typecheck fails, but ok is then false, so nothing is written.
				if (!AcmeTypeManager.typecheckProperty(prop.getType(), _value)) {
					ok = false ;
		    		MessageDialog.openError(Display.getCurrent().getActiveShell(), "Type error", "The value does not match the type of the property.\nPlease re-enter.");		    	}
				storeValue = true;
			}
		} catch (ParseException e) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Parse Error", 
					"Could not parse the property value.\nPlease re-enter.");
			ok = false ;
		}
		// The fields are written only when every check passed, so a refused OK and then Cancel
		// leave the variant as it was.
		if (ok) {
			_variant._name = name;
			_variant._property = property;
			_variant._operator = operator;
			if (storeValue)
				_variant._value = _value;
			// The variant gets a copy, so later edits to _vis in this dialog don't change its
			// style.
			_variant._style = _vis.copy();
			_variant._exclusive = _btnExclusive.getSelection();
		}
		return ok;		
	}
	
	protected void okPressed() {
		// The dialog closes only when exportVariant returns true; otherwise it stays open so the
		// input can be corrected.
		if (exportVariant()) {
			_btn.getImage() ;
			_btnOutlineColor.getImage() ;
			_imageSelectionGroup.dispose();
			super.okPressed() ;
		}
	}

	/**
	 * @return the variant
	 */
	public Variant getVariant() {
		return _variant;
	}
	
}
