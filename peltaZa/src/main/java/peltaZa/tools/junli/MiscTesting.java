/*
 * Holds two static predicates for design-rule external analysis, each first evaluating its
 * expression argument to an element and rethrowing evaluation or cast failures as
 * DesignRuleEvalException. isSafety takes a system and checks how many of its components declare a
 * type named SafetyVariant. ARC_inputs takes a component and gathers its ports whose declared
 * types are subtypes of MSInputPort, returning them as a typed transient set.
 */
package peltaZa.tools.junli;

import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.ExpressionNode;
import peltaZa.designRules.SetExpressionNode;
import peltaZa.designRules.TransientSet;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.SetType;
import peltaZa.typeManagement.AcmeTypeManager;

public class MiscTesting{
	public static boolean isSafety( ExpressionNode ElementNode)
	throws DesignRuleEvalException {
		AcmeElement element = null;
		try {
			element = ElementNode.evaluateAsElement();	
		}
		catch(ClassCastException e) {
			throw new DesignRuleEvalException("unable to cast the element argument"+
													"passed to isSafety(.) external analysis");	
		}
		catch(DesignRuleEvalException e) {
			throw new DesignRuleEvalException("unable to evalue the element argument"+
													"passed to isSafety(.) external analyss");	
		}
		// Any element that is not a system, such as a component, is rejected with an exception
		// rather than treated as false.
		if(!(element instanceof AcmeSystem)) {
			throw new DesignRuleEvalException("unable to evaluate the element argument"+
													" as AcmeSystem in isSafety(.) external"+
														" analysis");	
		}

		AcmeSystem sys = (AcmeSystem) element;
		// get each of the components.
		AcmeEnumeration candidateComps = new AcmeEnumeration();
		AcmeEnumeration components = sys.getComponents();
		while(components.moreItems()) {
			AcmeComponent comp = (AcmeComponent) components.getNextItem();
			// now get each type and check its name
			AcmeEnumeration declTypes = comp.getDeclaredTypes();
			while(declTypes.moreItems()) {
				AcmeComponentType aType = (AcmeComponentType) declTypes.getNextItem();
				// Only the type's own name is compared, ignoring case, so a declared subtype of
				// SafetyVariant with a different name is not counted.
				if(aType.getTypeName().equalsIgnoreCase("SafetyVariant")) {
					candidateComps.insertItem(comp); 		// there can be only one
					// Stops after the first match so a component declaring several matching types
					// is counted once.
					break;
				}
			}
		}
		// Exactly one candidate is required: zero matching components or two matching components
		// both give false.
		if(candidateComps.getSize()==1) {
			return true;
		}
		else {
			return false;
		}
	}

	public static SetExpressionNode ARC_inputs(ExpressionNode ElementNode)
	throws DesignRuleEvalException {
		AcmeElement element = null;
		try {
			element = ElementNode.evaluateAsElement();	
		}
		catch(ClassCastException e) {
			throw new DesignRuleEvalException("unable to cast the element argument"+
													"passed to ARC_inputs(.) external analysis");	
		}
		catch(DesignRuleEvalException e) {
			throw new DesignRuleEvalException("unable to evalue the element argument"+
													"passed to ARC_inputs(.) external analyss");	
		}
		if(!(element instanceof AcmeComponent)) {
			throw new DesignRuleEvalException("unable to evaluate the element argument"+
													" as AcmeComponent in isSafety(.) external"+
														" analysis");	
		}


		AcmeComponent comp = (AcmeComponent) element;
		AcmeEnumeration ports = comp.getPorts();
		AcmeEnumeration result = new AcmeEnumeration();
		// get the parent of the component
		AcmeSystem sys = (AcmeSystem) comp.getParent();
		Object foundObj = sys.lookupName("MSInputPort",true);
		AcmePortType MSInputPortType = (AcmePortType) foundObj;

		while(ports.moreItems()) {
			AcmePort port = (AcmePort) ports.getNextItem();
			AcmeEnumeration declTypes = port.getDeclaredTypes();
			while(declTypes.moreItems()) {
				AcmeElementType theType = (AcmeElementType) declTypes.getNextItem();
				if(AcmeTypeManager.isDeclaredSubtype(theType,MSInputPortType)) {
					result.insertItem(port);
					// Each port is added at most once even if several of its declared types
					// qualify.
					break;
				}
			}
		}
		TransientSet retValSet = new TransientSet(result.castToAcmeVector());
		// create a setType around it to make it all legal stuff
		AcmeType unionedType = AcmeTypeManager.inferLeastCommonSupertype(result.castToAcmeVector());
		retValSet.setType(new SetType(unionedType.getTypeName(),unionedType));
			retValSet.setSetType(unionedType);				
		// Reports the number of matched ports on standard output on every call.
		System.out.println("component: "+comp.getName() +"has number of MSInputPort : "+result.getSize());
		return retValSet;
	}	
}
