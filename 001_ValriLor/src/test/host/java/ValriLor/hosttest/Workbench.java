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

    /** Drives a dialog: fills its widgets and presses a button. */
    public interface DialogDriver {
        void drive(org.eclipse.swt.widgets.Shell shell) throws Exception;
    }

    /** Hands the next dialog that opens (a modal shell other than a workbench window) to the driver. */
    public static void onDialog(final DialogDriver driver) {
        final Display display = Display.getCurrent();
        DialogWatcher._driving++;
        display.asyncExec(new Runnable() {
            int tries = 200;

            public void run() {
                org.eclipse.swt.widgets.Shell[] shells = display.getShells();
                for (int i = shells.length - 1; i >= 0; i--) {
                    org.eclipse.swt.widgets.Shell s = shells[i];
                    if (!s.isDisposed() && s.isVisible() && !(s.getData() instanceof IWorkbenchWindow)
                            && (s.getStyle() & org.eclipse.swt.SWT.APPLICATION_MODAL) != 0) {
                        DialogWatcher._driving--;
                        try {
                            driver.drive(s);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                if (--tries > 0)
                    display.timerExec(10, this);
                else
                    DialogWatcher._driving--;
            }
        });
    }

    /** The widgets of the given class under the control, in widget order. */
    public static List widgets(org.eclipse.swt.widgets.Control control, Class type) {
        List found = new ArrayList();
        if (type.isInstance(control))
            found.add(control);
        if (control instanceof org.eclipse.swt.widgets.Composite) {
            org.eclipse.swt.widgets.Control[] children = ((org.eclipse.swt.widgets.Composite) control).getChildren();
            for (int i = 0; i < children.length; i++)
                found.addAll(widgets(children[i], type));
        }
        return found;
    }

    /** Presses the button with the given text under the control. */
    public static void press(org.eclipse.swt.widgets.Control control, String text) {
        List buttons = widgets(control, org.eclipse.swt.widgets.Button.class);
        for (int i = 0; i < buttons.size(); i++) {
            org.eclipse.swt.widgets.Button b = (org.eclipse.swt.widgets.Button) buttons.get(i);
            if (b.getText().equals(text)) {
                if ((b.getStyle() & (org.eclipse.swt.SWT.CHECK | org.eclipse.swt.SWT.RADIO)) != 0)
                    b.setSelection(!b.getSelection());
                b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
                return;
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    /** Runs the action of the given id from a menu the editor's contributor adds (e.g. "ValriLor.family"). */
    public static void runMenuAction(IEditorPart editor, String menuId, String actionId) {
        org.eclipse.jface.action.IContributionItem item = editor.getEditorSite().getActionBars()
                .getMenuManager().findMenuUsingPath(menuId).find(actionId);
        if (item instanceof org.eclipse.jface.action.SubContributionItem)
            item = ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem();
        ((org.eclipse.jface.action.ActionContributionItem) item).getAction().run();
        processEvents();
    }

    /** Calls a method, protected or not, declared by the owner class (looked up by name and argument count). */
    public static Object call(Object target, Class owner, String name, Object[] args) throws Exception {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** The page shown by a multi-page editor, and its control. */
    public static IEditorPart activePage(MultiPageEditorPart editor) throws Exception {
        return (IEditorPart) call(editor, MultiPageEditorPart.class, "getActiveEditor", new Object[0]);
    }

    public static org.eclipse.swt.widgets.Control activeControl(MultiPageEditorPart editor) throws Exception {
        Object index = call(editor, MultiPageEditorPart.class, "getActivePage", new Object[0]);
        return (org.eclipse.swt.widgets.Control) call(editor, MultiPageEditorPart.class, "getControl", new Object[] { index });
    }

    /** Runs the tool bar button of the given id that the editor's contributor shows. */
    public static void runToolBarAction(IEditorPart editor, String id) {
        org.eclipse.jface.action.IContributionItem item = editor.getEditorSite().getActionBars()
                .getToolBarManager().find(id);
        if (item instanceof org.eclipse.jface.action.SubContributionItem)
            item = ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem();
        org.eclipse.jface.action.IAction action = ((org.eclipse.jface.action.ActionContributionItem) item).getAction();
        if (!action.isEnabled())
            throw new IllegalStateException(id + " is disabled");
        action.run();
        processEvents();
    }
}
