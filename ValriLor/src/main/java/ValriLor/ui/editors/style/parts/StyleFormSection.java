package ValriLor.ui.editors.style.parts;

import ValriLor.ui.editors.AcmeStyleEditor;

import org.eclipse.update.ui.forms.internal.FormSection;

/**
 * A section of the style page's form. It belongs to one style editor, whose family it shows.
 */
public abstract class StyleFormSection extends FormSection {

    /** The style editor whose form holds this section. */
    protected final AcmeStyleEditor _styleEditorPage;

    /**
     * The editor is kept as given and is fixed for the life of the section, since the field is
     * final.
     */
    public StyleFormSection(AcmeStyleEditor page) {
        _styleEditorPage = page;
    }
}
