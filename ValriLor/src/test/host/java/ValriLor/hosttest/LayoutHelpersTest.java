package ValriLor.hosttest;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.IMenuBuilder;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;

/**
 * The diagram's layout helpers: reset system layout, adjust and reset port
 * alignment, reset a role route, show the grid.
 */
public class LayoutHelpersTest {

    /**
     * FilterT has the ports input and output; reader adds a third.
     */
    static final String FAMILY = "Family PipeFam = {\n"
        + "  Port Type DataPortT = { };\n"
        + "  Role Type EndT = { };\n"
        + "  Component Type FilterT = { Port input : DataPortT = new DataPortT; Port output : DataPortT = new DataPortT; };\n"
        + "  Connector Type PipeT = { Role source : EndT = new EndT; Role sink : EndT = new EndT; };\n"
        + "};\n";

    /**
     * reader was moved by hand (vis-x, vis-y); the family's style places FilterTs by a rule. (No
     * connector: attached roles with bendpoints drift further at every layout, until the diagram's
     * overview image is too large for the X server; a fault of the role drawing.)
     */
    static final String LAID_OUT = FAMILY
        + "System pipeline : PipeFam = new PipeFam extended with {\n"
        + "  Component reader : FilterT = new FilterT extended with { Property vis-x : float = 400.0; Property vis-y : float = 300.0;\n"
        + "    Port extra : DataPortT = new DataPortT; };\n"
        + "  Component writer : FilterT = new FilterT;\n"
        + "};\n";

    /** Rule placement for FilterTs; their ports go along the bottom edge, from the left, in order. */
    static final String STYLE = "<visstyle><layout association=\"PipeFam\" name=\"Grid\" rows=\"1\" cols=\"2\">"
        + "<placementRule type=\"FilterT\" region=\"1\" side=\"Left\" alignment=\"Top\"/></layout>"
        + "<visualization association=\"FilterT\" type=\"COMPONENT\"><shape direction=\"East\" outlineStyle=\"Solid\""
        + " outlineWidth=\"1\" replicate=\"false\" type=\"Rectangle\"><fillColor blue=\"70\" green=\"100\" red=\"40\"/>"
        + "<outlineColor blue=\"0\" green=\"0\" red=\"0\"/><size height=\"50\" heightResizeable=\"true\""
        + " preserveAspectRatio=\"false\" width=\"100\" widthResizeable=\"true\"/></shape><label horizAlign=\"Center\""
        + " margin=\"10\" source=\"Acme Identifier\" vertAlign=\"Center\" wordwrap=\"false\"><labelColor blue=\"0\""
        + " green=\"0\" red=\"0\"/></label><font bold=\"false\" height=\"10\" italics=\"false\" name=\"Arial\"/>"
        + "<restrictPortType allowedTypes=\"\" on=\"false\"/><forcePortPlacement on=\"true\"><portPlacementRule"
        + " alignment=\"Left\" portType=\"port\" side=\"Bottom\"/></forcePortPlacement><resizeToFitPorts on=\"true\"/>"
        + "</visualization></visstyle>";

    /** The sink role of an unattached connector has bendpoints set by hand. */
    static final String ROUTED = FAMILY
        + "System pipeline : PipeFam = new PipeFam extended with {\n"
        + "  Connector pipe : PipeT = new PipeT extended with { Role sink : EndT = new EndT extended with {\n"
        + "    Property vis-bendpoints : string = \"300,50 300,150\"; }; };\n"
        + "};\n";

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /**
     * Each call uses its own project, so files written for one design do not mix with another.
     */
    static DiagramEditor open(String project, String text, String style) throws Exception {
        // The style is written beside the design and named like the family. With null none is
        // written, so no placement rules apply.
        if (style != null)
            Workbench.writeFile(project, "designs/PipeFam.style", style);
        IFile file = Workbench.writeFile(project, "designs/pipe.acme", text);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        return Workbench.showSystem(editor, "pipeline");
    }

    static Point center(DiagramEditor diagram, AcmePort port) {
        return diagram.getFigure(port).getBounds().getCenter();
    }

    static String order(AcmePort port) {
        // Compared only for equality; the value's form does not matter here.
        return port.getProperty("vis-order").getValue().toString();
    }

    @Test
    public void layoutHelpersPlaceTheDiagramAgain() throws Exception {
        DiagramEditor diagram = open("layout", LAID_OUT, STYLE);
        AcmeComponent reader = diagram.getAcmeSystem().getComponent("reader");

        // reset system layout: the hand-moved reader goes back to its placement rule
        assertTrue(Workbench.action(diagram, "$ResetSystemLayout$").isEnabled());
        // Reader loses its hand placement, and with nothing placed by hand the action turns off.
        Workbench.action(diagram, "$ResetSystemLayout$").run();
        Workbench.processEvents();
        assertNull(reader.getProperty("vis-x"));
        assertFalse(Workbench.action(diagram, "$ResetSystemLayout$").isEnabled());

        // adjust port alignment: move a port past its neighbour along the edge, then swap two
        AcmePort input = reader.getPort("input");
        Workbench.select(diagram, new Object[] { input });
        // The menu is built for the one selected port.
        IContributionItem[] items = ((IMenuBuilder) Workbench.action(diagram, "$AdjustPortAlignment$")).buildMenu().getItems();
        // input lies between extra and output
        assertEquals(2, items.length);
        assertEquals("Move Left", ((ActionContributionItem) items[0]).getAction().getText());
        assertEquals("Move Right", ((ActionContributionItem) items[1]).getAction().getText());
        Point before = center(diagram, input);
        String orderBefore = order(input);
        ((ActionContributionItem) items[1]).getAction().run();
        Workbench.processEvents();
        // The order changes, and the port moves right along the bottom edge at the same height.
        assertFalse(orderBefore.equals(order(input)));
        assertTrue("the port moved right", center(diagram, input).x > before.x);
        assertEquals(before.y, center(diagram, input).y);
        AcmePort output = reader.getPort("output");
        String inputOrder = order(input), outputOrder = order(output);
        // With two ports of one component selected, the action swaps their orders.
        Workbench.select(diagram, new Object[] { input, output });
        Workbench.action(diagram, "$AdjustPortAlignment$").run();
        Workbench.processEvents();
        assertEquals(outputOrder, order(input));
        assertEquals(inputOrder, order(output));

        // reset port alignment: the ports go back to their first order
        Workbench.select(diagram, new Object[] { reader });
        // Applies to the selected component's ports.
        Workbench.action(diagram, "$ResetPortAlignment$").run();
        Workbench.processEvents();
        assertEquals(orderBefore, order(input));
        // The port returns to the same centre it had before both moves.
        assertEquals(before, center(diagram, input));

        // show grid toggles the grid of the diagram
        boolean grid = diagram.isShowGrid();
        // The state flips at once, without processing events. The editor and the action's checked
        // state both report it.
        Workbench.action(diagram, GEFActionConstants.TOGGLE_GRID_VISIBILITY).run();
        assertEquals(!grid, diagram.isShowGrid());
        assertEquals(!grid, Workbench.action(diagram, GEFActionConstants.TOGGLE_GRID_VISIBILITY).isChecked());
        Workbench.closeEditors();

        // reset role route: the sink's hand-made bendpoints are dropped
        diagram = open("route", ROUTED, null);
        AcmeRole sink = diagram.getAcmeSystem().getConnector("pipe").getRole("sink");
        // Selecting the connector resets the routes of its roles.
        Workbench.select(diagram, new Object[] { diagram.getAcmeSystem().getConnector("pipe") });
        Workbench.action(diagram, "$ResetRoleRoute$").run();
        Workbench.processEvents();
        assertNull(sink.getProperty("vis-bendpoints"));
        assertEquals("dialogs shown", 0, DialogWatcher.takeClosed().size());
    }

    @Test
    public void layoutHelpersUndoAndStayOffWithoutSomethingToDo() throws Exception {
        DiagramEditor diagram = open("layout2", LAID_OUT, STYLE);
        // Undo goes through the editor's own command stack.
        org.eclipse.gef.commands.CommandStack stack = (org.eclipse.gef.commands.CommandStack) diagram
                .getAdapter(org.eclipse.gef.commands.CommandStack.class);
        AcmeComponent reader = diagram.getAcmeSystem().getComponent("reader");
        AcmeComponent writer = diagram.getAcmeSystem().getComponent("writer");

        // after a saved edit, reset system layout makes the design dirty and save drops the
        // hand-made place; undo puts it back, dirty again, and save writes it
        IEditorPart editor = Workbench.page().getActiveEditor();
        IFile file = ((org.eclipse.ui.IFileEditorInput) editor.getEditorInput()).getFile();
        // A port swap is saved first, so the dirty state that follows comes from the reset alone.
        Workbench.select(diagram, new Object[] { reader.getPort("input"), reader.getPort("output") });
        Workbench.action(diagram, "$AdjustPortAlignment$").run();
        editor.doSave(null);
        Workbench.processEvents();
        Workbench.action(diagram, "$ResetSystemLayout$").run();
        Workbench.processEvents();
        assertTrue(editor.isDirty());
        editor.doSave(null);
        // The saved file no longer holds reader's hand-made vis-x.
        assertFalse(Workbench.readFile(file).contains("vis-x : float = 400.0;"));
        stack.undo();
        Workbench.processEvents();
        // Undo restores exactly 400 (delta 0).
        assertEquals(400f, ((peltaZa.properties.AcmeFloat) reader.getProperty("vis-x").getValue()).getValue(), 0f);
        assertTrue(editor.isDirty());
        editor.doSave(null);
        assertTrue(Workbench.readFile(file).contains("vis-x : float = 400.0;"));
        // Reader is placed by hand again, so reset is offered again.
        assertTrue(Workbench.action(diagram, "$ResetSystemLayout$").isEnabled());

        // undo of a swap gives the ports their order back
        AcmePort input = reader.getPort("input"), output = reader.getPort("output");
        String inputOrder = order(input);
        Workbench.select(diagram, new Object[] { input, output });
        Workbench.action(diagram, "$AdjustPortAlignment$").run();
        // Undo follows the run directly, with no events processed in between.
        stack.undo();
        assertEquals(inputOrder, order(input));

        // ports of two components, or a component, cannot be adjusted
        Workbench.select(diagram, new Object[] { input, writer.getPort("input") });
        // Ports of two different components.
        assertFalse(Workbench.action(diagram, "$AdjustPortAlignment$").isEnabled());
        Workbench.select(diagram, new Object[] { reader });
        assertFalse(Workbench.action(diagram, "$AdjustPortAlignment$").isEnabled());
        Workbench.closeEditors();

        // without placement rules there is no layout to reset; a role without bendpoints has no
        // route to reset; undo gives the bendpoints back
        diagram = open("route2", ROUTED, null);
        stack = (org.eclipse.gef.commands.CommandStack) diagram.getAdapter(org.eclipse.gef.commands.CommandStack.class);
        // Without a style there are no placement rules, so reset stays off.
        assertFalse(Workbench.action(diagram, "$ResetSystemLayout$").isEnabled());
        AcmeRole source = diagram.getAcmeSystem().getConnector("pipe").getRole("source");
        AcmeRole sink = diagram.getAcmeSystem().getConnector("pipe").getRole("sink");
        Workbench.select(diagram, new Object[] { source });
        // Source has no bendpoints, so there is no route to reset.
        assertFalse(Workbench.action(diagram, "$ResetRoleRoute$").isEnabled());
        Workbench.select(diagram, new Object[] { sink });
        Workbench.action(diagram, "$ResetRoleRoute$").run();
        stack.undo();
        // Undo restores the bendpoint string exactly.
        assertEquals("300,50 300,150", ((peltaZa.properties.AcmeString) sink.getProperty("vis-bendpoints").getValue()).getValue());
    }
}
