/*
 * Checks that asking for the resource perspective leaves the window in the ValriLor perspective,
 * in a single page holding the Element, Outline and Type Hierarchy views. The request is made
 * first through the workbench API and then through the Window menu's Other... dialog while an
 * editor is open. Dialogs are answered by a driver registered before the menu item fires. The
 * closed-dialog record must stay empty after each switch, so no other dialog may come up.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * Opening the resource perspective shows the ValriLor perspective instead, with
 * the Element view, the Outline and the Type Hierarchy view; open editors stay open.
 */
public class PerspectiveTest {

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    @Test
    public void openingTheResourcePerspectiveShowsTheValriLorPerspective() throws Exception {
        IFile file = Workbench.writeFile("perspective", "designs/persp.acme", EditSaveTest.DESIGN);
        Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        Workbench.closeEditors();
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

        // another perspective is left alone
        workbench.showPerspective("ValriLor", window);
        Workbench.processEvents();
        IWorkbenchPage first = window.getActivePage();
        assertEquals("ValriLor", first.getPerspective().getId());
        // its views as the perspective lays them out (earlier tests may have hidden some)
        first.resetPerspective();

        // Window > Open Perspective > Resource
        workbench.showPerspective("org.eclipse.ui.resourcePerspective", window);
        Workbench.processEvents();
        IWorkbenchPage page = window.getActivePage();
        assertEquals("ValriLor", page.getPerspective().getId());
        // A single page shows that the switch reused the window's page and did not open another
        // one.
        assertEquals(1, window.getPages().length);
        assertNotNull("Element view", page.findViewReference("ValriLor.ui.views.ElementView"));
        assertNotNull("Outline", page.findViewReference("org.eclipse.ui.views.ContentOutline"));
        assertNotNull("Type Hierarchy", page.findViewReference("ValriLor.ui.views.TypeHierarchyView"));
        // Neither switch may raise a dialog.
        assertEquals("[]", DialogWatcher.takeClosed().toString());

        // with a design open, Window > Open Perspective > Other... > Resource: the editor stays open
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // Registered before the menu item fires; the driver selects rows of the perspective table
        // whose label starts with Resource, then presses OK.
        Workbench.whenDialog("OK", new Workbench.ShellDriver() {
            public void drive(Shell shell) {
                Table table = (Table) Workbench.widgets(shell, Table.class).get(0);
                for (int i = 0; i < table.getItemCount(); i++)
                    if (table.getItem(i).getText().startsWith("Resource"))
                        table.select(i);
                // SWT does not notify listeners of a programmatic selection, so the Selection
                // event is sent by hand for the dialog to see the choice.
                table.notifyListeners(SWT.Selection, new Event());
                Workbench.press(shell, "OK");
            }
        });
        // Menu texts are matched including their mnemonic ampersands.
        Menu open = Workbench.menuItem(Workbench.menuItem(window.getShell().getMenuBar(), "&Window").getMenu(), "&Open Perspective").getMenu();
        Workbench.menuItem(open, "&Other...").notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
        assertNull(Workbench.driverError());
        page = window.getActivePage();
        assertEquals("ValriLor", page.getPerspective().getId());
        // The editor opened before the switch is still the active editor of the ValriLor page.
        assertSame(editor, page.getActiveEditor());
        assertEquals("[]", DialogWatcher.takeClosed().toString());
    }
}
