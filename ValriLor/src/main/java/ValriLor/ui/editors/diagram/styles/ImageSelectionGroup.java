package ValriLor.ui.editors.diagram.styles;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;

/*
 * Class to keep track of the import buttons for each section of a
 * decoration-style visual style and the images associated with them.
 */
public class ImageSelectionGroup {
    /**
     * 3x3 grid indexed [x][y], one button and one preview image per decoration region.
     */
    protected Button[][] _chooseImageButton = new Button[3][3];
    protected Image[][] _imageButtons = new Image[3][3];
    protected ElementVisualization _style = null;
    protected boolean _clearMode = false;
    // class used to force an update of the preview.
    protected ImagePreviewer _previewer;

    /**
     * Set whether the buttons clear or import images.
     * @param mode
     */
    public void setClearMode(boolean mode) {
        this._clearMode = mode;
    }

    /**
     * Constructor.
     * @param parent - Composite to draw into.
     * @param style - ElementVisualization to handle image selections for.
     * @param previewer - preview to update when an image is chosen.
     */
    public ImageSelectionGroup(Composite parent, ElementVisualization style, ImagePreviewer previewer) {
        this._style = style;
        this._previewer = previewer;
        createControl(parent);
    }

    /**
     * Create the buttons and display the images.
     */
    public void createControl(Composite parent) {
        Group images = new Group(parent, SWT.NULL);
        images.setLayout(new GridLayout(3, true));
        // y is the outer loop because GridLayout fills one row at a time. The button for region
        // (x, y) therefore sits in row y, column x.
        for (int y=0; y<3; y++) {
            for (int x = 0; x<3; x++) {
                final int xRegion = x;
                final int yRegion = y;
                this._chooseImageButton[x][y] = new Button(images, SWT.PUSH);
                // Each preview is a third of the style's size, clamped to at least 1 pixel because
                // SWT cannot create an empty Image. For example, 100x40 gives 33x13, and 2x2 gives
                // 1x1.
                int iWidth = this._style.getSize().width / 3;
                int iHeight = this._style.getSize().height / 3;
                iWidth = iWidth == 0 ? 1 : iWidth;
                iHeight = iHeight == 0 ? 1 : iHeight;
                this._imageButtons[x][y] = new Image(Display.getDefault(),iWidth,iHeight);
                this._chooseImageButton[x][y].setImage(_imageButtons[x][y]);

                _chooseImageButton[x][y].addSelectionListener( new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent evt) {
                        if (_clearMode) {
                            _style.setDecoration((Image) null, xRegion, yRegion);
                            resetButtonImage(xRegion, yRegion, false);
                            _previewer.updatePreview();
                        }
                        else {
                            chooseImage(xRegion, yRegion);
                        }
                    }
                });
            }
        }
    }

    /**
     * Redraw the image for a given button, blank or centred on the decoration.
     * @param x - image coord.
     * @param y - image coord.
     * @param useImage - whether to draw the decoration image.
     */
    final void resetButtonImage(int x, int y, boolean useImage) {
        // Clears to white, then centres the decoration. A decoration larger than the button is
        // clipped: a 50-wide image on a 33-wide button starts at x = 16 - 25 = -9. With useImage
        // true, the decoration for (x, y) must not be null.
        GC gc = new GC(_imageButtons[x][y]);
        Graphics g = new SWTGraphics(gc);

        g.setBackgroundColor(ColorConstants.white);
        Dimension oD = new Dimension(_imageButtons[x][y].getBounds().width,_imageButtons[x][y].getBounds().height);
        g.fillRectangle(0,0,oD.width,oD.height);
        if (useImage) {
            Dimension iD = new Dimension(_style.getDecoration(x,y).getBounds().width, _style.getDecoration(x,y).getBounds().height);
            g.drawImage(_style.getDecoration(x,y),oD.width / 2 - iD.width/2,oD.height / 2 - iD.height /2);
        }
        g.dispose();
        gc.dispose();
        // The image is set again after drawing so the button shows the updated pixels.
        this._chooseImageButton[x][y].setImage(_imageButtons[x][y]);
    }

    /**
     * Allows the user to pick an image and associates it with the button.
     * @param xRegion - Selected button X location.
     * @param yRegion - Selected button Y location.
     */
    protected void chooseImage(int xRegion, int yRegion) {
        FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
        dialog.setFilterExtensions(new String[]{"*.gif", "*.jpg", "*.png"});
        String filename = dialog.open();
        // A cancelled dialog returns null and leaves the decoration and preview unchanged.
        if (filename != null) {
            _style.setDecoration(filename, xRegion, yRegion);
            resetButtonImage(xRegion, yRegion, true);
            _previewer.updatePreview();
        }
    }

    /**
     * Import the style using the images already set.
     */
    public void importStyle() {
        // Only regions that already have a decoration are redrawn. The others keep their current
        // preview.
        for (int y=0; y<3; y++) {
            for (int x = 0; x<3; x++) {
                if (_style.getDecoration(x,y) != null) {
                    resetButtonImage(x,y,true);
                }
            }
        }
    }

    /** Disposes the button images. **/
    public void dispose() {
        for(int i=0; i<3; i++) {
            for(int j=0; j<3; j++) {
                if (_imageButtons[i][j] != null)
                    _imageButtons[i][j].dispose();
            }
        }
    }
}
