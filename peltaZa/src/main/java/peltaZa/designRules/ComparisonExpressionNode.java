package peltaZa.designRules;

import peltaZa.AcmeType;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExpressionOperatorT;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;
import peltaZa.properties.SetType;

/**
 * <p/>
 * A ComparisonExpressionNode compares two values and yields a boolean:
 * <tt>a == b</tt> and <tt>a != b</tt> for values of any kind (numbers by
 * value, ints equal to floats of the same value; strings and enum literals by
 * their text; sets by their members; elements, properties and types by
 * identity), <tt>&lt; &gt; &lt;= &gt;=</tt> for numbers, and <tt>x in S</tt>
 * for membership in a set.
 * </p>
 */
public class ComparisonExpressionNode extends ExpressionNode {

    public ComparisonExpressionNode(int id) {
        super(id);
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public ComparisonExpressionNode(ComparisonExpressionNode copyOf) {
        super(copyOf);
    }

    public ExpressionNode cloneExpressionTree() {
        ComparisonExpressionNode clone = new ComparisonExpressionNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }

    /**
     * The ordering comparisons need numbers, membership a set on the right;
     * equality takes operands of any types. The result is boolean.
     */
    public boolean typecheck() {
        if (!super.typecheck()) {
            return false;
        }
        // Exactly two operands are required. Any other count fails, and the type becomes
        // UNRESOLVABLE_TYPE.
        boolean ok = jjtGetNumChildren() == 2;
        if (ok) {
            AcmeType left = operand(0).getType();
            AcmeType right = operand(1).getType();
            if (getOperator() == ExpressionOperatorT.SET_MEMBER_OP) {
                // Only the right side is checked for membership; the left may be of any type.
                ok = right instanceof SetType;
            } else if (!hasEqualityComparisonOperator()) {
                // The numeric-operator check makes an operator that is none of the comparisons
                // fail here rather than at evaluation.
                ok = hasNumericComparisonOperator() && isNumeric(left) && isNumeric(right);
            } else {
                // Equality only needs both sides resolved, so an int compared with a float passes.
                ok = left != ConstantTypes.UNRESOLVABLE_TYPE && right != ConstantTypes.UNRESOLVABLE_TYPE;
            }
        }
        // The type is set on failure too, so enclosing nodes see UNRESOLVABLE_TYPE.
        setType(ok ? ConstantTypes.BOOLEAN_TYPE : ConstantTypes.UNRESOLVABLE_TYPE);
        return ok;
    }

    private static boolean isNumeric(AcmeType t) {
        return t instanceof IntType || t instanceof FloatType;
    }

    public boolean evaluateAsBoolean() throws DesignRuleEvalException {
        ExpressionOperatorT op = getOperator();
        if (op == ExpressionOperatorT.EQUALS_OP) {
            // Equality uses the same sameMember test as set membership, which covers ints against
            // floats and sets by their members.
            return SetExpressionNode.sameMember(SetExpressionNode.valueOf(operand(0)), SetExpressionNode.valueOf(operand(1)));
        } else if (op == ExpressionOperatorT.NOT_EQUALS_OP) {
            return !SetExpressionNode.sameMember(SetExpressionNode.valueOf(operand(0)), SetExpressionNode.valueOf(operand(1)));
        } else if (op == ExpressionOperatorT.SET_MEMBER_OP) {
            // The left value is evaluated in the same way as for equality, then looked up in the
            // evaluated set.
            return operand(1).evaluateAsSet().contains(SetExpressionNode.valueOf(operand(0)));
        }
        float left = number(operand(0));
        float right = number(operand(1));
        if (op == ExpressionOperatorT.LESS_THAN_OP) {
            return left < right;
        } else if (op == ExpressionOperatorT.GREATER_THAN_OP) {
            return left > right;
        } else if (op == ExpressionOperatorT.LESS_OR_EQUAL_OP) {
            return left <= right;
        } else if (op == ExpressionOperatorT.GREATER_OR_EQUAL_OP) {
            return left >= right;
        }
        // This is reached only for an operator that is not one of the six comparisons or "in";
        // typecheck() rejects such a node as well.
        throw new DesignRuleEvalException("Operator " + op + " is not a comparison in: " + toString());
    }

    /**
     * The value of a numeric operand, evaluated as an int when it is typed int.
     */
    private static float number(ExpressionNode operand) throws DesignRuleEvalException {
        // The choice depends on the type set by typecheck(), which must have run first. An int
        // operand is evaluated as an int and then widened to float.
        if (operand.getType() instanceof IntType) {
            return operand.evaluateAsInt();
        }
        return operand.evaluateAsFloat();
    }

    private ExpressionNode operand(int i) {
        return (ExpressionNode) jjtGetChild(i);
    }

} // end class ComparisonExpressionNode
