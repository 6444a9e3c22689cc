package ValriLor.ui.editors;

import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.ASEditorInput;
import ValriLor.util.Debug;

import peltaZa.elements.AcmeFamily;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The "Family - name" page of a MultiPageAcmeEditor. It holds the family's pages of its own:
 * "Style" (AcmeStyleEditor) and "Analysis" (DesignAnalysisEditor). Its input is the family's
 * ASEditorInput, which both pages share.
 */
public class MultiPageAcmeStyleEditor extends MultiPageEditorPart {

    private MultiPageAcmeEditor _parentEditor;
    private AcmeFamily _acmeFamily = null;
    private AcmeStyleEditor _styleEditor = null;
    private DesignAnalysisEditor _analysisEditor = null;

    public MultiPageAcmeStyleEditor(MultiPageAcmeEditor parent) {
        _parentEditor = parent;
    }

    /**
     * The input must be the family's ASEditorInput.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Checked before super.init so that a wrong input fails before the site is bound, and the
        // cast below cannot throw.
        if (!(input instanceof ASEditorInput)) {
            throw new PartInitException("MultiPageAcmeStyleEditor needs a family's ASEditorInput, not " + input);
        }
        super.init(site, input);
        _acmeFamily = (AcmeFamily)((ASEditorInput)input).getElement();
        setPartName(_acmeFamily.getName());
    }

    protected void createPages() {
        try {
            _styleEditor = new AcmeStyleEditor(this);
            setPageText(addPage(_styleEditor, getEditorInput()), "Style");
            _analysisEditor = new DesignAnalysisEditor();
            setPageText(addPage(_analysisEditor, getEditorInput()), "Analysis");
        }
        catch (PartInitException e) {
            // A failure is only logged, so the editor may open with fewer pages, and a page field
            // may be set without its page being added.
            Debug.errorln(e);
        }
    }

    /**
     * Nested pages get no contributor from their site, so the page switch is passed to the
     * contributor of the enclosing editor, which hands it on to the style page contributors.
     * This happens only while this family page is the one shown.
     */
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        IEditorActionBarContributor contributor = _parentEditor.getEditorSite().getActionBarContributor();
        // The contributor is shared by the enclosing editor, so it is switched only while this
        // family page is the enclosing editor's active page; a family page that is not shown never
        // takes it over.
        if (contributor instanceof MultiPageEditorActionBarContributor && _parentEditor.getActiveEditor() == this) {
            ((MultiPageEditorActionBarContributor)contributor).setActivePage(this);
        }
    }

    public AcmeFamily getAcmeFamily() {
        return _acmeFamily;
    }

    /**
     * Families of imported designs are shown read-only: the style page then drops its actions
     * and its lists refuse edits.
     */
    public void setEditable(boolean canEdit) {
        // Before createPages the style page does not exist yet, so the call is dropped.
        if (_styleEditor != null) {
            _styleEditor.setEditable(canEdit);
        }
    }

    /**
     * The selection of the page shown; the family itself when that page provides none.
     */
    public ISelection getSelection() {
        IEditorPart active = getActiveEditor();
        // There is no active editor while no page has been added.
        ISelectionProvider provider = (active == null) ? null : active.getSite().getSelectionProvider();
        if (provider != null) {
            return provider.getSelection();
        }
        return (_acmeFamily == null) ? StructuredSelection.EMPTY : new StructuredSelection(_acmeFamily);
    }

    /**
     * The outline and the element view page are those of the enclosing editor. Other adapters
     * come from this part, then from the page shown (the style page gives the design's command
     * stack).
     */
    public Object getAdapter(Class adapter) {
        // These two are always answered by the enclosing editor, so every family page shares the
        // same outline and element view page.
        if (adapter == IContentOutlinePage.class || adapter == IElementViewPage.class) {
            return _parentEditor.getAdapter(adapter);
        }
        Object adapted = super.getAdapter(adapter);
        // This part is asked first, so the page shown only fills in adapters this part lacks.
        if (adapted == null && getActiveEditor() != null) {
            adapted = getActiveEditor().getAdapter(adapter);
        }
        return adapted;
    }

    /**
     * The design file is saved by the enclosing editor.
     */
    public void doSave(IProgressMonitor monitor) {
        _parentEditor.doSave(monitor);
    }

    public void doSaveAs() {
        _parentEditor.doSaveAs();
    }

    public boolean isSaveAsAllowed() {
        return _parentEditor.isSaveAsAllowed();
    }

    /**
     * Dirty state comes from the enclosing editor, which saves the whole design file at once.
     */
    public boolean isDirty() {
        return _parentEditor.isDirty();
    }
}
