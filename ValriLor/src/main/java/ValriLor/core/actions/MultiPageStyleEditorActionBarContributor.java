/*
 * Switches the tool bar of the style editor page between style and analysis buttons. The style and
 * analysis contributors each add their buttons through a SubToolBarManager, built in
 * contributeToToolBar from the tool bar the outer contributor passes in. setActivePage shows the
 * tool bar for the page and passes the page's editor to the matching contributor.
 */
package ValriLor.core.actions;

import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.ui.editors.DesignAnalysisEditor;
import ValriLor.ui.editors.DiagramEditor;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.SubToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class MultiPageStyleEditorActionBarContributor extends
		MultiPageEditorActionBarContributor {

    public void setActiveEditor(IEditorPart targetEditor) {
        super.setActiveEditor(targetEditor);
    }

    /**
     * Arguments are in the order style, diagram, analysis; this class adds no buttons to the
     * diagram sub tool bar.
     */
    private void configureToolBars(boolean sVis, boolean dVis, boolean aVis) {
        if (_styleTBM != null)
            _styleTBM.setVisible(sVis);
        if (_diagramTBM != null)
            _diagramTBM.setVisible(dVis);
        if (_analysisTBM != null)
            _analysisTBM.setVisible(aVis);
    }

    DiagramActionBarContributor diagramActions;
    /**
     * Package visible, because MultiPageActionBarContributor clears its active editor when another
     * page is shown.
     */
    StyleEditorActionBarContributor styleActions = new StyleEditorActionBarContributor();
    DesignAnalysisActionBarContributor analysisActions = new DesignAnalysisActionBarContributor();
    private SubToolBarManager _styleTBM;
    private SubToolBarManager _diagramTBM;
    private SubToolBarManager _analysisTBM;

    /**
     * A diagram page only hides the style and analysis tool bars; no contributor is handed an
     * editor.
     */
    public void setActivePage(IEditorPart ae) {
        if (ae instanceof DiagramEditor) {
            configureToolBars(false, true, false);
        } else if (ae instanceof AcmeStyleEditor) {
            configureToolBars(true, false, false);
            styleActions.setActiveEditor(ae);
        } else if (ae instanceof DesignAnalysisEditor) {
            configureToolBars(false, false, true);
            analysisActions.setActiveEditor(ae);
        }

        // Null until init has run.
        if (getActionBars() != null)
            getActionBars().updateActionBars();
    }

    public void contributeToToolBar(IToolBarManager tbm) {
        // The call that init makes with the editor's own tool bar is skipped: the buttons put there
        // would stay on every page.
        if (tbm == getActionBars().getToolBarManager())
            return;
        _diagramTBM = new SubToolBarManager(tbm);
        _styleTBM = new SubToolBarManager(tbm);
        _analysisTBM = new SubToolBarManager(tbm);
        styleActions.contributeToToolBar(_styleTBM);
        analysisActions.contributeToToolBar(_analysisTBM);
    }

    /**
     * The inner contributors get the bars before super.init, whose call to contributeToToolBar
     * with the bars' own tool bar is then skipped.
     */
    public void init(IActionBars bars, IWorkbenchPage page) {
        styleActions.init(bars, page);
        analysisActions.init(bars, page);
        super.init(bars, page);
    }

}
