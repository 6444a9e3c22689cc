/*
 * Host tests of the diagram's copy and paste actions, driven as a user would: select edit parts,
 * check that the action is enabled, then run it. Before each test, open() writes a design with two
 * systems, pipeline and other, and opens it. describe() flattens a system into one string, so a
 * whole result is checked in one assertion. The first test pastes into the same system, where
 * copies get a 0 suffix, and into other, where only clashing names change; it then saves and
 * reopens. The second test checks what comes along with a copy and which clipboard text pastes.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeSystem;

/** Copy two components and the connector between them, paste into this and another system. */
public class CopyPasteTest {

    /**
     * Adds a system, other, that holds only a component named reader, so a paste into it clashes
     * on reader but not on writer or pipe.
     */
    static final String DESIGN = DiagramEditTest.DESIGN
        + "System other : PipeFam = new PipeFam extended with {\n"
        + "  Component reader : FilterT = new FilterT extended with { Property vis-x : float = 100.0; Property vis-y : float = 100.0; };\n"
        + "};\n";

    IFile file;
    IEditorPart editor;

    @Before
    public void open() throws Exception {
        // The file is written again before each test, so every test starts from the same design
        // text.
        file = Workbench.writeFile("copypaste", "designs/pipeline.acme", DESIGN);
        editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
    }

    @After
    public void close() throws Exception {
        // Emptying the watcher here keeps dialogs seen in one test out of the next test's count.
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /**
     * Switches the multi-page editor to the page titled "System - name" and takes the diagram that
     * is then active; the cast fails if that page is not a diagram.
     */
    static DiagramEditor showSystem(IEditorPart editor, String name) throws Exception {
        Workbench.showPage(editor, "System - " + name);
        return (DiagramEditor) ((MultiPageAcmeEditor) editor).getActiveEditor();
    }

    /**
     * Each model object is looked up in the viewer's registry to find its edit part, and those
     * parts are selected. Events are then processed so the action can update its enablement before
     * it is read. An empty array selects nothing.
     */
    static boolean enabled(DiagramEditor diagram, String id, Object[] models) {
        GraphicalViewer viewer = (GraphicalViewer) diagram.getAdapter(GraphicalViewer.class);
        EditPart[] parts = new EditPart[models.length];
        for (int i = 0; i < models.length; i++)
            parts[i] = (EditPart) viewer.getEditPartRegistry().get(models[i]);
        viewer.setSelection(new StructuredSelection(parts));
        Workbench.processEvents();
        return ((ActionRegistry) diagram.getAdapter(ActionRegistry.class)).getAction(id).isEnabled();
    }

    /**
     * Asserting enablement first makes a disabled action fail the test instead of running with no
     * effect.
     */
    static void run(DiagramEditor diagram, String id, Object[] models) {
        assertTrue(id + " is enabled", enabled(diagram, id, models));
        ((ActionRegistry) diagram.getAdapter(ActionRegistry.class)).getAction(id).run();
        Workbench.processEvents();
    }

    /** The system's components, connectors and attachments by name, in model order. */
    static String describe(AcmeSystem sys) {
        StringBuffer b = new StringBuffer();
        for (AcmeEnumeration e = sys.getComponents(); e.moreItems();)
            b.append(((peltaZa.elements.AcmeComponent) e.getNextItem()).getName()).append(' ');
        for (AcmeEnumeration e = sys.getConnectors(); e.moreItems();)
            b.append(((peltaZa.elements.AcmeConnector) e.getNextItem()).getName()).append(' ');
        for (AcmeEnumeration e = sys.getAttachments(); e.moreItems();) {
            AcmeAttachment a = (AcmeAttachment) (Object) e.getNextItem();
            // Each attachment prints as component.port-connector.role, e.g.
            // reader.output-pipe.source.
            b.append(a.getPort().getParent().getName() + "." + a.getPort().getName() + "-"
                + a.getRole().getParent().getName() + "." + a.getRole().getName() + " ");
        }
        // The trim removes the space left after the last name.
        return b.toString().trim();
    }

    @Test
    public void copyTwoComponentsAndTheirConnectorIntoThisAndAnotherSystem() throws Exception {
        DiagramEditor pipeline = showSystem(editor, "pipeline");
        AcmeSystem sys = pipeline.getAcmeSystem();
        // Both ends of pipe are copied with it, so its two attachments come along.
        run(pipeline, "copy", new Object[] { sys.getComponent("reader"), sys.getComponent("writer"), sys.getConnector("pipe") });
        run(pipeline, "paste", new Object[0]);
        // Copies get a 0 suffix and are wired to each other, e.g. reader0.output to pipe0.source,
        // leaving the original pipe untouched.
        assertEquals("reader writer reader0 writer0 pipe pipe0 reader.output-pipe.source writer.input-pipe.sink"
            + " reader0.output-pipe0.source writer0.input-pipe0.sink", describe(sys));
        GraphicalViewer viewer = (GraphicalViewer) pipeline.getAdapter(GraphicalViewer.class);
        // Edit parts for the new component and for the new connector's sink role show that the
        // paste reached the diagram as well as the model.
        assertNotNull(viewer.getEditPartRegistry().get(sys.getComponent("writer0")));
        assertNotNull(viewer.getEditPartRegistry().get(sys.getConnector("pipe0").getRole("sink")));

        DiagramEditor other = showSystem(editor, "other");
        // In other, reader already exists, so the pasted reader becomes reader0 while writer and
        // pipe keep their names; the attachment follows the renamed component.
        run(other, "paste", new Object[0]);
        assertEquals("reader reader0 writer pipe reader0.output-pipe.source writer.input-pipe.sink", describe(other.getAcmeSystem()));
        viewer = (GraphicalViewer) other.getAdapter(GraphicalViewer.class);
        assertNotNull(viewer.getEditPartRegistry().get(other.getAcmeSystem().getConnector("pipe")));

        // Saving and reopening checks that both pastes survive in the file, each system with its
        // own reader0 attachment line.
        editor.doSave(null);
        String text = Workbench.readFile(file);
        assertTrue(text, text.contains("Attachment reader0.output to pipe0.source"));
        assertTrue(text, text.contains("Attachment reader0.output to pipe.source"));
        Workbench.closeEditors();
        editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        other = showSystem(editor, "other");
        assertEquals("reader reader0 writer pipe reader0.output-pipe.source writer.input-pipe.sink", describe(other.getAcmeSystem()));
        // No dialog, such as an error report, may have been recorded during the test.
        assertEquals(0, DialogWatcher.takeClosed().size());
    }

    @Test
    public void onlyOurClipboardTextPastesAndOnlyWholeAttachmentsCome() throws Exception {
        DiagramEditor pipeline = showSystem(editor, "pipeline");
        AcmeSystem sys = pipeline.getAcmeSystem();
        assertFalse("nothing to copy", enabled(pipeline, "copy", new Object[0]));
        // a connector copied without its components comes without attachments
        run(pipeline, "copy", new Object[] { sys.getConnector("pipe"), sys.getComponent("writer") });
        run(pipeline, "paste", new Object[0]);
        // Only writer0 and pipe0 arrive, with the writer's attachment alone, because reader was
        // not in the copy.
        assertEquals("reader writer writer0 pipe pipe0 reader.output-pipe.source writer.input-pipe.sink"
            + " writer0.input-pipe0.sink", describe(sys));
        // text that the copy action did not write is not pasted
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        // Paste stays disabled for text without the leading AcmeElement line used in the next
        // step.
        clipboard.setContents(new Object[] { "Component x = { };" }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
        assertFalse(enabled(pipeline, "paste", new Object[0]));
        // tagged text that is no design pastes nothing
        clipboard = new Clipboard(Display.getCurrent());
        clipboard.setContents(new Object[] { "AcmeElement\nnot a design" }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
        // The AcmeElement line enables paste, but text after it that is no design adds nothing;
        // the system is expected unchanged.
        run(pipeline, "paste", new Object[0]);
        assertEquals("reader writer writer0 pipe pipe0 reader.output-pipe.source writer.input-pipe.sink"
            + " writer0.input-pipe0.sink", describe(sys));
    }
}
