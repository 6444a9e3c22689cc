package peltaZa.typeManagement;

import peltaZa.core.container.AcmeVector;
import peltaZa.errorManagement.AcmeError;

import java.util.ArrayList;

/**
 * The causal errors left by failed typechecks. A check that fails pushes the error that explains
 * the failure; the caller pops it (or reads them all) and reports it, then disconnects the stack
 * so that the next check starts empty.
 */
public class TypecheckingErrorStack
{
    /**
     * Oldest error first; the top of the stack is the last entry.
     */
    private ArrayList<AcmeError> causalErrors = new ArrayList<AcmeError>();

    /**
     * Pushes the error that caused a typecheck to fail.
     *
     * @param error the causal error
     */
    public void pushCausalError(AcmeError error)
    {
        causalErrors.add(error);
    }

    /**
     * Removes and returns the most recent causal error.
     *
     * @return the error on top of the stack, or null when the stack is empty
     */
    public AcmeError popCausalError()
    {
        if (causalErrors.isEmpty()) {
            // An empty stack gives null instead of throwing, so callers can pop until null.
            return null;
        }
        // The top is the last entry, so removing it shifts no other elements.
        return causalErrors.remove(causalErrors.size() - 1);
    }

    /**
     * Returns the causal errors on the stack, oldest first, without removing them.
     *
     * @return a new vector holding the errors
     */
    public AcmeVector getCausalErrors()
    {
        // A new vector each call means the caller can change it without touching the stack.
        AcmeVector errors = new AcmeVector();
        for (AcmeError cur_error : causalErrors) {
            errors.addItem(cur_error);
        }
        return errors;
    }

    /**
     * Drops every error on the stack, once the caller has dealt with the failed check.
     */
    public void disconnect()
    {
        causalErrors.clear();
    }
}
