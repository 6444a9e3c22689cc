/*
 * Holds only a type name for an element type not yet resolved; supertype edits are ignored, name
 * lookup and getAvailableTypes give null, and typecheck always reports failure.
 */
package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;

/**
 * Represents an Acme element type which has not yet been resolved to its proper
 * representation.
 */

public class AcmeUnresolvedElementType extends AcmeObject implements AcmeElementType{
  protected String typeName;

  public AcmeUnresolvedElementType(String typeName){
    this.typeName = typeName;
  }

  public String getTypeName(){ return typeName; }

  public void setTypeName(String typeName){ this.typeName = typeName; }

  public void addSuperType(AcmeElementType superType){}

  public void removeSuperType(AcmeElementType superType){}

  /**
   * A new empty vector is built on each call, so a change a caller makes to it never reaches this
   * type.
   */
  public AcmeVector getSuperTypes(){ return new AcmeVector(); }

  public Object lookupName(String name, boolean bubbleUp){ return null; }

  public boolean typecheck(){ return false; }
 
  public AcmeElementType copyType(){ return new AcmeUnresolvedElementType(getTypeName());}

  public AcmeEnumeration getAvailableTypes(){ return null; }
}
