/*
 * Provides an isBinding predicate for design-rule evaluation. Both expression arguments are
 * evaluated to elements and must be ports. The result says whether the first port's component, in
 * its first representation, binds the first port as outer to the second port as inner. Evaluation
 * and cast failures are rethrown as DesignRuleEvalException naming which argument failed, and
 * non-port arguments raise the same exception type.
 */
package peltaZa.tools.junli;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.ExpressionNode;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeBindingsMap;
import peltaZa.representations.AcmeRepresentation;

public class ExtendedPredicates{
	public ExtendedPredicates() {}
	public static boolean isBinding(ExpressionNode	elementNode1, ExpressionNode elementNode2)
	throws DesignRuleEvalException {
		AcmeElement element1=null;
		AcmeElement element2=null;
		try {
			element1 = elementNode1.evaluateAsElement();
		}
		catch(ClassCastException e) {
			throw new DesignRuleEvalException(
				"Unable to cast the Element 1 Argument passed "+
				"to isBinding(.) External Analysis");
		}
		catch(DesignRuleEvalException e) {
			throw new DesignRuleEvalException(
				"Unable to evaluate the Element 1 Argument passed "+
				"to isBinding(.) Extenal Analysis");
		}
		try {
			element2 = elementNode2.evaluateAsElement();
		}
		catch(ClassCastException e) {
			throw new DesignRuleEvalException(
				"Unable to cast the Element 2 Argument passed "+
				"to isBinding(.) External Analysis");
		}
		catch(DesignRuleEvalException e) {
			throw new DesignRuleEvalException(
				"Unalbe to evaluate the Element 2 Argument passed "+
				"to isBinding(.) Extenal Analysis");
		}
	
		boolean result = false;
		// both elements must be ports.
		if(element1 instanceof AcmePort && element2 instanceof AcmePort) {
			AcmePort port1 = (AcmePort) element1;
			AcmePort port2 = (AcmePort) element2;
			// Assumes port1 belongs to a component, and only that component's representations are
			// searched, never those of port2's owner.
			AcmeComponent component = (AcmeComponent) port1.getParent();
			AcmeEnumeration reps = component.getRepresentations();
			// Only the first representation of the component is searched, and it must
			// use a bindings map. A component without representations yields false.
			if(!reps.moreItems()) {
				return result;
			}
			AcmeRepresentation representation = (AcmeRepresentation) reps.getNextItem();
			// The abstraction map is cast to a bindings map, so a representation using another
			// kind of map fails with ClassCastException.
			AcmeEnumeration bindings = ((AcmeBindingsMap)representation.getAbstractionMap()).getBindings();
			while(bindings.moreItems()) {
				AcmeBinding aBinding = (AcmeBinding) bindings.getNextItem();
				AcmePort outerPort = (AcmePort) aBinding.getOuter();
				AcmePort innerPort = (AcmePort) aBinding.getInner();
				// Direction matters: a binding with port1 outer and port2 inner matches, but
				// swapping the two arguments yields false for that same binding.
				if(outerPort.equals(port1) && innerPort.equals(port2)) {
					result = true;
					break;
				}
			}
			return result;
		}
		else {
			throw new DesignRuleEvalException(
				"Arguments passed in do not have required types in "+
				"isBinding(.) External Analysis");		
		}
	}
}
