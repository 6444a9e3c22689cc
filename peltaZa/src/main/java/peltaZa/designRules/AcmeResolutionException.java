package peltaZa.designRules;

import peltaZa.errorManagement.AcmeError;

/**
 * <p/>
 * AcmeResolutionException is raised when a name used in a design rule (an
 * instance, property, type or variable reference) cannot be resolved. It
 * carries the AcmeError that describes the problem, so that callers can
 * report it.
 * </p>
 */
public class AcmeResolutionException extends DesignRuleEvalException {

    protected AcmeError error;

    /**
     * The message of the exception is the message of the error.
     */
    public AcmeResolutionException(AcmeError error) {
        // The error must not be null, because its message is read here.
        super(error.getErrorMessage());
        this.error = error;
    }

    /**
     * Returns the error describing the failed resolution.
     */
    public AcmeError getError() {
        return error;
    }

} // end class AcmeResolutionException
