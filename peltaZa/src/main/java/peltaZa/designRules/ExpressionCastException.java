package peltaZa.designRules;

import peltaZa.AcmeType;

/**
 * <p/>
 * ExpressionCastException is the exception thrown when a design rule
 * expression cannot be cast to the type it is being evaluated as.
 * </p>
 *
 */
public class ExpressionCastException extends ExpressionTypeException {

    /**
     * Sets only the message. The scope, node and types stay null.
     */
    public ExpressionCastException() {
        super("Illegal typecast in design rule expression");
    }

    /**
     * @param errMsg
     */
    public ExpressionCastException(String errMsg) {
        super(errMsg);
    }

    /**
     * @param problemScope
     * @param problemNode
     * @param targetType
     * @param nativeType
     */
    public ExpressionCastException(Scope problemScope, ExpressionNode problemNode, AcmeType targetType,
                                   AcmeType nativeType) {
        // Records the node and both types for reporting, under the same typecast message as the
        // superclass's four-argument constructor.
        super(problemScope, problemNode, targetType, nativeType, "Illegal typecast in design rule expression");
    }

    /**
     * @param problemScope
     * @param problemNode
     * @param targetType
     * @param nativeType
     * @param errMsg
     */
    public ExpressionCastException(Scope problemScope, ExpressionNode problemNode, AcmeType targetType,
                                   AcmeType nativeType, String errMsg) {
        super(problemScope, problemNode, targetType, nativeType, errMsg);
    }

} // end of ExpressionCastException
