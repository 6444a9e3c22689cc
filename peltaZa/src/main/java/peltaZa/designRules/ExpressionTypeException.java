package peltaZa.designRules;

import peltaZa.AcmeType;

/**
 * <p/>
 * ExpressionTypeException objects are created when there is a mismatch between
 * the type of a design rule expression and the type it is required to have
 * (e.g., when it is evaluated as a type it does not have).
 * </p>
 *
 */
public class ExpressionTypeException extends DesignRuleEvalException {

    // ===========================================================
    // Attributes
    // ===========================================================

    // The scope that the type mismatch occurred in. If this is null the
    // error is considered to exist in the global/top scope
    protected Scope nodeScope = null;

    // The expression node that is the source of the error itself
    protected ExpressionNode node = null;

    // The type the expression node was required to have
    protected AcmeType targetType = null;

    // The native type of the expression node that forced the error
    protected AcmeType nativeType = null;


    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * <p/>
     * Constructor: ExpressionTypeException
     * </p>
     */
    public ExpressionTypeException() {
        // Leaves scope, node and both types null. A null scope is read as the global scope.
        super("Type mismatch in design rule expression");
    }

    /**
     * <p/>
     * Constructor: ExpressionTypeException
     * </p>
     *
     * @param errMsg
     */
    public ExpressionTypeException(String errMsg) {
        super(errMsg);
    }

    /**
     * <p/>
     * Constructor: ExpressionTypeException
     * </p>
     *
     * @param problemScope
     * @param problemNode
     * @param targetType
     * @param nativeType
     */
    public ExpressionTypeException(Scope problemScope, ExpressionNode problemNode, AcmeType targetType,
                                   AcmeType nativeType) {
        // This constructor uses the typecast wording, not this class's own "Type mismatch"
        // default.
        super("Illegal typecast in design rule expression");
        this.nodeScope = problemScope;
        this.node = problemNode;
        this.targetType = targetType;
        this.nativeType = nativeType;
    }

    /**
     * <p/>
     * Constructor: ExpressionTypeException
     * </p>
     *
     * @param problemScope
     * @param problemNode
     * @param targetType
     * @param nativeType
     * @param errMsg
     */
    public ExpressionTypeException(Scope problemScope, ExpressionNode problemNode, AcmeType targetType,
                                   AcmeType nativeType, String errMsg) {
        super(errMsg);
        this.nodeScope = problemScope;
        this.node = problemNode;
        this.targetType = targetType;
        this.nativeType = nativeType;
    }


    // ===========================================================
    // API
    // ===========================================================


    /**
     * <p/>
     * Method: getScope
     * </p><p>
     * returns the scope that the type mismatch occurred in. If this is null the
     * error is considered to exist in the global/top scope
     * </p>
     */
    public Scope getScope() {
        // The generic evaluateAs methods in ExpressionNode always pass null here, so their errors
        // report the global scope.
        return nodeScope;
    }

    /**
     * <p/>
     * Method: setScope
     * </p><p>
     * set the scope that the type mismatch occurred in. If this is null the
     * error is considered to exist in the global/top scope
     * </p>
     */
    public void setScope(Scope newScope) {
        this.nodeScope = newScope;
    }


    /**
     * <p/>
     * Method: getExpressionNode
     * </p>
     */
    public ExpressionNode getExpressionNode() {
        // Null when the exception was built with one of the message-only constructors.
        return node;
    }

    /**
     * <p/>
     * Method: setExpressionNode
     * </p>
     */
    public void setExpressionNode(ExpressionNode problemNode) {
        this.node = problemNode;
    }

    /**
     * <p/>
     * Method: getTargetType
     * </p>
     */
    public AcmeType getTargetType() {
        // The type the caller asked for. For example, INT_TYPE when a string-typed node is
        // evaluated as an int.
        return targetType;
    }

    /**
     * <p/>
     * Method: setTargetType
     * </p>
     */
    public void setTargetType(AcmeType newTargetType) {
        this.targetType = newTargetType;
    }

    /**
     * <p/>
     * Method: getNativeType
     * </p>
     */
    public AcmeType getNativeType() {
        // The node's own type when the failure happened. In the example above, that is the string
        // type.
        return nativeType;
    }

    /**
     * <p/>
     * Method: setNativeType
     * </p>
     */
    public void setNativeType(AcmeType newNativeType) {
        this.nativeType = newNativeType;
    }


} // end ExpressionTypeException
