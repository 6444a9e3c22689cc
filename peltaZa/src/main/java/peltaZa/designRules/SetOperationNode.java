package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExpressionOperatorT;
import peltaZa.properties.SetType;

/**
 * <p/>
 * A SetOperationNode combines two sets: <tt>S union T</tt>,
 * <tt>S intersection T</tt> and <tt>S difference T</tt> (the members of S
 * that are not in T). Members are compared by value, as in sets.
 * </p>
 */
public class SetOperationNode extends ExpressionNode {

    public SetOperationNode(int id) {
        super(id);
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public SetOperationNode(SetOperationNode copyOf) {
        super(copyOf);
    }

    public ExpressionNode cloneExpressionTree() {
        SetOperationNode clone = new SetOperationNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }

    /**
     * Both operands must be sets. The result is a set over the common type of
     * their members (the left operand's member type for a difference).
     */
    public boolean typecheck() {
        if (!super.typecheck()) {
            return false;
        }
        // The typecheck rejects a non-set operator, the membership operator, any count other than
        // two operands, and non-set operands, and marks the node unresolvable.
        if (!hasSetOperator() || getOperator() == ExpressionOperatorT.SET_MEMBER_OP || jjtGetNumChildren() != 2
                || !(operand(0).getType() instanceof SetType) || !(operand(1).getType() instanceof SetType)) {
            setType(ConstantTypes.UNRESOLVABLE_TYPE);
            return false;
        }
        AcmeType left = ((SetType) operand(0).getType()).getSetType();
        AcmeType right = ((SetType) operand(1).getType()).getSetType();
        // A difference is a subset of its left operand, so it keeps the left member type.
        AcmeType member = (getOperator() == ExpressionOperatorT.SET_DIFFERENCE_OP) ? left
                : SetExpressionNode.commonType(left, right);
        // For example, a set of int united with a set of float is typed as a set of float.
        setType(SetExpressionNode.setTypeOver(member));
        return true;
    }

    public SetExpressionNode evaluateAsSet() throws DesignRuleEvalException {
        SetExpressionNode left = operand(0).evaluateAsSet();
        SetExpressionNode right = operand(1).evaluateAsSet();
        ExpressionOperatorT op = getOperator();
        // An unchecked or failed node has no set type, and null gives a result over any.
        AcmeType member = (getType() instanceof SetType) ? ((SetType) getType()).getSetType() : null;
        TransientSet result = new TransientSet(member);
        // The left members come first, so a union keeps the left order and then appends right
        // members not yet present.
        AcmeEnumeration members = left.enumerate();
        while (members.moreItems()) {
            AcmeObject m = members.getNextItem();
            boolean inRight = right.contains(m);
            if (op == ExpressionOperatorT.SET_UNION_OP
                    || (op == ExpressionOperatorT.SET_INTERSECTION_OP && inRight)
                    || (op == ExpressionOperatorT.SET_DIFFERENCE_OP && !inRight)) {
                result.addMember(m);
            }
        }
        if (op == ExpressionOperatorT.SET_UNION_OP) {
            members = right.enumerate();
            while (members.moreItems()) {
                // addMember drops members already held, so a value in both operands appears once.
                result.addMember(members.getNextItem());
            }
        } else if (op != ExpressionOperatorT.SET_INTERSECTION_OP && op != ExpressionOperatorT.SET_DIFFERENCE_OP) {
            throw new DesignRuleEvalException("Operator " + op + " is not a set operator in: " + toString());
        }
        return result;
    }

    private ExpressionNode operand(int i) {
        return (ExpressionNode) jjtGetChild(i);
    }

} // end class SetOperationNode
