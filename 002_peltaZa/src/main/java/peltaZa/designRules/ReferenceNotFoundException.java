package peltaZa.designRules;

/**
 * <p/>
 * ReferenceNotFoundException is raised when an identifier has no referent at
 * the time it is evaluated.
 * </p>
 */
public class ReferenceNotFoundException extends DesignRuleEvalException {

    // The scope the identifier was resolved in
    protected Scope scope;

    // The identifier that did not resolve
    protected IdentifierNode node;

    public ReferenceNotFoundException(Scope scope, IdentifierNode node, String msg) {
        super(msg);
        this.scope = scope;
        this.node = node;
    }

    /**
     * Returns the scope the identifier was resolved in.
     */
    public Scope getScope() {
        return scope;
    }

    /**
     * Returns the identifier that could not be resolved.
     */
    public IdentifierNode getNode() {
        return node;
    }

} // end class ReferenceNotFoundException
