/*
 * Hollow border drawn around a representation. The enclosed system's bounds are raised to at least
 * four times the element's size, matched to the element's aspect ratio, and padded by BORDER_SPACE
 * on every side. Each paint recomputes this box from the system's current bounds and resizes the
 * figure. BindingPointView uses the same calculateRepresentationBoundary to map outer ports into
 * the box. containsPoint is always false, so hit-testing never finds this figure.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class RepresentationBorderView extends AcmeVisElement {

    public static final int BORDER_SPACE=100;

    Rectangle _bounds;
    double _scaleSetting;
    AcmeSystem _enclosedSystem;

public RepresentationBorderView( AcmeElement model, Rectangle bounds, AcmeSystem enclosedSystem)
    {
        // setModel runs before _enclosedSystem is set, and getBorderBounds needs the system, so
        // this order must stay.
        setModel( model );

        _enclosedSystem = enclosedSystem;

        _bounds = getBorderBounds();


        _vis = VisualStyleRegistry.getVisualization( _model ).copy();
        _vis.setLabelSource( 1 );

    }

    protected void fillShape( Graphics graphics )
    {
        _vis.fillHollowShape(graphics, getBounds());
    }

    protected Rectangle scale( Rectangle bounds )
    {
        Rectangle b = new Rectangle( bounds );
        b.expand( BORDER_SPACE, BORDER_SPACE );
        setBounds( b );
        // Example: bounds 400 wide pad to 600, and an element 100 wide gives a scale of 6.0.
        _scaleSetting =  (double)(b.width) / Helper.getSize(_model).width;

        Point location = getLocation();
        Dimension size = getSize();
        setLocation( location );
        setSize( size );
        _vis.setSize( size );
        return new Rectangle( location, size );
    }

    public Rectangle getBorderBounds(){

        Dimension pSize = Helper.getSize(getModel() );

        Rectangle bounds = null;

        bounds = SystemView.getSystemBounds(_enclosedSystem);
        return calculateRepresentationBoundary( pSize, bounds);
    }

    /**
     * Changes both arguments in place, so callers that must keep theirs pass copies. Example:
     * pSize 100x50 with bounds 120x90: both are under 400x200, so bounds become 400x200; height
     * scales to 50*400/100 = 200 with width 400; padding then gives 600x400 shifted by -100,-100.
     * Integer division truncates, and a zero pSize width or height throws ArithmeticException.
     */
    public static Rectangle calculateRepresentationBoundary(Dimension pSize, Rectangle bounds)
    {
        // Enlarges only when both dimensions are under four times the element's; one large
        // dimension is enough to skip it.
        if ( bounds.width < pSize.width * 4 &&
             bounds.height < pSize.height * 4){
              bounds.width = pSize.width*4;
              bounds.height = pSize.height*4;
        }
        // Take the parent bounds, and make sure they are bigger than the other
        //  hand.
        if ( pSize.width < bounds.width ||
             pSize.height < bounds.height){
             // If one dimension is larger, we'll need to enlarge the other dimension
             // by the same amount.
             if ( pSize.width < bounds.width ){
                pSize.height = (int)pSize.height * bounds.width / pSize.width;
                pSize.width = bounds.width;
            }
            if ( pSize.height < bounds.height ){
                pSize.width = (int)pSize.width * bounds.height / pSize.height;
                pSize.height = bounds.height;
            }
            bounds.setSize(pSize);
        }
        bounds.expand(BORDER_SPACE,BORDER_SPACE);

        return bounds;
    }


    public boolean containsPoint( int x, int y)
    {
        // Always false, so the border never catches mouse events meant for the figures inside it.
        return false;
    }

    public double  getScale()
    {
        // 0.0 until scale(Rectangle) has been called.
        return _scaleSetting;
    }

public void addNotify()
    {
        super.addNotify();
    }

    protected void outlineShape( Graphics graphics )
    {
        _vis.outlineShape( graphics, getBounds() );
    }

    public void paint( Graphics graphics )
    {
        // Recomputed on each paint so the border follows the enclosed system as its elements move.
        _bounds = getBorderBounds();
        setBounds( _bounds );
        super.paint( graphics );
    }

}
