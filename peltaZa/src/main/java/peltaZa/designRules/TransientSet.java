package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;

/**
 * <p/>
 * A TransientSet is a set value made while a design rule is evaluated: the
 * value of a set expression, the result of a select or collect, a collection
 * an identifier names, or the result of an external analysis. Its members are
 * held directly rather than as child expressions; duplicates (by value) are
 * kept once. It evaluates to itself.
 * </p>
 */
public class TransientSet extends SetExpressionNode {

    /**
     * The id of transient sets, which are not made by the parser.
     */
    protected static final int TRANSIENT_SET_ID = -1;

    protected AcmeVector members;


    /**
     * Constructs the set of the given items. The member type is their common
     * type.
     */
    public TransientSet(AcmeVector elements) {
        // The id -1 marks a set that the parser did not make.
        super(TRANSIENT_SET_ID);
        // members must exist before the first addMember, since addMember reads it through contains
        // and enumerate.
        members = new AcmeVector();
        AcmeType common = null;
        for (int i = 0; i < elements.getSize(); i++) {
            AcmeObject item = elements.getItemAt(i);
            // The type is folded over every item, including duplicates that addMember drops; an
            // empty vector leaves null, which becomes any.
            common = commonType(common, typeOfMember(item));
            addMember(item);
        }
        setSetType(common);
    }

    /**
     * Constructs an empty set with the given member type.
     */
    public TransientSet(AcmeType elementType) {
        super(TRANSIENT_SET_ID);
        members = new AcmeVector();
        setSetType(elementType);
    }

    /**
     * Copy constructor; the copy has its own member list.
     */
    public TransientSet(TransientSet copyOf) {
        super(copyOf);
        members = new AcmeVector();
        copyOf.members.copyItems(members);
    }

    public ExpressionNode cloneExpressionTree() {
        // This does not call doCloneExpressionTree, because the members are not child nodes.
        return new TransientSet(this);
    }


    /**
     * Adds the member unless the set already holds an equal one.
     */
    public void addMember(AcmeObject member) {
        // Equality is by value, as in sameMember, so 1 and 1.0 are held once.
        if (!contains(member)) {
            members.addItem(member);
        }
    }

    public int size() {
        return members.getSize();
    }

    public AcmeEnumeration enumerate() {
        return members.enumerate();
    }

    /**
     * The type was set when the set was made.
     */
    public boolean typecheck() {
        // The type was fixed when the set was made, and there are no child expressions to check.
        return true;
    }

    public SetExpressionNode evaluateAsSet() {
        return this;
    }

} // end class TransientSet
