/*
 * Modal JFace dialog for editing an element's description in a multi-line text box. The box starts
 * with the element's name, and OK stays disabled until the text is first modified. Each
 * modification copies the text into _description, so getDescription still answers after the dialog
 * has closed and its widgets are disposed.
 */
package ValriLor.ui.views.parts;

import peltaZa.elements.AcmeElement;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ModifyDescriptionDialog extends Dialog
{
	private Composite _parent;
    private Text _descText;
    private AcmeElement _element;
    private String _description;
    
    public ModifyDescriptionDialog(Shell parentShell, AcmeElement element)
    {
        super(parentShell);
        _element = element;
    }

    /**
     * This reads the live text widget while it exists, and the last edited text after it is disposed.
     */
    public String getDescription()
    {
        // If the text was never modified, the cached value is still null after disposal. Before
        // createDialogArea runs, _descText is null.
        return _descText.isDisposed() ? _description : _descText.getText();
    }

    /**
     * Needs the widget built in createDialogArea; SWT sends a modify event for setText, so this
     * also enables OK.
     */
    public void setDescription(String desc)
    {
        _descText.setText(desc);
    }

    protected Control createDialogArea(Composite parent)
    {
        _parent = (Composite) super.createDialogArea(parent);
        // set dialog size
        _parent.setSize(500, 500);
        GridLayout gl = new GridLayout(2,false);
        _parent.setLayout(gl);        

        Label ruleLabel = new Label(_parent, SWT.LEFT);
        ruleLabel.setText("Description:");
        ruleLabel.setLayoutData(new GridData());
        
        _descText = new Text(_parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        // Filled before the modify listener is attached, so the initial text neither enables OK
        // nor calls getButton before the button bar exists.
        _descText.setText(_element.getName());

        GridData ruleData = new GridData(GridData.FILL_HORIZONTAL);
        ruleData.horizontalSpan = 2;
        ruleData.heightHint = 100;
        ruleData.widthHint = 300;
        _descText.setLayoutData(ruleData);    
                
        _descText.addModifyListener(new ModifyListener(){
		    public void modifyText(ModifyEvent e)
		    {
				_description = _descText.getText();
				ModifyDescriptionDialog.this.getButton(ModifyDescriptionDialog.OK).setEnabled(true);
		    }
		});

        return _parent;
    }
    
    protected Control createButtonBar(Composite parent)
    {
        Control buttonBar = super.createButtonBar(parent);
        // Runs after createDialogArea, so OK is disabled until the first edit.
        getButton(ModifyDescriptionDialog.OK).setEnabled(false);
        return buttonBar;
    }

}
