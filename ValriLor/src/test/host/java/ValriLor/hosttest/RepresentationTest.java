/*
 * Host tests drive the multi-page Acme editor through representation work: adding a representation
 * to a component through a dialog, binding an inner port to the outer one from the
 * representation's diagram, deleting and undoing that binding, navigating up and removing the
 * representation. answerDialog queues a runnable on the display that polls the visible JFace
 * dialog shells every 10 ms until answer finds one whose list is filled. runDialogAction then runs
 * the action that opens that dialog with DialogWatcher paused. The AutoOpenRepresentations
 * preference, set true by two tests, is reset after each test.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;

import ValriLor.ValriLorPlugin;
import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeBindingsMap;
import peltaZa.representations.AcmeRepresentation;

/**
 * Add a representation to a component (its system opens as a page with
 * DiagramEditor.AutoOpenRepresentations set), bind an inner port to the outer one, navigate up,
 * remove the representation.
 */
public class RepresentationTest {

    /**
     * With this preference true a newly added representation's system becomes the diagram page, as
     * the first test's page titles show; with its default the second test finds the pages
     * unchanged.
     */
    static final String AUTO_OPEN = "DiagramEditor.AutoOpenRepresentations";

    @After
    public void closeEditors() throws Exception {
        // Resetting here keeps one test's true value from changing which page is active in the
        // next test.
        ValriLorPlugin.getDefault().getPreferenceStore().setToDefault(AUTO_OPEN);
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /** The first control of that class in the shell, depth first. */
    static Control find(Control control, Class type) {
        // The control itself is checked before its children, so passing a shell can return the
        // shell when it is of that class.
        if (type.isInstance(control))
            return control;
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                Control found = find(children[i], type);
                if (found != null)
                    return found;
            }
        }
        // Null when nothing in the subtree is of that class; answer relies on this to fall back
        // from List to Table.
        return null;
    }

    /** The shell's button with that text. */
    static Button button(Control control, String text) {
        // The text must match exactly, including any mnemonic ampersand SWT keeps in a button's
        // text.
        if (control instanceof Button && ((Button) control).getText().equals(text))
            return (Button) control;
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                Button found = button(children[i], text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Answers the dialog that the next action opens: types the name (if any) into its text field,
     * selects every entry of its list and presses OK.
     */
    static void answerDialog(final String name) {
        answerDialog(name, "OK");
    }

    /** Like answerDialog(name), pressing the button with that text. */
    static void answerDialog(final String name, final String pressed) {
        // Taken on the calling UI thread and captured by the runnable, which needs it later to
        // list shells and re-post itself.
        final Display display = Display.getCurrent();
        // asyncExec runs the runnable only when the event loop next dispatches, which happens
        // inside the modal loop of the dialog the action opens, so the answer arrives while the
        // action's run is still blocked.
        display.asyncExec(new Runnable() {
            public void run() {
                Shell[] shells = display.getShells();
                for (int i = 0; i < shells.length; i++) {
                    Shell shell = shells[i];
                    // JFace windows store themselves as their shell's data, so this picks out open
                    // JFace dialogs and skips the workbench shell.
                    if (!shell.isDisposed() && shell.isVisible() && shell.getData() instanceof org.eclipse.jface.dialogs.Dialog) {
                        try {
                            // A true result ends the polling; a false one (list still empty) lets
                            // the loop go on to other shells and then retry.
                            if (answer(shell, name, pressed))
                                return;
                        } catch (RuntimeException e) {
                            // Closing the shell before rethrowing ends the dialog's modal loop, so
                            // the blocked action returns instead of waiting on a dialog nobody
                            // answers.
                            shell.close();
                            throw e;
                        }
                    }
                }
                // No dialog answered yet: the same runnable is posted again after 10 ms, and this
                // repeats until answer returns true.
                display.timerExec(10, this);
            }
        });
    }

    /**
     * Runs the action that opens the dialog answered by answerDialog. DialogWatcher would close
     * the dialog if its check came first, so it pauses meanwhile.
     */
    static void runDialogAction(DiagramEditor diagram, String id) {
        // Paused before the run, because the action blocks in the dialog until answerDialog's
        // runnable has answered it.
        DialogWatcher.stop();
        try {
            Workbench.action(diagram, id).run();
        } finally {
            // In finally so the watcher restarts even when the action throws.
            DialogWatcher.start();
        }
        Workbench.processEvents();
    }

    /**
     * Types the name (if any) into the dialog's text field, selects every entry of its list and
     * presses the button; false while the list is still empty.
     */
    static boolean answer(Shell shell, String name, String pressed) {
        // A List is looked for first; dialogs with a Table fall back to it.
        Control list = find(shell, List.class);
        if (list == null)
            list = find(shell, org.eclipse.swt.widgets.Table.class);
        // the list of representations is filled after the dialog opens
        if (list instanceof org.eclipse.swt.widgets.Table && ((org.eclipse.swt.widgets.Table) list).getItemCount() == 0)
            return false;
        // A null name leaves the text field untouched, as when the remove dialog is answered with
        // answerDialog(null).
        if (name != null)
            ((Text) find(shell, Text.class)).setText(name);
        // Every entry is selected, so with one representation or one type listed that entry is the
        // choice.
        if (list instanceof List)
            ((List) list).selectAll();
        else
            ((org.eclipse.swt.widgets.Table) list).selectAll();
        // Programmatic selection in SWT sends no Selection event, so the dialog's listeners are
        // notified by hand to see the selected entries.
        list.notifyListeners(SWT.Selection, new Event());
        // The button is pressed through its Selection event, which runs the dialog's OK or Cancel
        // handling as a click would.
        button(shell, pressed).notifyListeners(SWT.Selection, new Event());
        return true;
    }

    /** The edit part of the diagram's binding point for the outer port. */
    static EditPart bindingPoint(DiagramEditor diagram, AcmePort outer) {
        // Binding points sit among the root edit part's children, and the outer port is compared
        // by identity.
        for (Iterator i = diagram.getRootEditPart().getChildren().iterator(); i.hasNext();) {
            EditPart part = (EditPart) i.next();
            if (part.getModel() instanceof SystemEditPart.BindingPoint
                    && ((SystemEditPart.BindingPoint) part.getModel())._outer == outer)
                return part;
        }
        // Null when the diagram shows no binding point for that port.
        return null;
    }

    @Test
    public void representationBindingNavigateUpAndRemove() throws Exception {
        // Set before the editor opens, so adding the representation replaces the shown system
        // page.
        ValriLorPlugin.getDefault().getPreferenceStore().setValue(AUTO_OPEN, true);
        IFile file = Workbench.writeFile("reps", "designs/pipeline.acme", OpenDesignTest.DESIGN);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        DiagramEditor diagram = Workbench.showSystem(editor, "pipeline");
        AcmeComponent reader = diagram.getAcmeSystem().getComponent("reader");

        // add a representation: its system opens as the diagram page
        Workbench.select(diagram, new Object[] { reader });
        // Queued before runDialogAction, since the runnable can only answer once the dialog's
        // event loop is running.
        answerDialog("readerImpl");
        runDialogAction(diagram, "$AddRep$");
        assertEquals(1, reader.getRepresentations().getSize());
        AcmeRepresentation rep = (AcmeRepresentation) reader.getRepresentations().getNextItem();
        AcmeSystem inner = rep.getSystem();
        assertEquals("readerImpl", inner.getName());
        assertTrue(inner.declaresType(diagram.getAcmeSystem().getParentDesign().getFamily("PipeFam")));
        // The pipeline page is gone and the inner system's page took its place, as
        // AutoOpenRepresentations requires.
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - readerImpl" }),
                Workbench.pageTitles(editor));
        DiagramEditor repDiagram = (DiagramEditor) ((MultiPageAcmeEditor) editor).getActiveEditor();
        assertSame(inner, repDiagram.getAcmeSystem());

        // bind a port of an inner component to the outer input port
        AcmeComponent parser = new AcmeComponent("parser");
        AcmePort in = new AcmePort("text");
        parser.addPort(in);
        // The component gets its port before the command runs, so the port arrives in the inner
        // system with it and has an edit part to select.
        new CreateElementCommand(inner, parser, new Point(150, 150), null).execute(inner.getParentDesign());
        Workbench.processEvents();
        EditPart point = bindingPoint(repDiagram, reader.getPort("input"));
        assertNotNull("binding point of reader.input", point);
        // The selection holds the binding point and the inner port's part, the two ends the New
        // binding action takes.
        repDiagram.getGraphicalViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(new Object[] {
                point, repDiagram.getGraphicalViewer().getEditPartRegistry().get(in) }));
        Workbench.processEvents();
        assertTrue(Workbench.action(repDiagram, "New binding").isEnabled());
        Workbench.action(repDiagram, "New binding").run();
        Workbench.processEvents();
        // A fresh enumeration's first item; the map holds just this one binding here.
        AcmeBinding binding = (AcmeBinding) ((AcmeBindingsMap) rep.getAbstractionMap()).getBindings().getNextItem();
        assertSame(reader.getPort("input"), binding.getOuter());
        assertSame(in, binding.getInner());
        // the line runs from the outer binding point to the inner port
        org.eclipse.draw2d.PolylineConnection line = null;
        EditPart linePart = null;
        // The last Binding part found is kept; with one binding it is the line just made.
        for (Iterator i = repDiagram.getRootEditPart().getChildren().iterator(); i.hasNext();) {
            EditPart part = (EditPart) i.next();
            if (part.getModel() instanceof SystemEditPart.Binding)
                line = (org.eclipse.draw2d.PolylineConnection) ((GraphicalEditPart) (linePart = part)).getFigure();
        }
        // The line's ends are the centers of the binding point figure and of the inner port
        // figure.
        assertEquals(((GraphicalEditPart) point).getFigure().getBounds().getCenter(), line.getPoints().getFirstPoint());
        assertEquals(((GraphicalEditPart) repDiagram.getGraphicalViewer().getEditPartRegistry().get(in)).getFigure().getBounds().getCenter(),
                line.getPoints().getLastPoint());
        // Delete takes the binding away, and Undo brings it back to the representation
        repDiagram.getGraphicalViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(linePart));
        Workbench.action(repDiagram, "delete").run();
        Workbench.processEvents();
        assertEquals(0, ((AcmeBindingsMap) rep.getAbstractionMap()).getBindings().getSize());
        Workbench.action(repDiagram, "undo").run();
        Workbench.processEvents();
        assertEquals(1, ((AcmeBindingsMap) rep.getAbstractionMap()).getBindings().getSize());
        // Undo puts the same binding object back with its representation as parent.
        assertSame(rep, binding.getParentRep());

        // navigate up to the system of the represented component
        Workbench.select(repDiagram, new Object[] { parser });
        Workbench.action(repDiagram, "$NavUpRep$").run();
        Workbench.processEvents();
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline" }),
                Workbench.pageTitles(editor));
        // the tool bar's zoom acts on the renewed page
        diagram = (DiagramEditor) ((MultiPageAcmeEditor) editor).getActiveEditor();
        Workbench.runToolBarAction(editor, org.eclipse.gef.ui.actions.GEFActionConstants.ZOOM_OUT);
        // The tool bar's zoom out must reach this page's ZoomManager, dropping its zoom below 1.
        assertTrue(((org.eclipse.gef.editparts.ZoomManager) diagram.getAdapter(org.eclipse.gef.editparts.ZoomManager.class)).getZoom() < 1);

        // remove the representation
        Workbench.select(diagram, new Object[] { reader });
        // No name is typed; every listed representation is selected, so the only one is removed.
        answerDialog(null);
        runDialogAction(diagram, "$DelRep$");
        assertEquals(0, reader.getRepresentations().getSize());
        // Every dialog opened by the test was answered, so the watcher closed none.
        assertEquals("dialogs left open", 0, DialogWatcher.takeClosed().size());
    }

    @Test
    public void representationActionsFollowTheSelectionUndoAndBindOnce() throws Exception {
        IFile file = Workbench.writeFile("reps2", "designs/pipeline.acme", OpenDesignTest.DESIGN);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        DiagramEditor diagram = Workbench.showSystem(editor, "pipeline");
        org.eclipse.gef.commands.CommandStack stack = (org.eclipse.gef.commands.CommandStack) diagram
                .getAdapter(org.eclipse.gef.commands.CommandStack.class);
        AcmeComponent reader = diagram.getAcmeSystem().getComponent("reader");

        // a port takes no representation; a component without one has none to remove; a
        // top-level system has nothing above it
        Workbench.select(diagram, new Object[] { reader.getPort("input") });
        // The add action stays disabled while a port is selected.
        assertFalse(Workbench.action(diagram, "$AddRep$").isEnabled());
        Workbench.select(diagram, new Object[] { reader });
        assertFalse(Workbench.action(diagram, "$DelRep$").isEnabled());
        // The component has no representation yet, and the top-level system has no component above
        // it.
        assertFalse(Workbench.action(diagram, "$NavUpRep$").isEnabled());

        // cancelled, nothing is added
        answerDialog("none", "Cancel");
        // Pressing Cancel leaves the component without a representation.
        runDialogAction(diagram, "$AddRep$");
        assertEquals(0, reader.getRepresentations().getSize());

        // without AutoOpenRepresentations the pages stay; undo and redo
        answerDialog("readerImpl");
        runDialogAction(diagram, "$AddRep$");
        assertEquals(1, reader.getRepresentations().getSize());
        // AUTO_OPEN keeps its default here, so the page titles do not change after the add.
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline" }),
                Workbench.pageTitles(editor));
        // Undo and redo go straight to the design's stack, taking the representation away and
        // back.
        stack.undo();
        assertEquals(0, reader.getRepresentations().getSize());
        stack.redo();
        assertEquals(1, reader.getRepresentations().getSize());
        Workbench.select(diagram, new Object[] { reader });
        // With the representation restored by redo, removing it becomes possible.
        assertTrue(Workbench.action(diagram, "$DelRep$").isEnabled());
    }

    @Test
    public void aBindingIsMadeOnceAndOnlyToAPort() throws Exception {
        ValriLorPlugin.getDefault().getPreferenceStore().setValue(AUTO_OPEN, true);
        IFile file = Workbench.writeFile("reps3", "designs/pipeline.acme", OpenDesignTest.DESIGN);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        DiagramEditor diagram = Workbench.showSystem(editor, "pipeline");
        AcmeComponent reader = diagram.getAcmeSystem().getComponent("reader");
        Workbench.select(diagram, new Object[] { reader });
        answerDialog("readerImpl");
        runDialogAction(diagram, "$AddRep$");
        DiagramEditor repDiagram = (DiagramEditor) ((MultiPageAcmeEditor) editor).getActiveEditor();
        AcmeSystem inner = repDiagram.getAcmeSystem();
        AcmeComponent parser = new AcmeComponent("parser");
        AcmePort text = new AcmePort("text");
        parser.addPort(text);
        new CreateElementCommand(inner, parser, new Point(150, 150), null).execute(inner.getParentDesign());
        Workbench.processEvents();
        EditPart point = bindingPoint(repDiagram, reader.getPort("input"));
        java.util.Map parts = repDiagram.getGraphicalViewer().getEditPartRegistry();

        // the inner end must be a port
        repDiagram.getGraphicalViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(new Object[] {
                point, parts.get(parser) }));
        // The component itself is no port, so the binding action stays disabled for this pair.
        assertFalse(Workbench.action(repDiagram, "New binding").isEnabled());

        // once bound, the same pair cannot be bound again
        repDiagram.getGraphicalViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(new Object[] {
                point, parts.get(text) }));
        // Run without an enabled check, as the binding point and port make a valid pair.
        Workbench.action(repDiagram, "New binding").run();
        // After one binding the same pair no longer enables the action.
        assertFalse(Workbench.action(repDiagram, "New binding").isEnabled());
        AcmeRepresentation rep = inner.getParentRepresentation();
        // Exactly one binding exists in the representation's map.
        assertEquals(1, ((AcmeBindingsMap) rep.getAbstractionMap()).getBindings().getSize());
    }
}
