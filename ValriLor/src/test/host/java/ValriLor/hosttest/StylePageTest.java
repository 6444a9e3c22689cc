/*
 * Opens designs in the multi-page editor, switches to the family page and drives its style page
 * through tool bar actions that create types via their dialogs, the super type menu, the Delete
 * key on a type table, and saving. openStylePage fills the editor, file and familyPage fields that
 * the table helpers read, so it has to run first; each helper looks up the page's controls afresh
 * and indexes tables and sections in widget order. Dialogs are answered by drivers registered with
 * Workbench.onDialog before the action that opens them. Further tests cover the analysis page,
 * clashing names, an imported family's read-only page, and buttons acting on the shown family page
 * only.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.After;
import org.junit.Test;

import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.MultiPageAcmeStyleEditor;
import peltaZa.elements.AcmeFamily;

/**
 * The "Family - name" page (its "Style" page) edits the family's types, and the
 * saved file follows.
 */
public class StylePageTest {

    /**
     * Set by openStylePage and reassigned by tests that open a second design; the helpers below
     * read familyPage.
     */
    MultiPageAcmeEditor editor;
    IFile file;
    MultiPageAcmeStyleEditor familyPage;

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /**
     * Writes the text as designs/pipeline.acme in the given project, opens it and shows the family
     * page, then returns the style editor that is the family page's active inner page.
     */
    AcmeStyleEditor openStylePage(String project, String text) throws Exception {
        file = Workbench.writeFile(project, "designs/pipeline.acme", text);
        editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        editor.setActiveAcmePage(MultiPageAcmeEditor.FAMILY_PAGE);
        Workbench.processEvents();
        familyPage = (MultiPageAcmeStyleEditor) editor.getActiveEditor();
        return (AcmeStyleEditor) Workbench.activePage(familyPage);
    }

    List sectionTitles(AcmeStyleEditor page) throws Exception {
        List titles = new ArrayList();
        // Titles come from the Section widgets under the family page's active control, in widget
        // order.
        List sections = Workbench.widgets(Workbench.activeControl(familyPage), Section.class);
        for (int i = 0; i < sections.size(); i++)
            titles.add(((Section) sections.get(i)).getText());
        return titles;
    }

    /** The rows of a style list table: the type names. */
    List rows(AcmeStyleEditor page, int section) throws Exception {
        // Column 1 holds the type name; the index counts tables, not sections, so in the pipeline
        // design 0 is the component type table and 1 the connector type table.
        Table table = (Table) Workbench.widgets(Workbench.activeControl(familyPage), Table.class).get(section);
        List names = new ArrayList();
        for (int i = 0; i < table.getItemCount(); i++)
            names.add(table.getItem(i).getText(1));
        return names;
    }

    Table table(int section) throws Exception {
        return (Table) Workbench.widgets(Workbench.activeControl(familyPage), Table.class).get(section);
    }

    /** Selects the row of the type in a style list table as a click does. */
    void selectRow(int section, String type) throws Exception {
        Table t = table(section);
        for (int i = 0; i < t.getItemCount(); i++)
            if (t.getItem(i).getText(1).equals(type)) {
                // setSelection alone notifies no listener, so a Selection event carrying the item
                // is sent as a click would send it, and the page takes the row as its selected
                // type.
                t.setSelection(i);
                Event e = new Event();
                e.item = t.getItem(i);
                t.notifyListeners(SWT.Selection, e);
                return;
            }
        fail("no row " + type);
    }

    /** Types the name, presses the radio or selects the list entry of the given text, and OK. */
    static Workbench.DialogDriver typeDialog(final String name, final String choice) {
        return new Workbench.DialogDriver() {
            public void drive(Shell shell) {
                ((Text) Workbench.widgets(shell, Text.class).get(0)).setText(name);
                List lists = Workbench.widgets(shell, org.eclipse.swt.widgets.List.class);
                // When the dialog has a list, the choice is selected in it; otherwise the choice
                // is the text of a button to press, and a null choice leaves the dialog's default.
                if (choice != null && !lists.isEmpty())
                    ((org.eclipse.swt.widgets.List) lists.get(0)).select(((org.eclipse.swt.widgets.List) lists.get(0)).indexOf(choice));
                else if (choice != null)
                    Workbench.press(shell, choice);
                Workbench.press(shell, "OK");
            }
        };
    }

    /**
     * Presses OK in the next dialog; used to confirm the deletion.
     */
    static final Workbench.DialogDriver OK = new Workbench.DialogDriver() {
        public void drive(Shell shell) {
            Workbench.press(shell, "OK");
        }
    };

    @Test
    public void stylePageEditsTheFamilyTypes() throws Exception {
        AcmeStyleEditor page = openStylePage("stylepage", OpenDesignTest.DESIGN);
        AcmeFamily fam = editor.getAcmeDesign().getFamily("PipeFam");
        // A family section, then one section per kind of type; the table indexes used below follow
        // this order.
        assertEquals(Arrays.asList(new String[] { "Family", "Component", "Connector", "Port", "Role", "Property" }),
                sectionTitles(page));
        assertEquals(Arrays.asList(new String[] { "FilterT" }), rows(page, 0));
        // the rows show: the table is as high as its header and rows need
        assertTrue(table(0).getSize() + "", table(0).getSize().y >= table(0).computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

        // The width before the table gains a row, compared after the new type is added.
        int width = table(0).getSize().x;

        // the tool bar's New Component Type and New Property Type
        Workbench.onDialog(typeDialog("CacheT", null));
        Workbench.runToolBarAction(editor, "New Component Type");
        // the page is laid out to the editor's width: the reflow leaves the table's width, which fits
        org.eclipse.swt.widgets.Composite form = (org.eclipse.swt.widgets.Composite)
                Workbench.widgets(Workbench.activeControl(familyPage), org.eclipse.ui.forms.widgets.ScrolledForm.class).get(0);
        assertEquals(width, table(0).getSize().x);
        // In display coordinates, the table's right edge must not pass the right edge of the
        // scrolled form's client area.
        assertTrue(width + " in " + form.getClientArea(), table(0).toDisplay(width, 0).x <= form.toDisplay(form.getClientArea().width, 0).x);
        // float is picked in the dialog's list or pressed as a button, whichever the dialog
        // offers; the check below expects a FloatType.
        Workbench.onDialog(typeDialog("SpeedT", "float"));
        Workbench.runToolBarAction(editor, "$NewPropType$");
        assertNotNull(fam.getType("CacheT"));
        assertTrue(fam.getType("SpeedT") instanceof peltaZa.properties.FloatType);
        // The new type is appended after the existing one.
        assertEquals(Arrays.asList(new String[] { "FilterT", "CacheT" }), rows(page, 0));

        // Add supertype > FilterT from the list's context menu
        selectRow(0, "CacheT");
        // The menu is built directly rather than opened, and each item whose action text is
        // FilterT is run; the cast requires every item to be an ActionContributionItem.
        org.eclipse.jface.action.IContributionItem[] items = ((ValriLor.ui.editors.actions.SuperTypeAssignmentMenuAction)
                page.getAction("$AssignType$")).buildMenu().getItems();
        for (int i = 0; i < items.length; i++)
            if (((org.eclipse.jface.action.ActionContributionItem) items[i]).getAction().getText().equals("FilterT"))
                ((org.eclipse.jface.action.ActionContributionItem) items[i]).getAction().run();
        assertTrue(((peltaZa.elements.AcmeElementType) fam.getType("CacheT")).getSuperTypes().contains(fam.getType("FilterT")));

        // Delete key on PipeT, confirmed
        selectRow(1, "PipeT");
        Workbench.onDialog(OK);
        Event key = new Event();
        // 127 is the DEL character that a Delete key press carries.
        key.character = 127;
        table(1).notifyListeners(SWT.KeyDown, key);
        Workbench.processEvents();
        assertNull(fam.getType("PipeT"));
        // The connector table is empty, since PipeT was its only row.
        assertEquals(Arrays.asList(new Object[0]), rows(page, 1));

        // Saved with a null progress monitor; events run before the file is read back.
        editor.doSave(null);
        Workbench.processEvents();
        String text = Workbench.readFile(file);
        // (?s) lets .* span line breaks, so each pattern matches anywhere in the saved text.
        assertTrue(text, text.matches("(?s).*Component Type CacheT extends FilterT.*"));
        assertTrue(text, text.matches("(?s).*Property Type SpeedT = float.*"));
        assertFalse(text, text.contains("PipeT"));
        // the page's tool bar buttons show once, and only on the family page
        assertEquals(1, toolButtons("New Component Type"));
        Workbench.showPage(editor, "Acme Source");
        // On the source page the button is missing or disabled, and toolButtons counts only
        // enabled items.
        assertEquals(0, toolButtons("New Component Type"));
        // the diagram's palette drawer of the family lists the new type, the deleted one is gone
        ValriLor.ui.editors.DiagramEditor diagram = Workbench.showSystem(editor, "pipeline");
        // Each inner list is one group of the family's drawer, read by drawer(); CacheT is listed
        // before FilterT even though it was added later.
        assertEquals("[[CacheT, FilterT], [], [DataPortT], [EndT]]", drawer(diagram, "PipeFam"));
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /** The labels of the entries of each group of the diagram palette's drawer. */
    static String drawer(ValriLor.ui.editors.DiagramEditor diagram, String name) {
        // Finds the top-level palette entry labelled with the family name and lists the labels of
        // its entries group by group; null when no entry has that name. Every child of the drawer
        // is cast to a container.
        List children = diagram.getGraphicalViewer().getEditDomain().getPaletteViewer().getPaletteRoot().getChildren();
        for (int i = 0; i < children.size(); i++)
            if (((org.eclipse.gef.palette.PaletteEntry) children.get(i)).getLabel().equals(name)) {
                List groups = new ArrayList(), drawer = ((org.eclipse.gef.palette.PaletteContainer) children.get(i)).getChildren();
                for (int g = 0; g < drawer.size(); g++) {
                    List labels = new ArrayList(), entries = ((org.eclipse.gef.palette.PaletteContainer) drawer.get(g)).getChildren();
                    for (int e = 0; e < entries.size(); e++)
                        labels.add(((org.eclipse.gef.palette.PaletteEntry) entries.get(e)).getLabel());
                    groups.add(labels);
                }
                return groups.toString();
            }
        return null;
    }

    /** The number of enabled buttons of the given text on the tool bars of the workbench window. */
    static int toolButtons(String text) {
        // Searches every ToolBar under the window's shell and counts items with matching text that
        // are enabled, so a disabled button counts as none.
        List bars = Workbench.widgets(Workbench.page().getWorkbenchWindow().getShell(), org.eclipse.swt.widgets.ToolBar.class);
        int n = 0;
        for (int i = 0; i < bars.size(); i++) {
            org.eclipse.swt.widgets.ToolItem[] items = ((org.eclipse.swt.widgets.ToolBar) bars.get(i)).getItems();
            for (int j = 0; j < items.length; j++)
                if (items[j].getText().equals(text) && items[j].getEnabled())
                    n++;
        }
        return n;
    }

    /** The family's design analyses on its "Analysis" page. */
    @Test
    public void analysisPageShowsTheFamilyAnalyses() throws Exception {
        openStylePage("analysis", "Family AnFam = {\n"
                + "  Component Type CT = { };\n"
                + "  analysis twice(n : int) : int = n * 2;\n"
                + "  external analysis ok(s : System) : boolean = peltaZa.tools.Check;\n"
                + "};\n"
                + "System s : AnFam = new AnFam extended with { };\n");
        // setActivePage is protected on MultiPageEditorPart, so it is called through
        // Workbench.call with the declaring class given; the family page's page 1 is the analysis
        // editor checked next.
        Workbench.call(familyPage, org.eclipse.ui.part.MultiPageEditorPart.class, "setActivePage", new Object[] { new Integer(1) });
        Workbench.processEvents();
        assertEquals("ValriLor.ui.editors.DesignAnalysisEditor", Workbench.activePage(familyPage).getClass().getName());
        Table t = (Table) Workbench.widgets(Workbench.activeControl(familyPage), Table.class).get(0);
        // Rows come in declaration order, with name, parameters and result type in columns 0 to 2;
        // the external analysis is marked in its name column.
        assertEquals(2, t.getItemCount());
        assertEquals(Arrays.asList(new String[] { "twice", "n : int", "int" }),
                Arrays.asList(new String[] { t.getItem(0).getText(0), t.getItem(0).getText(1), t.getItem(0).getText(2) }));
        assertEquals(Arrays.asList(new String[] { "ok (external)", "s : System", "boolean" }),
                Arrays.asList(new String[] { t.getItem(1).getText(0), t.getItem(1).getText(1), t.getItem(1).getText(2) }));
        // The first Text control shows the analyses as source; the pattern escapes the parentheses
        // and the asterisk.
        Text armani = (Text) Workbench.widgets(Workbench.activeControl(familyPage), Text.class).get(0);
        assertTrue(armani.getText(), armani.getText().matches("(?s).*analysis twice\\(n : int\\) : int = n \\* 2.*"));
    }

    /**
     * A new type named like an existing one is refused with an error dialog; the page of a family
     * imported from another file is read-only: no new-type actions, its tool bar buttons off.
     */
    @Test
    public void nameClashAndImportedFamilyReadOnly() throws Exception {
        AcmeStyleEditor page = openStylePage("nameclash", OpenDesignTest.DESIGN);
        AcmeFamily fam = editor.getAcmeDesign().getFamily("PipeFam");
        // A one-element array, so the anonymous drivers can record the error dialog's title.
        final String[] error = new String[1];
        // a component type, then a property type, named FilterT
        final String[][] clashes = { { "New Component Type", null }, { "$NewPropType$", "int" } };
        for (int c = 0; c < clashes.length; c++) {
            final String choice = clashes[c][1];
            error[0] = null;
            // The outer driver first registers an inner driver for the error dialog expected after
            // OK, then fills the type dialog; the inner driver records that dialog's title and
            // dismisses it.
            Workbench.onDialog(new Workbench.DialogDriver() {
                public void drive(Shell shell) throws Exception {
                    Workbench.onDialog(new Workbench.DialogDriver() {
                        public void drive(Shell s) {
                            error[0] = s.getText();
                            Workbench.press(s, "OK");
                        }
                    });
                    typeDialog("FilterT", choice).drive(shell);
                }
            });
            Workbench.runToolBarAction(editor, clashes[c][0]);
            // The action text is the failure message, so a failing case names itself.
            assertEquals(clashes[c][0], "Error", error[0]);
        }
        assertEquals(Arrays.asList(new String[] { "FilterT" }), rows(page, 0));
        assertTrue(fam.getType("FilterT") instanceof peltaZa.elements.AcmeComponentType);
        // A refused creation leaves no undo entry and the editor not dirty.
        assertFalse("no undo entry", ValriLor.util.ValriLorChangeManager.globalChangeManager.getCommandStack(editor.getAcmeDesign()).canUndo());
        assertFalse(editor.isDirty());
        Workbench.closeEditors();

        IFile base = Workbench.writeFile("nameclash", "designs/base.acme", "Family BaseFam = {\n  Component Type BaseT = { };\n};\n");
        // The import uses the base file's absolute OS path, so the family comes from another file
        // and its page is read-only.
        IFile user = Workbench.writeFile("nameclash", "designs/user.acme", "import \"" + base.getLocation().toOSString() + "\";\n"
                + "System s : BaseFam = new BaseFam extended with { Component c : BaseT = new BaseT; };\n");
        editor = (MultiPageAcmeEditor) Workbench.openEditor(user, OpenDesignTest.EDITOR_ID);
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - BaseFam", "System - s" }), Workbench.pageTitles(editor));
        editor.setActiveAcmePage(MultiPageAcmeEditor.FAMILY_PAGE);
        Workbench.processEvents();
        familyPage = (MultiPageAcmeStyleEditor) editor.getActiveEditor();
        page = (AcmeStyleEditor) Workbench.activePage(familyPage);
        assertEquals(Arrays.asList(new String[] { "BaseT" }), rows(page, 0));
        assertNull(page.getAction("New Component Type"));
        assertNull(page.getAction("$NewPropType$"));
        // The tool bar item may be wrapped in SubContributionItems more than once, so it is
        // unwrapped in a loop.
        org.eclipse.jface.action.IContributionItem item = editor.getEditorSite().getActionBars().getToolBarManager().find("New Component Type");
        while (item instanceof org.eclipse.jface.action.SubContributionItem)
            item = ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem();
        assertFalse(((org.eclipse.jface.action.ActionContributionItem) item).getAction().isEnabled());
        // the Delete key neither asks nor removes a type of the read-only family
        selectRow(0, "BaseT");
        Event key = new Event();
        key.character = 127;
        table(0).notifyListeners(SWT.KeyDown, key);
        Workbench.processEvents();
        assertEquals(Arrays.asList(new String[] { "BaseT" }), rows(page, 0));
        // No confirmation dialog came up for the Delete key.
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /**
     * The style tool bar buttons act only on the family page shown. With another design's
     * System page shown (and the editor's tool bar shown again by the workbench on coming back from
     * a view) they are off; on that design's Family page they add to its family.
     */
    @Test
    public void styleButtonsActOnTheFamilyPageShown() throws Exception {
        // Opens the pipeline design first; the fields then point to a second editor, on the other
        // design.
        openStylePage("stylebuttons", OpenDesignTest.DESIGN);
        AcmeFamily pipeFam = editor.getAcmeDesign().getFamily("PipeFam");
        IFile other = Workbench.writeFile("stylebuttons", "designs/other.acme",
                "Family OtherFam = {\n  Component Type OtherT = { };\n};\nSystem o : OtherFam = new OtherFam extended with { };\n");
        editor = (MultiPageAcmeEditor) Workbench.openEditor(other, OpenDesignTest.EDITOR_ID);
        Workbench.showSystem(editor, "o");
        // Moving activation to a view and back makes the workbench show the editor's tool bar
        // again while the System page is shown.
        Workbench.page().activate(Workbench.page().showView("org.eclipse.ui.views.ResourceNavigator"));
        Workbench.page().activate(editor);
        Workbench.processEvents();
        // With a System page shown, the New Component Type button is not enabled.
        assertEquals(0, toolButtons("New Component Type"));

        editor.setActiveAcmePage(MultiPageAcmeEditor.FAMILY_PAGE);
        Workbench.processEvents();
        Workbench.onDialog(typeDialog("CacheT", null));
        Workbench.runToolBarAction(editor, "New Component Type");
        assertNotNull(editor.getAcmeDesign().getFamily("OtherFam").getType("CacheT"));
        // The new type goes to the family of the page shown, not to the first editor's family.
        assertNull(pipeFam.getType("CacheT"));
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }
}
