/*
 * Component figure with a StackLayout. After the shared setModel work, it places itself at the
 * location its parent SystemView holds for the element.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class ComponentView extends AcmeVisElement
{
  public void setModel(AcmeElement model) {
    super.setModel(model);

    IFigure parentView = getParent();
    Point location = null;
    // Only a parent SystemView supplies a location; otherwise the bounds set by the shared
    // setModel stay.
    if ( parentView instanceof SystemView )  {
      location = ((SystemView)parentView).getElementLocation(model);
      }
    if ( location != null )  {
        Rectangle  rect = new Rectangle(location, Helper.getSize(model));
        // Shrinks by 6 on every side: 100x80 at (10,10) becomes 88x68 at (16,16).
        rect.expand(-6,-6);
        setBounds(rect);
    }
  }

  public ComponentView() {
    StackLayout stackLayout = new StackLayout();
    setLayoutManager(stackLayout);
  }
}
