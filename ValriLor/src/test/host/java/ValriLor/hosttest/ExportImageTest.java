/*
 * Drives the export command through the real menu bar, answering its file dialog with posted
 * keystrokes, then reads the written file back with ImageIO. The tests check the image's size
 * against the diagram overview and test two pixels around the reader's box by brightness. They
 * also check that the format follows the extension, with JPEG when there is none, and that a
 * cancelled dialog writes nothing. DialogWatcher must record no dialogs, and it is drained after
 * each test.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Test;

import ValriLor.ui.editors.DiagramEditor;

/**
 * ValriLor > Export Diagram to Image... (the action set's `exptoimg`) writes the
 * active system's diagram to the file typed into the file dialog, as PNG, JPG or GIF by its
 * extension (GIF after the colours are reduced to an 8-bit palette).
 */
public class ExportImageTest {

    /** OpenDesignTest's pipeline, with the elements placed apart. */
    static final String DESIGN = OpenDesignTest.DESIGN
        .replace("Component reader : FilterT = new FilterT;", "Component reader : FilterT = new FilterT extended with { Property vis-x : float = 100.0; Property vis-y : float = 100.0; };")
        .replace("Component writer : FilterT = new FilterT;", "Component writer : FilterT = new FilterT extended with { Property vis-x : float = 400.0; Property vis-y : float = 300.0; };")
        .replace("Connector pipe : PipeT = new PipeT;", "Connector pipe : PipeT = new PipeT extended with { Property vis-x : float = 250.0; Property vis-y : float = 200.0; };");

    /**
     * Draining DialogWatcher here keeps one test's dialogs from being counted in the next test.
     */
    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /**
     * Runs the menu item with the file dialog answered by typing the path and Return, or by Escape
     * when the path is null.
     */
    static void export(final String path) {
        final Display display = Display.getCurrent();
        // The typing is scheduled before the menu item fires, so the keys arrive about a second
        // later, once the file dialog is showing.
        display.timerExec(1000, new Runnable() {
            public void run() {
                // Escape cancels the dialog. Otherwise the full path is typed, and a carriage
                // return confirms it.
                String keys = path == null ? "\u001b" : path + "\r";
                for (int i = 0; i < keys.length(); i++) {
                    char c = keys.charAt(i);
                    // An uppercase character is sent as its lowercase key with Shift held around
                    // it. For "UPPER.PNG", U is sent as Shift down, u down, u up, Shift up. Other
                    // characters are sent as they are.
                    if (Character.isUpperCase(c))
                        key(display, SWT.KeyDown, SWT.SHIFT, '\0');
                    key(display, SWT.KeyDown, 0, Character.toLowerCase(c));
                    key(display, SWT.KeyUp, 0, Character.toLowerCase(c));
                    if (Character.isUpperCase(c))
                        key(display, SWT.KeyUp, SWT.SHIFT, '\0');
                }
            }
        });
        Menu bar = Workbench.page().getWorkbenchWindow().getShell().getMenuBar();
        MenuItem item = Workbench.menuItem(Workbench.menuItem(bar, "&ValriLor").getMenu(), "E&xport Diagram to Image...");
        item.getMenu();
        // Fires the item's selection listeners directly, as a click would.
        item.notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
    }

    /**
     * Returns the mean of the red, green and blue channels, from 0 to 255. For example, white
     * (255, 255, 255) gives 255, and red 40, green 100, blue 70 gives 210 / 3 = 70.
     */
    static int brightness(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
    }

    static void key(Display display, int type, int keyCode, char character) {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.character = character;
        // Posts the event to the display's event queue, so it reaches whichever control has focus,
        // which here is the dialog's name field.
        display.post(e);
    }

    /** The number of files in the folder that the exports of these tests write. */
    static int exported(File dir) {
        String[] names = dir.list();
        int n = 0;
        // Only names with the "exptoimg-" prefix are counted, so other files in the temporary
        // folder never change the count.
        for (int i = 0; i < names.length; i++)
            if (names[i].startsWith("exptoimg-"))
                n++;
        return n;
    }

    static String format(File file) throws Exception {
        javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(file);
        try {
            // The format comes from the file's content, not its name, using the first reader
            // ImageIO finds. A JPEG file gives "jpeg" even when it is named ".jpg".
            return ((javax.imageio.ImageReader) ImageIO.getImageReaders(in).next()).getFormatName().toLowerCase();
        } finally {
            // Closes the stream even when no reader matches and the call throws.
            in.close();
        }
    }

    @Test
    public void exportWritesTheDiagramAsAnImage() throws Exception {
        IFile file = Workbench.writeFile("export", "designs/pipeline.acme", DESIGN);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        DiagramEditor diagram = Workbench.showSystem(editor, "pipeline");
        // The exported image is expected to have exactly the size of the overview control.
        org.eclipse.swt.graphics.Rectangle size = diagram.getSystemView().getOverview().getBounds();
        // The reader's figure bounds double as image coordinates. Its vis position of 100, 100
        // leaves room for white background above and to the left.
        org.eclipse.draw2d.geometry.Rectangle reader = diagram.getFigure(diagram.getAcmeSystem().getComponent("reader")).getBounds();

        String[] names = { "pipeline.png", "pipeline.jpg", "pipeline.gif" };
        for (int i = 0; i < names.length; i++) {
            File out = new File(System.getProperty("java.io.tmpdir"), "exptoimg-" + names[i]);
            // Deleting the file first means a file left by an earlier run cannot make the
            // assertions pass.
            out.delete();
            export(out.getPath());
            BufferedImage image = ImageIO.read(out);
            assertNotNull(names[i] + " is not a readable image", image);
            assertEquals(size.width, image.getWidth());
            assertEquals(size.height, image.getHeight());
            // Thresholds of 100 and 240 leave room for JPEG artefacts and the GIF palette
            // reduction.
            assertTrue("the reader's box is drawn", brightness(image, reader.x + 10, reader.y + 40) < 100);
            assertTrue("the background is white", brightness(image, reader.x - 10, reader.y - 10) > 240);
        }
        assertEquals("dialogs shown", 0, DialogWatcher.takeClosed().size());
    }

    @Test
    public void exportChoosesTheFormatByExtensionAndWritesNothingWhenCancelled() throws Exception {
        IFile file = Workbench.writeFile("export", "designs/pipeline.acme", DESIGN);
        Workbench.showSystem(Workbench.openEditor(file, OpenDesignTest.EDITOR_ID), "pipeline");
        File dir = new File(System.getProperty("java.io.tmpdir"));

        // no extension: JPEG, and ".jpg" is appended
        File bare = new File(dir, "exptoimg-bare");
        new File(dir, "exptoimg-bare.jpg").delete();
        export(bare.getPath());
        // The name typed without an extension is not written as is; the export adds ".jpg" to it.
        assertFalse(bare.exists());
        assertEquals("jpeg", format(new File(dir, "exptoimg-bare.jpg")));

        // the extension is matched without regard to case
        File upper = new File(dir, "exptoimg-UPPER.PNG");
        upper.delete();
        export(upper.getPath());
        // ".PNG" is matched like ".png", and the file keeps the name it was given.
        assertEquals("png", format(upper));

        // cancelled: nothing is written
        int files = exported(dir);
        export(null);
        assertEquals(files, exported(dir));
        assertEquals("dialogs shown", 0, DialogWatcher.takeClosed().size());
    }
}
