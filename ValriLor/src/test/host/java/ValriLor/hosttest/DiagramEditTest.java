package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.diagram.figures.ComponentView;
import ValriLor.ui.editors.diagram.figures.ConnectorView;
import ValriLor.ui.editors.diagram.figures.PortView;
import ValriLor.ui.editors.diagram.figures.RoleView;
import ValriLor.ui.editors.diagram.parts.AttachmentEditPart;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

/**
 * The "System - pipeline" page draws the system; elements are created from the
 * palette and the New actions, edited through the edit parts' policies as the GEF tools send their
 * requests, deleted, undone and redone on the design's stack, zoomed and aligned; the file keeps it.
 */
public class DiagramEditTest {

    /** The filters' ports placed (an unplaced port gets a spot from its hash code, where a drop could find it first). */
    static final String DESIGN = "Family PipeFam = {\n"
        + "  Port Type DataPortT = { Property rate : int = 1; };\n"
        + "  Role Type EndT = { };\n"
        + "  Component Type FilterT = {\n"
        + "    Port input : DataPortT = new DataPortT extended with { Property vis-x : float = -50.0; Property vis-y : float = 0.0; };\n"
        + "    Port output : DataPortT = new DataPortT extended with { Property vis-x : float = 0.0; Property vis-y : float = 25.0; };\n"
        + "  };\n"
        + "  Connector Type PipeT = { Role source : EndT = new EndT; Role sink : EndT = new EndT; };\n"
        + "};\n"
        + "System pipeline : PipeFam = new PipeFam extended with {\n"
        + "  Component reader : FilterT = new FilterT extended with { Property vis-x : float = 150.0; Property vis-y : float = 150.0; };\n"
        + "  Component writer : FilterT = new FilterT extended with { Property vis-x : float = 450.0; Property vis-y : float = 150.0; };\n"
        + "  Connector pipe : PipeT = new PipeT extended with { Property vis-x : float = 300.0; Property vis-y : float = 300.0; };\n"
        + "  Attachments { reader.output to pipe.source; writer.input to pipe.sink; };\n"
        + "};\n";

    IFile file;
    IEditorPart editor;
    DiagramEditor diagram;
    GraphicalViewer viewer;
    ActionRegistry actions;
    AcmeSystem sys;

    @Before
    public void open() throws Exception {
        file = Workbench.writeFile("diagram", "designs/pipeline.acme", DESIGN);
        reopen();
    }

    void reopen() throws Exception {
        editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        Workbench.showPage(editor, "System - pipeline");
        diagram = (DiagramEditor) ((MultiPageAcmeEditor) editor).getActiveEditor();
        viewer = (GraphicalViewer) diagram.getAdapter(GraphicalViewer.class);
        actions = (ActionRegistry) diagram.getAdapter(ActionRegistry.class);
        sys = diagram.getAcmeSystem();
    }

    @After
    public void close() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
        Workbench.driverError();
    }

    GraphicalEditPart part(Object model) {
        return (GraphicalEditPart) viewer.getEditPartRegistry().get(model);
    }

    Rectangle bounds(Object model) {
        return part(model).getFigure().getBounds().getCopy();
    }

    /** Diagram point to viewer control coordinates, where the tools' requests have their locations. */
    Point absolute(Point p) {
        Point a = p.getCopy();
        part(sys).getFigure().translateToAbsolute(a);
        return a;
    }

    boolean enabled(String id, Object[] models) {
        EditPart[] parts = new EditPart[models.length];
        for (int i = 0; i < models.length; i++)
            parts[i] = part(models[i]);
        viewer.setSelection(new StructuredSelection(parts));
        Workbench.processEvents();
        return actions.getAction(id).isEnabled();
    }

    /** Selects the models' parts and runs the registered action, as the menu, tool bar or key does. */
    void run(String id, Object[] models) {
        assertTrue(id + " is enabled", enabled(id, models));
        actions.getAction(id).run();
        Workbench.processEvents();
    }

    /** What a GEF tool does with its request: the target part's command, on the domain's stack. */
    void perform(EditPart target, Request request) {
        Command command = target.getCommand(request);
        assertNotNull(request.getType() + " gives a command", command);
        viewer.getEditDomain().getCommandStack().execute(command);
        Workbench.processEvents();
    }

    /** A drag of a handle: source feedback at the grab point and at the drop point, then the command. */
    void drag(EditPart source, EditPart target, Request request, Point grab, Point drop) {
        if (request instanceof ReconnectRequest)
            ((ReconnectRequest) request).setLocation(absolute(grab));
        else
            ((BendpointRequest) request).setLocation(absolute(grab));
        source.showSourceFeedback(request);
        if (request instanceof ReconnectRequest)
            ((ReconnectRequest) request).setLocation(absolute(drop));
        else
            ((BendpointRequest) request).setLocation(absolute(drop));
        source.showSourceFeedback(request);
        perform(target, request);
        source.eraseSourceFeedback(request);
    }

    /**
     * The mouse on the diagram's canvas, at diagram points, as the user's hand moves it: pressed
     * at the first point, dragged through the others and released at the last (one point: a click).
     */
    void mouse(Point[] path) {
        for (int i = 0; i <= path.length; i++) {
            Point p = absolute(path[Math.min(i, path.length - 1)]);
            Event e = new Event();
            e.x = p.x;
            e.y = p.y;
            e.button = (i == 0 || i == path.length) ? 1 : 0;
            e.stateMask = (i == 0) ? 0 : SWT.BUTTON1;
            viewer.getControl().notifyListeners(i == 0 ? SWT.MouseDown : i == path.length ? SWT.MouseUp : SWT.MouseMove, e);
        }
        Workbench.processEvents();
    }

    /** Answers the next NewElementDialog with a name and one type of its list, or cancels it. */
    static void answerNewElement(final String name, final String type) {
        Workbench.whenDialog("OK", new Workbench.ShellDriver() {
            public void drive(Shell shell) {
                ((Text) Workbench.widgets(shell, Text.class).get(0)).setText(name);
                Table table = (Table) Workbench.widgets(shell, Table.class).get(0);
                for (int i = 0; i < table.getItemCount(); i++)
                    if (table.getItem(i).getText().equals(type)) {
                        table.getItem(i).setChecked(true);
                        table.select(i);
                    }
                Workbench.press(shell, type == null ? "Cancel" : "OK");
            }
        });
    }

    ToolEntry paletteEntry(PaletteContainer container, String path) {
        String label = path.substring(path.indexOf('/') + 1);
        for (Iterator i = container.getChildren().iterator(); i.hasNext();) {
            PaletteEntry e = (PaletteEntry) i.next();
            if (e instanceof ToolEntry && label.equals(e.getLabel()))
                return (ToolEntry) e;
            if (e instanceof PaletteContainer && (path.indexOf('/') < 0 || path.startsWith(e.getLabel() + "/"))) {
                ToolEntry found = paletteEntry((PaletteContainer) e, label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** A drop of the palette entry (drawer/label) at a diagram point, as the creation tool sends it. */
    void dropFromPalette(String path, Point at) {
        ToolEntry entry = paletteEntry(viewer.getEditDomain().getPaletteViewer().getPaletteRoot(), path);
        assertNotNull("palette entry " + path, entry);
        CreateRequest create = new CreateRequest();
        create.setFactory((CreationFactory) entry.getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY));
        create.setLocation(absolute(at));
        perform(part(sys), create);
    }

    @Test
    public void drawEditUndoRedoSaveAndReopen() throws Exception {
        AcmeComponent reader = sys.getComponent("reader");
        AcmeComponent writer = sys.getComponent("writer");
        AcmeConnector pipe = sys.getConnector("pipe");
        AcmeRole source = pipe.getRole("source");
        assertTrue(part(reader).getFigure() instanceof ComponentView);
        assertTrue(part(pipe).getFigure() instanceof ConnectorView);
        assertTrue(part(reader.getPort("output")).getFigure() instanceof PortView);
        assertTrue(part(sys.getAttachment(reader.getPort("output"), source)) instanceof AttachmentEditPart);
        // the role line runs from the connector to its attached port
        RoleView sourceLine = (RoleView) part(source).getFigure();
        assertEquals(bounds(pipe).getCenter(), sourceLine.getPoints().getFirstPoint());
        assertTrue(bounds(reader.getPort("output")).expand(1, 1).contains(sourceLine.getPoints().getLastPoint()));

        // create: a FilterT from the family's palette drawer, then New Connector, New Port, New Role
        dropFromPalette("PipeFam/FilterT", new Point(700, 150));
        AcmeComponent comp = sys.getComponent("comp");
        assertNotNull(comp.getPort("output"));
        assertEquals(new Point(700, 150), bounds(comp).getCenter());
        answerNewElement("pipe2", "PipeT");
        run("New Connector", new Object[0]);
        AcmeConnector pipe2 = sys.getConnector("pipe2");
        assertTrue(part(pipe2.getRole("sink")).getFigure() instanceof RoleView);
        answerNewElement("extra", "DataPortT");
        run("New Port", new Object[] { reader });
        AcmePort extra = reader.getPort("extra");
        assertTrue(part(extra).getFigure() instanceof PortView);
        answerNewElement("third", "EndT");
        run("New Role", new Object[] { pipe2 });
        AcmeRole third = pipe2.getRole("third");

        // attach: the end of pipe2.third dragged onto reader.extra
        ReconnectRequest reconnect = new ReconnectRequest(RequestConstants.REQ_RECONNECT_TARGET);
        reconnect.setConnectionEditPart((ConnectionEditPart) part(third));
        reconnect.setTargetEditPart(part(extra));
        drag(part(third), part(extra), reconnect, ((RoleView) part(third).getFigure()).getEnd(), bounds(extra).getCenter());
        assertNotNull(sys.getAttachment(extra, third));

        // move writer, resize reader
        Rectangle writerBefore = bounds(writer);
        ChangeBoundsRequest move = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
        move.setEditParts(part(writer));
        move.setMoveDelta(new Point(50, 100));
        perform(part(writer), move);
        assertEquals(writerBefore.getTranslated(50, 100), bounds(writer));
        // resize reader by its handles: the south-east corner, then the east side, undone
        Point corner = bounds(reader).getBottomRight();
        mouse(new Point[] { bounds(reader).getCenter() });
        mouse(new Point[] { corner, corner.getTranslated(10, 5), corner.getTranslated(40, 20) });
        assertEquals(new Dimension(140, 70), bounds(reader).getSize());
        Point side = bounds(reader).getRight();
        mouse(new Point[] { side, side.getTranslated(10, 0), side.getTranslated(20, 0) });
        assertEquals(new Dimension(160, 70), bounds(reader).getSize());
        run("undo", new Object[0]);
        assertEquals(new Dimension(140, 70), bounds(reader).getSize());

        // a bendpoint added in the middle of pipe.source, then moved
        Point start = sourceLine.getStart(), end = sourceLine.getEnd();
        Point mid = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
        BendpointRequest bend = new BendpointRequest();
        bend.setType(RequestConstants.REQ_CREATE_BENDPOINT);
        bend.setSource((ConnectionEditPart) part(source));
        drag(part(source), part(source), bend, mid, mid.getTranslated(0, 40));
        assertEquals(mid.getTranslated(0, 40), sourceLine.getPoints().getPoint(1));
        bend.setType(RequestConstants.REQ_MOVE_BENDPOINT);
        drag(part(source), part(source), bend, mid.getTranslated(0, 40), mid.getTranslated(-40, 60));
        assertEquals(3, sourceLine.getPoints().size());
        assertEquals(mid.getTranslated(-40, 60), sourceLine.getPoints().getPoint(1));

        // zoom and align
        run(GEFActionConstants.ZOOM_IN, new Object[0]);
        assertTrue(diagram.getZoomManager().getZoom() > 1);
        run(GEFActionConstants.ZOOM_OUT, new Object[0]);
        assertEquals(1, diagram.getZoomManager().getZoom(), 0);
        run(GEFActionConstants.ALIGN_LEFT, new Object[] { comp, reader });
        assertEquals(bounds(reader).x, bounds(comp).x);

        // delete by action and by the DEL key; undo and redo on the design's stack
        CommandStack stack = (CommandStack) diagram.getAdapter(CommandStack.class);
        assertSame(stack, viewer.getEditDomain().getCommandStack());
        run("delete", new Object[] { writer });
        assertNull(sys.getComponent("writer"));
        run("undo", new Object[0]);
        assertSame(writer, sys.getComponent("writer"));
        assertNotNull(part(writer));
        run("redo", new Object[0]);
        assertNull(sys.getComponent("writer"));
        assertNull(part(writer));
        run("undo", new Object[0]);
        viewer.setSelection(new StructuredSelection(part(comp)));
        Event key = new Event();
        key.widget = viewer.getControl();
        key.keyCode = SWT.DEL;
        key.character = 127;
        viewer.getKeyHandler().keyPressed(new KeyEvent(key));
        Workbench.processEvents();
        assertNull(sys.getComponent("comp"));
        run("undo", new Object[0]);
        assertSame(comp, sys.getComponent("comp"));

        // save, and the same diagram after reopening
        Map shown = new HashMap();
        for (AcmeEnumeration e = sys.getComponents(); e.moreItems();) {
            AcmeElement c = (AcmeElement) e.getNextItem();
            shown.put(c.getName(), bounds(c));
        }
        editor.doSave(null);
        String text = Workbench.readFile(file);
        assertTrue(text, text.contains("Component comp : FilterT"));
        assertTrue(text, text.contains("Connector pipe2 : PipeT"));
        assertTrue(text, text.contains("Port extra : DataPortT"));
        assertTrue(text, text.contains("Role third : EndT"));
        assertTrue(text, text.contains("Attachment reader.extra to pipe2.third;"));
        assertTrue(text, text.contains("Property vis-width : float = 140.0;"));
        assertTrue(text, text.contains("Property vis-x : float = 500.0;"));
        assertTrue(text, text.contains("Property vis-bendpoints : string = \"" + (mid.x - 40) + "," + (mid.y + 60) + "\";"));
        Workbench.closeEditors();
        reopen();
        for (Iterator i = shown.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            assertEquals(name, shown.get(name), bounds(sys.getComponent(name)));
        }
        assertNotNull(sys.getAttachment(sys.getComponent("reader").getPort("extra"), sys.getConnector("pipe2").getRole("third")));
        assertEquals(3, ((RoleView) part(sys.getConnector("pipe").getRole("source")).getFigure()).getPoints().size());
        assertEquals(Workbench.pageTitles(editor).toString(), 0, DialogWatcher.takeClosed().size());
    }

    @Test
    public void roleBendpointsStayWhereTheyWereSetThroughRefreshAndReopen() throws Exception {
        // roles with bendpoints, attached to ports far from the connector and from each other
        Workbench.closeEditors();
        file = Workbench.writeFile("diagram", "designs/bent.acme", DESIGN
            .replace("450.0; Property vis-y : float = 150.0;", "950.0; Property vis-y : float = 450.0;")
            .replace("300.0; };\n", "300.0;\n    Role source : EndT = new EndT extended with { Property vis-bendpoints : string = \"250,200\"; };\n"
                + "    Role sink : EndT = new EndT extended with { Property vis-bendpoints : string = \"600,300 600,450\"; };\n  };\n"));
        for (int i = 0; i < 3; i++) {
            reopen();
            part(sys).refresh();
            part(sys.getConnector("pipe")).refresh();
            part(sys).getFigure().revalidate();
            Workbench.processEvents();
            RoleView sink = (RoleView) part(sys.getConnector("pipe").getRole("sink")).getFigure();
            assertEquals(new Point(600, 300), sink.getPoints().getPoint(1));
            assertEquals(new Point(600, 450), sink.getPoints().getPoint(2));
            assertTrue(bounds(sys.getComponent("writer").getPort("input")).expand(1, 1).contains(sink.getEnd()));
            editor.doSave(null);
            Workbench.closeEditors();
        }
        String text = Workbench.readFile(file);
        assertTrue(text, text.contains("Property vis-bendpoints : string = \"250,200\";"));
        assertTrue(text, text.contains("Property vis-bendpoints : string = \"600,300 600,450\";"));
    }

    @Test
    public void newElementsFollowTheSelectionAndTheDropPoint() throws Exception {
        AcmeComponent reader = sys.getComponent("reader");
        AcmeConnector pipe = sys.getConnector("pipe");
        assertTrue(enabled("New Port", new Object[] { reader }));
        assertFalse(enabled("New Role", new Object[] { reader }));
        assertFalse(enabled("New Component", new Object[] { reader }));
        assertTrue(enabled("New Role", new Object[] { pipe }));
        assertFalse(enabled("New Port", new Object[] { pipe }));
        assertTrue(enabled("New Connector", new Object[] { sys }));
        // a cancelled dialog creates nothing
        answerNewElement("nope", null);
        run("New Connector", new Object[0]);
        assertNull(sys.getConnector("nope"));
        assertFalse(viewer.getEditDomain().getCommandStack().canUndo());
        // a port dropped from the palette onto a component becomes that component's port
        dropFromPalette("Global Typespace/Port", bounds(reader).getCenter());
        assertNotNull(reader.getPort("p"));
        assertTrue(part(reader.getPort("p")).getFigure() instanceof PortView);
    }

    /** Rename (direct edit) on the model's figure: the name typed into its text, then Return. */
    void directEdit(Object model, String name) {
        run(GEFActionConstants.DIRECT_EDIT, new Object[] { model });
        Text text = (Text) Workbench.widgets(viewer.getControl(), Text.class).get(0);
        text.setText(name);
        text.notifyListeners(SWT.DefaultSelection, new Event());
        Workbench.processEvents();
    }

    @Test
    public void directEditRenamesUndoablyAndRefusesATakenName() throws Exception {
        AcmeComponent reader = sys.getComponent("reader");
        AcmeConnector pipe = sys.getConnector("pipe");
        directEdit(reader, "source");
        assertSame(reader, sys.getComponent("source"));
        directEdit(pipe, "flow");
        assertSame(pipe, sys.getConnector("flow"));
        run("undo", new Object[0]);
        assertSame(pipe, sys.getConnector("pipe"));
        // a taken name is refused with the Element view's dialog, and the name stays
        directEdit(reader, "writer");
        assertEquals("source", reader.getName());
        assertTrue(DialogWatcher.takeClosed().toString().indexOf("Naming error") >= 0);
        editor.doSave(null);
        assertTrue(Workbench.readFile(file).contains("Component source : FilterT"));
    }

    /** On a diagram page Ctrl+Z, Ctrl+Y, Ctrl+C, Ctrl+V and Ctrl+S undo, redo, copy, paste and save; so does the diagram's Save action. */
    @Test
    public void theKeysUndoRedoCopyPasteAndSave() throws Exception {
        AcmeComponent reader = sys.getComponent("reader");
        // the keys leave the text page's actions with the page
        Workbench.showPage(editor, "Acme Source");
        Workbench.showPage(editor, "System - pipeline");
        run("delete", new Object[] { reader });
        Workbench.ctrlKey(viewer.getControl(), 'z');
        assertNotNull("undone", sys.getComponent("reader"));
        Workbench.ctrlKey(viewer.getControl(), 'y');
        assertNull("redone", sys.getComponent("reader"));
        Workbench.ctrlKey(viewer.getControl(), 'z');
        enabled("copy", new Object[] { reader });
        Workbench.ctrlKey(viewer.getControl(), 'c');
        Workbench.ctrlKey(viewer.getControl(), 'v');
        assertNotNull("pasted", sys.getComponent("reader0"));
        Workbench.ctrlKey(viewer.getControl(), 's');
        assertFalse(editor.isDirty());
        assertTrue(Workbench.readFile(file).contains("Component reader0"));
        // the diagram's own Save action saves the design as well
        run("delete", new Object[] { sys.getComponent("reader0") });
        Workbench.action(diagram, "save").run();
        Workbench.processEvents();
        assertFalse(editor.isDirty());
        assertFalse(Workbench.readFile(file).contains("Component reader0"));
    }

    @Test
    public void deleteAndDetachAreUndoneWhole() throws Exception {
        AcmeComponent reader = sys.getComponent("reader");
        AcmeConnector pipe = sys.getConnector("pipe");
        assertFalse("the system is not deleted", enabled("delete", new Object[] { sys }));
        // a component deleted with one of its ports comes back with each port once
        run("delete", new Object[] { reader, reader.getPort("output") });
        assertNull(sys.getComponent("reader"));
        assertEquals(1, sys.getAttachments().getSize());
        run("undo", new Object[0]);
        assertEquals(2, reader.getPorts().getSize());
        assertEquals(2, sys.getAttachments().getSize());
        assertNotNull(part(reader.getPort("output")));
        // a connector takes its attachments with it, and brings them back
        run("delete", new Object[] { pipe });
        assertEquals(0, sys.getAttachments().getSize());
        run("undo", new Object[0]);
        assertEquals(2, sys.getAttachments().getSize());
        // a role end dragged off its port onto the empty diagram comes loose there
        AcmeRole source = pipe.getRole("source");
        ReconnectRequest reconnect = new ReconnectRequest(RequestConstants.REQ_RECONNECT_TARGET);
        reconnect.setConnectionEditPart((ConnectionEditPart) part(source));
        reconnect.setTargetEditPart(part(sys));
        drag(part(source), part(sys), reconnect, ((RoleView) part(source).getFigure()).getEnd(), new Point(250, 400));
        assertNull(sys.getAttachment(reader.getPort("output"), source));
        assertEquals(new Point(250, 400), ((RoleView) part(source).getFigure()).getEnd());
        run("undo", new Object[0]);
        assertNotNull(sys.getAttachment(reader.getPort("output"), source));
        assertTrue(bounds(reader.getPort("output")).expand(1, 1).contains(((RoleView) part(source).getFigure()).getEnd()));
    }

    /** Bendpoints made and moved with the mouse at 75 % and at 150 % stay where they are dropped. */
    @Test
    public void bendpointsStayWhereTheMouseDropsThemAtAnyZoom() throws Exception {
        AcmeRole source = sys.getConnector("pipe").getRole("source");
        RoleView line = (RoleView) part(source).getFigure();
        Point start = line.getStart(), end = line.getEnd();
        run(GEFActionConstants.ZOOM_OUT, new Object[0]);
        assertEquals(0.75, diagram.getZoomManager().getZoom(), 0);
        Workbench.select(diagram, new Object[] { source });
        mouse(new Point[] { new Point((start.x + end.x) / 2, (start.y + end.y) / 2), new Point(200, 230), new Point(160, 240) });
        assertEquals(new Point(160, 240), line.getPoints().getPoint(1));
        run(GEFActionConstants.ZOOM_IN, new Object[0]);
        run(GEFActionConstants.ZOOM_IN, new Object[0]);
        assertEquals(1.5, diagram.getZoomManager().getZoom(), 0);
        Workbench.select(diagram, new Object[] { source });
        mouse(new Point[] { new Point(160, 240), new Point(170, 230), new Point(180, 220) });
        // a screen pixel is 2/3 of a diagram unit here
        Point moved = line.getPoints().getPoint(1);
        assertTrue(moved.toString(), moved.getDistance(new Point(180, 220)) <= 1);
        editor.doSave(null);
        assertTrue(Workbench.readFile(file).contains("Property vis-bendpoints : string = \"" + moved.x + "," + moved.y + "\";"));
        Workbench.closeEditors();
        reopen();
        assertEquals(moved, ((RoleView) part(sys.getConnector("pipe").getRole("source")).getFigure()).getPoints().getPoint(1));
    }

    /**
     * A role's end dragged off its port and back, twice: each drag measures its own distance from
     * the grab point to the end (the first step after the grab), so the end lands where dropped.
     */
    @Test
    public void roleEndDraggedOntoAPortAttachesEachTime() throws Exception {
        AcmePort output = sys.getComponent("reader").getPort("output");
        AcmeRole source = sys.getConnector("pipe").getRole("source");
        for (int i = 0; i < 2; i++) {
            // grabbed 24 px before the end and dropped on the empty diagram: the end lands beyond
            dragRoleEnd(source, 24, false, new Point(230, 260));
            assertNull(sys.getAttachment(output, source));
            // grabbed 10 px before the end, pulled onto the end first, dropped on the port
            dragRoleEnd(source, 10, true, bounds(output).getCenter());
            assertNotNull("attached at drag " + i, sys.getAttachment(output, source));
        }
        editor.doSave(null);
        assertTrue(Workbench.readFile(file).contains("Attachment reader.output to pipe.source;"));
    }

    void dragRoleEnd(AcmeRole role, int before, boolean ontoEnd, Point drop) {
        Workbench.select(diagram, new Object[] { role });
        RoleView line = (RoleView) part(role).getFigure();
        Point end = line.getEnd(), from = line.getLastBendpoint();
        double d = end.getDistance(from);
        Point grab = new Point(end.x + (int) Math.round((from.x - end.x) * before / d), end.y + (int) Math.round((from.y - end.y) * before / d));
        mouse(new Point[] { grab, ontoEnd ? end : grab.getTranslated(6, 6), drop });
    }
}
