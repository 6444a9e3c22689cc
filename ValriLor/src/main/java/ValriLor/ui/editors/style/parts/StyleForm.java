/*
 * A scrollable form for the style editor page that stacks six collapsible sections in one column:
 * Family, Component, Connector, Port, Role and Property. Only the last five are kept in fields and
 * registered with the form. Their getters hand out each section's style list so the editor can
 * reach the tables. Those getters and reflow rely on createFormClient having run first, because
 * the section fields stay null until then. The mouse and focus handlers do nothing beyond logging
 * focus changes.
 */
package ValriLor.ui.editors.style.parts;

import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.util.Debug;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.update.ui.forms.internal.FormWidgetFactory;
import org.eclipse.update.ui.forms.internal.ScrollableSectionForm;

public class StyleForm extends ScrollableSectionForm implements MouseListener {

    private AcmeStyleFormSection compSection = null;
    private AcmeStyleFormSection connSection = null;
    private AcmeStyleFormSection portSection = null;
    private AcmeStyleFormSection roleSection = null;
    private AcmeStyleFormSection propSection = null;

	private AcmeStyleEditor page;

    public StyleForm(AcmeStyleEditor page) {
    	this.page = page;
        setVerticalFit(true);
        setScrollable(true);
    }

    protected void createFormClient(Composite parent) {
        // A single grid column, so every section is stacked vertically inside the one child
        // composite.
        GridLayout layout= new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 10;
        layout.horizontalSpacing= 15;
        parent.setLayout(layout);
        
        FormWidgetFactory factory = getFactory();

        // left column
        Composite leftColumn = getFactory().createComposite(parent);
        // FILL_BOTH lets that composite take all of the space the form gives it.
        GridData gd = new GridData(GridData.FILL_BOTH);
        leftColumn.setLayoutData(gd);
        GridLayout leftLayout = new GridLayout();
        leftLayout.verticalSpacing = 10;
        leftLayout.marginWidth = 0;
        leftColumn.setLayout(leftLayout);

		// sections

        AcmeStyleFormSection familySection = new AcmeStyleFormSection(page, "Family");
        // Unlike the five sections that follow, the Family section is local only: it is never
        // registered, has no getter and is skipped by reflow.
        familySection.setCollapsable(true);
        Control control = familySection.createControl(leftColumn, factory);
        // Each section fills the width but stays aligned to the top of its cell, so expanding or
        // collapsing one does not stretch the others.
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        control.setLayoutData(gd);

        compSection = new AcmeStyleFormSection(page, "Component");
        compSection.setCollapsable(true);
        control = compSection.createControl(leftColumn, factory);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        control.setLayoutData(gd);

        connSection = new AcmeStyleFormSection(page, "Connector");
        connSection.setCollapsable(true);
        control = connSection.createControl(leftColumn, factory);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        control.setLayoutData(gd);

        portSection = new AcmeStyleFormSection(page, "Port");
        portSection.setCollapsable(true);
        control = portSection.createControl(leftColumn, factory);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        control.setLayoutData(gd);

        roleSection = new AcmeStyleFormSection(page, "Role");
        roleSection.setCollapsable(true);
        control = roleSection.createControl(leftColumn, factory);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        control.setLayoutData(gd);

        propSection = new AcmeStyleFormSection(page, "Property");
        propSection.setCollapsable(true);
        control = propSection.createControl(leftColumn, factory);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        control.setLayoutData(gd);

        // Registration covers the five field-held sections, in the same order they were created.
        registerSection(compSection);
        registerSection(connSection);
        registerSection(portSection);
        registerSection(roleSection);
        registerSection(propSection);
    }

    /**
     * Ignores the model object.
     */
    public void initialize(Object modelObject) {
    }

	/**
	 * @see ScrollableSectionForm#setHeadingText(String)
	 */
	public void setHeadingText(String text) {
		// After the heading changes, the form body is laid out again and repainted so the sections
		// below sit correctly under the new header; before the form's control exists getControl is
		// null and this step is skipped.
		super.setHeadingText(text);
		
		// Ensure that the header layout is correct
		Composite control = (Composite)getControl();
		if (control != null) {
			control.layout(true);
			control.redraw();
		}
	}
	
	/**
	 * Each getter dereferences its section field, so calling it before createFormClient throws
	 * NullPointerException.
	 */
	public StyleList getCompStyleList() {
		return compSection.getStyleList();
	}
	
	public StyleList getConnStyleList() {
		return connSection.getStyleList();
	}
	
	public StyleList getPortStyleList() {
		return portSection.getStyleList();
	}
	
	public StyleList getRoleStyleList() {
		return roleSection.getStyleList();
	}
	
	public StyleList getPropertyStyleList() {
		return propSection.getStyleList();
	}

	/**
	 * Focus events are only written to the diagnostic log.
	 */
	public void focusGained(FocusEvent e) {
		Debug.diagnoseln("StyleForm.focusGained(): " +e.toString());
	}
	
	public void focusLost(FocusEvent e) {
		Debug.diagnoseln("StyleForm.focusLost(): " +e.toString());
	}

	/**
	 * Mouse events are accepted and ignored.
	 */
	public void mouseDoubleClick(MouseEvent e) {
	}
	
	public void mouseDown(MouseEvent e) {
	}
	
	public void mouseUp(MouseEvent e) {
	}

	/**
	 * Reflows the five registered sections from top to bottom; the Family section is not included.
	 */
	public void reflow() {
		compSection.reflow();
		connSection.reflow();
		portSection.reflow();
		roleSection.reflow();
		propSection.reflow();
	}
}
