/*
 * Checks and evaluates arithmetic over numeric child expressions. typecheck must run before
 * evaluation: it validates the operator and child count, rejects non-numeric operands, and stores
 * int or float as the node's type. Both evaluate methods read that stored type to pick their
 * arithmetic and hand off to each other when it is not theirs, so an int-typed node computes in
 * int and any other in float. Cloning copies the node through the copy constructor, then calls
 * doCloneExpressionTree.
 */
package peltaZa.designRules;

import peltaZa.AcmeType;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExpressionOperatorT;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;

/**
 * <p/>
 * A NumericExpressionNode is an arithmetic expression: a binary operator
 * (+, -, *, /, %) over two numeric children, unary minus over one, or, with
 * NO_OP, a single numeric child. The result is an int when all operands are
 * ints (division then truncates), and a float otherwise. Numeric literals
 * extend this class.
 * </p>
 */
public class NumericExpressionNode extends ExpressionNode {

    public NumericExpressionNode(int id) {
        super(id);
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public NumericExpressionNode(NumericExpressionNode copyOf) {
        super(copyOf);
    }

    public ExpressionNode cloneExpressionTree() {
        NumericExpressionNode clone = new NumericExpressionNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }


    /**
     * Typechecks the operands, which must be numeric; the type is int if
     * they all are ints, float otherwise.
     */
    public boolean typecheck() {
        // If the parent's check fails, false is returned at once, before arity or operand types
        // are looked at.
        if (!super.typecheck()) {
            return false;
        }
        int numChildren = jjtGetNumChildren();
        boolean arityOk;
        // NO_OP and unary minus need exactly one child; every other operator must pass
        // hasNumericOperator and have exactly two.
        if (getOperator() == ExpressionOperatorT.NO_OP || getOperator() == ExpressionOperatorT.UNARY_MINUS_OP) {
            arityOk = (numChildren == 1);
        } else {
            arityOk = hasNumericOperator() && numChildren == 2;
        }
        if (!arityOk) {
            setType(ConstantTypes.UNRESOLVABLE_TYPE);
            return false;
        }
        // An operand that is neither FloatType nor IntType makes the node unresolvable; one float
        // among ints makes it float, so 2 + 1.5 types as float.
        boolean allInts = true;
        for (int i = 0; i < numChildren; i++) {
            AcmeType childType = ((ExpressionNode) children[i]).getType();
            if (childType instanceof FloatType) {
                allInts = false;
            } else if (!(childType instanceof IntType)) {
                setType(ConstantTypes.UNRESOLVABLE_TYPE);
                return false;
            }
        }
        setType(allInts ? (AcmeType) ConstantTypes.INT_TYPE : (AcmeType) ConstantTypes.FLOAT_TYPE);
        return true;
    }

    public int evaluateAsInt() throws DesignRuleEvalException {
        // A node not typed int computes in float and the cast truncates toward zero, so 7 / 2.0
        // gives 3.5, returned as 3.
        if (!(getType() instanceof IntType)) {
            return (int) evaluateAsFloat();
        }
        int left = ((ExpressionNode) jjtGetChild(0)).evaluateAsInt();
        if (getOperator() == ExpressionOperatorT.NO_OP) {
            return left;
        } else if (getOperator() == ExpressionOperatorT.UNARY_MINUS_OP) {
            return -left;
        }
        // The right child is evaluated only for binary operators.
        int right = ((ExpressionNode) jjtGetChild(1)).evaluateAsInt();
        if (getOperator() == ExpressionOperatorT.PLUS_OP) {
            return left + right;
        } else if (getOperator() == ExpressionOperatorT.MINUS_OP) {
            return left - right;
        } else if (getOperator() == ExpressionOperatorT.MULT_OP) {
            return left * right;
        } else if (right == 0) {
            throw new DesignRuleEvalException("Division by zero in design rule expression: " + toString());
        } else if (getOperator() == ExpressionOperatorT.DIVIDE_OP) {
            return left / right;
        }
        return left % right;
    }

    public float evaluateAsFloat() throws DesignRuleEvalException {
        // An int-typed node computes in int and then widens, so 7 / 2 yields 3.0, not 3.5.
        if (getType() instanceof IntType) {
            return evaluateAsInt();
        }
        float left = ((ExpressionNode) jjtGetChild(0)).evaluateAsFloat();
        if (getOperator() == ExpressionOperatorT.NO_OP) {
            return left;
        } else if (getOperator() == ExpressionOperatorT.UNARY_MINUS_OP) {
            return -left;
        }
        float right = ((ExpressionNode) jjtGetChild(1)).evaluateAsFloat();
        if (getOperator() == ExpressionOperatorT.PLUS_OP) {
            return left + right;
        } else if (getOperator() == ExpressionOperatorT.MINUS_OP) {
            return left - right;
        } else if (getOperator() == ExpressionOperatorT.MULT_OP) {
            return left * right;
        } else if (getOperator() == ExpressionOperatorT.DIVIDE_OP) {
            return left / right;
        }
        return left % right;
    }

} // end class NumericExpressionNode
