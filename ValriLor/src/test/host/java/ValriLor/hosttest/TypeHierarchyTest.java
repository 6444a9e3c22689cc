/*
 * Tests, in a running workbench, two ways a user opens the type hierarchy view: the Acme source
 * page's context menu with the caret on a component, and the context menu of the family page's
 * type table. Each test writes a design into a workspace project, opens it with the design editor
 * and drives SWT widgets by sending them events directly. hierarchy() then reads the view's tree,
 * and each test checks the first lines of that text. The @After method closes the editors and the
 * view so that each test starts on the same page.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.After;
import org.junit.Test;

import ValriLor.ui.editors.AcmeTextEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.views.TypeHierarchyView;

/** The text editor's context menu opens the type hierarchy of the element under the cursor. */
public class TypeHierarchyTest {

    @After
    public void close() throws Exception {
        // the page stays in the ValriLor perspective: closing it would open the resource
        // perspective, which the plug-in replaces by a new ValriLor page
        Workbench.closeEditors();
        IWorkbenchPage page = Workbench.page();
        // Hides the hierarchy view the test opened, so the next test starts without it.
        page.hideView(page.findView("ValriLor.ui.views.TypeHierarchyView"));
        Workbench.processEvents();
        // takeClosed is called only for its effect; the list it returns is not checked here.
        DialogWatcher.takeClosed();
    }

    @Test
    public void contextMenuOpensTheTypeHierarchy() throws Exception {
        IFile file = Workbench.writeFile("views", "designs/th.acme", ElementViewTest.DESIGN);
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        Workbench.activatePage(editor, "Acme Source");
        AcmeTextEditor text = (AcmeTextEditor) editor.getActiveEditor();
        StyledText widget = (StyledText) text.getAdapter(org.eclipse.swt.widgets.Control.class);

        // the cursor on component c, as a click puts it there
        widget.setSelection(widget.getText().indexOf("Component c") + 11);
        // indexOf plus 11, the length of "Component c", leaves the caret just after the c; the
        // bare MouseUp runs the widget's click listeners at that offset, and processEvents lets
        // their queued work finish before the menu is built.
        widget.notifyListeners(SWT.MouseUp, new Event());
        Workbench.processEvents();

        Menu menu = widget.getMenu();
        // The items are read only after a Show event, the one that opening the menu sends.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem open = null;
        MenuItem[] items = menu.getItems();
        // startsWith matches whatever follows the label's prefix; if several items match, the last
        // one wins.
        for (int i = 0; i < items.length; i++)
            if (items[i].getText().startsWith("Open Type Hierarchy"))
                open = items[i];
        assertNotNull("Open Type Hierarchy in the context menu", open);
        assertTrue(open.isEnabled());
        open.notifyListeners(SWT.Selection, new Event());
        // Hide closes the menu as the user's click would, before the queued UI work runs.
        menu.notifyListeners(SWT.Hide, new Event());
        Workbench.processEvents();

        IWorkbenchPage page = Workbench.page();
        assertEquals("ValriLor", page.getPerspective().getId());
        assertNotNull(page.findView("ValriLor.ui.views.TypeHierarchyView"));
        String h = hierarchy();
        // Per hierarchy(), the root c comes first, then its type CT indented by two spaces.
        assertTrue(h, h.startsWith("c\n  CT (defined in Family F)\n"));
    }

    /** The labels of the hierarchy view's roots and their children, one a line, children indented. */
    static String hierarchy() throws Exception {
        TypeHierarchyView view = (TypeHierarchyView) Workbench.page().findView("ValriLor.ui.views.TypeHierarchyView");
        // _viewer is read by reflection; setAccessible lets the test read it whatever its access.
        java.lang.reflect.Field f = TypeHierarchyView.class.getDeclaredField("_viewer");
        f.setAccessible(true);
        org.eclipse.jface.viewers.TreeViewer viewer = (org.eclipse.jface.viewers.TreeViewer) f.get(view);
        // Expanding to level 2 makes the roots' child items exist in the Tree before they are
        // counted.
        viewer.expandToLevel(2);
        Tree tree = viewer.getTree();
        StringBuffer b = new StringBuffer();
        // Only two levels are listed: a root "c" with child "CT" gives "c\n  CT\n", and deeper
        // items are left out.
        for (int i = 0; i < tree.getItemCount(); i++) {
            b.append(tree.getItem(i).getText()).append('\n');
            for (int j = 0; j < tree.getItem(i).getItemCount(); j++)
                b.append("  ").append(tree.getItem(i).getItem(j).getText()).append('\n');
        }
        return b.toString();
    }

    @Test
    public void browseTypeOnTheFamilyPageOpensTheTypeHierarchy() throws Exception {
        IFile file = Workbench.writeFile("views", "designs/th2.acme", "Family F = {\n"
            + "  Component Type CT = { };\n  Component Type CT2 extends CT with { };\n};\n");
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        Workbench.activatePage(editor, "Family - F");
        // the family page's table of component types; the type names are in its second column
        org.eclipse.swt.widgets.Table table = null;
        // Tries the shell's tables in widget order until a visible one with more than one column
        // shows CT2 in column 1; when widget() runs past the last table it returns null and the
        // assert fails.
        for (int n = 0; table == null; n++) {
            org.eclipse.swt.widgets.Table t = (org.eclipse.swt.widgets.Table) Workbench.widget(
                Workbench.page().getWorkbenchWindow().getShell(), org.eclipse.swt.widgets.Table.class, n);
            assertNotNull("a type table with CT2 on the family page", t);
            for (int i = 0; i < t.getItemCount(); i++)
                if (t.isVisible() && t.getColumnCount() > 1 && t.getItem(i).getText(1).equals("CT2")) {
                    table = t;
                    t.setSelection(i);
                    // The Selection event lets the table's listeners see the row chosen by
                    // setSelection, which sends no event itself.
                    t.notifyListeners(SWT.Selection, new Event());
                }
        }
        Menu menu = table.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem browse = null;
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getText().startsWith("Open in Type Browser"))
                browse = menu.getItem(i);
        assertNotNull("Open in Type Browser in the context menu", browse);
        browse.notifyListeners(SWT.Selection, new Event());
        menu.notifyListeners(SWT.Hide, new Event());
        Workbench.processEvents();

        assertEquals("ValriLor", Workbench.page().getPerspective().getId());
        String h = hierarchy();
        // CT2 is the root and its supertype CT is its indented child.
        assertTrue(h, h.startsWith("CT2 (defined in Family F)\n  CT (defined in Family F)\n"));
    }
}
