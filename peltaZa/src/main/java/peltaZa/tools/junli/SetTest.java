/*
 * Finds which other components receive from a given MS output port. componentsConnectedFromPort
 * turns its argument into a port, climbs to the port's component and system, and scans every
 * connector in that system. For each connector whose msSource role is attached to the port, it
 * scans the ports of all other components for an MS input port attached to the same connector's
 * msSink role. The four helpers classify connectors and ports by declared type name or by the
 * msDirection enum property, always ignoring case. The components found are returned as a
 * TransientSet typed by their least common supertype.
 */
package peltaZa.tools.junli;

import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.ExpressionNode;
import peltaZa.designRules.SetExpressionNode;
import peltaZa.designRules.TransientSet;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeEnum;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.SetType;
import peltaZa.typeManagement.AcmeTypeManager;

public class SetTest
{
	/**
	 * Returns the set of components whose MS input ports are attached, through an
	 * MSConnector, to the given MS output port.
	 */
	public static SetExpressionNode componentsConnectedFromPort(ExpressionNode ElementNode) throws DesignRuleEvalException
	{
	    AcmeElement element = null;
	    // Both a bad cast and a failed evaluation come back to the caller as
	    // DesignRuleEvalException, so callers handle only one exception type.
	    try
	    {
	        element = ElementNode.evaluateAsElement();
	    }
	    catch (ClassCastException e)
	    {
	        throw new DesignRuleEvalException("unable to cast the element argument" +
	                                          "passed to " +
	                                          "componentsConnectedFromPort(.) external " +
	                                          "analysis");
	    }
	    catch (DesignRuleEvalException e)
	    {
	        throw new DesignRuleEvalException("unable to evalue the element argument" +
	                                          "passed to " +
	                                          "componentsConnectedFromPort(.) external " +
	                                          "analysis");
	    }

	    // The instanceof test also rejects a null element.
	    if (! (element instanceof AcmePort))
	        throw new DesignRuleEvalException("unable to evaluate" +
	                                          " the element argument as AcmePort in " +
	                                          "componentsConnectedFromPort(.) external " +
	                                          "analysis");

		AcmePort ThisPort = (AcmePort) element;
		// These casts assume the port belongs to a component that sits directly in a system; any
		// other parent raises ClassCastException, which this method does not catch.
		AcmeComponent ComponentOfPort = (AcmeComponent) ThisPort.getParent();
		AcmeSystem OverallSystem = (AcmeSystem) ComponentOfPort.getParent();

		AcmeEnumeration Connectors = OverallSystem.getConnectors();
		AcmeEnumeration candidateComponents = new AcmeEnumeration();

		// The port must be typed MSPort and also have msDirection set to msOut, so an untyped port
		// marked msOut is still rejected.
		if ((! isaMSPort(ThisPort)) || (! isaMSOutputPort(ThisPort)))
			throw new DesignRuleEvalException("port: "
			                                  + ThisPort.getName()
			                                  + "either has not a MSPort type or is not an output port in " +
			                                  "componentsConnectedFromPort(.) external " +
			                                  "analysis");

		while(Connectors.moreItems())
		{
			AcmeConnector connector = (AcmeConnector) Connectors.getNextItem();
			// One connector anywhere in the system without the MSConnector type stops the whole
			// evaluation, even if it has nothing to do with this port.
			if (! isaMSConnector(connector))
				throw new DesignRuleEvalException("connector: "
				                                  + connector.getName()
				                                  + " does not have MSConnector type in " +
				                                  "componentsConnectedFromPort(.) external " +
				                                  "analysis");

			AcmeRole SourceRole = connector.getRole("msSource");
			AcmeRole SinkRole = connector.getRole("msSink");
			// Only connectors whose source side is attached to this port add anything; all other
			// connectors are passed over.
			if (OverallSystem.getAttachment(ThisPort,SourceRole) != null)
			{
				AcmeEnumeration components = OverallSystem.getComponents();
				for (; components.moreItems() ;)
				{
					AcmeComponent tComp = (AcmeComponent) components.getNextItem();
					// The port's own component is skipped, so a connector that loops back to it is
					// not counted.
					if (tComp.equals(ComponentOfPort))
						continue;
					AcmeEnumeration tports = tComp.getPorts();
					for (; tports.moreItems() ;)
					{
						AcmePort tp= (AcmePort) tports.getNextItem();
						if (isaMSPort(tp) && 
                            isaMSInputPort(tp) &&
							OverallSystem.getAttachment(tp,SinkRole) != null)
						{
							// The break stops scanning this component's ports after the first
							// match, so a component with two matching input ports on the same
							// connector is inserted once for that connector.
							candidateComponents.insertItem(tComp);
							break;
						}
					}
				}
			}
		}

		System.out.println("\n port: "+ ComponentOfPort.getName()+ "." + ThisPort.getName() +
		                   " has number of destination components: "
		                   + candidateComponents.getSize()
						  );
		
		TransientSet retValSet = new TransientSet(candidateComponents.castToAcmeVector());
		// infer common super type
		AcmeType unionedType = AcmeTypeManager.inferLeastCommonSupertype(candidateComponents.castToAcmeVector());
		retValSet.setType(new SetType(unionedType.getTypeName(),unionedType)); 
		retValSet.setSetType(unionedType);
		return retValSet;
	}

	protected static boolean isaMSConnector(AcmeConnector connector)
	{
		boolean retVal = false;
		AcmeEnumeration types = connector.getDeclaredTypes();
		while(types.moreItems())
		{
			AcmeType ttype = (AcmeType)types.getNextItem();
			// Only declared types are checked, and the name match ignores case, so a type named
			// msconnector also matches.
			if (ttype instanceof AcmeConnectorType && ttype.getTypeName().equalsIgnoreCase("MSConnector"))
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	protected static boolean isaMSPort(AcmePort port)
	{
		boolean retVal = false;
		AcmeEnumeration types = port.getDeclaredTypes();
		while(types.moreItems())
		{
			AcmeType ttype = (AcmeType)types.getNextItem();
			if (ttype instanceof AcmePortType && ttype.getTypeName().equalsIgnoreCase("MSPort"))
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	protected static boolean isaMSOutputPort(AcmePort port)
	{
		boolean retVal = false;
		AcmeEnumeration props = port.getProperties();
		while (props.moreItems())
		{
			AcmeProperty tprop = (AcmeProperty) props.getNextItem();
			if (! tprop.getName().equalsIgnoreCase("msDirection"))
				continue;
			AcmePropertyValue value = tprop.getValue();
			// The value must be an AcmeEnum whose text is msOut in any case; a port with no
			// msDirection property counts as neither output nor input.
			if ((value instanceof AcmeEnum) && (value.toString().equalsIgnoreCase("msOut")))
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	protected static boolean isaMSInputPort(AcmePort port)
	{
		boolean retVal = false;
		AcmeEnumeration props = port.getProperties();
		while (props.moreItems())
		{
			AcmeProperty tprop = (AcmeProperty) props.getNextItem();
			if (! tprop.getName().equalsIgnoreCase("msDirection"))
				continue;
			AcmePropertyValue value = tprop.getValue();
			// Mirrors isaMSOutputPort but matches msIn, and stops at the first msDirection
			// property holding that value.
			if ((value instanceof AcmeEnum) && (value.toString().equalsIgnoreCase("msIn")))
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}

}
