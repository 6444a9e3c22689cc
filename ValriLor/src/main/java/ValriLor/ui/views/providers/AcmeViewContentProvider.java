/*
 * Supplies the tree contents for views of an Acme model. getChildren builds, per element kind, an
 * array sized to the sum of the model enumerations it will copy. getParent maps a node back
 * through its element parent or property scope, and hasChildren decides whether a node can be
 * expanded. getElements delegates to getChildren, so the viewer's input is expanded like any other
 * node. Boolean flags, changed only through the setters, choose which element kinds and properties
 * getChildren includes; hasChildren consults fewer of them.
 */
package ValriLor.ui.views.providers;

import ValriLor.ui.views.parts.PropertyFilter;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeProperty;
import peltaZa.representations.AcmeRepresentation;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider for the model views. Children are listed in this order:
 * - AcmeDesign: types, families, systems
 * - AcmeFamily: types, components, connectors, representations, design analyses
 * - AcmeSystem: components, connectors, representations
 * - AcmeComponent: ports, representations
 * - AcmeConnector: roles, representations
 * - AcmeRepresentation: its system
 * Properties follow the other children when they are shown.
 */

public class AcmeViewContentProvider 
		implements IStructuredContentProvider, ITreeContentProvider
{
	/**
	 * No per-input state is kept; every call queries the model afresh.
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}
	
	/** Disposes of the provider*/
	
	public void dispose() {
	}

	/** Returns the elements in a tree viewer */
	
	public Object[] getElements(Object parent) {
		return getChildren(parent);
	}
	
	/** Returns the parent element in the view */
	
	public Object getParent(Object child) {
		Object parent = null;
		if (child instanceof AcmeElement) {
			AcmeElement el = (AcmeElement)child;
			parent = el.getParent();
		} else if (child instanceof AcmeProperty) {
			AcmeProperty prop = (AcmeProperty)child;
			parent = prop.getScope();
		}
		// Any object that is neither an element nor a property gets null.
		return parent;
	}
	
	/** Returns the children of the element to be shown in the view */
	
	public Object[] getChildren(Object parent) {
		AcmeEnumeration e1, e2, e3, e4, e5, e6, e7, e8, e9, e10;
		// Every enumeration starts as EMPTY, so a kind that a branch skips adds 0 to the size sum
		// and nothing to the copy loops.
		e1 = e2 = e3 = e4 = e5 = e6 = e7 = e8 = e9 = e10 = AcmeEnumeration.EMPTY;
		Object[] children;	
		// A single write index is shared by every copy loop in the branches and by the property
		// loop at the end.
		int i = 0;
		
		// Properties are gathered here, before the element kinds, but are only copied after the
		// branch below has filled its slots.
		if ((parent instanceof AcmeElement) && showProperties) {
			AcmeElement el = (AcmeElement)parent;
			e1 = el.getProperties();
			if (!showHiddenProperties) {
				// Unless hidden properties are requested, the list is narrowed with a
				// PropertyFilter built from the "vis-" prefix.
				e1 = e1.castToAcmeSetVector().enumerate(new PropertyFilter(new String[]{"vis-"}, true, false));
			}
		}
					
		if (parent instanceof AcmeDesign) {
			AcmeDesign design = (AcmeDesign)parent;
			if (!showInstancesOnly) {
				e2 = design.getTypes();
				e3 = design.getFamilies();
			}
			e4 = design.getSystems();
			// The property count e1 is added in every branch so the array already has room for the
			// properties appended at the end.
			int numChildren = e1.getSize() + e2.getSize() + e3.getSize() + e4.getSize();
			children = new Object[numChildren];
			
			while (e2.moreItems()) children[i++] = e2.getNextItem();
			while (e3.moreItems()) children[i++] = e3.getNextItem();
			while (e4.moreItems()) children[i++] = e4.getNextItem();
			
		} else if (parent instanceof AcmeFamily) {
			AcmeFamily family = (AcmeFamily)parent;
			e2 = e5 = e6 = e7 = AcmeEnumeration.EMPTY;
			if (!showInstancesOnly) {
				e2 = family.getTypes();
			}
			if (!hideComponents) {
				e5 = family.getComponents();
			}
			if (!hideConnectors) {
				e6 = family.getConnectors();
			}
			if (!hideRepresentations) {
				e7 = family.getRepresentations();
			}
			if (!hideAnalyses) {
				e8 = family.getDesignAnalyses();
			}
			
			// For example, a family with 1 type, 2 components, 0 connectors, 0 representations, 1
			// analysis and no properties gets length 4: slot 0 type, slots 1–2 components, slot 3
			// analysis.
			int numChildren = e1.getSize() + e2.getSize() + e5.getSize() +
					e6.getSize() + e7.getSize() + e8.getSize();
			children = new Object[numChildren];
			
			while (e2.moreItems()) children[i++] = e2.getNextItem();
			while (e5.moreItems()) children[i++] = e5.getNextItem();
			while (e6.moreItems()) children[i++] = e6.getNextItem();
			while (e7.moreItems()) children[i++] = e7.getNextItem();
			while (e8.moreItems()) children[i++] = e8.getNextItem();
			
		} else if (parent instanceof AcmeSystem) {
			AcmeSystem system = (AcmeSystem)parent;
			if (!hideComponents) {
				e2 = system.getComponents();
			}
			if (!hideConnectors) {
				e3 = system.getConnectors();
			}
			if (!hideRepresentations) {
				e4 = system.getRepresentations();
			}
			// For example, 2 components, 1 connector, no representations and 3 properties give
			// length 6: slots 0–1 components, slot 2 connector, slots 3–5 properties.
			int numChildren = e1.getSize() + e2.getSize() + e3.getSize() + e4.getSize();
			children = new Object[numChildren];

			while (e2.moreItems()) children[i++] = e2.getNextItem();
			while (e3.moreItems()) children[i++] = e3.getNextItem();
			while (e4.moreItems()) children[i++] = e4.getNextItem();

		} else if (parent instanceof AcmeComponent) {
			AcmeComponent comp = (AcmeComponent)parent;
			if (!hidePorts) {
				e2 = comp.getPorts();
			}
			if (!hideRepresentations) {
				e3 = comp.getRepresentations();
			}
			int numChildren = e2.getSize() + e1.getSize() + e3.getSize();
			children = new Object[numChildren];
			while (e2.moreItems()) children[i++] = e2.getNextItem();
			while (e3.moreItems()) children[i++] = e3.getNextItem();
			
		} else if (parent instanceof AcmeConnector) {
			AcmeConnector conn = (AcmeConnector)parent;
			if (!hideRoles) {
				e2 = conn.getRoles();
			}
			if (!hideRepresentations) {
				e3 = conn.getRepresentations();
			}
			int numChildren = e2.getSize() + e1.getSize() + e3.getSize();
			children = new Object[numChildren];
			while (e2.moreItems()) children[i++] = e2.getNextItem();
			while (e3.moreItems()) children[i++] = e3.getNextItem();

		} else if (parent instanceof AcmeRepresentation) {
			AcmeRepresentation rep = (AcmeRepresentation)parent;
			// One slot holds the representation's system, always at index 0, and the rest hold the
			// properties.
			children = new Object[1+e1.getSize()];
			children[i++] = rep.getSystem();
			
		} else {		
			// Any other object gets only the properties collected above, which is an empty array
			// when none were collected.
			children = new Object[e1.getSize()];
		}
		
		// When showProperties is false, e1 was never replaced, so this loop only runs once
		// properties were gathered.
		if (showProperties) {
			while (e1.moreItems()) children[i++] = e1.getNextItem();
		}
		
		return children;
	}
	
	/** Returns whether the element in the view has children */
	
	public boolean hasChildren(Object parent) {
		AcmeEnumeration e1 = new AcmeEnumeration();
		boolean children = false;
		boolean hasProps = false;
		
		if ((parent instanceof AcmeElement) && showProperties) {
			AcmeElement el = (AcmeElement)parent;
			e1 = el.getProperties();
			// hasProps is true when at least one property remains after the "vis-" filter.
			e1 = e1.castToAcmeSetVector().enumerate(new PropertyFilter(new String[]{"vis-"}, true, false));
			hasProps = e1.getSize() > 0;
		}

		// hidden element kinds are not checked here, except design analyses
		if (parent instanceof AcmeDesign) {
			AcmeDesign design = (AcmeDesign)parent;
			children = design.getTypes().getSize() > 0 || 
			design.getFamilies().getSize() > 0 ||
			design.getSystems().getSize() > 0 || hasProps;

		} else if (parent instanceof AcmeFamily) {
			AcmeFamily fam = (AcmeFamily)parent;
			children = fam.getTypes().getSize() > 0 ||
			fam.getComponents().getSize() > 0 ||
			fam.getConnectors().getSize() > 0 ||
			fam.getRepresentations().getSize() > 0 ||
			(!hideAnalyses && fam.getDesignAnalyses().getSize()>0) || hasProps;

		} else if (parent instanceof AcmeSystem) {
			AcmeSystem sys = (AcmeSystem)parent;
			children = sys.getComponents().getSize() > 0 ||
			sys.getConnectors().getSize() > 0  || 
			sys.getRepresentations().getSize() > 0 || hasProps;

		} else if (parent instanceof AcmeComponent) {
			AcmeComponent comp = (AcmeComponent)parent;
			children = comp.getPorts().getSize() > 0 ||
			comp.getRepresentations().getSize() > 0  || hasProps;

		} else if (parent instanceof AcmeConnector) {
			AcmeConnector conn = (AcmeConnector)parent;
			children = conn.getRoles().getSize() > 0 ||
			conn.getRepresentations().getSize() > 0 || hasProps;

		} else if (parent instanceof AcmeRepresentation) {
			children = true;  // always, it shows its system

		} else if (showProperties && (parent instanceof AcmePort||parent instanceof AcmeRole)) {
			// Ports and roles can only expand to show properties. With showProperties off, or for
			// any object not matched above, the result stays false.
			children = hasProps;
		}
		return children;
	}

	// ===========================================================================
	// private fields
	private boolean showProperties = false;		// whether properties should be shown as well
	/**
	 * When true, design and family types, and design families, are left out of getChildren.
	 */
	private boolean showInstancesOnly = false;	// show instances only
	private boolean showHiddenProperties = false; // show properties that start with "vis-"
	/**
	 * Each hide flag removes one element kind from getChildren. Of these flags, only hideAnalyses
	 * is also consulted by hasChildren.
	 */
	private boolean hideRepresentations = false;
	private boolean hidePorts = false;
	private boolean hideComponents = false;
	private boolean hideConnectors = false;
	private boolean hideRoles = false;
	private boolean hideAnalyses = false;
	private boolean showSupertypes = false;
	
	public boolean isHideAnalyses() {
		return hideAnalyses;
	}

	public boolean isHideComponents() {
		return hideComponents;
	}

	public boolean isHideConnectors() {
		return hideConnectors;
	}

	public boolean isHidePorts() {
		return hidePorts;
	}

	public boolean isHideRepresentations() {
		return hideRepresentations;
	}

	public boolean isHideRoles() {
		return hideRoles;
	}

	public boolean isShowHiddenProperties() {
		return showHiddenProperties;
	}

	public boolean isShowInstancesOnly() {
		return showInstancesOnly;
	}

	public boolean isShowProperties() {
		return showProperties;
	}

	public boolean isShowSupertypes() {
		return showSupertypes;
	}

	/**
	 * The setters only store the flag; the view shows the change on its next query of the
	 * provider.
	 */
	public void setHideAnalyses(boolean hide) {
		hideAnalyses = hide;
	}

	public void setHideComponents(boolean hide) {
		hideComponents = hide;
	}

	public void setHideConnectors(boolean hide) {
		hideConnectors = hide;
	}

	public void setHidePorts(boolean hide) {
		hidePorts = hide;
	}

	public void setHideRepresentations(boolean hide) {
		hideRepresentations = hide;
	}

	public void setHideRoles(boolean hide) {
		hideRoles = hide;
	}

	public void setShowHiddenProperties(boolean show) {
		showHiddenProperties = show;
	}

	public void setShowInstancesOnly(boolean show) {
		showInstancesOnly = show;
	}

	public void setShowProperties(boolean show) {
		showProperties = show;
	}

	public void setShowSupertypes(boolean show) {
		showSupertypes = show;
	}

}
