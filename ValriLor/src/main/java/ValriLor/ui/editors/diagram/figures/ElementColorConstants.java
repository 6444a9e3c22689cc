/*
 * SWT colours shared by the diagram figures, created once as interface constants and usable
 * alongside the draw2d ColorConstants this interface extends.
 */
package ValriLor.ui.editors.diagram.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.swt.graphics.Color;

public interface ElementColorConstants extends ColorConstants {
  /**
   * A null device makes SWT use the current display, so these are created on first use of the
   * interface.
   */
  Color green = new Color(null, 40, 100, 70);
  Color primarySelectedColor = new Color(null, 10, 36, 106);
  /**
   * mixColors with two arguments averages them, giving a shade halfway between the selection
   * colour and the button colour.
   */
  Color secondarySelectedColor = FigureUtilities.mixColors(primarySelectedColor, ColorConstants.button);

  Color backgroundColor = new Color(null, 255, 255, 255);

  /**
   * Components reuse green for fill and black from ColorConstants for outline; connectors and
   * roles share one gray.
   */
  Color componentFillColor = green;
  Color componentOutlineColor = black;

  Color connectorFillColor = new Color(null, 170, 170, 170);
  Color connectorOutlineColor = new Color(null, 170, 170, 170);

  Color portOutlineColor = new Color(null, 0, 170, 255);
  Color portFillColor = new Color(null, 0, 170, 255);

  Color roleOutlineColor = new Color(null, 170, 170, 170);
  Color roleFillColor = new Color(null, 170, 170, 170);

  Color attachmentFillColor = new Color(null, 0, 0, 255);
  Color attachmentOutlineColor = new Color(null, 0, 0, 255);

  Color textColor = new Color(null, 0, 0, 0);
}
