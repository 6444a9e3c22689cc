/*
 * Connector figure that, after the shared setModel work, gives an element with no stored location
 * a random one and stores it.
 */
package ValriLor.ui.editors.diagram.figures;

import peltaZa.elements.AcmeElement;

import org.eclipse.draw2d.geometry.Point;

public class ConnectorView extends AcmeVisElement
{
  public void setModel(AcmeElement model) {
    super.setModel(model);

    Point location = SystemView.getLocation(model, true);
    if (location == null) {
      // Math.random() is in [0,1), so each coordinate after truncation falls between 10 and 99.
      location = new Point((int)((Math.random() * 90) + 10),
                           (int)((Math.random() * 90) + 10));
      SystemView.setLocation(model, location);
    }
  }
}
