/*
 * Stand-in for the IDE menus of org.eclipse.ui.ide.application 3.3 (not served by any registry):
 * File (New wizard dialog, Import, Save, Save As, Close, Exit), Edit (undo, redo, cut, copy, paste,
 * delete, select all, as retarget actions, so the editors' global action handlers work) and
 * Window (Open Perspective, Show View, Preferences), with the standard "additions" groups.
 */
package valrilor.ide.application;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/** Builds the File, Edit and Window menus of each window. */
public class IdeActionBarAdvisor extends ActionBarAdvisor {

    private IWorkbenchAction _newWizard, _import, _save, _saveAs, _close, _quit;
    private IWorkbenchAction _undo, _redo, _cut, _copy, _paste, _delete, _selectAll;
    private IWorkbenchAction _openPerspective, _preferences;
    private IContributionItem _newShortlist, _perspectives, _views;

    public IdeActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /** Creates an action of the factory and registers it, so its key binding works. */
    private IWorkbenchAction make(ActionFactory factory, IWorkbenchWindow window) {
        IWorkbenchAction action = factory.create(window);
        register(action);
        return action;
    }

    protected void makeActions(IWorkbenchWindow window) {
        _newWizard = make(ActionFactory.NEW, window);
        _import = make(ActionFactory.IMPORT, window);
        _save = make(ActionFactory.SAVE, window);
        _saveAs = make(ActionFactory.SAVE_AS, window);
        _close = make(ActionFactory.CLOSE, window);
        _quit = make(ActionFactory.QUIT, window);
        _undo = make(ActionFactory.UNDO, window);
        _redo = make(ActionFactory.REDO, window);
        _cut = make(ActionFactory.CUT, window);
        _copy = make(ActionFactory.COPY, window);
        _paste = make(ActionFactory.PASTE, window);
        _delete = make(ActionFactory.DELETE, window);
        _selectAll = make(ActionFactory.SELECT_ALL, window);
        _openPerspective = make(ActionFactory.OPEN_PERSPECTIVE_DIALOG, window);
        _preferences = make(ActionFactory.PREFERENCES, window);
        _newShortlist = ContributionItemFactory.NEW_WIZARD_SHORTLIST.create(window);
        _perspectives = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
        _views = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
    }

    /**
     * Eclipse's own IDE action builder also fills Navigate, Project and Help menus and the cool
     * bar. This stub builds only the three menus and no toolbar.
     */
    protected void fillMenuBar(IMenuManager menuBar) {
        menuBar.add(createFileMenu());
        menuBar.add(createEditMenu());
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(createWindowMenu());
    }

    private MenuManager createFileMenu() {
        // The IDE's real File menu also has items this stub leaves out, such as Close All, Save
        // All, Print, Export, Properties and the recent-files list.
        MenuManager menu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
        // the shortlist ends with "Other...", which is the New wizard dialog (_newWizard, Ctrl+N)
        MenuManager newMenu = new MenuManager("&New", ActionFactory.NEW.getId());
        newMenu.add(_newShortlist);
        menu.add(newMenu);
        menu.add(new GroupMarker(IWorkbenchActionConstants.NEW_EXT));
        menu.add(new Separator());
        menu.add(_close);
        menu.add(new GroupMarker(IWorkbenchActionConstants.CLOSE_EXT));
        menu.add(new Separator());
        menu.add(_save);
        menu.add(_saveAs);
        menu.add(new GroupMarker(IWorkbenchActionConstants.SAVE_EXT));
        menu.add(new Separator());
        menu.add(_import);
        menu.add(new GroupMarker(IWorkbenchActionConstants.IMPORT_EXT));
        menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new Separator());
        menu.add(_quit);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
        return menu;
    }

    private MenuManager createEditMenu() {
        MenuManager menu = new MenuManager("&Edit", IWorkbenchActionConstants.M_EDIT);
        menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_START));
        menu.add(_undo);
        menu.add(_redo);
        menu.add(new GroupMarker(IWorkbenchActionConstants.UNDO_EXT));
        menu.add(new Separator());
        menu.add(_cut);
        menu.add(_copy);
        menu.add(_paste);
        menu.add(new GroupMarker(IWorkbenchActionConstants.CUT_EXT));
        menu.add(new Separator());
        menu.add(_delete);
        menu.add(_selectAll);
        menu.add(new Separator());
        menu.add(new GroupMarker(IWorkbenchActionConstants.FIND_EXT));
        menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_END));
        return menu;
    }

    /**
     * The real Window menu also offers New Window, perspective customising, saving and resetting,
     * which are absent here.
     */
    private MenuManager createWindowMenu() {
        MenuManager menu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
        MenuManager perspectives = new MenuManager("&Open Perspective", "openPerspective");
        perspectives.add(_perspectives);
        perspectives.add(new Separator());
        perspectives.add(_openPerspective);
        menu.add(perspectives);
        MenuManager views = new MenuManager("Show &View", "showView");
        views.add(_views);
        menu.add(views);
        menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new Separator());
        menu.add(_preferences);
        return menu;
    }
}
