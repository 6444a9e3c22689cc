package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeInt;

import java.io.IOException;

/**
 * <p/>
 * FloatLiteralNode represents a literal, floating-point value in design rule
 * expressions.
 * </p>
 *
 */
public class FloatLiteralNode extends NumericExpressionNode {


    // ===========================================================
    // Attributes
    // ===========================================================

    protected float value;


    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Factory method used when building within the parser.
     */
    public static Node jjtCreate(int id) {
        // Parser factory. Returns a literal with value 0.0 and FLOAT_TYPE.
        return new FloatLiteralNode(id);
    }

    /**
     * <p/>
     * Constructor: FloatLiteralNode
     * </p>
     */
    public FloatLiteralNode(int id) {
        super(id);
        setType(ConstantTypes.FLOAT_TYPE);
        setValue(0.0F);
    }

    /**
     * Constructs a float literal node with the given value.
     */
    public FloatLiteralNode(int id, float val) {
        super(id);
        setType(ConstantTypes.FLOAT_TYPE);
        setValue(val);
    }


    /**
     * Copy constructor. Returns a <b>shallow copy</b> of the object. In
     * particular, the children of the node are <b>not</b> copied. Use
     * cloneExpressionTree() to obtain a deep copy of this expression object.
     */
    public FloatLiteralNode(FloatLiteralNode copyOf) {
        // Type, operator, parent and parentheses come from the superclass copy. Only the value is
        // copied here.
        super(copyOf);
        setValue(copyOf.getValue());
    }


    /**
     * Returns a <b>deep</b> copy of this expression tree.
     */
    public ExpressionNode cloneExpressionTree() {
        // Overridden so the deep copy stays a FloatLiteralNode and carries the value. A literal
        // normally has no children, so the child cloning does nothing.
        FloatLiteralNode clone = new FloatLiteralNode(this);
        doCloneExpressionTree(clone);
        clone.setType(this.getType());
        clone.setValue(this.getValue());
        return clone;
    }


    // ===========================================================
    // API
    // ===========================================================


    /**
     * <p/>
     * Method: equals
     * </p><p>
     * Tests whether or not this float literal can be equal to a particular
     * object. Floats can be equal to floats, a float expression node, and ints.
     * </p>
     */
    public boolean equals(Object test) {
        // Compares by number, not by node identity. For example, 3.0 equals AcmeFloat 3.0, AcmeInt
        // 3 and any expression that evaluates to 3.0. Because == is used, a NaN literal never
        // equals anything, itself included.
        if (!(test instanceof ExpressionNode)) {

            if (test instanceof AcmeFloat) {
                if (this.getValue() == ((AcmeFloat) test).getValue()) {
                    return true;
                } else {
                    return false;
                }
            } else if (test instanceof AcmeInt) {
                if (this.getValue() == ((AcmeInt) test).getValue()) {
                    return true;
                } else {
                    return false;
                }
            }
            // Any other non-expression object is unequal
            return false;
        } else {
            // The test object is an expression node. Attempt to evaluate it
            // as a float and see if the value matches ours
            try {
                // Evaluating the other node may throw, and any exception, including an unsupported
                // type, counts as unequal.
                ExpressionNode testNode = (ExpressionNode) test;
                if (this.getValue() == testNode.evaluateAsFloat()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // If any kind of exception occurred, return false
                return false;
            } // end try-catch

        } // end if

    } // end of equals()


    public float getValue() {
        return value;
    }


    public void setValue(float val) {
        this.value = val;
    }


    /**
     * Always forces FLOAT_TYPE, overwriting any type set earlier.
     */
    public boolean typecheck() {
        // Literals should always typecheck
        this.setType(ConstantTypes.FLOAT_TYPE);
        return true;
    }

    /**
     * Evaluates this floating-point literal. No internal state changes occur
     * in the evaluate call.
     */
    public float evaluate() {
        return this.value;
    }

    public float evaluateAsFloat() {
        return this.value;
    }

    public int evaluateAsInt() {
        // The Java cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and
        // values beyond the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
        return (int) this.value;
    }

    public String evaluateAsString() {
        // Uses Java float formatting. For example, 1.0F gives "1.0" and 1.0E10F gives "1.0E10".
        return String.valueOf(this.value);
    }


    /**
     * Export errors are swallowed, so this returns an empty string when the export fails before
     * its text is read.
     */
    public String toString() {
        String ret = "";
        try {
            AcmeOutputStream s = new AcmeOutputStream();
            exportArmani(s);
            s.flush();
            ret = s.toString();
            s.close();
        } catch (IOException e) {
        } catch (AcmeException e) {
        }
        return ret;
    }


    /**
     * Generates the toString representation of this literal float with the
     * prefix printed prior to the value.
     */
    public String toString(String prefix) {
        // A null prefix is printed as the text "null".
        return new StringBuffer(String.valueOf(prefix)).append(toString()).toString();
    }

    /* (non-Javadoc)
       * @see peltaZa.AcmeObject#exportArmani(peltaZa.core.io.AcmeOutputStream)
       */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {

        s.beginRegion(this);
        // Use the parentheses flag if it exists
        if (this.getInParentheses()) {
            // The parentheses and the value go out in one write. Children and the operator are
            // never exported for a literal.
            s.write(new StringBuffer("(").append(String.valueOf(value)).append(")").toString());
        } else {
            s.write(String.valueOf(value));
        }
        s.endRegion(this);
    }

} // end of FloatLiteralNode
