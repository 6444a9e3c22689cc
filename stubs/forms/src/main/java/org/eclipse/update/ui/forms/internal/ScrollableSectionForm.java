/*
 * A small stand-in for the Eclipse 2.x update-UI forms package
 * (org.eclipse.update.ui.forms.internal), which no registry serves. It holds only the
 * members the ValriLor style page calls (StyleForm, AcmeStyleEditor, AcmeStyleFormSection,
 * StyleFormSection) and hands the widgets on to org.eclipse.ui.forms 3.3.
 */
package org.eclipse.update.ui.forms.internal;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A section form drawn as a 3.3 {@link ScrolledForm}: the heading is the form's title and
 * subclasses fill the form body in {@link #createFormClient(Composite)}.
 */
public abstract class ScrollableSectionForm extends AbstractSectionForm {

    private ScrolledForm _form = null;
    private boolean _verticalFit = false;
    private boolean _scrollable = true;

    /**
     * With vertical fit the body is stretched to at least the height of the visible area, and
     * laid out to the width of the visible area (its sections with it): the form then scrolls
     * vertically only. (A GTK table asks for the width it has, so a form laid out to what its
     * content asks for would grow on every reflow.)
     */
    public void setVerticalFit(boolean verticalFit) {
        _verticalFit = verticalFit;
        if (_form != null && !_form.isDisposed()) {
            _form.setExpandVertical(verticalFit);
        }
    }

    /**
     * Whether the form gets scroll bars; takes effect when the control is created.
     */
    public void setScrollable(boolean scrollable) {
        _scrollable = scrollable;
    }

    /**
     * Fills the body of the form; its layout is up to the subclass.
     */
    protected abstract void createFormClient(Composite parent);

    /**
     * Creates the scrolled form, its heading and its body. The widget factory lives as long as
     * the form control.
     */
    public Control createControl(Composite parent) {
        _factory = new FormWidgetFactory(parent.getDisplay());
        _form = new ScrolledForm(parent, _scrollable ? SWT.H_SCROLL | SWT.V_SCROLL : SWT.NONE) {
            public void setMinSize(int width, int height) {
                super.setMinSize(_verticalFit ? 0 : width, height);
            }
        };
        _form.setExpandHorizontal(true);
        _form.setExpandVertical(_verticalFit);
        _factory.adapt(_form);
        _form.setFont(JFaceResources.getHeaderFont());
        _form.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                _factory.dispose();
            }
        });
        updateHeading();
        createFormClient(_form.getBody());
        return _form;
    }

    public Control getControl() {
        return _form;
    }

    protected void updateHeading() {
        if (_form != null && !_form.isDisposed()) {
            _form.setText(getHeadingText());
            _form.setImage(getHeadingImage());
        }
    }

    /**
     * Recomputes the size of the scrolled content, which shows or hides the scroll bars.
     */
    public void updateScrollBars() {
        if (_form != null && !_form.isDisposed()) {
            _form.reflow(true);
        }
    }
}
