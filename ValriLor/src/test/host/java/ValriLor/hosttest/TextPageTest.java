/*
 * JUnit host tests open a design whose component b has a type that no family declares, then use
 * the Workbench helpers to drive the multi-page editor between its "Acme Source" and "System - S"
 * pages. They check the text page's annotations, hover text, selection sync and colouring, and
 * that leaving the page reparses the text, with typechecking depending on the
 * "TextEditor.AutoTypecheck" preference. The checks read the resulting problem markers on the
 * file. One test turns that preference off, and the @After method restores its default and closes
 * the editors, so no test depends on the order in which the tests run.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.junit.After;
import org.junit.Test;

import ValriLor.ValriLorPlugin;
import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.text.AcmeAnnotationHover;
import ValriLor.ui.editors.text.AcmeColorProvider;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeSystem;

/**
 * The text page colours keywords, comments and strings, shows errors as
 * annotations with their hover text, turns a text selection into a model selection, and reparses
 * (and typechecks) when the user leaves it.
 */
public class TextPageTest {

    /**
     * Component a resolves against CT, while b names MissingT, which F never declares, so every
     * test opens with one known resolution error on b.
     */
    static final String DESIGN = "Family F = {\n"
        + "  Component Type CT = { Property s : string = \"hello\"; };\n"
        + "};\n"
        + "System S : F = new F extended with {\n"
        + "  Component a : CT = new CT;\n"
        + "  Component b : MissingT = new MissingT;\n"
        + "};\n";

    @After
    public void closeEditors() throws Exception {
        // Restores the preference that the no-typecheck test switches off; otherwise a later test
        // would find no "does not typecheck" markers.
        ValriLorPlugin.getDefault().getPreferenceStore().setToDefault("TextEditor.AutoTypecheck");
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    static RGB colourAt(StyledText text, String word) {
        // Only the first occurrence of the word is looked at, and a range with no foreground
        // colour counts the same as no range, giving null.
        StyleRange style = text.getStyleRangeAtOffset(text.getText().indexOf(word));
        return style == null || style.foreground == null ? null : style.foreground.getRGB();
    }

    /** The messages of the problem markers on the file. */
    static String markers(IFile file) throws Exception {
        // Passing true also collects subtypes of PROBLEM, and DEPTH_ZERO limits the search to
        // markers on the file itself.
        IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < markers.length; i++)
            buf.append(markers[i].getAttribute(IMarker.MESSAGE, "")).append('\n');
        return buf.toString();
    }

    /** In the text page: replaces the declaration of a component by another text, then shows the diagram page. */
    static void editAndLeave(final MultiPageAcmeEditor editor, IDocument doc, String old, String replacement, final String comp)
            throws Exception {
        Workbench.showPage(editor, "Acme Source");
        int b = doc.get().indexOf("Component " + old);
        // The replaced span runs from the declaration to the end of the first "};" after it, the
        // +2 covering those two characters.
        doc.replace(b, doc.get().indexOf("};", b) + 2 - b, replacement);
        Workbench.showPage(editor, "System - S");
        // Showing the diagram page triggers the reparse; the system is looked up again on every
        // poll, and the check fails if the new component has not appeared within 5000 ms.
        assertTrue("leaving the text page reparses it", Workbench.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(EditSaveTest.system(editor, "S") != null
                        && EditSaveTest.system(editor, "S").getComponent(comp) != null);
            }
        }, 5000));
    }

    @Test
    public void theTextPageColoursAnnotatesSelectsAndReparses() throws Exception {
        IFile file = Workbench.writeFile("textpage", "designs/text.acme", DESIGN);
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // The Outline is opened so that its design browser exists for the selection check further
        // down.
        Workbench.page().showView(org.eclipse.ui.IPageLayout.ID_OUTLINE);
        Workbench.showPage(editor, "Acme Source");
        ITextEditor textEditor = (ITextEditor) Workbench.pageEditor(editor, "Acme Source");
        // The source viewer comes from the text editor's ITextOperationTarget adapter and supplies
        // both the widget and the document used below.
        ISourceViewer viewer = (ISourceViewer) textEditor.getAdapter(ITextOperationTarget.class);
        StyledText text = viewer.getTextWidget();
        IDocument doc = viewer.getDocument();

        // the error: an annotation on the line of b, with the message as hover text
        int line = doc.getLineOfOffset(doc.get().indexOf("Component b"));
        String annotations = "";
        for (Iterator i = viewer.getAnnotationModel().getAnnotationIterator(); i.hasNext();) {
            Object a = i.next();
            // Only marker annotations are gathered, and b must carry both its resolution error and
            // its typecheck error.
            if (a instanceof MarkerAnnotation)
                annotations += ((MarkerAnnotation) a).getText() + "\n";
        }
        assertTrue(annotations, annotations.indexOf("Unable to resolve type \"MissingT\" of S.b") >= 0);
        assertTrue(annotations, annotations.indexOf("Component b does not typecheck") >= 0);
        String hover = new AcmeAnnotationHover().getHoverInfo(viewer, line);
        assertTrue(hover, hover != null && hover.indexOf("MissingT") >= 0);
        assertNull(new AcmeAnnotationHover().getHoverInfo(viewer, 0));

        // selecting the text of a component selects the component
        textEditor.selectAndReveal(doc.get().indexOf("Component a") + 3, 0);
        Workbench.processEvents();
        Object selected = ((IStructuredSelection) ((org.eclipse.jface.viewers.ISelectionProvider) textEditor).getSelection()).getFirstElement();
        assertSame(editor.getAcmeDesign().getSystem("S").getComponent("a"), selected);
        assertEquals("the Outline follows", selected,
                ((IStructuredSelection) editor.getDesignBrowser().getSelection()).getFirstElement());

        // colours: keywords, strings, comments
        doc.replace(0, 0, "// a line comment\n/* a block\n   comment */\n");
        Workbench.processEvents();
        assertEquals(AcmeColorProvider.KEYWORD, colourAt(text, "Family"));
        assertTrue((text.getStyleRangeAtOffset(text.getText().indexOf("Family")).fontStyle & SWT.BOLD) != 0);
        assertEquals(AcmeColorProvider.STRING, colourAt(text, "\"hello\""));
        assertEquals(AcmeColorProvider.SINGLE_LINE_COMMENT, colourAt(text, "a line comment"));
        assertEquals(AcmeColorProvider.MULTI_LINE_COMMENT, colourAt(text, "   comment */"));
        // The undeclared type name is an ordinary identifier, so it gets the default colour rather
        // than the keyword colour.
        assertEquals(AcmeColorProvider.DEFAULT, colourAt(text, "MissingT"));

        // leaving the text page reparses it and typechecks (TextEditor.AutoTypecheck is set)
        editAndLeave(editor, doc, "b", "Component d : MissingT = new MissingT;", "d");
        assertTrue(markers(file), markers(file).indexOf("Component d does not typecheck") >= 0);
    }

    /** Once leaving the text page has renewed the pages, Ctrl+Z and the tool bar's zoom act on the page shown. */
    @Test
    public void afterTheRenewTheKeysAndTheZoomActOnThePageShown() throws Exception {
        IFile file = Workbench.writeFile("textpage", "designs/renew.acme", DESIGN);
        final MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        editAndLeave(editor, EditSaveTest.document(editor), "b", "Component e : CT = new CT;", "e");
        // Waits until the active page is a diagram showing e, so that the diagram used below
        // belongs to the renewed pages.
        assertTrue(Workbench.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(editor.getActiveEditor() instanceof DiagramEditor
                        && ((DiagramEditor) editor.getActiveEditor()).getAcmeSystem().getComponent("e") != null);
            }
        }, 5000));
        DiagramEditor diagram = (DiagramEditor) editor.getActiveEditor();
        AcmeSystem s = diagram.getAcmeSystem();
        new CreateElementCommand(s, new AcmeComponent("c"), new Point(50, 50), null).execute(editor.getAcmeDesign());
        // Ctrl+Z goes to the renewed diagram's control, so the undo only removes c if the key
        // bindings follow the page shown.
        Workbench.ctrlKey(diagram.getGraphicalViewer().getControl(), 'z');
        assertNull("undone", s.getComponent("c"));
        Workbench.runToolBarAction(editor, GEFActionConstants.ZOOM_OUT);
        // Zooming out from the tool bar must reach the renewed diagram's zoom manager, leaving its
        // level below 1.
        assertTrue(((ZoomManager) diagram.getAdapter(ZoomManager.class)).getZoom() < 1);
    }

    /** Each error has one marker, however often the design is typechecked; a mended error's marker goes. */
    @Test
    public void eachErrorHasOneMarkerUntilItIsMended() throws Exception {
        IFile file = Workbench.writeFile("textpage", "designs/markers.acme", DESIGN);
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // each model change typechecks the design again when the text page is shown
        for (int i = 0; i < 3; i++) {
            Workbench.showPage(editor, "System - S");
            // Each round adds c0, c1 and c2 a further 80 pixels down (for example, y = 210 when i
            // = 2), and then shows the text page, which typechecks again.
            new CreateElementCommand(EditSaveTest.system(editor, "S"), new AcmeComponent("c" + i), new Point(50, 50 + 80 * i), null)
                    .execute(editor.getAcmeDesign());
            Workbench.showPage(editor, "Acme Source");
        }
        Workbench.showPage(editor, "System - S");
        // Saving without confirmation puts the markers on the file before they are read.
        Workbench.page().saveEditor(editor, false);
        String markers = markers(file);
        assertTrue(markers, markers.indexOf("Component b does not typecheck") >= 0);
        // The first and last positions are equal only if the message occurs exactly once.
        assertEquals(markers, markers.indexOf("Component b does not typecheck"), markers.lastIndexOf("Component b does not typecheck"));
        // Giving d the declared type CT mends b's error, so after the save no marker may remain.
        editAndLeave(editor, EditSaveTest.document(editor), "b", "Component d : CT = new CT;", "d");
        Workbench.page().saveEditor(editor, false);
        assertEquals("", markers(file));
    }

    @Test
    public void withoutAutoTypecheckLeavingTheTextPageOnlyReparses() throws Exception {
        ValriLorPlugin.getDefault().getPreferenceStore().setValue("TextEditor.AutoTypecheck", false);
        IFile file = Workbench.writeFile("textpage", "designs/notypecheck.acme", DESIGN);
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // With typechecking off, opening the design must not add a typecheck marker.
        assertTrue(markers(file).indexOf("Component b does not typecheck") < 0);
        IDocument doc = EditSaveTest.document(editor);
        editAndLeave(editor, doc, "b", "Component e : MissingT = new MissingT;", "e");
        String markers = markers(file);
        // Resolving the types still happens on reparse, so the unresolved type of e is reported
        // even though e is not typechecked.
        assertTrue(markers, markers.indexOf("Unable to resolve type \"MissingT\" of S.e") >= 0);
        assertTrue(markers, markers.indexOf("Component e does not typecheck") < 0);

        // a text that does not parse: the user is sent back to the text page
        Workbench.showPage(editor, "Acme Source");
        // The inserted "Component e e; " cannot be parsed, so leaving the page has to fail.
        doc.replace(doc.get().indexOf("Component e"), 0, "Component e e; ");
        Workbench.showPage(editor, "System - S");
        assertTrue(DialogWatcher.takeClosed().toString().indexOf("Source Sync Error") >= 0);
        // The failed sync keeps the source page active, and the text still holds the user's broken
        // edit.
        assertSame(Workbench.pageEditor(editor, "Acme Source"), editor.getActiveEditor());
        assertTrue(doc.get().indexOf("Component e e;") >= 0);
    }
}
