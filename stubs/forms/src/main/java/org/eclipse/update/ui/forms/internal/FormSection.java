/*
 * A small stand-in for the Eclipse 2.x update-UI forms package
 * (org.eclipse.update.ui.forms.internal), which no registry serves. It holds only the
 * members the ValriLor style page calls (StyleForm, AcmeStyleEditor, AcmeStyleFormSection,
 * StyleFormSection) and hands the widgets on to org.eclipse.ui.forms 3.3.
 */
package org.eclipse.update.ui.forms.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A titled part of a section form, drawn as a 3.3 {@link Section}. Subclasses fill it in
 * {@link #createClient(Composite, FormWidgetFactory)}.
 */
public abstract class FormSection {

    private String _headerText = "";
    private boolean _collapsable = false;
    private Section _section = null;

    /**
     * Sets the title shown in the section's title bar.
     */
    public void setHeaderText(String text) {
        _headerText = (text == null) ? "" : text;
        if (_section != null && !_section.isDisposed()) {
            _section.setText(_headerText);
        }
    }

    /**
     * A collapsable section gets a twistie in its title bar and starts expanded. Takes effect
     * when the control is created.
     */
    public void setCollapsable(boolean collapsable) {
        _collapsable = collapsable;
    }

    /**
     * Creates the section widget under the parent, with the subclass's client inside it.
     *
     * @return the section widget
     */
    public final Control createControl(Composite parent, FormWidgetFactory factory) {
        int style = Section.TITLE_BAR;
        if (_collapsable) {
            style |= Section.TWISTIE | Section.EXPANDED;
        }
        _section = factory.createSection(parent, style);
        _section.setText(_headerText);
        Composite client = createClient(_section, factory);
        _section.setClient(client);
        // A table measures its rows only once it is shown: the first paint lays the section out again.
        _section.addListener(SWT.Paint, new Listener() {
            public void handleEvent(Event e) {
                _section.removeListener(SWT.Paint, this);
                reflow();
            }
        });
        if (_collapsable) {
            // Opening or closing a section changes the height of the whole form.
            _section.addExpansionListener(new ExpansionAdapter() {
                public void expansionStateChanged(ExpansionEvent e) {
                    reflow();
                }
            });
        }
        return _section;
    }

    /**
     * Creates the content of the section; its parent is the section widget.
     */
    public abstract Composite createClient(Composite parent, FormWidgetFactory factory);

    /**
     * Lays the section out again after its content changed, and recomputes the scroll area
     * of the form that holds it. Does nothing before the control exists.
     */
    public void reflow() {
        if (_section == null || _section.isDisposed()) {
            return;
        }
        _section.layout(true, true);
        for (Composite c = _section.getParent(); c != null; c = c.getParent()) {
            if (c instanceof ScrolledForm) {
                ((ScrolledForm)c).reflow(true);
                return;
            }
            c.layout(true);
        }
    }
}
