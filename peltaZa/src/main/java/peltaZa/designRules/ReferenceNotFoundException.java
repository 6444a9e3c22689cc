package peltaZa.designRules;

/**
 * <p/>
 * ReferenceNotFoundException is raised when an identifier has no referent at
 * the time it is evaluated.
 * </p>
 */
public class ReferenceNotFoundException extends DesignRuleEvalException {

    /**
     * The scope and identifier are those of the failed lookup; only the
     * message is kept.
     */
    public ReferenceNotFoundException(Scope scope, IdentifierNode node, String msg) {
        // The scope and node are dropped here, so a handler learns what failed only from the
        // message text.
        super(msg);
    }

} // end class ReferenceNotFoundException
