/*
 * Drives the tool bar and menus of the multi-page Acme editor. Three sub-contributors, for
 * diagram, style and text pages, each add buttons through their own SubToolBarManager on the
 * shared tool bar. setActivePage makes only the one that matches the shown page visible and hands
 * it that page's editor. init adds the View, Family and Design menus when missing, then
 * initializes the sub-contributors before super.init, which calls contributeToToolBar to build the
 * sub tool bars. The system and family actions follow the active editor's design through
 * setActiveEditor and a listener on the Family and Design menus.
 */
package ValriLor.core.actions;

import ValriLor.ui.editors.AcmeTextEditor;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.MultiPageAcmeStyleEditor;

import peltaZa.elements.AcmeDesign;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class MultiPageActionBarContributor extends MultiPageEditorActionBarContributor {
    
    protected DiagramActionBarContributor   _editorActions  = null;
    protected MultiPageStyleEditorActionBarContributor         _styleActions   = null;
    protected TextActionBarContributor      _textActions    = null;
    protected EditorActionBarContributor    _currentContributor = null;
    /**
     * Arguments are in the order diagram, style, text; each tool bar is skipped until
     * contributeToToolBar has built it.
     */
    private void configureToolBars(boolean dVis, boolean sVis, boolean tVis) {
        if (_diagramTBM != null)
            _diagramTBM.setVisible(dVis);
        if (_styleTBM != null)
            _styleTBM.setVisible(sVis);
        if (_textTBM != null)
            _textTBM.setVisible(tVis);
    }
    
    protected SubToolBarManager _diagramTBM;
    protected SubToolBarManager _styleTBM;
    protected SubToolBarManager _textTBM;

    /**
     * A page that matches no branch changes no visibility, so the previous page's tool bar stays
     * shown.
     */
    public void setActivePage(IEditorPart activeEditor) {
        // The style buttons act only on the family page shown: any other page takes their target.
        if (!(activeEditor instanceof MultiPageAcmeStyleEditor))
            _styleActions.styleActions.setActiveEditor(null);
        if(activeEditor instanceof DiagramEditor){
            // The constructor fills all three contributors, so this branch creates one only when
            // the field is null, and inits it with the current bars and page.
            if(_editorActions == null) {
                _editorActions = new DiagramActionBarContributor();
                _editorActions.init(getActionBars(), getPage());
            }
            configureToolBars(true, false, false);
            _editorActions.setActiveEditor(activeEditor);
        } else if(activeEditor instanceof MultiPageAcmeStyleEditor){
            if(_styleActions == null) {
                _styleActions = new MultiPageStyleEditorActionBarContributor();
                _styleActions.init(getActionBars(), getPage());
            }
            configureToolBars(false, true, false);
            _styleActions.setActiveEditor(activeEditor);
        } else if(activeEditor instanceof AcmeTextEditor){
            if(_textActions == null) {
                _textActions = new TextActionBarContributor();
                _textActions.init(getActionBars(), getPage());
            }
            configureToolBars(false, false, true);
            _textActions.setActiveEditor(activeEditor);
        }
        // getActionBars is null before init; update(true) forces the tool bar to redraw so the
        // visibility change shows at once.
        if (getActionBars() != null) {
            getActionBars().updateActionBars();
            getActionBars().getToolBarManager().update(true);
        }
    }

    public MultiPageActionBarContributor() {
        _editorActions = new DiagramActionBarContributor();
        _styleActions = new MultiPageStyleEditorActionBarContributor();
        _textActions = new TextActionBarContributor();
    }
    
    /**
     * Built once with the contributor; updateDesign swaps the design they act on.
     */
    SystemAction _addSystemAction = new SystemAction("$AddSys$");
    SystemAction _removeSystemAction = new SystemAction("$DelSys$");
    FamilyAction _addFamilyAction = new FamilyAction("$AddFam$");
    FamilyAction _removeFamilyAction = new FamilyAction("$DelFam$");

    // The editor whose design the system and family actions work on.
    private MultiPageAcmeEditor _acmeEditor = null;

    /**
     * Hands the design of the active editor to the system and family actions. It runs when the
     * active editor changes and whenever the Design or Family menu opens, since reparsing the
     * text replaces the design.
     */
    private void updateDesign() {
        AcmeDesign design = (_acmeEditor == null) ? null : _acmeEditor.getAcmeDesign();
        _addSystemAction.setAcmeDesign(design);
        _removeSystemAction.setAcmeDesign(design);
        _addFamilyAction.setAcmeDesign(design);
        _removeFamilyAction.setAcmeDesign(design);
    }

    private IMenuListener _designUpdater = new IMenuListener() {
        public void menuAboutToShow(IMenuManager manager) {
            updateDesign();
        }
    };

    public void init(IActionBars bars, IWorkbenchPage page) {
        // Add 'view' menu for ValriLor
        IMenuManager menuManager = bars.getMenuManager();
        // The menu is looked up by id first, so one already in the bar is reused; a new one gets
        // the groups "zooming" and "visualizations" and goes right after the "edit" menu.
        IContributionItem viewMenu = menuManager.findUsingPath("ValriLor.view");
        if (viewMenu == null) {
            viewMenu = new MenuManager("View", "ValriLor.view");
            ((MenuManager)viewMenu).add(new GroupMarker("zooming"));
            ((MenuManager)viewMenu).add(new GroupMarker("visualizations"));

            menuManager.insertAfter("edit", viewMenu);
        }

        // Add the family menu
        IContributionItem familyMenu = menuManager.findUsingPath("ValriLor.family");
        if (familyMenu == null) {
            familyMenu = createFamilyMenu();
            // Both menus are prepended to "additions", and the Design menu is added second, so it
            // ends up ahead of the Family menu.
            bars.getMenuManager().prependToGroup("additions", familyMenu);
        }

        // Add the design menu
        IContributionItem designMenu = menuManager.findUsingPath("ValriLor.design");
        if (designMenu == null) {
            designMenu = createDesignMenu();
            bars.getMenuManager().prependToGroup("additions", designMenu);
        }

        // The sub-contributors get the bars before super.init, because super.init calls
        // contributeToToolBar, which adds their buttons.
        _editorActions.init(bars, page);
        _styleActions.init(bars, page);
        _textActions.init(bars, page);
        super.init(bars, page);
    }
    /**
     * The two family actions come first, then named groups for other contributions; the listener
     * refreshes the actions' design each time the menu opens.
     */
    protected IContributionItem createFamilyMenu() {
        // Build the family menu
        MenuManager familyMenu = new MenuManager("Family", "ValriLor.family");
        familyMenu.add(new GroupMarker("family"));
        familyMenu.add(_addFamilyAction);
        familyMenu.add(_removeFamilyAction);
        familyMenu.addMenuListener(_designUpdater);

        familyMenu.add(new GroupMarker("assignment"));
        familyMenu.add(new GroupMarker("types"));

        familyMenu.add(new Separator());
        familyMenu.add(new GroupMarker("analyses"));
        familyMenu.add(new Separator());
        familyMenu.add(new GroupMarker("additions"));

        return familyMenu;
    }

    /**
     * The two system actions come first, then groups for elements, types, representations,
     * analyses and additions, with the same design listener.
     */
    protected IContributionItem createDesignMenu() {
        // Build the design menu
        MenuManager designMenu = new MenuManager("Design", "ValriLor.design");
        designMenu.add(new GroupMarker("system"));
        designMenu.add(_addSystemAction);
        designMenu.add(_removeSystemAction);
        designMenu.addMenuListener(_designUpdater);

        designMenu.add(new GroupMarker("elements"));

        designMenu.add(new Separator());
        designMenu.add(new GroupMarker("types"));

        designMenu.add(new Separator());
        designMenu.add(new GroupMarker("representations"));

        designMenu.add(new Separator());
        designMenu.add(new GroupMarker("analyses"));

        designMenu.add(new Separator());
        designMenu.add(new GroupMarker("additions"));

        return designMenu;
    }
    /**
     * The editor is recorded before updateDesign so the actions get its design, and a non-Acme
     * editor clears it to null; super.setActiveEditor then passes the shown page's editor on to
     * setActivePage.
     */
    public void setActiveEditor(IEditorPart targetEditor) {
        _acmeEditor = (targetEditor instanceof MultiPageAcmeEditor) ? (MultiPageAcmeEditor)targetEditor : null;
        updateDesign();
        super.setActiveEditor(targetEditor);
    }
    /**
     * All three sub tool bars wrap the same manager, so their buttons share one tool bar and
     * differ only in visibility.
     */
    public void contributeToToolBar(IToolBarManager toolBarManager) {
        _diagramTBM = new SubToolBarManager(toolBarManager);
        _styleTBM   = new SubToolBarManager(toolBarManager);
        _textTBM    = new SubToolBarManager(toolBarManager);
        _editorActions.contributeToToolBar(_diagramTBM);
        _styleActions.contributeToToolBar(_styleTBM);
        _textActions.contributeToToolBar(_textTBM);
    }

    public void contributeToMenu(IMenuManager menuManager) {
       super.contributeToMenu(menuManager);
    }
}
