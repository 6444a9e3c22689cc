/*
 * Opens the workbench Preferences dialog and drives it from a display filter that catches the
 * dialog's shell as it shows. It checks that the ValriLor pages are listed, that the constraint
 * and diagram choices made there reach the plug-in's preference store, and that the rule cache
 * then stops evaluating. The filter records page labels into seen and any exception into error,
 * because it runs inside the dialog's event loop, where a throw would not reach the test; the test
 * rethrows it after the dialog returns. restoreDefaults puts both changed keys back so other tests
 * see the defaults.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.After;
import org.junit.Test;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASModel;
import ValriLor.util.DesignEvaluationCache;
import ValriLor.util.Helper;
import peltaZa.designRules.DesignRule;
import peltaZa.elements.AcmeDesign;

/**
 * The four preference pages under Window > Preferences; a value set there is
 * stored and read by the code that uses it.
 */
public class PreferencesTest {

    /**
     * The family's one invariant is the rule evaluated below; a's load of 1 is under 10, so the
     * rule holds whenever it is evaluated.
     */
    static final String DESIGN = "Family F = {\n"
        + "  Component Type CT = { Property load : int = 1; };\n"
        + "  invariant forall c : CT in self.components | c.load < 10;\n"
        + "};\n"
        + "System S : F = new F extended with {\n"
        + "  Component a : CT = new CT;\n"
        + "};\n";

    /**
     * Page labels in the order read: the root node, then its sub nodes.
     */
    final List seen = new ArrayList();
    /**
     * Set by the display filter when driving the dialog throws.
     */
    Throwable error;

    @After
    public void restoreDefaults() {
        IPreferenceStore store = ValriLorPlugin.getDefault().getPreferenceStore();
        store.setToDefault("ConstraintEvaluation");
        store.setToDefault("DiagramEditor.DisplayElementError");
        DialogWatcher.takeClosed();
    }

    /**
     * Depth-first search of the control tree for the first Button whose text equals the given text
     * exactly, mnemonic ampersands included; null when none matches.
     */
    static Button button(Control c, String text) {
        if (c instanceof Button && ((Button) c).getText().equals(text))
            return (Button) c;
        if (c instanceof Composite) {
            Control[] children = ((Composite) c).getChildren();
            for (int i = 0; i < children.length; i++) {
                Button b = button(children[i], text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** Clicks the button (a check box or radio is toggled first), as a user does. */
    static void click(Shell shell, String text) {
        Button b = button(shell, text);
        // A check or radio button's selection is flipped before the event, since notifying
        // listeners does not change it; a push button only gets the event.
        if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
            b.setSelection(!b.getSelection());
        b.notifyListeners(SWT.Selection, new Event());
    }

    /** Opens Window > Preferences and, in the dialog, records the ValriLor pages, sets two values and presses OK. */
    void setPreferencesInTheDialog() {
        final Display display = Display.getCurrent();
        // driven the moment it shows, before DialogWatcher would close it
        display.addFilter(SWT.Show, new Listener() {
            public void handleEvent(Event event) {
                // Any other shell is ignored; a JFace window stores itself as its shell's data,
                // which is how the preference dialog is recognised.
                if (!(event.widget instanceof Shell) || !(((Shell) event.widget).getData() instanceof PreferenceDialog))
                    return;
                // Removed at once, so only the first preference dialog is driven.
                display.removeFilter(SWT.Show, this);
                try {
                    Shell shell = (Shell) event.widget;
                    PreferenceDialog dialog = (PreferenceDialog) shell.getData();
                    IPreferenceNode root = dialog.getPreferenceManager().find("ValriLor.prefs.GlobalPreferences");
                    seen.add(root.getLabelText());
                    IPreferenceNode[] sub = root.getSubNodes();
                    for (int i = 0; i < sub.length; i++)
                        seen.add(sub[i].getLabelText());
                    // PreferenceDialog.getTreeViewer is protected, so it is called by reflection.
                    Method m = PreferenceDialog.class.getDeclaredMethod("getTreeViewer", new Class[0]);
                    m.setAccessible(true);
                    TreeViewer tree = (TreeViewer) m.invoke(dialog, new Object[0]);
                    // Expanding creates the tree items of the sub nodes before one of them is
                    // selected.
                    tree.expandAll();
                    // Selecting a node shows its page, so the check box clicked next is found on
                    // that page.
                    tree.setSelection(new StructuredSelection(root.findSubNode("ValriLor.prefs.ArmaniPreferences")));
                    click(shell, "Do not evaluate constraints");
                    tree.setSelection(new StructuredSelection(root.findSubNode("ValriLor.prefs.DiagramEditorPreferences")));
                    click(shell, "Place an error icon in elements with errors");
                    // OK makes the pages store their values before the dialog closes.
                    click(shell, "OK");
                } catch (Throwable e) {
                    error = e;
                }
            }
        });
        // Runs the workbench window's standard Preferences action; the filter above acts when the
        // dialog's shell shows.
        ActionFactory.PREFERENCES.create(Workbench.page().getWorkbenchWindow()).run();
    }

    @Test
    public void valuesSetInThePreferencePagesAreStoredAndRead() throws Exception {
        IPreferenceStore store = ValriLorPlugin.getDefault().getPreferenceStore();
        AcmeDesign design = Helper.getAcmeDesignFromInputStream(new ByteArrayInputStream(DESIGN.getBytes("UTF-8")));
        DesignRule rule = (DesignRule) design.getFamily("F").getInvariants(false).getNextItem();
        DesignEvaluationCache cache = ASModel.current().getRuleManager(design);
        assertTrue(store.getBoolean("DiagramEditor.DisplayElementError"));

        setPreferencesInTheDialog();
        // An exception from inside the dialog is rethrown here, so the test fails with that cause.
        if (error != null)
            throw new AssertionError(error);
        // The root label, then its three sub pages in order.
        assertEquals("[ValriLor, Constraints, Diagram Editor, Text Editor]", seen.toString());
        assertEquals("$NoEvaluation", store.getString("ConstraintEvaluation"));
        assertFalse(store.getBoolean("DiagramEditor.DisplayElementError"));
        // The cache was obtained before the preference changed, so this shows that the change
        // reaches an existing cache: the rule on S now evaluates to UNKNOWN.
        assertEquals("no evaluation", DesignEvaluationCache.UNKNOWN, cache.evaluate(rule, design.getSystem("S")));
    }
}
