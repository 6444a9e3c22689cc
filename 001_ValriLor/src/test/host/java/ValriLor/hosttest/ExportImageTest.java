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
 * Issue 11, job 6: ValriLor > Export Diagram to Image... (the action set's `exptoimg`) writes the
 * active system's diagram to the file typed into the file dialog, as PNG or JPG by its extension
 * (GIF needs image data of 8 bits or less, which a true-colour display does not give).
 */
public class ExportImageTest {

    @After
    public void closeEditors() throws Exception {
        Workbench.closeEditors();
        DialogWatcher.takeClosed();
    }

    /** Runs the menu item with the file dialog answered by typing the path and Return. */
    static void export(final String path) {
        final Display display = Display.getCurrent();
        display.timerExec(1000, new Runnable() {
            public void run() {
                String keys = path + "\r";
                for (int i = 0; i < keys.length(); i++) {
                    Event e = new Event();
                    e.type = SWT.KeyDown;
                    e.character = keys.charAt(i);
                    display.post(e);
                    e.type = SWT.KeyUp;
                    display.post(e);
                }
            }
        });
        Menu bar = Workbench.page().getWorkbenchWindow().getShell().getMenuBar();
        MenuItem item = Workbench.menuItem(Workbench.menuItem(bar, "&ValriLor").getMenu(), "E&xport Diagram to Image...");
        item.getMenu();
        item.notifyListeners(SWT.Selection, new Event());
        Workbench.processEvents();
    }

    static int brightness(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
    }

    @Test
    public void exportWritesTheDiagramAsAnImage() throws Exception {
        IFile file = Workbench.writeFile("export", "designs/pipeline.acme", OpenDesignTest.DESIGN);
        IEditorPart editor = Workbench.openEditor(file, OpenDesignTest.EDITOR_ID);
        DiagramEditor diagram = Workbench.showSystem(editor, "pipeline");
        org.eclipse.swt.graphics.Rectangle size = diagram.getSystemView().getOverview().getBounds();
        org.eclipse.draw2d.geometry.Rectangle reader = diagram.getFigure(diagram.getAcmeSystem().getComponent("reader")).getBounds();

        String[] names = { "pipeline.png", "pipeline.jpg" };
        for (int i = 0; i < names.length; i++) {
            File out = new File(System.getProperty("java.io.tmpdir"), "exptoimg-" + names[i]);
            out.delete();
            export(out.getPath());
            BufferedImage image = ImageIO.read(out);
            assertNotNull(names[i] + " is not a readable image", image);
            assertEquals(size.width, image.getWidth());
            assertEquals(size.height, image.getHeight());
            assertTrue("the reader's box is drawn", brightness(image, reader.x + 10, reader.y + 40) < 100);
            assertTrue("the background is white", brightness(image, reader.x - 10, reader.y - 10) > 240);
        }
        assertEquals("dialogs shown", 0, DialogWatcher.takeClosed().size());
    }
}
