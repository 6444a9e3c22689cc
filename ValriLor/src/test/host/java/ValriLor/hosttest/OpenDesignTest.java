/*
 * Writes a design file into a workspace project, opens it with the plug-in's multi-page editor,
 * and checks four things: no dialog came up, the plug-in was activated with its own plug-in class,
 * the editor is active, and its pages come in the expected order. The @After step closes all
 * editors and takes the record of closed dialogs, so neither carries over into other tests.
 */
package ValriLor.hosttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;

/**
 * The workbench starts with the plug-in resolved, and opening a design file with
 * the plug-in's editor constructs ValriLorPlugin and shows the text page, one page per family and
 * one page per system.
 */
public class OpenDesignTest {

    /**
     * Shared by the other host tests, which open their designs with this editor id.
     */
    static final String EDITOR_ID = "ValriLor.ui.editors.MultiPageAcmeEditor";

    /** A family with component, connector, port and role types, and a system that uses it. */
    static final String DESIGN = "Family PipeFam = {\n"
        + "  Port Type DataPortT = { Property rate : int = 1; };\n"
        + "  Role Type EndT = { };\n"
        + "  Component Type FilterT = { Port input : DataPortT = new DataPortT; Port output : DataPortT = new DataPortT; };\n"
        + "  Connector Type PipeT = { Role source : EndT = new EndT; Role sink : EndT = new EndT; };\n"
        + "};\n"
        + "System pipeline : PipeFam = new PipeFam extended with {\n"
        + "  Component reader : FilterT = new FilterT;\n"
        + "  Component writer : FilterT = new FilterT;\n"
        + "  Connector pipe : PipeT = new PipeT;\n"
        + "  Attachments { reader.output to pipe.source; writer.input to pipe.sink; };\n"
        + "};\n";

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    @Test
    public void openingADesignConstructsThePluginAndShowsItsPages() throws Exception {
        IFile file = Workbench.writeFile("open", "designs/pipeline.acme", DESIGN);
        IEditorPart editor = Workbench.openEditor(file, EDITOR_ID);

        // An empty list here means no dialog came up while the file was written and opened.
        assertEquals("dialogs shown while opening", Arrays.asList(new Object[0]), DialogWatcher.takeClosed());
        IPluginDescriptor plugin = Platform.getPluginRegistry().getPluginDescriptor("ValriLor");
        // The descriptor is read through the plug-in registry; getPlugin() on it returns the
        // activated instance, whose class name is compared next.
        assertTrue("ValriLorPlugin was not constructed", plugin.isPluginActivated());
        assertEquals("ValriLor.ValriLorPlugin", plugin.getPlugin().getClass().getName());
        assertEquals("ValriLor.ui.editors.MultiPageAcmeEditor", editor.getClass().getName());
        assertSame(editor, Workbench.page().getActiveEditor());
        // The titles follow the design's names: the source page first, then one page for the
        // family PipeFam and one for the system pipeline.
        assertEquals(Arrays.asList(new String[] { "Acme Source", "Family - PipeFam", "System - pipeline" }),
                Workbench.pageTitles(editor));
    }
}
