/*
 * Holds one diagram element's visual style and draws it with draw2d Graphics. The style covers
 * shape, outline, fill and text colours, nominal size, label rules, a centred icon, a 3x3 grid of
 * decoration images and conditional variants. Drawing runs fillShape, then outlineShape, then
 * drawLabel: the polygon shapes build their vertices into the shared _points list during fill, and
 * the outline reuses that list. Every setter fires "$VisChanged$" through the overridden
 * firePropertyChange, which also rebuilds the cached preview image. getVariantToApply merges
 * matching variant styles through unify, and export and importVisualization carry the whole style
 * to and from an XML DOM, with hooks that subclasses override.
 */
package ValriLor.ui.editors.diagram.styles;

import ValriLor.ui.editors.diagram.figures.ElementColorConstants;
import ValriLor.ui.views.parts.ModifyPropertyDialog;
import ValriLor.util.ImageManager;

import peltaZa.armaniParser.ParseException;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.properties.AcmeBoolean;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.AcmeString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.NodeList;

/**
 * Encapsulate a visual style for an Element type.
 */
public class ElementVisualization extends Visualization {
	/**
	 * Values of the XML "type" attribute that importVisualization uses to pick which subclass to
	 * create. Any other value, or no attribute, gives a plain ElementVisualization.
	 */
	public static final String VIS_TYPE_GENERAL = "GENERAL";
	public static final String VIS_TYPE_COMPONENT = "COMPONENT";
	public static final String VIS_TYPE_CONNECTOR = "CONNECTOR";
	public static final String VIS_TYPE_PORT = "PORT";
	public static final String VIS_TYPE_ROLE = "ROLE";
	/**
	 * Integer codes kept in _shape and switched on by fillShape and outlineShape. DEFAULT, NONE
	 * and unknown codes match no drawing case, so nothing is filled or outlined for them.
	 */
	public static class Shape {
		public final static int DEFAULT = 0;
		public final static int RECTANGLE = 1;
		public final static int OVAL = 2;
		public final static int FILTER = 3;
		public final static int REPOSITORY = 4;
		public final static int PAGE = 5;
		public final static int ROUNDEDRECT = 6;
		public final static int TRIANGLE = 7;
		public final static int DIAMOND = 8;
		public final static int FOLDER = 9;
		public final static int NONE = 10;
		final public static String[] LABELS = {
			"Rectangle", "Oval", "Filter", "Repository", "Page", "Rounded Rectangle", "Triangle", "Diamond", "Folder", "[No Shape]"
		};
		/**
		 * Built with add(index, name) in ascending order, so each add appends and position equals
		 * the Shape code. export writes SHAPENAMES.get(_shape) and import reverses it with
		 * indexOf, so codes and names must stay aligned. For example, OVAL = 2 is stored as
		 * "Oval". An index added past the current size would throw IndexOutOfBoundsException.
		 */
		final public static List SHAPENAMES = new ArrayList();
		static {
			SHAPENAMES.add(DEFAULT, "Default");
			SHAPENAMES.add(RECTANGLE, "Rectangle");
			SHAPENAMES.add(OVAL, "Oval");
			SHAPENAMES.add(FILTER, "Filter");
			SHAPENAMES.add(REPOSITORY, "Repository");
			SHAPENAMES.add(PAGE, "Page");
			SHAPENAMES.add(ROUNDEDRECT, "Rounded Rectangle");
			SHAPENAMES.add(TRIANGLE, "Triangle");
			SHAPENAMES.add(DIAMOND, "Diamond");
			SHAPENAMES.add(FOLDER, "Folder");
			SHAPENAMES.add(NONE, "[No shape]");
		}
	}
	/**
	 * Codes for _labelSource that buildLabel and resetPreview switch on. DEFAULT has no case in
	 * either, so it yields an empty label.
	 */
	public static class LabelOptions {
		/** If no label options supplied, use the default. */
		public final static int DEFAULT = 0;
		/** No label by default. */
		public final static int NOLABEL = 1;
		/** The acme identifier is the default label. */
		public final static int ACMEID = 2;
		/** The acme ID and the type are the default label. */
		public final static int ACMEIDANDTYPE = 3;
		/** The value of a property of the element is the default label. */
		public final static int ACMEPROPERTYVALUE = 4;
		/** The string for the type of the element is the label. */
		public final static int ACMETYPE = 5;
		/** A static string is the label. */
		public final static int STATICLABEL = 6;
		/**
		 * Names written to and read from the label "source" attribute. An unknown name makes
		 * indexOf return -1, which matches no buildLabel case, so the label becomes empty.
		 */
		final public static List LABELNAMES = new ArrayList();
		static {
			LABELNAMES.add(DEFAULT, "Default");
			LABELNAMES.add(NOLABEL, "No Label");
			LABELNAMES.add(ACMEID, "Acme Identifier");
			LABELNAMES.add(ACMEIDANDTYPE, "Acme ID and Type");
			LABELNAMES.add(ACMEPROPERTYVALUE, "Acme Property Value");
			LABELNAMES.add(ACMETYPE, "AcmeType");
			LABELNAMES.add(STATICLABEL, "Static Label");
		}
	}
	/**
	 * drawLabel handles DEFAULT and CENTER through its default branch, which centres the text.
	 * LEFT_OUTSIDE and RIGHT_OUTSIDE put the text beyond the shape's left or right edge, separated
	 * by the label margin.
	 */
	public static class HorizontalTextAlignmentOptions {
		public final static int DEFAULT = 0;
		public final static int LEFT = 1;
		public final static int CENTER = 2;
		public final static int RIGHT = 3;
		public final static int LEFT_OUTSIDE = 4;
		public final static int RIGHT_OUTSIDE = 5;
		final public static String[] LABELS = { "Default", "Left", "Center", "Right", "Left of", "Right of" };
		/**
		 * These names, not LABELS, are what the XML "horizAlign" attribute holds, for example
		 * "Left Outside" for LEFT_OUTSIDE.
		 */
		final public static List HORIZALIGNNAMES = new ArrayList();
		static {
			HORIZALIGNNAMES.add(DEFAULT, "Default");
			HORIZALIGNNAMES.add(LEFT, "Left");
			HORIZALIGNNAMES.add(CENTER, "Center");
			HORIZALIGNNAMES.add(RIGHT, "Right");
			HORIZALIGNNAMES.add(LEFT_OUTSIDE, "Left Outside");
			HORIZALIGNNAMES.add(RIGHT_OUTSIDE, "Right Outside");
		}
	}
	/**
	 * Vertical counterpart of the horizontal options. DEFAULT and CENTER centre the text
	 * vertically, and ABOVE and BELOW place it outside the shape by the label margin.
	 */
	public static class VerticalTextAlignmentOptions {
		public final static int DEFAULT = 0;
		public final static int TOP = 1;
		public final static int CENTER = 2;
		public final static int BOTTOM = 3;
		public final static int ABOVE = 4;
		public final static int BELOW = 5;
		final public static String[] LABELS = { "Default", "Top", "Center", "Bottom", "Above", "Below" };
	
		/**
		 * These names are what the XML "vertAlign" attribute holds. import maps them back with
		 * indexOf.
		 */
		final public static List VERTALIGNNAMES = new ArrayList();
		static {
			VERTALIGNNAMES.add(DEFAULT, "Default");
			VERTALIGNNAMES.add(TOP, "Top");
			VERTALIGNNAMES.add(CENTER, "Center");
			VERTALIGNNAMES.add(BOTTOM, "Bottom");
			VERTALIGNNAMES.add(ABOVE, "Above");
			VERTALIGNNAMES.add(BELOW, "Below");
		}
	}

	/**
	 * IN or OUT, derived from the direction by setDirection: NORTH or SOUTH gives OUT, and any
	 * other direction gives IN.
	 */
	public static class Orientation {
		public final static int IN = 0;
		public final static int OUT = 1;
		final public static String[] LABELS = { "In", "Out" };
	
		/**
		 * Position in this list equals the Orientation code, so indexOf on a name gives back the
		 * code.
		 */
		final public static List ORIENTATIONNAMES = new ArrayList();
		static {
			ORIENTATIONNAMES.add(IN, "In");
			ORIENTATIONNAMES.add(OUT, "Out");
		}
	}

	/**
	 * A named condition plus an override style. When the element's property _property compares
	 * true against _value under _operator, _style joins the style returned by getVariantToApply.
	 */
	public static class Variant {

		public final static int EQUALS = 0;
		public final static int LT = 1;
		public final static int GT = 2;
		public final static int NEQ = 3;
		public final static int LTE = 4;
		public final static int GTE = 5;
		
		/**
		 * Operator symbols stored in the XML "operator" attribute. Import maps a symbol back with
		 * indexOf, so an unrecognised symbol becomes -1, matches no case in appliesTo, and the
		 * variant then never applies.
		 */
		final public static List OPNAMES = new ArrayList();
		static {
			OPNAMES.add(EQUALS, "==");
			OPNAMES.add(LT, "<");
			OPNAMES.add(GT, ">");
			OPNAMES.add(NEQ, "!=");
			OPNAMES.add(LTE, "<=");
			OPNAMES.add(GTE, ">=");
		}
		
		public String _name;
		public boolean _exclusive;
		public String _property;
		public int _operator;
		public AcmePropertyValue _value;
		public ElementVisualization _style;
		
		/**
		 * Identity is by _name alone, which is what lets addVariant replace an existing variant
		 * that has the same name.
		 */
		public boolean equals (Object o) {
			if (o instanceof Variant)
				if (((Variant)o)._name.equals(_name))
					return true;
			return false;
		}

		/**
		 * Looks the property up on the element and compares only when the element's value and
		 * _value are both int, both float, both boolean or both string. Mixed types, a missing
		 * property or a null _value all return false. Example: _operator GT with _value AcmeInt 5
		 * and a property value of 7 gives 7 > 5, so true.
		 */
		public boolean appliesTo(AcmeElement elem) {
			AcmeProperty prop = elem.getProperty(_property);
			if (prop != null) {
				AcmePropertyValue val = prop.getValue();
				boolean applies = false;
				if ((val instanceof AcmeInt) && (_value instanceof AcmeInt)) {
					int v1 = ((AcmeInt)val).getValue();
					int v2 = ((AcmeInt)_value).getValue();
					switch (_operator) {
					case EQUALS: applies = (v1 == v2); break;
					case NEQ: applies = (v1 != v2); break;
					case LT: applies = (v1 < v2); break;
					case LTE: applies = (v1 <= v2); break;
					case GT: applies = (v1 > v2); break;
					case GTE: applies = (v1 >= v2); break;
					}
				}
				else if ((val instanceof AcmeFloat) && (_value instanceof AcmeFloat)) {
					// Float values are widened to double and compared exactly, so EQUALS needs
					// bit-identical values.
					double v1 = ((AcmeFloat)val).getValue();
					double v2 = ((AcmeFloat)_value).getValue();
					switch (_operator) {
					case EQUALS: applies = (v1 == v2); break;
					case NEQ: applies = (v1 != v2); break;
					case LT: applies = (v1 < v2); break;
					case LTE: applies = (v1 <= v2); break;
					case GT: applies = (v1 > v2); break;
					case GTE: applies = (v1 >= v2); break;
					}
				}
				else if ((val instanceof AcmeBoolean) && (_value instanceof AcmeBoolean)) {
					// Booleans support only EQUALS and NEQ. The ordering operators fall through
					// the switch and leave applies false.
					boolean v1 = ((AcmeBoolean)val).getValue();
					boolean v2 = ((AcmeBoolean)_value).getValue();
					switch (_operator) {
					case EQUALS: applies = (v1 == v2); break;
					case NEQ: applies = (v1 != v2); break;
					}
				}
				else if ((val instanceof AcmeString) && (_value instanceof AcmeString)) {
					// Strings order by String.compareTo, which is lexicographic on UTF-16 code
					// units. For example, "apple" LT "banana" is true, and "Z" LT "a" is also true
					// because uppercase letters sort first.
					String v1 = ((AcmeString)val).getValue();
					String v2 = ((AcmeString)_value).getValue();
					switch (_operator) {
					case EQUALS: applies = (v1.equals(v2)); break;
					case LT: applies = (v1.compareTo(v2) < 0); break;
					case GT: applies = (v1.compareTo(v2) > 0); break;
					case NEQ: applies = (!v1.equals(v2)); break;
					case LTE: applies = (v1.compareTo(v2) <= 0); break;
					case GTE: applies = (v1.compareTo(v2) >= 0); break;
					}
				}
				return applies;
			}
			else
				return false;
		}
	}
	
	// the overall shape.  We do it as a separate attrubite so it can be specified by
	// a variant
	private int _shape = DEFAULT_SHAPE;
	private String _imageName = null;
	/**
	 * Icon drawn centred over the shape by fillShape, and exported as GIF bytes inside an "image"
	 * node of type "icon".
	 */
	private Image _image;

	/**
	 * Decoration images indexed [column][row] over a 3x3 split of the shape bounds. Column 0 is
	 * left and row 0 is top, and a null cell draws nothing.
	 */
	private Image[][] _decorations = new Image[3][3];
	
	// Whether to draw background shapes behind the main shape

	private boolean _replicateShape = false;
	// Outline attributes

    private Color _outlineColor = DEFAULT_OUTLINECOLOR;
    /**
     * SWT line style for the outline. SWT.NONE makes both outlineShape methods return at once
     * without drawing, and labelToLineStyle returns SWT.NONE for unknown names.
     */
    private int _outlineStyle = SWT.LINE_SOLID;
    /**
     * Outline pen width in pixels, passed to setLineWidth.
     */
    private int _outlineWidth = 1;

	// Fill color
	private Color _fillColor = DEFAULT_FILLCOLOR;

	// Text color
	private Color _textColor = DEFAULT_TEXTCOLOR;

	// Default size 
	private Dimension _size = DEFAULT_SIZE;
	
	/**
	 * Together with the two resizeable flags below, this is only stored, exported, imported and
	 * exposed through its query method here. unify ORs each of the three flags.
	 */
	private boolean _preserveAspectRatio = false;
	
	private boolean _widthResizeable = true;
	
	private boolean _heightResizeable = true;
	
	// Corner size, for rounded rectangles 
	private Dimension _cornerSize = DEFAULT_CORNERSIZE;

	// direction of orientation -- for whether it is possible for in-arcs to 
	// enter on that side
	private int _direction = DEFAULT_DIRECTION;
	/**
	 * Kept in step with _direction by setDirection, and used by setInnerUsedOrientation to decide
	 * whether a switch is needed.
	 */
	private int _internal_orientation = DEFAULT_ORIENTATION;
	
	// Cached points
	private PointList _points = DEFAULT_POINTS;
	
	// Font
	private Font _font = DEFAULT_FONT;
	
	/**
	 * Takes effect in drawLabel only when the text is wider than the space inside the margins and
	 * contains an underscore.
	 */
	private boolean _labelWordwrap = DEFAULT_WORDWRAP;

	// Label options
	private String _labelValue = "";
	/**
	 * Both alignment codes index the name lists on export, so they must be valid option codes.
	 */
	private int _labelHorizontalAlignment = DEFAULT_HORIZONTAL_ALIGNMENT;;
	private int _labelVerticalAlignment = DEFAULT_VERTICAL_ALIGNMENT;
	/**
	 * Gap in pixels between the shape edge and the text for the non-centred alignments. It is also
	 * taken off both sides when measuring the wrap width.
	 */
	private int _labelMargin = DEFAULT_LABEL_MARGIN;
	private int _labelSource = DEFAULT_LABEL_SOURCE;
	/**
	 * Property name read by buildLabel when the source is ACMEPROPERTYVALUE. It is only exported
	 * for that source.
	 */
	private String _labelProperty = null;
	
	/**
	 * Ordered list of variants. Order matters because getVariantToApply folds matches through
	 * unify, where the earlier style wins most settings.
	 */
	private List _variants = new Vector();
	
	// Defaults
	private static final int DEFAULT_SHAPE = Shape.RECTANGLE;
    /**
     * unify treats a setting as unset when it is the identical default object or value, compared
     * with ==. A Color created separately with the same RGB therefore counts as explicitly set.
     */
    private static final Color DEFAULT_OUTLINECOLOR = ElementColorConstants.black;
    private static final int DEFAULT_OUTLINESTYLE = SWT.LINE_SOLID;
    private static final int DEFAULT_OUTLINEWIDTH = 1;
	private static final Color DEFAULT_FILLCOLOR = ElementColorConstants.backgroundColor;
	private static final Color DEFAULT_TEXTCOLOR = ElementColorConstants.textColor;
	/**
	 * The same identity test applies to this size. The component preset and copyInto create fresh
	 * Dimension objects, so unify treats their size as set even when it equals 100x50.
	 */
	private static final Dimension DEFAULT_SIZE = new Dimension(100, 50);
	private static final Dimension DEFAULT_CORNERSIZE = new Dimension(8, 8);
	private static final int DEFAULT_DIRECTION = PositionConstants.EAST;
	private static final int DEFAULT_ORIENTATION = Orientation.IN;
	/**
	 * Starting _points list. The rectangle, triangle and diamond builders empty and refill
	 * whatever list _points refers to, while filter, page and folder swap in a new list.
	 */
	private static final PointList DEFAULT_POINTS = new PointList(4);
	/**
	 * Arial 10 normal. importFont falls back to the same name and height when the attributes are
	 * missing.
	 */
	private static final Font DEFAULT_FONT = new Font(null, "Arial", 10, SWT.NORMAL);
	private static final boolean DEFAULT_WORDWRAP = false;
	private static final int DEFAULT_HORIZONTAL_ALIGNMENT =  HorizontalTextAlignmentOptions.CENTER;
	private static final int DEFAULT_VERTICAL_ALIGNMENT =  VerticalTextAlignmentOptions.CENTER;
	private static final int DEFAULT_LABEL_MARGIN = 10;
	private static final int DEFAULT_LABEL_SOURCE = LabelOptions.ACMEID;
	
	// Types, for clients to query current visualization configuration
	public static final int DEFAULT_COMPONENT = 1;
	/**
	 * Together with DEFAULT_COMPONENT, these codes select a preset in the int constructor.
	 * DEFAULT_SYSTEM and any other value match no case there, so the field initialisers stay in
	 * effect.
	 */
	public static final int DEFAULT_CONNECTOR = 2;
	public static final int DEFAULT_PORT = 3;
	public static final int DEFAULT_ROLE = 4;
	public static final int DEFAULT_SYSTEM = 5;

	/**
	 * Create a component style definition with a set of default values
	 * appropriate for the given ArmaniSimple ElementType.
	 */
	public ElementVisualization(int style) {
		// Each preset sets shape, outline, fill and text colours and size. The connector, port and
		// role presets also switch the label off. For example, DEFAULT_PORT gives a 10x10
		// rectangle with no label.
		switch (style) {
		case DEFAULT_COMPONENT: 
			_shape = Shape.RECTANGLE;
			_outlineColor = ElementColorConstants.componentOutlineColor;
			_fillColor = ElementColorConstants.componentFillColor;
			_textColor = ElementColorConstants.textColor;
			_size = new Dimension(100, 50);
			break;
		case DEFAULT_CONNECTOR: 
			_shape = Shape.OVAL;
			_outlineColor = ElementColorConstants.connectorOutlineColor;
			_fillColor = ElementColorConstants.connectorFillColor;
			_textColor = ElementColorConstants.textColor;
			_labelSource =  LabelOptions.NOLABEL;
			_size = new Dimension(30, 30);
			break;
		case DEFAULT_PORT: 
			_shape = Shape.RECTANGLE;
			_outlineColor = ElementColorConstants.portOutlineColor;
			_fillColor = ElementColorConstants.portFillColor;
			_textColor = ElementColorConstants.textColor;
			_labelSource =  LabelOptions.NOLABEL;
			_size = new Dimension(10, 10);
			break;
		case DEFAULT_ROLE: 
			_shape = Shape.TRIANGLE;
			_outlineColor = ElementColorConstants.roleOutlineColor;
			_fillColor = ElementColorConstants.roleFillColor;
			_textColor = ElementColorConstants.textColor;
			_size = new Dimension(12, 12);
			_labelSource =  LabelOptions.NOLABEL;
			break;
		// Leaves the field defaults: a 100x50 rectangle labelled with the Acme identifier.
		default:
			// no default
		}
	}

	/**
	 * Create an element style definition that does not have any defaults.
	 */
	public ElementVisualization() {
	}
	
	// Property access
	public void setShape(int shape) {
		_shape = shape;
		// Every setter ends with this event. The override at the end of the class then rebuilds
		// the preview image, so each setter call redraws the preview.
		firePropertyChange("$VisChanged$", this);
	}
	public int getShape() {
		return _shape;
	}
	public void setOutlineColor(Color outlineColor) {
		_outlineColor = outlineColor;
		firePropertyChange("$VisChanged$", this);
	}
	public Color getOutlineColor() {
		return _outlineColor;
	}
	public void setOutlineStyle(int style) {
		_outlineStyle = style;
		firePropertyChange("$VisChanged$", this);
	}
	public int getOutlineStyle() {
		return _outlineStyle;
	}
	public void setFillColor(Color fillColor) {
		_fillColor = fillColor;
		firePropertyChange("$VisChanged$", this);
	}
	public Color getFillColor() {
		return _fillColor;
	}
	public void setTextColor(Color textColor) {
		_textColor = textColor;
		firePropertyChange("$VisChanged$", this);
	}
	public Color getTextColor() {
		return _textColor;
	}
	public void setSize(Dimension size) {
		_size = size;
		firePropertyChange("$VisChanged$", this);
	}
	public Dimension getSize() {
		return _size;
	}
	public void setCornerSize(Dimension size) {
		_cornerSize = size;
		firePropertyChange("$VisChanged$", this);
	}
	public Dimension getCornerSize() {
		return _cornerSize;
	}
	public void setDirection(int value) {
		// Tests the direction as a bit mask. Any value with a NORTH or SOUTH bit gives OUT. EAST,
		// WEST and PositionConstants.NONE give IN.
		if (((value & (PositionConstants.NORTH | PositionConstants.SOUTH))) != 0)
			_internal_orientation = Orientation.OUT;
		else
			_internal_orientation = Orientation.IN;
		_direction = value;
		firePropertyChange("$VisChanged$", this);
	}
	public int getDirection() {
		return _direction;
	}
	
	/**
	 * Change the orientation of this visiualization.
	 */
	public void setInnerUsedOrientation(int value) {
		// Going from OUT to IN maps NORTH to WEST and anything else to EAST. Going from IN to OUT
		// maps WEST to NORTH and anything else to SOUTH. If the requested orientation equals the
		// current one, the direction is left as it is.
		if (_internal_orientation == Orientation.OUT && value == Orientation.IN) {
			if (_direction == PositionConstants.NORTH)
				setDirection (PositionConstants.WEST);
			else
				setDirection (PositionConstants.EAST);
		}
		if (_internal_orientation == Orientation.IN && value == Orientation.OUT) {
			if (_direction == PositionConstants.WEST)
				setDirection (PositionConstants.NORTH);
			else
				setDirection (PositionConstants.SOUTH);
		}
		// setDirection has already fired when the orientation switched, so a switch rebuilds the
		// preview twice.
		firePropertyChange("$VisChanged$", this);
	}
	public int getInnerUsedOrientation() {
		return _internal_orientation;
	}

	public boolean getWordwrap() {
		return _labelWordwrap;
	}
	
	public void setWordwrap(boolean labelWordwrap) {
		_labelWordwrap = labelWordwrap;
		firePropertyChange("$VisChanged$", this);
	}
	

	public ElementVisualization copy() {
		// Note the direction of copyInto: the new instance pulls every copied field from this one.
		ElementVisualization cp = new ElementVisualization();
		cp.copyInto(this);
		return cp;
	}
	
	/**
	 * Create a new copy of this ElementVisualization.
	 * 
	 * @param elementType The type of AcmeElement for which we are copying the
	 *        visualization, since this influences which kind of
	 *        ElementVisualization instance we will create.
	 */
	public ElementVisualization copy(AcmeElement elementType) {
		// Picks the subclass matching the element's kind, tested in the order port, role,
		// component, connector, then copies this style's fields into it. Any other element gets a
		// plain ElementVisualization.
		ElementVisualization cp = null;
		if (elementType instanceof AcmePort) {
			cp = new PortVisualization();
			cp.copyInto(this);
		}
		else if (elementType instanceof AcmeRole) {
			cp = new RoleVisualization();
			cp.copyInto(this);
		}
		else if (elementType instanceof AcmeComponent) {
			cp = new ComponentVisualization();
			cp.copyInto(this);
		}
		else if (elementType instanceof AcmeConnector) {
			cp = new ConnectorVisualization();
			cp.copyInto(this);
		}
		else {
		cp = new ElementVisualization();
		cp.copyInto(this);
		}
		return cp;
	}
	
	/**
	 * Builds a triangle whose head points toward _direction, with the base on the opposite side of
	 * the centre. Example: bounds (0,0,12,12) facing EAST give centre (6,6), head (12,6) and base
	 * corners (0,0) and (0,12). With a null size the rectangle's own size is used.
	 */
	public void createTriangle(Rectangle r, Dimension size, double rotation) {
		if (size == null)
			size = r.getSize();
		Point center = r.getCenter();
		Point head = null, p2 = null, p3 = null;
		switch (_direction) {
		case PositionConstants.NORTH:
			head = new Point(center.x, center.y-size.height/2);
			p2 = new Point(center.x-size.width/2, center.y+size.height/2);
			p3 = new Point(center.x+size.width/2, center.y+size.height/2);
			break;
		case PositionConstants.SOUTH:
			head = new Point(center.x, center.y+size.height/2);
			p2 = new Point(center.x+size.width/2, center.y-size.height/2);
			p3 = new Point(center.x-size.width/2, center.y-size.height/2);
			break;
		case PositionConstants.WEST:
			head = new Point(center.x-size.width/2, center.y);
			p2 = new Point(center.x+size.width/2, center.y-size.height/2);
			p3 = new Point(center.x+size.width/2, center.y+size.height/2);
			break;
		case PositionConstants.EAST:
			head = new Point(center.x+size.width/2, center.y);
			p2 = new Point(center.x-size.width/2, center.y-size.height/2);
			p3 = new Point(center.x-size.width/2, center.y+size.height/2);
			break;
		}
		_points.removeAllPoints();
		_points.addPoint(head);
		_points.addPoint(p2);
		_points.addPoint(p3);
		// Rotation replaces _points with the new list from rotate instead of refilling the current
		// list.
		if (rotation != 0)
			_points = rotate(rotation, _points);
	}

	/**
	 * Places the four corners on the horizontal and vertical half-axes, starting at angle rotation
	 * and stepping by a quarter turn. Screen y grows downward. Example: a 40x20 box at the origin,
	 * centre (20,10), no rotation gives (40,10), (20,20), (0,10) and (20,0).
	 */
	public void createDiamond(Rectangle r, Dimension size, double rotation) {
		if (size == null)
			size = r.getSize();
		double r1 = (double) size.width/2.0d;
		double r2 = (double) size.height/2.0d;
		Point center = r.getCenter();
		double alpha1 = rotation;
		double alpha2 = Math.PI/2 + rotation;
		double alpha3 = Math.PI + rotation;
		double alpha4 = 3*Math.PI/2 + rotation;
		Point p1 = null, p2 = null, p3 = null, p4 = null;
		p1 = new Point(Math.round(center.x + r1 * Math.cos(alpha1)), Math.round(center.y + r1 * Math.sin(alpha1)));
		p2 = new Point(Math.round(center.x + r2 * Math.cos(alpha2)), Math.round(center.y + r2 * Math.sin(alpha2)));
		p3 = new Point(Math.round(center.x + r1 * Math.cos(alpha3)), Math.round(center.y + r1 * Math.sin(alpha3)));
		p4 = new Point(Math.round(center.x + r2 * Math.cos(alpha4)), Math.round(center.y + r2 * Math.sin(alpha4)));
		_points.removeAllPoints();
		_points.addPoint(p1);
		_points.addPoint(p2);
		_points.addPoint(p3);
		_points.addPoint(p4);
	}

	/**
	 * Puts the corners on a circle whose radius is half the diagonal, at angle beta = atan2(h, w)
	 * mirrored into each quadrant and offset by rotation. Example: 100x50 at the origin gives
	 * radius 55.9 and beta 0.464, so the corners are (100,50), (0,50), (0,0) and (100,0). Any
	 * non-zero rotation scales the radius to 80%.
	 */
	public void createRectangle(Rectangle r, Dimension size, double rotation) {
		if (size == null) size = r.getSize();
		double radius = Math.sqrt(size.width*size.width + size.height*size.height)/2.0;
		if (rotation != 0) {
			radius *= 0.8;
		}
		Point center = r.getCenter();
		double beta  = Math.atan2(size.height, size.width);
		double alpha1 = beta + rotation;
		double alpha2 = Math.PI - beta + rotation;
		double alpha3 = Math.PI + beta + rotation;
		double alpha4 = 2*Math.PI - beta + rotation;
		Point p1 = null, p2 = null, p3 = null, p4 = null;
		p1 = new Point(Math.round(center.x + radius * Math.cos(alpha1)), Math.round(center.y + radius * Math.sin(alpha1)));
		p2 = new Point(Math.round(center.x + radius * Math.cos(alpha2)), Math.round(center.y + radius * Math.sin(alpha2)));
		p3 = new Point(Math.round(center.x + radius * Math.cos(alpha3)), Math.round(center.y + radius * Math.sin(alpha3)));
		p4 = new Point(Math.round(center.x + radius * Math.cos(alpha4)), Math.round(center.y + radius * Math.sin(alpha4)));
		_points.removeAllPoints();
		_points.addPoint(p1);						
		_points.addPoint(p2);						
		_points.addPoint(p3);
		_points.addPoint(p4);
	}
	
	/**
	 * Turns each point about the centre of the bounding box by alpha. Every output point is placed
	 * at distance r, half the box diagonal, whatever its original distance from the centre.
	 */
	private PointList rotate(double alpha, PointList pointList) {
		PointList result = new PointList();
		Rectangle bounds = pointList.getBounds();
		Point center = bounds.getCenter();
		double r = Math.sqrt(bounds.height*bounds.height + bounds.width*bounds.width)/2.0;
		for (int i = 0; i < pointList.size(); i++) {
			Point p = pointList.getPoint(i);
			double theta = Math.atan2(p.y - center.y, p.x - center.x) + alpha;
			Point newP = new Point (center.x + r * Math.cos(theta), center.y + r * Math.sin(theta));
			result.addPoint(newP);
		}
		return result;
	}
	
	/** 
	 * Fill the given rectangular region according to this shape definition.
	 * @param graphics
	 * @param element
	 * @param location Upper left corner of the boundary 
	 * @param size Size of the region to construct
	 */
	public void fillShape(Graphics graphics, AcmeElement element, Point location, Dimension size) {
		// Delegates with no explicit size and no rotation, so the shape fills the rectangle
		// exactly.
		Rectangle r = new Rectangle(location, size);
		fillShape(graphics, r, null, 0/*rotation*/);
	}
	
	/**
	 * Draw the error icon slightly offset from the given location.
	 * @param graphics
	 * @param element
	 * @param location
	 */
	public void drawError(Graphics graphics, AcmeElement element, Point location) {
		// Shifts the caller's Point by (2,2) in place, so a caller that reuses it afterwards sees
		// the offset.
		location.x += 2; location.y += 2;
		graphics.drawImage(ImageManager.getIcon("ID_ERROR"), location);
	}

	/** 
	 * Render a hollow shape in the given graphics context.
	 * @param graphics GC into which to draw the shape
	 * @param r Bounding rectangle for the figure
	 */
	public void fillHollowShape(Graphics graphics, Rectangle r) {
		// Fills the full shape, then fills it again inset by 20 pixels on every side in white,
		// which leaves a band 20 pixels wide. Example: (0,0,100,60) leaves an inner area of
		// (20,20,60,20). The real fill colour is put back afterwards.
		graphics.pushState();
		fillShape(graphics, r, null, 0/*rotation*/);
		Color oldFillColor = _fillColor;
		_fillColor = new Color(null, 255, 255, 255);
		Rectangle smallRect = new Rectangle(r);
		smallRect.x += 20;
		smallRect.y += 20;
		smallRect.width -= 40;
		smallRect.height -= 40;
		fillShape(graphics, smallRect, null, 0/*rotation*/);
		_fillColor = oldFillColor;
		graphics.setBackgroundColor(_fillColor);
		graphics.setForegroundColor(_outlineColor);
		graphics.popState();
	}
	
	/** 
	 * Render this shape in the given graphics context.
	 * @param graphics GC into which to draw the shape
	 * @param r Bounding rectangle for the figure
	 * @param size Optional explicit size for the bounding figure (may be 
	 *             null -- then use the actual size of the rectangle.  
	 *             This provides for replicating shapnes which are 
	 *             different than the nominal size.
	 */
	public void fillShape(Graphics graphics, Rectangle rect, Dimension size, double rotation) {
		// pushState and popState keep the colour and other changes from reaching the caller's
		// Graphics.
		graphics.pushState();
		graphics.setBackgroundColor(_fillColor);
		// Works on a copy so the shape builders cannot alter the caller's rectangle.
		Rectangle r = new Rectangle(rect);
		switch(_shape) { 
		case Shape.RECTANGLE : {
			// Built as a polygon rather than with fillRectangle so that rotation and the later
			// polygon outline both apply.
			createRectangle(r, size, rotation);
			graphics.fillPolygon(_points);
			break;
		}
		case Shape.OVAL : 
			graphics.fillOval(r);
			break;
		case Shape.FILTER : {
			// The apex offset is one fifteenth of the width or height, applied on the side
			// _direction names, which pulls those vertices inward. Example: EAST with width 150
			// gives eastApex 10, moving the right-hand points 10 pixels in. A direction outside
			// the four leaves all offsets 0.
			int northApex = 0, southApex = 0, eastApex = 0, westApex = 0;
			switch (_direction) {
				case PositionConstants.NORTH: northApex = r.height/15; break;
				case PositionConstants.SOUTH: southApex = r.height/15; break;
				case PositionConstants.EAST: eastApex = r.width/15; break;
				case PositionConstants.WEST: westApex = r.width/15;  break;
			}
			int i = r.width/15;
			_points = new PointList(8);
			_points.addPoint(new Point(r.x+westApex, r.y+northApex));
			_points.addPoint(new Point(r.x+r.width/2, r.y+southApex));
			_points.addPoint(new Point(r.x+r.width - eastApex, r.y+northApex));
			_points.addPoint(new Point(r.x+r.width - westApex, r.y+r.height/2));
			_points.addPoint(new Point(r.x+r.width - eastApex, r.y+r.height-southApex));

			_points.addPoint(new Point(r.x+r.width/2, r.y+r.height-northApex));
			_points.addPoint(new Point(r.x+westApex, r.y+r.height-southApex));
			_points.addPoint(new Point(r.x+eastApex, r.y+r.height/2));
			graphics.fillPolygon(_points);
			break;
		}
		case Shape.REPOSITORY : {
			// Cylinder drawn as a body plus two ovals, each one third of the width tall. Example:
			// 90x120 gives 30-high ovals at y and y+90, and a body from y+15 that is 90 high.
			int ovalHeight = r.width/3;
			int ovalWidth = r.width;
			graphics.fillRectangle(r.x, r.y + ovalHeight/2, r.width, r.height - ovalHeight);
			graphics.fillOval(new Rectangle(r.x, r.y, ovalWidth, ovalHeight));
			graphics.fillOval(new Rectangle(r.x, r.y + r.height - ovalHeight, ovalWidth, ovalHeight));
			break;
		}
		case Shape.PAGE : {
			// The fold is the larger of one fifth of the width and one fifth of the height.
			// Example: 100x50 gives 20, so the points are (0,0), (80,0), (100,20), (100,50) and
			// (0,50). outlineShape later reads points 1 and 2 to draw the crease.
			int pageFold = Math.max(r.width/5, r.height/5);
			_points = new PointList(5);
			_points.addPoint(new Point(r.x, r.y));													// NW
			_points.addPoint(new Point(r.x+r.width-pageFold, r.y));								// NE			
			_points.addPoint(new Point(r.x+r.width, r.y+pageFold));								// Notch
			_points.addPoint(new Point(r.x+r.width, r.y+r.height));								// SE
			_points.addPoint(new Point(r.x, r.y+r.height));										// SW
			graphics.fillPolygon(_points);
			break;
		}
		case Shape.ROUNDEDRECT:
			// Corner arcs scale with the bounds at one sixth of each side. _cornerSize plays no
			// part here.
			graphics.fillRoundRectangle(r, r.width/6, r.height/6);
			break;
		case Shape.TRIANGLE:
			createTriangle(r, size, rotation);
			graphics.fillPolygon(_points);
			break;
		case Shape.DIAMOND:
			createDiamond(r, size, rotation);
			graphics.fillPolygon(_points);
			break;
		case Shape.FOLDER: {
			// The tab height comes from the style's nominal _size and not from r, so it stays
			// fixed when a figure is resized. Example: height 50 gives a 6-pixel tab across the
			// left third of the width.
			int apex = _size.height/8;
			_points = new PointList(7);
			_points.addPoint(new Point(r.x, r.y));							// NW
			_points.addPoint(new Point(r.x+r.width/3, r.y));					// NE of tab
			_points.addPoint(new Point(r.x+r.width/3, r.y+apex));			// SE of tab
			_points.addPoint(new Point(r.x+r.width, r.y+apex));				// NE
			_points.addPoint(new Point(r.x+r.width, r.y+r.height));			// SE
			_points.addPoint(new Point(r.x, r.y+r.height));					// SW
			_points.addPoint(new Point(r.x, r.y+apex));						// NW right
			graphics.fillPolygon(_points);
			break;
		}
		}
		if (_image != null) {
			// Centres the icon by moving the rectangle's centre back by the centre of the image
			// bounds. Example: centre (50,25) with a 16x16 icon draws the icon at (42,17).
			Point imageLocation = (new Rectangle(r.x, r.y, r.width, r.height)).getCenter();
			Rectangle imageBounds = new Rectangle(_image.getBounds().x, _image.getBounds().y, 
													_image.getBounds().width, _image.getBounds().height);
			imageLocation = imageLocation.translate(imageBounds.getCenter().negate());
			graphics.drawImage(_image, imageLocation);
		}
		// Each cell is one third of the bounds, and its image is centred in that cell. Example:
		// bounds 90x60 at the origin put cell (2,0) at (60,0,30,20), with the image centred on
		// (75,10).
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++) {
				if (_decorations[x][y] != null) {
					Point imageLocation = (new Rectangle(r.x + (x * r.width)/3, r.y + (y * r.height)/3, r.width/3, r.height/3)).getCenter();
					Point rCenter = r.getCenter();
					Rectangle imageBounds = new Rectangle(_decorations[x][y].getBounds().x, _decorations[x][y].getBounds().y, 
															_decorations[x][y].getBounds().width, _decorations[x][y].getBounds().height);
					imageLocation = imageLocation.translate(imageBounds.getCenter().negate());
					graphics.drawImage(_decorations[x][y], imageLocation);
				}
			}
		graphics.popState();
	}

	
	/** 
	 * Render the outline of the shape into the given graphics context.
	 * @param graphics
	 * @param element
	 * @param location
	 */
	public void outlineShape(Graphics graphics, AcmeElement element, Point location, Dimension size) {
		// Returns before building any rectangle when outlines are turned off.
		if (_outlineStyle == SWT.NONE) return;
		Rectangle r = new Rectangle(location, size);
		outlineShape(graphics, r);
	}

	/** 
	 * Render the outline of the shape into the given graphics context.
	 * @param graphics GC into which to draw the shape
	 */
	public void outlineShape(Graphics graphics, Rectangle rect) {
		if (_outlineStyle == SWT.NONE) return;
		graphics.pushState();
		graphics.setForegroundColor(_outlineColor);
		graphics.setLineStyle(_outlineStyle);
		graphics.setLineWidth(_outlineWidth);
		Rectangle r = new Rectangle(rect);
		// The polygon shapes outline _points as the last fillShape left it, so fillShape must run
		// first with the same bounds. DEFAULT, NONE and unknown codes draw no outline.
		switch(_shape) {
		case Shape.RECTANGLE :
		case Shape.FILTER: 
		case Shape.TRIANGLE:
		case Shape.DIAMOND:
		case Shape.FOLDER:
			graphics.drawPolygon(_points);
			break;
		case Shape.OVAL : 
			graphics.drawOval(r);
			break;
		// Draws the full top oval and the two side lines. The bottom oval is clipped to its lower
		// half so only its front curve shows, and the nested push and pop drop that clip
		// afterwards.
		case Shape.REPOSITORY : {
			int ovalHeight = r.width/3;
			int ovalWidth = r.width;
			graphics.drawOval(new Rectangle(r.x, r.y, ovalWidth, ovalHeight));
			graphics.drawLine(r.x, r.y+ovalHeight/2, r.x, r.y+r.height - ovalHeight/2);
			graphics.drawLine(r.x+r.width, r.y+ovalHeight/2, r.x+r.width, r.y+r.height - ovalHeight/2);
			graphics.pushState();
			graphics.clipRect(new Rectangle(r.x, r.y + r.height - ovalHeight/2, ovalWidth, ovalHeight/2));
			graphics.drawOval(r.x, r.y + r.height - ovalHeight, ovalWidth, ovalHeight);
			graphics.popState();
			break;
		}
		case Shape.PAGE : {
			// Adds the crease from the fold start across and down to the notch. With the 100x50
			// page above, the corner vertex is (80,20).
			graphics.drawPolygon(_points);
			Point startFold = _points.getPoint(1);
			Point endFold = _points.getPoint(2);
			Point vertex = new Point(startFold.x, endFold.y);
			graphics.drawLine(startFold, vertex);
			graphics.drawLine(vertex, endFold);
			break;
		}
		case Shape.ROUNDEDRECT:
			graphics.drawRoundRectangle(r, r.width/6, r.height/6);
			break;
		}
		graphics.popState();
	}

	/**
	 * Create the label for the given AcmeElement based on the current rules 
	 * for this visualization.
	 */
	private String buildLabel(AcmeElement element) {
		// Works out the text from _labelSource. NOLABEL, DEFAULT and unknown codes leave it empty,
		// and so does a missing property. For a string property the first and last characters of
		// its toString form are dropped. The type options use the item returned by
		// getDeclaredTypes().getNextItem().
		String label = "";
		switch (_labelSource) { 
		case LabelOptions.ACMEID: 
			label = element.getName();
			break;
		case LabelOptions.ACMEIDANDTYPE: 
			label = element.getName() + " : " + ((AcmeElementType)element.getDeclaredTypes().getNextItem()).getTypeName();
			break;
		case LabelOptions.ACMEPROPERTYVALUE: 
			AcmeProperty property = element.getProperty(_labelProperty);
			if (property != null)  {
				AcmePropertyValue val = property.getValue();
				if (val != null) {
					label = val.toString();
					if (val instanceof AcmeString)
						label = label.substring(1,label.length()-1);
				}
				else
					label = "";
			}
			break;
		case LabelOptions.ACMETYPE: 
			label = ((AcmeElementType)element.getDeclaredTypes().getNextItem()).getTypeName();
			break;
		case LabelOptions.STATICLABEL: 
			label = getLabelValue();
			break;
		}
		return label;
	}

	/** 
	 * Render the label for the shape for the given element at the given location.
	 */
	public void drawLabel(Graphics graphics, AcmeElement element, Point location, Dimension size) {
		// Public entry point: builds the text from the element, then lays it out in the given
		// bounds.
		String text = buildLabel(element);	
		Rectangle r = new Rectangle(location, size);
		drawLabel(graphics, r, text);
	}

	private void drawLabel(Graphics graphics, Rectangle r, String text) {
		// Draws nothing for null text or when the label is switched off. An empty string still
		// passes this test.
		if ((text != null) && (_labelSource != LabelOptions.NOLABEL)) {
			graphics.pushState();
			// With no font set, the Graphics' current font is adopted and kept in _font, so later
			// labels reuse it.
			if (_font != null)
				graphics.setFont(_font);
			else
				_font = graphics.getFont();
			graphics.setForegroundColor(_textColor);
			Dimension textSize = FigureUtilities.getStringExtents(text, _font);
			int innerWidth = r.width - 2*_labelMargin;
			// Wrapping splits on underscores, and each segment keeps its trailing underscore. When
			// a segment overflows a line that already has text, the break goes before it; a
			// segment that overflows on its own is written and followed by a break. Example: inner
			// width 50 and three 20-wide segments "ab_", "cd_", "ef" give "ab_cd_\nef" with wMax
			// 40.
			if ((textSize.width > innerWidth) && _labelWordwrap && text.indexOf("_") >= 0) {
				String textSegments[] = text.split("_");
				text = ""; int w = 0; int h = 0; int wMax = 0;
				int l = textSegments.length;
				boolean hasWord = false;
				for (int i = 0; i < l; i++) {
					String seg = textSegments[i];
					String segWithTail = new String(seg);
					if (i < l-1) segWithTail = segWithTail + "_";
					Dimension segSize = FigureUtilities.getStringExtents(segWithTail, _font);
					w += segSize.width;
					if (w > innerWidth) {
						if (hasWord) {
							w -= segSize.width;
							text += "\n";
							if (w > wMax)
								wMax = w;
							text += segWithTail;
							w = FigureUtilities.getStringExtents(segWithTail, _font).width;
						}
						else {
							text += segWithTail;
							text += "\n";
							if (w > wMax)
								wMax = w;
							w = 0;
						}
						// Height grows by one segment height for each break, and the result
						// replaces textSize for positioning.
						h += segSize.height;
						if (w > wMax) wMax = w;
					}
					else {
						text += segWithTail;
						hasWord = true;
					}
				}
				textSize = new Dimension (wMax, h);
			}
			int locX = 0, locY = 0;
			// The default branch sits in the middle of the switch but still catches only values
			// without a case, including DEFAULT and CENTER. Example: bounds (0,0,100,50), a 40x12
			// text and margin 10 give x = 30 centred, 10 LEFT, 50 RIGHT, -50 LEFT_OUTSIDE and 110
			// RIGHT_OUTSIDE.
			switch (_labelHorizontalAlignment) {
			case HorizontalTextAlignmentOptions.LEFT: locX = r.x + _labelMargin; break;
			default: locX = r.x + r.width/2 - textSize.width/2; break;
			case HorizontalTextAlignmentOptions.RIGHT: locX = r.x + r.width - textSize.width - _labelMargin; break;
			case HorizontalTextAlignmentOptions.LEFT_OUTSIDE: locX = r.x - textSize.width - _labelMargin; break;
			case HorizontalTextAlignmentOptions.RIGHT_OUTSIDE: locX = r.x + r.width + _labelMargin; break;
			}
			// Vertical placement follows the same pattern. With the same example, centred y is 25
			// - 6 = 19, and ABOVE gives -22.
			switch (_labelVerticalAlignment) {
			case VerticalTextAlignmentOptions.TOP: locY = r.y + _labelMargin; break;
			default: locY = r.y + r.height/2 - textSize.height/2;break;
			case VerticalTextAlignmentOptions.BOTTOM:locY = r.y + r.height - textSize.height - _labelMargin; break;
			case VerticalTextAlignmentOptions.ABOVE: locY = r.y - textSize.height - _labelMargin; break;
			case VerticalTextAlignmentOptions.BELOW: locY = r.y + r.height + _labelMargin; break;
			}
			graphics.drawText(text, locX, locY);
			graphics.popState();
		}
	}
	
	public int getOutlineWidth() {
		return _outlineWidth;
	}

	public void setOutlineWidth(int _outlineWidth) {
		this._outlineWidth = _outlineWidth;
		firePropertyChange("$VisChanged$", this);
	}

	public boolean getReplicateShape() {
		return _replicateShape;
	}

	public void setReplicateShape(boolean replicateShape) {
		_replicateShape = replicateShape;
		firePropertyChange("$VisChanged$", this);
	}

	public boolean canResizeHeight() {
		return _heightResizeable;
	}
	
	public boolean mustPreserveAspectRatio() {
		return _preserveAspectRatio;
	}
	
	public boolean canResizeWidth() {
		return _widthResizeable;
	}
	
	public void setHeightResizeable(boolean h) {
		_heightResizeable = h;
		firePropertyChange("$VisChanged$", this);
	}
	
	public void setPreserveAspectRatio(boolean r) {
		_preserveAspectRatio = r;
		firePropertyChange("$VisChanged$", this);
	}
	
	public void setWidthResizeable(boolean h) {
		_widthResizeable = h;
		firePropertyChange("$VisChanged$", this);
	}
	
	public Font getFont() {
		return _font;
	}

	public void setFont(Font _font) {
		this._font = _font;
		firePropertyChange("$VisChanged$", this);
	}

	public int getLabelHorizontalAlignment() {
		return _labelHorizontalAlignment;
	}

	public int getLabelVerticalAlignment() {
		return _labelVerticalAlignment;
	}
	
	public void setLabelHorizontalAlignment(int labelHorizontalAlignment) {
		this._labelHorizontalAlignment = labelHorizontalAlignment;
		firePropertyChange("$VisChanged$", this);
	}

	public void setLabelVerticalAlignment(int labelVerticalAlignment) {
		this._labelVerticalAlignment = labelVerticalAlignment;
		firePropertyChange("$VisChanged$", this);
	}
	
	public int getLabelSource() {
		return _labelSource;
	}

	public void setLabelSource(int source){
		_labelSource = source;
		firePropertyChange("$VisChanged$", this);
	}

	public String getLabelProperty() {
		return _labelProperty;
	}
	
	public void setLabelProperty(String property){
		_labelProperty = property;
		firePropertyChange("$VisChanged$", this);
	}
	
	public String getLabelValue() {
		return _labelValue;
	}
	
	public void setLabelValue(String _labelValue) {
		this._labelValue = _labelValue;
		firePropertyChange("$VisChanged$", this);
	}
	
	public int getLabelMargin() {
		return _labelMargin;
	}
	
	public void setLabelMargin(int _labelMargin) {
		this._labelMargin = _labelMargin;
		firePropertyChange("$VisChanged$", this);
	}
	
	public void setDecoration(String filename, int xRegion, int yRegion) {
		// Cells outside 0..2 are ignored silently and fire no event.
		if ((xRegion < 0 || xRegion > 2) || (yRegion < 0 || yRegion > 2))
			return;
		// The file name is passed to ImageManager both as the key and as the source of the image.
		_decorations[xRegion][yRegion] = ImageManager.createImage(filename, filename);
		firePropertyChange("$VisChanged$", this);
	}
	
	public void setDecoration(Image image, int xRegion, int yRegion) {
		if ((xRegion < 0 || xRegion > 2) || (yRegion < 0 || yRegion > 2))
			return;
		_decorations[xRegion][yRegion] = image;
		firePropertyChange("$VisChanged$", this);
	}

	public Image getDecoration(int xRegion, int yRegion) {
		// Out-of-range cells read as null, the same as an empty cell.
		if ((xRegion < 0 || xRegion > 2) || (yRegion < 0 || yRegion > 2))
			return null;
		return _decorations[xRegion][yRegion];		
	}

	public Image getIcon() {
		return _image;
	}
	
	public void setIcon(String filename) {
		// Asks ImageManager to dispose what it holds under this name before creating the image
		// again from the file.
		ImageManager.disposeImage(filename);
		_image = ImageManager.createImage(filename, filename);
		firePropertyChange("$VisChanged$", this);
	}

	public void setIcon(Image img) {
		_image = img;
		firePropertyChange("$VisChanged$", this);
	}
	
	/**
	 * A variant whose name matches an existing one takes over that entry's position, so its
	 * precedence in getVariantToApply is kept. New names are appended. Example: [a, b, c] plus a
	 * new b gives [a, b', c].
	 */
	public void addVariant(Variant v) {
		int replacingIndex = -1;
		if (_variants.contains(v)) {
			replacingIndex = _variants.indexOf(v);
			_variants.remove(v);
		}
		if (replacingIndex != -1)
			_variants.add(replacingIndex, v);
		else
			_variants.add(v);
		firePropertyChange("$VisChanged$", this);
	}
	
	public void clearVariants() {
		// Unlike the setters, this fires no change event.
		_variants.clear();
	}
	
	public List getVariants() {	
		// Returns the backing list itself, so changes made by callers act on this style directly.
		return _variants;
	}
	
	/**
	 * Folds every matching variant style into one, with earlier matches winning most settings,
	 * then unifies the result with this base style so that unset settings fall back to the base.
	 * Example: if A sets a red fill and a later B sets blue, the result is red. With no match,
	 * this instance itself is returned.
	 */
	public ElementVisualization getVariantToApply(AcmeElement e) {
		ElementVisualization appliedVariant = null; 
		Iterator i = _variants.iterator();
		while (i.hasNext()) {
			Variant v = (Variant)i.next();
			if (v.appliesTo(e)) {
				if  (appliedVariant == null) 
					appliedVariant = v._style;
				else
					appliedVariant = appliedVariant.unify(v._style);
			}
		}
		if (appliedVariant != null)
			appliedVariant = appliedVariant.unify(this);
		else
			appliedVariant = this;
		return appliedVariant;
	}

	/**
	 * Lazily built preview image. It is rebuilt on every change event and released by dispose.
	 */
	private Image _preview = null;

	public Image getPreviewImage(AcmeElementType type) {
		// resetPreview can leave this null when the size is not positive, so the next call tries
		// again.
		if (_preview == null) {
			resetPreview(type);
		}
		return _preview;
	}
	
	protected void resetPreview(AcmeElementType type) {
		// Reports the old image to ImageManager under a key built from the type name, then
		// disposes it before building a new one.
		if (_preview != null) {
			ImageManager.imageDisposed((type==null?"":type.getTypeName())+"Visualization.resetPreview", _preview);
			_preview.dispose();
			_preview = null;
		}
		if (_size.width <= 0 || _size.height <= 0)
			return;
		// Uses placeholder text, because the preview has no element to read. For example, ACMETYPE
		// with a type named Server shows "<<Server>>", and with no type shows "<<type>>".
		String theLabel = "";
		switch (getLabelSource()) {
		case LabelOptions.ACMETYPE: 
			theLabel = "<<";
			if (type == null)
				theLabel += "type";
			else
				theLabel += type.getTypeName();
			theLabel += ">>";
			break;
		case LabelOptions.ACMEIDANDTYPE: 
			theLabel = "id : ";
			if (type == null)
				theLabel += "type";
			else
				theLabel += type.getTypeName();
			break;
		case LabelOptions.ACMEID: 
			theLabel = "Identifier"; 
			break;
		case LabelOptions.ACMEPROPERTYVALUE: 
			theLabel = "(";
			if (getLabelProperty() == null)
				theLabel += "value";
			else
				theLabel += getLabelProperty();
			theLabel += ")";
			break;
		case LabelOptions.STATICLABEL: 
			theLabel = getLabelValue();
			break;
		case LabelOptions.NOLABEL: 
			break;
		} 
		
		// Calculate the size of the image that is needed for this shape, including a label
		// and place that calculation in size 
		Dimension size = new Dimension(_size);
		Point shapePoint = new Point(0, 0);
		// Enlarges the image so it fits the label and offsets where the shape is drawn. Example:
		// size 100x50 with a 140x14 centred label gives width max(120, 160) = 160 with the shape
		// at x 30, and height 50. LEFT_OUTSIDE instead gives width 260 with the shape at x 160,
		// and ABOVE gives height 84 with the shape at y 34.
		if (theLabel != "") {
			Font font = getFont();
			Dimension textSize = FigureUtilities.getStringExtents(theLabel, font);
			int min = textSize.width + 20;
			switch (_labelHorizontalAlignment) {
				default:
					size.width = ((_size.width + 20) > min)?_size.width + 20:min;
					shapePoint = shapePoint.translate((size.width - _size.width)/2,0);
					break;
				case HorizontalTextAlignmentOptions.LEFT_OUTSIDE:
					size.width =  _size.width + min;
					shapePoint = shapePoint.translate(min, 0);
					break;
				case HorizontalTextAlignmentOptions.RIGHT_OUTSIDE:
					size.width =  _size.width + min;
					break;
			}
			switch (_labelVerticalAlignment) {
				default:
					size.height = (_size.height > textSize.height + 20)?_size.height:textSize.height + 20;
					shapePoint = shapePoint.translate(0,(size.height - _size.height)/2);
					break;
				case VerticalTextAlignmentOptions.ABOVE:
					size.height =  _size.height + textSize.height + 20;
					shapePoint = shapePoint.translate(0,textSize.height + 20);
					break;
				case VerticalTextAlignmentOptions.BELOW:
					size.height =  _size.height + textSize.height + 20;
					break;
			}
		}
		// Adds 8 to each dimension so the shadow copies, offset by up to 6 pixels, still fit.
		if (getReplicateShape())
			// need to compensate for shadow shapes
			size = size.expand(8, 8);
		// Made on the default display. The GC and SWTGraphics are disposed at the end of this
		// method, but the image itself is kept in _preview.
		_preview = new Image(Display.getDefault(), size.width, size.height);
		ImageManager.imageCreated((type==null?"":type.getTypeName())+"Visualization.resetPreview", _preview);
		GC previewGC = new GC(_preview);
		SWTGraphics previewGraphics = new SWTGraphics(previewGC);
		previewGraphics.setBackgroundColor(ElementColorConstants.white);
		// The label is laid out against the shape's own rectangle, so the outside alignments put
		// the text into the extra margin computed above.
		Rectangle labelRect = new Rectangle(shapePoint.x, shapePoint.y, _size.width, _size.height);
		previewGraphics.fillRectangle(labelRect);

		Rectangle r = new Rectangle(shapePoint, _size);
		// The shadows are drawn first at offsets 6 and then 3, so the main shape at offset 0
		// paints over them.
		if (getReplicateShape()) {
			Point shadowPoint = shapePoint.getCopy().translate(6,6);
			Rectangle rectShadow = new Rectangle(shadowPoint, _size);
			fillShape(previewGraphics, rectShadow, null, 0);
			outlineShape(previewGraphics, rectShadow);
			shadowPoint = shapePoint.getCopy().translate(3,3);
			rectShadow = new Rectangle(shadowPoint, _size);
			fillShape(previewGraphics, rectShadow, null, 0);
			outlineShape(previewGraphics, rectShadow);
		}
		fillShape(previewGraphics, r, null, 0);
		outlineShape(previewGraphics, r);
		drawLabel(previewGraphics, labelRect, theLabel);
		previewGraphics.dispose();
		previewGC.dispose();
	}
	
	// Combine this visualization with from into a new one; for most settings
	// a non-default value here wins over the one in from
	public ElementVisualization unify(ElementVisualization from) {
		// For most settings this style's value wins unless it is the unset default, in which case
		// from's value is used. The corner size always comes from from. The three resize and
		// aspect flags and the replicate flag are ORed. For decorations the priority flips: from's
		// non-null cells win and this style's cells fill the rest.
		ElementVisualization vis = new ElementVisualization();
		vis._cornerSize = from._cornerSize;
		vis._direction = (_direction == Shape.DEFAULT ? from._direction : _direction);
		vis._fillColor = (_fillColor == ElementVisualization.DEFAULT_FILLCOLOR ? from._fillColor : _fillColor);
		vis._font = (_font == ElementVisualization.DEFAULT_FONT ? from._font : _font);
		vis._heightResizeable = _heightResizeable || from._heightResizeable;
		vis._labelHorizontalAlignment = (_labelHorizontalAlignment ==  HorizontalTextAlignmentOptions.DEFAULT ? from._labelHorizontalAlignment : _labelHorizontalAlignment);
		vis._labelMargin = (_labelMargin ==  ElementVisualization.DEFAULT_LABEL_MARGIN ? from._labelMargin : _labelMargin);
		vis._labelProperty = (_labelProperty ==  null ? from._labelProperty : _labelProperty);
		vis._labelSource = (_labelSource ==  LabelOptions.DEFAULT ? from._labelSource : _labelSource);
		vis._labelVerticalAlignment = (_labelVerticalAlignment ==  VerticalTextAlignmentOptions.DEFAULT ? from._labelVerticalAlignment : _labelVerticalAlignment);
		vis._internal_orientation = (_internal_orientation ==  Orientation.IN ? from._internal_orientation : _internal_orientation);
		vis._outlineColor = (_outlineColor ==  ElementVisualization.DEFAULT_OUTLINECOLOR ? from._outlineColor : _outlineColor);
		vis._outlineStyle = (_outlineStyle ==  ElementVisualization.DEFAULT_OUTLINESTYLE ? from._outlineStyle : _outlineStyle);
		vis._outlineWidth = (_outlineWidth ==  ElementVisualization.DEFAULT_OUTLINEWIDTH ? from._outlineWidth : _outlineWidth);
		vis._points = (_points ==  null ? from._points : _points);
		vis._preserveAspectRatio =_preserveAspectRatio || from._preserveAspectRatio;
		vis._replicateShape = _replicateShape || from._replicateShape;
		vis._shape = (_shape ==  Shape.DEFAULT ? from._shape : _shape);
		vis._size = (_size ==  ElementVisualization.DEFAULT_SIZE ? from._size : _size);
		vis._textColor = (_textColor ==  ElementVisualization.DEFAULT_TEXTCOLOR ? from._textColor : _textColor);
		vis._widthResizeable = _widthResizeable || from._widthResizeable;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				if (from._decorations[i][j] != null)
					vis._decorations[i][j] = from._decorations[i][j];
				else
					vis._decorations[i][j] = _decorations[i][j];
			}
		return vis;
	}
	
	public void copyInto(ElementVisualization from) {
		// _copying is raised while the fields are copied and cleared before the single change
		// event at the end.
		_copying = true;
		_cornerSize = from._cornerSize;
		_direction = from._direction;
		_fillColor = from._fillColor;
		_font = from._font;
		_heightResizeable = from._heightResizeable;
		_labelHorizontalAlignment = from._labelHorizontalAlignment;
		_labelMargin = from._labelMargin;
		_labelProperty = from._labelProperty;
		_labelSource = from._labelSource;
		_labelValue = from._labelValue;
		_labelVerticalAlignment = from._labelVerticalAlignment;
		_labelWordwrap = from._labelWordwrap;
		_internal_orientation = from._internal_orientation;
		_outlineColor = from._outlineColor;
		_outlineStyle = from._outlineStyle;
		_outlineWidth = from._outlineWidth;
		_points = from._points;
		_preserveAspectRatio =from._preserveAspectRatio;
		_replicateShape = from._replicateShape;
		_shape = from._shape;
		// Only the size is duplicated. Colours, font, points, icon and decoration images are
		// shared with the source by reference.
		_size = from._size.getCopy();
		_textColor = from._textColor;
		_widthResizeable = from._widthResizeable;
		_image = from._image;
		// Only non-null source cells are copied, so cells that are empty in the source keep this
		// style's existing images.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				if (from._decorations[i][j] != null)
					_decorations[i][j] = from._decorations[i][j];
			}
		// The same Variant objects are shared with the source and not cloned, so editing one
		// changes both styles.
		_variants.clear();
		Iterator i = from._variants.iterator();
		while (i.hasNext()) {
			Variant vis = (Variant)i.next();
			_variants.add(vis);
		}
		_copying = false;
		firePropertyChange("$VisChanged$", this);
		// The dirty flag is taken from the source after the event fires.
		setDirty(from.isDirty());
	}
	
    /**
     * Writes the colour as three decimal 0..255 attributes, for example red="255" green="0"
     * blue="0".
     */
    private static void exportColor (Color col, org.w3c.dom.Element el) {
        el.setAttribute("red", (new Integer(col.getRed()).toString()));
        el.setAttribute("green", (new Integer(col.getGreen()).toString()));
        el.setAttribute("blue", (new Integer(col.getBlue()).toString()));
    }

    /**
     * A missing element gives null. Any unparseable component makes the whole colour black. The
     * colour is created on the default display.
     */
    private static Color importColor (org.w3c.dom.Element el) {
        if (el == null) return null;
        try {
            int r = Integer.parseInt(el.getAttribute("red"));
            int g = Integer.parseInt(el.getAttribute("green"));
            int b = Integer.parseInt(el.getAttribute("blue"));
            return new Color(Display.getDefault(), r, g, b);
        }
        catch (NumberFormatException e) {
        	return new Color(Display.getDefault(), 0, 0, 0);
        }
    }

    /**
     * Writes the dimension as decimal width and height attributes.
     */
    private static void exportSize(Dimension size, org.w3c.dom.Element el) {
        el.setAttribute("width", (new Integer(size.width).toString()));
        el.setAttribute("height", (new Integer(size.height).toString()));
    }

    /**
     * A missing element gives null, and unparseable numbers give 0x0. A 0x0 size later stops
     * resetPreview from building a preview.
     */
    private static Dimension importSize (org.w3c.dom.Element el) {
        if (el == null) return null;
        try {
        	return new Dimension(Integer.parseInt(el.getAttribute("width")),
        						Integer.parseInt(el.getAttribute("height")));
        }
        catch (NumberFormatException e) {
        	return new Dimension(0, 0);
        }
    }

    /**
     * Only the first FontData entry is written, with bold and italic stored as separate flags. A
     * null font leaves the element with no attributes.
     */
    private static void exportFont (Font font, org.w3c.dom.Element el) {
        if (font == null) return;
        FontData fd = font.getFontData()[0];
        el.setAttribute("name", fd.getName());
        el.setAttribute("height", (new Integer(fd.getHeight()).toString()));
        el.setAttribute("bold", ((fd.getStyle() & SWT.BOLD) == SWT.BOLD) ? "true" : "false");
        el.setAttribute("italics", ((fd.getStyle() & SWT.ITALIC) == SWT.ITALIC) ? "true" : "false");
    }

    /**
     * DOM getAttribute returns "" for a missing attribute, so an empty font element yields Arial
     * at height 10, normal style.
     */
    private static Font importFont (org.w3c.dom.Element el) {
        if (el == null) return null;
        String name = el.getAttribute("name");
        if (name.equals(""))
        	name = "Arial";
        String s = el.getAttribute("height");
        int height = 10;
        try {
        	// parseInt of the empty string throws NumberFormatException, which restores the height
        	// of 10.
        	height = Integer.parseInt(el.getAttribute("height"));
        }
        catch (NumberFormatException e) {
        	height = 10;
        }
        int style = SWT.NORMAL;
        if (el.getAttribute("bold").equals("true"))
        	style |= SWT.BOLD;
        if (el.getAttribute("italics").equals("true"))
        	style |= SWT.ITALIC;
        if (style == 0)
        	style = SWT.NORMAL;
        return new Font(Display.getDefault(), name, height, style);
    }	

    /**
     * True only for an element whose "on" attribute is "true", in any letter case. A missing
     * element or attribute gives false.
     */
    static boolean importOn (org.w3c.dom.Element el) {
        if (el != null && el.getAttribute("on").equalsIgnoreCase("true")) return true;
        else return false;
    }

    /**
     * Returns -1 when the element is missing or the attribute is neither "in" nor "out", in any
     * letter case.
     */
    static int importOrientation (org.w3c.dom.Element el) {
        if (el != null && el.getAttribute("orientation").equalsIgnoreCase("in")) return Orientation.IN;
        else if (el != null && el.getAttribute("orientation").equalsIgnoreCase("out")) return Orientation.OUT;
        return -1;
    }
    
	/**
	 * Splits on ";". An element without the attribute gives a list holding one empty string,
	 * because "".split(";") returns [""]. A null element gives null.
	 */
	static LinkedList importAllowedTypes(org.w3c.dom.Element el) {
		LinkedList result = null;
		if (el != null) {
			String allowedTypes = el.getAttribute("allowedTypes");
			String[] typeList = allowedTypes.split(";");
			result = new LinkedList();
			for (int i = 0; i < typeList.length; i++) {
				result.add(typeList[i]);
			}
			return result;
		}
		return result;
	}

	/**
	 * Joins with ";" and no trailing separator, for example [A, B] becomes "A;B", which
	 * importAllowedTypes splits back.
	 */
	static void exportAllowedTypes(org.w3c.dom.Element el, LinkedList typeList) {
		if (el != null && typeList != null)  {
			Iterator iter = typeList.iterator();
			String types = "";
			while (iter.hasNext()) {
				String type = (String)iter.next();
				types += types.equals("") ? type : ";" + type;
			}
			el.setAttribute("allowedTypes", types);
		}
	}
        
    /**
     * Any value other than the four compass constants, including NONE, becomes "None".
     */
    public static String directionToString(int direction) {
		String label = "None";
		switch(direction) {
		case PositionConstants.NORTH:
			label = "North";
			break;
		case PositionConstants.SOUTH:
			label = "South";
			break;
		case PositionConstants.EAST:
			label = "East";
			break;
		case PositionConstants.WEST:
			label = "West";
			break;
		}
		return label;
	}
	
    /**
     * Matches case-insensitively. Unknown text, including "None", maps to PositionConstants.NONE,
     * which setDirection treats as IN.
     */
    public static int labelToDirection(String label) {
		String l = label.toLowerCase();
		if (l.equals("north"))
			return PositionConstants.NORTH;
		if (l.equals("south"))
			return PositionConstants.SOUTH;
		if (l.equals("east"))
			return PositionConstants.EAST;
		if (l.equals("west"))
			return PositionConstants.WEST;
		return PositionConstants.NONE;
	}
	
    /**
     * Styles outside the five listed, including SWT.NONE, become "None".
     */
    public static String lineStyleToString(int style) {
		String label = "None";
		switch(style) {
		case SWT.LINE_SOLID:
			label = "Solid";
			break;
		case SWT.LINE_DASH:
			label = "Dash";
			break;
		case SWT.LINE_DOT:
			label = "Dot";
			break;
		case SWT.LINE_DASHDOT:
			label = "DashDot";
			break;
		case SWT.LINE_DASHDOTDOT:
			label = "DashDotDot";
			break;
		}
		return label;
	}
	
    /**
     * "None" and any unknown name map to SWT.NONE, which turns outlines off, so a style with no
     * outline round-trips.
     */
    public static int labelToLineStyle(String label) {
		String l = label.toLowerCase();
		if (l.equals("solid"))
			return SWT.LINE_SOLID;
		if (l.equals("dash"))
			return SWT.LINE_DASH;
		if (l.equals("dot"))
			return SWT.LINE_DOT;
		if (l.equals("dashdot"))
			return SWT.LINE_DASHDOT;
		if (l.equals("dashdotdot"))
			return SWT.LINE_DASHDOTDOT;
		return SWT.NONE;
	}
	
	/**
	 * Builds a "visualization" element containing "shape", with its attributes, images, colours
	 * and size, followed by "label", "font", one "variant" per variant, and whatever the subclass
	 * hook adds. importVisualization relies on shape, label and font coming before the nested
	 * variant visualizations.
	 */
	public org.w3c.dom.Element export(org.w3c.dom.Document doc) {
		org.w3c.dom.Element root = doc.createElement("visualization");
		
		org.w3c.dom.Element shapeNode = doc.createElement("shape");
		shapeNode.setAttribute("type", Shape.SHAPENAMES.get(_shape).toString());
		shapeNode.setAttribute("direction", directionToString(_direction));
		shapeNode.setAttribute("replicate", (_replicateShape?"true":"false"));
		shapeNode.setAttribute("outlineStyle", lineStyleToString(_outlineStyle));
		shapeNode.setAttribute("outlineWidth", new Integer(_outlineWidth).toString());
		// The icon is saved as GIF and written as text: the byte count, then each byte in signed
		// decimal with a comma after each. Example: bytes {1, -2, 3} become "3,1,-2,3,".
		// importImageData reads this form.
		if (_image != null) {
			ImageLoader iLoader = new ImageLoader();
			iLoader.data = new ImageData[]{_image.getImageData()};
			ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
			iLoader.save(imageStream, SWT.IMAGE_GIF);
			byte[] bytes = imageStream.toByteArray();
			String theBytes = (new Integer(bytes.length).toString()) + "," ;
			for (int k = 0; k < bytes.length; k++) {
				byte b = bytes[k];
				theBytes += b + ",";
			}
			org.w3c.dom.CDATASection  text = doc.createCDATASection(theBytes);
			org.w3c.dom.Element imageNode = doc.createElement("image");
			imageNode.appendChild(text);
			imageNode.setAttribute("type","icon");
			shapeNode.appendChild(imageNode);
		}
		// Decorations use the same encoding, with the cell indices stored in xRegion and yRegion.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				if (_decorations[i][j] != null) {
					ImageLoader iLoader = new ImageLoader();
					iLoader.data = new ImageData[]{_decorations[i][j].getImageData()};
					ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
					iLoader.save(imageStream, SWT.IMAGE_GIF);
					byte[] bytes = imageStream.toByteArray();
					String theBytes = (new Integer(bytes.length).toString()) + "," ;
					for (int k = 0; k < bytes.length; k++) {
						byte b = bytes[k];
						theBytes += b + ",";
					}
					org.w3c.dom.CDATASection  text = doc.createCDATASection(theBytes);
					org.w3c.dom.Element imageNode = doc.createElement("image");
					imageNode.appendChild(text);
					imageNode.setAttribute("type","decoration");
					imageNode.setAttribute("xRegion", (new Integer(i)).toString());
					imageNode.setAttribute("yRegion", (new Integer(j)).toString());
					shapeNode.appendChild(imageNode);
				}
			}
		org.w3c.dom.Element fillColorNode = doc.createElement("fillColor");
		exportColor (_fillColor, fillColorNode);
		shapeNode.appendChild(fillColorNode);
		org.w3c.dom.Element outlineColorNode = doc.createElement("outlineColor");
		exportColor (_outlineColor, outlineColorNode);
		shapeNode.appendChild(outlineColorNode);
		
		org.w3c.dom.Element sizeNode = doc.createElement("size");
		exportSize (_size, sizeNode);
		sizeNode.setAttribute("heightResizeable", (_heightResizeable?"true":"false"));
		sizeNode.setAttribute("widthResizeable", (_widthResizeable?"true":"false"));
		sizeNode.setAttribute("preserveAspectRatio", (_preserveAspectRatio?"true":"false"));
		shapeNode.appendChild(sizeNode);
		root.appendChild(shapeNode);

		org.w3c.dom.Element labelNode = doc.createElement("label");
		labelNode.setAttribute("source", LabelOptions.LABELNAMES.get(_labelSource).toString());
		labelNode.setAttribute("horizAlign", HorizontalTextAlignmentOptions.HORIZALIGNNAMES.get(_labelHorizontalAlignment).toString());
		labelNode.setAttribute("vertAlign", VerticalTextAlignmentOptions.VERTALIGNNAMES.get(_labelVerticalAlignment).toString());
		labelNode.setAttribute("wordwrap", (getWordwrap()?"true":"false"));
		labelNode.setAttribute("margin", (new Integer(_labelMargin)).toString());
		// The property name or the static text is written only for the label source that uses it.
		if (_labelSource == LabelOptions.ACMEPROPERTYVALUE)
			labelNode.setAttribute("property", _labelProperty);
		else if (_labelSource == LabelOptions.STATICLABEL)
			labelNode.setAttribute("value", _labelValue);
		org.w3c.dom.Element labelColNode = doc.createElement("labelColor");
		exportColor (_textColor, labelColNode);
		labelNode.appendChild(labelColNode);
		root.appendChild(labelNode);
		
		org.w3c.dom.Element fontNode = doc.createElement("font");
		exportFont(_font, fontNode);
		root.appendChild(fontNode);

		// Each variant stores its condition as property, operator symbol and the value's toString
		// form, plus its own style exported recursively.
		Iterator i = _variants.iterator();
		while (i.hasNext()) {
			Variant v = (Variant) i.next();
			org.w3c.dom.Element variantNode = doc.createElement("variant");
			variantNode.setAttribute("name", v._name);
			variantNode.setAttribute("exclusive", (v._exclusive ? "true" : "false"));
			org.w3c.dom.Element conditionNode = doc.createElement("condition");
			conditionNode.setAttribute("property", v._property);
			conditionNode.setAttribute("operator", (String) Variant.OPNAMES.get(v._operator));	
			conditionNode.setAttribute("value", v._value.toString());
			variantNode.appendChild(conditionNode);
			variantNode.appendChild(v._style.export(doc));
			root.appendChild(variantNode);
		}
		exportTypeSpecificVisualization (doc, root);
		
		return root;
	}

	/**
	 * Prepares the node for export based on the visualization style specific for
	 * this type of acme element.  This method must be overloaded by subclasses, or it
	 * will be left empty.
	 */
	public void exportTypeSpecificVisualization (org.w3c.dom.Document doc, org.w3c.dom.Element root) {
	}

	/**
	 * Imports an ElementVisualization from an XML element.
	 */
	public static ElementVisualization importVisualization(org.w3c.dom.Element visElement) {
        // getAttribute gives "" when the attribute is absent, which matches no type and falls
        // through to a plain instance.
        String visType = visElement.getAttribute("type");
		ElementVisualization vis = null;
		if (visType != null) {
			if (visType.equals(VIS_TYPE_PORT))
				vis = new PortVisualization();
			else if (visType.equals(VIS_TYPE_ROLE))
				vis = new RoleVisualization();
			else if (visType.equals(VIS_TYPE_COMPONENT))
				vis = new ComponentVisualization();
			else if (visType.equals(VIS_TYPE_CONNECTOR))
				vis = new ConnectorVisualization();
		}
		if (vis == null)
			vis = new ElementVisualization();
		// getElementsByTagName searches every descendant, so item(0) is the first match in
		// document order. export writes this style's shape before any nested variant, so this
		// match is the outer one.
		org.w3c.dom.Element shapeNode = (org.w3c.dom.Element) (visElement.getElementsByTagName("shape")).item(0);
		// An unknown shape name becomes -1, so nothing is filled or outlined. Each setter here
		// also fires an event, rebuilding the preview along the way.
		vis.setShape(Shape.SHAPENAMES.indexOf(shapeNode.getAttribute("type")));
		vis.setDirection(labelToDirection(shapeNode.getAttribute("direction")));
		vis.setReplicateShape(Boolean.valueOf(shapeNode.getAttribute("replicate")).booleanValue());
		Integer outlineWidth = null;
		try {
			// A missing or malformed width throws here, and the width then stays at 1.
			outlineWidth = Integer.valueOf(shapeNode.getAttribute("outlineWidth"));
		} catch (NumberFormatException e) {
			// missing or malformed width keeps the current one
		}
		if (outlineWidth != null)
			vis.setOutlineWidth(outlineWidth.intValue());
		vis.setOutlineStyle(labelToLineStyle(shapeNode.getAttribute("outlineStyle")));
		NodeList imageNodes = shapeNode.getElementsByTagName("image");
		for (int i = 0; i < imageNodes.getLength(); i++) {
			org.w3c.dom.Element imageNode = (org.w3c.dom.Element) imageNodes.item(i);
			// A node counts as a decoration if its type is "decoration" or it has a non-empty
			// xRegion. Without region attributes it lands in the centre cell (1,1).
			if ((imageNode.getAttribute("type") != null && imageNode.getAttribute("type").equals("decoration")) || (imageNode.getAttribute("xRegion") != null && !"".equals(imageNode.getAttribute("xRegion")))) {
				int xRegion = 1, yRegion = 1;
				if (imageNode.getAttribute("xRegion") != null  && !"".equals(imageNode.getAttribute("xRegion"))) {
					xRegion = Integer.parseInt(imageNode.getAttribute("xRegion"));
					yRegion = Integer.parseInt(imageNode.getAttribute("yRegion"));
				}
				ByteArrayInputStream bis = importImageData(imageNode);
				ImageLoader iLoader = new ImageLoader();
				// Only the first frame that ImageLoader decodes is used.
				vis.setDecoration(new Image(Display.getDefault(), iLoader.load(bis)[0]), xRegion, yRegion);
				ImageManager.imageCreated("Visualization.importVisualization" + xRegion + "," + yRegion, vis.getDecoration(xRegion, yRegion));

			}
			else {
				ByteArrayInputStream bis = importImageData(imageNode);
				ImageLoader iLoader = new ImageLoader();
				// Each non-decoration image replaces the icon, so when there are several the last
				// one wins.
				vis.setIcon(new Image(Display.getDefault(), iLoader.load(bis)[0]));	// What about multiple different images?  Do we need a better
																	// multimedia format?

			}
		}

        org.w3c.dom.Element fillColNode = (org.w3c.dom.Element) (shapeNode.getElementsByTagName("fillColor")).item(0);
        vis.setFillColor(importColor(fillColNode));

		org.w3c.dom.Element outlineColNode = (org.w3c.dom.Element) (shapeNode.getElementsByTagName("outlineColor")).item(0);
		vis.setOutlineColor(importColor(outlineColNode));

		org.w3c.dom.Element sizeNode = (org.w3c.dom.Element) (shapeNode.getElementsByTagName("size")).item(0);
        vis.setSize(importSize(sizeNode));
        vis.setHeightResizeable(sizeNode.getAttribute("heightResizeable").equals("true"));
        // A non-empty "widtheResizeable" attribute takes priority. Otherwise "widthResizeable",
        // the name export writes, is read.
        String s = sizeNode.getAttribute("widtheResizeable");
        if (s == null || s.length() == 0)
            vis.setWidthResizeable(sizeNode.getAttribute("widthResizeable").equals("true"));
        else
            vis.setWidthResizeable(sizeNode.getAttribute("widtheResizeable").equals("true"));
        vis.setPreserveAspectRatio(sizeNode.getAttribute("preserveAspectRatio").equals("true"));
        
        org.w3c.dom.Element labelNode = (org.w3c.dom.Element) (visElement.getElementsByTagName("label")).item(0);
		// Unknown names become -1 through indexOf, which gives an empty label and no alignment
		// case.
		vis.setLabelSource(LabelOptions.LABELNAMES.indexOf(labelNode.getAttribute("source")));
		vis.setLabelHorizontalAlignment(HorizontalTextAlignmentOptions.HORIZALIGNNAMES.indexOf(labelNode.getAttribute("horizAlign")));
		vis.setLabelVerticalAlignment(VerticalTextAlignmentOptions.VERTALIGNNAMES.indexOf(labelNode.getAttribute("vertAlign")));
		vis.setWordwrap(labelNode.getAttribute("wordwrap").equals("true"));
		vis.setLabelMargin(Integer.parseInt(labelNode.getAttribute("margin")));
		if (vis.getLabelSource() == LabelOptions.ACMEPROPERTYVALUE)
			vis.setLabelProperty(labelNode.getAttribute("property"));
		else if (vis.getLabelSource() == LabelOptions.STATICLABEL) 
			vis.setLabelValue(labelNode.getAttribute("value")); 
		fillColNode = (org.w3c.dom.Element) (labelNode.getElementsByTagName("labelColor")).item(0);
		Color color = importColor(fillColNode);
		// The text colour is replaced only when a labelColor element exists, so otherwise the
		// current colour stays.
		if (color != null)
			vis.setTextColor(color);

		org.w3c.dom.Element fontNode = (org.w3c.dom.Element) (visElement.getElementsByTagName("font")).item(0);
		Font font = importFont(fontNode);
		if (font != null)
			vis.setFont(font);

		NodeList variants = visElement.getElementsByTagName("variant");
		for (int i = 0; i < variants.getLength(); i++) {
			org.w3c.dom.Element variantNode = (org.w3c.dom.Element) variants.item(i);
			String name = variantNode.getAttribute("name");
			String exclusive = variantNode.getAttribute("exclusive");
			org.w3c.dom.Element condition = (org.w3c.dom.Element) (variantNode.getElementsByTagName("condition")).item(0);
			Variant var = new Variant();
			var._name = name;
			var._exclusive = exclusive.equals("true");
			// An unknown operator symbol becomes -1, which appliesTo never matches.
			var._operator = Variant.OPNAMES.indexOf(condition.getAttribute("operator"));
			var._property = condition.getAttribute("property");
			try {
				// If the value fails to parse, _value stays null, and appliesTo then returns false
				// for this variant.
				var._value = ModifyPropertyDialog.getPropertyValue(condition.getAttribute("value"));
			} catch (ParseException pe) {
				
			}
			// The variant's own style is read recursively from its first nested visualization
			// element.
			var._style = importVisualization((org.w3c.dom.Element)(variantNode.getElementsByTagName("visualization")).item(0));
			vis.addVariant(var);
		}
		// The subclass hook runs after the base fields, and one final event follows.
		vis.importTypeSpecificVisualization(visElement);
 		vis.firePropertyChange("$VisChanged$", vis);
        return vis;
	}

	/**
	 * Expects the node's first child to be the CDATA text written by export. The declared length
	 * is clamped to the number of tokens available when it is negative or too large. Example:
	 * "5,1,2,3," yields three bytes.
	 */
	private static ByteArrayInputStream importImageData(org.w3c.dom.Element imageNode) {
		org.w3c.dom.CDATASection imageData =  (org.w3c.dom.CDATASection) imageNode.getChildNodes().item(0);
		StringTokenizer tokens = new StringTokenizer(imageData.getData(), ",");
		int length = Integer.parseInt(tokens.nextToken());
		int available = tokens.countTokens();
		if (length < 0 || length > available)
			length = available;
		byte[] bytes = new byte[length];
		int index = 0;
		while (tokens.hasMoreTokens() && index < length)
			bytes[index++] = (byte)Integer.parseInt(tokens.nextToken());
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		return bis;
	}

	/**
	 * Hook for subclasses to read the settings specific to their element type.
	 * @param visElement
	 */
	public void importTypeSpecificVisualization(org.w3c.dom.Element visElement) {
	}

	/**
	 * Every change rebuilds the preview with no type, so the type placeholders read "type" until
	 * getPreviewImage is called again with a real type after a reset.
	 */
	protected void firePropertyChange(String prop, Object newValue) {
		super.firePropertyChange (prop, newValue);
		resetPreview(null);
	}

	public void dispose() {
		// Releases the preview image held by this style.
		if (_preview != null)
			_preview.dispose();
	}
}
