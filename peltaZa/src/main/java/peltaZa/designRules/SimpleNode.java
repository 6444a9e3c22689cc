package peltaZa.designRules;

import peltaZa.AcmeObject;

/**
 * <p/>
 * SimpleNode is the base class of the design rule expression tree nodes, in
 * the style of the JJTree SimpleNode. It keeps the tree structure (parent,
 * children and the node id the parser gave it); the meaning of the nodes is
 * added by ExpressionNode and its subclasses.
 * </p>
 */
public class SimpleNode extends AcmeObject implements Node {

    /**
     * The parent of this node, or null for the root.
     */
    protected Node parent;

    /**
     * The children of this node, in order; null when the node has none.
     */
    protected Node[] children;

    /**
     * The tree node id given by the parser.
     */
    protected int id;

    /**
     * Constructs a node with the given tree node id and no children.
     */
    public SimpleNode(int i) {
        id = i;
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    /**
     * Puts n at position i, growing the child array when i is past its end.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            // The array is made exactly i+1 long, so adding child 2 first gives three children,
            // two of them null.
            children = new Node[i + 1];
        } else if (i >= children.length) {
            // This grows only to i+1 and copies the old slots, so each add past the end
            // reallocates.
            Node[] grown = new Node[i + 1];
            System.arraycopy(children, 0, grown, 0, children.length);
            children = grown;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        // With no children the array is null, and any index throws NullPointerException.
        return children[i];
    }

    public int jjtGetNumChildren() {
        // A null array means zero children.
        return (children == null) ? 0 : children.length;
    }

    /**
     * Runs the post-parsing hook of every child. Subclasses that have their
     * own processing override this.
     */
    public void doPostParsingProcessing() {
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            // This assumes no null slots, which jjtAddChild leaves when children are added out of
            // order.
            children[i].doPostParsingProcessing();
        }
    }

    /**
     * Returns the text of this node preceded by the prefix.
     */
    public String toString(String prefix) {
        return prefix + toString();
    }

} // end class SimpleNode
