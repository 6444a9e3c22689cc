package peltaZa.designRules;

/**
 * <p/>
 * A Scope is anything in which names used by design rules are looked up:
 * elements, element types, properties, quantified expressions (which bind
 * variables) and design analyses (whose formal parameters are variables).
 * </p>
 */
public interface Scope {

    /**
     * Returns the object the name denotes in this scope, or null if there is
     * none. With bubbleUp set, a name that is not found here is looked up in
     * the enclosing scopes.
     */
    public Object lookupName(String name, boolean bubbleUp);

} // end interface Scope
