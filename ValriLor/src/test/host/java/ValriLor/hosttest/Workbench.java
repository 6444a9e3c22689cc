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
        // UTF-8 here matches the decoding in readFile.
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
        // The project is created and opened above, so the recursion stops at the project at the
        // latest, and every container it creates here is a folder.
        createFolders(dir.getParent());
        ((IFolder) dir).create(true, true, null);
    }

    /** The page of the first workbench window. */
    public static IWorkbenchPage page() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Falls back to the first window when no window is active.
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
        // This is null off the UI thread, so every helper that processes events must be called on
        // it.
        Display display = Display.getCurrent();
        while (display.readAndDispatch()) {
            // keep going until the queue is empty
        }
    }

    /**
     * Presses Ctrl and the key in the control through the X server, as the user's keyboard does (the
     * workbench's key bindings see it), and waits for the UI to handle it.
     */
    public static void ctrlKey(org.eclipse.swt.widgets.Control control, char key) throws Exception {
        // Display.post injects events at the system level, and they go to whatever has focus, so
        // the shell is activated and the control focused first.
        control.getShell().forceActive();
        control.setFocus();
        // The modifier travels in keyCode and the letter in character; the order is Ctrl down, key
        // down, key up, Ctrl up.
        int[][] strokes = { { org.eclipse.swt.SWT.KeyDown, org.eclipse.swt.SWT.CTRL, 0 }, { org.eclipse.swt.SWT.KeyDown, 0, key },
                { org.eclipse.swt.SWT.KeyUp, 0, key }, { org.eclipse.swt.SWT.KeyUp, org.eclipse.swt.SWT.CTRL, 0 } };
        for (int i = 0; i < strokes.length; i++) {
            org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
            e.type = strokes[i][0];
            e.keyCode = strokes[i][1];
            e.character = (char) strokes[i][2];
            control.getDisplay().post(e);
        }
        // The condition never holds, so this always runs UI events for the full 300 ms and returns
        // false; it is only a pause for the posted keys to be handled.
        waitFor(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.FALSE;
            }
        }, 300);
    }

    /** Closes every editor without saving. */
    public static void closeEditors() {
        page().closeAllEditors(false);
        processEvents();
    }

    /** The tab titles of a multi-page editor, in page order. */
    public static List pageTitles(IEditorPart editor) throws Exception {
        // These methods are protected in MultiPageEditorPart, hence reflection with setAccessible;
        // looking them up on that class also works for any subclass instance.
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

    /** Shows the page of the multi-page editor whose tab reads title, as a click on the tab does. */
    public static void showPage(IEditorPart editor, String title) throws Exception {
        List titles = pageTitles(editor);
        Method set = MultiPageEditorPart.class.getDeclaredMethod("setActivePage", new Class[] { int.class });
        set.setAccessible(true);
        set.invoke(editor, new Object[] { new Integer(titles.indexOf(title)) });
        processEvents();
    }

    /** The widgets of the given class under control, in widget order. */
    public static List widgets(org.eclipse.swt.widgets.Control control, Class type) {
        // Depth first: the control itself comes before its children, and children come in
        // getChildren order.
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
                // notifyListeners does not change the selection, so check and radio buttons are
                // toggled first, letting listeners see the new state as they would after a click.
                if ((b.getStyle() & (org.eclipse.swt.SWT.CHECK | org.eclipse.swt.SWT.RADIO)) != 0)
                    b.setSelection(!b.getSelection());
                b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
                return;
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    /** The text of a workspace file. */
    public static String readFile(IFile file) throws Exception {
        java.io.InputStream in = file.getContents(true);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops at end of stream, when read returns -1.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // ---- w-views helpers ----

    /** What a test does with a dialog once it is open. */
    public interface ShellDriver {
        void drive(org.eclipse.swt.widgets.Shell shell) throws Exception;
    }

    /**
     * Drives the next dialog that shows a button with the given text (null: any dialog) from its
     * Show event, before it is visible (so DialogWatcher cannot close it first, as it could a
     * driver handed on by asyncExec); an exception of the driver is kept for {@link #driverError}.
     */
    public static void whenDialog(final String buttonText, final ShellDriver driver) {
        final Display display = Display.getCurrent();
        display.addFilter(org.eclipse.swt.SWT.Show, pending(new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                if (!(event.widget instanceof org.eclipse.swt.widgets.Shell))
                    return;
                org.eclipse.swt.widgets.Shell shell = (org.eclipse.swt.widgets.Shell) event.widget;
                // Workbench window shells fire Show too; they and dialogs without the wanted
                // button are passed over, and the filter stays in place for the next shell.
                if (isWindow(shell) || (buttonText != null && button(shell, buttonText) == null))
                    return;
                // The filter and its pending entry are dropped before the driver runs, so each
                // driver handles one dialog only, and a dialog the driver itself opens is not
                // handed back to it.
                display.removeFilter(org.eclipse.swt.SWT.Show, this);
                _pending.remove(this);
                try {
                    driver.drive(shell);
                } catch (Throwable e) {
                    // Kept rather than thrown, so the error reaches the test through driverError
                    // instead of escaping into the code that opened the dialog.
                    _driverError = e;
                }
            }
        }));
    }

    private static final List _pending = new ArrayList();

    private static org.eclipse.swt.widgets.Listener pending(org.eclipse.swt.widgets.Listener l) {
        _pending.add(l);
        return l;
    }

    private static boolean isWindow(org.eclipse.swt.widgets.Shell shell) {
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++)
            if (windows[i].getShell() == shell)
                return true;
        return false;
    }

    private static Throwable _driverError;

    /** The error a dialog driver threw since the last call, or null; drops the drivers still waiting. */
    public static Throwable driverError() {
        // A driver whose dialog never came would otherwise stay registered and catch a dialog of a
        // later test; this must run on the UI thread, since Display.getCurrent() is used.
        for (int i = 0; i < _pending.size(); i++)
            Display.getCurrent().removeFilter(org.eclipse.swt.SWT.Show, (org.eclipse.swt.widgets.Listener) _pending.get(i));
        _pending.clear();
        Throwable e = _driverError;
        _driverError = null;
        return e;
    }

    /** The n-th widget (0-based, widget order) of the given class under the control. */
    public static org.eclipse.swt.widgets.Widget widget(org.eclipse.swt.widgets.Control root, Class type, int n) {
        List all = widgets(root, type);
        // null when there are n or fewer matching widgets.
        return n < all.size() ? (org.eclipse.swt.widgets.Widget) all.get(n) : null;
    }

    /** The button with the given text under the control, or null. */
    public static org.eclipse.swt.widgets.Button button(org.eclipse.swt.widgets.Control root, String text) {
        List all = widgets(root, org.eclipse.swt.widgets.Button.class);
        for (int i = 0; i < all.size(); i++)
            if (text.equals(((org.eclipse.swt.widgets.Button) all.get(i)).getText()))
                return (org.eclipse.swt.widgets.Button) all.get(i);
        return null;
    }

    /** Sends the widget a selection (or, with defaultSelection, an Enter) as a user's click does. */
    public static void select(org.eclipse.swt.widgets.Widget w, boolean defaultSelection) {
        w.notifyListeners(defaultSelection ? org.eclipse.swt.SWT.DefaultSelection : org.eclipse.swt.SWT.Selection,
                new org.eclipse.swt.widgets.Event());
    }

    /** Makes the page whose title starts with the given text the active page of the multi-page editor. */
    public static void activatePage(IEditorPart editor, String title) throws Exception {
        List titles = pageTitles(editor);
        // Prefix match, unlike showPage's exact title; the first matching page in tab order is
        // taken.
        for (int i = 0; i < titles.size(); i++)
            if (((String) titles.get(i)).startsWith(title)) {
                Method m = MultiPageEditorPart.class.getDeclaredMethod("setActivePage", new Class[] { int.class });
                m.setAccessible(true);
                m.invoke(editor, new Object[] { new Integer(i) });
                processEvents();
                return;
            }
        throw new IllegalArgumentException("no page " + title + " in " + titles);
    }

    /** The editor of the multi-page editor's page with the given tab title. */
    public static IEditorPart pageEditor(IEditorPart editor, String title) throws Exception {
        Method get = MultiPageEditorPart.class.getDeclaredMethod("getEditor", new Class[] { int.class });
        get.setAccessible(true);
        return (IEditorPart) get.invoke(editor, new Object[] { new Integer(pageTitles(editor).indexOf(title)) });
    }

    /** Waits up to ms milliseconds, running UI events, until the condition holds. */
    public static boolean waitFor(java.util.concurrent.Callable condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A null or non-Boolean result counts as not yet; the condition is checked at least once,
        // and false is returned only once the deadline has passed.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end)
                return false;
            // The thread sleeps only when no event was waiting, so a busy queue is drained without
            // delay.
            if (!Display.getCurrent().readAndDispatch())
                Thread.sleep(20);
        }
        return true;
    }

    /** The diagram page of a design editor that shows the given system, made the active page. */
    public static ValriLor.ui.editors.DiagramEditor showSystem(IEditorPart editor, String system) throws Exception {
        Method set = MultiPageEditorPart.class.getDeclaredMethod("setActivePage", new Class[] { int.class });
        set.setAccessible(true);
        // Design editor tabs for systems read "System - " followed by the system name.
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
        // Refreshes the enabled state against the current selection before the test reads or runs
        // it.
        if (action instanceof org.eclipse.gef.ui.actions.UpdateAction)
            ((org.eclipse.gef.ui.actions.UpdateAction) action).update();
        return action;
    }

    /** The item of a menu with that text (mnemonic included), after the menu has been shown. */
    public static org.eclipse.swt.widgets.MenuItem menuItem(org.eclipse.swt.widgets.Menu menu, String text) {
        // Menus filled in on Show have no items until this event, so it is sent before the items
        // are read.
        menu.notifyListeners(org.eclipse.swt.SWT.Show, new org.eclipse.swt.widgets.Event());
        org.eclipse.swt.widgets.MenuItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].getText().equals(text))
                return items[i];
        return null;
    }

    /** Drives a dialog: fills its widgets and presses a button. */
    public interface DialogDriver {
        void drive(org.eclipse.swt.widgets.Shell shell) throws Exception;
    }

    /** Hands the next dialog that opens (a modal shell other than a workbench window) to the driver. */
    public static void onDialog(final DialogDriver driver) {
        final Display display = Display.getCurrent();
        // Every path below decrements this exactly once: either when a dialog is found or when the
        // tries run out.
        DialogWatcher._driving++;
        display.asyncExec(new Runnable() {
            // 200 tries, 10 ms apart, give the dialog roughly two seconds to appear.
            int tries = 200;

            public void run() {
                org.eclipse.swt.widgets.Shell[] shells = display.getShells();
                // The shells are scanned from the end of the array, and the first visible
                // application-modal shell that is not a workbench window is taken.
                for (int i = shells.length - 1; i >= 0; i--) {
                    org.eclipse.swt.widgets.Shell s = shells[i];
                    if (!s.isDisposed() && s.isVisible() && !(s.getData() instanceof IWorkbenchWindow)
                            && (s.getStyle() & org.eclipse.swt.SWT.APPLICATION_MODAL) != 0) {
                        // Decremented before driving, so the count stays balanced even when the
                        // driver throws.
                        DialogWatcher._driving--;
                        try {
                            driver.drive(s);
                        } catch (Exception e) {
                            // Runnable.run cannot throw checked exceptions; the wrapped one comes
                            // out of the event loop that ran this runnable.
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

    /** Runs the action of the given id from a menu the editor's contributor adds (e.g. "ValriLor.family"). */
    public static void runMenuAction(IEditorPart editor, String menuId, String actionId) {
        org.eclipse.jface.action.IContributionItem item = editor.getEditorSite().getActionBars()
                .getMenuManager().findMenuUsingPath(menuId).find(actionId);
        // Items contributed through an editor's action bars are wrapped; one level is unwrapped
        // here, and the cast below fails for anything but an action item.
        if (item instanceof org.eclipse.jface.action.SubContributionItem)
            item = ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem();
        ((org.eclipse.jface.action.ActionContributionItem) item).getAction().run();
        processEvents();
    }

    /** Calls a method, protected or not, declared by the owner class (looked up by name and argument count). */
    public static Object call(Object target, Class owner, String name, Object[] args) throws Exception {
        Method[] methods = owner.getDeclaredMethods();
        // Only methods declared by owner itself are searched, not inherited ones; among overloads
        // with the same argument count the first returned by getDeclaredMethods wins.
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
        // The boxed Integer page index is unboxed by reflection for getControl(int).
        Object index = call(editor, MultiPageEditorPart.class, "getActivePage", new Object[0]);
        return (org.eclipse.swt.widgets.Control) call(editor, MultiPageEditorPart.class, "getControl", new Object[] { index });
    }

    /** Runs the tool bar button of the given id that the editor's contributor shows. */
    public static void runToolBarAction(IEditorPart editor, String id) {
        org.eclipse.jface.action.IContributionItem item = editor.getEditorSite().getActionBars()
                .getToolBarManager().find(id);
        // Unwraps as many levels as there are; a disabled action fails loudly instead of silently
        // doing nothing.
        while (item instanceof org.eclipse.jface.action.SubContributionItem)
            item = ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem();
        org.eclipse.jface.action.IAction action = ((org.eclipse.jface.action.ActionContributionItem) item).getAction();
        if (!action.isEnabled())
            throw new IllegalStateException(id + " is disabled");
        action.run();
        processEvents();
    }
}
