/*
 * Maps association names to ElementVisualization and SystemVisualization objects for one style and
 * relays changes in them to IVisualStyleListeners. Every add registers this object as a
 * property-change listener on the added visualization under the same key. propertyChange forwards
 * only events whose source is an ElementVisualization, through fireChangeVisualStyle. A dirty flag
 * is set by every add and cleared by setDirty(false), which importVisualStyle calls after loading
 * so that a style just read in starts clean.
 */
package ValriLor.ui.editors.diagram.styles;

import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VisualStyle implements PropertyChangeListener
{
	/**
	 * Keyed by association string; the overloads taking a type or family use its type name as the
	 * key.
	 */
	private Map _styles = new Hashtable();
	private Map _sysVisMap = new Hashtable();
    private boolean _isDirty = false;
    
    private List _listeners = new ArrayList();

	public void propertyChange(PropertyChangeEvent event)
	{
        if (event.getSource() instanceof ElementVisualization)
        {
            fireChangeVisualStyle((ElementVisualization)event.getSource());
        }

	    return;
	}

	public ElementVisualization getVisualization(String id)
	{
		return (ElementVisualization)_styles.get(id);
	}
    
    public ElementVisualization getVisualization(AcmeElementType type)
    {
        return (ElementVisualization)_styles.get(type.getTypeName());
    }

	public SystemVisualization getSysVis(String id)
	{
		return (SystemVisualization)_sysVisMap.get(id);
	}
	
	public SystemVisualization getSysVis(AcmeFamily type)
	{
	    return (SystemVisualization)_sysVisMap.get(type.getTypeName());
	}

	public void add(String id, ElementVisualization vis)
	{
		_isDirty = true;
		_styles.put(id,vis);
		vis.addPropertyChangeListener(id,this);
	}

	public void addSysVis(String id, SystemVisualization sv)
	{
		_isDirty = true;
		_sysVisMap.put(id,sv);
		sv.addPropertyChangeListener(id,this);
	}

	public void add(AcmeElementType type, ElementVisualization vis)
	{
		_isDirty = true;
        
        // Fetched before the put, because the registry resolves through the family's active style,
        // which may be this one; fetching after the put could return vis itself instead of the
        // visualization being replaced.
        ElementVisualization oldVis = VisualStyleRegistry.getVisualization(type);
		_styles.put(type.getTypeName(),vis);
        oldVis.resetVisualization();
		vis.addPropertyChangeListener(type.getTypeName(),this);
	}
	
	public void addSysVis(AcmeFamily family, SystemVisualization vis)
	{
		_isDirty = true;
		_sysVisMap.put(family.getTypeName(),vis);
		vis.addPropertyChangeListener(family.getTypeName(),this);
	}


    public Element export(Document doc)
    {
        Element styleNode = doc.createElement("visstyle");

        // Layouts are written before element visualizations; within each group the order follows
        // Hashtable iteration and is not fixed.
        for (Iterator i = _sysVisMap.keySet().iterator(); i.hasNext();)
        {
            String name = (String)i.next();
            SystemVisualization vis = (SystemVisualization)_sysVisMap.get(name);
            
            Element visNode = vis.export(doc);
            visNode.setAttribute("association",name);
            
            styleNode.appendChild(visNode);
        }    
        
        for (Iterator i = _styles.keySet().iterator(); i.hasNext();)
        {
           String name = (String)i.next();
           ElementVisualization vis = (ElementVisualization)_styles.get(name);
       
           Element visNode = vis.export(doc);
           visNode.setAttribute("association",name);
           
           // The first matching instanceof sets the type attribute; a visualization of none of
           // these four classes is written without one.
           if (vis instanceof PortVisualization)
               visNode.setAttribute("type","PORT");
           else if (vis instanceof RoleVisualization)
               visNode.setAttribute("type","ROLE");
           else if (vis instanceof ComponentVisualization)
               visNode.setAttribute("type","COMPONENT");
           else if (vis instanceof ConnectorVisualization)
               visNode.setAttribute("type","CONNECTOR");
               
           styleNode.appendChild(visNode);
        }
        
        return styleNode;
    }


	public static VisualStyle importVisualStyle(Element style)
	{
		VisualStyle vs = new VisualStyle();
		
		// Both tag searches cover all descendants of style, so nested elements with these tag
		// names are read as well.
		NodeList layoutNodes = style.getElementsByTagName("layout");
		for (int i=0; i < layoutNodes.getLength(); ++i)
		{
			Element layoutNode = (Element)layoutNodes.item(i);
			SystemVisualization sv = new SystemVisualization();
			sv.importVisualization(layoutNode);
			// An element without an association attribute is stored under the empty string, since
			// getAttribute returns "" for a missing attribute.
			vs.addSysVis(layoutNode.getAttribute("association"),sv);
		}
		    
        NodeList viss = style.getElementsByTagName("visualization");
		for (int i=0; i<viss.getLength(); ++i)
		{
    	    Element visNode = (Element)viss.item(i);
            ElementVisualization vis = ElementVisualization.importVisualization(visNode);
        	
        	vs.add(visNode.getAttribute("association"),vis);
		}
		
		// Clears the flag that the add calls above just set, along with each element
		// visualization's own flag.
		vs.setDirty(false);
		return vs;
	}
    
    /**
     * Dirty when this style's own flag is set or when any element visualization reports dirty;
     * system visualizations are not consulted.
     */
    public boolean isDirty()
    {
        boolean dirty = _isDirty;
        if (!dirty)
        {
            for (Iterator i = _styles.keySet().iterator(); i.hasNext();)
            {
                String name = (String)i.next();
                ElementVisualization vis = (ElementVisualization)_styles.get(name);
                if (vis.isDirty())
                {
                    dirty = true;
                    break;
                }
            }
        }
        return dirty;
    }
    
    public void setDirty(boolean dirty)
    {
        for (Iterator i = _styles.keySet().iterator(); i.hasNext();)
        {
            String name = (String)i.next();
            ElementVisualization vis = (ElementVisualization)_styles.get(name);
            vis.setDirty(dirty);
        }
        
        _isDirty = dirty;
    }
    
    public void addVisualStyleListener(IVisualStyleListener listener)
    {
        _listeners.add(listener);
    }
    
    public void removeVisualStyleListener(IVisualStyleListener listener)
    {
        _listeners.remove(listener);
    }
    
    protected void fireChangeVisualStyle(ElementVisualization vis)
    {
        // Listeners are called in registration order, each receiving this style and the changed
        // visualization.
        for (Iterator i = _listeners.iterator(); i.hasNext();)
        {
            IVisualStyleListener listener = (IVisualStyleListener)i.next();
            listener.changeVisualStyle(this,vis); 
        }
                
        return;
    }
}
