package peltaZa.designRules;

import peltaZa.AcmeType;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.globals.ExpressionOperatorT;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.BooleanType;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;
import peltaZa.properties.SetType;
import peltaZa.properties.StringType;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;

/**
 * <p/>
 * ExpressionNode is the base class of the expression objects in design
 * rules. It represents the syntactic elements that comprise the
 * <em>semantics</em> of a design rule (e.g., boolean logic, quantification
 * over sets, numeric expressions, etc.).
 * </p><p>
 * For each expression node, two key actions must be taken: typechecking, and
 * evaluation. This class propagates typechecking and reference resolution to
 * its children; its evaluation methods always throw and are meant to be
 * overridden by specialized subclasses.
 * </p>
 *
 */
public class ExpressionNode extends SimpleNode implements Node,
        TypedEntity {

    // =====================
    //     FIELDS
    // =====================

    /**
     * The type of this expression.
     */
    protected AcmeType type;

    /**
     * The operator (if any) performed by this expression, or NO_OP.
     */
    protected ExpressionOperatorT op;

    /**
     * Whether this expression is enclosed in parentheses when it is printed
     * or exported.
     */
    protected boolean inParentheses;

    /*
     * A reference to the type manager that can be used to access type
     * definitions while checking an expression.
     */
    protected static AcmeTypeManager globalTypeMgr;


    // =====================
    //     CONSTRUCTORS
    // =====================

    /**
     * Constructs an ExpressionNode.
     */
    public ExpressionNode(int id) {
        // A new node starts with no parentheses, UNRESOLVED_TYPE and NO_OP until typechecking or a
        // subclass sets them.
        super(id);
        setInParentheses(false);
        setType(ConstantTypes.UNRESOLVED_TYPE);
        setOperator(ExpressionOperatorT.NO_OP);
    }

    /**
     * Copy constructor. Returns a <b>shallow copy</b> of the node. In
     * particular, the children of the node are <b>not</b> copied. Use the
     * cloneExpressionTree method to obtain a deep copy of this expression object.
     */
    public ExpressionNode(ExpressionNode copyOf) {
        // The parent reference is shared with the source. Cloning the children array copies only
        // the array, so the same child objects are referenced and their parent pointers still lead
        // to the original node.
        super(copyOf.id);
        {
            try {
                setInParentheses(copyOf.getInParentheses());
                this.parent = copyOf.parent;
                setType(copyOf.getType());
                setOperator(copyOf.getOperator());
                if (copyOf.children != null) {
                    this.children = (Node[]) copyOf.children.clone();
                }
            } catch (Throwable e) {
                // Any Throwable raised while copying is rethrown unchanged, without being wrapped
                // or declared.
                throw lombok.Lombok.sneakyThrow(e);
            }
        }
    }


    /**
     * Returns a <b>deep</b> copy of this expression tree.
     */
    public ExpressionNode cloneExpressionTree() {
        // Shallow copy first, then each child is swapped for a deep clone. A subclass must
        // override this to keep its own class, or its clone becomes a plain ExpressionNode.
        ExpressionNode clone = new ExpressionNode(this);
        doCloneExpressionTree(clone);
        return clone;
    }


    // =====================
    //     MAJOR API
    // =====================

    /**
     * Returns the type of this expression.
     */
    public AcmeType getType() {
        return type;
    }


    /**
     * Sets the type of this expression.
     */
    public void setType(AcmeType newType) {
        type = newType;
    }


    /**
     * Returns the operator of this expression, or NO_OP if no operator
     * exists.
     */
    public ExpressionOperatorT getOperator() {
        return op;
    }


    /**
     * Sets the operator of this expression. Should be set to
     * ExpressionOperatorT.NO_OP if no operator exists.
     */
    public void setOperator(ExpressionOperatorT newOp) {
        op = newOp;
    }


    /**
     * Answers whether or not this ExpressionNode is enclosed in
     * parentheses when being printed or unparsed.
     */
    public boolean getInParentheses() {
        return inParentheses;
    }


    /**
     * Sets the parentheses rendering flag. Setting this boolean to true will
     * cause toString and exportArmani to put parentheses around this
     * expression when rendering.
     */
    public void setInParentheses(boolean doParentheses) {
        inParentheses = doParentheses;
    }


    /**
     * Obtains a reference to the type manager shared by all expression nodes.
     */
    public AcmeTypeManager getGlobalTypeMgr() {
        return globalTypeMgr;
    }


    /**
     * Sets the type manager reference shared by all expression nodes.
     */
    public void setGlobalTypeMgr(AcmeTypeManager newTypeMgr) {
        // An instance method, but it writes a static field, so the change applies to every
        // expression node.
        globalTypeMgr = newTypeMgr;
    }


    /**
     * Sets the scope for this expression tree. The "expression tree scope" is
     * the scope whose variable declarations and references should be used to
     * evaluate this expression tree. Here the call is only propagated to the
     * children.
     */
    public void setExprTreeScope(Scope newScope) {
        // A null children array means no children. Every child must be an ExpressionNode, or the
        // cast fails.
        int numChildren;
        if (children == null) {
            numChildren = 0;
        } else {
            numChildren = children.length;
        }

        for (int i = 0; i < numChildren; i++) {
            ((ExpressionNode) children[i]).setExprTreeScope(newScope);
        }
    }


    /**
     * Typechecks the children of this node in order, stopping at the first
     * one that fails. Returns true if all children typecheck, false otherwise.
     */
    public boolean typecheck() {
        boolean typechecks = true;

        // First, typecheck all of the children
        int numChildren;
        if (children == null) {
            numChildren = 0;
        } else {
            numChildren = children.length;
        }
        // Stops at the first failing child, so later children are not typechecked. For example, if
        // the second of three children fails, the third keeps its old type.
        for (int i = 0; (i < numChildren) && (typechecks); i++) {
            boolean tmpBool = ((ExpressionNode) children[i]).typecheck();

            // If any children fail to typecheck, return false
            if (tmpBool == false) {
                typechecks = false;
            }
        }

        return typechecks;
    }


    /**
     * Evaluates this expression node as a boolean expression tree. Subclasses
     * that represent boolean-valued expressions override this; the generic
     * version always throws.
     */
    public boolean evaluateAsBoolean() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating a boolean expression,
        // raise an exception
        if (getType() instanceof BooleanType) {
            // Throughout these evaluateAs methods, a node that already has the requested type gets
            // a DesignRuleEvalException because the subclass did not override the method. Any
            // other type gets an ExpressionCastException with a null scope, the requested type and
            // the node's own type.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsBoolean method,which should " +
                    "be an abstract method.");
        } else {
            // The expression is not of a boolean type
            throw new ExpressionCastException(null, this,
                    ConstantTypes.BOOLEAN_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as a boolean");
        } //

    } // end evaluateAsBoolean()


    /**
     * Evaluates this ExpressionNode as a float expression tree. Subclasses
     * override this; the generic version always throws.
     */
    public float evaluateAsFloat() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating a float, raise an
        // exception
        if (getType() instanceof FloatType) {
            // Only FloatType counts as a match here, so an int-typed node gets the cast exception.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsFloat method,which should be " +
                    "an abstract method.");
        } else {
            // The expression is not of a float type
            throw new ExpressionCastException(null, this,
                    ConstantTypes.FLOAT_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as a float");
        } //

    } // end evaluateAsFloat()


    /**
     * Evaluates this ExpressionNode as an int expression tree. Subclasses
     * override this; the generic version always throws.
     */
    public int evaluateAsInt() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating a float or an int, raise
        // an exception
        if ((getType() instanceof FloatType)
                || (getType() instanceof IntType)) {
            // FloatType also counts as a match, so a float-typed node reaches the eval exception
            // here, not the cast exception.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsInt method,which should be " +
                    "an abstract method.");
        } else {
            // The expression is not of a numeric type
            throw new ExpressionCastException(null, this,
                    ConstantTypes.INT_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as an int");
        } //

    } // end evaluateAsInt()


    /**
     * Evaluates this ExpressionNode as a string expression tree. Subclasses
     * override this; the generic version always throws.
     */
    public String evaluateAsString() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating a string, raise an
        // exception
        if ((getType() instanceof StringType)) {
            // A string-typed node reaches the eval exception. Every other type reports STRING_TYPE
            // as the target.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsString method,which should " +
                    "be an abstract method.");
        } else {
            // The expression is not of a string type
            throw new ExpressionCastException(null, this,
                    ConstantTypes.STRING_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as a string");
        } //

    } // end evaluateAsString()


    /**
     * Evaluates this ExpressionNode as an element expression tree. Subclasses
     * override this; the generic version always throws a
     * DesignRuleEvalException.
     */
    public AcmeElement evaluateAsElement() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating an element, raise an
        // exception
        if ((getType() instanceof AcmeElementType)) {
            // Any AcmeElementType counts as an element match.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsElement method,which should " +
                    "be an abstract method.");
        } else {
            // The expression is not of an element type
            throw new ExpressionCastException(null, this,
                    ConstantTypes.ELEMENT_BASE_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as an element");
        } //

    } // end evaluateAsElement()


    /**
     * Evaluates this ExpressionNode as a property reference expression tree.
     * Subclasses override this; the generic version always throws a
     * DesignRuleEvalException.
     */
    public AcmeProperty evaluateAsPropertyRef() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating a property reference,
        // raise an exception
        if ((getType() instanceof AcmePropertyType)) {
            // Any AcmePropertyType counts as a property reference match.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsPropertyRef method,which should be " +
                    "an abstract method.");
        } else {
            // The expression is not of a property type
            throw new ExpressionCastException(null, this,
                    ConstantTypes.PROPERTY_REFERENCE_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as a property reference");
        } //

    } // end evaluateAsPropertyRef()


    /**
     * Evaluates this ExpressionNode as a type reference expression tree.
     * Subclasses override this; the generic version always throws a
     * DesignRuleEvalException.
     */
    public AcmeType evaluateAsTypeRef() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating a type reference, raise
        // an exception
        if ((getType() == ConstantTypes.TYPE_REFERENCE_TYPE)) {
            // Compared by identity with the single TYPE_REFERENCE_TYPE constant, not by instanceof
            // as in the other evaluateAs methods.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsTypeRef method,which should be " +
                    "an abstract method.");
        } else {
            // The expression is not a type reference
            throw new ExpressionCastException(null, this,
                    ConstantTypes.TYPE_REFERENCE_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as a type object");
        } //

    } // end evaluateAsTypeRef()

    /**
     * Evaluates this ExpressionNode as a set expression tree. Subclasses
     * override this; the generic version always throws a
     * DesignRuleEvalException.
     */
    public SetExpressionNode evaluateAsSet() throws DesignRuleEvalException {
        // If the generic ExpressionNode is evaluating a set, raise an
        // exception
        if ((getType() instanceof SetType)) {
            // Any SetType counts as a match, and ANY_SET_TYPE is reported as the target.
            throw new DesignRuleEvalException("Attempted to evaluate generic " +
                    "ExpressionNode's evaluateAsSet method,which should be " +
                    "an abstract method.");
        } else {
            // The expression is not of a set type
            throw new ExpressionCastException(null, this,
                    ConstantTypes.ANY_SET_TYPE, getType(),
                    "Unable to evaluate generic design rule expression node as a set");
        } //

    } // end evaluateAsSet()


    /**
     * Returns a string representation of this expression tree.
     */
    public String toString() {
        // Renders by child count. One child gives the operator as a prefix with no space. Two
        // children give "a op b", for example "1.0 + 2.0", or "(1.0 + 2.0)" when parenthesised.
        // Zero or more than two children produce marker text, not an exception.
        StringBuffer buf = new StringBuffer();
        if (this.inParentheses) {
            buf.append("(");
        }
        if (jjtGetNumChildren() == 0) {
            buf.append("<invalid expression>");
        } else if (jjtGetNumChildren() == 1) {
            buf.append(op.toString());
            buf.append(jjtGetChild(0).toString());
        } else if (jjtGetNumChildren() == 2) {
            buf.append(jjtGetChild(0).toString());
            buf.append(new StringBuffer(" ").append(getOperator().toString()).append(" ").toString());
            buf.append(jjtGetChild(1).toString());
        } else if (jjtGetNumChildren() > 2) {
            buf.append(" <error, too many children of ExpressionNode> ");
        }
        if (this.inParentheses) {
            buf.append(")");
        }
        return buf.toString();
    }


    /**
     * Export this expression tree to Armani format
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        // The region bracket encloses the parentheses too. Child exports open their own regions
        // nested inside this one.
        s.beginRegion(this);
        if (this.inParentheses) {
            s.write("(");
        }

        // Branches must stay in step with toString, so that the printed form and the exported form
        // match.
        if (jjtGetNumChildren() == 0) {
            // a generic node without children is not a valid expression
            s.write("<invalid expression>");
        } else if (jjtGetNumChildren() == 1) {
            // write out unary prefix operator, followed by child's export
            s.write(op.toString());
            jjtGetChild(0).exportArmani(s);
        } else if (jjtGetNumChildren() == 2) {
            // write out first child export, followed by binary operator,
            // followed by second child
            jjtGetChild(0).exportArmani(s);
            s.write(new StringBuffer(" ").append(getOperator().toString()).append(" ").toString());
            jjtGetChild(1).exportArmani(s);
        } else if (jjtGetNumChildren() > 2) {
            // write out error message
            s.write(" <error, too many children of ExpressionNode> ");
        }


        if (this.inParentheses) {
            s.write(")");
        }
        s.endRegion(this);
    } // end of exportArmani()

    /* (non-Javadoc)
     * @see peltaZa.designRules.SimpleNode#doPostParsingProcessing()
     */
    public void doPostParsingProcessing() {

        // Type references are resolved before instance references. Both share one try block, so if
        // type resolution throws, instance resolution is skipped and the error is only printed.
        try {
            resolveTypeReferences();
            resolveInstanceReferences();
        } catch (AcmeResolutionException e) {
            e.printStackTrace();
        }
        return;
    } // end of doPostParsingProcessing()


    /**
     * Resolves any type structure names in this expression node that are used
     * in designating the type of various nodes within this node's subtree. An
     * AcmeResolutionException is thrown if a name cannot be resolved.
     */
    public void resolveTypeReferences() throws AcmeResolutionException {
        // The actual type resolution is left to the subclasses, so that each
        // can decide whether its children's work has to be done before its
        // own. The only thing done here is to propagate the call down the
        // entire tree.

        // Iterate over the children; if we have a null, that's okay and means
        // that the number of children is zero

        int numChildren;
        if (children == null) {
            numChildren = 0;
        } else {
            numChildren = children.length;
        }

        // Only propagates. Each subclass chooses whether its own resolution runs before or after
        // its children's.
        for (int i = 0; i < numChildren; i++) {
            // Children of an ExpressionNode are ExpressionNodes
            ((ExpressionNode) children[i]).resolveTypeReferences();
        }
    } // end of resolveTypeReferences()


    /**
     * Resolves any instance structure names in this expression tree that are
     * used in evaluating the value of the expression.
     */
    public void resolveInstanceReferences() throws AcmeResolutionException {
        // Iterate over the children; if we have a null, that's okay and means
        // that the number of children is zero

        int numChildren;
        if (children == null) {
            numChildren = 0;
        } else {
            numChildren = children.length;
        }

        for (int i = 0; i < numChildren; i++) {
            // Children of an ExpressionNode are ExpressionNodes
            ((ExpressionNode) children[i]).resolveInstanceReferences();
        }
    } // end of resolveInstanceReferences()


    /**
     * Resolves the volatile flag of this expression tree. By default, the
     * call is simply propagated to all of this node's children.
     */
    public void resolveVolatileFlag() {
        int numChildren;
        if (children == null) {
            numChildren = 0;
        } else {
            numChildren = children.length;
        }

        for (int i = 0; i < numChildren; i++) {
            // Children of an ExpressionNode are ExpressionNodes
            ((ExpressionNode) children[i]).resolveVolatileFlag();
        }
    } // end of resolveVolatileFlag()

    /**
     * Deep-copies the children of this node into the given clone and sets
     * the clone as their parent.
     */
    protected void doCloneExpressionTree(ExpressionNode clone) {
        // With no children there is nothing to replace, and the clone keeps what the shallow copy
        // gave it.
        if (children == null) {
            return;
        }

        int numChildren = children.length;
        Node[] newChildren;

        newChildren = new Node[numChildren];

        for (int i = 0; i < numChildren; i++) {
            // can only cast to an expression here
            ExpressionNode newChild = ((ExpressionNode) children[i]).cloneExpressionTree();
            // Each new child's parent is re-pointed to the clone, so the copied tree never refers
            // back into the original.
            newChild.jjtSetParent(clone);
            newChildren[i] = newChild;
        }
        // Replaces the array the shallow copy constructor cloned, dropping its references to the
        // original children.
        clone.children = newChildren;
    }


    /* (non-Javadoc)
     * @see peltaZa.AcmeObject#exportAcme(peltaZa.core.io.AcmeOutputStream)
     */
    public void exportAcme(AcmeOutputStream s) throws IOException, AcmeException {
    }


    /**
     * True for any operator that yields a boolean: negation, the logical connectives, equality and
     * the four ordering comparisons.
     */
    protected boolean hasBooleanOperator() {
        if ((getOperator() != ExpressionOperatorT.NOT_OP)
                && (getOperator() != ExpressionOperatorT.EQUALS_OP)
                && (getOperator() != ExpressionOperatorT.NOT_EQUALS_OP)
                && (getOperator() != ExpressionOperatorT.LESS_OR_EQUAL_OP)
                && (getOperator() != ExpressionOperatorT.GREATER_OR_EQUAL_OP)
                && (getOperator() != ExpressionOperatorT.LESS_THAN_OP)
                && (getOperator() != ExpressionOperatorT.GREATER_THAN_OP)
                && (getOperator() != ExpressionOperatorT.OR_OP)
                && (getOperator() != ExpressionOperatorT.AND_OP)
                && (getOperator() != ExpressionOperatorT.IMPLIES_OP)
                && (getOperator() != ExpressionOperatorT.IFF_OP)) {
            return false;
        } else {
            return true;
        } // end if
    } // end of hasBooleanOperator()


    /**
     * Operators valid on boolean operands. Equality is included, but the ordering comparisons are
     * not.
     */
    protected boolean hasBooleanLogicOperator() {
        if ((getOperator() != ExpressionOperatorT.NOT_OP)
                && (getOperator() != ExpressionOperatorT.OR_OP)
                && (getOperator() != ExpressionOperatorT.AND_OP)
                && (getOperator() != ExpressionOperatorT.IMPLIES_OP)
                && (getOperator() != ExpressionOperatorT.IFF_OP)
                && (getOperator() != ExpressionOperatorT.EQUALS_OP)
                && (getOperator() != ExpressionOperatorT.NOT_EQUALS_OP)) {
            return false;
        } else {
            return true;
        } // end if
    } // end of hasBooleanLogicOperator()


    /**
     * Strings support only equality and inequality. This is the same set that
     * hasEqualityComparisonOperator checks.
     */
    protected boolean hasStringLogicOperator() {
        if ((getOperator() != ExpressionOperatorT.EQUALS_OP)
                && (getOperator() != ExpressionOperatorT.NOT_EQUALS_OP)) {
            return false;
        } else {
            return true;
        } // end if
    } // end of hasStringLogicOperator()


    /**
     * Numeric comparisons: equality plus the four orderings. They take numbers and yield a
     * boolean.
     */
    protected boolean hasNumericComparisonOperator() {
        if ((getOperator() != ExpressionOperatorT.EQUALS_OP)
                && (getOperator() != ExpressionOperatorT.NOT_EQUALS_OP)
                && (getOperator() != ExpressionOperatorT.LESS_OR_EQUAL_OP)
                && (getOperator() != ExpressionOperatorT.GREATER_OR_EQUAL_OP)
                && (getOperator() != ExpressionOperatorT.LESS_THAN_OP)
                && (getOperator() != ExpressionOperatorT.GREATER_THAN_OP)) {
            return false;
        } else {
            return true;
        } // end if
    } // end of hasNumericComparisonOperator()


    /**
     * Includes the unary UNARY_MINUS_OP as well as the five binary arithmetic operators.
     */
    protected boolean hasNumericOperator() {
        if ((getOperator() != ExpressionOperatorT.PLUS_OP)
                && (getOperator() != ExpressionOperatorT.MINUS_OP)
                && (getOperator() != ExpressionOperatorT.MULT_OP)
                && (getOperator() != ExpressionOperatorT.DIVIDE_OP)
                && (getOperator() != ExpressionOperatorT.MODULO_OP)
                && (getOperator() != ExpressionOperatorT.UNARY_MINUS_OP)) {
            return false;
        } else {
            return true;
        } // end if
    } // end of hasNumericOperator()


    /**
     * Includes SET_MEMBER_OP as well as union, intersection and difference.
     */
    protected boolean hasSetOperator() {
        if ((getOperator() != ExpressionOperatorT.SET_UNION_OP)
                && (getOperator() != ExpressionOperatorT.SET_INTERSECTION_OP)
                && (getOperator() != ExpressionOperatorT.SET_MEMBER_OP)
                && (getOperator() != ExpressionOperatorT.SET_DIFFERENCE_OP)) {
            return false;
        } else {
            return true;
        } // end if
    } // end of hasSetOperator()


    protected boolean hasEqualityComparisonOperator() {
        if ((getOperator() != ExpressionOperatorT.EQUALS_OP)
                && (getOperator() != ExpressionOperatorT.NOT_EQUALS_OP)) {
            return false;
        }

        return true;
    } // end of hasEqualityComparisonOperator()


} // end class ExpressionNode
