/*
 * Checks that an expression names a system with at least one component. countAble refreshes the
 * node first if it is a ReferenceNode, then evaluates it as an element. It rejects anything that
 * is not an AcmeSystem, prints the system's name and component count, and returns whether that
 * count is above zero.
 */
package peltaZa.tools.junli;

import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.ExpressionNode;
import peltaZa.designRules.ReferenceNode;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;

public class test 
{
	public test() 
	{
	}
	
		public static boolean countAble (ExpressionNode sysNode) throws DesignRuleEvalException
		{
		    AcmeElement element = null;
		    try
		    {
			// The refresh sits inside the try, so a DesignRuleEvalException it throws is reported
			// with the same message as a failed evaluation.
			if(sysNode instanceof ReferenceNode)
			{
				((ReferenceNode) sysNode).refreshReferentObject();
		    }
		        element = sysNode.evaluateAsElement();
		    }
		    catch (ClassCastException e)
		    {
		        throw new DesignRuleEvalException("unable to cast the element argument " +
		                                          "passed to " +
		                                          "preconditionsChecking(.) external " +
		                                          "analysis");
		    }
		    catch (DesignRuleEvalException e)
		    {
		        throw new DesignRuleEvalException("unable to evaluate the element argument " +
		                                          "passed to " +
		                                          "preconditionsChecking(.) external " +
		                                          "analysis");
		    }

		    // A null result also fails this check and raises the exception.
		    if (! (element instanceof AcmeSystem))
		        throw new DesignRuleEvalException(" preconditionsChecking(.) external analyis" +
		                                          " requires the entry arguement is AcmeSystem");

            System.out.println("\n the system name is: " + element.getName());
            System.out.println("the system has component number of: " + ((AcmeSystem)element).getComponents().getSize());
			// A system with no components returns false instead of throwing.
			if(((AcmeSystem)element).getComponents().getSize()>0)
				return true;
			else
				return false;
		}
}
