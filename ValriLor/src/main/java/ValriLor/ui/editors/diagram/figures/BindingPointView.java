/*
 * Shape for the outer port of a binding, drawn on a representation border. setModel takes the
 * outer element's visualization and uses its qualified name as the tooltip. Each paint first runs
 * adjustViewToRepresentation. That method maps the outer port's stored size and location from the
 * parent element's coordinates into the representation boundary. It then writes the result into
 * the BindingPoint model, where BindingView reads it to place its outer end. bindingAnchors maps
 * keys to anchors for the lookup methods.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.representations.AcmeBinding;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class BindingPointView extends Shape {

  /**
   * While empty, every anchor lookup below returns null.
   */
  protected Map bindingAnchors = new Hashtable();
  protected List bindings = new Vector();

  protected void fillShape(Graphics graphics) {
      // _bounds is the value cached by adjustViewToRepresentation, which paint runs just before
      // drawing.
      _vis.fillShape(graphics, _bounds, null, 0);
  }

  protected void outlineShape(Graphics graphics) {
      _vis.outlineShape(graphics, getBounds());
  }


  public void setModel(SystemEditPart.BindingPoint model) {
    this.model = model;
    _vis = VisualStyleRegistry.getVisualization(this.model._outer).copy();

      Label tt = new Label();
      tt.setText(model._outer.getQualifiedName());
      setToolTip(tt);
  }


  /**
   * Recomputes position and size on every paint, so the figure follows changes to the system
   * bounds.
   */
  public void adjustViewToRepresentation()
  {
      AcmeElement parentRep = model._outer.getParent();

      AcmeBinding binding = (AcmeBinding)model._associatedBindings.get(0);

      Dimension parentBounds = Helper.getSize(parentRep);
      Rectangle bounds = null;
      IFigure parent = getParent();
      Point location = null;
      // Inside a SystemView, both bounds and port location are known. Otherwise only the bounds
      // are computed statically and location stays null, so only the size is updated.
      if ( parent instanceof SystemView ){
          bounds = ((SystemView)parent).getSystemBounds();
          location = ((SystemView)parent).getPortLocation((AcmePort)model._outer);
      }
      else
          bounds = SystemView.getSystemBounds(model._parentRep.getSystem());


      // The copies matter because calculateRepresentationBoundary changes both of its arguments.
      bounds = RepresentationBorderView.calculateRepresentationBoundary(
          (Dimension)parentBounds.getCopy(), (Rectangle)bounds.getCopy());

      // Example: parent 100x50 and system bounds 300x300 give a boundary of 800x500 (see
      // calculateRepresentationBoundary), so scale = 800/100 = 8.0.
      double scale = (double)bounds.width/parentBounds.width;


      Dimension size = Helper.getSize(model._outer);
      // The unscaled size is stored on the element before the figure's copy is scaled.
      Helper.setSize(model._outer, size);
      Helper.scaleSize(size, scale);

      if ( location != null ) {
          Helper.scaleLocation(location, scale);

          // The location is taken relative to the boundary centre, then shifted by half the size
          // so the figure's centre lands on it.
          location = location.translate(bounds.getCenter());
          location = location.translate(-size.width/2, -size.height/2);
          setLocation(location);
          // Stored in the shared BindingPoint so BindingView.scale can place its outer end.
          model.location = location;
      }

      setSize(size);
      model.size = size;

      _bounds = getBounds();
  }

  public SystemEditPart.BindingPoint getModel() { return model; }


  /**
   * Returns the anchor with the smallest squared distance to p. On ties the first one iterated
   * wins, and an empty map gives null.
   */
  public ConnectionAnchor connectionAnchorAt(Point p) {
    ConnectionAnchor closest = null;
    long min = Long.MAX_VALUE;

    for (Iterator iter = bindingAnchors.keySet().iterator(); iter.hasNext();)
    {
      Object key = iter.next();
      ConnectionAnchor c = (ConnectionAnchor)bindingAnchors.get(key);
      Point p2 = c.getLocation(null);
      long d = p.getDistance2(p2);
      if (d < min) {
        min = d;
        closest = c;
      }
    }

    return closest;
  }

  public ConnectionAnchor getConnectionAnchor(Object key) {
    return (ConnectionAnchor)bindingAnchors.get(key);
  }

  /**
   * Linear reverse lookup by equals; returns null when c is not in the map.
   */
  public Object getConnectionAnchorKey(ConnectionAnchor c) {
    for (Iterator iter = bindingAnchors.keySet().iterator(); iter.hasNext();) {
      Object key = iter.next();
      if (bindingAnchors.get(key).equals(c))
        return key;
    }
    return null;
  }

  public void setParent(IFigure parent) {
    super.setParent(parent);
    if (parent == null)
      return;
  }

  public void establishConnections() { }


    public void paint(Graphics graphics){
        adjustViewToRepresentation();
        super.paint(graphics);
    }

  private SystemEditPart.BindingPoint model = null;
    ElementVisualization _vis;
    private Rectangle _bounds = new Rectangle();

}
