/*
 * Opens the design of ElementViewTest, shows its system page and the Outline view, and drives the
 * outline page's tree and tool bar as a user would. The tree viewer is reached by reflection
 * because getTreeViewer is protected on ContentOutlinePage. tree() renders the tree to indented
 * text so assertions can search for labels. The test checks that selecting a node updates the
 * Element view and the diagram, and that the properties toggle, the components preference and the
 * overview switch change what is shown. close() resets both dialog settings the test changes,
 * since they are stored in the plug-in and outlast the editor.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ValriLor.ValriLorPlugin;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.views.DesignBrowser;
import ValriLor.ui.views.ElementView;
import ValriLor.ui.views.ElementViewPage;
import peltaZa.elements.AcmeSystem;

/** The Outline view shows the design, its toggles and preferences change it. */
public class OutlineTest {

    IFile file;
    MultiPageAcmeEditor editor;
    PageBookView outline;
    DesignBrowser browser;
    TreeViewer viewer;

    @Before
    public void open() throws Exception {
        // The assertions below need this design to contain family F with type CT, system S with
        // components a and b, and a property named cost.
        file = Workbench.writeFile("views", "designs/outline.acme", ElementViewTest.DESIGN);
        editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // Shown before the Outline opens; the outline's current page is then cast to
        // DesignBrowser.
        Workbench.activatePage(editor, "System - S");
        outline = (PageBookView) Workbench.page().showView("org.eclipse.ui.views.ContentOutline");
        // Lets the view build its page before getCurrentPage is read.
        Workbench.processEvents();
        browser = (DesignBrowser) outline.getCurrentPage();
        Method m = ContentOutlinePage.class.getDeclaredMethod("getTreeViewer");
        m.setAccessible(true);
        viewer = (TreeViewer) m.invoke(browser);
    }

    @After
    public void close() throws Exception {
        ValriLorPlugin.getDefault().getDialogSettings().put(DesignBrowser.SHOW_PROPERTIES_OPTION, false);
        ValriLorPlugin.getDefault().getDialogSettings().put(DesignBrowser.HIDE_COMPONENTS_OPTION, false);
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
        Workbench.driverError();
    }

    /** The labels of the tree, depth first, fully expanded, children indented by two spaces. */
    String tree() {
        // Expanding first makes the viewer create the TreeItems of nested children, so the walk
        // below reaches every level and not only the top one.
        viewer.expandAll();
        StringBuffer b = new StringBuffer();
        TreeItem[] items = ((Tree) viewer.getControl()).getItems();
        for (int i = 0; i < items.length; i++)
            append(b, items[i], "");
        return b.toString();
    }

    /**
     * Writes the item's label on its own line, then recurses into its children with two more
     * spaces; for example, system S with component a gives "S\n  a\n".
     */
    static void append(StringBuffer b, TreeItem item, String indent) {
        b.append(indent).append(item.getText()).append('\n');
        TreeItem[] items = item.getItems();
        for (int i = 0; i < items.length; i++)
            append(b, items[i], indent + "  ");
    }

    void runToolbarAction(String text) {
        IContributionItem[] items = outline.getViewSite().getActionBars().getToolBarManager().getItems();
        for (int i = 0; i < items.length; i++) {
            // Contributions added through a sub-manager come wrapped in SubContributionItem, so
            // the inner item is unwrapped before its action text is compared.
            IContributionItem item = items[i] instanceof SubContributionItem ? ((SubContributionItem) items[i]).getInnerItem() : items[i];
            if (item instanceof ActionContributionItem
                    && text.equals(((ActionContributionItem) item).getAction().getText())) {
                ((ActionContributionItem) item).getAction().run();
                // Pending events run so the view has updated before the caller reads the tree.
                Workbench.processEvents();
                return;
            }
        }
        // Reached only when no tool bar action has the text.
        fail("no toolbar action " + text);
    }

    @Test
    public void outlineShowsTheDesignAndFollowsItsToggles() throws Exception {
        String plain = tree();
        // The plain tree shows family F, type CT, system S and component a one level down; the
        // tree text is the failure message, so a mismatch prints it whole.
        assertTrue(plain, plain.contains("F\n") && plain.contains("CT") && plain.contains("S\n") && plain.contains("  a\n"));
        assertFalse(plain, plain.contains("cost"));

        // selecting a node selects the element: the Element view shows it
        ElementView view = (ElementView) Workbench.page().showView("ValriLor.ui.views.ElementView");
        AcmeSystem sys = editor.getAcmeDesign().getSystem("S");
        browser.setSelection(new StructuredSelection(sys.getComponent("b")));
        Workbench.processEvents();
        assertEquals("b", ((ElementViewPage) view.getCurrentPage()).getName().getText());
        // An edit part that is selected reports a state other than SELECTED_NONE.
        assertTrue("b selected in the diagram",
            editor.getDiagramEditor().getEditPart(sys.getComponent("b")).getSelected() != org.eclipse.gef.EditPart.SELECTED_NONE);

        runToolbarAction("Display Properties");
        String withProps = tree();
        assertTrue(withProps, withProps.contains("cost"));

        // Registered before the action that opens the dialog, so the driver is in place when the
        // dialog shows; it unticks Show components and confirms.
        Workbench.whenDialog("Show components", new Workbench.ShellDriver() {
            public void drive(Shell shell) {
                Workbench.button(shell, "Show components").setSelection(false);
                Workbench.select(Workbench.button(shell, "OK"), false);
            }
        });
        runToolbarAction("Preferences...");
        assertNull(Workbench.driverError());
        String noComps = tree();
        // With components hidden, a no longer appears one level below its system.
        assertFalse(noComps, noComps.contains("  a\n"));

        runToolbarAction("Show Overview");
        // The overview takes the tree's place, so the tree control stays hidden until Show outline
        // switches back.
        assertFalse(viewer.getControl().isVisible());
        runToolbarAction("Show outline");
        assertTrue(viewer.getControl().isVisible());
    }
}
