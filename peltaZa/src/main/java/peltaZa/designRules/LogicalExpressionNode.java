package peltaZa.designRules;

import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExpressionOperatorT;
import peltaZa.properties.BooleanType;

/**
 * <p/>
 * A LogicalExpressionNode combines boolean expressions: <tt>!a</tt>,
 * <tt>a and b</tt>, <tt>a or b</tt>, <tt>a -&gt; b</tt> and
 * <tt>a &lt;-&gt; b</tt>. The operands are evaluated from left to right, and
 * the right one only when it decides the result.
 * </p>
 */
public class LogicalExpressionNode extends ExpressionNode {

    public LogicalExpressionNode(int id) {
        super(id);
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public LogicalExpressionNode(LogicalExpressionNode copyOf) {
        super(copyOf);
    }

    public ExpressionNode cloneExpressionTree() {
        LogicalExpressionNode clone = new LogicalExpressionNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }

    /**
     * The operands must be boolean: one for !, two for the other operators.
     * The result is boolean.
     */
    public boolean typecheck() {
        if (!super.typecheck()) {
            return false;
        }
        int needed = (getOperator() == ExpressionOperatorT.NOT_OP) ? 1 : 2;
        // The operator must be logical and not an equality comparison. There must be one operand
        // for ! and two otherwise.
        boolean ok = hasBooleanLogicOperator() && !hasEqualityComparisonOperator() && jjtGetNumChildren() == needed;
        for (int i = 0; ok && i < jjtGetNumChildren(); i++) {
            // This needs an exact BooleanType, which is stricter than DesignRule's top-level check
            // that also accepts logical subtypes. The loop stops at the first operand that fails.
            ok = ((ExpressionNode) children[i]).getType() instanceof BooleanType;
        }
        setType(ok ? ConstantTypes.BOOLEAN_TYPE : ConstantTypes.UNRESOLVABLE_TYPE);
        return ok;
    }

    public boolean evaluateAsBoolean() throws DesignRuleEvalException {
        // The left operand is always evaluated first, even when the operator turns out not to be
        // logical.
        boolean left = operand(0).evaluateAsBoolean();
        ExpressionOperatorT op = getOperator();
        if (op == ExpressionOperatorT.NOT_OP) {
            return !left;
        } else if (op == ExpressionOperatorT.AND_OP) {
            return left && operand(1).evaluateAsBoolean();
        } else if (op == ExpressionOperatorT.OR_OP) {
            return left || operand(1).evaluateAsBoolean();
        } else if (op == ExpressionOperatorT.IMPLIES_OP) {
            // A false left side makes the result true without evaluating the right, e.g. false ->
            // x. and stops on false, or stops on true, and <-> always evaluates both.
            return !left || operand(1).evaluateAsBoolean();
        } else if (op == ExpressionOperatorT.IFF_OP) {
            return left == operand(1).evaluateAsBoolean();
        }
        throw new DesignRuleEvalException("Operator " + op + " is not a logical operator in: " + toString());
    }

    private ExpressionNode operand(int i) {
        return (ExpressionNode) jjtGetChild(i);
    }

} // end class LogicalExpressionNode
