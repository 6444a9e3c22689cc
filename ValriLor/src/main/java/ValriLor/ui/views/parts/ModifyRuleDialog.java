package ValriLor.ui.views.parts;

import ValriLor.ui.editors.text.TextRegionManager;
import ValriLor.util.DesignRuleHolder;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.designRules.AcmeResolutionException;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.designRules.DesignRule;
import peltaZa.elements.AcmeElement;
import peltaZa.errorManagement.AcmeError;
import peltaZa.typeManagement.AcmeTypeManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 
 * This dialog box provides a single input for Acme's Design Rules.
 * 
 * @see DesignRuleHolder
 * 
 */
public class ModifyRuleDialog extends Dialog implements ISelectionChangedListener {
	
	// Whether the rule should be evaluated incrementally
	private Button				_btnEvaluateRule;
	/**
	 * Cleared by disableEditing. It decides whether the rule text is editable and whether edits
	 * disable OK.
	 */
	private boolean				_canModifyRule	= true;
	private DesignRuleHolder	_designRule;

	private AcmeElement			_element;
	private Text				_errMsg;

	// In addition to our validation text, we need a place to display parse
	// errors
	private AcmeErrorTree		_errorText;

	// Labels for the rule
	private Text				_label;
	// The control that we are dialoging into
	private Composite			_parent;
	
	// This is the button that will parse and typecheck our rule text.
	// It is disabled while a design analysis is selected.
	private Button				_parseRuleButton;

	private TextRegionManager	_regionManager;

	// This is where we enter our rule text
	DesignRuleBrowser	_ruleText;
	
	/**
	 * The element becomes the scope of every rule parsed in this dialog.
	 */
	public ModifyRuleDialog(final Shell parentShell, final AcmeElement element) {
		super(parentShell);
		_element = element;
	}

	/**
	 * OK starts disabled when the rule handed in through setDesignRule already carries errors.
	 */
	protected Control createButtonBar(final Composite parent) {
		Control buttonBar = super.createButtonBar(parent);

		// The OK button is disabled while the rule being edited has errors.
		if (_designRule != null && _designRule.hasErrors()) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
		
		return buttonBar;
	}
	
	// Create contents of the dialog area
	protected Control createDialogArea(final Composite parent) {
		_parent = (Composite) super.createDialogArea(parent);
		_parent.setSize(500, 500);

		// We'll have a single column
		final GridLayout gl = new GridLayout(1, false);
		_parent.setLayout(gl);

		// The Label
		final Label ruleLabel = new Label(_parent, SWT.LEFT);
		ruleLabel.setText(Messages.getString("ModifyRuleDialog.strDesignRule"));
		ruleLabel.setLayoutData(new GridData());
		
		_ruleText = new DesignRuleBrowser(_parent); 
		
		// setDesignRule must be called before the dialog opens for an existing rule to be shown
		// and checked here.
		if (_designRule != null) {
			if (_designRule.getDesignRule()!=null) {
				setRuleText(true);
			} else {
				if (_designRule.getUnparsedText() != null) {						
					_ruleText.navigateTo(_designRule.getDesignRule());
				}
			}
		}
		
		GridData ruleData = new GridData(GridData.FILL_HORIZONTAL);
		// Try setting up a small default size
		ruleData.heightHint = 150;
		ruleData.widthHint = 500;
		_ruleText.setLayoutData(ruleData);
		
		// Editing the rule text invalidates the last parse, so disable OK
		// until the rule is parsed again.
		final ModifyListener ruleModified = new ModifyListener() {
			public void modifyText(ModifyEvent e){
				if (_canModifyRule) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
					_ruleText.setValidRegions(false);				
				}
			}
		};
		_ruleText.getTextWidget().addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {
				_ruleText.getTextWidget().addModifyListener(ruleModified);
			}

			public void focusLost(FocusEvent e) {
				_ruleText.getTextWidget().removeModifyListener(ruleModified);
			}
		});
		
		
		_ruleText.addSelectionChangedListener(this);
		
		_parseRuleButton = new Button(_parent, SWT.CENTER);
		_parseRuleButton.setText(Messages.getString("ModifyRuleDialog.strParse")); //$NON-NLS-1$
		_parseRuleButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				parseRule();
			}
		});

		GridData parseData = new GridData();
		parseData.horizontalAlignment = 64;
		_parseRuleButton.setLayoutData(parseData);

		// Now we need a simple label indicating the purpose of the next text
		// frame.
		Label errorLabel = new Label(_parent, SWT.LEFT);
		errorLabel.setText(Messages
				.getString("ModifyRuleDialog.strParseErrors")); //$NON-NLS-1$
		GridData errorData = new GridData();
		errorLabel.setLayoutData(errorData);

		_errorText = new AcmeErrorTree(_parent);
		GridData etData = new GridData(GridData.FILL_HORIZONTAL);
		etData.heightHint = 100;
		etData.widthHint = 300;
		_errorText.getTree().setLayoutData(etData);
        
        // Highlight the source of a selected error in the rule text
        _errorText.getTree().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                if (evt.item instanceof TreeItem) {
                    AcmeError e = (AcmeError)((TreeItem)evt.item).getData();
                    Object source = e.getSource();

                    _ruleText.setErrorHighlight((AcmeObject)source);
                }
            }
        });
        
        if (_designRule != null && _designRule.hasErrors()) {
            _errorText.setErrorSource(_designRule.getError());
        }       
        
        _btnEvaluateRule = new Button(_parent, SWT.CHECK);
        _btnEvaluateRule.setText(Messages.getString("ModifyRuleDialog.strEvaluateIncrementally")); //$NON-NLS-1$
        
        if (_designRule != null) {
            _btnEvaluateRule.setSelection(_designRule.shouldEvaluate());
        }
        else {
            _btnEvaluateRule.setSelection(true);
        }
        
        // The Label for the Label field ;)
        Label labelLabel = new Label(_parent, SWT.LEFT);
        labelLabel.setText(Messages.getString("ModifyRuleDialog.strRuleLabel")); //$NON-NLS-1$
        
        _label = new Text(_parent,SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        if (_designRule != null && _designRule.hasLabel()) {
            _label.setText(_designRule.getLabel());
        }
        else {
            _label.setText(""); //$NON-NLS-1$
        }
        
        GridData lData = new GridData(GridData.FILL_HORIZONTAL);
        
        lData.heightHint = 50;
        lData.widthHint = 300;
        
        _label.setLayoutData(lData);
        
        // The Label for the Error Message field
        Label errMsgLabel = new Label(_parent, SWT.NONE);
        errMsgLabel.setText(Messages.getString("ModifyRuleDialog.strRuleErrorMessage")); //$NON-NLS-1$

        _errMsg = new Text(_parent,SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        if (_designRule != null) {
            _errMsg.setText(_designRule.getErrorMessage());
        }
        else {
            _errMsg.setText(""); //$NON-NLS-1$
        }
        
        GridData emData = new GridData(GridData.FILL_HORIZONTAL);
        emData.heightHint = 50;
        emData.widthHint = 300;
        
        _errMsg.setLayoutData(emData);

        // disableEditing may run before the widgets exist, so the flag is applied again here.
        _ruleText.setEditable(_canModifyRule);

		return _parent;
	}

	/**
	 * Makes the rule text read-only.
	 */
	public void disableEditing() {
		_canModifyRule = false;
		if (_ruleText != null) {
			_ruleText.setEditable(false);
		}		
	}
	
	/**
	 * @return Returns the designRule.
	 */
	public DesignRuleHolder getDesignRule() {
		return _designRule;
	}

	/**
	 * Copies the evaluation flag, error message and label into the holder. The rule itself was
	 * already set by parseRule.
	 */
	protected void okPressed() {
        _designRule.setEvaluation(_btnEvaluateRule.getSelection());
        _designRule.setErrorMessage(_errMsg.getText());
        _designRule.setLabel(_label.getText());
        super.okPressed();
	}

	//  Handle the parsing and typechecking of the rule.
	final void parseRule() {
		String ruleToParse = _ruleText.getText();

		if (_designRule == null) {
			_designRule = new DesignRuleHolder();
		}

		_designRule.parseRule(ruleToParse);
		if ((_designRule).hasErrors()) {
			_errorText.setErrorSource((_designRule).getError());
		} else {
			DesignRule dr = _designRule.getDesignRule();

			// Make sure the rule's scope is correct before resolving
			// references.
			dr.setDesignRuleScope(_element);
			try {
				dr.resolveTypeReferences();
				dr.resolveInstanceReferences();
			} catch (AcmeResolutionException are) {
				setRuleText(false);
				AcmeVector errEnum = new AcmeVector();
				errEnum.addItem(are.getError());
				_errorText.setErrorSource(errEnum.enumerate());
				AcmeTypeManager.typecheckingErrorStack.disconnect();
				return;
			}

			// Only a successful typecheck re-enables OK and clears the error tree.
			if (dr.typecheck()) {
			    _errorText.setErrorSource(null);
				getButton(IDialogConstants.OK_ID).setEnabled(true);
				setRuleText(false); 
			} else {
				// The boolean checks didn't check out.
				setRuleText(false); 
				
				// Collect the errors from the typechecking error stack.
				AcmeVector errors = AcmeTypeManager.typecheckingErrorStack
						.getCausalErrors();

				AcmeEnumeration errEnum = errors.enumerate();

				_errorText.setErrorSource(errEnum);

				AcmeTypeManager.typecheckingErrorStack.disconnect();
			}
		}
	}

	public void selectionChanged(SelectionChangedEvent event) {
		// Events this dialog raises itself are ignored.
		if (event.getSource() == this) {
			return;
		}
		
		ISelection selection = event.getSelection();
		if (selection instanceof IStructuredSelection) {						
			Object sel = ((IStructuredSelection) selection).getFirstElement();
			// While an analysis is selected, the text is read-only and parsing is disabled.
			// Selecting the dialog's own rule (by identity) restores both, subject to
			// _canModifyRule.
			if (sel instanceof DesignAnalysis) {
				_ruleText.setEditable(false);
				_parseRuleButton.setEnabled(false);
			} else if (sel instanceof DesignRule && sel==_designRule.getDesignRule()) {				
				_ruleText.setEditable(_canModifyRule);
				_parseRuleButton.setEnabled(true);				
			}
			// The other possibilities are that the user chose an
			// error, an unparsedText node, or a parse error node.
			// In these cases, the rule text shouldn't be changed.
		}
	}

	/**
	 * @param designRule The designRule to set.
	 */
	public void setDesignRule(DesignRuleHolder designRule) {
		_designRule = designRule;
	}

	/**
	 * Shows the current design rule in the rule browser.
	 */
	protected void setRuleText(boolean navigate) {			
		// The flag is passed to the browser and says whether it should also navigate to the rule.
		_ruleText.navigateTo(_designRule.getDesignRule(), navigate);
	}

}
