/*
 * Extends the generic element visualization with component port settings: whether port types are
 * restricted and to which types, whether port placement is forced and by which rules, and whether
 * the component resizes to fit its ports. Each setter stores its value and fires a "$VisChanged$"
 * change event, while the copy helpers only build a fresh list. copyInto pulls these settings from
 * another component visualization before delegating to the superclass. The import and export
 * methods map the settings to and from the child elements restrictPortType, forcePortPlacement and
 * resizeToFitPorts of a DOM element.
 */
package ValriLor.ui.editors.diagram.styles;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Specialization of ElementVisualization that also maintains information specific to
 * Components
 */
public class ComponentVisualization extends ElementVisualization {

    protected boolean _restrictPortTypes = false;
    protected LinkedList _allowedPortTypes = new LinkedList();
    protected boolean _forcePortPlacement = true;
    /**
     * Holds PlacementRule objects; export casts each entry to PlacementRule.
     */
    protected LinkedList _portPlacementRules = new LinkedList();
    protected boolean _resizeToFitPorts = true;
 
    public ComponentVisualization() {
    }

    public ComponentVisualization(int keyPropSet) {
        super(keyPropSet);
    }

    public boolean restrictPortTypes() {
        return _restrictPortTypes;
    }

    public boolean resizeToFitPorts() {
        return _resizeToFitPorts;
    }
    public LinkedList getAllowedPortTypes() {
        return _allowedPortTypes;
    }

    public boolean forcePortPlacement() {
        return _forcePortPlacement;
    }

    public LinkedList getPortPlacementRules() {
        return _portPlacementRules;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through here;
     * copyAllowedPortTypes builds a separate list instead.
     */
    public void setAllowedPortTypes(LinkedList allowedPortTypes) {
        _allowedPortTypes = allowedPortTypes;
        firePropertyChange("$VisChanged$", this);
    }

    /**
     * Builds a new list with the same elements, so the two objects no longer share a list; a null
     * argument leaves the current list untouched, and no change event is fired either way.
     */
    public void copyAllowedPortTypes(LinkedList allowedPortTypes) {
        if (allowedPortTypes == null)
            return;
        Iterator iter = allowedPortTypes.iterator();
        _allowedPortTypes = new LinkedList();
        while (iter.hasNext()) 
            _allowedPortTypes.add(iter.next());
    }

    public void setPortPlacementRules(LinkedList portPlacementRules) {
        _portPlacementRules = portPlacementRules;
        firePropertyChange("$VisChanged$", this);
    }

    public void copyPortPlacementRules(LinkedList portPlacementRules) {
        if (portPlacementRules == null)
            return;
        Iterator iter = portPlacementRules.iterator();
        _portPlacementRules = new LinkedList();
        while (iter.hasNext()) 
            _portPlacementRules.add(iter.next());
    }

    public void setRestrictPortTypes(boolean restrictPortTypes) {
        _restrictPortTypes = restrictPortTypes;
        firePropertyChange("$VisChanged$", this);
    }

    public void setResizeToFitPorts(boolean resizeToFitPorts) {
        _resizeToFitPorts = resizeToFitPorts;
        firePropertyChange("$VisChanged$", this);
    }

    public void setForcePortPlacement(boolean forcePortPlacement) {
        _forcePortPlacement = forcePortPlacement;
        firePropertyChange("$VisChanged$", this);
    }
 
    /**
     * Copy contents of parameter into this object
     */
    public void copyInto(ElementVisualization from) {
        _copying=true;
        // Only a ComponentVisualization source supplies port settings; a source of any other type
        // goes straight to the superclass copy.
        if (from instanceof ComponentVisualization) {
            setRestrictPortTypes(((ComponentVisualization)from).restrictPortTypes());
            setForcePortPlacement(((ComponentVisualization)from).forcePortPlacement());
            copyAllowedPortTypes(((ComponentVisualization)from).getAllowedPortTypes());
            copyPortPlacementRules(((ComponentVisualization)from).getPortPlacementRules());
            setResizeToFitPorts(((ComponentVisualization)from).resizeToFitPorts());
        }
        super.copyInto(from);

    }

    public void importTypeSpecificVisualization(Element visElement) {

        // Reads only the first matching element; when there is none, item(0) gives null and that
        // null is handed to the import helpers.
        Element restrictNode = (Element) visElement.getElementsByTagName("restrictPortType").item(0);
        setRestrictPortTypes(ElementVisualization.importOn(restrictNode));  // map restricted flag to RestrictPortTypes
        setAllowedPortTypes(ElementVisualization.importAllowedTypes(restrictNode));  

        Element ruleNode = (Element) visElement.getElementsByTagName("forcePortPlacement").item(0);
        setForcePortPlacement(ElementVisualization.importOn(ruleNode));
        // When ruleNode is null, importPortPlacementRules returns null, and that null replaces the
        // rule list.
        setPortPlacementRules(importPortPlacementRules(ruleNode));

        Element resizeNode = (Element) visElement.getElementsByTagName("resizeToFitPorts").item(0);
        setResizeToFitPorts(ElementVisualization.importOn(resizeNode));


    }

    public void exportTypeSpecificVisualization(Document doc, Element root) {

        // Writes the three settings as children whose "on" attribute holds "true" or "false";
        // these element names match the ones importTypeSpecificVisualization reads, so renaming
        // one side breaks the round trip.
        Element restrictNode = doc.createElement("restrictPortType");
        restrictNode.setAttribute("on", (restrictPortTypes()?"true":"false"));
        ElementVisualization.exportAllowedTypes(restrictNode, getAllowedPortTypes());

        Element ruleNode = doc.createElement("forcePortPlacement");
        ruleNode.setAttribute("on", (forcePortPlacement()?"true":"false"));
        exportPortPlacementRules(doc, ruleNode, getPortPlacementRules());

        Element resizeNode = doc.createElement("resizeToFitPorts");
        resizeNode.setAttribute("on", resizeToFitPorts() ? "true" : "false");

        root.appendChild(restrictNode);
        root.appendChild(ruleNode);
        root.appendChild(resizeNode);
    }



    /**
     * create a list of PlacementRules
     */
    static LinkedList importPortPlacementRules(Element el) {
        LinkedList result = null;
        if (el != null) {
            // getElementsByTagName searches all descendants, not only direct children.
            NodeList elements = el.getElementsByTagName("portPlacementRule");  // these describe PlacementRule objects
            result = new LinkedList();
            for (int i=0; i<elements.getLength(); i++) {
                Element e = (Element) elements.item(i);
                PlacementRule rule = new PlacementRule();
                rule._type = e.getAttribute("portType");
                // Converts the side and alignment names back to codes through the reverse tables;
                // for example, alignment "Top" becomes AlignmentOptions.TOP, which is 3.
                rule._side = ((Integer)SideOptions.SIDES.get(e.getAttribute("side"))).intValue();
                rule._alignment = ((Integer)AlignmentOptions.ALIGNMENTS.get(e.getAttribute("alignment"))).intValue();
                result.add(rule);
            }
        }
        return result;
    }


    static void exportPortPlacementRules(Document doc,Element el, LinkedList rules) {
        // With a null list nothing is appended, so the forcePortPlacement element stays without
        // rule children.
        if (rules == null) 
            return;

        Iterator iter = rules.iterator();
        while (iter.hasNext()) {
            PlacementRule rule = (PlacementRule)iter.next();
            Element e = doc.createElement("portPlacementRule");
            e.setAttribute("portType", rule._type);
            // Codes index the name lists directly; for example, alignment 3 gives
            // ALIGNMENTNAMES.get(3) = "Top", the same text the import looks up.
            e.setAttribute("side", (String)SideOptions.SIDENAMES.get(rule._side));
            e.setAttribute("alignment", (String)AlignmentOptions.ALIGNMENTNAMES.get(rule._alignment));
            el.appendChild(e);
        } 

    }


}
