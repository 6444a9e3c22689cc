/*
 * Host tests that open an Acme design file in the multi-page editor and check what reaches the
 * file on save. Edits can come from the text page or the diagram page. Save As from either page
 * must write a copy and switch the editor to it, and a file that does not parse must open as text
 * alone. Each test writes its own file, opens it with the editor id from OpenDesignTest, drives a
 * page, then asserts on the file, the parsed design and the dirty flag. The helpers reach the text
 * page's document and the parsed system. closeEditors runs after every test and drains
 * DialogWatcher, so dialogs recorded by one test are not seen by the next.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeSystem;

/** Edit the text or the model and save; a file that does not parse. */
public class EditSaveTest {

    /**
     * A family F with component type CT, and a system S holding component a of type CT. The last
     * "};" in this text closes S, so text inserted at that index becomes a member of S.
     */
    static final String DESIGN = "Family F = {\n"
        + "  Component Type CT = { };\n"
        + "};\n"
        + "System S : F = new F extended with {\n"
        + "  Component a : CT = new CT;\n"
        + "};\n";

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        // Drains the closed-dialog record so the next test's checks start empty.
        DialogWatcher.takeClosed();
    }

    static IDocument document(IEditorPart editor) throws Exception {
        // The text page is found by its tab title and its document comes from its document
        // provider, so replacing text in it marks the editor dirty, as the first test checks.
        ITextEditor text = (ITextEditor) Workbench.pageEditor(editor, "Acme Source");
        return text.getDocumentProvider().getDocument(text.getEditorInput());
    }

    static AcmeSystem system(MultiPageAcmeEditor editor, String name) {
        // When the text does not parse, getAcmeDesign returns null (the broken-file test asserts
        // this), so the helper returns null instead of throwing.
        return editor.getAcmeDesign() == null ? null : editor.getAcmeDesign().getSystem(name);
    }

    /** Waits until the editor's design has the component (the reparse rebuilds the pages later). */
    static boolean waitForComponent(final MultiPageAcmeEditor editor, final String sys, final String comp) throws Exception {
        // The reparse lands later, so waitFor polls the callable until it yields true or the
        // timeout passes, and the result tells which happened.
        return Workbench.waitFor(new Callable() {
            public Object call() {
                AcmeSystem s = system(editor, sys);
                return Boolean.valueOf(s != null && s.getComponent(comp) != null);
            }
        }, 5000);
    }

    @Test
    public void savingTheTextReparsesAndSavingTheDiagramRegeneratesTheText() throws Exception {
        IFile file = Workbench.writeFile("editsave", "designs/edit.acme", DESIGN);
        final MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);

        // the text page: add a component in the text and save
        Workbench.showPage(editor, "Acme Source");
        IDocument doc = document(editor);
        // lastIndexOf finds the "};" that closes S, and a zero-length replace there inserts
        // "Component b" as S's last member.
        int end = doc.get().lastIndexOf("};");
        doc.replace(end, 0, "  Component b : CT = new CT;\n");
        assertTrue(editor.isDirty());
        Workbench.page().saveEditor(editor, false);
        assertTrue("the file holds the new text", Workbench.readFile(file).indexOf("Component b : CT = new CT;") >= 0);
        // The save writes the text at once, but the model is reparsed later, so the new component
        // is waited for before the dirty check.
        assertTrue("the reparsed model has the new component", waitForComponent(editor, "S", "b"));
        assertFalse(editor.isDirty());

        // the diagram page: a command on the design's stack, then save
        Workbench.showPage(editor, "System - S");
        AcmeSystem s = system(editor, "S");
        // The command is executed straight on the design, without a diagram tool. The save then
        // regenerates the text from the model, so the text must hold c and the b added earlier,
        // and it must equal the text page's document.
        new CreateElementCommand(s, new AcmeComponent("c"), new Point(50, 50), null).execute(editor.getAcmeDesign());
        assertTrue(editor.isDirty());
        Workbench.page().saveEditor(editor, false);
        String saved = Workbench.readFile(file);
        assertTrue("the file text is regenerated from the model: " + saved, saved.indexOf("Component c") >= 0);
        assertTrue(saved.indexOf("Component b") >= 0);
        assertEquals(saved, document(editor).get());
        assertFalse(editor.isDirty());
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /** File > Save As... from the diagram page and from the text page writes the new file and shows it. */
    @Test
    public void saveAsFromEitherPageWritesAndShowsTheNewFile() throws Exception {
        IFile file = Workbench.writeFile("editsave", "designs/saveas.acme", DESIGN);
        final MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // The diagram page writes copy0.acme and the text page writes copy1.acme, both next to the
        // original file.
        String[] pages = { "System - S", "Acme Source" };
        for (int i = 0; i < pages.length; i++) {
            Workbench.showPage(editor, pages[i]);
            final IFile copy = file.getParent().getFile(new Path("copy" + i + ".acme"));
            // The driver is registered before the menu item fires. It replaces each Text field
            // ending in ".acme" with the copy's name, then presses OK.
            Workbench.whenDialog("OK", new Workbench.ShellDriver() {
                public void drive(Shell shell) {
                    // the file name field shows the file's name
                    java.util.List texts = Workbench.widgets(shell, Text.class);
                    for (int k = 0; k < texts.size(); k++)
                        if (((Text) texts.get(k)).getText().endsWith(".acme"))
                            ((Text) texts.get(k)).setText(copy.getName());
                    Workbench.press(shell, "OK");
                }
            });
            // The File menu is found by its mnemonic label, and Save As gets the Selection event a
            // menu click sends.
            Menu menu = Workbench.menuItem(Workbench.page().getWorkbenchWindow().getShell().getMenuBar(), "&File").getMenu();
            Workbench.menuItem(menu, "Save &As...").notifyListeners(SWT.Selection, new Event());
            assertNull(Workbench.driverError());
            assertTrue(pages[i], copy.exists() && Workbench.readFile(copy).indexOf("Component a : CT") >= 0);
            // Passes once the editor input is the copy and the design has been parsed again with
            // system S in it.
            assertTrue("the editor shows " + copy.getName(), Workbench.waitFor(new Callable() {
                public Object call() {
                    return Boolean.valueOf(copy.equals(((IFileEditorInput) editor.getEditorInput()).getFile())
                            && editor.getAcmeDesign() != null && system(editor, "S") != null);
                }
            }, 5000));
            assertFalse(editor.isDirty());
        }
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /** After leaving the text page reparsed it, one Ctrl+S on the diagram page leaves the editor clean. */
    @Test
    public void oneSaveAfterAReparseLeavesTheEditorClean() throws Exception {
        IFile file = Workbench.writeFile("editsave", "designs/reparse.acme", DESIGN);
        final MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        Workbench.showPage(editor, "Acme Source");
        IDocument doc = document(editor);
        // The edit is not saved; leaving the text page for the diagram page triggers the reparse.
        doc.replace(doc.get().lastIndexOf("};"), 0, "  Component b : CT = new CT;\n");
        Workbench.showPage(editor, "System - S");
        assertTrue(waitForComponent(editor, "S", "b"));
        // The callable never returns true, so this only waits out the 1500 timeout before the
        // dirty check.
        Workbench.waitFor(new Callable() {
            public Object call() {
                return Boolean.FALSE;
            }
        }, 1500);
        assertTrue(editor.isDirty());
        // A single Ctrl+S on the diagram page's control must write b and leave the editor clean.
        Workbench.ctrlKey(Workbench.activeControl(editor), 's');
        assertTrue(Workbench.readFile(file).indexOf("Component b : CT") >= 0);
        assertFalse(editor.isDirty());
    }

    @Test
    public void aFileThatDoesNotParseOpensAsTextAloneUntilItIsFixed() throws Exception {
        IFile file = Workbench.writeFile("editsave", "designs/broken.acme", DESIGN.replace("Component a", "Component a a"));
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // With no design, only the text page is created.
        assertEquals(Arrays.asList(new String[] { "Acme Source" }), Workbench.pageTitles(editor));
        String dialogs = DialogWatcher.takeClosed().toString();
        assertTrue(dialogs, dialogs.startsWith("[Parse Error:") && dialogs.indexOf("The design could not be parsed") > 0);
        assertNull(editor.getAcmeDesign());

        // a save that still does not parse: the text is written, the pages stay away
        document(editor).replace(0, 0, "// still broken\n");
        Workbench.page().saveEditor(editor, false);
        assertTrue(Workbench.readFile(file).startsWith("// still broken"));
        assertEquals(Arrays.asList(new String[] { "Acme Source" }), Workbench.pageTitles(editor));
        dialogs = DialogWatcher.takeClosed().toString();
        // (the watcher may then also reread the changed file and show the parse error again)
        assertTrue(dialogs, dialogs.indexOf("Save Error:  Encountered \" <IDENTIFIER> \"a \"\" at line 6") > 0);

        // Setting the text back to DESIGN makes the save write it verbatim and lets the reparse
        // succeed.
        document(editor).set(DESIGN);
        Workbench.page().saveEditor(editor, false);
        assertEquals(DESIGN, Workbench.readFile(file));
        assertTrue("the fixed text is parsed", waitForComponent(editor, "S", "a"));
        // Processes events so the rebuilt family and system pages are present before their titles
        // are compared.
        Workbench.processEvents();
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - F", "System - S" }), Workbench.pageTitles(editor));
    }
}
