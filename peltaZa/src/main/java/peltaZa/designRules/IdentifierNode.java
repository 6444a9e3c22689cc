package peltaZa.designRules;

import peltaZa.AcmeType;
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
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.AcmeRecordField;
import peltaZa.properties.AcmeString;
import peltaZa.properties.AnyType;
import peltaZa.properties.EnumType;
import peltaZa.properties.SetType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;

/**
 * An IdentifierNode is a leaf node of a quantified expression that is an identifier. An identifer is either a single
 * word or a series of two or more words separated by periods (like identifiers in Java).
 * <p>
 * The semantics of an identifier node are that they must resolve to a
 * well-defined value at run-time. Moreover, a valid reference must result in
 * either a property of the same design element as the design rule itself is
 * attached to, or a reference to a contained element of the design element. For
 * example, if a design rule is attached to a client and includes an identifer <tt>size</tt>, then the
 * value of the reference is given by the value of the property <tt>size</tt> of the client toward which
 * the design rule is attached. If the design rule includes a reference to
 * <tt>children.numSlots</tt>, then the expression is a property reference to the property <tt>numSlots</tt> of
 * each of the children of the client.
 * <p>
 * In order to evaluate the value of an identifier (which can be either a
 * <em>string</em>, <em>integer</em>, <em>float</em><em>boolean</em>, a
 * <em>element</em>, a <em>property reference</em>, or a <em>type
 * reference</em>, we use the following strategy: this identifier will inspect
 * the top-level token of the identifier. It will first check to see if the
 * token is the name of a <em>property</em> on the parent node (that is the
 * design element toward which the design rule is attached). If it is, then the
 * identifier <em>is</em> a property reference. The
 * token is resolved to a specific instance of the <tt>AcmeProperty</tt> class,
 * which is returned as the value of the expression. If the token is not a
 * property, the next set of checks depend on the form of the identifier. If the
 * form of the identifier is only one token, (that is, it is a simple
 * identifier), then it is checked to see if it is a <em>type
 * reference</em>. A type reference is a reference to a type defined in this
 * system or the container of the system. If the token is not a type reference,
 * it is checked to see if it is the name of an element bound to a variable in
 * the quantifer of a parent quantified expression node. <p/>
 * If the form of the identifier is more than one token, the parser will
 * interpret it as a sequence of connected names. If the first token is not
 * resolvable as a property or as an element variable, then we assume the
 * reference scope of the identifier is in the scope of a previously defined
 * element (weakly-specified), or in the reference scope of an element (fully-specified).
 * If the form of the identifier is strongly specified then we test several parent elements as potential identifiers.
 * If the parent identifier is a <em>component</em> or
 * <em>connector</em> we check to see the name identifies an exposed port for
 * the element, otherwise we check to see if the identifier resolves to a
 * property reference.
 */

public class IdentifierNode extends ReferenceNode {

    /**
     * Constructor
     *
     * @param id The tree node type of this node.
     */
    public IdentifierNode(final int id) {
        super(id);
        // No referent exists until the identifier is resolved; every evaluate method and typecheck
        // refresh it before use, so null here means "not yet resolved".
        this.referentObject = null;
    }

    /**
     * Copy constructor for use by the {@link #cloneExpressionTree()} method. This object will have the same state, but
     * the children for the object are not cloned in this operation.
     *
     * @param copyOf the IdentifierNode to clone
     */
    public IdentifierNode(final IdentifierNode copyOf) {
        super(copyOf);
        // The clone carries over the same referent that getReferentObject returns, so it can be
        // evaluated without re-resolving first. Children are not handled here; cloneExpressionTree
        // adds them afterwards.
        this.referentObject = copyOf.getReferentObject();

    }

    @Override
    public ExpressionNode cloneExpressionTree() {

        // Build the node-level copy first, then let doCloneExpressionTree clone the children onto
        // it. Building the copy with the id constructor would lose the referent and the rest of
        // the copied state.
        final IdentifierNode clone = new IdentifierNode(this);
        doCloneExpressionTree(clone);
        return clone;

    }

    /**
     * Static method used by the language parser to create new nodes
     */
    public static Node jjtCreate(final int id) {
        return new IdentifierNode(id);
    }

    /**
     * Evaluate this identifier as a <em>boolean expression</em>. This operation will resolve the token and return the value
     * toward which the token refers. A boolean identifier will refer to either a literal value in the type declaration,
     * or a boolean typed property of the Acme Element.
     *
     * @return boolean value toward which the identifier token resolves
     * @throws ReferenceNotFoundException when the boolean identifier can not be resolved to a property reference
     * @throws ExpressionCastException    when the boolean identifier resolves to a reference that is not a boolean type.
     */
    @Override
    public boolean evaluateAsBoolean() throws DesignRuleEvalException {
        // Resolve again on every evaluation. Inside a quantifier the same identifier is bound to a
        // different element on each pass, so a referent cached from an earlier pass would give a
        // stale value.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as boolean.");
        } else if (!AcmeTypeManager.isLogicalSubtype(this.getType(), ConstantTypes.BOOLEAN_TYPE, false)) {
            final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a boolean expression.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.BOOLEAN_TYPE, this.getType(), opMsg);
        } else if (this.referentObject instanceof AcmeProperty) {
            final AcmeProperty prop = (AcmeProperty) this.referentObject;
            // A property declared without a value counts as true, so a rule that reads an unset
            // boolean flag passes instead of failing.
            if (prop.getValue() == null) {
                return true;
            } else {
                return ((AcmeBoolean) prop.getValue()).getValue();
            }
        } else if (this.referentObject instanceof AcmePropertyValue) {
            // Covers a literal value bound directly as the referent, such as an enum or record
            // value resolved earlier.
            return ((AcmeBoolean) this.referentObject).getValue();
        } else if (this.referentObject instanceof AcmeRecordField) {
            return ((AcmeBoolean) ((AcmeRecordField) this.referentObject).getValue()).getValue();
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            // A volatile variable can be declared and still have nothing bound at this moment.
            // That is reported as an unresolved reference, not as a cast error.
            if (tmpVar.referentObject == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject instanceof ExpressionNode) {
                // A variable bound to a subexpression is evaluated on demand, so its value follows
                // whatever that expression resolves to now.
                return ((ExpressionNode) tmpVar.referentObject).evaluateAsBoolean();
            } else if (tmpVar.referentObject instanceof AcmeProperty) {
                final AcmeProperty prop = (AcmeProperty) tmpVar.referentObject;
                return ((AcmeBoolean) prop.getValue()).getValue();
            } else if (tmpVar.referentObject instanceof AcmePropertyValue) {
                return ((AcmeBoolean) tmpVar.referentObject).getValue();
            } else {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a boolean.");
                // The error reports the variable's declared type, not this node's type, because
                // that is what failed to fit.
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.BOOLEAN_TYPE, tmpVar.refObjectType, opMsg);
            }
        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a boolean.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.BOOLEAN_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Evaluate this identifier as a <em>int expression</em>. This operation will resolve the token and return the value
     * toward which the token refers. An integer identifier will refer to either a literal value in the type
     * declaration, or an integer typed property of the Acme Element.
     *
     * @return int value toward which the identifier token resolves
     * @throws ReferenceNotFoundException when the int identifier can not be resolved to a property reference
     * @throws ExpressionCastException    when the int identifier resolves to a reference that is not an int type.
     */
    @Override
    public int evaluateAsInt() throws DesignRuleEvalException {
        // Same order as the boolean case: refresh, null check, then the static type check, then
        // dispatch on the referent class.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as an integer.");
        } else if (!AcmeTypeManager.isLogicalSubtype(this.getType(), ConstantTypes.INT_TYPE, false)) {
            final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as an integer expression.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.INT_TYPE, this.getType(), opMsg);
        } else if (this.referentObject instanceof AcmeProperty) {
            final AcmeProperty prop = (AcmeProperty) this.referentObject;
            if (prop.getValue() instanceof AcmeFloat) {
                // Float values are truncated toward zero by the Java cast, not rounded. For
                // example 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and values beyond the int
                // range clamp to Integer.MAX_VALUE or MIN_VALUE.
                return (int) ((AcmeFloat) prop.getValue()).getValue();
            } else if (prop.getValue() instanceof AcmeInt) {
                return ((AcmeInt) prop.getValue()).getValue();
            } else {
                // A property whose value is neither float nor int, including one with no value at
                // all, is a cast error. Unlike the boolean case, there is no default.
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as an integer expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.INT_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof AcmeFloat) {
            // Same truncation as for property values: 7.99 becomes 7.
            return (int) ((AcmeFloat) this.referentObject).getValue();
        } else if (this.referentObject instanceof AcmeInt) {
            return ((AcmeInt) this.referentObject).getValue();
        } else if (this.referentObject instanceof AcmeRecordField) {
            // A record field is unwrapped the same way as a property. A float field is truncated
            // and an int field is returned as is.
            final AcmeRecordField recField = (AcmeRecordField) this.referentObject;
            if (recField.getValue() instanceof AcmeFloat) {
                return (int) ((AcmeFloat) recField.getValue()).getValue();
            } else if (recField.getValue() instanceof AcmeInt) {
                return ((AcmeInt) recField.getValue()).getValue();
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as an integer expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.INT_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            if (tmpVar.referentObject == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject instanceof ExpressionNode) {
                // Delegates to the bound expression, so any conversion it applies, such as
                // truncation, happens there.
                return ((ExpressionNode) tmpVar.referentObject).evaluateAsInt();
            } else if (tmpVar.referentObject instanceof AcmeProperty) {
                final AcmeProperty prop = (AcmeProperty) tmpVar.referentObject;
                return ((AcmeInt) prop.getValue()).getValue();
            } else if (tmpVar.referentObject instanceof AcmePropertyValue) {
                return ((AcmeInt) tmpVar.referentObject).getValue();
            } else {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as an integer.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.INT_TYPE, tmpVar.refObjectType, opMsg);
            }
        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as an integer.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.INT_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Evaluate this identifier as a <em>float expression</em>. This operation will resolve the token and return the
     * value toward which the token refers. A float identifier will refer to either a literal value in the type
     * declaration, or a float's type property of the Acme Element.
     *
     * @return float value toward which the identifier token resolves
     * @throws ReferenceNotFoundException when the float identifier can not be resolved to a property reference
     * @throws ExpressionCastException    when the float identifier resolves to a reference that is not a float type.
     */
    @Override
    public float evaluateAsFloat() throws DesignRuleEvalException {
        // Same order as the other evaluators: refresh the referent, then check for null, then
        // check the static type, then read the value.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as a float.");
        } else if (!AcmeTypeManager.isLogicalSubtype(this.getType(), ConstantTypes.FLOAT_TYPE, false)) {
            final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a float expression.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.FLOAT_TYPE, this.getType(), opMsg);
        } else if (this.referentObject instanceof AcmeProperty) {
            final AcmeProperty prop = (AcmeProperty) this.referentObject;
            if (prop.getValue() instanceof AcmeFloat) {
                return ((AcmeFloat) prop.getValue()).getValue();
            } else if (prop.getValue() instanceof AcmeInt) {
                // An int is widened to float. Above 2^24 this can lose precision: 16777217 becomes
                // 16777216.
                return ((AcmeInt) prop.getValue()).getValue();
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a float expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.FLOAT_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof AcmeFloat) {
            return ((AcmeFloat) this.referentObject).getValue();
        } else if (this.referentObject instanceof AcmeInt) {
            // An int literal is accepted wherever a float is expected, with the same widening as
            // above.
            return ((AcmeInt) this.referentObject).getValue();
        } else if (this.referentObject instanceof AcmeRecordField) {
            final AcmeRecordField recField = (AcmeRecordField) this.referentObject;
            if (recField.getValue() instanceof AcmeFloat) {
                return ((AcmeFloat) recField.getValue()).getValue();
            } else if (recField.getValue() instanceof AcmeInt) {
                // A record field holding an int widens like a property value does.
                return ((AcmeInt) recField.getValue()).getValue();
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a float expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.FLOAT_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            if (tmpVar.referentObject == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject instanceof ExpressionNode) {
                return ((ExpressionNode) tmpVar.referentObject).evaluateAsFloat();
            } else if (tmpVar.referentObject instanceof AcmeProperty) {
                final AcmeProperty prop = (AcmeProperty) tmpVar.referentObject;
                return ((AcmeFloat) prop.getValue()).getValue();
            } else if (tmpVar.referentObject instanceof AcmePropertyValue) {
                return ((AcmeFloat) tmpVar.referentObject).getValue();
            } else {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a float.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.FLOAT_TYPE, tmpVar.refObjectType, opMsg);
            }
        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a float.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.FLOAT_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Evaluate this identifier as a <em>string expression</em>. This operation will resolve the token and return the
     * value toward which the token refers. An string identifier will refer to either a literal value in the type
     * declaration, or a string typed property of the Acme Element.
     *
     * @return string value toward which the identifier token resolves
     * @throws ReferenceNotFoundException when the string identifier can not be resolved to a property reference
     * @throws ExpressionCastException    when the string identifier resolves to a reference that is not a string type.
     */
    @Override
    public String evaluateAsString() throws DesignRuleEvalException {
        // Same order as the other evaluators. The type test differs because enum-typed identifiers
        // are also accepted as strings.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as a string.");
        } else if (!AcmeTypeManager.isLogicalSubtype(this.getType(), ConstantTypes.STRING_TYPE, false) && !(this.getType() instanceof EnumType)) {
            if (this.referentObject instanceof AcmeEnum) {
                return ((AcmeEnum) this.referentObject).getValue();
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a string expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.STRING_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof AcmeProperty) {
            final AcmeProperty prop = (AcmeProperty) this.referentObject;
            if (prop.getValue() instanceof AcmeString) {
                return ((AcmeString) prop.getValue()).getValue();
            } else if (prop.getValue() instanceof AcmeEnum) {
                return ((AcmeEnum) prop.getValue()).getValue();
            } else if (prop.getValue() == null) {
                return "";
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a string expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.STRING_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof AcmePropertyValue) {
            // Covers a literal value bound directly as the referent. Only string and enum literals
            // convert; any other value type is a cast error.
            if (this.referentObject instanceof AcmeString) {
                return ((AcmeString) this.referentObject).getValue();
            } else if (this.referentObject instanceof AcmeEnum) {
                return ((AcmeEnum) this.referentObject).getValue();
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a string expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.STRING_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof AcmeRecordField) {
            final AcmeRecordField recField = (AcmeRecordField) this.referentObject;
            if (recField.getValue() instanceof AcmeString) {
                return ((AcmeString) recField.getValue()).getValue();
            } else if (recField.getValue() instanceof AcmeEnum) {
                return ((AcmeEnum) recField.getValue()).getValue();
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a string expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.STRING_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            if (tmpVar.referentObject == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject instanceof ExpressionNode) {
                // A variable bound to a subexpression takes whatever string that expression
                // produces now.
                return ((ExpressionNode) tmpVar.referentObject).evaluateAsString();
            } else if (tmpVar.referentObject instanceof AcmeProperty) {
                final AcmeProperty prop = (AcmeProperty) tmpVar.referentObject;
                return ((AcmeString) prop.getValue()).getValue();
            } else if (tmpVar.referentObject instanceof AcmePropertyValue) {
                return ((AcmeString) tmpVar.referentObject).getValue();
            } else {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a string.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.STRING_TYPE, tmpVar.refObjectType, opMsg);
            }
        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a string.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.STRING_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Evaluate this identifier as an <em>element expression</em>. This operation will resolve the token and return the
     * value toward which the token refers. A element type identifier will refer to either a specific reference in the
     * system using a qualified name, or a specific bound variable of a quantifer expression.
     *
     * @return AcmeElement reference toward which the identifier token resolves
     * @throws ReferenceNotFoundException when the element identifier can not be resolved to a element reference
     * @throws ExpressionCastException    when the element identifier resolves to a reference that is not a element
     *                                    type.
     */
    @Override
    public AcmeElement evaluateAsElement() throws DesignRuleEvalException {
        // Refresh on every call, because a quantifier rebinds the element this name refers to on
        // each iteration.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as an element.");
        } else if (!(this.getType() instanceof AcmeElementType) && !(this.getType() instanceof AnyType)) {
            final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as an Element-typed expression.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ELEMENT_BASE_TYPE, this.getType(), opMsg);
        } else if (this.referentObject instanceof AcmeElement) {
            // The element itself is returned, not a copy, so callers see its live state.
            return (AcmeElement) this.referentObject;
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            if (tmpVar.referentObject == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject instanceof ExpressionNode) {
                // A variable bound to a subexpression is evaluated as an element on demand.
                return ((ExpressionNode) tmpVar.referentObject).evaluateAsElement();
            } else if (tmpVar.referentObject instanceof AcmeElement) {
                return ((AcmeElement) tmpVar.referentObject);
            } else {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as an Element.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ELEMENT_BASE_TYPE, tmpVar.refObjectType, opMsg);
            }
        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as an element.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ELEMENT_BASE_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Evaluate this identifier as a <em>property reference</em>. The main use of this operation is for set expressions
     * that are used to specify elements to include in property references where the property expression is an identifer
     * (<i>ie</i> not a element reference directly). This operation will resolve the token and return the value toward
     * which the token refers. A property reference type identifier will refer to either a specific property reference
     * of the system using a qualified name, or a specific bound variable of a quantifer expression.
     *
     * @return AcmeProperty reference toward which the identifier token resolves
     * @throws ReferenceNotFoundException when the property reference identifier can not be resolved to a property
     * @throws ExpressionCastException    when the property reference identifier resolves to a reference that is not of a
     *                                    property type.
     */
    @Override
    public AcmeProperty evaluateAsPropertyRef() throws DesignRuleEvalException {
        // Refresh first so the property returned belongs to the element that is currently bound.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as a property ref.");
        } else if (!(this.getType() instanceof AcmePropertyType)) {
            final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as an Property Reference expression.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.PROPERTY_REFERENCE_TYPE, this.getType(), opMsg);
        } else if (this.referentObject instanceof AcmeProperty) {
            return (AcmeProperty) this.referentObject;
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            if (tmpVar.referentObject == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject instanceof ExpressionNode) {
                // A bound subexpression is evaluated as a property reference on demand.
                return ((ExpressionNode) tmpVar.referentObject).evaluateAsPropertyRef();
            } else if (tmpVar.referentObject instanceof AcmeProperty) {
                return ((AcmeProperty) tmpVar.referentObject);
            } else {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a property reference.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.PROPERTY_REFERENCE_TYPE, tmpVar.refObjectType, opMsg);
            }
        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a property reference.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.PROPERTY_REFERENCE_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Evaluate this identifier as a <em>type expression</em>. This operation will resolve the token and return the value
     * toward which the token refers. A type identifier will refer to either a specific reference in the system
     * using a qualified name, or a specific bound variable of a quantifer expression.
     *
     * @return AcmeType reference toward which the identifier token resolves
     * @throws ReferenceNotFoundException When the type identifier can not be resolved to a specific type
     * @throws ExpressionCastException    when the type identifier resolves to a reference that is not a type.
     */
    @Override
    public AcmeType evaluateAsTypeRef() throws DesignRuleEvalException {
        // Unlike the other evaluators, no static type check comes first. Acceptance depends only
        // on whether the referent is an AcmeType, or a variable bound to one.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as a type reference");
        } else if (this.referentObject instanceof AcmeType) {
            return (AcmeType) this.referentObject;
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            if (tmpVar.referentObject == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject instanceof ExpressionNode) {
                // A bound subexpression is evaluated as a type reference on demand.
                return ((ExpressionNode) tmpVar.referentObject).evaluateAsTypeRef();
            } else if (tmpVar.referentObject instanceof AcmeType) {
                return ((AcmeType) tmpVar.referentObject);
            } else {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a type reference.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.TYPE_REFERENCE_TYPE, tmpVar.refObjectType, opMsg);
            }
        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a type reference.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.TYPE_REFERENCE_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Evaluate this identifer as a <em>set expression</em>. Set expressions are a {@link SetType} of another type listed
     * in the {@link SetType base type list}. The only way to literal sets are as the return values of a quantifed
     * expressions, which must be the right-hand side of a binary expression for either set <em>union</em> or
     * <em>intersection</em> operations. In other this means there are no expressions in design rules guaranteed to
     * return a set, with the exception of an identifer which evaluates to an instance of the {@link AcmeProperty} class
     * whose value is a {@link SetExpressionNode}. This operation specializes this method to handle this situation.
     *
     * @return A {@link SetExpressionNode} of the return value.
     */
    @Override
    public SetExpressionNode evaluateAsSet() throws DesignRuleEvalException {
        // Only an identifier whose computed type is a SetType gets past the check below.
        this.refreshReferentObject();
        if (this.getReferentObject() == null) {
            throw new ReferenceNotFoundException(this.getReferenceScope(), this, "Error! Unable to resolve identifier: "
                    + this.getIdentifier() + " while evaluating expression as a set.");
        } else if (!(this.getType() instanceof SetType)) {
            final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a Set-typed expression.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ANY_SET_TYPE, this.getType(), opMsg);
        } else if (this.referentObject instanceof AcmeProperty) {
            // The set is read from the property's stored value. A property of set type whose
            // stored value is some other kind of object is a cast error.
            final AcmeProperty refProp = (AcmeProperty) this.referentObject;
            if (refProp.getValue() instanceof SetExpressionNode) {
                return (SetExpressionNode) refProp.getValue();
            } else {
                final String opMsg = new String("Error! Unable to cast property: " + this.getIdentifier() + "to a Set-typed expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ANY_SET_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof AcmeRecordField) {
            final AcmeRecordField recField = (AcmeRecordField) this.referentObject;
            if (recField.getValue() instanceof SetExpressionNode) {
                return (SetExpressionNode) recField.getValue();
            } else {
                final String opMsg = new String("Error! Unable to evaluate identifier: " + this.getIdentifier() + "as a set-typed expression.");
                throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ANY_SET_TYPE, this.getType(), opMsg);
            }
        } else if (this.referentObject instanceof VolatileVariable) {
            final VolatileVariable tmpVar = (VolatileVariable) this.referentObject;
            // The lookup fails only when the variable has neither a binding nor a declared type.
            // With a declared type and no binding, it can still yield a set below.
            if (tmpVar.referentObject == null && tmpVar.refObjectType == null) {
                final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " does not have a valid referent object");
                throw new ReferenceNotFoundException(this.getReferenceScope(), this, opMsg);
            } else if (tmpVar.referentObject != null) {
                if (tmpVar.referentObject instanceof ExpressionNode) {
                    // A bound subexpression is evaluated as a set on demand, so its members
                    // reflect the current model.
                    return ((ExpressionNode) tmpVar.referentObject).evaluateAsSet();
                } else if (tmpVar.referentObject instanceof SetExpressionNode) {
                    return (SetExpressionNode) tmpVar.referentObject;
                } else if (tmpVar.referentObject instanceof AcmeProperty) {
                    final AcmeProperty refProp = (AcmeProperty) tmpVar.referentObject;
                    if (refProp.getValue() instanceof SetExpressionNode) {
                        return (SetExpressionNode) refProp.getValue();
                    } else {
                        final String opMsg = new String("Error! Unable to cast property: " + ((AcmeProperty) tmpVar.referentObject).getName()
                                + " referenced by identifier " + this.getIdentifier() + " to a Set-typed expression.");
                        throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ANY_SET_TYPE, this.getType(), opMsg);
                    }
                }
            } else if (tmpVar.refObjectType != null && tmpVar.refObjectType instanceof SetType) {
                // With no binding but a declared set type, the result is a new TransientSet built
                // from the declared element type rather than a failure.
                return new TransientSet(((SetType) tmpVar.refObjectType).getSetType());
            }

            // Reached when the binding is of any other kind, or when the declared type is not a
            // set.
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as a Set.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ANY_SET_TYPE, tmpVar.refObjectType, opMsg);

        } else {
            final String opMsg = new String("Error! Identifier: " + this.getIdentifier() + " can not be evaluated as an element.");
            throw new ExpressionCastException(this.getReferenceScope(), this, ConstantTypes.ELEMENT_BASE_TYPE, this.getType(), opMsg);
        }
    }

    /**
     * Calculate the type of the identifier node from the object it refers to. The referent object of the identifer is
     * stored in the member field <tt>referentObject</tt>.
     */

    @Override
    public boolean typecheck() {
        // The inherited check runs first. If it fails, this node's type is left as it was.
        if (!super.typecheck()) {
            return false;
        }

        try {
            // A resolution error reports failure without touching the type, unlike the null case
            // below, which marks the node unresolvable.
            super.refreshReferentObject();
        } catch (final AcmeResolutionException e) {
            return false;
        }

        if (this.getReferentObject() == null) {
            // An unresolved name is typed UNRESOLVABLE_TYPE so that enclosing nodes see a definite
            // type rather than a stale one.
            this.setType(ConstantTypes.UNRESOLVABLE_TYPE);
            return false;
        } else if (this.getReferentObject() instanceof AcmeProperty) {
            final AcmeProperty refProp = (AcmeProperty) this.getReferentObject();
            // A property reference takes the property's declared type. So x.size has int type, not
            // property-reference type.
            this.setType(refProp.getType());
            return true;
        } else if (this.getReferentObject() instanceof AcmeRecordField) {
            this.setType(((AcmeRecordField) this.getReferentObject()).getType());
            return true;
        } else if (this.getReferentObject() instanceof AcmePropertyType) {
            // When the referent is a property type, that type itself becomes this node's type,
            // which is how type names used as values typecheck.
            this.setType((AcmePropertyType) this.getReferentObject());
            return true;
        } else if (this.getReferentObject() instanceof AcmeEnum) {
            // An enum literal is typed by its enum type. That EnumType is what evaluateAsString
            // accepts.
            this.setType(((AcmeEnum) this.getReferentObject()).getType());
            return true;
        } else if (this.getReferentObject() instanceof AcmeElementType) {
            final AcmeElementType eltType = (AcmeElementType) this.getReferentObject();
            this.setType(eltType);
            return true;
        } else if (this.getReferentObject() instanceof AcmeElement) {
            // Elements are typed by the base type of their kind, never by their declared type. A
            // component of any declared type gets COMPONENT_BASE_TYPE.
            final AcmeElement eltType = (AcmeElement) this.getReferentObject();
            if (eltType instanceof AcmeSystem) {
                this.setType(ConstantTypes.SYSTEM_BASE_TYPE);
            } else if (eltType instanceof AcmeComponent) {
                this.setType(ConstantTypes.COMPONENT_BASE_TYPE);
            } else if (eltType instanceof AcmeConnector) {
                this.setType(ConstantTypes.CONNECTOR_BASE_TYPE);
            } else if (eltType instanceof AcmePort) {
                this.setType(ConstantTypes.PORT_BASE_TYPE);
            } else if (eltType instanceof AcmeRole) {
                this.setType(ConstantTypes.ROLE_BASE_TYPE);
            } else {
                // Element kinds other than system, component, connector, port and role are not
                // typeable here.
                this.setType(ConstantTypes.UNRESOLVABLE_TYPE);
                return false;
            }
            return true;
        } else if (this.getReferentObject() instanceof VolatileVariable) {
            final VolatileVariable var = (VolatileVariable) this.getReferentObject();
            // A volatile variable takes its declared type, and typechecking succeeds whether or
            // not anything is bound yet.
            this.setType(var.refObjectType);
            return true;
        } else {
            this.setType(ConstantTypes.UNRESOLVABLE_TYPE);
            return false;
        }
    }

    /**
     * Return the string equivalent to this identifier, suitable for use in string messages.
     *
     * @return the string value of the identifier
     */
    @Override
    public String toString() {
        // If export throws an IOException or AcmeException, the result is the empty string,
        // because ret is assigned only after a full export and flush.
        String ret = "";
        try {
            final AcmeOutputStream s = new AcmeOutputStream();
            // The printed form is the same Armani text that export produces, including any
            // surrounding parentheses.
            this.exportArmani(s);
            s.flush();
            ret = s.toString();
            s.close();
        } catch (IOException | AcmeException e) {}

        return ret;
    }

    /**
     * Return the string equivalent to this identifier, suitable for use in string messages, with a specified prefix
     *
     * @param prefix the specified prefix
     * @return the string value of the identifier
     */
    @Override
    public String toString(final String prefix) {
        // The prefix is prepended unchanged to the exported text.
        return new StringBuffer().append(prefix).append(this.toString()).toString();
    }

    /**
     * Determine if the identifer refers to a volatile variable, by asking the reference scope whether the first
     * qualified name is one of its volatile variables.
     */
    @Override
    public void resolveVolatileFlag() {
        // Only the first qualified name decides volatility. In v.size, only v is looked up. With
        // no names, null is passed to the lookup.
        String variableName = null;
        if (this.qualifiedNames != null && this.qualifiedNames.size() > 0) {
            variableName = (String) this.qualifiedNames.elementAt(0);
        }
        // Only analysis and quantifier scopes declare volatile variables. Under any other scope,
        // the flag is left as it was.
        if (this.referenceScope instanceof DesignAnalysis) {
            this.setIsVolatile(((DesignAnalysis) this.referenceScope).isVolatileVariable(variableName));
        } else if (this.referenceScope instanceof QuantifiedExpressionNode) {
            this.setIsVolatile(((QuantifiedExpressionNode) this.referenceScope).isVolatileVariable(variableName));
        }
        // The local flag is set before the inherited step runs.
        super.resolveVolatileFlag();
    }

    /**
     * Export the expression node in Armani Syntax. This method converts the local expression to a parseable string in
     * the Armani predicate language. This method can be also be thought of a canonical <tt>toString()</tt> that allows
     * options to be specified.
     *
     * @param s the output stream to write the exported Acme file description to.
     * @throws IOException  could not write to the stream
     * @throws AcmeException
     */
    @Override
    public void exportArmani(final AcmeOutputStream s) throws IOException, AcmeException {
        // Export is wrapped in a region for this node so the output stream can associate the
        // written text with it.
        s.beginRegion(this);
        if (this.getInParentheses()) {
            // Parentheses from the source are written back, so exporting and reparsing keeps the
            // grouping.
            s.write(new StringBuffer().append("(").append(this.getIdentifier()).append(")").toString());
        } else {
            s.write(this.getIdentifier());
        }
        s.endRegion(this);
    }
}
