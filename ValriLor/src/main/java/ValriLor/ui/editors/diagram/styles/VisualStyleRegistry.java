/*
 * Resolves which visual style and which visualizations apply to Acme families, types and elements,
 * falling back to a built-in default style. A family's style is stored on, and read from, the
 * ASVisualStyle held by ASModel.current(), so every lookup depends on the current model. Element
 * lookups walk an element's declared types, then each type's supertypes depth first, and end with
 * the default visualization for the element's kind: component, connector, port or role. System
 * visualizations are found by the family's type name and fall back to the default system
 * visualization.
 */
package ValriLor.ui.editors.diagram.styles;

import ValriLor.core.ASModel;
import ValriLor.core.resource.ASVisualStyle;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;

import java.util.Hashtable;
import java.util.Map;

public class VisualStyleRegistry
{
    /**
     * Filled in the static block below with the five DEFAULT_ constants, keyed by the fully
     * qualified Acme class names that the fallback code later uses as lookup keys.
     */
    private static VisualStyle _defaultVisualStyle = new VisualStyle();
    
    public final static ComponentVisualization DEFAULT_COMPONENT_VISUALIZATION =
        new ComponentVisualization(1);
    public final static ConnectorVisualization DEFAULT_CONNECTOR_VISUALIZATION =
        new ConnectorVisualization(2);
    public final static PortVisualization DEFAULT_PORT_VISUALIZATION =
        new PortVisualization(3);
    public final static RoleVisualization DEFAULT_ROLE_VISUALIZATION =
        new RoleVisualization(4);
    public final static SystemVisualization DEFAULT_SYSTEM_VISUALIZATION =
    	new SystemVisualization();
    
    /**
     * Runs after the constants above are assigned, because static initializers run in textual
     * order.
     */
    static
    {
        _defaultVisualStyle.add(AcmeComponentType.class.getName(),DEFAULT_COMPONENT_VISUALIZATION);
        _defaultVisualStyle.add(AcmeConnectorType.class.getName(),DEFAULT_CONNECTOR_VISUALIZATION);
        _defaultVisualStyle.add(AcmePortType.class.getName(),DEFAULT_PORT_VISUALIZATION);
        _defaultVisualStyle.add(AcmeRoleType.class.getName(),DEFAULT_ROLE_VISUALIZATION);
        _defaultVisualStyle.addSysVis(AcmeFamily.class.getName(),DEFAULT_SYSTEM_VISUALIZATION);
    }
 	
    private static Map _styles = new Hashtable();

	public static void addStyle(AcmeFamily fam, VisualStyle style)
	{
        // Does nothing when the current model has no ASVisualStyle for the family.
        ASVisualStyle asVStyle = ASModel.current().getASVisualStyle(fam);
        if (asVStyle != null)
        {
            asVStyle.setVisualStyle(style);
        }
	}
    
    public static void removeStyle(AcmeFamily fam)
    {
        ASVisualStyle asVStyle = ASModel.current().getASVisualStyle(fam);
        if (asVStyle != null)
        {
            asVStyle.setVisualStyle(null);
        }
    }
	
	public static VisualStyle getVisualStyle(AcmeFamily fam)
	{
	    // When the model holds no style for the family, the shared default style is returned, so
	    // callers always get a non-null VisualStyle.
	    Object style = ASModel.current().getVisualStyle(fam);
        
        if (style != null)
        {
            return (VisualStyle)style;
        }
        else
        {
            return _defaultVisualStyle;
        }
	}
    
    public static boolean hasVisualStyle(AcmeFamily fam)
    {
        Object style = ASModel.current().getVisualStyle(fam);
        if (style != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	public static ElementVisualization getVisualization(AcmeElement el)
	{
	    AcmeEnumeration types = el.getDeclaredTypes();
	    ElementVisualization vis = null;
	    
	    // Declared types are tried in enumeration order, and the first non-null visualization ends
	    // the loop.
	    while (types.moreItems() && (vis == null))
	    {
	        AcmeElementType type = (AcmeElementType)types.getNextItem();
	        vis = getVisualization(type);
	    }
	    
        // Reached when the element has no declared types or none of them resolves; for example, a
        // component with no declared type gets the default component visualization, while other
        // kinds of element fall through and get null.
        if (vis == null)
        {
            if (el instanceof AcmeComponent)
            {
				return _defaultVisualStyle.getVisualization(AcmeComponentType.class.getName());
            }
            else if (el instanceof AcmeConnector)
            {
            	return _defaultVisualStyle.getVisualization(AcmeConnectorType.class.getName());
            }
            else if (el instanceof AcmePort)
            {
            	return _defaultVisualStyle.getVisualization(AcmePortType.class.getName());
            }
            else if (el instanceof AcmeRole)
            {
            	return _defaultVisualStyle.getVisualization(AcmeRoleType.class.getName());
            }
        }
        
	    return vis;
	}
	
	public static SystemVisualization getSysVis(AcmeElement el)
	{
		// The cast selects the private type overload at compile time; other elements try their
		// declared types in order and stop at the first result.
		if (el instanceof AcmeElementType)
			return getSysVis((AcmeElementType)el);
		else
		{
		    AcmeEnumeration types = el.getDeclaredTypes();
		    SystemVisualization vis = null;
		    
		    while (types.moreItems() && (vis == null))
		    {
		        AcmeElementType type = (AcmeElementType)types.getNextItem();
		        vis = getSysVis(type);
		    }
	    
			return vis;
		}
	}

    public static ElementVisualization getVisualization(AcmeElementType type)
    {
        ElementVisualization vis = null;
        // Only types that are also AcmeElements are resolved; any other type yields null.
        if (type instanceof AcmeElement)
        {
            AcmeElement element = (AcmeElement)type;
            AcmeFamily fam = null;
            // A family is its own owner; any other type is taken to have its family as parent, and
            // the cast throws ClassCastException when it does not.
            if (element instanceof AcmeFamily)
                fam = (AcmeFamily)element;
            else
                fam = (AcmeFamily)element.getParent();
            VisualStyle style = getVisualStyle(fam);
            
            vis = recurseGetVisualization(style,type);
        }

        return vis;
    }
	
	private static SystemVisualization getSysVis(AcmeElementType type)
	{
		SystemVisualization vis = null;
		if (type instanceof AcmeElement)
		{
			AcmeElement element = (AcmeElement)type;
			AcmeFamily fam = null;
			if (element instanceof AcmeFamily)
				fam = (AcmeFamily)element;
			else
				fam = (AcmeFamily)element.getParent();
			
			VisualStyle style = getVisualStyle(fam);
            
            // Keyed by the family's type name, matching the key used by addSysVis(AcmeFamily,
            // ...).
            vis = style.getSysVis(fam);
            
            if (vis == null)
            {
            	vis = _defaultVisualStyle.getSysVis(AcmeFamily.class.getName());
            }
		}
		
		return vis;
	}
    
    public static boolean hasVisualStyle(AcmeElementType type)
    {
        // Always takes the parent as the family, with no separate case for a type that is itself a
        // family.
        AcmeElement element = (AcmeElement)type;
        AcmeFamily fam = (AcmeFamily)element.getParent();
        return hasVisualStyle(fam);
    }
    
    private static ElementVisualization recurseGetVisualization(VisualStyle style, AcmeElementType type)
    {
        // A visualization registered directly under the type's name wins; otherwise the supertypes
        // are searched depth first.
        ElementVisualization vis = style.getVisualization(type);
        if (vis == null)
        {
            AcmeEnumeration superTypes = type.getSuperTypes().enumerate();
            boolean foundVis = false;
            // The loop stops at the first supertype whose recursive lookup is non-null, and that
            // lookup applies the default fallback as well. For example, if T has supertypes A then
            // B, both component types without entries, A yields the default component
            // visualization and B is never searched.
            while (superTypes.moreItems() && !foundVis)
            {
                AcmeElementType et = (AcmeElementType)superTypes.getNextItem();
                vis = recurseGetVisualization(style,et);
                if (vis != null)
                    foundVis = true;
            }
        }
        
        // Default chosen by kind; a type of none of the four kinds returns null.
        if (vis == null)
        {
            if (type instanceof AcmeComponentType)
            {
				vis = _defaultVisualStyle.getVisualization(AcmeComponentType.class.getName());
            }
            else if (type instanceof AcmeConnectorType)
            {
            	vis = _defaultVisualStyle.getVisualization(AcmeConnectorType.class.getName());
            }
            else if (type instanceof AcmePortType)
            {
            	vis = _defaultVisualStyle.getVisualization(AcmePortType.class.getName());
            }
            else if (type instanceof AcmeRoleType)
            {
            	vis = _defaultVisualStyle.getVisualization(AcmeRoleType.class.getName());
            }
        }
        
        return vis;
    }
}
