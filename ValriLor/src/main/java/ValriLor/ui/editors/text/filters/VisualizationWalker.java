/*
 * Removes from a visited element the properties whose names start with vis-, checking them one by
 * one through the element's property enumeration.
 */
package ValriLor.ui.editors.text.filters;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmeProperty;
import peltaZa.tools.WalkerElementOperation;

/**
 * Remove all vis- properties
 */
public class VisualizationWalker implements WalkerElementOperation {

	/**
	 * remove all vis- properties
	 */
	public void doElementOp(AcmeElement elt) {
		AcmeEnumeration properties = elt.getProperties();
		while (properties.moreItems()) {
  			AcmeProperty prop = (AcmeProperty)properties.getNextItem();
  			String name = prop.getName();
  			// The prefix match is case-sensitive, so a name such as Vis-color is kept.
  			if (name.startsWith("vis-")){
  				elt.removeProperty(prop);
  			}
		}
	}
}
