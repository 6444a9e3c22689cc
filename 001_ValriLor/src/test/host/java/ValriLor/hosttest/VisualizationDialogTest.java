package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.gef.GraphicalEditPart;
import org.junit.After;
import org.junit.Test;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.diagram.figures.AcmeVisElement;
import ValriLor.ui.editors.MultiPageAcmeStyleEditor;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import peltaZa.elements.AcmeElementType;

/**
 * Issue 13, job 2: the visualization dialog, opened by a double click on a type of the style page,
 * changes the type's visualization; save writes the family's style file and reopening restores it.
 */
public class VisualizationDialogTest {

    MultiPageAcmeEditor editor;
    MultiPageAcmeStyleEditor familyPage;

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    void open(IFile file) throws Exception {
        editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        editor.setActiveAcmePage(MultiPageAcmeEditor.FAMILY_PAGE);
        Workbench.processEvents();
        familyPage = (MultiPageAcmeStyleEditor) editor.getActiveEditor();
    }

    AcmeElementType type(String name) {
        return (AcmeElementType) editor.getAcmeDesign().getFamily("PipeFam").getType(name);
    }

    /** Double-clicks the type's row in the first style list (components). */
    void doubleClick(String typeName) throws Exception {
        Table t = (Table) Workbench.widgets(Workbench.activeControl(familyPage), Table.class).get(0);
        for (int i = 0; i < t.getItemCount(); i++)
            if (t.getItem(i).getText(1).equals(typeName)) {
                t.setSelection(i);
                Event e = new Event();
                e.item = t.getItem(i);
                t.notifyListeners(SWT.DefaultSelection, e);
                Workbench.processEvents();
                return;
            }
        fail("no row " + typeName);
    }

    /** Picks the entry of a read-only combo as the user does. */
    static void choose(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    /** The combo of the dialog whose entries include the given one. */
    static Combo comboWith(Shell shell, String item) {
        List combos = Workbench.widgets(shell, Combo.class);
        for (int i = 0; i < combos.size(); i++)
            if (((Combo) combos.get(i)).indexOf(item) >= 0)
                return (Combo) combos.get(i);
        throw new IllegalStateException("no combo with " + item);
    }

    /** The figure of a component on the system page. */
    AcmeVisElement figure(String component) throws Exception {
        editor.setActiveAcmePage(MultiPageAcmeEditor.SYSTEM_PAGE);
        Workbench.processEvents();
        DiagramEditor diagram = (DiagramEditor) editor.getActiveEditor();
        Workbench.shot("/tmp/wfam-diag2.png");
        return (AcmeVisElement) ((GraphicalEditPart) diagram.getEditPart(
                editor.getAcmeDesign().getSystem("pipeline").getComponent(component))).getFigure();
    }

    @Test
    public void dialogChangesTheTypeVisualizationAndSaveKeepsIt() throws Exception {
        IFile file = Workbench.writeFile("job14", "designs/pipeline.acme", OpenDesignTest.DESIGN);
        open(file);
        final String[] title = new String[1];
        // "The family does not have an associated style": Create new style, then the dialog
        Workbench.onDialog(new Workbench.DialogDriver() {
            public void drive(Shell confirm) {
                Workbench.onDialog(new Workbench.DialogDriver() {
                    public void drive(Shell shell) throws Exception {
                        title[0] = shell.getText();
                        choose(comboWith(shell, "Oval"), "Oval");
                        choose(comboWith(shell, "10"), "3");
                        DialogWatcher._driving++; Workbench.shot("/tmp/wfam-visdlg.png"); DialogWatcher._driving--;
                        Workbench.press(shell, "OK");
                    }
                });
                Workbench.press(confirm, "OK");
            }
        });
        doubleClick("FilterT");
        assertEquals("Edit Visualization of FilterT", title[0]);
        ElementVisualization vis = VisualStyleRegistry.getVisualization(type("FilterT"));
        assertEquals(ElementVisualization.Shape.OVAL, vis.getShape());
        assertEquals(3, vis.getOutlineWidth());
        assertTrue(editor.isDirty());
        assertEquals("the diagram's figure", ElementVisualization.Shape.OVAL, figure("reader").getVisualization().getShape());

        editor.doSave(null);
        Workbench.processEvents();
        IFile style = file.getParent().getFile(new org.eclipse.core.runtime.Path("PipeFam.style"));
        assertTrue("style file written", style.exists());
        String xml = new String(StylePageTest.readAll(style), "UTF-8");
        assertTrue(xml, xml.contains("Oval"));

        Workbench.closeEditors();
        open(file);
        vis = VisualStyleRegistry.getVisualization(type("FilterT"));
        assertEquals(ElementVisualization.Shape.OVAL, vis.getShape());
        assertEquals(3, vis.getOutlineWidth());
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }
}
