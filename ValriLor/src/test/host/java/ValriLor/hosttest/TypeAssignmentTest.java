package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;

import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.IMenuBuilder;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeSystem;

/** Assign and unassign types and families through the diagram's context submenus. */
public class TypeAssignmentTest {

    static final String DESIGN = "Family PipeFam = {\n"
        + "  Port Type DataPortT = { Property rate : int = 1; };\n"
        + "  Component Type FilterT = { Port input : DataPortT = new DataPortT; };\n"
        + "  Component Type SourceT = { Port feed : DataPortT = new DataPortT; Property speed : int = 5; };\n"
        + "};\n"
        + "System pipeline : PipeFam = new PipeFam extended with {\n"
        + "  Component reader : FilterT = new FilterT extended with { Property vis-x : float = 150.0; Property vis-y : float = 150.0; };\n"
        + "};\n";

    /** A family file on the search path: the project and its folders. */
    static final String EXTRA = "Family ExtraFam = {\n  Component Type LoggerT = { Property level : int = 3; };\n};\n";

    /**
     * The tests end by expecting an empty list from DialogWatcher.takeClosed, so this call empties
     * it after the editors close and leaves the next test a fresh start.
     */
    @After
    public void close() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
        Workbench.driverError();
    }

    /** The submenu that the context menu shows for the registered action and the selection. */
    static IMenuManager submenu(DiagramEditor diagram, String id, Object[] models) {
        // The edit part registry maps each model object to its edit part. A model without a part
        // puts null into the selection.
        GraphicalViewer viewer = (GraphicalViewer) diagram.getAdapter(GraphicalViewer.class);
        // An empty models array gives an empty selection. That is how the tests reach the family
        // actions, which belong to the system and not to a selected element.
        EditPart[] parts = new EditPart[models.length];
        for (int i = 0; i < models.length; i++)
            parts[i] = (EditPart) viewer.getEditPartRegistry().get(models[i]);
        viewer.setSelection(new StructuredSelection(parts));
        // Lets the selection listeners update the action's enablement before isEnabled is read.
        Workbench.processEvents();
        IAction action = ((ActionRegistry) diagram.getAdapter(ActionRegistry.class)).getAction(id);
        // Fails here when the action is disabled, because the context menu would not offer its
        // submenu then.
        assertTrue(id + " is enabled", action.isEnabled());
        // Every id passed here must name an action that implements IMenuBuilder, or the cast
        // throws.
        return ((IMenuBuilder) action).buildMenu();
    }

    /**
     * The labels come in menu order. A separator or a nested submenu would throw a
     * ClassCastException, because every item is taken as an ActionContributionItem.
     */
    static List labels(IMenuManager menu) {
        List labels = new ArrayList();
        IContributionItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++)
            labels.add(((ActionContributionItem) items[i]).getAction().getText());
        return labels;
    }

    /** Runs the submenu's leaf with the given label, as a click on it does. */
    static void click(IMenuManager menu, String label) {
        IContributionItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++) {
            IAction a = ((ActionContributionItem) items[i]).getAction();
            if (label.equals(a.getText())) {
                // Runs the action directly and then processes events, so work the action posts to
                // the display is done before the caller asserts.
                a.run();
                Workbench.processEvents();
                return;
            }
        }
        // The message lists the labels that were there, so a renamed entry shows up in the
        // failure.
        fail("no " + label + " in " + labels(menu));
    }

    @Test
    public void assignAndUnassignTypeImportAndAssignFamily() throws Exception {
        Workbench.writeFile("assign", "families/ExtraFam.acme", EXTRA);
        // The same family text under another name, so two families sit on the search path.
        Workbench.writeFile("assign", "families/OtherFam.acme", EXTRA.replaceAll("ExtraFam", "OtherFam"));
        IFile file = Workbench.writeFile("assign", "designs/pipeline.acme", DESIGN);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        DiagramEditor diagram = CopyPasteTest.showSystem(editor, "pipeline");
        AcmeSystem sys = diagram.getAcmeSystem();
        AcmeComponent reader = sys.getComponent("reader");
        // Fetched before the assignment so that declaresType can be checked against the same type
        // object later.
        AcmeElementType sourceT = (AcmeElementType) sys.getParentDesign().getFamily("PipeFam").getType("SourceT");

        IMenuManager assign = submenu(diagram, "$AssignType$", new Object[] { reader });
        // Exactly the family's two component types, in this order. The port type DataPortT is not
        // offered for a component.
        assertEquals(Arrays.asList(new String[] { "FilterT", "SourceT" }), labels(assign));
        click(assign, "SourceT");
        assertTrue(reader.declaresType(sourceT));
        // Assigning SourceT also brings its port feed and its property speed onto reader.
        assertNotNull(reader.getPort("feed"));
        assertNotNull(reader.getProperty("speed"));
        IMenuManager unassign = submenu(diagram, "$UnAssignType$", new Object[] { reader });
        assertTrue(labels(unassign).contains("SourceT"));
        click(unassign, "SourceT");
        assertFalse(reader.declaresType(sourceT));

        // Import... at the end of Assign Family: the wizard lists the search path's families
        IMenuManager families = submenu(diagram, "$AssignFamily$", new Object[0]);
        // With only PipeFam known, Import... is the last entry.
        assertEquals(Arrays.asList(new String[] { "PipeFam", "Import..." }), labels(families));
        importFamily(diagram, "ExtraFam");
        assertNotNull(sys.getParentDesign().getFamily("ExtraFam"));
        // Family pages are titled "Family - " followed by the family name. The later checks depend
        // on this form.
        assertTrue(Workbench.pageTitles(editor).contains("Family - ExtraFam"));
        // Edit > Undo drops the import and its page, Edit > Redo brings both back
        menu("&Edit", "&Undo Import families");
        assertNull(sys.getParentDesign().getFamily("ExtraFam"));
        assertFalse(Workbench.pageTitles(editor).contains("Family - ExtraFam"));
        // Saving while the import is undone shows that the undo also removes the import statement
        // from the text.
        editor.doSave(null);
        assertFalse(Workbench.readFile(file).contains("import"));
        menu("&Edit", "&Redo Import families");
        assertTrue(Workbench.pageTitles(editor).contains("Family - ExtraFam"));

        // the imported family is offered for the system next
        families = submenu(diagram, "$AssignFamily$", new Object[0]);
        assertEquals(Arrays.asList(new String[] { "PipeFam", "ExtraFam", "Import..." }), labels(families));
        click(families, "ExtraFam");
        assertTrue(sys.declaresType(sys.getParentDesign().getFamily("ExtraFam")));
        editor.doSave(null);
        String text = Workbench.readFile(file);
        // The second family shows up both in the declared type list and after new.
        assertTrue(text, text.contains("System pipeline : PipeFam, ExtraFam = new PipeFam, ExtraFam extended with {"));
        // The import goes first in the file, with its path relative to $AS_PROJECT_PATH.
        assertTrue(text, text.startsWith("import \"$AS_PROJECT_PATH/families/ExtraFam.acme\";"));

        // Unassign Family drops the family's import and only its page; importing it again shows one page
        importFamily(diagram, "OtherFam");
        // Registered before the click, because the warning opens while the unassign action runs.
        answer("OK");
        click(submenu(diagram, "$UnAssignFamily$", new Object[0]), "ExtraFam");
        assertFalse(Workbench.pageTitles(editor).contains("Family - ExtraFam"));
        assertTrue(Workbench.pageTitles(editor).contains("Family - OtherFam"));
        // The page that was shown before is stale after the renewal, so the current diagram is
        // fetched again.
        diagram = CopyPasteTest.showSystem(editor, "pipeline");   // the pages were renewed
        assertEquals(Arrays.asList(new String[] { "PipeFam", "OtherFam", "Import..." }), labels(submenu(diagram, "$AssignFamily$", new Object[0])));
        editor.doSave(null);
        assertFalse(Workbench.readFile(file).contains("ExtraFam"));
        importFamily(diagram, "ExtraFam");
        List titles = Workbench.pageTitles(editor);
        // indexOf equal to lastIndexOf means the page title appears only once.
        assertTrue(titles.toString(), titles.contains("Family - ExtraFam") && titles.indexOf("Family - ExtraFam") == titles.lastIndexOf("Family - ExtraFam"));
    }

    /** Assign Family > Import..., Refresh (the list is kept from the wizard's first opening), the family picked in the list, Finish. */
    static void importFamily(DiagramEditor diagram, final String family) {
        // The driver must be registered before Import... is clicked, because the wizard opens
        // inside that click.
        Workbench.whenDialog("&Finish", new Workbench.ShellDriver() {
            public void drive(Shell shell) {
                // Without Refresh, the wizard would show the list from its first opening and miss
                // family files written since then.
                Workbench.press(shell, "Refresh");
                Tree tree = (Tree) Workbench.widgets(shell, Tree.class).get(0);
                for (int i = 0; i < tree.getItemCount(); i++)
                    if (tree.getItem(i).getText().equals(family)) {
                        tree.setSelection(tree.getItem(i));
                        Event e = new Event();
                        e.item = tree.getItem(i);
                        // SWT's setSelection sends no event, so the Selection event is sent by
                        // hand to let the wizard see the pick.
                        tree.notifyListeners(SWT.Selection, e);
                    }
                Workbench.press(shell, "&Finish");
            }
        });
        click(submenu(diagram, "$AssignFamily$", new Object[0]), "Import...");
        // No dialog may be left closed unexpectedly by the import.
        assertEquals(0, DialogWatcher.takeClosed().size());
    }

    /** The next dialog with an OK button (the warning that unassigning a family cannot be undone) is answered with the button. */
    static void answer(final String button) {
        Workbench.whenDialog("OK", new Workbench.ShellDriver() {
            public void drive(Shell shell) { Workbench.press(shell, button); }
        });
    }

    /** Runs the menu bar's item whose text starts so, as a click on it does. */
    static void menu(String bar, String text) {
        // The menu bar item is found by its mnemonic text, for example "&Edit".
        Menu menu = Workbench.menuItem(Workbench.page().getWorkbenchWindow().getShell().getMenuBar(), bar).getMenu();
        // The Show event lets the menu's listeners fill in and enable its items, as opening it
        // does.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].getText().startsWith(text) && items[i].isEnabled()) {
                items[i].notifyListeners(SWT.Selection, new Event());
                Workbench.processEvents();
                return;
            }
        fail("no " + text + " in " + bar);
    }

    /** An import stays while a system declares one of its families, and the undo of an assignment keeps it. */
    @Test
    public void importStaysWhileUsed() throws Exception {
        Workbench.writeFile("assignimport", "families/ExtraFam.acme", EXTRA);
        // Only the families from DESIGN are kept (the text before "System"). The first system
        // declares PipeFam and ExtraFam, the second only ExtraFam.
        String design = "import \"$AS_PROJECT_PATH/families/ExtraFam.acme\";\n" + DESIGN.substring(0, DESIGN.indexOf("System"))
            + "System first : PipeFam, ExtraFam = new PipeFam, ExtraFam extended with { };\n"
            + "System second : ExtraFam = new ExtraFam extended with { };\n";
        IFile file = Workbench.writeFile("assignimport", "designs/two.acme", design);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        // Answers the warning that the unassign below raises.
        answer("OK");
        // Unassign Family on one system keeps the import that the other system uses
        click(submenu(CopyPasteTest.showSystem(editor, "second"), "$UnAssignFamily$", new Object[0]), "ExtraFam");
        assertTrue(Workbench.pageTitles(editor).contains("Family - ExtraFam"));
        menu("&File", "&Save");
        String text = Workbench.readFile(file);
        // With no family left, the second system is written without a type list.
        assertTrue(text, text.startsWith("import") && text.contains("System second = {"));
        // ... and drops it with the last system that declares the family
        answer("OK");
        DiagramEditor diagram = CopyPasteTest.showSystem(editor, "first");
        click(submenu(diagram, "$UnAssignFamily$", new Object[0]), "ExtraFam");
        assertFalse(Workbench.pageTitles(editor).contains("Family - ExtraFam"));
        // the undo of an assignment takes back only the assignment, and its redo keeps the import
        diagram = CopyPasteTest.showSystem(editor, "first");
        importFamily(diagram, "ExtraFam");
        click(submenu(diagram, "$AssignFamily$", new Object[0]), "ExtraFam");
        // The undo label names the family, for example "&Undo Assign family ExtraFam".
        menu("&Edit", "&Undo Assign family ExtraFam");
        assertTrue(Workbench.pageTitles(editor).contains("Family - ExtraFam"));
        menu("&File", "&Save");
        assertTrue(Workbench.readFile(file).startsWith("import"));
        menu("&Edit", "&Redo Assign family ExtraFam");
        menu("&File", "&Save");
        text = Workbench.readFile(file);
        assertTrue(text, text.startsWith("import") && text.contains("System first : PipeFam, ExtraFam"));
        // the saved text opens again with the family resolved
        Workbench.closeEditors();
        // A fresh open parses the saved text, so this checks the import path resolves and is not
        // just kept in memory.
        editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        AcmeSystem first = CopyPasteTest.showSystem(editor, "first").getAcmeSystem();
        assertTrue(first.declaresType(first.getParentDesign().getFamily("ExtraFam")));
        assertEquals(0, DialogWatcher.takeClosed().size());
    }

    @Test
    public void assignNeedsOneKindUnassignSharedTypesFamilyAsksFirst() throws Exception {
        IFile file = Workbench.writeFile("assignmany", "designs/two.acme", DESIGN.substring(0, DESIGN.indexOf("System"))
            + "System two : PipeFam = new PipeFam extended with {\n"
            + "  Component a : FilterT = new FilterT; Component b : SourceT = new SourceT; Component c : FilterT = new FilterT; Connector pipe = { };\n"
            + "};\n");
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        DiagramEditor diagram = CopyPasteTest.showSystem(editor, "two");
        AcmeSystem sys = diagram.getAcmeSystem();
        AcmeComponent a = sys.getComponent("a"), b = sys.getComponent("b"), c = sys.getComponent("c");
        AcmeElementType sourceT = (AcmeElementType) sys.getParentDesign().getFamily("PipeFam").getType("SourceT");
        // assign needs one kind of element; unassign offers only the types all selected share
        assertFalse(CopyPasteTest.enabled(diagram, "$AssignType$", new Object[] { a, sys.getConnector("pipe") }));
        // a is a FilterT and b is a SourceT, so they share no type and there is nothing to
        // unassign.
        assertFalse(CopyPasteTest.enabled(diagram, "$UnAssignType$", new Object[] { a, b }));
        // families are assigned to the system, not to a selected component
        assertFalse(CopyPasteTest.enabled(diagram, "$AssignFamily$", new Object[] { a }));
        // a and c are both FilterT, so the only shared type is FilterT.
        assertEquals(Arrays.asList(new String[] { "FilterT" }), labels(submenu(diagram, "$UnAssignType$", new Object[] { a, c })));
        // one leaf assigns to every selected element, and one undo takes it back from all
        click(submenu(diagram, "$AssignType$", new Object[] { a, c }), "SourceT");
        assertTrue(a.declaresType(sourceT) && c.declaresType(sourceT));
        ((CommandStack) diagram.getAdapter(CommandStack.class)).undo();
        assertFalse(a.declaresType(sourceT) || c.declaresType(sourceT));
        // unassigning a family cannot be undone, so it asks first
        IMenuManager families = submenu(diagram, "$UnAssignFamily$", new Object[0]);
        answer("Cancel");
        click(families, "PipeFam");
        // Cancel keeps PipeFam, so the one declared type remains.
        assertEquals(1, sys.getDeclaredTypes().getSize());
        answer("OK");
        click(families, "PipeFam");
        assertEquals(0, sys.getDeclaredTypes().getSize());
        assertEquals(0, DialogWatcher.takeClosed().size());
    }
}
