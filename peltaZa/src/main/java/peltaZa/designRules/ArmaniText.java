package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * The Armani text of design rule objects: the toString of the nodes and
 * analyses made from their export, and the frame of a node's export.
 */
final class ArmaniText {

    private ArmaniText() {
    }

    /**
     * Opens the region of a node and, when the node has them, its
     * parenthesis.
     */
    static void begin(ExpressionNode node, AcmeOutputStream s) {
        // The region is opened before "(", so the node's region includes its parentheses.
        s.beginRegion(node);
        if (node.getInParentheses()) {
            s.write("(");
        }
    }

    /**
     * Closes what {@link #begin(ExpressionNode, AcmeOutputStream)} opened.
     */
    static void end(ExpressionNode node, AcmeOutputStream s) {
        if (node.getInParentheses()) {
            s.write(")");
        }
        // The ")" is written first so that it falls inside the region.
        s.endRegion(node);
    }

    /**
     * Writes the text of a literal node, in its region and parentheses.
     */
    static void export(ExpressionNode node, String text, AcmeOutputStream s) {
        begin(node, s);
        s.write(text);
        end(node, s);
    }

    /**
     * The exported text of an object; export errors are swallowed, the
     * result is then the empty string.
     */
    static String of(AcmeObject obj) {
        // A fresh stream starts at indentation 0, and the regions it records are discarded.
        AcmeOutputStream s = new AcmeOutputStream();
        try {
            obj.exportArmani(s);
        } catch (IOException | AcmeException e) {
            // On failure the result is "", so toString() never throws.
            return "";
        }
        return s.toString();
    }
}
