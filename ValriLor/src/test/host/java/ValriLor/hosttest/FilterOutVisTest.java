/*
 * Opens a design whose component a has a cost property and vis-x and vis-y properties, and shows
 * its text page. The test finds the filter toggle among the editor's toolbar contributions by id
 * and switches it on and off, reading the text widget after each step. A component added on the
 * diagram page while the filter is on must appear without vis- lines, and must show its vis-x once
 * the filter is off.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.custom.StyledText;
import org.junit.After;
import org.junit.Test;

import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.AcmeTextEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeSystem;

/** The filter-out-vis toggle hides the vis-* properties from the text page. */
public class FilterOutVisTest {

    /**
     * The vis- properties are the ones the filter must hide; cost must stay visible.
     */
    static final String DESIGN = "System S = {\n"
        + "  Component a = { Property cost : int = 5; Property vis-x : float = 10.0; Property vis-y : float = 20.0; };\n"
        + "};\n";

    @After
    public void close() throws Exception {
        // Draining DialogWatcher here keeps this test's dialogs out of the next test's checks.
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /** The toolbar toggle with the given id among the editor's tool bar items (sub items unwrapped). */
    static org.eclipse.jface.action.IAction toolbarAction(IContributionManager manager, String id) {
        // The search is depth-first and returns the first action whose contribution has the id, or
        // null. Tool bar contribution items are searched recursively.
        IContributionItem[] items = manager.getItems();
        for (int i = 0; i < items.length; i++) {
            IContributionItem item = items[i];
            // Wrappers can be nested, so they are unwrapped until a non-sub item remains.
            while (item instanceof SubContributionItem)
                item = ((SubContributionItem) item).getInnerItem();
            if (item instanceof ActionContributionItem && id.equals(item.getId()))
                return ((ActionContributionItem) item).getAction();
            if (item instanceof org.eclipse.jface.action.ToolBarContributionItem) {
                org.eclipse.jface.action.IAction a = toolbarAction(((org.eclipse.jface.action.ToolBarContributionItem) item).getToolBarManager(), id);
                if (a != null)
                    return a;
            }
        }
        return null;
    }

    static void toggle(MultiPageAcmeEditor editor, boolean on) {
        IToolBarManager bar = editor.getEditorSite().getActionBars().getToolBarManager();
        org.eclipse.jface.action.IAction filter = toolbarAction(bar, "$FOUTVIS$");
        assertNotNull("filter toggle on the text page's toolbar", filter);
        assertTrue("filter toggle enabled", filter.isEnabled());
        // The checked state is set before run, as a click on a toggle button would set it.
        filter.setChecked(on);
        filter.run();
        // Lets the text page redraw before its text is read.
        Workbench.processEvents();
    }

    @Test
    public void toggleHidesVisPropertiesAndKeepsDiagramEdits() throws Exception {
        IFile file = Workbench.writeFile("views", "designs/vis.acme", DESIGN);
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        Workbench.activatePage(editor, "Acme Source");
        AcmeTextEditor textEditor = (AcmeTextEditor) editor.getActiveEditor();
        // The text editor's control adapter is its StyledText, whose text the assertions read.
        StyledText text = (StyledText) textEditor.getAdapter(org.eclipse.swt.widgets.Control.class);
        assertTrue(text.getText(), text.getText().contains("vis-x"));

        toggle(editor, true);
        // "vis-" covers both vis-x and vis-y.
        assertFalse(text.getText(), text.getText().contains("vis-"));
        assertTrue(text.getText(), text.getText().contains("cost"));

        // a component added in the diagram meanwhile
        Workbench.activatePage(editor, "System - S");
        AcmeDesign design = editor.getAcmeDesign();
        AcmeSystem sys = design.getSystem("S");
        // The final check expects this component, created at 120, 80, to have a vis-x property in
        // its body.
        new CreateElementCommand(sys, new AcmeComponent("added"), new Point(120, 80), null).execute(design);
        Workbench.processEvents();
        Workbench.activatePage(editor, "Acme Source");
        // The text page picks up the diagram change while the filter stays on.
        assertTrue(text.getText(), text.getText().contains("Component added"));
        assertFalse(text.getText(), text.getText().contains("vis-"));

        toggle(editor, false);
        String all = text.getText();
        assertTrue(all, all.contains("vis-x : float = 10.0"));
        assertTrue(all, all.contains("Component added"));
        // Whitespace runs are collapsed to single spaces so the match does not depend on line
        // breaks. [^}]* stops at the first closing brace, so vis-x must appear inside the added
        // component's own body.
        assertTrue(all, all.replaceAll("\\s+", " ").matches(".*Component added = \\{[^}]*vis-x.*"));
    }
}
