/*
 * Shows a JFace dialog with a warning icon beside a message passed to the constructor, laid out on
 * one row of a two-column grid. The element type given to the constructor is kept in a field.
 */
package ValriLor.ui.views.parts;

import ValriLor.util.ImageManager;

import peltaZa.elements.AcmeElementType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * This dialog box shows a warning icon next to a message.
 * 
 * 
 */
public class ModifyStyleDialog extends Dialog {

    // The control that we are dialoging into
    private Composite _parent;
    
    private Text _descText;
    
    private String _msg;
    
    private AcmeElementType _elementType;
    
    /**
     * The message is only read later, when the dialog area is built on open, so it must be
     * supplied here.
     */
    public ModifyStyleDialog(Shell parentShell, AcmeElementType elementType, String msg) {
        super(parentShell);
        _elementType = elementType;
        _msg = msg;                
    }
    
    public String getDescription() {
        return _descText.getText();
    }
    
    public void setDescription(String desc) {
    	_descText.setText(desc);
    }
    
    // Create contents of the dialog area
    protected Control createDialogArea(Composite parent) {
        // Builds on the composite the base Dialog creates, so the standard dialog margins apply.
        _parent = (Composite)super.createDialogArea(parent);
        _parent.setSize(500, 500);
        
        // We'll have 2 columns
        final GridLayout gl = new GridLayout(2, false);
        // Two columns put the icon in the first cell and the message in the second.
        _parent.setLayout(gl);
        
        Label imgLabel = new Label(_parent,SWT.LEFT);
        imgLabel.setImage(ImageManager.getIcon("ID_WARNING")); //$NON-NLS-1$
        imgLabel.setLayoutData(new GridData());
        
        // The Message
        Label msgLabel = new Label(_parent,SWT.LEFT);
        // SWT labels reject null text, so a null message makes this call throw.
        msgLabel.setText(_msg);
        msgLabel.setLayoutData(new GridData());        

        return _parent;
    }

    // Create the button bar
    protected Control createButtonBar(Composite parent) {
        // Delegates unchanged, so the base dialog's OK and Cancel buttons are kept.
        Control buttonBar = super.createButtonBar(parent);
        
        return buttonBar;
    }
    

}
