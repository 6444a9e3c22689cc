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

    /** Shows the page of a multi-page editor with the given tab title, as clicking its tab does. */
    public static void showPage(IEditorPart editor, String title) throws Exception {
        int i = pageTitles(editor).indexOf(title);
        if (i < 0)
            throw new IllegalArgumentException("no page " + title + " in " + pageTitles(editor));
        Method set = MultiPageEditorPart.class.getDeclaredMethod("setActivePage", new Class[] { int.class });
        set.setAccessible(true);
        set.invoke(editor, new Object[] { new Integer(i) });
        processEvents();
    }

    /** The editor of the multi-page editor's page with the given tab title. */
    public static IEditorPart pageEditor(IEditorPart editor, String title) throws Exception {
        Method get = MultiPageEditorPart.class.getDeclaredMethod("getEditor", new Class[] { int.class });
        get.setAccessible(true);
        return (IEditorPart) get.invoke(editor, new Object[] { new Integer(pageTitles(editor).indexOf(title)) });
    }

    /** The contents of a workspace file. */
    public static String readFile(IFile file) throws Exception {
        java.io.InputStream in = file.getContents(true);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** Waits up to ms milliseconds, running UI events, until the condition holds. */
    public static boolean waitFor(java.util.concurrent.Callable condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end)
                return false;
            if (!Display.getCurrent().readAndDispatch())
                Thread.sleep(20);
        }
        return true;
    }
}
