package peltaZa.elements;

import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.InstanceRefResolutionError;

import java.util.StringTokenizer;

/**
 * Class for holding representations for a component, port,
 * connector, or role that has not yet been fully resolved (the
 * reference has not been resolved into an object reference)
 */
public class AcmeUnresolvedElement extends AcmeElement{
  public AcmeUnresolvedElement(String name){
    super(name);
  }

  /** not fully implemented: only delegates to the superclass and reports it */
  public void resolveInstanceReferences(){
    super.resolveInstanceReferences();
    System.err.println("AcmeUnresolvedElement.resolveInstanceReferences() not fully implemented");
    return;
  }

  /** returns the element that this unresolved reference resolves to */
  public AcmeElement getResolvedInstanceReference(){
    // The name is a dotted path, and each segment is looked up in the scope found by the previous
    // one. "a.b" finds a from the parent, then b inside a. An empty name returns null with no
    // error.
    StringTokenizer names = new StringTokenizer(name, ".");
    AcmeElement result = null;
    Object tempResult = null;
    AcmeElement curScope = getParent();
    String curName;
    while (names.hasMoreElements()){
      curName = names.nextToken();
      tempResult = curScope.lookupName(curName, true);
      if (tempResult instanceof AcmeElement){
        result = (AcmeElement)tempResult;
        curScope = result;
      }else{
        // result was not an element; can't do anything with this in order to resolve it..
        InstanceRefResolutionError error = new InstanceRefResolutionError(getParent(), "unable to resolve element reference ", getName());
        error.setUnresolvedRef(this);
        AcmeErrorManager.errorDetected(error);
        System.err.println("unable to resolve element "+getName());
        // The first segment that is not an element ends the walk with an error and null.
        result = null;
        break;
      }
    }
    return result;
  }

  /**
   * Always null, so no path can resolve through an unresolved element.
   */
  public Object lookupName(String name, boolean bubbleUp){
    System.out.println("Looking up in a unresolved element "+getName()+" for "+name);
    return null;
  }

  public AcmeElement copy(){
    // Only the name and the common element structure are carried over.
    AcmeUnresolvedElement new_el = new AcmeUnresolvedElement(getName());
    copyCommonEltStructure(new_el);
    return new_el;
  }
}
