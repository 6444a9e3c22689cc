/*
 * A small stand-in for the Eclipse 2.x update-UI forms package
 * (org.eclipse.update.ui.forms.internal), which no registry serves. It holds only the
 * members the ValriLor style page calls (StyleForm, AcmeStyleEditor, AcmeStyleFormSection,
 * StyleFormSection) and hands the widgets on to org.eclipse.ui.forms 3.3.
 */
package org.eclipse.update.ui.forms.internal;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates the flat form widgets of a section form. The 3.3 {@link FormToolkit} already offers
 * the calls the style page makes (<code>createComposite</code>, <code>createLabel</code>,
 * <code>paintBordersFor</code>), so this factory is that toolkit under its old name.
 */
public class FormWidgetFactory extends FormToolkit {

    /**
     * Creates a factory whose colours belong to the given display; dispose it with the form.
     */
    public FormWidgetFactory(Display display) {
        super(display);
    }
}
