package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;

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

    public String getValue() {
        return value;
    }

    /**
     * Literals always typecheck, as strings.
     */
    public boolean typecheck() {
        setType(ConstantTypes.STRING_TYPE);
        return true;
    }

    public String evaluateAsString() {
        return value;
    }

    public String toString() {
        return LiteralText.of(this);
    }

    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        StringBuffer buf = new StringBuffer("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                buf.append('\\');
            }
            buf.append(c);
        }
        LiteralText.export(this, buf.append('"').toString(), s);
    }

} // end class StringLiteralNode
