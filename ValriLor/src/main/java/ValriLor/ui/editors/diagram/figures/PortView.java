/*
 * Port figure on a component. scale sets the size from the element's stored size, falling back to
 * the visualization's default. When the visualization rotates ports, scale also takes the rotation
 * from the angle of the port's relative location. setRelativeLocation supplies that location and
 * reruns scale; setModel and addNotify rerun it too. fillShape draws through the visualization at
 * _location with _size, rotated unless _rotation holds the value 100.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ui.editors.diagram.styles.PortVisualization;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeElement;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class PortView extends AcmeVisElement
{
  private IFigure _parentFigure;

  // Rotation of the port, in radians.
  //   we'll default to something crazy large so we can be sure when
  //   we need to actually use its default behavior.
  double _rotation = 100;
  /**
   * Null until setRelativeLocation; while null, the unrotated branch of fillShape draws nothing.
   */
  Point _location= null;
  Dimension _size = null;

  public void scale() {
    AcmeElement e = _model.getParent();
    // Ports whose parent is not an AcmeComponent keep their size and rotation unchanged.
    if (! (e instanceof AcmeComponent))
    return;

    // Resize the shape to its scaled bounds
    _size = Helper.getSize(getModel());
    // The stored element size wins; only a missing one falls back to the visualization's size.
    if (_size != null)
    ;
    else
    _size = _vis.getSize();
    setSize(_size);

    // Use the rotation if applicable
      if (_vis instanceof PortVisualization && _location != null){
        PortVisualization pv = (PortVisualization)_vis;

        if ( pv.rotatePort() ){
          // Example: location (0,10) gives atan2(10,0) = π/2, which becomes 3π/2 when orientation
          // is 0.
          _rotation = Math.atan2(_location.y, _location.x);

          // Turn by a further 180 degrees for orientation 0
          if ( pv.getOrientation() == 0 ){
              _rotation += Math.PI;
          }
        }
        else
          _rotation = 100;
      }



  }



  public void addNotify() {
    super.addNotify();
    // Rescales only when attached and modelled, since addNotify in the superclass may have just
    // refetched _vis.
    if (getParent() != null && _model != null)  {
      scale();
    }
  }

  public void setModel(AcmeElement model) {
    super.setModel(model);
    scale();
  }

  protected void fillShape(Graphics graphics){

      if ( _rotation != 100 ){
          Dimension innerSize = new Dimension(_size);

          _vis.fillShape(graphics,
              new Rectangle( _location, _size ),
              innerSize,
              _rotation);
      }
          else if (_location != null && _size != null ) {
              Dimension innerSize = new Dimension(_size);
              _vis.fillShape(graphics, new Rectangle(_location, _size), innerSize, 0);
          }
  }


/**
 * Sets the rotation of the port figure, in radians.
 */
  public void setRotation(double angle) { _rotation = angle; repaint(); }
  public double getRotation() { return _rotation; }

  private void recalculateSize(){
      if ( _size == null || _rotation == 100 )
        return;

      // Bounding box of the rotated rectangle, padded by 20%. Example: 10x20 at π/2 gives 20x10,
      // then 24x12.
      double angle = _rotation;
      double width = Math.abs(_size.width * Math.cos(angle)) +
                     Math.abs(_size.height * Math.sin(angle));
      double height = Math.abs(_size.width * Math.sin(angle)) +
                      Math.abs(_size.height * Math.cos(angle));

      _size = new Dimension((int)Math.round(width * 1.2), (int)Math.round(height * 1.2));
  }
  public Dimension getPortSize(){return _size;}


  public void setLocation(Point location){
      super.setLocation(location);

  }

  /**
   * The location is relative, not the figure's draw2d location; scale uses it for the angle and
   * fillShape uses it as the drawing origin.
   */
  public void setRelativeLocation(Point location) {
      _location = location;

      scale();
  }

}
