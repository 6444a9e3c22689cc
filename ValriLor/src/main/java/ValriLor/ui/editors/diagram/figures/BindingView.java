/*
 * Polyline connection that draws a binding from its binding point on the representation border to
 * the inner port on a component inside the system. Its two ends depend on the binding point's
 * location and size, which BindingPointView writes when it paints, and on the parent SystemView.
 * scale therefore runs on setModel and again on every paint. setEndPoints restyles the line as a
 * thin gray dash. The anchor map and lookups follow the same pattern as BindingPointView.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.representations.AcmeBinding;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class BindingView extends PolylineConnection implements ElementView
{
  protected Map connectionAnchors = new Hashtable();

  /**
   * Bindings have no visualization, so this is always null.
   */
  public ElementVisualization getVisualization() { return null; }


  public void setFigureCanvas(FigureCanvas fc) { figureCanvas  = fc; }
  public FigureCanvas getFigureCanvas() { return figureCanvas; }


  public void setModel(SystemEditPart.Binding model)
  {
    this.model = model;
    // May return without setting ends if the binding point has not been laid out yet; paint
    // retries.
    scale(1.0);
  }
  /**
   * Ignored; only setModel(SystemEditPart.Binding) sets the model, and getModel needs it set
   * first.
   */
  public void setModel(AcmeElement model) {}
  public AcmeElement getModel() { return model._binding; }


  /**
   * Nearest anchor by squared distance, with the first found winning ties; null when the map is
   * empty.
   */
  public ConnectionAnchor connectionAnchorAt(Point p) {
    ConnectionAnchor closest = null;
    long min = Long.MAX_VALUE;

    for (Iterator iter = connectionAnchors.keySet().iterator(); iter.hasNext();)
    {
      Object key = iter.next();
      ConnectionAnchor c = (ConnectionAnchor)connectionAnchors.get(key);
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
    return (ConnectionAnchor)connectionAnchors.get(key);
  }

  /**
   * Linear reverse lookup by equals; returns null when absent.
   */
  public Object getConnectionAnchorKey(ConnectionAnchor c) {
    for (Iterator iter = connectionAnchors.keySet().iterator(); iter.hasNext();) {
      Object key = iter.next();
      if (connectionAnchors.get(key).equals(c))
        return key;
    }
    return null;
  }


/**
 * Takes the scale and border bounds from the enclosing representation
 * border and draws this binding as a gray dashed line.
 */
  public void setEndPoints(RepresentationBorderView parentRepView)
  {
      // getScale is 0.0 until the border view's scale(Rectangle) has run.
      outerScale = parentRepView.getScale();

      Rectangle p = parentRepView.getBorderBounds();
      outerBounds = p;

      setForegroundColor(ElementColorConstants.gray);
      setLineWidth(1);
      setLineStyle(Graphics.LINE_DASH);

     scale(outerScale);
  }

  public void setEnd(Point point)
  {
      super.setEnd(point);
  }

  private double outerScale;
  private Rectangle outerBounds;

  /**
   * Computes both ends in system coordinates. The outer end is the binding point's centre. The
   * inner end is the inner port's location offset by its component's location.
   */
  private void scale(double outerScale){


      SystemEditPart.BindingPoint bp = model._outer;

      Point outerLocation = new Point();
      // Returns leaving the previous endpoints until the binding point has been given a location
      // and size by its own figure, and this view is in its system view.
      if ( bp == null  || bp.location == null || bp.size == null || getParent() == null ) return;


      Dimension outerSize = bp.size;

      // Example: binding point at (40,60) with size 10x10 gives an outer end of (45,65).
      outerLocation.x = bp.location.x + outerSize.width/2;
      outerLocation.y = bp.location.y + outerSize.height/2;

       // The other part of the binding resides elsewhere (basically a Component).
      AcmeBinding acmeBinding = model._binding;
      // Casts assume the inner side is an AcmePort whose parent is an AcmeComponent; anything else
      // throws ClassCastException.
      AcmePort innerPort = (AcmePort) acmeBinding.getInner();

      Point innerPortLocation = ((SystemView) getParent()).getPortLocation(innerPort);

      AcmeComponent comp = (AcmeComponent)innerPort.getParent();

      Point innerLocation = new Point();
      Point compLocation = SystemView.getLocation(comp, true);
      // The port location from SystemView is added to the component location, e.g. component
      // (200,100) plus port (30,0) gives (230,100).
      innerLocation.x = compLocation.x + innerPortLocation.x;
      innerLocation.y = compLocation.y + innerPortLocation.y;


      // Setting a point repaints the line, so ends that did not move are not set again (paint
      // calls this).
      if (getPoints().size() == 2 && outerLocation.equals(getStart()) && innerLocation.equals(getEnd()))
          return;
      setStart(outerLocation);
      setEnd(innerLocation);
  }



    /**
     * Left empty, so the router inherited from PolylineConnection does not re-route, and the
     * points set by scale are kept.
     */
    public void layout()
    {
    }

  /**
   * Recomputes the ends on each paint because the binding point and components may have moved.
   */
  public void paint(Graphics graphics){
    scale(1.0);
    super.paint(graphics);
  }


  private SystemEditPart.Binding model = null;

  private FigureCanvas figureCanvas = null;
  private RoleDecoration square;

}
