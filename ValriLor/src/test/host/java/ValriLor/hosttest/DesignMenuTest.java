/*
 * Host tests for the editor's Family and Design menus. Each test opens a design in its own
 * project, queues a DialogDriver with Workbench.onDialog to answer the dialog the menu action
 * opens, runs the action, and then checks the design, the editor's page titles and the command
 * stack. nameAndOk and chooseAndOk build the usual drivers. A driver queues a further driver for a
 * follow-up confirmation or error box before it presses the button that opens that box. The tests
 * cover adds, removals, undo and redo, name clashes, a declined confirmation, and a removal that
 * leaves nothing to undo.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.util.ValriLorChangeManager;
import peltaZa.elements.AcmeDesign;

/**
 * Family > Add Family... / Remove Families... and Design > Add System... /
 * Remove Systems... in the open design's editor; pages appear and go, and the changes undo.
 */
public class DesignMenuTest {

    MultiPageAcmeEditor editor;
    AcmeDesign design;

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /**
     * Each test passes its own project name, so the designs written by different tests never share
     * a project.
     */
    void open(String project) throws Exception {
        IFile file = Workbench.writeFile(project, "designs/pipeline.acme", OpenDesignTest.DESIGN);
        editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        design = editor.getAcmeDesign();
    }

    /** Types the name into the dialog, selects its first list/table row when asked, and presses OK. */
    static Workbench.DialogDriver nameAndOk(final String name, final boolean selectFirst) {
        return new Workbench.DialogDriver() {
            public void drive(Shell shell) {
                ((Text) Workbench.widgets(shell, Text.class).get(0)).setText(name);
                if (selectFirst && !Workbench.widgets(shell, Table.class).isEmpty())
                    ((Table) Workbench.widgets(shell, Table.class).get(0)).setSelection(0);
                if (selectFirst && !Workbench.widgets(shell, org.eclipse.swt.widgets.List.class).isEmpty())
                    ((org.eclipse.swt.widgets.List) Workbench.widgets(shell, org.eclipse.swt.widgets.List.class).get(0)).select(0);
                Workbench.press(shell, "OK");
            }
        };
    }

    /** Selects the named entry of the dialog's list and presses OK; then confirms the next dialog when asked. */
    static Workbench.DialogDriver chooseAndOk(final String name, final boolean confirm) {
        return new Workbench.DialogDriver() {
            public void drive(Shell shell) {
                org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) Workbench.widgets(shell, org.eclipse.swt.widgets.List.class).get(0);
                // For a name not in the list, indexOf gives -1, and SWT ignores select(-1), so
                // nothing is selected.
                list.select(list.indexOf(name));
                // The confirmation driver is queued before OK is pressed, so it is ready when the
                // confirmation box opens.
                if (confirm)
                    Workbench.onDialog(new Workbench.DialogDriver() {
                        public void drive(Shell s) {
                            Workbench.press(s, "OK");
                        }
                    });
                Workbench.press(shell, "OK");
            }
        };
    }

    @Test
    public void addAndRemoveSystem() throws Exception {
        open("addsystem");
        // The stack that the global change manager keeps for this design; undo is run directly on
        // it.
        CommandStack stack = ValriLorChangeManager.globalChangeManager.getCommandStack(design);
        // With the first row selected, the new system is expected to declare PipeFam.
        Workbench.onDialog(nameAndOk("second", true));
        Workbench.runMenuAction(editor, "ValriLor.design", "$AddSys$");
        assertNotNull(design.getSystem("second"));
        assertTrue("declares PipeFam", design.getSystem("second").declaresType(design.getFamily("PipeFam")));
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline", "System - second" }),
                Workbench.pageTitles(editor));

        // the pages after the removed one stay, also when the page shown before it is renewed (a family
        // assigned changes the palettes)
        Workbench.onDialog(nameAndOk("third", false));
        Workbench.runMenuAction(editor, "ValriLor.design", "$AddSys$");
        // third is added without a family, then gets PipeFam through the diagram's Assign Family
        // submenu.
        TypeAssignmentTest.click(TypeAssignmentTest.submenu(CopyPasteTest.showSystem(editor, "third"), "$AssignFamily$", new Object[0]), "PipeFam");
        Workbench.onDialog(chooseAndOk("second", false));
        // Removing second needs no confirmation, so chooseAndOk is told not to expect one.
        Workbench.runMenuAction(editor, "ValriLor.design", "$DelSys$");
        assertNull(design.getSystem("second"));
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline", "System - third" }),
                Workbench.pageTitles(editor));
        // Events are processed after undo so the editor can restore second's page before the
        // titles are read.
        stack.undo();
        Workbench.processEvents();
        assertNotNull(design.getSystem("second"));
        assertTrue(Workbench.pageTitles(editor).contains("System - second"));
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    @Test
    public void addAndRemoveFamily() throws Exception {
        open("addfamily");
        CommandStack stack = ValriLorChangeManager.globalChangeManager.getCommandStack(design);
        // Selecting the first row makes PipeFam the supertype of NewFam.
        Workbench.onDialog(nameAndOk("NewFam", true));
        Workbench.runMenuAction(editor, "ValriLor.family", "$AddFam$");
        assertNotNull(design.getFamily("NewFam"));
        assertTrue("supertype chosen in the dialog", design.getFamily("NewFam").getSuperTypes().contains(design.getFamily("PipeFam")));
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline", "Family - NewFam" }),
                Workbench.pageTitles(editor));
        // Undo removes the family and its page; redo then restores it, so the removal below has a
        // family to remove.
        stack.undo();
        Workbench.processEvents();
        assertNull(design.getFamily("NewFam"));
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline" }),
                Workbench.pageTitles(editor));
        stack.redo();
        Workbench.processEvents();
        assertNotNull(design.getFamily("NewFam"));

        // Removing a family asks for confirmation, so chooseAndOk queues an OK for that second
        // dialog.
        Workbench.onDialog(chooseAndOk("NewFam", true));
        Workbench.runMenuAction(editor, "ValriLor.family", "$DelFam$");
        assertNull(design.getFamily("NewFam"));
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline" }),
                Workbench.pageTitles(editor));
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }

    /**
     * Error paths: a system named like an existing one is refused with an error and adds nothing;
     * declining the removal confirmation keeps the family; a removal cannot be undone.
     */
    @Test
    public void nameClashAndDeclinedOrFinalRemoval() throws Exception {
        open("removal");
        CommandStack stack = ValriLorChangeManager.globalChangeManager.getCommandStack(design);
        // A one-element array lets the anonymous drivers pass the error dialog's text back to the
        // test.
        final String[] error = new String[1];
        Workbench.onDialog(new Workbench.DialogDriver() {
            public void drive(Shell shell) throws Exception {
                // The error driver is queued before OK is pressed, because pressing OK on a
                // clashing name is what opens the error box.
                Workbench.onDialog(new Workbench.DialogDriver() {
                    public void drive(Shell s) {
                        error[0] = s.getText();
                        Workbench.press(s, "OK");
                    }
                });
                nameAndOk("pipeline", true).drive(shell);
            }
        });
        Workbench.runMenuAction(editor, "ValriLor.design", "$AddSys$");
        assertEquals("Add System", error[0]);
        // The clash adds nothing: the design still has exactly one system and the same three
        // pages.
        assertEquals(1, design.getSystems().getSize());
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline" }),
                Workbench.pageTitles(editor));

        // a family named like an existing one: refused with the command's message, no undo entry
        Object pipeFam = design.getFamily("PipeFam");
        Workbench.onDialog(new Workbench.DialogDriver() {
            public void drive(Shell shell) throws Exception {
                Workbench.onDialog(new Workbench.DialogDriver() {
                    public void drive(Shell s) {
                        // The title and every label are joined into one string, so the message can
                        // be searched wherever the dialog puts it.
                        List labels = Workbench.widgets(s, org.eclipse.swt.widgets.Label.class);
                        error[0] = s.getText();
                        for (int i = 0; i < labels.size(); i++)
                            error[0] += " " + ((org.eclipse.swt.widgets.Label) labels.get(i)).getText();
                        Workbench.press(s, "OK");
                    }
                });
                nameAndOk("PipeFam", false).drive(shell);
            }
        });
        Workbench.runMenuAction(editor, "ValriLor.family", "$AddFam$");
        assertTrue(error[0], error[0].startsWith("Add Family") && error[0].contains("redefine identifier PipeFam"));
        // The existing family object stays in place rather than being replaced.
        assertSame(pipeFam, design.getFamily("PipeFam"));
        assertFalse("refused adds leave no undo entry", stack.canUndo());
        assertFalse(editor.isDirty());

        // The list choice is confirmed, but Cancel on the confirmation declines the removal.
        Workbench.onDialog(new Workbench.DialogDriver() {
            public void drive(Shell shell) {
                org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) Workbench.widgets(shell, org.eclipse.swt.widgets.List.class).get(0);
                list.select(list.indexOf("PipeFam"));
                Workbench.onDialog(new Workbench.DialogDriver() {
                    public void drive(Shell s) {
                        Workbench.press(s, "Cancel");
                    }
                });
                Workbench.press(shell, "OK");
            }
        });
        Workbench.runMenuAction(editor, "ValriLor.family", "$DelFam$");
        assertNotNull(design.getFamily("PipeFam"));
        assertTrue(Workbench.pageTitles(editor).contains("Family - PipeFam"));

        Workbench.onDialog(chooseAndOk("PipeFam", true));
        Workbench.runMenuAction(editor, "ValriLor.family", "$DelFam$");
        assertNull(design.getFamily("PipeFam"));
        assertFalse(Workbench.pageTitles(editor).contains("Family - PipeFam"));
        // Unlike the system removal undone in addAndRemoveSystem, a confirmed family removal
        // leaves nothing on the stack to undo.
        assertFalse("removal cannot be undone", stack.canUndo());
        assertEquals(Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
    }
}
