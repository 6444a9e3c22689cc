package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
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
 * The visualization dialog, opened by a double click on a type of the style page,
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
        doubleClick(0, typeName);
    }

    /** Double-clicks the type's row in a style list: 0 components, 1 connectors. */
    void doubleClick(int section, String typeName) throws Exception {
        Table t = (Table) Workbench.widgets(Workbench.activeControl(familyPage), Table.class).get(section);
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

    /** Selects the entry of the dialog's n-th list and presses the n-th button of the text. */
    static void moveWith(Shell shell, int list, String entry, String button, int n) {
        org.eclipse.swt.widgets.List l = (org.eclipse.swt.widgets.List) Workbench.widgets(shell, org.eclipse.swt.widgets.List.class).get(list);
        l.select(l.indexOf(entry));
        List buttons = Workbench.widgets(shell, org.eclipse.swt.widgets.Button.class);
        for (int i = 0; i < buttons.size(); i++)
            if (((org.eclipse.swt.widgets.Button) buttons.get(i)).getText().equals(button) && n-- == 0) {
                ((org.eclipse.swt.widgets.Button) buttons.get(i)).notifyListeners(SWT.Selection, new Event());
                return;
            }
        throw new IllegalStateException("no button " + button);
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

    /**
     * The dialog's placement rule table: its context menu offers Delete Rule, and its first rule,
     * set to the Top side with the Left alignment and then moved to the Left side, which offers
     * no Left alignment, goes back to Default.
     */
    static void ruleMenuAndSideChange(Shell shell) throws Exception {
        List tables = Workbench.widgets(shell, Table.class);
        Table rules = null;
        for (int i = 0; i < tables.size(); i++)
            if (((Table) tables.get(i)).getColumnCount() > 2
                    && ((Table) tables.get(i)).getColumn(((Table) tables.get(i)).getColumnCount() - 2).getText().equals("Side"))
                rules = (Table) tables.get(i);
        assertNotNull(Workbench.menuItem(rules.getMenu(), "Delete Rule"));
        org.eclipse.jface.viewers.ICellModifier cells = ((org.eclipse.jface.viewers.TableViewer) rules.getParent().getClass()
                .getMethod("getViewer", new Class[0]).invoke(rules.getParent(), new Object[0])).getCellModifier();
        String[] properties = { "Side", "Alignment", "Side" };
        int[] indexes = { 3, 1, 1 };
        for (int i = 0; i < 3; i++) {
            assertTrue(cells.canModify(rules.getItem(0).getData(), properties[i]));
            cells.getValue(rules.getItem(0).getData(), properties[i]);
            cells.modify(rules.getItem(0), properties[i], new Integer(indexes[i]));
        }
        assertEquals(new Integer(0), cells.getValue(rules.getItem(0).getData(), "Alignment"));
    }

    /** The figure of a component on the system page. */
    AcmeVisElement figure(String component) throws Exception {
        editor.setActiveAcmePage(MultiPageAcmeEditor.SYSTEM_PAGE);
        Workbench.processEvents();
        DiagramEditor diagram = (DiagramEditor) editor.getActiveEditor();
        return (AcmeVisElement) ((GraphicalEditPart) diagram.getEditPart(
                editor.getAcmeDesign().getSystem("pipeline").getComponent(component))).getFigure();
    }

    @Test
    public void dialogChangesTheTypeVisualizationAndSaveKeepsIt() throws Exception {
        IFile file = Workbench.writeFile("visdialog", "designs/pipeline.acme", OpenDesignTest.DESIGN);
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

        Workbench.page().saveEditor(editor, false);
        assertFalse("one save leaves the editor clean", editor.isDirty());
        IFile style = file.getParent().getFile(new org.eclipse.core.runtime.Path("PipeFam.style"));
        assertTrue("style file written", style.exists());
        String xml = Workbench.readFile(style);
        assertTrue(xml, xml.contains("Oval"));

        Workbench.closeEditors();
        open(file);
        vis = VisualStyleRegistry.getVisualization(type("FilterT"));
        assertEquals(ElementVisualization.Shape.OVAL, vis.getShape());
        assertEquals(3, vis.getOutlineWidth());
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /** Answers "Create new style" and hands the next dialog to the driver. */
    static Workbench.DialogDriver createStyleThen(final Workbench.DialogDriver next) {
        return new Workbench.DialogDriver() {
            public void drive(Shell confirm) {
                Workbench.onDialog(next);
                Workbench.press(confirm, "OK");
            }
        };
    }

    static Workbench.DialogDriver shapeAnd(final String shape, final String button) {
        return new Workbench.DialogDriver() {
            public void drive(Shell shell) {
                choose(comboWith(shell, "Oval"), shape);
                Workbench.press(shell, button);
            }
        };
    }

    /**
     * The diagram's "edvisln" action: disabled while the family has no style, then it opens the
     * dialog on the selected element's type; Cancel leaves the type's visualization alone, OK
     * changes it and the figure. A component deleted from the diagram beforehand does not stop
     * the new style (its figure no longer listens to the default visualization the style resets).
     */
    @Test
    public void editVisualizationActionOnADiagramElement() throws Exception {
        open(Workbench.writeFile("visaction", "designs/pipeline.acme", OpenDesignTest.DESIGN));
        AcmeVisElement reader = figure("reader");
        DiagramEditor diagram = (DiagramEditor) editor.getActiveEditor();
        org.eclipse.jface.action.IAction action = ((org.eclipse.gef.ui.actions.ActionRegistry)
                diagram.getAdapter(org.eclipse.gef.ui.actions.ActionRegistry.class)).getAction("edvisln");
        diagram.getGraphicalViewer().select(diagram.getEditPart(editor.getAcmeDesign().getSystem("pipeline").getComponent("reader")));
        Workbench.processEvents();
        assertFalse("no style yet: the default visualization is not edited", action.isEnabled());
        // a figure taken off the diagram stops listening to the visualization it was drawn with
        Workbench.select(diagram, new Object[] { editor.getAcmeDesign().getSystem("pipeline").getComponent("writer") });
        Workbench.action(diagram, "delete").run();
        Workbench.processEvents();
        assertNull(editor.getAcmeDesign().getSystem("pipeline").getComponent("writer"));

        editor.setActiveAcmePage(MultiPageAcmeEditor.FAMILY_PAGE);
        Workbench.processEvents();
        Workbench.onDialog(createStyleThen(shapeAnd("Oval", "OK")));
        doubleClick("FilterT");
        // the new style refreshed the diagram's palette, so going back to the diagram renews its page
        reader = figure("reader");
        diagram = (DiagramEditor) editor.getActiveEditor();
        diagram.getGraphicalViewer().select(diagram.getEditPart(editor.getAcmeDesign().getSystem("pipeline").getComponent("reader")));
        Workbench.processEvents();
        action = Workbench.action(diagram, "edvisln");
        assertTrue(action.isEnabled());

        Workbench.onDialog(shapeAnd("Diamond", "Cancel"));
        action.run();
        Workbench.processEvents();
        assertEquals(ElementVisualization.Shape.OVAL, VisualStyleRegistry.getVisualization(type("FilterT")).getShape());
        Workbench.onDialog(shapeAnd("Diamond", "OK"));
        action.run();
        Workbench.processEvents();
        assertEquals(ElementVisualization.Shape.DIAMOND, VisualStyleRegistry.getVisualization(type("FilterT")).getShape());
        assertEquals(ElementVisualization.Shape.DIAMOND, reader.getVisualization().getShape());
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /**
     * Edit Visualization for Type from the ValriLor menu on a connector whose type has no entry in
     * its family's style: the edit becomes that type's entry, the design is dirty, the style file
     * keeps it; the default connector visualization and another open design are unchanged.
     */
    @Test
    public void editVisualizationForTypeFromTheMenuEditsOnlyThatType() throws Exception {
        // a family of its own: the family search path (the active project and its folders) finds
        // a style file of that name for the designs opened next
        IFile other = Workbench.writeFile("vismenu", "other/pipeline.acme", OpenDesignTest.DESIGN);
        MultiPageAcmeEditor otherEditor = (MultiPageAcmeEditor) Workbench.openEditor(other, OpenDesignTest.EDITOR_ID);
        Workbench.writeFile("vismenu", "designs/MenuFam.style", LayoutHelpersTest.STYLE.replace("PipeFam", "MenuFam"));
        IFile file = Workbench.writeFile("vismenu", "designs/pipeline.acme", OpenDesignTest.DESIGN.replace("PipeFam", "MenuFam"));
        open(file);
        editor.setActiveAcmePage(MultiPageAcmeEditor.SYSTEM_PAGE);
        Workbench.processEvents();
        DiagramEditor diagram = (DiagramEditor) editor.getActiveEditor();
        peltaZa.elements.AcmeConnector pipe = editor.getAcmeDesign().getSystem("pipeline").getConnector("pipe");
        Workbench.select(diagram, new Object[] { pipe });
        Workbench.onDialog(shapeAnd("Diamond", "OK"));
        MenuItem item = Workbench.menuItem(Workbench.menuItem(Workbench.page().getWorkbenchWindow().getShell().getMenuBar(),
                "&ValriLor").getMenu(), "Edit &Visualization for Type...");
        item.notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
        assertEquals(ElementVisualization.Shape.DIAMOND, VisualStyleRegistry.getVisualization(pipe).getShape());
        assertEquals(ElementVisualization.Shape.DIAMOND,
                ((AcmeVisElement) ((GraphicalEditPart) diagram.getEditPart(pipe)).getFigure()).getVisualization().getShape());
        assertEquals(ElementVisualization.Shape.OVAL, VisualStyleRegistry.DEFAULT_CONNECTOR_VISUALIZATION.getShape());
        assertEquals(ElementVisualization.Shape.OVAL, VisualStyleRegistry.getVisualization(
                otherEditor.getAcmeDesign().getSystem("pipeline").getConnector("pipe")).getShape());
        assertTrue(editor.isDirty());
        assertFalse(otherEditor.isDirty());
        editor.doSave(null);
        Workbench.processEvents();
        String xml = Workbench.readFile(file.getParent().getFile(new org.eclipse.core.runtime.Path("MenuFam.style")));
        assertTrue(xml, xml.contains("association=\"PipeT\""));
        Workbench.closeEditors();
        open(file);
        assertEquals(ElementVisualization.Shape.DIAMOND, VisualStyleRegistry.getVisualization(
                editor.getAcmeDesign().getSystem("pipeline").getConnector("pipe")).getShape());
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /** A double click on the family's name opens EditSysVisDialog: grid layout, rows and columns. */
    @Test
    public void systemLayoutDialog() throws Exception {
        open(Workbench.writeFile("syslayout", "designs/pipeline.acme", OpenDesignTest.DESIGN));
        Workbench.onDialog(createStyleThen(new Workbench.DialogDriver() {
            public void drive(Shell shell) throws Exception {
                choose(comboWith(shell, "Grid"), "Grid");
                List combos = Workbench.widgets(shell, Combo.class);
                int n = 0;
                for (int i = 0; i < combos.size() && n < 2; i++)
                    if (((Combo) combos.get(i)).isVisible() && ((Combo) combos.get(i)).indexOf("10") >= 0)
                        choose((Combo) combos.get(i), n++ == 0 ? "2" : "3");
                moveWith(shell, 0, "FilterT", "<<", 0);
                ruleMenuAndSideChange(shell);
                Workbench.press(shell, "OK");
            }
        }));
        List labels = Workbench.widgets(Workbench.activeControl(familyPage), org.eclipse.swt.widgets.Label.class);
        for (int i = 0; i < labels.size(); i++)
            if ("PipeFam".equals(((org.eclipse.swt.widgets.Label) labels.get(i)).getText())) {
                ((org.eclipse.swt.widgets.Label) labels.get(i)).notifyListeners(SWT.MouseDoubleClick, new Event());
                break;
            }
        Workbench.processEvents();
        ValriLor.ui.editors.diagram.styles.SystemVisualization sys = VisualStyleRegistry.getSysVis(editor.getAcmeDesign().getFamily("PipeFam"));
        assertEquals(ValriLor.ui.editors.diagram.styles.SystemVisualization.Layout.GRID, sys.getLayout());
        assertEquals(2, sys.getRows());
        assertEquals(3, sys.getCols());
        // the system's figure is told of the reset, also when a figure told before it has lost its
        // family (TypeAssignmentTest unassigns one): it follows the new layout
        Object view = ((GraphicalEditPart) ((DiagramEditor) Workbench.pageEditor(editor, "System - pipeline"))
                .getEditPart(editor.getAcmeDesign().getSystem("pipeline"))).getFigure();
        java.lang.reflect.Field vis = view.getClass().getDeclaredField("_vis");
        vis.setAccessible(true);
        assertSame(sys, vis.get(view));
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /**
     * The other settings of the dialog reach the style file and come back on reopening: a static
     * label, dashed outline, right-aligned label, the allowed port types and a port alignment
     * rule of a component, the allowed role types and a role route rule of a connector. Clear
     * takes a decoration off.
     */
    @Test
    public void labelOutlinePortAndRoleSettingsSurviveSaveAndReopen() throws Exception {
        IFile file = Workbench.writeFile("vissettings", "designs/pipeline.acme", OpenDesignTest.DESIGN);
        open(file);
        Workbench.onDialog(createStyleThen(new Workbench.DialogDriver() {
            public void drive(Shell shell) throws Exception {
                Workbench.press(shell, "Static Label");
                ((org.eclipse.swt.widgets.Text) Workbench.widgets(shell, org.eclipse.swt.widgets.Text.class).get(2)).setText("Filter!");
                Workbench.press(shell, "Dash");
                choose(comboWith(shell, "Left of"), "Right");
                Workbench.press(shell, "Allow only ports of these types");
                moveWith(shell, 1, "DataPortT", "<<", 0);
                moveWith(shell, 2, "DataPortT", "<<", 1);
                ruleMenuAndSideChange(shell);
                // with Clear pressed, a decoration's button takes the decoration off the style
                java.lang.reflect.Field field = shell.getData().getClass().getDeclaredField("_style");
                field.setAccessible(true);
                ElementVisualization style = (ElementVisualization) field.get(shell.getData());
                style.setDecoration(new org.eclipse.swt.graphics.Image(shell.getDisplay(), 4, 4), 0, 0);
                org.eclipse.swt.widgets.Button clear = Workbench.button(shell, "Clear");
                clear.setSelection(true);
                clear.notifyListeners(SWT.Selection, new Event());
                org.eclipse.swt.widgets.Control[] controls = clear.getParent().getChildren();
                for (int i = 0; i < controls.length; i++)
                    if (controls[i] instanceof org.eclipse.swt.widgets.Group)
                        ((org.eclipse.swt.widgets.Group) controls[i]).getChildren()[0].notifyListeners(SWT.Selection, new Event());
                assertNull(style.getDecoration(0, 0));
                Workbench.press(shell, "OK");
            }
        }));
        doubleClick("FilterT");
        Workbench.onDialog(new Workbench.DialogDriver() {
            public void drive(Shell shell) {
                Workbench.press(shell, "Allow only roles of these types");
                moveWith(shell, 1, "EndT", "<<", 0);
                moveWith(shell, 2, "EndT", "<<", 1);
                Workbench.press(shell, "OK");
            }
        });
        doubleClick(1, "PipeT");
        editor.doSave(null);
        Workbench.processEvents();
        Workbench.closeEditors();

        open(file);
        ValriLor.ui.editors.diagram.styles.ConnectorVisualization pipe =
                (ValriLor.ui.editors.diagram.styles.ConnectorVisualization) VisualStyleRegistry.getVisualization(type("PipeT"));
        assertTrue(pipe.restrictRoleTypes());
        assertEquals(Arrays.asList(new String[] { "EndT" }), new java.util.ArrayList(pipe.getAllowedRoleTypes()));
        assertEquals(1, pipe.getRoleRouteRules().size());
        assertEquals("EndT", ((ValriLor.ui.editors.diagram.styles.ConnectorVisualization.RoleRouteRule) pipe.getRoleRouteRules().get(0))._roleType);
        ValriLor.ui.editors.diagram.styles.ComponentVisualization vis =
                (ValriLor.ui.editors.diagram.styles.ComponentVisualization) VisualStyleRegistry.getVisualization(type("FilterT"));
        assertEquals(ElementVisualization.LabelOptions.STATICLABEL, vis.getLabelSource());
        assertEquals("Filter!", vis.getLabelValue());
        assertEquals(SWT.LINE_DASH, vis.getOutlineStyle());
        assertEquals(3, vis.getLabelHorizontalAlignment());
        assertTrue(vis.restrictPortTypes());
        assertEquals(Arrays.asList(new String[] { "DataPortT" }), new java.util.ArrayList(vis.getAllowedPortTypes()));
        assertEquals(1, vis.getPortPlacementRules().size());
        assertEquals("DataPortT", ((ValriLor.ui.editors.diagram.styles.PlacementRule) vis.getPortPlacementRules().get(0))._type);
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /**
     * Variants: Add... opens EditVariantDialog; a variant "load > 5" with a dashed outline is
     * applied to the component whose load is 7 only, and survives save and reopen.
     */
    @Test
    public void variantAppliesByConditionAndSurvivesReopen() throws Exception {
        IFile file = Workbench.writeFile("variants", "designs/pipeline.acme", OpenDesignTest.DESIGN
                .replace("Component Type FilterT = {", "Component Type FilterT = { Property load : int = 1;")
                .replace("Component reader : FilterT = new FilterT;", "Component reader : FilterT = new FilterT extended with { Property load : int = 7; };"));
        open(file);
        Workbench.onDialog(createStyleThen(new Workbench.DialogDriver() {
            public void drive(final Shell shell) {
                // driven from its Show event: the poll of onDialog may find this dialog's parent
                Workbench.whenDialog("OK", new Workbench.ShellDriver() {
                    public void drive(Shell variant) {
                        ((org.eclipse.swt.widgets.Text) Workbench.widgets(variant, org.eclipse.swt.widgets.Text.class).get(0)).setText("busy");
                        List combos = Workbench.widgets(variant, Combo.class);
                        ((Combo) combos.get(0)).setText("load");
                        choose((Combo) combos.get(1), ">");
                        ((org.eclipse.swt.widgets.Text) Workbench.widgets(variant, org.eclipse.swt.widgets.Text.class).get(1)).setText("5");
                        Workbench.press(variant, "Dash");
                        Workbench.press(variant, "OK");
                    }
                });
                Workbench.press(shell, "Add...");
                Workbench.press(shell, "OK");
            }
        }));
        doubleClick("FilterT");
        ElementVisualization vis = VisualStyleRegistry.getVisualization(type("FilterT"));
        assertEquals(1, vis.getVariants().size());
        peltaZa.elements.AcmeSystem sys = editor.getAcmeDesign().getSystem("pipeline");
        assertEquals(SWT.LINE_DASH, vis.getVariantToApply(sys.getComponent("reader")).getOutlineStyle());
        assertEquals(SWT.LINE_SOLID, vis.getVariantToApply(sys.getComponent("writer")).getOutlineStyle());
        editor.doSave(null);
        Workbench.processEvents();
        Workbench.closeEditors();

        open(file);
        vis = VisualStyleRegistry.getVisualization(type("FilterT"));
        sys = editor.getAcmeDesign().getSystem("pipeline");
        assertEquals(1, vis.getVariants().size());
        assertEquals(SWT.LINE_DASH, vis.getVariantToApply(sys.getComponent("reader")).getOutlineStyle());
        assertEquals(SWT.LINE_SOLID, vis.getVariantToApply(sys.getComponent("writer")).getOutlineStyle());
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }
}
