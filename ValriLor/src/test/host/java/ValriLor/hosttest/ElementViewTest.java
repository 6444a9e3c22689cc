/*
 * Host tests for the Element view, which shows and edits the element selected in the diagram or
 * the Outline. Before each test, open writes ev.acme, opens it, activates system S's page and
 * shows the view, keeping its current page. The tests then select an element, drive the view's
 * Properties, Rules, Structure and Types tabs, and check the model, the design's command stack,
 * the tables and the saved text. Dialogs are answered by drivers registered with
 * Workbench.whenDialog before the action that opens them. The helpers find actions by their text,
 * and they select tabs, rows and tool items by sending the Selection events a click would.
 * Preferences changed by a test are reset in finally blocks.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.views.ElementView;
import ValriLor.ui.views.ElementViewPage;
import ValriLor.util.ValriLorChangeManager;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeSystem;

/** The Element view shows and edits the element selected in the diagram. */
public class ElementViewTest {

    /**
     * Component a has its own cost property, b has none, and c takes load = 3 from CT. PT and CT2
     * are the types the Structure and Types tabs assign.
     */
    static final String DESIGN = "Family F = {\n"
        + "  Port Type PT = { };\n"
        + "  Component Type CT = { Property load : int = 3; };\n"
        + "  Component Type CT2 = { };\n"
        + "};\n"
        + "System S : F = new F extended with {\n"
        + "  Component a = { Property cost : int = 5; };\n"
        + "  Component b = { };\n"
        + "  Component c : CT = new CT;\n"
        + "};\n";

    /**
     * All five fields are set by open before every test; reopenedViewShowsEachTabsButtons replaces
     * page when it reopens the view.
     */
    IFile file;
    MultiPageAcmeEditor editor;
    AcmeDesign design;
    AcmeSystem sys;
    ElementViewPage page;

    @Before
    public void open() throws Exception {
        file = Workbench.writeFile("views", "designs/ev.acme", DESIGN);
        editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // The system page is activated before the design is read and the view is shown. Processing
        // events afterwards gives the view a current page for the editor.
        Workbench.activatePage(editor, "System - S");
        design = editor.getAcmeDesign();
        sys = design.getSystem("S");
        ElementView view = (ElementView) Workbench.page().showView("ValriLor.ui.views.ElementView");
        Workbench.processEvents();
        page = (ElementViewPage) view.getCurrentPage();
    }

    @After
    public void close() throws Exception {
        Workbench.closeEditors();
        // Drains the closed dialogs and any stored driver error so neither carries into the next
        // test.
        DialogWatcher.takeClosed();
        Workbench.driverError();
    }

    /** Selects the element in the system's diagram, as a click does. */
    void selectInDiagram(AcmeComponent c) {
        // The edit part is looked up from the model element, and selecting it in its viewer sends
        // the selection the view listens to. Processing events lets the view refresh.
        EditPart ep = editor.getDiagramEditor().getEditPart(c);
        ep.getViewer().select(ep);
        Workbench.processEvents();
    }

    /**
     * Collects the text of column col for each row in order; the tests look up property names in
     * column 1.
     */
    static List<String> column(Table table, int col) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < table.getItemCount(); i++)
            l.add(table.getItem(i).getText(col));
        return l;
    }

    Table propertyTable() {
        return page.getPropertyList().getViewer().getTable();
    }

    /**
     * Every contribution is cast to an action item, and the first whose action text equals text is
     * run. The test fails if none matches.
     */
    void runContribution(String text) {
        IContributionItem[] items = page.getPropertyList().getContributions();
        for (int i = 0; i < items.length; i++) {
            ActionContributionItem item = (ActionContributionItem) items[i];
            if (item.getAction().getText().equals(text)) {
                item.getAction().run();
                Workbench.processEvents();
                return;
            }
        }
        fail("no action " + text);
    }

    /**
     * Fills the property dialog (name, type: null keeps them; the value) and presses OK; with an
     * error list, records and closes the error dialog OK shows, then cancels.
     */
    static void drivePropertyDialog(final String name, final String type, final String value, final List<String> errors) {
        // The name goes into the dialog's first Text, the type into its first Combo, and the value
        // into its second Text. A null name or type leaves that field as the dialog filled it.
        Workbench.whenDialog("Assign Value to Property", new Workbench.ShellDriver() {
            public void drive(final Shell shell) {
                if (name != null)
                    ((Text) Workbench.widget(shell, Text.class, 0)).setText(name);
                if (type != null)
                    ((Combo) Workbench.widget(shell, Combo.class, 0)).setText(type);
                org.eclipse.swt.widgets.Button assign = Workbench.button(shell, "Assign Value to Property");
                // setSelection alone sends no SWT event, so select is also called so the
                // checkbox's listeners see it turned on.
                if (!assign.getSelection()) {
                    assign.setSelection(true);
                    Workbench.select(assign, false);
                }
                ((Text) Workbench.widget(shell, Text.class, 1)).setText(value);
                // With an error list, a second driver records the title of the next dialog, such
                // as "Type error", and closes it.
                if (errors != null)
                    Workbench.whenDialog(null, new Workbench.ShellDriver() {
                        public void drive(Shell err) {
                            errors.add(err.getText());
                            err.close();
                        }
                    });
                Workbench.select(Workbench.button(shell, "OK"), false);
                // An accepted OK disposes the dialog; only when OK was refused is Cancel pressed
                // to close it.
                if (errors != null && !shell.isDisposed())
                    Workbench.select(Workbench.button(shell, "Cancel"), false);
            }
        });
    }

    @Test
    public void selectedElementIsShownAndEdited() throws Exception {
        AcmeComponent a = sys.getComponent("a");
        selectInDiagram(a);

        TabFolder folder = page.getFolder();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < folder.getItemCount(); i++)
            tabs.add(folder.getItem(i).getText());
        // The five tabs and their order; the Representations tab is not driven by any test here.
        assertEquals("[Properties, Rules, Structure, Types, Representations]", tabs.toString());
        assertEquals("a", page.getName().getText());
        assertTrue(column(propertyTable(), 1).contains("cost"));

        // rename and comment: typed, then Enter
        page.getName().setText("alpha");
        // The name field is set, then selected; a's name is checked right after, and the comment
        // field is handled the same way.
        Workbench.select(page.getName(), true);
        page.getComment().setText("the first");
        Workbench.select(page.getComment(), true);
        assertEquals("alpha", a.getName());
        assertEquals("the first", a.getComment());
        assertTrue("editor dirty after rename", editor.isDirty());

        // new property through the dialog, the value parsed as Armani
        drivePropertyDialog("weight", "int", "7", null);
        runContribution("New Property...");
        assertNull(Workbench.driverError());
        assertEquals("7", String.valueOf(a.getProperty("weight").getValue()));
        assertTrue(column(propertyTable(), 1).contains("weight"));
        // Undo removing weight and redo restoring it show the new property was added through the
        // design's command stack.
        CommandStack stack = ValriLorChangeManager.globalChangeManager.getCommandStack(design);
        stack.undo();
        assertNull(a.getProperty("weight"));
        stack.redo();
        assertNotNull(a.getProperty("weight"));

        // doSave writes text regenerated from the model, so the rename, the comment and the new
        // property all appear in the file.
        editor.doSave(null);
        Workbench.processEvents();
        String text = Workbench.readFile(file);
        assertTrue(text, text.contains("Component alpha"));
        assertTrue(text, text.contains("weight : int = 7"));
        assertTrue(text, text.contains("the first"));
        assertFalse(editor.isDirty());
    }

    @Test
    public void wrongValuesAndIllegalNamesAreRefused() throws Exception {
        AcmeComponent b = sys.getComponent("b");
        selectInDiagram(b);
        CommandStack stack = ValriLorChangeManager.globalChangeManager.getCommandStack(design);
        // The top undo command is kept so the test can later show that neither refused input
        // pushed a command.
        Object undo = stack.getUndoCommand();

        // a name taken by a sibling: refused with its message, the field shows the old name
        page.getName().setText("a");
        Workbench.select(page.getName(), true);
        assertEquals("b", b.getName());
        assertEquals("b", page.getName().getText());
        List closed = DialogWatcher.takeClosed();
        assertEquals(closed.toString(), 1, closed.size());
        assertTrue(closed.toString(), closed.get(0).toString().startsWith("Naming error: ") && closed.get(0).toString().contains("already defined"));

        // a value that does not fit the type, and one that does not parse: refused, nothing added
        List<String> errors = new ArrayList<String>();
        // "\"heavy\"" is a string for an int property and gives "Type error"; "3 +" does not parse
        // and gives "Parse error". The list keeps the order of the two runs.
        drivePropertyDialog("weight", "int", "\"heavy\"", errors);
        runContribution("New Property...");
        drivePropertyDialog("weight", "int", "3 +", errors);
        runContribution("New Property...");
        assertNull(Workbench.driverError());
        assertEquals("[Type error, Parse error]", errors.toString());
        assertNull(b.getProperty("weight"));
        assertSame(undo, stack.getUndoCommand());
        assertFalse(column(propertyTable(), 1).contains("weight"));
    }

    @Test
    public void propertyEditedAndDeletedInTheTable() throws Exception {
        AcmeComponent a = sys.getComponent("a");
        selectInDiagram(a);
        Table table = propertyTable();
        // The row is found by the property name in column 1 and selected before the double-click.
        int row = column(table, 1).indexOf("cost");
        table.setSelection(row);

        // double-click opens ModifyPropertyDialog
        drivePropertyDialog(null, null, "8", null);
        page.getPropertyList().handleDoubleClick();
        Workbench.processEvents();
        assertNull(Workbench.driverError());
        assertEquals("8", String.valueOf(a.getProperty("cost").getValue()));
        assertTrue(editor.isDirty());

        // The cost row is looked up again by name before Delete runs on the selection.
        table.setSelection(column(table, 1).indexOf("cost"));
        runContribution("Delete property");
        assertNull(a.getProperty("cost"));
        assertFalse(column(table, 1).contains("cost"));
        // Undoing the delete restores cost in both the model and the table.
        ValriLorChangeManager.globalChangeManager.getCommandStack(design).undo();
        Workbench.processEvents();
        assertNotNull(a.getProperty("cost"));
        assertTrue(column(table, 1).contains("cost"));
    }

    /** The part on the Element view's tab of the given title, its tab shown as a click does. */
    Object showTab(String title) {
        // setSelection does not notify, so a Selection event naming the tab item is sent as a
        // click would. The item's data is returned, and callers cast it to the tab's part.
        TabFolder folder = page.getFolder();
        for (int i = 0; i < folder.getItemCount(); i++)
            if (folder.getItem(i).getText().equals(title)) {
                folder.setSelection(i);
                org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
                e.item = folder.getItem(i);
                folder.notifyListeners(org.eclipse.swt.SWT.Selection, e);
                Workbench.processEvents();
                return folder.getItem(i).getData();
            }
        fail("no tab " + title);
        return null;
    }

    /** Runs the toolbar action of the shown tab with the given text, as the view's toolbar does. */
    void runToolbarAction(String text) {
        // Unlike runContribution, items that are not action contributions are skipped, so the tool
        // bar may hold other items.
        IContributionItem[] items = page.getToolBar().getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i] instanceof ActionContributionItem
                    && ((ActionContributionItem) items[i]).getAction().getText().equals(text)) {
                ((ActionContributionItem) items[i]).getAction().run();
                Workbench.processEvents();
                return;
            }
        fail("no toolbar action " + text);
    }

    /** Types the rule into the rule dialog, presses Parse, then OK. */
    static void driveRuleDialog(final String rule) {
        // Parse runs before OK; after a rule that does not parse or typecheck, OK stays disabled,
        // as badRulesAreShownAndEvaluationFollowsThePreference records.
        Workbench.whenDialog("Parse", new Workbench.ShellDriver() {
            public void drive(Shell shell) {
                ((org.eclipse.swt.custom.StyledText) Workbench.widget(shell, org.eclipse.swt.custom.StyledText.class, 0)).setText(rule);
                Workbench.select(Workbench.button(shell, "Parse"), false);
                Workbench.select(Workbench.button(shell, "OK"), false);
            }
        });
    }

    static boolean figureHasError(org.eclipse.draw2d.IFigure figure) throws Exception {
        // hasError is looked up as a declared method of AcmeVisElement and made accessible before
        // invoking. The figure passed in must be an AcmeVisElement, or invoke throws.
        java.lang.reflect.Method m = ValriLor.ui.editors.diagram.figures.AcmeVisElement.class.getDeclaredMethod("hasError");
        m.setAccessible(true);
        return ((Boolean) m.invoke(figure)).booleanValue();
    }

    /** Selects the object in the Outline view's tree, as a click does. */
    static void selectInOutline(Object o) throws Exception {
        // The Outline's current page is the editor's DesignBrowser. A one-element selection on it
        // makes the Element view follow, once events are processed.
        org.eclipse.ui.part.PageBookView outline = (org.eclipse.ui.part.PageBookView) Workbench.page()
            .showView("org.eclipse.ui.views.ContentOutline");
        Workbench.processEvents();
        ValriLor.ui.views.DesignBrowser browser = (ValriLor.ui.views.DesignBrowser) outline.getCurrentPage();
        browser.setSelection(new org.eclipse.jface.viewers.StructuredSelection(o));
        Workbench.processEvents();
    }

    /** Whether painting the figure draws the error icon on it. */
    static boolean drawsError(org.eclipse.draw2d.IFigure figure) {
        // The figure is painted onto an 800 by 800 off-screen image. The drawImage(image, x, y)
        // override sets the flag only when the image drawn is the very ID_ERROR icon object.
        final org.eclipse.swt.graphics.Image icon = ValriLor.util.ImageManager.getIcon("ID_ERROR");
        final boolean[] drawn = { false };
        org.eclipse.swt.graphics.Image canvas = new org.eclipse.swt.graphics.Image(null, 800, 800);
        org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(canvas);
        org.eclipse.draw2d.SWTGraphics g = new org.eclipse.draw2d.SWTGraphics(gc) {
            public void drawImage(org.eclipse.swt.graphics.Image image, int x, int y) {
                drawn[0] |= image == icon;
                super.drawImage(image, x, y);
            }
        };
        figure.paint(g);
        // The graphics are disposed first, then the GC, then the image the GC draws on.
        g.dispose();
        gc.dispose();
        canvas.dispose();
        return drawn[0];
    }

    @Test
    public void ruleAddedInRulesTabIsEvaluated() throws Exception {
        org.eclipse.jface.preference.IPreferenceStore store = ValriLor.ValriLorPlugin.getDefault().getPreferenceStore();
        // Foreground evaluation gives each rule's result as soon as it is added; the finally block
        // resets both preferences this test changes.
        store.setValue("ConstraintEvaluation", "$EvaluateForeground$");
        try {
            peltaZa.elements.AcmeElement ct = (peltaZa.elements.AcmeElement) design.getFamily("F").getType("CT");
            AcmeComponent c = sys.getComponent("c");
            selectInOutline(ct);
            assertEquals("CT", page.getName().getText());
            ValriLor.ui.views.parts.RuleList rules = (ValriLor.ui.views.parts.RuleList) showTab("Rules");
            Table table = (Table) Workbench.widget(rules.getComposite(), Table.class, 0);

            driveRuleDialog("invariant load > 5");
            runToolbarAction("New Armani Rule...");
            assertNull(Workbench.driverError());
            // Exactly one invariant is on CT after the dialog.
            assertEquals(1, ct.getInvariants(false).castToAcmeSetVector().enumerate().getSize());
            assertEquals(1, table.getItemCount());
            // c takes load = 3 from CT, and 3 > 5 is false, so the rule's row shows the error icon
            // in column 1.
            assertSame("rule false", ValriLor.util.ImageManager.getIcon("ID_ERROR"), table.getItem(0).getImage(1));
            Workbench.processEvents();
            // c is of type CT, so CT's failing rule marks c's diagram figure too.
            assertTrue("figure shows the broken rule", figureHasError(editor.getDiagramEditor().getFigure(c)));
            assertTrue(drawsError(editor.getDiagramEditor().getFigure(c)));
            // With DisplayElementError off, the figure still has the error but painting no longer
            // draws the icon.
            store.setValue("DiagramEditor.DisplayElementError", false);
            assertFalse("no error drawn when DisplayElementError is off", drawsError(editor.getDiagramEditor().getFigure(c)));
            store.setToDefault("DiagramEditor.DisplayElementError");

            // c's load raised: the rule holds for c, its figure drops the error
            c.getProperty("load").setValue(new peltaZa.properties.AcmeInt(9));
            // The value is set on the model directly, so the change manager is notified as an edit
            // would do. With load = 9 the rule 9 > 5 holds.
            ValriLorChangeManager.globalChangeManager.onSetProperty(c, c.getProperty("load"), c.getProperty("load").getValue(), null);
            // Selecting c makes the Rules table show c's rules, where the same rule now shows
            // ID_OK.
            selectInDiagram(c);
            Workbench.processEvents();
            assertEquals(1, table.getItemCount());
            assertSame("rule true", ValriLor.util.ImageManager.getIcon("ID_OK"), table.getItem(0).getImage(1));
            assertFalse(figureHasError(editor.getDiagramEditor().getFigure(c)));
            assertFalse(drawsError(editor.getDiagramEditor().getFigure(c)));
        } finally {
            store.setToDefault("DiagramEditor.DisplayElementError");
            store.setToDefault("ConstraintEvaluation");
        }
    }

    /** Of two rules, the one whose row is selected is the one Delete removes. */
    @Test
    public void deleteRemovesTheSelectedRule() throws Exception {
        peltaZa.elements.AcmeElement ct = (peltaZa.elements.AcmeElement) design.getFamily("F").getType("CT");
        selectInOutline(ct);
        ValriLor.ui.views.parts.RuleList rules = (ValriLor.ui.views.parts.RuleList) showTab("Rules");
        Table table = (Table) Workbench.widget(rules.getComposite(), Table.class, 0);
        driveRuleDialog("invariant load > 5");
        runToolbarAction("New Armani Rule...");
        driveRuleDialog("invariant load < 100");
        runToolbarAction("New Armani Rule...");
        assertNull(Workbench.driverError());
        assertEquals(2, table.getItemCount());
        // The row whose rule text contains "> 5" is selected. A Selection event is then sent,
        // since setSelection notifies no one, so the rule part sees the selection before Delete
        // runs.
        for (int i = 0; i < table.getItemCount(); i++)
            if (((ValriLor.util.DesignRuleHolder) table.getItem(i).getData()).getRuleText().contains("> 5"))
                table.setSelection(i);
        table.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        runToolbarAction("Delete Armani rule");
        assertEquals(1, ct.getInvariants(false).castToAcmeSetVector().enumerate().getSize());
        assertEquals(1, table.getItemCount());
        assertTrue(((ValriLor.util.DesignRuleHolder) table.getItem(0).getData()).getRuleText().contains("< 100"));
    }

    @Test
    public void badRulesAreShownAndEvaluationFollowsThePreference() throws Exception {
        org.eclipse.jface.preference.IPreferenceStore store = ValriLor.ValriLorPlugin.getDefault().getPreferenceStore();
        AcmeComponent a = sys.getComponent("a");
        selectInDiagram(a);
        ValriLor.ui.views.parts.RuleList rules = (ValriLor.ui.views.parts.RuleList) showTab("Rules");
        final Table table = (Table) Workbench.widget(rules.getComposite(), Table.class, 0);

        // a rule that does not parse, and one that does not typecheck: errors listed, OK stays
        // off, the selected error is highlighted in the rule text; nothing is added
        final List<String> seen = new ArrayList<String>();
        // The first rule lacks the right operand and does not parse; the second compares the int
        // cost with a string and does not typecheck.
        final String[] bad = { "invariant cost > ", "invariant cost > \"five\"" };
        for (int n = 0; n < bad.length; n++) {
            final String rule = bad[n];
            Workbench.whenDialog("Parse", new Workbench.ShellDriver() {
                public void drive(Shell shell) {
                    // Each entry records OK's enabled state and the number of errors, plus the
                    // text the first error highlights when there is one; Cancel then closes the
                    // dialog, so nothing is added.
                    org.eclipse.swt.custom.StyledText text = (org.eclipse.swt.custom.StyledText) Workbench.widget(shell, org.eclipse.swt.custom.StyledText.class, 0);
                    text.notifyListeners(org.eclipse.swt.SWT.FocusIn, new org.eclipse.swt.widgets.Event());
                    text.setText(rule);
                    Workbench.select(Workbench.button(shell, "Parse"), false);
                    org.eclipse.swt.widgets.Tree errors = (org.eclipse.swt.widgets.Tree) Workbench.widget(shell, org.eclipse.swt.widgets.Tree.class, 0);
                    String entry = "ok=" + Workbench.button(shell, "OK").getEnabled() + " errors=" + errors.getItemCount();
                    if (errors.getItemCount() > 0) {
                        errors.setSelection(errors.getItem(0));
                        org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
                        e.item = errors.getItem(0);
                        errors.notifyListeners(org.eclipse.swt.SWT.Selection, e);
                        entry += " highlight=" + text.getSelectionText();
                    }
                    seen.add(entry);
                    Workbench.select(Workbench.button(shell, "Cancel"), false);
                }
            });
            runToolbarAction("New Armani Rule...");
        }
        assertNull(Workbench.driverError());
        assertEquals(2, seen.size());
        assertTrue(seen.toString(), seen.get(0).startsWith("ok=false errors=1"));
        assertTrue(seen.toString(), seen.get(1).startsWith("ok=false errors=1 highlight=") && seen.get(1).contains("five"));
        assertEquals(0, a.getInvariants(false).castToAcmeSetVector().enumerate().getSize());

        // evaluation off: the rule shows as stopped; in the background: running, then its result
        store.setValue("ConstraintEvaluation", "$NoEvaluation");
        try {
            driveRuleDialog("invariant cost > 10");
            runToolbarAction("New Armani Rule...");
            assertEquals(1, table.getItemCount());
            assertSame(ValriLor.util.ImageManager.getIcon("ID_STOPPED_CONSTRAINT"), table.getItem(0).getImage(1));

            store.setValue("ConstraintEvaluation", "$EvaluateBackground$");
            // setInput re-reads a's rules under background evaluation, so the row shows the
            // running icon right away.
            rules.setInput(a);
            assertSame(ValriLor.util.ImageManager.getIcon("ID_CONSTRAINT_RUNNING"), table.getItem(0).getImage(1));
            // cost is 5, so "cost > 10" fails. The poll waits for the error icon, and the
            // assertSame after it checks the outcome, since waitFor's result is not used.
            Workbench.waitFor(new java.util.concurrent.Callable() {
                public Object call() {
                    return Boolean.valueOf(table.getItem(0).getImage(1) == ValriLor.util.ImageManager.getIcon("ID_ERROR"));
                }
            }, 10000);
            assertSame(ValriLor.util.ImageManager.getIcon("ID_ERROR"), table.getItem(0).getImage(1));
        } finally {
            store.setToDefault("ConstraintEvaluation");
        }
    }

    /** Selects the rows with the given names in the tab's table, as a click does. */
    static void selectRows(Object part, String... names) {
        // A row matches when a name equals its column 1 or column 0 text, and the total of matches
        // must equal the number of names given.
        Table table = (Table) Workbench.widget(((ValriLor.ui.views.parts.ElementViewPart) part).getComposite(), Table.class, 0);
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < table.getItemCount(); i++)
            for (String n : names)
                if (table.getItem(i).getText(1).equals(n) || table.getItem(i).getText(0).equals(n))
                    rows.add(table.getItem(i).getData());
        assertEquals(names.length, rows.size());
        // Every row is selected or deselected so that only the matched rows stay selected; the
        // Selection event then tells the part, as a click would.
        for (int i = 0; i < table.getItemCount(); i++)
            if (rows.contains(table.getItem(i).getData()))
                table.select(i);
            else
                table.deselect(i);
        table.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        Workbench.processEvents();
    }

    /** Moves the named available type to the current types (or, with out, the named current type back) and presses OK. */
    static void driveAssignTypeDialog(final String type, final boolean out) {
        Workbench.whenDialog(">>", new Workbench.ShellDriver() {
            public void drive(Shell shell) {
                if (out) {
                    // Going out, the item is picked from the first Tree of current types by
                    // prefix, and the last matching item stays selected before "<<".
                    org.eclipse.swt.widgets.Tree current = (org.eclipse.swt.widgets.Tree) Workbench.widget(shell, org.eclipse.swt.widgets.Tree.class, 0);
                    for (int i = 0; i < current.getItemCount(); i++)
                        if (current.getItem(i).getText().startsWith(type))
                            current.setSelection(current.getItem(i));
                    Workbench.select(Workbench.button(shell, "<<"), false);
                } else {
                    // Going in, the type is picked by its exact text in the first List of
                    // available types, then moved with ">>".
                    org.eclipse.swt.widgets.List available = (org.eclipse.swt.widgets.List) Workbench.widget(shell, org.eclipse.swt.widgets.List.class, 0);
                    available.setSelection(new String[] { type });
                    Workbench.select(Workbench.button(shell, ">>"), false);
                }
                Workbench.select(Workbench.button(shell, "OK"), false);
            }
        });
    }

    @Test
    public void structureAndTypesTabsEditTheModel() throws Exception {
        AcmeComponent a = sys.getComponent("a");
        CommandStack stack = ValriLorChangeManager.globalChangeManager.getCommandStack(design);
        selectInDiagram(a);

        // Structure: a new port, retyped, deleted, the deletion undone
        Object structure = showTab("Structure");
        // The New Port dialog gets "p1" in its first Text, then OK.
        Workbench.whenDialog("OK", new Workbench.ShellDriver() {
            public void drive(Shell shell) {
                ((Text) Workbench.widget(shell, Text.class, 0)).setText("p1");
                Workbench.select(Workbench.button(shell, "OK"), false);
            }
        });
        runToolbarAction("New Port");
        assertNull(Workbench.driverError());
        // p1 is kept so that assertSame can show undo brings back the same port object.
        peltaZa.elements.AcmePort p1 = a.getPort("p1");
        assertNotNull(p1);
        selectRows(structure, "p1");
        // The Change types dialog moves PT to p1's current types.
        driveAssignTypeDialog("PT", false);
        runToolbarAction("Change types");
        assertNull(Workbench.driverError());
        peltaZa.elements.AcmeElementType pt = (peltaZa.elements.AcmeElementType) design.getFamily("F").getType("PT");
        assertTrue("p1 retyped", p1.declaresType(pt));
        selectRows(structure, "p1");
        runToolbarAction("Delete");
        assertNull(a.getPort("p1"));
        stack.undo();
        assertSame(p1, a.getPort("p1"));

        // Types: a supertype added to CT2, then removed
        peltaZa.elements.AcmeElementType ct = (peltaZa.elements.AcmeElementType) design.getFamily("F").getType("CT");
        peltaZa.elements.AcmeElementType ct2 = (peltaZa.elements.AcmeElementType) design.getFamily("F").getType("CT2");
        selectInOutline(ct2);
        showTab("Types");
        driveAssignTypeDialog("CT", false);
        runToolbarAction("Assign type");
        assertNull(Workbench.driverError());
        assertTrue("CT a supertype of CT2", ct2.getSuperTypes().contains(ct));
        // The save shows the new supertype reaches the text as "CT2 extends CT".
        editor.doSave(null);
        assertTrue(Workbench.readFile(file).contains("CT2 extends CT"));
        driveAssignTypeDialog("CT", true);
        runToolbarAction("Assign type");
        assertNull(Workbench.driverError());
        // "<<" takes the supertype off the working copy; OK removes it from the model
        assertFalse("CT no longer a supertype of CT2", ct2.getSuperTypes().contains(ct));
    }

    /** The tool item that shows the contribution of a tab on the Element view's tool bar, or null. */
    static org.eclipse.swt.widgets.ToolItem toolItem(IContributionItem contribution) {
        // Every tool bar under the workbench window is searched for an item whose data wraps this
        // contribution as its inner item; null is returned if none does.
        List bars = Workbench.widgets(Workbench.page().getWorkbenchWindow().getShell(), org.eclipse.swt.widgets.ToolBar.class);
        for (int i = 0; i < bars.size(); i++) {
            org.eclipse.swt.widgets.ToolItem[] items = ((org.eclipse.swt.widgets.ToolBar) bars.get(i)).getItems();
            for (int j = 0; j < items.length; j++)
                if (items[j].getData() instanceof org.eclipse.jface.action.SubContributionItem
                        && ((org.eclipse.jface.action.SubContributionItem) items[j].getData()).getInnerItem() == contribution)
                    return items[j];
        }
        return null;
    }

    /**
     * The Element view closed and opened again shows the element still selected once the
     * diagram is clicked again; each tab's tool bar buttons show their text (most icons are blank); the Types
     * tab's Assign type button types a component, which is saved.
     */
    @Test
    public void reopenedViewShowsEachTabsButtons() throws Exception {
        AcmeComponent b = sys.getComponent("b");
        selectInDiagram(b);
        // The view is hidden and shown again, and page is replaced so the helpers use the new
        // view's page.
        Workbench.page().hideView(Workbench.page().findView("ValriLor.ui.views.ElementView"));
        Workbench.processEvents();
        page = (ElementViewPage) ((ElementView) Workbench.page().showView("ValriLor.ui.views.ElementView")).getCurrentPage();
        Workbench.processEvents();
        // a click into the diagram, on b still selected, activates the editor again
        Workbench.page().activate(editor);
        Workbench.processEvents();
        assertEquals("b", page.getName().getText());

        // For each listed tab, every visible contribution's tool item must show the same text as
        // its action.
        String[] tabs = { "Properties", "Rules", "Structure", "Types" };
        for (int t = 0; t < tabs.length; t++) {
            IContributionItem[] items = ((ValriLor.ui.views.parts.ElementViewPart) showTab(tabs[t])).getContributions();
            for (int i = 0; i < items.length; i++)
                if (items[i].isVisible())
                    assertEquals(tabs[t], ((ActionContributionItem) items[i]).getAction().getText(), toolItem(items[i]).getText());
        }
        driveAssignTypeDialog("CT2", false);
        // The Types tab's second contribution is the tool item checked to read "Assign type". Its
        // Selection event runs it as a click would, with the driver already registered.
        org.eclipse.swt.widgets.ToolItem assign = toolItem(((ValriLor.ui.views.parts.ElementViewPart) showTab("Types")).getContributions()[1]);
        assertEquals("Assign type", assign.getText());
        assign.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        Workbench.processEvents();
        assertNull(Workbench.driverError());
        assertTrue("b declares CT2", b.declaresType((peltaZa.elements.AcmeElementType) design.getFamily("F").getType("CT2")));
        editor.doSave(null);
        String text = Workbench.readFile(file);
        // (?s) lets .* match across line breaks, so the pattern finds "Component b : CT2" anywhere
        // in the saved file.
        assertTrue(text, text.matches("(?s).*Component b : CT2.*"));
    }
}
