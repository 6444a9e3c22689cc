package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.errorManagement.AcmeError;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmeSet;
import peltaZa.properties.SetType;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p/>
 * A ReferenceNode is an expression that names something: a property, an
 * element, a type, or a variable bound by an enclosing quantifier or design
 * analysis. The name is a dotted identifier, kept as the list of its parts.
 * </p><p>
 * The referent is found again by {@link #refreshReferentObject()} every time
 * it is needed, because variables are rebound while a rule is evaluated:
 * <ol>
 * <li>The first part is <tt>self</tt> (the element the rule is attached to)
 * or is looked up in the reference scope, bubbling up. Quantifier and
 * analysis scopes answer their own variables first and pass other names to
 * the scope around them; elements answer their properties, children and the
 * names visible from their parents.</li>
 * <li>A simple name found nowhere is tried as a type reference: a type of the
 * enclosing families (the family itself, or the families the enclosing
 * elements declare) or of the design.</li>
 * <li>Each further part is looked up, without bubbling up, in what the part
 * before it denotes. A variable stands for its current binding, or for its
 * declared type while unbound; a bound expression is evaluated first.</li>
 * </ol>
 * A name that denotes a collection (for example <tt>self.ports</tt>) or a
 * property whose value is an AcmeSet is given as a VolatileVariable holding
 * the items as a TransientSet, so that it is typed and evaluated as a set.
 * </p>
 */
public class ReferenceNode extends ExpressionNode {

    /**
     * The parts of the dotted identifier, as Strings.
     */
    protected Vector qualifiedNames;

    /**
     * The scope the first part of the identifier is looked up in.
     */
    protected Scope referenceScope;

    /**
     * What the identifier resolved to the last time it was refreshed, or
     * null.
     */
    protected Object referentObject;

    /**
     * Whether the identifier starts with a variable of an enclosing
     * quantifier or design analysis.
     */
    protected boolean isVolatile;


    public ReferenceNode(int id) {
        super(id);
        qualifiedNames = new Vector();
        isVolatile = false;
    }

    /**
     * Copy constructor. The copy has the same identifier, scope and referent;
     * the children are not copied.
     */
    public ReferenceNode(ReferenceNode copyOf) {
        super(copyOf);
        // The copy gets its own list of parts.
        qualifiedNames = new Vector(copyOf.qualifiedNames);
        referenceScope = copyOf.referenceScope;
        // The referent is shared until the copy is refreshed in its own scope.
        referentObject = copyOf.referentObject;
        isVolatile = copyOf.isVolatile;
    }

    public ExpressionNode cloneExpressionTree() {
        ReferenceNode clone = new ReferenceNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }


    /**
     * Returns the dotted identifier, for example <tt>self.ports</tt>.
     */
    public String getIdentifier() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < qualifiedNames.size(); i++) {
            if (i > 0) {
                buf.append(".");
            }
            buf.append((String) qualifiedNames.elementAt(i));
        }
        return buf.toString();
    }

    /**
     * Sets the identifier from its dotted text, replacing the current one.
     */
    public void setIdentifier(String identifier) {
        qualifiedNames = new Vector();
        StringTokenizer tokens = new StringTokenizer(identifier, ".");
        while (tokens.hasMoreTokens()) {
            // Parts are trimmed. StringTokenizer skips empty tokens, so "a..b" gives two parts and
            // an empty identifier gives none, which resolves to null.
            qualifiedNames.addElement(tokens.nextToken().trim());
        }
        // The old referent belonged to the old identifier, so it is cleared.
        referentObject = null;
    }

    public Scope getReferenceScope() {
        return referenceScope;
    }

    public Object getReferentObject() {
        return referentObject;
    }

    public void setIsVolatile(boolean volatileRef) {
        isVolatile = volatileRef;
    }

    /**
     * Makes the given scope the reference scope of this identifier, then
     * works out whether the identifier names a variable of that scope.
     */
    public void setExprTreeScope(Scope newScope) {
        referenceScope = newScope;
        super.setExprTreeScope(newScope);
        // The volatile flag depends on the new scope, so it is worked out only after the scope is
        // set.
        resolveVolatileFlag();
    }


    /**
     * Resolves the identifier again in the reference scope; the result (null
     * if the name denotes nothing) becomes the referent object.
     *
     * @throws AcmeResolutionException if there is no reference scope, or if a
     *                                 bound expression the name goes through
     *                                 cannot be evaluated
     */
    public void refreshReferentObject() throws AcmeResolutionException {
        if (referenceScope == null) {
            throw new AcmeResolutionException(new AcmeError(this,
                    "Unable to resolve identifier " + getIdentifier() + ": it has no scope"));
        }
        referentObject = resolveName();
    }

    /**
     * Checks that the identifier denotes something. Identifiers starting with
     * a variable are not checked, as they depend on the bindings made during
     * evaluation; nothing is checked while there is no scope yet.
     */
    public void resolveInstanceReferences() throws AcmeResolutionException {
        super.resolveInstanceReferences();
        if (referenceScope == null || qualifiedNames.isEmpty()) {
            return;
        }
        refreshReferentObject();
        // An unbound variable resolves to null before evaluation. So a null referent is an error
        // only when the identifier neither is volatile nor starts with a name that the scope gives
        // as a VolatileVariable.
        if (referentObject == null && !isVolatile
                && !(referenceScope.lookupName((String) qualifiedNames.elementAt(0), true) instanceof VolatileVariable)) {
            throw new AcmeResolutionException(new AcmeError(this,
                    "Unable to resolve reference: " + getIdentifier()));
        }
    }


    /**
     * Returns the element (or other scope) the rule around this identifier is
     * attached to.
     */
    protected Scope getSelfScope() {
        return selfScopeOf(referenceScope);
    }

    /**
     * Returns the scope outside all the quantifiers enclosing the given
     * scope, or null inside a design analysis.
     */
    static Scope selfScopeOf(Scope scope) {
        Scope s = QuantifiedExpressionNode.outsideQuantifiers(scope);
        // A design analysis has no self; "self" then resolves to null, and type lookups through
        // findType find nothing.
        return (s instanceof DesignAnalysis) ? null : s;
    }

    private Object resolveName() throws AcmeResolutionException {
        if (qualifiedNames.isEmpty()) {
            return null;
        }
        String first = (String) qualifiedNames.elementAt(0);
        Object cur;
        // "self" is never looked up as a name, so a property or variable called self cannot hide
        // the element.
        if (first.equals("self")) {
            cur = getSelfScope();
        } else {
            cur = referenceScope.lookupName(first, true);
            // Only a simple name falls back to types. A dotted name whose first part is unknown
            // resolves to null.
            if (cur == null && qualifiedNames.size() == 1) {
                cur = findType(getSelfScope(), first);
            }
        }
        // Resolution stops at the first part that denotes nothing, and the whole name is then
        // null.
        for (int i = 1; i < qualifiedNames.size() && cur != null; i++) {
            cur = lookupPart(cur, (String) qualifiedNames.elementAt(i));
        }
        return asReferent(cur);
    }

    /**
     * Looks a type name up in the families around the given element (the
     * element itself if it is a family, and the families it or its parents
     * declare) and then in its design. Returns null if the scope is not an
     * element or the type is not found.
     */
    static AcmeType findType(Scope self, String name) {
        if (!(self instanceof AcmeElement)) {
            return null;
        }
        AcmeType found;
        for (AcmeElement cur = (AcmeElement) self; cur != null; cur = cur.getParent()) {
            if (cur instanceof AcmeDesign) {
                // Once a design is reached its answer is final, even if it is null. Families
                // further out are not searched.
                return ((AcmeDesign) cur).getType(name);
            }
            if (cur instanceof AcmeFamily) {
                found = ((AcmeFamily) cur).getType(name);
                if (found != null) {
                    return found;
                }
            }
            AcmeEnumeration declared = cur.getDeclaredTypes();
            while (declared.moreItems()) {
                AcmeObject type = declared.getNextItem();
                if (type instanceof AcmeFamily) {
                    found = ((AcmeFamily) type).getType(name);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        // Reached only when the parent chain ends without a design.
        AcmeDesign design = ((AcmeElement) self).getParentDesign();
        return (design == null) ? null : design.getType(name);
    }

    /**
     * Looks the name up in what the previous part denotes.
     */
    private Object lookupPart(Object container, String name) throws AcmeResolutionException {
        Object base = container;
        if (base instanceof VolatileVariable) {
            VolatileVariable var = (VolatileVariable) base;
            // An unbound variable is looked into through its type, so p.name can resolve during
            // typecheck before p is bound.
            base = (var.referentObject != null) ? var.referentObject : var.refObjectType;
        }
        // An expression that is itself a scope is searched as it is; any other bound expression is
        // evaluated first.
        if (base instanceof ExpressionNode && !(base instanceof Scope)) {
            base = evaluateBinding((ExpressionNode) base);
        }
        if (base instanceof Scope) {
            // Without bubbling up, a later part is found only inside its container. So self.x
            // never picks up an x from an outer scope.
            return ((Scope) base).lookupName(name, false);
        } else if (base instanceof AcmeElementType) {
            return ((AcmeElementType) base).lookupName(name, false);
        }
        return null;
    }

    /**
     * Evaluates an expression bound to a variable to the element or property
     * it denotes, so that names can be looked up in it.
     */
    private Object evaluateBinding(ExpressionNode bound) throws AcmeResolutionException {
        try {
            if (bound.getType() instanceof AcmeElementType) {
                return bound.evaluateAsElement();
            } else if (bound.getType() instanceof AcmePropertyType) {
                return bound.evaluateAsPropertyRef();
            }
        } catch (DesignRuleEvalException e) {
            throw new AcmeResolutionException(new AcmeError(this,
                    "Unable to resolve identifier " + getIdentifier() + ": " + e.getMessage()));
        }
        // Other types give null, which ends the lookup of the remaining parts.
        return null;
    }

    /**
     * Collections, and properties whose value is an AcmeSet, become a
     * variable bound to the set of their items.
     */
    private Object asReferent(Object found) {
        AcmeVector items;
        AcmeType declared = null;
        if (found instanceof AcmeEnumeration) {
            items = ((AcmeEnumeration) found).castToAcmeVector();
        } else if (found instanceof AcmeVector) {
            items = (AcmeVector) found;
        } else if (found instanceof AcmeProperty && ((AcmeProperty) found).getValue() instanceof AcmeSet) {
            items = ((AcmeSet) ((AcmeProperty) found).getValue()).enumerate().castToAcmeVector();
            // Only a set-valued property brings a declared type. For collections, the set keeps
            // whatever type TransientSet gives it.
            declared = ((AcmeProperty) found).getType();
        } else {
            return found;
        }
        TransientSet set = new TransientSet(items);
        if (declared instanceof SetType) {
            if (((SetType) declared).getSetType() != null) {
                set.setSetType(((SetType) declared).getSetType());
            }
            set.setType(declared);
        }
        // A new holder, named by the full identifier, is made on every refresh, so earlier
        // referents are not changed.
        VolatileVariable holder = new VolatileVariable(getIdentifier(), set.getType());
        holder.referentObject = set;
        return holder;
    }

} // end class ReferenceNode
