package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * <p/>
 * BooleanLiteralNode represents the literal <tt>true</tt> or <tt>false</tt> in
 * design rule expressions.
 * </p>
 */
public class BooleanLiteralNode extends ExpressionNode {

    protected boolean value;

    public BooleanLiteralNode(int id, boolean val) {
        super(id);
        // The type is set at construction, so the literal is typed even before typecheck() runs.
        setType(ConstantTypes.BOOLEAN_TYPE);
        value = val;
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public BooleanLiteralNode(BooleanLiteralNode copyOf) {
        super(copyOf);
        value = copyOf.value;
    }

    public ExpressionNode cloneExpressionTree() {
        BooleanLiteralNode clone = new BooleanLiteralNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }

    /**
     * Literals always typecheck, as booleans.
     */
    public boolean typecheck() {
        // No child is consulted, so this never fails.
        setType(ConstantTypes.BOOLEAN_TYPE);
        return true;
    }

    public boolean evaluateAsBoolean() {
        return value;
    }

    public String toString() {
        return ArmaniText.of(this);
    }

    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        // String.valueOf(boolean) gives "true" or "false", which are the literal keywords of the
        // language.
        ArmaniText.export(this, String.valueOf(value), s);
    }

} // end class BooleanLiteralNode
