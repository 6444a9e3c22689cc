package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.properties.AcmeString;

import java.io.IOException;

/**
 * <p/>
 * StringLiteralNode represents a literal string in design rule expressions.
 * It is written in double quotes, with <tt>\"</tt> and <tt>\\</tt> for a
 * quote and a backslash inside it.
 * </p>
 */
public class StringLiteralNode extends ExpressionNode {

    protected String value;

    public StringLiteralNode(int id, String val) {
        super(id);
        // The type is set here, so getType is a string before typecheck runs.
        setType(ConstantTypes.STRING_TYPE);
        value = val;
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public StringLiteralNode(StringLiteralNode copyOf) {
        super(copyOf);
        value = copyOf.value;
    }

    public ExpressionNode cloneExpressionTree() {
        StringLiteralNode clone = new StringLiteralNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }

    /**
     * Literals always typecheck, as strings.
     */
    public boolean typecheck() {
        // The type is set again without looking at children, so typecheck never fails here.
        setType(ConstantTypes.STRING_TYPE);
        return true;
    }

    public String evaluateAsString() {
        // This is the raw value, without quotes or escapes.
        return value;
    }

    public String toString() {
        return ArmaniText.of(this);
    }

    /**
     * Writes the string quoted and escaped, as a string property value is.
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        // For example, the value a"b is written as "a\"b".
        ArmaniText.export(this, new AcmeString(value).toString(), s);
    }

} // end class StringLiteralNode
