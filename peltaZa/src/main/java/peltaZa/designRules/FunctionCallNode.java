package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.IntType;
import peltaZa.properties.SetType;

import java.io.IOException;

/**
 * <p/>
 * A FunctionCallNode is a call <tt>name(arg1, arg2, ...)</tt> in a design
 * rule; the arguments are its children. The name is one of the built-in
 * functions or a design analysis visible from the rule:
 * <ul>
 * <li><tt>size(S)</tt>: the number of members of a set;</li>
 * <li><tt>sum(S)</tt>: the sum of a set of numbers;</li>
 * <li><tt>hasValue(p)</tt>: whether the property p has a value;</li>
 * <li><tt>declaresType(e, T)</tt>: whether the element e declares the type T
 * or a subtype of it;</li>
 * <li><tt>satisfiesType(e, T)</tt>: whether e declares or instantiates T;</li>
 * <li><tt>attached(x, y)</tt>: whether a port and a role are attached to each
 * other, or a component and a connector through one of their ports and
 * roles;</li>
 * <li><tt>connected(x, y)</tt>: whether a component and a connector are
 * attached, or two components (two connectors) are attached to a common
 * connector (component);</li>
 * <li>any other name: the design analysis of that name, called through
 * {@link DesignAnalysis#invoke(ExpressionNode[])}.</li>
 * </ul>
 * </p>
 */
public class FunctionCallNode extends ExpressionNode {

    protected String name;

    /**
     * The scope the call is made in, where analyses are looked up.
     */
    protected Scope callScope;

    public FunctionCallNode(int id, String name) {
        super(id);
        this.name = name;
    }

    /**
     * Copy constructor. The children are not copied.
     */
    public FunctionCallNode(FunctionCallNode copyOf) {
        super(copyOf);
        name = copyOf.name;
        // The scope is shared with the source. cloneExpressionTree then copies the children.
        callScope = copyOf.callScope;
    }

    public ExpressionNode cloneExpressionTree() {
        FunctionCallNode clone = new FunctionCallNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }

    public void setExprTreeScope(Scope newScope) {
        // The scope is stored before delegating, so analysis lookups in typecheck and call use the
        // new scope.
        callScope = newScope;
        super.setExprTreeScope(newScope);
    }

    // =====================
    //     TYPECHECKING
    // =====================

    /**
     * Typechecks the arguments, then checks their number and kinds against
     * the function; the type is the function's result type.
     */
    public boolean typecheck() {
        if (!super.typecheck()) {
            return false;
        }
        AcmeType result = resultType();
        // An invalid call gets UNRESOLVABLE_TYPE. As this node is not a ReferenceNode, DesignRule
        // then reports the general "not well-typed" error.
        setType(result == null ? ConstantTypes.UNRESOLVABLE_TYPE : result);
        return result != null;
    }

    /**
     * The result type of the call, or null when the call is not valid.
     */
    private AcmeType resultType() {
        int n = jjtGetNumChildren();
        // Built-in names are tested first, so an analysis named size, sum and so on is never
        // reached.
        if (name.equals("size")) {
            // The count test comes first, so argType(0) is never read on a call with no arguments.
            return (n == 1 && argType(0) instanceof SetType) ? ConstantTypes.INT_TYPE : null;
        } else if (name.equals("sum")) {
            if (n != 1 || !(argType(0) instanceof SetType)) {
                return null;
            }
            // An int set gives int; a set of any other element type gives float.
            return (((SetType) argType(0)).getSetType() instanceof IntType) ? (AcmeType) ConstantTypes.INT_TYPE
                    : (AcmeType) ConstantTypes.FLOAT_TYPE;
        } else if (name.equals("hasValue")) {
            // Only the argument count is checked here; the argument must still evaluate to a
            // property.
            return (n == 1) ? ConstantTypes.BOOLEAN_TYPE : null;
        } else if (name.equals("declaresType") || name.equals("satisfiesType")
                || name.equals("attached") || name.equals("connected")) {
            return (n == 2 && argType(0) instanceof AcmeElementType && argType(1) instanceof AcmeElementType)
                    ? ConstantTypes.BOOLEAN_TYPE : null;
        }
        DesignAnalysis analysis = DesignAnalysis.lookupAnalysis(callScope, name);
        if (analysis == null || analysis.getNumParameters() != n) {
            return null;
        }
        // Only the number of arguments is checked against the analysis. An analysis with no
        // declared result type counts as boolean.
        return (analysis.getResultType() == null) ? ConstantTypes.BOOLEAN_TYPE : analysis.getResultType();
    }

    private AcmeType argType(int i) {
        return arg(i).getType();
    }

    private ExpressionNode arg(int i) {
        return (ExpressionNode) jjtGetChild(i);
    }

    // =====================
    //     EVALUATION
    // =====================

    public boolean evaluateAsBoolean() throws DesignRuleEvalException {
        return callFor(Boolean.class, "a boolean").booleanValue();
    }

    public int evaluateAsInt() throws DesignRuleEvalException {
        // A Float result is truncated, so a sum of 2.5 evaluates as the int 2.
        return callFor(Number.class, "a number").intValue();
    }

    public float evaluateAsFloat() throws DesignRuleEvalException {
        return callFor(Number.class, "a number").floatValue();
    }

    public String evaluateAsString() throws DesignRuleEvalException {
        return callFor(String.class, "a string");
    }

    public SetExpressionNode evaluateAsSet() throws DesignRuleEvalException {
        return callFor(SetExpressionNode.class, "a set");
    }

    public AcmeElement evaluateAsElement() throws DesignRuleEvalException {
        return callFor(AcmeElement.class, "an element");
    }

    public AcmeProperty evaluateAsPropertyRef() throws DesignRuleEvalException {
        return callFor(AcmeProperty.class, "a property");
    }

    public AcmeType evaluateAsTypeRef() throws DesignRuleEvalException {
        return callFor(AcmeType.class, "a type");
    }

    /**
     * Calls the function; its value must be of the given class, described
     * by what in the error otherwise.
     */
    private <T> T callFor(Class<T> kind, String what) throws DesignRuleEvalException {
        Object value = call();
        // isInstance is false for null, so a null result throws with "null" in the message.
        if (kind.isInstance(value)) {
            return kind.cast(value);
        }
        throw new DesignRuleEvalException(toString() + " is not " + what + ": " + value);
    }

    /**
     * Calls the function and returns its value: a Boolean, Integer, Float or
     * String, a set, an element, a property or a type.
     */
    protected Object call() throws DesignRuleEvalException {
        if (name.equals("size")) {
            return Integer.valueOf(arg(0).evaluateAsSet().size());
        } else if (name.equals("sum")) {
            return sum(arg(0).evaluateAsSet());
        } else if (name.equals("hasValue")) {
            return Boolean.valueOf(arg(0).evaluateAsPropertyRef().getValue() != null);
        } else if (name.equals("declaresType")) {
            return Boolean.valueOf(arg(0).evaluateAsElement().declaresType(typeArg(1)));
        } else if (name.equals("satisfiesType")) {
            AcmeElement elt = arg(0).evaluateAsElement();
            AcmeElementType type = typeArg(1);
            // The type argument is evaluated once. instantiatesType is consulted only when the
            // element does not declare the type.
            return Boolean.valueOf(elt.declaresType(type) || elt.instantiatesType(type));
        } else if (name.equals("attached")) {
            return Boolean.valueOf(attached(arg(0).evaluateAsElement(), arg(1).evaluateAsElement()));
        } else if (name.equals("connected")) {
            return Boolean.valueOf(connected(arg(0).evaluateAsElement(), arg(1).evaluateAsElement()));
        }
        // The analysis is looked up again at each call, in the current callScope. The nodes are
        // passed unevaluated, and the analysis evaluates them itself.
        DesignAnalysis analysis = DesignAnalysis.lookupAnalysis(callScope, name);
        if (analysis == null) {
            throw new DesignRuleEvalException("No design analysis named " + name + " is visible from " + toString());
        }
        ExpressionNode[] actuals = new ExpressionNode[jjtGetNumChildren()];
        for (int i = 0; i < actuals.length; i++) {
            actuals[i] = arg(i);
        }
        return analysis.invoke(actuals);
    }

    private AcmeElementType typeArg(int i) throws DesignRuleEvalException {
        AcmeType type = arg(i).evaluateAsTypeRef();
        if (!(type instanceof AcmeElementType)) {
            throw new DesignRuleEvalException(arg(i).toString() + " is not an element type in " + toString());
        }
        return (AcmeElementType) type;
    }

    private Object sum(SetExpressionNode set) throws DesignRuleEvalException {
        float total = 0;
        boolean allInts = true;
        AcmeEnumeration members = set.enumerate();
        while (members.moreItems()) {
            AcmeObject m = members.getNextItem();
            if (m instanceof AcmeInt) {
                total += ((AcmeInt) m).getValue();
            } else if (m instanceof AcmeFloat) {
                total += ((AcmeFloat) m).getValue();
                allInts = false;
            } else if (m instanceof ExpressionNode) {
                total += ((ExpressionNode) m).evaluateAsFloat();
                // An expression member is always evaluated as a float, but it keeps the result an
                // int only if its type is IntType.
                allInts = allInts && ((ExpressionNode) m).getType() instanceof IntType;
            } else {
                throw new DesignRuleEvalException("sum over a set with a member that is not a number: " + m);
            }
        }
        // Examples: {1, 2} gives Integer 3, {1, 2.5} gives Float 3.5, and an empty set gives
        // Integer 0.
        return allInts ? (Object) Integer.valueOf((int) total) : (Object) Float.valueOf(total);
    }

    /**
     * Port and role: an attachment joins them. Component and connector: one
     * joins a port of the component with a role of the connector.
     */
    private static boolean attached(AcmeElement x, AcmeElement y) {
        // The arguments are swapped so that x is the port or component; attached(role, port)
        // therefore equals attached(port, role).
        if (x instanceof AcmeConnector || x instanceof AcmeRole) {
            AcmeElement tmp = x;
            x = y;
            y = tmp;
        }
        // Attachments are looked up only in x's system. Any pair other than port–role or
        // component–connector finds no match and gives false.
        AcmeSystem sys = systemOf(x);
        if (sys == null) {
            return false;
        }
        AcmeEnumeration atts = sys.getAttachments();
        while (atts.moreItems()) {
            AcmeAttachment att = (AcmeAttachment) atts.getNextItem();
            // Attachments missing a port or a role are skipped.
            if (att.getPort() == null || att.getRole() == null) {
                continue;
            }
            if (x instanceof AcmePort && y instanceof AcmeRole) {
                if (att.getPort() == x && att.getRole() == y) {
                    return true;
                }
            } else if (x instanceof AcmeComponent && y instanceof AcmeConnector) {
                if (att.getPort().getParent() == x && att.getRole().getParent() == y) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Directly attached, or attached to a common neighbour of the other kind.
     */
    private static boolean connected(AcmeElement x, AcmeElement y) {
        if (attached(x, y)) {
            return true;
        }
        AcmeSystem sys = systemOf(x);
        // Two hops are tried only for two components or two connectors. A component–connector pair
        // that is not attached gives false.
        if (sys == null || (x instanceof AcmeComponent) != (y instanceof AcmeComponent)) {
            return false;
        }
        AcmeEnumeration neighbours = (x instanceof AcmeComponent) ? sys.getConnectors() : sys.getComponents();
        while (neighbours.moreItems()) {
            AcmeElement n = (AcmeElement) neighbours.getNextItem();
            if (attached(x, n) && attached(y, n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The system an element (or the element owning a port or role) is in.
     */
    private static AcmeSystem systemOf(AcmeElement elt) {
        // A port or role is placed in the system of the element that owns it. Only a direct parent
        // system counts.
        AcmeElement cur = (elt instanceof AcmePort || elt instanceof AcmeRole) ? elt.getParent() : elt;
        if (cur != null && cur.getParent() instanceof AcmeSystem) {
            return (AcmeSystem) cur.getParent();
        }
        return null;
    }

    // =====================
    //     EXPORT
    // =====================

    /**
     * Export errors are swallowed; the result is then the empty string.
     */
    public String toString() {
        return ArmaniText.of(this);
    }

    /**
     * Writes <tt>name(arg1, arg2)</tt>.
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        ArmaniText.begin(this, s);
        s.write(name + "(");
        // Arguments are separated by ", ", so a call with no arguments prints as "name()".
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            if (i > 0) {
                s.write(", ");
            }
            jjtGetChild(i).exportArmani(s);
        }
        s.write(")");
        ArmaniText.end(this, s);
    }

} // end class FunctionCallNode
