/*
 * Host tests for ASDesign. Each test writes design text into a workspace project through
 * Workbench, loads it into a fresh ASDesign, and checks the design and the family style found for
 * it. The first test builds a style in code, saves the design and the style, and compares a second
 * load with the first through text(). The other tests place .style files above the design, beside
 * it, or in a families folder, and check which file is picked. They also check that an unreadable
 * style leaves the design loaded with no style, and that saving in the editor writes the changed
 * style.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

import ValriLor.core.ASModel;
import ValriLor.core.resource.ASDesign;
import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.diagram.styles.ComponentVisualization;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyle;
import ValriLor.util.Helper;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeDesign;

/** An ASDesign loads a design file and its family's style file, and saves both. */
public class ASDesignTest {

    /**
     * Prints the design as Acme text through Helper into memory, so two designs can be compared as
     * plain strings.
     */
    static String text(AcmeDesign design) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Helper.getOutputStream(design, out);
        return out.toString();
    }

    /**
     * Builds an ASDesign with both constructor arguments null and loads it from the file; every
     * call gives a separate object, which is what lets a round trip compare two loads.
     */
    static ASDesign load(IFile file) throws Exception {
        ASDesign design = new ASDesign(null, null);
        design.loadFrom(file);
        return design;
    }

    @Test
    public void aDesignAndItsStyleAreSavedAndLoadAgainTheSame() throws Exception {
        // The word-boundary regex replaces only the whole token F, the family name, so the family
        // becomes Pipes; that is why the style file looked for below is Pipes.style.
        IFile file = Workbench.writeFile("stylesave", "designs/saved/pipe.acme",
                EditSaveTest.DESIGN.replaceAll("\\bF\\b", "Pipes"));
        ASDesign first = load(file);
        assertNull("no style file yet", first.getASVisualStyle().getVisualStyle());

        // A style whose CT entry is an oval filled with 10, 20, 30; after the reload, exactly
        // these values are checked.
        VisualStyle style = new VisualStyle();
        ComponentVisualization vis = new ComponentVisualization();
        vis.setShape(ElementVisualization.Shape.OVAL);
        vis.setFillColor(new Color(Display.getCurrent(), 10, 20, 30));
        style.add("CT", vis);
        first.getASVisualStyle().setVisualStyle(style);
        // Adding component c at (5, 5) gives the save something new to write and the reload
        // something to find.
        new CreateElementCommand(first.getDesign().getSystem("S"), new AcmeComponent("c"), new Point(5, 5), null)
                .execute(first.getDesign());
        // Design and style are saved by separate calls, and each must report success before the
        // files are read back.
        assertTrue(first.save(null));
        assertTrue(first.getASVisualStyle().save(null));

        // The style file sits beside the design and takes the family's name.
        IFile styleFile = file.getParent().getFile(new Path("Pipes.style"));
        assertTrue(Workbench.readFile(styleFile).indexOf("<visstyle") >= 0);
        ASDesign second = load(file);
        assertEquals(text(first.getDesign()), text(second.getDesign()));
        assertNotNull(second.getDesign().getSystem("S").getComponent("c"));
        assertEquals(styleFile, second.getASVisualStyle().getFile());
        ElementVisualization loaded = second.getASVisualStyle().getVisualStyle().getVisualization("CT");
        assertEquals(ElementVisualization.Shape.OVAL, loaded.getShape());
        assertEquals(new RGB(10, 20, 30), loaded.getFillColor().getRGB());
        assertFalse(second.getASVisualStyle().getVisualStyle().isDirty());
    }

    /** A family name of its own: a style file is also looked for on the search path (the active project). */
    static final String STYLED = EditSaveTest.DESIGN.replaceAll("\\bF\\b", "Styled");

    /**
     * A hand-written style in the same XML form, drawing CT as a Diamond with fill 10, 20, 30.
     */
    static final String STYLE = "<visstyle><visualization association=\"CT\" type=\"COMPONENT\">"
        + "<shape direction=\"East\" outlineStyle=\"Solid\" outlineWidth=\"1\" replicate=\"false\" type=\"Diamond\">"
        + "<fillColor blue=\"30\" green=\"20\" red=\"10\"/><outlineColor blue=\"0\" green=\"0\" red=\"0\"/>"
        + "<size height=\"50\" heightResizeable=\"true\" preserveAspectRatio=\"false\" width=\"100\" widthResizeable=\"true\"/>"
        + "</shape><label horizAlign=\"Center\" margin=\"10\" source=\"Acme Identifier\" vertAlign=\"Center\" wordwrap=\"false\">"
        + "<labelColor blue=\"0\" green=\"0\" red=\"0\"/></label><font bold=\"false\" height=\"10\" italics=\"false\" name=\"Arial\"/>"
        + "<restrictPortType allowedTypes=\"\" on=\"false\"/><forcePortPlacement on=\"true\"/><resizeToFitPorts on=\"true\"/>"
        + "</visualization></visstyle>";

    @Test
    public void theStyleIsFoundAboveTheDesignABrokenOneIsLeftOutAndTheEditorSavesIt() throws Exception {
        // The style is in designs while the design is two levels down in designs/deep, so the
        // lookup has to climb one folder.
        IFile styleFile = Workbench.writeFile("stylesearch", "designs/Styled.style", STYLE);
        IFile file = Workbench.writeFile("stylesearch", "designs/deep/x.acme", STYLED);
        assertEquals("the style in the folder above", styleFile, load(file).getASVisualStyle().getFile());

        // The broken folder holds its own Styled.style of non-XML text, nearer than the good one;
        // the design is expected to get no style rather than the good file above.
        Workbench.writeFile("stylesearch", "designs/broken/Styled.style", "not a style");
        ASDesign broken = load(Workbench.writeFile("stylesearch", "designs/broken/y.acme", STYLED));
        assertNotNull("the design still loads", broken.getDesign().getSystem("S"));
        assertNull(broken.getASVisualStyle().getVisualStyle());

        // saving in the editor writes the changed style of the design's family
        MultiPageAcmeEditor editor = (MultiPageAcmeEditor) Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        try {
            // The editor's design is mapped back to its ASDesign through ASModel to reach the
            // style the editor holds.
            ASDesign opened = (ASDesign) ASModel.current().getASResourceByDesign(editor.getAcmeDesign());
            opened.getASVisualStyle().getVisualStyle().getVisualization("CT").setShape(ElementVisualization.Shape.TRIANGLE);
            new CreateElementCommand(editor.getAcmeDesign().getSystem("S"), new AcmeComponent("d"), new Point(5, 5), null)
                    .execute(editor.getAcmeDesign());
            // The false argument saves without asking for confirmation.
            Workbench.page().saveEditor(editor, false);
            assertTrue(Workbench.readFile(file).indexOf("Component d") >= 0);
            // A fresh load reads TRIANGLE only if the editor's save also wrote the style file, not
            // only the design.
            assertEquals(ElementVisualization.Shape.TRIANGLE,
                    load(file).getASVisualStyle().getVisualStyle().getVisualization("CT").getShape());
        } finally {
            // Closing in finally stops an open editor from carrying into later tests when an
            // assertion fails.
            Workbench.closeEditors();
        }
    }

    /** A design at the project root loads; a family's style in the project's families folder is found. */
    @Test
    public void aDesignAtTheRootLoadsAndTheFamiliesFolderIsSearched() throws Exception {
        // The design lies at the project root, with no folder above it to search; it only has to
        // load.
        IFile root = Workbench.writeFile("rootdesign", "root.acme", STYLED);
        assertNotNull(load(root).getDesign().getSystem("S"));

        // Nothing sits beside or above designs/x.acme in designs, so the root's families folder is
        // where the style has to be found.
        IFile styleFile = Workbench.writeFile("rootdesign", "families/Styled.style", STYLE);
        IFile file = Workbench.writeFile("rootdesign", "designs/x.acme", STYLED);
        assertEquals(styleFile, load(file).getASVisualStyle().getFile());
    }
}
