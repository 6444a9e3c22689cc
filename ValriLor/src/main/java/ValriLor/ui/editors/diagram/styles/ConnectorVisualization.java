/*
 * Extends the generic element visualization with connector role settings: whether role types are
 * restricted and to which types, a list of route rules per role type, and how many roles a new
 * connector gets (two unless set otherwise). The setters for the restriction and the lists fire a
 * "$VisChanged$" event, whereas setDefaultRoleCount and the copy helpers only store. Import and
 * export map the settings to and from the child elements restrictPortType, forceRoleRoute and
 * defaultRoleCount, and use the nested RoleRouteOptions tables to translate route codes to names.
 */
package ValriLor.ui.editors.diagram.styles;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Specialization of ElementVisualization that also maintains information specific
 * to connectors
 */
public class ConnectorVisualization extends ElementVisualization {

    protected boolean _restrictRoleTypes = false;
    protected LinkedList _allowedRoleTypes = new LinkedList();
    /**
     * Holds RoleRouteRule objects, each pairing a role type with a route code.
     */
    protected LinkedList _roleRouteRules = new LinkedList();
    protected int _defaultRoleCount = 2;

    public ConnectorVisualization() {}

    public ConnectorVisualization(int keyPropSet) {
        super(keyPropSet);
    }

    public LinkedList getRoleRouteRules() {
        return _roleRouteRules;
    }

    public int getDefaultRoleCount() {
        return _defaultRoleCount;
    }

    /**
     * Unlike the other setters, this one fires no change event.
     */
    public void setDefaultRoleCount(int count) {
        _defaultRoleCount = count;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setAllowedRoleTypes(LinkedList allowedRoleTypes) {
        _allowedRoleTypes = allowedRoleTypes;
        firePropertyChange("$VisChanged$", this);

    }

    public void setRestrictRoleTypes(boolean restrictRoleTypes) {
        _restrictRoleTypes = restrictRoleTypes;
        firePropertyChange("$VisChanged$", this);
    }

    public void copyAllowedRoleTypes(LinkedList allowedPortTypes) {
        if (allowedPortTypes == null)
            return;
        Iterator iter = allowedPortTypes.iterator();
        _allowedRoleTypes = new LinkedList();
        while (iter.hasNext())
            _allowedRoleTypes.add(iter.next());
    }


    public void setRoleRouteRules(LinkedList roleRouteRules) {
        _roleRouteRules = roleRouteRules;
        firePropertyChange("$VisChanged$", this);
    }

    /**
     * Copies the elements into a new list so the source and this object do not share rules; null
     * leaves the current rules in place.
     */
    public void copyRoleRouteRules(LinkedList rolePlacementRules) {
        if (rolePlacementRules == null)
            return;
        Iterator iter = rolePlacementRules.iterator();
        _roleRouteRules = new LinkedList();
        while(iter.hasNext()) 
            _roleRouteRules.add(iter.next());
    }
 
    /**
     * Copy contents of parameter into this object
     */
    public void copyInto(ElementVisualization from) {
        _copying=true;
        if (from instanceof ConnectorVisualization) {
            copyRoleRouteRules(((ConnectorVisualization)from).getRoleRouteRules());
            setRestrictRoleTypes(((ConnectorVisualization)from).restrictRoleTypes());
            copyAllowedRoleTypes(((ConnectorVisualization)from).getAllowedRoleTypes());
            // Assigned to the field directly, so the role count raises no event here either.
            _defaultRoleCount = ((ConnectorVisualization)from).getDefaultRoleCount();
        }
        super.copyInto(from);
    }

    public void importTypeSpecificVisualization(Element visElement) {

        // The restriction is read from a restrictPortType element, the same name the component
        // class uses, and export writes that name back.
        Element restrictNode = (Element) visElement.getElementsByTagName("restrictPortType").item(0);
        setRestrictRoleTypes(ElementVisualization.importOn(restrictNode));
        setAllowedRoleTypes(ElementVisualization.importAllowedTypes(restrictNode));

        Element ruleNode = (Element) visElement.getElementsByTagName("forceRoleRoute").item(0);
        setRoleRouteRules(importRoleRouteRules(ruleNode));
             
        Element numberNode = (Element) visElement.getElementsByTagName("defaultRoleCount").item(0);
        // A missing element or a value that fails to parse gives -1, so the current count stays;
        // value="3" sets 3, while value="x" keeps the previous count, such as the default 2.
        int count = importDefaultRoleCount(numberNode);
        if (count >= 0) {
            setDefaultRoleCount(count);
        } 

    }

    /**
     * Returns the parsed "value" attribute, or -1 when the element is null or Integer.parseInt
     * throws; the catch swallows the error, so a bad value is treated like an absent one.
     */
    static int importDefaultRoleCount(Element el) {
        String value = null;
        int count = -1;
        if (el != null) {
            if ( (value = el.getAttribute("value")) != null) {
                try {
                    count = Integer.parseInt(value);
                } catch (Exception e) {
                    ;
                }
            }
        }
        return count;
    }

    public void exportTypeSpecificVisualization(Document doc, Element root) {

        Element restrictNode = doc.createElement("restrictPortType");
        restrictNode.setAttribute("on", (restrictRoleTypes()?"true":"false"));
        ElementVisualization.exportAllowedTypes(restrictNode, getAllowedRoleTypes());

        // Unlike the component's forcePortPlacement, this element carries no "on" attribute; only
        // the rule children are written.
        Element ruleNode = doc.createElement("forceRoleRoute");
        exportRoleRouteRules(doc, ruleNode, getRoleRouteRules());

        Element roleCountNode = doc.createElement("defaultRoleCount");
        roleCountNode.setAttribute("value",Integer.toString(_defaultRoleCount));

        root.appendChild(restrictNode);
        root.appendChild(ruleNode);
        root.appendChild(roleCountNode);
    }

    public LinkedList getAllowedRoleTypes() {
        return _allowedRoleTypes;
    }

    public boolean restrictRoleTypes() {
        return _restrictRoleTypes;
    }

    static LinkedList importRoleRouteRules(Element el) {
        LinkedList result = null;
        if (el != null) {
            NodeList elements = el.getElementsByTagName("roleRouteRule");  // these describe RoleRouteRule objects
            result = new LinkedList();
            for (int i=0; i<elements.getLength(); i++) {
                Element e = (Element) elements.item(i);
                RoleRouteRule rule = new RoleRouteRule();
                rule._roleType = e.getAttribute("roleType");
                Integer route = null;
                // A rule whose route name is not a key in ROUTES is dropped rather than added with
                // a default route; for example, route="Diagonal" skips that role type.
                if ((route = (Integer)RoleRouteOptions.ROUTES.get(e.getAttribute("route")))!=null) {
                    rule._roleRoute = route.intValue();
                    result.add(rule);
                }
            }
        }
        return result;
    }


    static void exportRoleRouteRules(Document doc,Element el, LinkedList rules) {
        if (rules == null)
            return;

        Iterator iter = rules.iterator();
        while (iter.hasNext()) {
            RoleRouteRule rule = (RoleRouteRule)iter.next();
            Element e = doc.createElement("roleRouteRule");
            e.setAttribute("roleType", rule._roleType);
            // The route code indexes ROUTENAMES; for example, 3 gives "Elbow", which the import
            // maps back through ROUTES.
            e.setAttribute("route", (String)RoleRouteOptions.ROUTENAMES.get(rule._roleRoute));
            el.appendChild(e);
        }

    }



    /**
     * Route codes and their names; ROUTENAMES is indexed by code because the names are added in
     * code order 0 to 3, and ROUTES is the reverse map used on import. LABELS holds the same texts
     * in the same order.
     */
    public static class RoleRouteOptions {
        public static final int STRAIGHT = 0;
        public static final int HBUS = 1;
        public static final int VBUS = 2;
        public static final int ELBOW = 3;
        public static final String[] LABELS = {"Straight","Horizontal Bus","Vertical Bus","Elbow"};
        static public final List ROUTENAMES = new ArrayList();
        static public final Hashtable ROUTES = new Hashtable();  // maps role route name to integer

        static {
            ROUTENAMES.add(STRAIGHT, "Straight");
            ROUTENAMES.add(HBUS, "Horizontal Bus");
            ROUTENAMES.add(VBUS, "Vertical Bus");
            ROUTENAMES.add(ELBOW, "Elbow");

            ROUTES.put("Straight", new Integer(STRAIGHT));
            ROUTES.put("Horizontal Bus", new Integer(HBUS));
            ROUTES.put("Vertical Bus", new Integer(VBUS));
            ROUTES.put("Elbow", new Integer(ELBOW));
        }

    }


    public static class RoleRouteRule {
        public String _roleType = null;
        public int _roleRoute = RoleRouteOptions.STRAIGHT;

        /**
         * Two rules are equal when their role types match, whatever their routes, so list searches
         * that use equals find a rule for a role type even if its route differs.
         */
        public boolean equals(Object obj) {
            if (obj instanceof RoleRouteRule) {
                if (((RoleRouteRule)obj)._roleType.equals(_roleType))
                    return true;
            }
            return false;
        }

    }

}
