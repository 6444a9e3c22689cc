package peltaZa.elements;

import peltaZa.core.io.AcmeOutputStream;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.InstanceRefResolutionError;
import peltaZa.typeManagement.AcmeTypeManager;

/**
 * Class for holding representations for attachment already parsed but not resolved (the port/roles don't exists in
 * the elements).
 */

public class AcmeUnresolvedAttachment extends AcmeAttachment{
  /**
   * End 1 and end 2 are each an outer element name plus an inner port or role name. Either end may
   * name the component and the other the connector.
   */
  protected String outerElt1,
    innerElt1,
    outerElt2,
    innerElt2;

  /** construct from explicit inner/other components */
  public AcmeUnresolvedAttachment(String outerElt1, String innerElt1,
				  String outerElt2, String innerElt2){
    // Port and role stay null here; only resolveInstanceReferences builds an attachment holding
    // real references.
    super(null,null);  // call the super constructor with empty args
    this.outerElt1 = outerElt1;
    this.innerElt1 = innerElt1;
    this.outerElt2 = outerElt2;
    this.innerElt2 = innerElt2;
  }

  /** builds an unresolved attachment from an existing attachment with the same parent.
      the properties are copied */
  public AcmeUnresolvedAttachment(AcmeAttachment oldAttachment){
    // init
    super(null,null);  // call the super constructor with empty args

    // detect if the old attachment is already a resolved one or not
    if (oldAttachment==null) return;
    // From an unresolved attachment the four names are copied as they are. From a resolved one
    // they are read off the port, the role and their parents, and a missing port or role leaves
    // that end null.
    if (oldAttachment instanceof AcmeUnresolvedAttachment){
      outerElt1 = ((AcmeUnresolvedAttachment)oldAttachment).outerElt1;
      outerElt2 = ((AcmeUnresolvedAttachment)oldAttachment).outerElt2;
      innerElt1 = ((AcmeUnresolvedAttachment)oldAttachment).innerElt1;
      innerElt2 = ((AcmeUnresolvedAttachment)oldAttachment).innerElt2;
    }else{  // resolved attachment, extract information and store in our format
      AcmePort oldPort = oldAttachment.getPort();
      if (oldPort!=null){
	// With no parent the outer name stays null, and toString then prints only the inner name.
	if (oldPort.getParent()!=null) outerElt1 = oldPort.getParent().getName();
	innerElt1 = oldPort.getName();
      }
      AcmeRole oldRole = oldAttachment.getRole();
      if (oldRole!=null){
	if (oldRole.getParent()!=null) outerElt2 = oldRole.getParent().getName();
	innerElt2 = oldRole.getName();
      }
    }
    // A null oldAttachment has already returned, leaving all names, the parent and the properties
    // unset.
    setParent(oldAttachment.getParent());
    setParentDesign(oldAttachment.getParentDesign());
    // The copy runs from oldAttachment into this one.
    oldAttachment.copyProperties(this);
  }
  
  /** method to copy unresolved attachments */
  public AcmeElement copy(){
    AcmeUnresolvedAttachment new_attachment = new AcmeUnresolvedAttachment(this);
    copyProperties(new_attachment);
    return new_attachment;
  }
  
  /** over-ridden equal function */
  public boolean equals(Object test){
    // Equal when all four names match in the same order or with the two ends swapped. A null name
    // on this side makes the result false, even against an identical object.
    boolean areEqual = false;
    // first check if the object passed is an AcmeUnresolvedAttachment object...
    if (! (test instanceof AcmeUnresolvedAttachment)) return false;
    AcmeUnresolvedAttachment testAttach = (AcmeUnresolvedAttachment)test;
    // test names
    if (this.outerElt1 != null){
      if (this.outerElt1.equals(testAttach.outerElt1)){
	if (this.innerElt1 != null && this.innerElt1.equals(testAttach.innerElt1))
	  if (this.outerElt2 != null && this.outerElt2.equals(testAttach.outerElt2))
	    if (this.innerElt2 != null && this.innerElt2.equals(testAttach.innerElt2))
	      areEqual = true;
      }else if (this.outerElt1.equals(testAttach.outerElt2)){
	if (this.innerElt1 != null && this.innerElt1.equals(testAttach.innerElt2))
	  if (this.outerElt2 != null && this.outerElt2.equals(testAttach.outerElt1))
	    if (this.innerElt2 != null && this.innerElt2.equals(testAttach.innerElt1))
	      areEqual = true;
      }
    }
    return areEqual;
  }

  /** return a String version of this attachment */
  public String toString(){
    // Outer "c", "k" and inner "p", "r" give "Attachment c.p to k.r;". A null inner name prints as
    // "null".
    String ret = "Attachment ";
    if (outerElt1 != null) ret = ret + outerElt1 + ".";
    ret = ret + innerElt1 + " to ";
    if (outerElt2 != null) ret = ret + outerElt2 + ".";
    ret = ret + innerElt2 + ";";
    return ret;
  }

  /** Export this attachment  to an output stream in Acme format*/
  public void exportAcme(AcmeOutputStream s) throws java.io.IOException{
    s.writeln(toString());
  }

  /** exports this attachment to an AcmeOutputStream in
      armani format */
  public void exportArmani(AcmeOutputStream s) throws java.io.IOException{
    s.beginRegion(this); // all armani has a mateing element region
    s.write(toString());
    s.endRegion(this);
    s.writeln();
  }
  
  /** method to attach the instance references contained to the corresponding elements */
  public void resolveInstanceReferences(){
    // check to see if the outer elements are components or connectors
    // get the parent system
    AcmeSystem parent_sys = (AcmeSystem)getParent();
    //  flag indicating if we are inside a family definition
    boolean insideFamilyDef = (parent_sys instanceof AcmeElementType);

    AcmeAttachment newAttachment = null;
    AcmeComponent comp = null;
    AcmeConnector conn = null;
    AcmePort resolvedPort = null;
    AcmeRole resolvedRole = null;
    boolean unableToResolvePort = false;
    boolean unableToResolveRole = false;
    String unresolvedPortName = null;
    String unresolvedRoleName = null;

    // getParent() must be an AcmeSystem or the cast above throws. End 1 is first tried as a
    // component with its port; if it names no component, end 1 is read as a connector role and end
    // 2 as the port.
    comp = parent_sys.getComponent(outerElt1);
    if (comp != null){
      resolvedPort = comp.getPort(innerElt1);
      if (resolvedPort == null){
        unableToResolvePort = true;
        // The "outer.inner" name is kept only for the error message.
        unresolvedPortName = outerElt1 + "." + innerElt1;
      }
      conn = parent_sys.getConnector(outerElt2);
      if (conn != null){
        resolvedRole = conn.getRole(innerElt2);
        if (resolvedRole == null){
          unableToResolveRole = true;
          unresolvedRoleName = outerElt2 + "." + innerElt2;
        }
      }else{
        // A found component with no matching connector still counts as an unresolved role.
        unableToResolveRole = true;
        unresolvedRoleName = outerElt2 + "." + innerElt2;
      }
    }else{
      conn = parent_sys.getConnector(outerElt1);
      if (conn != null){
        resolvedRole = conn.getRole(innerElt1);
        if (resolvedRole == null){
          unableToResolveRole = true;
          unresolvedRoleName = outerElt1 + "." + innerElt1;
        }
      }else{
        unableToResolveRole = true;
        unresolvedRoleName = outerElt1 + "." + innerElt1;
      }
      comp = parent_sys.getComponent(outerElt2);
      if (comp != null){
        resolvedPort = comp.getPort(innerElt2);
        if (resolvedPort == null){
          unableToResolvePort = true;
          unresolvedPortName = outerElt2 + "." + innerElt2;
        }
      }else{
        unableToResolvePort = true;
        unresolvedPortName = outerElt2 + "." + innerElt2;
      }
    }
    
    // If we failed to find it and we are inside a family
    // definition, we try to lookup the name for components and connectors
    // to resolve to sub component and connector formal parameter.
    if (unableToResolvePort  && insideFamilyDef){
      // Used only inside a family definition. lookupName with bubbleUp true searches the enclosing
      // scopes, and types are skipped so that only instances match. End 2 is tried only when end 1
      // names no component, so a component that lacks the port stops the search.
      Object foundObj = parent_sys.lookupName(outerElt1, true);
      if (foundObj instanceof AcmeComponent && !(foundObj instanceof AcmeElementType)){
        comp = (AcmeComponent)foundObj;
        resolvedPort = comp.getPort(innerElt1);
        if (null != resolvedPort) unableToResolvePort = false;
      }else{
        foundObj = parent_sys.lookupName(outerElt2, true);
        if (foundObj instanceof AcmeComponent && !(foundObj instanceof AcmeElementType)){
          comp = (AcmeComponent)foundObj;
          resolvedPort = comp.getPort(innerElt2);
          if (null != resolvedPort) unableToResolvePort = false;
        }
      }
    }

    // Same fallback for the role: end 2 is tried only when end 1 names no connector.
    if (unableToResolveRole  && insideFamilyDef){
      Object foundObj = parent_sys.lookupName(outerElt1, true);
      if (foundObj instanceof AcmeConnector && !(foundObj instanceof AcmeElementType)){
        conn = (AcmeConnector)foundObj;
        resolvedRole = conn.getRole(innerElt1);
        if (null != resolvedRole) unableToResolveRole = false;
      }else{
        foundObj = parent_sys.lookupName(outerElt2, true);
        if (foundObj instanceof AcmeConnector && !(foundObj instanceof AcmeElementType)){
          conn = (AcmeConnector)foundObj;
          resolvedRole = conn.getRole(innerElt2);
          if (null != resolvedRole) unableToResolveRole = false;
        }
      }
    }
    // in any case publish an error if required (and can be the case, both 
    // role and port are unresolved)
    if (unableToResolveRole || unableToResolvePort){
      // Both errors can be reported for one attachment, and each carries this attachment as the
      // unresolved reference.
      if (unableToResolveRole ){
	InstanceRefResolutionError roleError = (new InstanceRefResolutionError(getParent(), "unable to resolve role reference "+unresolvedRoleName+" in attachment "+this.toString(), unresolvedRoleName));
	roleError.setUnresolvedRef(this);
	AcmeErrorManager.errorDetected(roleError);
      }
      if (unableToResolvePort){
	InstanceRefResolutionError portError = (new InstanceRefResolutionError(getParent(), "unable to resolve port reference "+unresolvedPortName+" in attachment "+this.toString(), unresolvedPortName));
	portError.setUnresolvedRef(this);
	AcmeErrorManager.errorDetected(portError);
      }
    }

    // Unless both ends resolve, this unresolved attachment stays in the system unchanged.
    if (resolvedPort != null && resolvedRole != null){
      // check if an attachment already exists
      newAttachment = parent_sys.getAttachment(resolvedPort, resolvedRole);
      // An existing attachment between the same port and role is reused and its properties unified
      // with this one's, so no duplicate is added.
      if (newAttachment!=null){
	AcmeTypeManager.unifyProperties(this, newAttachment);
      }else{ // create a new attachment with the correct references
	newAttachment = new AcmeAttachment(resolvedPort, resolvedRole);
	newAttachment.setParent(parent_sys);
	newAttachment.setParentDesign(parent_sys.getParentDesign());
	copyProperties(newAttachment);
	newAttachment.setCreationOrder(getCreationOrder()); // use the same creation order as the old attachment
	parent_sys.addAttachment(newAttachment);
      }
      // Removed only after the resolved attachment is in place.
      parent_sys.removeAttachment(this);
    }
  }
}
