package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeUnresolvedElementType;
import peltaZa.errorManagement.AcmeError;
import peltaZa.properties.AcmeBoolean;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmeString;
import peltaZa.properties.FloatType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * <p/>
 * A DesignAnalysis is a named function declared in a family and called from
 * design rules. It has formal parameters, a result type and either a body
 * expression (<tt>analysis f(p : T) : R = expr;</tt>) or, for an external
 * analysis, the name of a public static Java method taking one
 * ExpressionNode per parameter (<tt>external analysis f(p : T) : R =
 * pkg.Class.method;</tt>), such as the methods in peltaZa.tools.junli.
 * </p><p>
 * The analysis is the scope of its body: the parameters are variables there,
 * bound to the values of the arguments while the body is evaluated; other
 * names are looked up in the scope the analysis is declared in.
 * </p>
 */
public class DesignAnalysis extends AcmeObject implements Scope {

    protected String name;

    /**
     * The formal parameters (DesignRuleParameters).
     */
    protected Vector parameters;

    /**
     * One VolatileVariable per formal parameter, in the same order.
     */
    protected Vector variables;

    protected AcmeType resultType;

    protected ExpressionNode body;

    /**
     * The qualified name of the Java method of an external analysis, or null.
     */
    protected String externalBinding;

    /**
     * The scope the analysis is declared in (normally its family).
     */
    protected Scope parentScope;

    /**
     * Whether the body has typechecked; it is checked at the first call, with
     * the parameters bound.
     */
    protected boolean bodyTypechecked;


    public DesignAnalysis(String name) {
        this.name = name;
        parameters = new Vector();
        variables = new Vector();
    }

    /**
     * Returns a copy with copied parameters and a deep copy of the body.
     */
    public AcmeObject copy() {
        // Parameters are added through addParameter so the copy gets its own VolatileVariables.
        // The result type and parent scope are shared, and the copy's body is typechecked again at
        // its first call.
        DesignAnalysis ret = new DesignAnalysis(name);
        for (int i = 0; i < parameters.size(); i++) {
            ret.addParameter(getParameter(i).copy());
        }
        ret.resultType = resultType;
        ret.externalBinding = externalBinding;
        ret.parentScope = parentScope;
        if (body != null) {
            // setBody makes the copy the scope of the cloned body, so parameter references resolve
            // to the copy's variables.
            ret.setBody(body.cloneExpressionTree());
        }
        return ret;
    }


    public String getName() {
        return name;
    }

    /**
     * Adds the next formal parameter.
     */
    public void addParameter(DesignRuleParameter param) {
        parameters.addElement(param);
        // The variable keeps the index of its parameter and takes the parameter's type as it is
        // now; resolveTypeReferences updates it later.
        variables.addElement(new VolatileVariable(param.getName(), param.getType()));
    }

    public int getNumParameters() {
        return parameters.size();
    }

    public DesignRuleParameter getParameter(int i) {
        return (DesignRuleParameter) parameters.elementAt(i);
    }

    public AcmeType getResultType() {
        return resultType;
    }

    public void setResultType(AcmeType type) {
        resultType = type;
    }

    /**
     * Sets the body; this analysis becomes the scope of the body.
     */
    public void setBody(ExpressionNode newBody) {
        body = newBody;
        // A new body is typechecked again at the next call.
        bodyTypechecked = false;
        // The body must not be null.
        body.setExprTreeScope(this);
    }

    /**
     * Binds the analysis to a Java method, given as
     * <tt>package.Class.method</tt>.
     */
    public void setExternalBinding(String qualifiedMethodName) {
        externalBinding = qualifiedMethodName;
    }

    public boolean isExternal() {
        return externalBinding != null;
    }

    public Scope getParentScope() {
        return parentScope;
    }

    public void setParentScope(Scope scope) {
        parentScope = scope;
    }


    // =====================
    //     SCOPE
    // =====================

    /**
     * Returns the variable of the parameter of that name; other names are
     * looked up in the declaring scope when bubbleUp is set.
     */
    public Object lookupName(String varName, boolean bubbleUp) {
        return VolatileVariable.lookupName(variables, varName, bubbleUp, parentScope);
    }

    /**
     * Tells whether the name is a formal parameter.
     */
    public boolean isVolatileVariable(String varName) {
        return VolatileVariable.find(variables, varName) != null;
    }

    /**
     * Finds the analysis of that name visible from a scope: the scope itself
     * or an analysis around it, a name the scope resolves to an analysis, or
     * an analysis of the families around the rule's element. Returns null if
     * there is none.
     */
    public static DesignAnalysis lookupAnalysis(Scope scope, String analysisName) {
        // A call inside the body finds its own analysis by name, which is what makes recursion
        // possible. Other names go on to the declaring scope.
        Scope s = QuantifiedExpressionNode.outsideQuantifiers(scope);
        if (s instanceof DesignAnalysis) {
            DesignAnalysis enclosing = (DesignAnalysis) s;
            if (enclosing.getName().equals(analysisName)) {
                return enclosing;
            }
            s = enclosing.getParentScope();
        }
        // An analysis with no parent scope finds only itself.
        if (s == null) {
            return null;
        }
        Object found = s.lookupName(analysisName, true);
        if (found instanceof DesignAnalysis) {
            return (DesignAnalysis) found;
        }
        // This walks from the scope's element up through its parents only when the scope is an
        // element. At each level the element is tried as a family first, then each of its declared
        // types.
        for (AcmeElement cur = (s instanceof AcmeElement) ? (AcmeElement) s : null; cur != null; cur = cur.getParent()) {
            DesignAnalysis analysis = findIn(cur, analysisName);
            if (analysis != null) {
                return analysis;
            }
            AcmeEnumeration declared = cur.getDeclaredTypes();
            while (declared.moreItems()) {
                analysis = findIn(declared.getNextItem(), analysisName);
                if (analysis != null) {
                    return analysis;
                }
            }
        }
        return null;
    }

    private static DesignAnalysis findIn(AcmeObject family, String analysisName) {
        // Objects that are not families yield nothing.
        if (!(family instanceof AcmeFamily)) {
            return null;
        }
        AcmeEnumeration analyses = ((AcmeFamily) family).getDesignAnalyses();
        while (analyses.moreItems()) {
            DesignAnalysis analysis = (DesignAnalysis) analyses.getNextItem();
            // Names are matched case-sensitively, and the first match wins.
            if (analysis.getName().equals(analysisName)) {
                return analysis;
            }
        }
        return null;
    }


    // =====================
    //     CHECKING
    // =====================

    /**
     * Resolves parameter and result types that were left unresolved by name,
     * then the type references of the body.
     */
    public void resolveTypeReferences() throws AcmeResolutionException {
        for (int i = 0; i < parameters.size(); i++) {
            DesignRuleParameter param = getParameter(i);
            // Only types still unresolved by name are replaced. The variable's declared type must
            // follow the parameter, or the body would see the old type.
            if (param.getType() instanceof AcmeUnresolvedElementType) {
                param.setType(resolveType(param.getType()));
                ((VolatileVariable) variables.elementAt(i)).setDeclaredType(param.getType());
            }
        }
        if (resultType instanceof AcmeUnresolvedElementType) {
            resultType = resolveType(resultType);
        }
        if (body != null) {
            body.resolveTypeReferences();
        }
    }

    private AcmeType resolveType(AcmeType unresolved) throws AcmeResolutionException {
        String typeName = unresolved.getTypeName();
        // The declaring scope is tried first; anything there that is not a type falls back to
        // ReferenceNode.findType. Without a parent scope, only findType is used.
        Object found = (parentScope == null) ? null : parentScope.lookupName(typeName, true);
        if (!(found instanceof AcmeType)) {
            found = ReferenceNode.findType(parentScope, typeName);
        }
        if (found == null) {
            throw new AcmeResolutionException(new AcmeError(this,
                    "Unable to resolve type " + typeName + " in analysis " + name));
        }
        return (AcmeType) found;
    }


    // =====================
    //     INVOCATION
    // =====================

    /**
     * Calls the analysis with the given argument expressions, which belong to
     * the calling rule. An external analysis gets the expressions themselves
     * and returns what its method returns (a Boolean for a boolean method).
     * Otherwise the arguments are evaluated, the parameters bound to their
     * values, and the body (typechecked first if that has not succeeded yet)
     * evaluated according to the result type, giving a
     * Boolean, Integer, Float or String, a SetExpressionNode, an AcmeElement,
     * an AcmeType or an AcmeProperty.
     */
    public Object invoke(ExpressionNode[] actuals) throws DesignRuleEvalException {
        // The number of arguments is checked for external analyses too.
        if (actuals.length != parameters.size()) {
            throw new DesignRuleEvalException("Analysis " + name + " takes " + parameters.size()
                    + " arguments, but was given " + actuals.length);
        }
        if (isExternal()) {
            return invokeExternal(actuals);
        }
        if (body == null) {
            throw new DesignRuleEvalException("Analysis " + name + " has no body");
        }
        // All arguments are evaluated before any binding, because in a recursive call such as f(n
        // - 1) the arguments refer to the caller's parameter values.
        Object[] values = new Object[actuals.length];
        for (int i = 0; i < actuals.length; i++) {
            // A float parameter takes an int argument as a float.
            AcmeType paramType = getParameter(i).getType();
            // For a float parameter, an int argument 3 is bound as the float 3.0.
            values[i] = SetExpressionNode.valueOf(actuals[i],
                    (paramType instanceof FloatType) ? paramType : actuals[i].getType());
        }
        // The previous bindings are restored in finally, so a recursive call or an exception does
        // not leave the caller's parameters bound to the callee's values.
        Object[] saved = VolatileVariable.bindingsOf(variables);
        VolatileVariable.bind(variables, values);
        try {
            // The body is typechecked with the parameters bound. If the check fails, the flag
            // stays false and the next call checks again.
            if (!bodyTypechecked) {
                if (!body.typecheck()) {
                    throw new DesignRuleEvalException("The body of analysis " + name + " does not typecheck: " + body);
                }
                bodyTypechecked = true;
            }
            return evaluateBody();
        } finally {
            VolatileVariable.bind(variables, saved);
        }
    }

    /**
     * The value of the body as a value of the result type, primitive values
     * as Java objects.
     */
    private Object evaluateBody() throws DesignRuleEvalException {
        // Without a result type, the body's own type decides how it is evaluated.
        AcmeObject value = SetExpressionNode.valueOf(body, (resultType != null) ? resultType : body.getType());
        if (value instanceof AcmeBoolean) {
            return Boolean.valueOf(((AcmeBoolean) value).getValue());
        } else if (value instanceof AcmeInt) {
            return Integer.valueOf(((AcmeInt) value).getValue());
        } else if (value instanceof AcmeFloat) {
            return Float.valueOf(((AcmeFloat) value).getValue());
        } else if (value instanceof AcmeString) {
            return ((AcmeString) value).getValue();
        }
        return value;
    }

    private Object invokeExternal(ExpressionNode[] actuals) throws DesignRuleEvalException {
        Method method = findExternalMethod();
        try {
            // The receiver is null because the method is static. The node array is the argument
            // list, one node per parameter.
            return method.invoke(null, (Object[]) actuals);
        } catch (InvocationTargetException e) {
            // A DesignRuleEvalException thrown by the method passes through unchanged; any other
            // cause is wrapped.
            if (e.getCause() instanceof DesignRuleEvalException) {
                throw (DesignRuleEvalException) e.getCause();
            }
            throw new DesignRuleEvalException("External analysis " + name + " failed: " + e.getCause());
        } catch (IllegalAccessException e) {
            throw new DesignRuleEvalException("External analysis " + name + " cannot call " + externalBinding);
        }
    }

    /**
     * Finds the public static method the analysis is bound to, taking one
     * ExpressionNode per parameter.
     */
    private Method findExternalMethod() throws DesignRuleEvalException {
        int dot = externalBinding.lastIndexOf('.');
        Class[] signature = new Class[parameters.size()];
        for (int i = 0; i < signature.length; i++) {
            // getMethod matches parameter types exactly and finds only public methods, so the
            // method must declare ExpressionNode for every parameter.
            signature[i] = ExpressionNode.class;
        }
        Method method;
        try {
            // Without a dot, Math.max avoids substring(0, -1). The class name is then "", so the
            // lookup fails and is reported below.
            method = Class.forName(externalBinding.substring(0, Math.max(dot, 0)))
                    .getMethod(externalBinding.substring(dot + 1), signature);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            method = null;
        }
        // Instance methods are rejected because they are invoked without a receiver.
        if (method == null || !Modifier.isStatic(method.getModifiers())) {
            throw new DesignRuleEvalException("External analysis " + name + " is bound to " + externalBinding
                    + ", which is not a public static method taking " + signature.length + " ExpressionNode arguments");
        }
        return method;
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
     * Writes <tt>analysis f(p : T) : R = body;</tt> or <tt>external analysis
     * f(p : T) : R = package.Class.method;</tt>.
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        // The region covers the whole declaration, and nested parameter and body regions lie
        // inside it.
        s.beginRegion(this);
        s.write(isExternal() ? "external analysis " : "analysis ");
        s.write(name);
        s.write("(");
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                s.write(", ");
            }
            getParameter(i).exportArmani(s);
        }
        s.write(")");
        if (resultType != null) {
            s.write(" : ");
            s.write(AcmePropertyType.typeRef(resultType));
        }
        s.write(" = ");
        if (isExternal()) {
            s.write(externalBinding);
        } else {
            body.exportArmani(s);
        }
        // The region ends at ";", since the trailing line break is not region content.
        s.writeln(";");
        s.endRegion(this);
    }

} // end class DesignAnalysis
