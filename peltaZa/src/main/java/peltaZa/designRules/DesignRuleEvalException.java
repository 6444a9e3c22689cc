package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;

/**
 * <p/>
 * DesignRuleEvalException is raised when a design rule expression cannot be
 * evaluated: wrong types, unresolved names, failed external analyses.
 * </p>
 */
public class DesignRuleEvalException extends AcmeException {

    /**
     * The message carries the only detail; the callers shown include the rule text.
     */
    public DesignRuleEvalException(String msg) {
        super(msg);
    }

} // end class DesignRuleEvalException
