package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * The text of the literal nodes: their export, and their toString made
 * from it.
 */
final class LiteralText {

    private LiteralText() {
    }

    /**
     * Writes the literal's text, in parentheses when the node has them, as
     * the region of the node.
     */
    static void export(ExpressionNode node, String text, AcmeOutputStream s) throws IOException {
        s.beginRegion(node);
        s.write(node.getInParentheses() ? "(" + text + ")" : text);
        s.endRegion(node);
    }

    /**
     * The exported text of a node; export errors are swallowed, the result is
     * then the empty string.
     */
    static String of(ExpressionNode node) {
        String ret = "";
        try {
            AcmeOutputStream s = new AcmeOutputStream();
            node.exportArmani(s);
            s.flush();
            ret = s.toString();
            s.close();
        } catch (IOException e) {
        } catch (AcmeException e) {
        }
        return ret;
    }
}
