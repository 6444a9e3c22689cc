/*
 * Shape that draws the error icon at its top-left corner as its fill and draws no outline.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.util.ImageManager;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;

public class ErrorFigure extends Shape {
  protected void fillShape(Graphics graphics) {
    graphics.drawImage(ImageManager.getIcon("ID_ERROR"), getLocation());
  }

  protected void outlineShape(Graphics graphics) {
  }
}
