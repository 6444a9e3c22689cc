package peltaZa.designRules;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * <p/>
 * Node is the interface of every node of a design rule expression tree, in
 * the style of the JJTree node interface. The parser builds trees through
 * it, and the tree is exported back to Armani text through it.
 * </p>
 */
public interface Node {

    /**
     * Sets the parent of this node.
     */
    public void jjtSetParent(Node n);

    /**
     * Adds a child at position i, growing the child list as needed.
     */
    public void jjtAddChild(Node n, int i);

    /**
     * Returns the child at position i.
     */
    public Node jjtGetChild(int i);

    /**
     * Returns the number of children of this node.
     */
    public int jjtGetNumChildren();

    /**
     * Hook run by the parser once the tree below this node is complete.
     */
    public void doPostParsingProcessing();

    /**
     * Returns the text of this node with the given prefix in front of it.
     */
    public String toString(String prefix);

    /**
     * Writes this node in Armani syntax.
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException;

} // end interface Node
