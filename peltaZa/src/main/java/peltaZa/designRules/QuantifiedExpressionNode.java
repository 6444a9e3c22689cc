package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.errorManagement.AcmeError;
import peltaZa.properties.BooleanType;
import peltaZa.properties.SetType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p/>
 * A QuantifiedExpressionNode binds variables to the members of a set and
 * evaluates a predicate for them:
 * <ul>
 * <li><tt>forall v1 : T, v2 in S | P</tt>: P holds for every binding;</li>
 * <li><tt>exists v : T in S | P</tt>: P holds for at least one binding;</li>
 * <li><tt>exists unique v : T in S | P</tt>: P holds for exactly one;</li>
 * <li><tt>{select v : T in S | P}</tt>: the set of the members for which P
 * holds;</li>
 * <li><tt>{collect E for v : T in S | P}</tt>: the set of the values of E for
 * the members for which P holds.</li>
 * </ul>
 * Several variables range over all combinations of members. A variable with
 * a declared type ranges only over the members of that type; without one it
 * has the member type of the set. select and collect take one variable.
 * </p><p>
 * The children are the set expression S, the predicate P and, for collect,
 * the projection E, in that order. The node is the scope of P and E, where
 * the variables are found; S is in the scope around the node.
 * </p>
 */
public class QuantifiedExpressionNode extends ExpressionNode implements Scope {

    public static final int FORALL = 0;
    public static final int EXISTS = 1;
    public static final int EXISTS_UNIQUE = 2;
    public static final int SELECT = 3;
    public static final int COLLECT = 4;

    /**
     * Holds one of the five kind constants above; a new node starts as FORALL.
     */
    protected int quantifier;

    /**
     * The bound variables (VolatileVariables), in declaration order.
     */
    protected Vector variables;

    /**
     * The scope around this expression.
     */
    protected Scope outerScope;

    /**
     * Whether the predicate and projection have typechecked with the
     * variables bound; typechecking over an empty set leaves this false, and
     * the check is then made at the first binding during evaluation.
     */
    protected boolean bodyTypechecked;


    public QuantifiedExpressionNode(int id) {
        super(id);
        quantifier = FORALL;
        variables = new Vector();
        bodyTypechecked = false;
    }

    /**
     * Copy constructor. The variables are copied unbound; the children are
     * not copied.
     */
    public QuantifiedExpressionNode(QuantifiedExpressionNode copyOf) {
        super(copyOf);
        quantifier = copyOf.quantifier;
        outerScope = copyOf.outerScope;
        // The copy keeps the typecheck state, so a body checked in the original is not checked
        // again in the copy.
        bodyTypechecked = copyOf.bodyTypechecked;
        variables = new Vector();
        for (int i = 0; i < copyOf.variables.size(); i++) {
            // Each copy gets its own VolatileVariable objects, so binding the copy's variables
            // leaves the original's untouched.
            variables.addElement(new VolatileVariable(copyOf.getVariable(i)));
        }
    }

    /**
     * The copied predicate refers to the copy's variables.
     */
    public ExpressionNode cloneExpressionTree() {
        QuantifiedExpressionNode clone = new QuantifiedExpressionNode(this);
        doCloneExpressionTree(clone);
        // Re-scoping makes the cloned predicate and projection look names up in the clone, not in
        // this node. Without it they would read this node's variables. A clone with no outer scope
        // is left unscoped.
        if (outerScope != null) {
            clone.setExprTreeScope(outerScope);
        }
        return clone;
    }


    /**
     * Sets the kind: FORALL, EXISTS, EXISTS_UNIQUE, SELECT or COLLECT.
     */
    public void setQuantifier(int kind) {
        quantifier = kind;
        // Select and collect get their set type only in typecheck, once the member or projection
        // type is known.
        if (kind == FORALL || kind == EXISTS || kind == EXISTS_UNIQUE) {
            setType(ConstantTypes.BOOLEAN_TYPE);
        }
    }

    /**
     * Declares the next bound variable.
     */
    public void addVariable(VolatileVariable var) {
        variables.addElement(var);
    }

    public VolatileVariable getVariable(int i) {
        return (VolatileVariable) variables.elementAt(i);
    }

    public ExpressionNode getSetExpression() {
        return (ExpressionNode) jjtGetChild(0);
    }

    public ExpressionNode getPredicate() {
        return (ExpressionNode) jjtGetChild(1);
    }

    /**
     * Returns the expression a collect gathers the values of.
     */
    public ExpressionNode getProjection() {
        return (ExpressionNode) jjtGetChild(2);
    }


    // =====================
    //     SCOPE
    // =====================

    /**
     * Returns the variable of that name declared here; other names are looked
     * up in the scope around this expression when bubbleUp is set.
     */
    public Object lookupName(String name, boolean bubbleUp) {
        return VolatileVariable.lookupName(variables, name, bubbleUp, outerScope);
    }

    /**
     * Tells whether the name is a variable of this expression or of an
     * enclosing quantifier or design analysis.
     */
    public boolean isVolatileVariable(String name) {
        if (VolatileVariable.find(variables, name) != null) {
            return true;
        } else if (outerScope instanceof QuantifiedExpressionNode) {
            return ((QuantifiedExpressionNode) outerScope).isVolatileVariable(name);
        } else if (outerScope instanceof DesignAnalysis) {
            return ((DesignAnalysis) outerScope).isVolatileVariable(name);
        }
        return false;
    }

    /**
     * Returns the scope around all the quantifiers that enclose the given
     * scope.
     */
    static Scope outsideQuantifiers(Scope scope) {
        Scope s = scope;
        // Walks out through nested quantifiers. The result is the first scope that is not a
        // quantifier, which may be null.
        while (s instanceof QuantifiedExpressionNode) {
            s = ((QuantifiedExpressionNode) s).outerScope;
        }
        return s;
    }

    /**
     * The set expression is in the given scope; the predicate and projection
     * are in this expression's scope.
     */
    public void setExprTreeScope(Scope newScope) {
        outerScope = newScope;
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            ((ExpressionNode) children[i]).setExprTreeScope(i == 0 ? newScope : this);
        }
    }

    /**
     * Resolves the declared type names of the variables in the scope around
     * this expression, then the type references below it.
     */
    public void resolveTypeReferences() throws AcmeResolutionException {
        // Without an outer scope the declared type names stay unresolved here; typecheck tries
        // them again.
        if (outerScope != null) {
            for (int i = 0; i < variables.size(); i++) {
                VolatileVariable var = getVariable(i);
                if (var.getDeclaredType() == null && var.getDeclaredTypeName() != null) {
                    AcmeType found = lookupTypeName(var.getDeclaredTypeName());
                    if (found == null) {
                        throw new AcmeResolutionException(new AcmeError(this,
                                "Unable to resolve type " + var.getDeclaredTypeName() + " of variable " + var.getName()));
                    }
                    var.setDeclaredType(found);
                }
            }
        }
        super.resolveTypeReferences();
    }

    private AcmeType lookupTypeName(String typeName) {
        Object found = outerScope.lookupName(typeName, true);
        if (found instanceof AcmeType) {
            return (AcmeType) found;
        }
        // Falls back to the types around the element outside all quantifiers. Inside a design
        // analysis that scope is null, and findType then returns null.
        return ReferenceNode.findType(ReferenceNode.selfScopeOf(outerScope), typeName);
    }


    // =====================
    //     TYPECHECKING
    // =====================

    /**
     * Typechecks the set expression (which must be a set), gives untyped
     * variables its member type, then typechecks the predicate (which must be
     * boolean) and projection with the variables bound to a member of the
     * set. Over an empty set, a body that does not typecheck unbound is
     * checked again at the first binding during evaluation.
     */
    public boolean typecheck() {
        // Collect needs a third child, the projection. Every kind needs at least one variable, and
        // select and collect exactly one.
        int needed = (quantifier == COLLECT) ? 3 : 2;
        boolean oneVariable = (quantifier != SELECT && quantifier != COLLECT) || variables.size() == 1;
        if (jjtGetNumChildren() != needed || variables.isEmpty() || !oneVariable
                || !getSetExpression().typecheck() || !(getSetExpression().getType() instanceof SetType)) {
            setType(ConstantTypes.UNRESOLVABLE_TYPE);
            return false;
        }
        AcmeType memberType = ((SetType) getSetExpression().getType()).getSetType();
        if (memberType == null) {
            // A set with no member type lets untyped variables range over any type.
            memberType = SetExpressionNode.anyType();
        }
        for (int i = 0; i < variables.size(); i++) {
            VolatileVariable var = getVariable(i);
            if (var.getDeclaredTypeName() == null) {
                // Untyped variables are retyped on every typecheck, so they follow changes to the
                // set's member type.
                var.refObjectType = memberType;
            } else if (var.getDeclaredType() == null) {
                if (outerScope != null) {
                    var.setDeclaredType(lookupTypeName(var.getDeclaredTypeName()));
                }
                if (var.getDeclaredType() == null) {
                    setType(ConstantTypes.UNRESOLVABLE_TYPE);
                    return false;
                }
            }
        }

        List[] domains;
        try {
            // The set is evaluated now so the body can be checked with real members bound, not
            // only unbound.
            domains = domainsOf(getSetExpression().evaluateAsSet());
        } catch (DesignRuleEvalException e) {
            // The set depends on bindings not made yet: the body is checked unbound.
            domains = null;
        }
        // The current bindings are saved and restored in the finally block, so typechecking leaves
        // the variables as it found them, even when a nested quantifier rebinds them.
        Object[] saved = VolatileVariable.bindingsOf(variables);
        boolean bound = false;
        try {
            if (domains != null && allNonEmpty(domains)) {
                // Binds the first combination: every variable is set to the first member of its
                // domain.
                bindTuple(domains, new int[variables.size()]);
                bound = true;
            }
            bodyTypechecked = typecheckBody();
        } finally {
            VolatileVariable.bind(variables, saved);
        }
        // A failure counts only when the body was checked with members bound. A failure while
        // unbound (empty domain, or a set that cannot be evaluated yet) is left to checkBody at
        // the first binding.
        if (!bodyTypechecked && bound) {
            setType(ConstantTypes.UNRESOLVABLE_TYPE);
            return false;
        }
        setOwnType();
        return true;
    }

    private boolean typecheckBody() {
        ExpressionNode predicate = getPredicate();
        if (!predicate.typecheck()) {
            return false;
        }
        // The predicate must be boolean or a logical subtype of boolean.
        if (!(predicate.getType() instanceof BooleanType)
                && !AcmeTypeManager.isLogicalSubtype(predicate.getType(), ConstantTypes.BOOLEAN_TYPE, false)) {
            return false;
        }
        return quantifier != COLLECT || getProjection().typecheck();
    }

    private void setOwnType() {
        if (quantifier == SELECT) {
            setType(SetExpressionNode.setTypeOver(getVariable(0).refObjectType));
        } else if (quantifier == COLLECT) {
            setType(SetExpressionNode.setTypeOver(getProjection().getType()));
        } else {
            setType(ConstantTypes.BOOLEAN_TYPE);
        }
    }


    // =====================
    //     EVALUATION
    // =====================

    /**
     * Evaluates forall, exists and exists unique.
     */
    public boolean evaluateAsBoolean() throws DesignRuleEvalException {
        if (quantifier == SELECT || quantifier == COLLECT) {
            return super.evaluateAsBoolean();
        }
        List[] domains = domainsOf(getSetExpression().evaluateAsSet());
        if (!allNonEmpty(domains)) {
            // Any empty domain leaves no combinations. Forall is then vacuously true, and exists
            // and exists unique are false.
            return quantifier == FORALL;
        }
        int matches = 0;
        int[] index = new int[variables.size()];
        Object[] saved = VolatileVariable.bindingsOf(variables);
        try {
            do {
                bindTuple(domains, index);
                // Runs before the predicate is evaluated, because the body may not have
                // typechecked yet.
                checkBody();
                if (getPredicate().evaluateAsBoolean()) {
                    matches++;
                    // Exists stops at the first match. Exists unique stops at the second, when the
                    // answer is already false: if 3 of 5 members match, it stops after 2.
                    if (quantifier == EXISTS || (quantifier == EXISTS_UNIQUE && matches > 1)) {
                        break;
                    }
                } else if (quantifier == FORALL) {
                    // Forall stops at the first counterexample; the finally block still restores
                    // the bindings.
                    return false;
                }
            } while (nextTuple(domains, index));
        } finally {
            VolatileVariable.bind(variables, saved);
        }
        if (quantifier == FORALL) {
            return true;
        } else if (quantifier == EXISTS) {
            return matches > 0;
        }
        return matches == 1;
    }

    /**
     * Evaluates select and collect.
     */
    public SetExpressionNode evaluateAsSet() throws DesignRuleEvalException {
        if (quantifier != SELECT && quantifier != COLLECT) {
            return super.evaluateAsSet();
        }
        List[] domains = domainsOf(getSetExpression().evaluateAsSet());
        List selected = new ArrayList();
        // One index is enough because typecheck allows select and collect only one variable.
        int[] index = new int[1];
        Object[] saved = VolatileVariable.bindingsOf(variables);
        try {
            for (index[0] = 0; index[0] < domains[0].size(); index[0]++) {
                bindTuple(domains, index);
                checkBody();
                if (getPredicate().evaluateAsBoolean()) {
                    if (quantifier == SELECT) {
                        selected.add(domains[0].get(index[0]));
                    } else {
                        selected.add(SetExpressionNode.valueOf(getProjection()));
                    }
                }
            }
        } finally {
            VolatileVariable.bind(variables, saved);
        }
        // The result is typed by the variable for select and by the projection for collect,
        // matching setOwnType.
        AcmeType memberType = (quantifier == SELECT) ? getVariable(0).refObjectType : getProjection().getType();
        TransientSet result = new TransientSet(memberType);
        for (int i = 0; i < selected.size(); i++) {
            result.addMember((AcmeObject) selected.get(i));
        }
        return result;
    }

    private void checkBody() throws DesignRuleEvalException {
        if (!bodyTypechecked) {
            if (!typecheckBody()) {
                throw new DesignRuleEvalException("Quantified expression does not typecheck: " + toString());
            }
            // Set once, so later bindings skip the check and setOwnType runs only once.
            bodyTypechecked = true;
            setOwnType();
        }
    }

    /**
     * For each variable, the members of the set it ranges over.
     */
    private List[] domainsOf(SetExpressionNode set) {
        List[] domains = new List[variables.size()];
        for (int i = 0; i < variables.size(); i++) {
            domains[i] = new ArrayList();
            // The set is enumerated again for each variable, because each variable filters it by
            // its own declared type.
            AcmeEnumeration members = set.enumerate();
            while (members.moreItems()) {
                AcmeObject member = members.getNextItem();
                if (conforms(member, getVariable(i).getDeclaredType())) {
                    domains[i].add(member);
                }
            }
        }
        return domains;
    }

    /**
     * Tells whether the member is of the declared type (any member is when
     * there is none).
     */
    private boolean conforms(AcmeObject member, AcmeType type) {
        // A member whose type is the declared type itself conforms at once, as does every member
        // when there is no declared type.
        if (type == null || SetExpressionNode.typeOfMember(member) == type) {
            return true;
        }
        if (member instanceof AcmeElement && type instanceof AcmeElementType) {
            AcmeElement elt = (AcmeElement) member;
            AcmeElementType eltType = (AcmeElementType) type;
            // An element conforms if it declares or instantiates the type, or if one of its
            // declared types is a declared subtype of it.
            if (elt.declaresType(eltType) || elt.instantiatesType(eltType)) {
                return true;
            }
            AcmeEnumeration declared = elt.getDeclaredTypes();
            while (declared.moreItems()) {
                if (AcmeTypeManager.isDeclaredSubtype((AcmeElementType) declared.getNextItem(), eltType)) {
                    return true;
                }
            }
            // An element that fails these tests does not fall through to the logical subtype test
            // below.
            return false;
        }
        return AcmeTypeManager.isLogicalSubtype(SetExpressionNode.typeOfMember(member), type, false);
    }

    private static boolean allNonEmpty(List[] domains) {
        for (int i = 0; i < domains.length; i++) {
            if (domains[i].isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void bindTuple(List[] domains, int[] index) {
        for (int i = 0; i < index.length; i++) {
            getVariable(i).referentObject = domains[i].get(index[i]);
        }
    }

    /**
     * Steps to the next combination of members, the last variable fastest.
     * Returns false after the last one.
     */
    private static boolean nextTuple(List[] domains, int[] index) {
        // Works like an odometer. With domain sizes 2 and 3, it steps (0,0), (0,1), (0,2), (1,0) …
        // (1,2), six combinations. After the last one every index is back at 0 and the result is
        // false.
        for (int i = index.length - 1; i >= 0; i--) {
            index[i]++;
            if (index[i] < domains[i].size()) {
                return true;
            }
            index[i] = 0;
        }
        return false;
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

    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        ArmaniText.begin(this, s);
        if (quantifier == FORALL) {
            s.write("forall ");
        } else if (quantifier == EXISTS) {
            s.write("exists ");
        } else if (quantifier == EXISTS_UNIQUE) {
            s.write("exists unique ");
        } else if (quantifier == SELECT) {
            s.write("{select ");
        } else {
            s.write("{collect ");
            // Collect writes its projection before the variables, as in {collect E for v in S |
            // P}.
            getProjection().exportArmani(s);
            s.write(" for ");
        }
        for (int i = 0; i < variables.size(); i++) {
            if (i > 0) {
                s.write(", ");
            }
            s.write(getVariable(i).toString());
        }
        s.write(" in ");
        getSetExpression().exportArmani(s);
        s.write(" | ");
        getPredicate().exportArmani(s);
        if (quantifier == SELECT || quantifier == COLLECT) {
            s.write("}");
        }
        ArmaniText.end(this, s);
    }

} // end class QuantifiedExpressionNode
