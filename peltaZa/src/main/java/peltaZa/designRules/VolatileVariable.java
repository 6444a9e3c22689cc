package peltaZa.designRules;

import peltaZa.AcmeType;

import java.util.List;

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
        // With a null declared type, the variable stays untyped until refObjectType is assigned
        // elsewhere.
        this.refObjectType = declaredType;
    }

    /**
     * A variable whose declared type is given by name, to be resolved by
     * {@link #setDeclaredType(AcmeType)} during type reference resolution.
     */
    public VolatileVariable(String name, String declaredTypeName) {
        this.name = name;
        // refObjectType stays null until setDeclaredType resolves the name.
        this.declaredTypeName = declaredTypeName;
    }

    /**
     * Copy of the declaration; the copy is unbound.
     */
    public VolatileVariable(VolatileVariable copyOf) {
        this.name = copyOf.name;
        this.declaredType = copyOf.declaredType;
        this.declaredTypeName = copyOf.declaredTypeName;
        // referentObject is not copied, so the copy starts unbound.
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
        // Once resolved, the type's own name is used rather than the stored name.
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


    // ===========================================================
    // Helpers of the scopes that declare variables
    // ===========================================================

    /**
     * Looks a name up in a scope that declares the given variables: the
     * variable of that name, else, with bubbleUp, the name in the enclosing
     * scope (if any).
     */
    static Object lookupName(List variables, String varName, boolean bubbleUp, Scope enclosing) {
        VolatileVariable var = find(variables, varName);
        // A variable declared here hides the same name in enclosing scopes; without bubbleUp, an
        // unknown name gives null.
        if (var == null && bubbleUp && enclosing != null) {
            // The enclosing scope is always asked with bubbleUp, so the lookup continues outward
            // to the outermost scope.
            return enclosing.lookupName(varName, true);
        }
        return var;
    }

    /**
     * Returns the variable of that name among the given ones, or null.
     */
    static VolatileVariable find(List variables, String varName) {
        // The first variable with the name wins if two share it.
        for (int i = 0; i < variables.size(); i++) {
            VolatileVariable var = (VolatileVariable) variables.get(i);
            if (var.getName().equals(varName)) {
                return var;
            }
        }
        return null;
    }

    /**
     * Returns what the variables are bound to, in order: saved before an
     * evaluation binds them and restored after it, so that nested and
     * recursive evaluations do not disturb each other.
     */
    static Object[] bindingsOf(List variables) {
        // Slot i holds variable i, so the list must not change between saving and restoring.
        Object[] bindings = new Object[variables.size()];
        for (int i = 0; i < bindings.length; i++) {
            bindings[i] = ((VolatileVariable) variables.get(i)).referentObject;
        }
        return bindings;
    }

    /**
     * Binds the variables, in order, to the given objects.
     */
    static void bind(List variables, Object[] bindings) {
        // The loop runs over bindings.length: a shorter array leaves the later variables bound as
        // they were, and a longer one makes List.get throw IndexOutOfBoundsException.
        for (int i = 0; i < bindings.length; i++) {
            ((VolatileVariable) variables.get(i)).referentObject = bindings[i];
        }
    }

} // end class VolatileVariable
