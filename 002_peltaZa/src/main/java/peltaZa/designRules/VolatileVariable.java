package peltaZa.designRules;

import peltaZa.AcmeType;

/**
 * <p/>
 * A VolatileVariable is a name bound while a design rule is evaluated: a
 * variable of a quantified expression, bound in turn to each member of the
 * set it ranges over, or a formal parameter of a design analysis, bound to
 * the value of the actual argument. Identifiers that name it refer to the
 * variable itself and read its current binding.
 * </p>
 */
public class VolatileVariable {

    /**
     * The object the variable is currently bound to, or null when unbound.
     */
    public Object referentObject;

    /**
     * The type of the variable: its declared type, or the member type of the
     * set it ranges over.
     */
    public AcmeType refObjectType;

    protected String name;

    /**
     * The declared type, or null when the variable was declared without a
     * type.
     */
    protected AcmeType declaredType;

    /**
     * The name of the declared type while it is not yet resolved, or null.
     */
    protected String declaredTypeName;

    /**
     * A variable with a declared type (or none, if declaredType is null).
     */
    public VolatileVariable(String name, AcmeType declaredType) {
        this.name = name;
        this.declaredType = declaredType;
        this.refObjectType = declaredType;
    }

    /**
     * A variable whose declared type is given by name, to be resolved by
     * {@link #setDeclaredType(AcmeType)} during type reference resolution.
     */
    public VolatileVariable(String name, String declaredTypeName) {
        this.name = name;
        this.declaredTypeName = declaredTypeName;
    }

    /**
     * Copy of the declaration; the copy is unbound.
     */
    public VolatileVariable(VolatileVariable copyOf) {
        this.name = copyOf.name;
        this.declaredType = copyOf.declaredType;
        this.declaredTypeName = copyOf.declaredTypeName;
        this.refObjectType = copyOf.refObjectType;
    }

    public String getName() {
        return name;
    }

    public AcmeType getDeclaredType() {
        return declaredType;
    }

    /**
     * Sets the declared type, which also becomes the type of the variable.
     */
    public void setDeclaredType(AcmeType type) {
        declaredType = type;
        refObjectType = type;
    }

    public String getDeclaredTypeName() {
        if (declaredType != null) {
            return declaredType.getTypeName();
        }
        return declaredTypeName;
    }

    /**
     * Returns the declaration text, "name" or "name : Type".
     */
    public String toString() {
        String typeName = getDeclaredTypeName();
        if (typeName == null) {
            return name;
        }
        return name + " : " + typeName;
    }

} // end class VolatileVariable
