package ValriLor.hosttest;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.MultiPageEditorPart;

/** What the in-host tests do through the workbench, the way a user reaches it. */
public class Workbench {

    /**
     * Writes a file into a workspace project (path relative to the project, e.g. "designs/a.acme"),
     * creating and opening the project and creating the folders when needed.
     */
    public static IFile writeFile(String project, String path, String text) throws Exception {
        IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
        if (!proj.exists())
            proj.create(null);
        if (!proj.isOpen())
            proj.open(null);
        IFile file = proj.getFile(path);
        createFolders(file.getParent());
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
        if (file.exists())
            file.setContents(in, true, false, null);
        else
            file.create(in, true, null);
        return file;
    }

    /** Creates the folder and its missing parents. */
    private static void createFolders(IContainer dir) throws CoreException {
        if (dir.exists())
            return;
        createFolders(dir.getParent());
        ((IFolder) dir).create(true, true, null);
    }

    /** The page of the first workbench window. */
    public static IWorkbenchPage page() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null)
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        return window.getActivePage();
    }

    /** Opens the file with the editor of the given id, as Open With does, and lets the UI settle. */
    public static IEditorPart openEditor(IFile file, String editorId) throws PartInitException {
        IEditorPart part = IDE.openEditor(page(), file, editorId, true);
        processEvents();
        return part;
    }

    /** Runs the UI events that are waiting. */
    public static void processEvents() {
        Display display = Display.getCurrent();
        while (display.readAndDispatch()) {
            // keep going until the queue is empty
        }
    }

    /** Closes every editor without saving. */
    public static void closeEditors() {
        page().closeAllEditors(false);
        processEvents();
    }

    /** The tab titles of a multi-page editor, in page order. */
    public static List pageTitles(IEditorPart editor) throws Exception {
        Method count = MultiPageEditorPart.class.getDeclaredMethod("getPageCount", new Class[0]);
        Method text = MultiPageEditorPart.class.getDeclaredMethod("getPageText", new Class[] { int.class });
        count.setAccessible(true);
        text.setAccessible(true);
        List titles = new ArrayList();
        int n = ((Integer) count.invoke(editor, new Object[0])).intValue();
        for (int i = 0; i < n; i++)
            titles.add(text.invoke(editor, new Object[] { new Integer(i) }));
        return titles;
    }

    /** Deletes a workspace project and its files. */
    public static void deleteProject(String project) throws CoreException {
        ResourcesPlugin.getWorkspace().getRoot().getProject(project).delete(true, true, null);
    }

    /** The diagram page of a design editor that shows the given system, made the active page. */
    public static ValriLor.ui.editors.DiagramEditor showSystem(IEditorPart editor, String system) throws Exception {
        Method set = MultiPageEditorPart.class.getDeclaredMethod("setActivePage", new Class[] { int.class });
        set.setAccessible(true);
        set.invoke(editor, new Object[] { new Integer(pageTitles(editor).indexOf("System - " + system)) });
        processEvents();
        return (ValriLor.ui.editors.DiagramEditor) ((ValriLor.ui.editors.MultiPageAcmeEditor) editor).getActiveEditor();
    }

    /** Selects the edit parts of the model objects in the diagram, as clicks with Ctrl do. */
    public static void select(ValriLor.ui.editors.DiagramEditor diagram, Object[] models) {
        java.util.List parts = new ArrayList();
        for (int i = 0; i < models.length; i++)
            parts.add(diagram.getGraphicalViewer().getEditPartRegistry().get(models[i]));
        diagram.getGraphicalViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(parts));
        processEvents();
    }

    /** The diagram's registered action of that id, updated to the current selection. */
    public static org.eclipse.jface.action.IAction action(ValriLor.ui.editors.DiagramEditor diagram, String id) {
        org.eclipse.jface.action.IAction action = ((org.eclipse.gef.ui.actions.ActionRegistry) diagram
                .getAdapter(org.eclipse.gef.ui.actions.ActionRegistry.class)).getAction(id);
        if (action instanceof org.eclipse.gef.ui.actions.UpdateAction)
            ((org.eclipse.gef.ui.actions.UpdateAction) action).update();
        return action;
    }

    /** The item of a menu with that text (mnemonic included), after the menu has been shown. */
    public static org.eclipse.swt.widgets.MenuItem menuItem(org.eclipse.swt.widgets.Menu menu, String text) {
        menu.notifyListeners(org.eclipse.swt.SWT.Show, new org.eclipse.swt.widgets.Event());
        org.eclipse.swt.widgets.MenuItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].getText().equals(text))
                return items[i];
        return null;
    }
}
