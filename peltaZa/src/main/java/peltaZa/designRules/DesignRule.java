package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeDuplicateNameException;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyBearer;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.BooleanType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p/>
 * A DesignRule is a boolean expression attached to an element or type: an
 * <em>invariant</em>, which must hold, or a <em>heuristic</em>, which should.
 * The element or type is the scope of the rule; the rule can be moved to
 * another scope (for example, from the type that declares it to an instance
 * it is evaluated on). A rule is typechecked once per scope before it is
 * evaluated. It carries properties, used by tools as flags and messages.
 * </p><p>
 * Its text (toString) is <tt>invariant &lt;expression&gt;</tt> or
 * <tt>heuristic &lt;expression&gt;</tt>, preceded by <tt>rule name = </tt>
 * when the rule is named; the Armani export adds the
 * properties, as <tt>&lt;&lt; property declarations &gt;&gt;</tt>, and the
 * closing semicolon.
 * </p>
 */
public class DesignRule extends AcmeObject implements AcmePropertyBearer {

    protected ExpressionNode expression;

    protected boolean isInvariant;

    /**
     * The name of the rule, or null for an anonymous rule.
     */
    protected String name;

    protected Scope designRuleScope;

    /**
     * Whether the rule typechecked in its current scope.
     */
    protected boolean wasTypeChecked;

    /**
     * The properties of the rule (AcmeProperties), in the order added.
     */
    protected Vector properties;


    /**
     * Constructs a rule over the expression, in the given scope (which may be
     * null until the rule is attached).
     */
    public DesignRule(ExpressionNode expression, boolean isInvariant, Scope scope) {
        this.expression = expression;
        this.isInvariant = isInvariant;
        this.properties = new Vector();
        this.wasTypeChecked = false;
        // This runs after wasTypeChecked is cleared. Since designRuleScope starts null, any
        // non-null scope is pushed into the expression tree here.
        setDesignRuleScope(scope);
    }

    /**
     * Returns a rule with a deep copy of the expression, the same scope and
     * copies of the properties.
     */
    public AcmeObject copy() {
        // The copy goes through the constructor, so it starts untypechecked even though its scope
        // is the same as this rule's.
        DesignRule ret = new DesignRule(expression.cloneExpressionTree(), isInvariant, designRuleScope);
        ret.name = name;
        for (int i = 0; i < properties.size(); i++) {
            // Each property is copied into the copy's own Vector, so adding or removing properties
            // on the copy leaves this rule's list unchanged.
            ret.properties.addElement(((AcmeProperty) properties.elementAt(i)).copy());
        }
        return ret;
    }


    public ExpressionNode getExpression() {
        return expression;
    }

    public void setName(String newName) {
        name = newName;
    }

    public boolean getIsInvariant() {
        return isInvariant;
    }

    public Scope getDesignRuleScope() {
        return designRuleScope;
    }

    /**
     * Moves the rule to a scope: the names in the expression are looked up
     * there from now on. A new scope needs a new typecheck.
     */
    public void setDesignRuleScope(Scope scope) {
        // Scopes are compared by identity. Setting the same scope again keeps an earlier
        // typecheck.
        if (scope != designRuleScope) {
            wasTypeChecked = false;
        }
        designRuleScope = scope;
        // A null scope detaches the rule but leaves the expression's nodes holding the scope they
        // had.
        if (scope != null) {
            expression.setExprTreeScope(scope);
        }
    }

    public boolean getWasTypeChecked() {
        return wasTypeChecked;
    }


    /**
     * Typechecks the expression, which must be boolean. On failure an error
     * whose source is the first unresolved identifier (or the expression) is
     * reported to the error manager and the typechecking error stack.
     */
    public boolean typecheck() {
        // The expression's type is read only after the tree typechecks. A type other than
        // BooleanType still passes if the type manager counts it as a logical subtype of boolean.
        wasTypeChecked = expression.typecheck()
                && (expression.getType() instanceof BooleanType
                || AcmeTypeManager.isLogicalSubtype(expression.getType(), ConstantTypes.BOOLEAN_TYPE, false));
        if (!wasTypeChecked) {
            AcmeError error;
            // The search is depth-first and takes the leftmost unresolved reference.
            ReferenceNode unresolved = findUnresolved(expression);
            if (unresolved != null) {
                error = new AcmeError(unresolved, "Unable to resolve identifier " + unresolved.getIdentifier()
                        + " in design rule: " + toString());
            } else {
                error = new AcmeError(expression, "Design rule is not a well-typed boolean expression: " + toString());
            }
            // The error is reported to both places on every failing call. A failure leaves
            // wasTypeChecked false, so each later evaluate() typechecks and reports again.
            AcmeErrorManager.errorDetected(error);
            AcmeTypeManager.typecheckingErrorStack.pushCausalError(error);
        }
        return wasTypeChecked;
    }

    private static ReferenceNode findUnresolved(Node node) {
        // This is an identity test against the UNRESOLVABLE_TYPE constant.
        if (node instanceof ReferenceNode && ((ReferenceNode) node).getType() == ConstantTypes.UNRESOLVABLE_TYPE) {
            return (ReferenceNode) node;
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            ReferenceNode found = findUnresolved(node.jjtGetChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Evaluates the rule in its scope, typechecking it first if that has not
     * been done there.
     */
    public boolean evaluate() throws DesignRuleEvalException {
        // A rule already typechecked in this scope goes straight to evaluation. Otherwise a failed
        // typecheck, already reported, becomes an exception.
        if (!wasTypeChecked && !typecheck()) {
            throw new DesignRuleEvalException("Design rule does not typecheck: " + toString());
        }
        return expression.evaluateAsBoolean();
    }

    public void resolveTypeReferences() throws AcmeResolutionException {
        expression.resolveTypeReferences();
    }

    public void resolveInstanceReferences() throws AcmeResolutionException {
        expression.resolveInstanceReferences();
    }


    // =====================
    //     PROPERTIES
    // =====================

    public AcmeProperty getProperty(String propName) {
        // Names must match exactly. addProperty keeps them unique, so the first match is the only
        // one.
        for (int i = 0; i < properties.size(); i++) {
            AcmeProperty prop = (AcmeProperty) properties.elementAt(i);
            if (prop.getName().equals(propName)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * Adds a property.
     *
     * @throws AcmeIllegalNameException if the property has no name or the
     *                                  rule already has a property of that
     *                                  name
     */
    public void addProperty(AcmeProperty prop) throws AcmeIllegalNameException {
        if (prop.getName() == null || prop.getName().length() == 0) {
            throw new AcmeIllegalNameException("A design rule property must have a name");
        }
        if (getProperty(prop.getName()) != null) {
            throw new AcmeDuplicateNameException("The design rule already has a property named " + prop.getName());
        }
        properties.addElement(prop);
    }

    /**
     * Adds a new property with the given name, type and value.
     */
    public void addProperty(String propName, AcmePropertyType type, AcmePropertyValue value)
            throws AcmeIllegalNameException {
        addProperty(new AcmeProperty(propName, type, value));
    }

    public void removeProperty(AcmeProperty prop) {
        // Matching uses equals, and only the first occurrence is removed. A property that is not
        // present is ignored.
        properties.removeElement(prop);
    }

    public void removeProperty(String propName) {
        AcmeProperty prop = getProperty(propName);
        if (prop != null) {
            properties.removeElement(prop);
        }
    }


    // =====================
    //     EXPORT
    // =====================

    /**
     * Returns the rule text, <tt>invariant &lt;expression&gt;</tt> or
     * <tt>heuristic &lt;expression&gt;</tt>, preceded by <tt>rule name = </tt>
     * for a named rule.
     */
    public String toString() {
        return ruleHead() + expression.toString();
    }

    private String ruleHead() {
        String kind = isInvariant ? "invariant " : "heuristic ";
        // For example, an invariant named r over size(self.ports) > 2 reads "rule r = invariant
        // size(self.ports) > 2".
        return (name == null) ? kind : "rule " + name + " = " + kind;
    }

    /**
     * Writes the rule text, the properties if there are any (as
     * <tt>&lt;&lt; name : T = value; ... &gt;&gt;</tt>, like the meta
     * properties of a property) and the closing semicolon.
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        s.beginRegion(this);
        s.write(ruleHead());
        expression.exportArmani(s);
        writeProperties(s, properties.elements());
        // With one property p of type T and value v, the output is "heuristic e << p : T = v;
        // >>;".
        s.writeln(";");
        s.endRegion(this);
    }

    private static void writeProperties(AcmeOutputStream s, Enumeration props) throws IOException {
        // An empty list writes nothing, not an empty "<< >>", so a rule without properties ends
        // directly in ";".
        if (!props.hasMoreElements()) {
            return;
        }
        s.write(" << ");
        while (props.hasMoreElements()) {
            AcmeProperty prop = (AcmeProperty) props.nextElement();
            s.beginRegion(prop);
            s.write(prop.getName());
            // A missing type or value is left out, so a bare property prints as just its name.
            if (prop.getType() != null) {
                s.write(" : " + prop.getType().toString());
            }
            if (prop.getValue() != null) {
                s.write(" = " + prop.getValue().toString());
            }
            // Meta properties come as an AcmeEnumeration, so they are copied into a Vector to get
            // the Enumeration this method recurses on.
            Vector meta = new Vector();
            AcmeEnumeration metaEnum = prop.getProperties();
            while (metaEnum.moreItems()) {
                meta.addElement(metaEnum.getNextItem());
            }
            writeProperties(s, meta.elements());
            s.endRegion(prop);
            // The separator is written after endRegion, outside the property's region. Every
            // property, the last included, is followed by "; ".
            s.write("; ");
        }
        s.write(">>");
    }

} // end class DesignRule
