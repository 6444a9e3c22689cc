/*
 * Holds the diagram-wide layout settings for a system: a layout kind from the Layout constants,
 * row and column counts, and a list of PlacementRule objects matched to element types by type
 * name. Each setter stores its value and then fires a "$VisChanged$" change carrying this object.
 * As a result, copyInto and importVisualization, which go through the setters, fire one event per
 * setter call, while copyPlacementRules replaces the rules without an event. Settings round-trip
 * through a DOM "layout" element: export writes name, rows and cols attributes plus one
 * "placementRule" child per rule, and importVisualization reads that same shape back.
 */
package ValriLor.ui.editors.diagram.styles;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemVisualization extends Visualization
{
	/**
	 * Initial value of _layout for every new instance, so a fresh object uses the grid layout
	 * until it is set otherwise.
	 */
	private static final int DEFAULT_LAYOUT = Layout.GRID;
	
	public static class Layout
	{
		public static final int LAYERED = 0;
		public static final int GRID = 1;
		public static final int NONE = 2;
		
		public static final String[]  LABELS = {"Layered","Grid"};
	    /**
	     * Indexed by the layout constants: add(index, name) puts each name at the position equal
	     * to its constant, which works because the names are added in order 0, 1, 2; exportLayout
	     * reads a name back by that index.
	     */
	    public static final java.util.List     LAYOUTNAMES = new ArrayList();   
	    /**
	     * Inverse of LAYOUTNAMES, used by importLayout to turn a stored name back into its
	     * constant.
	     */
	    public static final Hashtable LAYOUTTABLE = new Hashtable();
	    
	    static
	    {
			LAYOUTNAMES.add(Layout.LAYERED, "Layered");
			LAYOUTNAMES.add(Layout.GRID,"Grid");
			LAYOUTNAMES.add(Layout.NONE,"[No Layout]");
			LAYOUTTABLE.put("Layered",new Integer(Layout.LAYERED));
			LAYOUTTABLE.put("Grid",new Integer(Layout.GRID));
			LAYOUTTABLE.put("[No Layout]",new Integer(Layout.NONE));
	    }
	}

    protected int _layout = DEFAULT_LAYOUT;
    /**
     * Rows and columns start at 1, whereas importRows and importCols give 0 when the attribute is
     * absent.
     */
    protected int  _rows = 1;
    protected int  _cols = 1;
    /**
     * Searched in list order by getPlacementRule, so when two rules name the same type the earlier
     * one wins.
     */
    protected List _placementRules = new LinkedList();

    public int getLayout()
    {
        return _layout;
    }
    
    public void setLayout(int layout)
    {
        _layout = layout;
        this.firePropertyChange("$VisChanged$", this);
    }


    public int getRows()
    {
        return _rows;
    }
    
    public void setRows(int rows)
    {
        _rows = rows;
        this.firePropertyChange("$VisChanged$", this);
    }


    public int getCols()
    {
        return _cols;
    }
    
    public void setCols(int cols)
    {
        _cols = cols;
        this.firePropertyChange("$VisChanged$", this);
    }
    
    public List getPlacementRules()
    {
    	return _placementRules;
    }
    
    public void setPlacementRules(List placementRules)
    {
    	_placementRules = placementRules;
        this.firePropertyChange("$VisChanged$", this);
        return;
    }

	/**
	 * Compares each rule's _type string with the type's name and returns the first equal rule, or
	 * null when none matches.
	 */
	private PlacementRule getPlacementRule(AcmeElementType e)
	{
		for (Iterator iter = _placementRules.iterator(); iter.hasNext();)
		{
			PlacementRule rule = (PlacementRule)iter.next();
			if (rule._type.equals(e.getTypeName()))
				return rule;
		}
		return null;
	}
    
    /**
     * Returns the placement rule for the given element.  If the element is
     * not an AcmeElementType, the placement rule is found from the types
     * declared on the element.
     * 
     * @param e A system element
     * @return The first placement rule matching the element's type, or null
     */
	public PlacementRule getPlacementRule(AcmeElement e)
	{
		// A type is matched by its own name; any other element tries its declared types in
		// enumeration order and stops at the first type that has a rule.
		if (e instanceof AcmeElementType)
			return getPlacementRule((AcmeElementType)e);
			
		AcmeEnumeration ae = e.getDeclaredTypes();
		PlacementRule rule = null;
		while (ae.moreItems())
		{
			AcmeElementType type = (AcmeElementType)ae.getNextItem();
			if ((rule = getPlacementRule(type)) != null)
				break;
		}
		return rule;
	}
	
	/**
	 * Copies the fields from the given SystemVisualization into this
	 * one.  These fields are <i>layout</i>, <i>rows</i>, <i>cols</i>,
	 * and the placement rules.
	 * 
	 * @param from A SystemVisualization instance, a template
	 */
	public void copyInto(SystemVisualization from)
	{
		// Each of the three setters fires its own change event; the rule list is then replaced
		// with no event.
		this.setLayout(from.getLayout());
		this.setRows(from.getRows());
		this.setCols(from.getCols());
		this.copyPlacementRules(from.getPlacementRules());
	}
	
	/**
	 * Copies the placement rules from the given List into this
	 * one.
	 * 
	 * @param placementRules A List instance, a set of placement rules to copy
	 */
	public void copyPlacementRules(List placementRules)
	{
		// The list object stays this instance's own, but the PlacementRule objects in it are the
		// same references as in the source list, so changing a rule through one visualization
		// shows in the other.
		_placementRules.clear();
		_placementRules.addAll(placementRules);
	}
		
	public SystemVisualization copy()
	{
		// The new instance starts with its own LinkedList, so copyInto fills a separate list
		// rather than sharing this one.
		SystemVisualization sv = new SystemVisualization();
		sv.copyInto(this);
		return sv;
	}

	public void importVisualization(Element layoutNode)
	{
		// A null node gives layout NONE, zero rows and columns and a null rule list, because each
		// import helper checks for null on its own.
		this.setLayout(importLayout(layoutNode));
		this.setRows(importRows(layoutNode));
		this.setCols(importCols(layoutNode));
		this.setPlacementRules(importPlacementRules(layoutNode));
	}
	
	private static int importLayout(Element el)
	{
		if (el == null)
			return Layout.NONE;
			
		String name = el.getAttribute("name");
		if (name.equals(""))
			return Layout.NONE;
		
		// The name must be a key of LAYOUTTABLE; for example "Grid" maps to 1.
		int layout = ((Integer)Layout.LAYOUTTABLE.get(name)).intValue();
		return layout;
	}
	
	private static int importRows(Element el)
	{
		if (el == null)
			return 0;
			
		String value = el.getAttribute("rows");
		if (value.equals(""))
			return 0;
				
		// A non-numeric attribute makes parseInt throw NumberFormatException.
		return Integer.parseInt(value);
	}
	
	private static int importCols(Element el)
	{
		if (el == null)
			return 0;
			
		String value = el.getAttribute("cols");
		if (value.equals(""))
			return 0;
			
		return Integer.parseInt(value);
	}
	
	private static List importPlacementRules(Element el)
	{
		LinkedList result = null;
		if (el != null)
		{
			// getElementsByTagName matches descendants at any depth, in document order.
			NodeList elements = el.getElementsByTagName("placementRule");
			result = new LinkedList();
			for (int i=0; i < elements.getLength(); ++i)
			{
			    Element e = (Element)elements.item(i);
			    PlacementRule rule = new PlacementRule();
			    rule.setType(e.getAttribute("type"));
			    rule.setRegion(Integer.parseInt(e.getAttribute("region")));
			    // Side and alignment are stored by name and turned into integers through the
			    // SideOptions and AlignmentOptions tables; region is stored as a decimal number.
			    rule.setSide(((Integer)SideOptions.SIDES.get(e.getAttribute("side"))).intValue());
			    rule.setAlignment(((Integer)AlignmentOptions.ALIGNMENTS.get(e.getAttribute("alignment"))).intValue());
			    result.add(rule);
			}
		}
		return result;
	}
	
	private static void exportPlacementRules(Document doc, Element el, List rules)
	{
		if (rules != null)
		{
			for (Iterator iter = rules.iterator(); iter.hasNext();)
			{
				PlacementRule rule = (PlacementRule)iter.next();
				Element e = doc.createElement("placementRule");
				e.setAttribute("type", rule.getType());
				e.setAttribute("region", Integer.toString(rule.getRegion()));
				// Reverse of the import mapping: the side and alignment integers index the name
				// lists.
				e.setAttribute("side", (String)SideOptions.SIDENAMES.get(rule.getSide()));
				e.setAttribute("alignment", (String)AlignmentOptions.ALIGNMENTNAMES.get(rule.getAlignment()));
				el.appendChild(e);
			}
		}
	}

	private static void exportLayout(int layout, Element el)
	{
		el.setAttribute("name", (String)Layout.LAYOUTNAMES.get(layout));
	}
	
	private static void exportRows(int rows, Element el)
	{
		el.setAttribute("rows", Integer.toString(rows));
	}
	
	private static void exportCols(int cols, Element el)
	{
		el.setAttribute("cols", Integer.toString(cols));
	}

	/**
	 * Returns a "layout" element that is created by doc but not yet attached; the caller appends
	 * it, and VisualStyle.export adds an association attribute to it.
	 */
	public Element export(Document doc)
	{
		Element layoutNode = doc.createElement("layout");
		
		exportLayout(_layout, layoutNode);
		exportRows(_rows, layoutNode);
		exportCols(_cols, layoutNode);
		exportPlacementRules(doc, layoutNode, _placementRules);
		
		return layoutNode;
	}
}
