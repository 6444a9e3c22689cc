/*
 * Saves the active editor's diagram as a JPEG, PNG or GIF file chosen in a save dialog. Both run
 * methods wrap doSaveAs in an ExportToImageCommand and execute it straight away, so nothing enters
 * an undo stack; selectionChanged only toggles whether the action is enabled. doSaveAs takes the
 * overview image from the root edit part's figure, stops on 32-bit image data, picks the format
 * from the file name and writes a single frame with ImageLoader.
 */
package ValriLor.core.actions;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ExportToImageAction implements IWorkbenchWindowActionDelegate {

  private IWorkbenchWindow _window;

  /**
   * Kept between runs: each field is overwritten only when its source is found, so an earlier
   * overview stays in _systemOverview if a later run finds none.
   */
  private SystemEditPart _systemEditPart = null;
  private SystemView _systemView = null;
  private Image _systemOverview = null;

    public static final String ID = "exptoimg";

    public static class ExportToImageCommand extends Command {
        final ExportToImageAction exportAction;
        public ExportToImageCommand(ExportToImageAction action) {
            super("exptoimg");

            exportAction = action;
        }
        public void execute() {
            exportAction.doSaveAs();
        }

    }
  

  /**
   * The <code>ExportToImageAction</code> constructor does not require any input.
   */
  public ExportToImageAction() {
  }

  /**
   * Opens a dialog for the user to choose a save location.
   */
  private void doSaveAs() {
      DiagramEditor editor =  ASContext.current().getActiveEditor().getDiagramEditor();
      if (editor != null) {
          _systemEditPart = (SystemEditPart)editor.getRootEditPart();
          if(_systemEditPart != null) {
              _systemView = (SystemView)_systemEditPart.getFigure();
              if(_systemView != null) {
                  _systemOverview = _systemView.getOverview();
              }
          }
      }
      
    Shell shell = ValriLorPlugin.getDefault().getWorkbench()
            .getActiveWorkbenchWindow().getShell();

    // Reached only when no overview image has been captured in this run or an earlier one.
    if (_systemOverview == null) {
      MessageDialog.openInformation(shell, "No diagram to export",
          "There is no active diagram to export.");
      return;
    }
    
    ImageData imgData = _systemOverview.getImageData();
    
    // A depth of 32 ends the export with a message; every other depth goes on to the file dialog.
    if( imgData.depth == 32 ) {
      MessageDialog.openInformation(shell, "Display color depth unsupported",
          "Your display color depth is set to TRUECOLOR which is unsupported so far. " 
          + "Please change it to 16bit color or lower and try again.");
      return;
    }
    
    FileDialog dialog = new FileDialog(shell, SWT.SAVE);
    dialog.setFilterExtensions(new String[] { "*.jpg", "*.png", "*.gif" });
    // Null means the dialog was cancelled, and nothing is written.
    String fileName = dialog.open();
    if (fileName != null) {
      
      // choose a format
      int format = 0;
      // The extension test ignores case, so "Plan.PNG" is saved as PNG.
      String lcfe = fileName.toLowerCase();
      if( lcfe.endsWith(".jpg") ) {
        format = SWT.IMAGE_JPEG;
      } else if (lcfe.endsWith(".png")) {
        format = SWT.IMAGE_PNG;
      } else if (lcfe.endsWith(".gif")) {
        format = SWT.IMAGE_GIF;
        // GIF holds 8-bit palette data only: the colors are reduced to a 3-3-2 RGB palette.
        RGB[] rgbs = new RGB[256];
        for (int c = 0; c < 256; c++)
          rgbs[c] = new RGB((c >> 5) * 255 / 7, ((c >> 2) & 7) * 255 / 7, (c & 3) * 255 / 3);
        ImageData gifData = new ImageData(imgData.width, imgData.height, 8, new PaletteData(rgbs));
        for (int y = 0; y < imgData.height; y++)
          for (int x = 0; x < imgData.width; x++) {
            RGB rgb = imgData.palette.getRGB(imgData.getPixel(x, y));
            // Keeps the top 3 bits of red and green and the top 2 bits of blue: (200,100,50)
            // becomes 192|12|0, which is index 204, shown by the palette as (218,109,0).
            gifData.setPixel(x, y, (rgb.red >> 5) << 5 | (rgb.green >> 5) << 2 | rgb.blue >> 6);
          }
        imgData = gifData;
      } else { 
        // Any other extension, or none, is saved as JPEG with ".jpg" appended, so "plan" becomes
        // "plan.jpg" and "plan.bmp" becomes "plan.bmp.jpg".
        format = SWT.IMAGE_JPEG;
        fileName += ".jpg";
      }
      
      if( format != 0 ) {
        try {
          ImageLoader loader = new ImageLoader();
          loader.data = new ImageData[] { imgData };
          // A failing save is only printed to the error stream; the user gets no message.
          loader.save(fileName, format);
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * {@inheritDoc}.
   * 
   * Empty implementation
   */
  public void dispose() {
    // do nothing
  }

  /**
   * {@inheritDoc}.
   */
  public void init(IWorkbenchWindow window) {
    this._window = window;
  }

  /**
   * {@inheritDoc}.
   */
  public void run(IAction action) {
      ExportToImageCommand command = new ExportToImageCommand(this);
      command.execute();
  }

  /**
   * {@inheritDoc}.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // Enabled unless there is no context, no active editor or no diagram editor in it; the
    // selection itself is never examined.
    action.setEnabled(true);

    if (ASContext.current() == null || 
            ASContext.current().getActiveEditor() == null ||
            ASContext.current().getActiveEditor().getDiagramEditor() == null) {
        action.setEnabled(false);
    }
  }

	public void run() {
    ExportToImageCommand command = new ExportToImageCommand(this);
    command.execute();
	}
}
