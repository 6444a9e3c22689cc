package peltaZa.designRules;

import peltaZa.AcmeType;

/**
 * <p/>
 * TypedEntity is implemented by the parts of a design rule that carry a type
 * computed during typechecking (the expression nodes).
 * </p>
 */
public interface TypedEntity {

    /**
     * Returns the type of this entity.
     */
    public AcmeType getType();

    /**
     * Sets the type of this entity.
     */
    public void setType(AcmeType newType);

} // end interface TypedEntity
