package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeBoolean;
import peltaZa.properties.AcmeEnum;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.AcmeString;
import peltaZa.properties.AnyType;
import peltaZa.properties.BooleanType;
import peltaZa.properties.EnumType;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;
import peltaZa.properties.SetType;
import peltaZa.properties.StringType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;

/**
 * <p/>
 * A SetExpressionNode is a set in a design rule. As written in a rule,
 * <tt>{e1, e2, ...}</tt>, its members are its children, and evaluating it
 * gives a TransientSet of their values. A set without children evaluates to
 * itself. Sets are also property values.
 * </p><p>
 * The values sets hold are elements, properties and types as themselves,
 * primitive values as AcmeBoolean, AcmeInt, AcmeFloat and AcmeString, and
 * sets as SetExpressionNodes. Members are compared by value (see
 * {@link #sameMember(Object, Object)}).
 * </p>
 */
public class SetExpressionNode extends ExpressionNode implements AcmePropertyValue {

    /**
     * The type of the members of this set.
     */
    protected AcmeType memberType;


    /**
     * Constructs an empty set of any member type.
     */
    public SetExpressionNode(int id) {
        // A new set is typed at once, over any, so getType is never null before typecheck runs.
        super(id);
        // This stores the shared any instance, so setTypeOver recognises it by identity and gives
        // the any set type.
        setSetType(anyType());
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public SetExpressionNode(SetExpressionNode copyOf) {
        super(copyOf);
        // This assigns the field directly rather than through setSetType, so no new set type is
        // built for the copy.
        memberType = copyOf.memberType;
    }

    public ExpressionNode cloneExpressionTree() {
        SetExpressionNode clone = new SetExpressionNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }


    /**
     * Returns the number of members.
     */
    public int size() {
        // This counts child expressions, so {1, 1} has size 2 here; only TransientSet drops
        // duplicates.
        return jjtGetNumChildren();
    }

    /**
     * Returns a new enumeration of the members.
     */
    public AcmeEnumeration enumerate() {
        AcmeVector items = new AcmeVector();
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            // The enumeration yields the member expressions themselves, not their values; each
            // child must be an AcmeObject.
            items.addItem((AcmeObject) children[i]);
        }
        return items.enumerate();
    }

    /**
     * Returns the type of the members of this set.
     */
    public AcmeType getSetType() {
        return memberType;
    }

    /**
     * Sets the member type (null means any); the type of the expression
     * becomes the set type over it.
     */
    public void setSetType(AcmeType newMemberType) {
        // Null is mapped to the shared any instance, because setTypeOver and commonType compare
        // against it with ==.
        memberType = (newMemberType == null) ? anyType() : newMemberType;
        // A set type over any is the shared ANY_SET_TYPE; any other member type gets a fresh
        // SetType on every call.
        setType(setTypeOver(memberType));
    }

    /**
     * Tells whether a member of this set equals the candidate.
     */
    public boolean contains(Object candidate) {
        AcmeEnumeration members = enumerate();
        while (members.moreItems()) {
            // This is a linear scan with sameMember, so contains is O(n) and filling a set of n
            // members by addMember is O(n²).
            if (sameMember(members.getNextItem(), candidate)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Typechecks the members; the member type becomes their common type.
     */
    public boolean typecheck() {
        if (!super.typecheck()) {
            return false;
        }
        AcmeType common = null;
        // The fold starts from null, which commonType ignores; for example, {1, 2.5} gives int
        // then float, so the common type is float.
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            common = commonType(common, ((ExpressionNode) children[i]).getType());
        }
        // With no children, common is still null, which becomes any.
        setSetType(common);
        return true;
    }

    /**
     * Returns the set of the values of the members, or this set when it has
     * no member expressions.
     */
    public SetExpressionNode evaluateAsSet() throws DesignRuleEvalException {
        // A childless node has nothing to evaluate and stands for its own value; TransientSet also
        // has no children but overrides this.
        if (jjtGetNumChildren() == 0) {
            return this;
        }
        // memberType is any until typecheck has run, so the result is typed over any for an
        // unchecked set.
        TransientSet result = new TransientSet(memberType);
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            // Each child is evaluated by its own type, not by memberType; {1, 1.0} yields one
            // member because addMember compares numbers by value.
            result.addMember(valueOf((ExpressionNode) children[i]));
        }
        return result;
    }


    /**
     * Export errors are swallowed; the result is then the empty string.
     */
    public String toString() {
        return ArmaniText.of(this);
    }

    /**
     * Writes the set as <tt>{m1, m2, ...}</tt>.
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        ArmaniText.begin(this, s);
        s.write("{");
        AcmeEnumeration members = enumerate();
        boolean first = true;
        while (members.moreItems()) {
            if (!first) {
                // A separator is written before every member but the first, so an empty set is
                // written as {}.
                s.write(", ");
            }
            first = false;
            exportMember(s, members.getNextItem());
        }
        s.write("}");
        ArmaniText.end(this, s);
    }

    private void exportMember(AcmeOutputStream s, AcmeObject member) throws IOException, AcmeException {
        // The first matching kind decides how a member is written; nested sets and literals are
        // nodes and export themselves.
        if (member instanceof Node) {
            ((Node) member).exportArmani(s);
        } else if (member instanceof AcmeType) {
            s.write(((AcmeType) member).getTypeName());
        } else if (member instanceof AcmeElement) {
            // Elements and properties are written by qualified name, so the text names them rather
            // than their contents.
            s.write(((AcmeElement) member).getQualifiedName());
        } else if (member instanceof AcmeProperty) {
            s.write(((AcmeProperty) member).getQualifiedName());
        } else {
            // Primitive values such as AcmeInt and AcmeString fall through to their own text.
            s.write(member.toString());
        }
    }


    // ===========================================================
    // Helpers shared by the set, quantifier and analysis classes
    // ===========================================================

    /**
     * The member type of sets whose members have nothing in common.
     */
    private static final AnyType ANY_MEMBER_TYPE = new AnyType("any");

    /**
     * This is one shared instance; setTypeOver and commonType rely on identity with it, so another
     * AnyType object would not be treated as any.
     */
    static AcmeType anyType() {
        return ANY_MEMBER_TYPE;
    }

    /**
     * Returns the (anonymous) set type over the member type; the any set type
     * when the member type is any or null.
     */
    static AcmeType setTypeOver(AcmeType member) {
        if (member == null || member == anyType()) {
            return ConstantTypes.ANY_SET_TYPE;
        }
        // The empty name makes the type anonymous; two calls over the same member type give
        // distinct, non-identical objects.
        return new SetType("", member);
    }

    /**
     * Returns the narrowest type both types conform to: one of them if it is
     * a supertype of the other, float for int and float, the element base
     * type for two element types, otherwise the any type. A null type is
     * ignored.
     */
    static AcmeType commonType(AcmeType t1, AcmeType t2) {
        // A null on either side returns the other type, so a fold can start from null and an empty
        // fold stays null.
        if (t1 == null) {
            return t2;
        } else if (t2 == null || t1 == t2) {
            return t1;
        } else if (AcmeTypeManager.isLogicalSubtype(t1, t2, false)) {
            return t2;
        } else if (AcmeTypeManager.isLogicalSubtype(t2, t1, false)) {
            return t1;
        } else if ((t1 instanceof IntType || t1 instanceof FloatType)
                && (t2 instanceof IntType || t2 instanceof FloatType)) {
            // For example, int with float gives float, whichever side each is on.
            return ConstantTypes.FLOAT_TYPE;
        } else if (t1 instanceof AcmeElementType && t2 instanceof AcmeElementType) {
            // For example, a component type and a connector type that are not subtypes of each
            // other give the element base type.
            return ConstantTypes.ELEMENT_BASE_TYPE;
        }
        // For example, string with int gives any.
        return anyType();
    }

    /**
     * Returns the type of a set member: elements are typed by their kind,
     * like identifiers that name them.
     */
    static AcmeType typeOfMember(Object member) {
        // Expression members report their typechecked type, so a nested set keeps its set type.
        if (member instanceof ExpressionNode) {
            return ((ExpressionNode) member).getType();
        } else if (member instanceof AcmeType) {
            // A type held as a member is typed as a type reference, not as that type.
            return ConstantTypes.TYPE_REFERENCE_TYPE;
        } else if (member instanceof AcmeSystem) {
            return ConstantTypes.SYSTEM_BASE_TYPE;
        } else if (member instanceof AcmeComponent) {
            return ConstantTypes.COMPONENT_BASE_TYPE;
        } else if (member instanceof AcmeConnector) {
            return ConstantTypes.CONNECTOR_BASE_TYPE;
        } else if (member instanceof AcmePort) {
            return ConstantTypes.PORT_BASE_TYPE;
        } else if (member instanceof AcmeRole) {
            return ConstantTypes.ROLE_BASE_TYPE;
        } else if (member instanceof AcmeElement) {
            // The specific kinds are tested before AcmeElement, which takes any other element.
            return ConstantTypes.ELEMENT_BASE_TYPE;
        } else if (member instanceof AcmeProperty) {
            // A property is typed by its own type, not as a property.
            return ((AcmeProperty) member).getType();
        } else if (member instanceof AcmeBoolean) {
            return ConstantTypes.BOOLEAN_TYPE;
        } else if (member instanceof AcmeInt) {
            return ConstantTypes.INT_TYPE;
        } else if (member instanceof AcmeFloat) {
            return ConstantTypes.FLOAT_TYPE;
        } else if (member instanceof AcmeString) {
            return ConstantTypes.STRING_TYPE;
        } else if (member instanceof AcmeEnum) {
            return ((AcmeEnum) member).getType();
        }
        // A member of any unlisted kind is typed as any, which is also the result for null.
        return anyType();
    }

    /**
     * Evaluates an expression to the value a set holds for it, according to
     * the type of the expression.
     */
    static AcmeObject valueOf(ExpressionNode node) throws DesignRuleEvalException {
        // The node must already be typechecked, since its type picks the evaluation.
        return valueOf(node, node.getType());
    }

    /**
     * Evaluates an expression as a value of the given type.
     */
    static AcmeObject valueOf(ExpressionNode node, AcmeType t) throws DesignRuleEvalException {
        if (t instanceof BooleanType) {
            return new AcmeBoolean(node.evaluateAsBoolean());
        } else if (t instanceof IntType) {
            return new AcmeInt(node.evaluateAsInt());
        } else if (t instanceof FloatType) {
            return new AcmeFloat(node.evaluateAsFloat());
        } else if (t instanceof StringType || t instanceof EnumType) {
            return new AcmeString(node.evaluateAsString());
        } else if (t instanceof SetType) {
            return node.evaluateAsSet();
        } else if (t instanceof AcmeElementType || t instanceof AnyType) {
            return node.evaluateAsElement();
        } else if (t == ConstantTypes.TYPE_REFERENCE_TYPE) {
            return (AcmeObject) node.evaluateAsTypeRef();
        }
        // Every other type, such as a property type, is evaluated as a property reference.
        return node.evaluateAsPropertyRef();
    }

    /**
     * Compares two set members by value: numbers numerically (ints equal
     * floats of the same value), strings and enum literals by their text,
     * booleans by their value, sets by their members, anything else with
     * equals.
     */
    static boolean sameMember(Object m1, Object m2) {
        // The identity test also makes two nulls equal.
        if (m1 == m2) {
            return true;
        } else if (m1 == null || m2 == null) {
            return false;
        } else if (isNumber(m1) && isNumber(m2)) {
            // Ints are widened to float, so 3 equals 3.0; ints above 2^24 can round to the same
            // float and then compare equal.
            return numberOf(m1) == numberOf(m2);
        } else if (isText(m1) && isText(m2)) {
            // An AcmeString "a" equals an AcmeEnum whose value is "a".
            return textOf(m1).equals(textOf(m2));
        } else if (m1 instanceof AcmeBoolean && m2 instanceof AcmeBoolean) {
            return ((AcmeBoolean) m1).getValue() == ((AcmeBoolean) m2).getValue();
        } else if (m1 instanceof SetExpressionNode && m2 instanceof SetExpressionNode) {
            SetExpressionNode s1 = (SetExpressionNode) m1;
            SetExpressionNode s2 = (SetExpressionNode) m2;
            // After the size test, every member of s1 is looked up in s2; nested sets recurse
            // through contains.
            if (s1.size() != s2.size()) {
                return false;
            }
            AcmeEnumeration members = s1.enumerate();
            while (members.moreItems()) {
                if (!s2.contains(members.getNextItem())) {
                    return false;
                }
            }
            return true;
        }
        // Elements, properties and types fall back to equals.
        return m1.equals(m2);
    }

    private static boolean isNumber(Object m) {
        // A FloatLiteralNode counts as a number, so a literal member compares equal to an
        // evaluated float of the same value.
        return m instanceof AcmeInt || m instanceof AcmeFloat || m instanceof FloatLiteralNode;
    }

    private static float numberOf(Object m) {
        if (m instanceof AcmeInt) {
            return ((AcmeInt) m).getValue();
        } else if (m instanceof AcmeFloat) {
            return ((AcmeFloat) m).getValue();
        }
        return ((FloatLiteralNode) m).getValue();
    }

    private static boolean isText(Object m) {
        return m instanceof AcmeString || m instanceof AcmeEnum;
    }

    private static String textOf(Object m) {
        if (m instanceof AcmeString) {
            return ((AcmeString) m).getValue();
        }
        return ((AcmeEnum) m).getValue();
    }

} // end class SetExpressionNode
