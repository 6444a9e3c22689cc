/*
 * Element type for parameter definitions that holds a changeable type name; supertype edits are
 * ignored, lookups give null, and typecheck always passes.
 */
package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;

/**
   Base element type for use in parameter definitions
*/
public class BaseElementParameterType extends AcmeObject implements AcmeElementType{
    protected String typeName;
    /**
     * Static, so every instance hands out this same vector from getSuperTypes, and a change made
     * through one is seen through all.
     */
    protected static AcmeVector superTypes = new AcmeVector(1,1);

    public BaseElementParameterType(String newTypeName){
	typeName = newTypeName;
    }

    public String getTypeName(){ return typeName; }

    public void setTypeName(String newTypeName){ typeName = newTypeName; }

    public void addSuperType(AcmeElementType superType){}

    public void removeSuperType(AcmeElementType superType){}

    public AcmeVector getSuperTypes(){ return superTypes; }

    /**
     * Returns this object rather than a copy, so renaming the result renames the original too.
     */
    public AcmeElementType copyType(){ return this; }

    public boolean typecheck(){ return true; }

    public Object lookupName(String name, boolean bubbleUp){ return null; }

    public AcmeEnumeration getAvailableTypes(){ return null; }
}
