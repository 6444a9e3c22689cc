package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * <p/>
 * IntLiteralNode represents a literal integer value in design rule
 * expressions, such as the <tt>2</tt> of <tt>size(self.ports) &gt; 2</tt>.
 * </p>
 */
public class IntLiteralNode extends NumericExpressionNode {

    protected int value;

    public IntLiteralNode(int id, int val) {
        super(id);
        // The type is set at construction, so a literal is typed even before typecheck runs.
        setType(ConstantTypes.INT_TYPE);
        value = val;
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public IntLiteralNode(IntLiteralNode copyOf) {
        super(copyOf);
        value = copyOf.value;
    }

    public ExpressionNode cloneExpressionTree() {
        IntLiteralNode clone = new IntLiteralNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }

    /**
     * Literals always typecheck, as ints.
     */
    public boolean typecheck() {
        // The type is set again, so typecheck leaves the literal as an int regardless of any
        // earlier setType.
        setType(ConstantTypes.INT_TYPE);
        return true;
    }

    public int evaluateAsInt() {
        return value;
    }

    public float evaluateAsFloat() {
        return value;
    }

    public String evaluateAsString() {
        // The value is written in decimal, e.g. -3 becomes "-3", the same text exportArmani
        // writes.
        return String.valueOf(value);
    }

    /**
     * Export errors are swallowed; the result is then the empty string.
     */
    public String toString() {
        return ArmaniText.of(this);
    }

    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        ArmaniText.export(this, String.valueOf(value), s);
    }

} // end class IntLiteralNode
