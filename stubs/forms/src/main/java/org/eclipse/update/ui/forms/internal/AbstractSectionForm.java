/*
 * A small stand-in for the Eclipse 2.x update-UI forms package
 * (org.eclipse.update.ui.forms.internal), which no registry serves. It holds only the
 * members the ValriLor style page calls (StyleForm, AcmeStyleEditor, AcmeStyleFormSection,
 * StyleFormSection) and hands the widgets on to org.eclipse.ui.forms 3.3.
 */
package org.eclipse.update.ui.forms.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A form with a heading (text and image) made of registered {@link FormSection}s. Subclasses
 * create the widgets in {@link #createControl(Composite)}.
 */
public abstract class AbstractSectionForm {

    /** Set by the subclass when it creates the control; null before. */
    protected FormWidgetFactory _factory = null;

    private String _headingText = "";
    private Image _headingImage = null;
    private List _sections = new ArrayList();

    /**
     * Creates the form's widgets under the parent.
     */
    public abstract Control createControl(Composite parent);

    /**
     * The form's top control, or null before {@link #createControl(Composite)}.
     */
    public abstract Control getControl();

    /**
     * Shows the current heading text and image on the control, if it exists.
     */
    protected abstract void updateHeading();

    /**
     * The widget factory of this form, or null before {@link #createControl(Composite)}.
     */
    public FormWidgetFactory getFactory() {
        return _factory;
    }

    public void setHeadingText(String text) {
        _headingText = (text == null) ? "" : text;
        updateHeading();
    }

    public String getHeadingText() {
        return _headingText;
    }

    public void setHeadingImage(Image image) {
        _headingImage = image;
        updateHeading();
    }

    public Image getHeadingImage() {
        return _headingImage;
    }

    /**
     * Adds a section to those that {@link #reflow()} lays out again.
     */
    public void registerSection(FormSection section) {
        if (!_sections.contains(section)) {
            _sections.add(section);
        }
    }

    /**
     * Lays every registered section out again.
     */
    public void reflow() {
        for (Iterator i = _sections.iterator(); i.hasNext(); ) {
            ((FormSection)i.next()).reflow();
        }
    }
}
