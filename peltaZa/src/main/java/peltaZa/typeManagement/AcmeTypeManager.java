package peltaZa.typeManagement;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.ExpressionNode;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementProtoType;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeGroup;
import peltaZa.elements.AcmeGroupType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;
import peltaZa.elements.AcmeSystem;
import peltaZa.elements.AcmeUnresolvedAttachment;
import peltaZa.elements.AcmeUnresolvedElementType;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.ElementTypecheckError;
import peltaZa.errorManagement.TypeInstantiationError;
import peltaZa.properties.AcmeBoolean;
import peltaZa.properties.AcmeEnum;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.AcmeRecordField;
import peltaZa.properties.AcmeSet;
import peltaZa.properties.AcmeString;
import peltaZa.properties.AnyType;
import peltaZa.properties.BooleanType;
import peltaZa.properties.EnumType;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;
import peltaZa.properties.RecordType;
import peltaZa.properties.SequenceType;
import peltaZa.properties.SetType;
import peltaZa.properties.StringType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The static type checker. It checks elements against the types they declare and instantiate,
 * types against their supertypes, and property values against property types; it gives instances
 * the structure of the types they instantiate, and answers subtype questions.
 * <p>
 * A typecheck that fails leaves one causal error on {@link #typecheckingErrorStack}, naming every
 * problem found, for the caller to pop and report.
 */
public class AcmeTypeManager
{
    /**
     * The causal errors of failed typechecks.
     */
    public static TypecheckingErrorStack typecheckingErrorStack = new TypecheckingErrorStack();

    /**
     * The type of items that have no more specific common type.
     */
    private static final AnyType ANY_TYPE = new AnyType("any");

    /* ---------------------------------------------------------------------- */
    /* ------------------------------ Typechecking -------------------------- */
    /* ---------------------------------------------------------------------- */

    /**
     * Checks that a component satisfies each type it declares or instantiates: it has every port
     * (satisfying the types of the type's port) and every property (with a fitting value) the type
     * and its supertypes require, and the types' invariants hold for it. Its own property values
     * must fit their types, and its ports must satisfy their own types.
     *
     * @param comp the component to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckComponent(AcmeComponent comp)
    {
        return typecheckInstance(comp, "Component ");
    }

    /**
     * Checks that a connector satisfies each type it declares or instantiates, as
     * {@link #typecheckComponent(AcmeComponent)} does, with roles in place of ports.
     *
     * @param conn the connector to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckConnector(AcmeConnector conn)
    {
        return typecheckInstance(conn, "Connector ");
    }

    /**
     * Checks that a port satisfies each port type or element type it declares or instantiates:
     * required properties with fitting values, and the types' invariants.
     *
     * @param port the port to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckPort(AcmePort port)
    {
        return typecheckInstance(port, "Port ");
    }

    /**
     * Checks that a role satisfies each role type or element type it declares or instantiates, as
     * {@link #typecheckPort(AcmePort)} does.
     *
     * @param role the role to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckRole(AcmeRole role)
    {
        return typecheckInstance(role, "Role ");
    }

    /**
     * Checks that a group satisfies each group type or element type it declares or instantiates, as
     * {@link #typecheckPort(AcmePort)} does.
     *
     * @param group the group to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckGroup(AcmeGroup group)
    {
        return typecheckInstance(group, "Group ");
    }

    /**
     * Checks that a system satisfies each family it declares or instantiates: it has every
     * component, connector and group (each checked against the family's) and every property the
     * family and its super families require, and their invariants hold for it. Its own property
     * values must fit their types.
     *
     * @param sys the system to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckSystem(AcmeSystem sys)
    {
        return typecheckInstance(sys, "System ");
    }

    /**
     * Checks a component type: its supertypes are resolved component types or element types that
     * do not lead back to it, its property values fit their types and agree with the supertypes'
     * declarations, and its ports' types are resolved port types.
     *
     * @param type the component type to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckComponentType(AcmeComponentType type)
    {
        return typecheckType(type, "Component Type ", type.getPorts());
    }

    /**
     * Checks a connector type, as {@link #typecheckComponentType(AcmeComponentType)} does, with
     * roles in place of ports.
     *
     * @param type the connector type to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckConnectorType(AcmeConnectorType type)
    {
        return typecheckType(type, "Connector Type ", type.getRoles());
    }

    /**
     * Checks an element type: its supertypes are resolved element types that do not lead back to
     * it, and its property values fit their types and agree with the supertypes' declarations.
     *
     * @param type the element type to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckElementProtoType(AcmeElementProtoType type)
    {
        return typecheckType(type, "Element Type ", new AcmeEnumeration());
    }

    /**
     * Checks a family: its supertypes are resolved families that do not lead back to it, and its
     * property values fit their types and agree with the super families' declarations.
     *
     * @param family the family to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckFamily(AcmeFamily family)
    {
        return typecheckType(family, "Family ", new AcmeEnumeration());
    }

    /**
     * Checks a port type, as {@link #typecheckElementProtoType(AcmeElementProtoType)} does, with
     * port types or element types as supertypes.
     *
     * @param type the port type to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckPortType(AcmePortType type)
    {
        return typecheckType(type, "Port Type ", new AcmeEnumeration());
    }

    /**
     * Checks a role type, as {@link #typecheckPortType(AcmePortType)} does for port types.
     *
     * @param type the role type to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckRoleType(AcmeRoleType type)
    {
        return typecheckType(type, "Role Type ", new AcmeEnumeration());
    }

    /**
     * Checks a group type, as {@link #typecheckPortType(AcmePortType)} does for port types.
     *
     * @param type the group type to check
     * @return true if it typechecks; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckGroupType(AcmeGroupType type)
    {
        return typecheckType(type, "Group Type ", new AcmeEnumeration());
    }

    /**
     * Checks that a value fits a property type. A missing type or value always fits, and an int
     * fits a float; otherwise the type must be a property type that accepts the value (see
     * {@link AcmePropertyType#acceptsValue(AcmePropertyValue)}).
     *
     * @param type  the property type
     * @param value the value to check
     * @return true if the value fits; otherwise a causal error is pushed on the error stack
     */
    public static boolean typecheckProperty(AcmeType type, AcmePropertyValue value)
    {
        if (valueFits(type, value)) {
            return true;
        }
        // valueFits accepts a null type, so type is non-null here. The source is null only when
        // the type is not an AcmeObject.
        AcmeObject source = (type instanceof AcmeObject) ? (AcmeObject) type : null;
        typecheckingErrorStack.pushCausalError(new AcmeError(source, "Value " + value
                + " does not satisfy type " + type.getTypeName() + "."));
        return false;
    }

    /* ---------------------------------------------------------------------- */
    /* ------------------------------ Unification --------------------------- */
    /* ---------------------------------------------------------------------- */

    /**
     * Gives a component the ports and properties that a component type and its supertypes declare
     * and the component lacks, as copies. A port the component already has receives the
     * properties of the type's port that it lacks, and a property without type or value takes
     * them from the type's property. The most specific type is unified first.
     *
     * @param type the instantiated component type
     * @param comp the instance
     */
    public static void unifyComponent(AcmeComponentType type, AcmeComponent comp)
    {
        // The closure begins with the type itself, which is what makes the most specific type
        // unify first.
        unifyWithTypes(closure(type), comp);
    }

    /**
     * Gives a connector the roles and properties that a connector type and its supertypes declare
     * and the connector lacks, as {@link #unifyComponent(AcmeComponentType, AcmeComponent)} does
     * with ports.
     *
     * @param type the instantiated connector type
     * @param conn the instance
     */
    public static void unifyConnector(AcmeConnectorType type, AcmeConnector conn)
    {
        unifyWithTypes(closure(type), conn);
    }

    /**
     * Gives a system what a family and its super families declare and the system lacks, most
     * specific family first: copies of the components, connectors and groups (found by name;
     * existing ones receive the properties they lack), the properties, and then the family's
     * attachments between ports and roles that the system has under the same names.
     *
     * @param family the instantiated family
     * @param sys    the instance
     */
    public static void unifySystem(AcmeFamily family, AcmeSystem sys)
    {
        // Element types in the closure are dropped, so only families contribute children and
        // attachments, and the cast below always holds.
        List<AcmeElementType> families = new ArrayList<AcmeElementType>();
        for (AcmeElementType cur_type : closure(family)) {
            if (cur_type instanceof AcmeFamily) {
                families.add(cur_type);
            }
        }
        unifyWithTypes(families, sys);
        // Attachments last, once every port and role they may join is there.
        for (AcmeElementType cur_type : families) {
            AcmeEnumeration attachments = ((AcmeFamily) cur_type).getAttachments();
            while (attachments.moreItems()) {
                copyAttachment((AcmeAttachment) attachments.getNextItem(), sys);
            }
        }
    }

    /**
     * Gives an element the properties that an element type and its supertypes declare and the
     * element lacks, as copies.
     *
     * @param proto the instantiated element type
     * @param elt   the instance
     */
    public static void unifyElementWithPrototype(AcmeElementProtoType proto, AcmeElement elt)
    {
        unifyTypeProperties(proto, elt);
    }

    /**
     * Gives a port the properties that a port type and its supertypes declare and the port lacks,
     * as copies.
     *
     * @param type the instantiated port type
     * @param port the instance
     */
    public static void unifyPort(AcmePortType type, AcmePort port)
    {
        unifyTypeProperties(type, port);
    }

    /**
     * Gives a role the properties that a role type and its supertypes declare and the role lacks,
     * as copies.
     *
     * @param type the instantiated role type
     * @param role the instance
     */
    public static void unifyRole(AcmeRoleType type, AcmeRole role)
    {
        unifyTypeProperties(type, role);
    }

    /**
     * Gives a group the properties that a group type and its supertypes declare and the group
     * lacks, as copies.
     *
     * @param type  the instantiated group type
     * @param group the instance
     */
    public static void unifyGroup(AcmeGroupType type, AcmeGroup group)
    {
        unifyTypeProperties(type, group);
    }

    /**
     * Merges the properties of an attachment declared again into the attachment that already
     * joins the same port and role: missing properties are copied, and existing ones without type
     * or value take them over.
     *
     * @param unresolved the repeated declaration
     * @param attachment the existing attachment
     */
    public static void unifyProperties(AcmeUnresolvedAttachment unresolved, AcmeAttachment attachment)
    {
        // No type is passed, so any instantiation error is raised without naming a type.
        mergeProperties(unresolved, attachment, null);
    }

    /* ---------------------------------------------------------------------- */
    /* ------------------------------ Subtyping ----------------------------- */
    /* ---------------------------------------------------------------------- */

    /**
     * Returns whether sub is sup or reaches it through declared supertypes.
     *
     * @param sub the candidate subtype
     * @param sup the candidate supertype, possibly null
     * @return true if sup is sub or one of its transitive supertypes; false if either is null
     */
    public static boolean isDeclaredSubtype(AcmeElementType sub, AcmeElementType sup)
    {
        // compIsArc relies on this: an unresolved ARC type makes every answer false.
        if (sub == null || sup == null) {
            return false;
        }
        // Membership is by reference, so a distinct but equal type object is not a supertype.
        return containsRef(closure(sub), sup);
    }

    /**
     * Returns whether every value or element of type sub also has type sup. Every type is a
     * subtype of itself and of any; int is a subtype of float; other property types of the same
     * kind are compared by structure (set and sequence element types, enum literals, record
     * fields); element types by declared supertypes and by the built-in base type of their kind,
     * and every element type is a subtype of the element base type.
     *
     * A missing (null) type stands for any type, as the element type of a set does.
     *
     * @param sub    the candidate subtype
     * @param sup    the candidate supertype
     * @param strict when false, any (or a missing type) also counts as a subtype of every type,
     *               since its values are checked when they are used; when true, only the relations
     *               above count
     * @return true if sub is a subtype of sup
     */
    public static boolean isLogicalSubtype(AcmeType sub, AcmeType sup, boolean strict)
    {
        // sup is tested before sub, so any is a subtype of any and null of null even when strict.
        if (sub == sup || sup == null || sup instanceof AnyType) {
            return true;
        }
        // Reached only when sup is a specific type, so in strict mode any is not a subtype of it.
        if (sub == null || sub instanceof AnyType) {
            return !strict;
        }
        if (sub instanceof AcmeElementType && sup instanceof AcmeElementType) {
            return isElementSubtype((AcmeElementType) sub, (AcmeElementType) sup);
        }
        // The relation runs one way only: int is below float, but float is never below int.
        if (sup instanceof FloatType) {
            return sub instanceof FloatType || sub instanceof IntType;
        }
        if (sup instanceof IntType || sup instanceof BooleanType || sup instanceof StringType) {
            // The classes must match exactly, so a subclass of one of these types is not a subtype
            // of it.
            return sub.getClass() == sup.getClass();
        }
        if (sup instanceof EnumType) {
            return sub instanceof EnumType && enumLiteralsIncluded((EnumType) sub, (EnumType) sup);
        }
        if (sup instanceof SetType) {
            // Element types are compared with the same strictness. For example, set{int} is below
            // set{float}, and set{} (null element type) is below set{int} only when not strict.
            return sub instanceof SetType
                    && isLogicalSubtype(((SetType) sub).getSetType(), ((SetType) sup).getSetType(), strict);
        }
        if (sup instanceof SequenceType) {
            return sub instanceof SequenceType && isLogicalSubtype(((SequenceType) sub).getSequenceType(),
                    ((SequenceType) sup).getSequenceType(), strict);
        }
        if (sup instanceof RecordType) {
            return sub instanceof RecordType && recordFieldsIncluded((RecordType) sub, (RecordType) sup, strict);
        }
        // Any other pairing, such as a set under a float or a record under an enum, is not a
        // subtype.
        return false;
    }

    /**
     * Infers the most specific type that all the given items have. Items are property values (an
     * int also has type float), elements (their declared and instantiated types with their
     * supertypes, the base type of their kind, the element base type), properties (their type),
     * expressions (their type) or types (type reference). Items without a common type, and an
     * empty vector, give any.
     *
     * @param items the values or elements
     * @return their least common supertype, never null
     */
    public static AcmeType inferLeastCommonSupertype(AcmeVector items)
    {
        // candidates stays null until the first item, so the first item's list fixes the order of
        // the result.
        List<AcmeType> candidates = null;
        for (int i = 0; i < items.getSize(); i++) {
            List<AcmeType> item_types = typesOfItem(items.getItemAt(i));
            if (candidates == null) {
                candidates = item_types;
                continue;
            }
            List<AcmeType> common = new ArrayList<AcmeType>();
            for (AcmeType cur_type : candidates) {
                // The intersection is by reference and keeps the first item's order. For example,
                // for the items 3 and 2.5, int gives [int, float] and float gives [float], so only
                // float remains and float is returned.
                if (containsRef(item_types, cur_type)) {
                    common.add(cur_type);
                }
            }
            candidates = common;
        }
        // For example, for items true and 3 the lists [boolean] and [int, float] share nothing,
        // and the result is any.
        if (candidates == null || candidates.isEmpty()) {
            return ANY_TYPE;
        }
        // Candidates run from the most specific; the first that is a subtype of all the others is
        // the least one, and with incomparable candidates the first one is taken.
        for (AcmeType cur_type : candidates) {
            boolean least = true;
            for (AcmeType other : candidates) {
                // Every candidate is compared with itself too, which is always true, so only the
                // others decide.
                least = least && isLogicalSubtype(cur_type, other, true);
            }
            if (least) {
                return cur_type;
            }
        }
        // For example, two elements that each declare types T1 and T2, unrelated to each other,
        // keep both in the candidates; neither is below the other, so T1, the first, is returned.
        return candidates.get(0);
    }

    /* ---------------------------------------------------------------------- */
    /* ------------------------------ Helpers ------------------------------- */
    /* ---------------------------------------------------------------------- */

    /**
     * An instance against its types, reported as the kind followed by its name.
     */
    private static boolean typecheckInstance(AcmeElement elt, String kind)
    {
        List<String> problems = new ArrayList<String>();
        // The empty prefix marks the instance itself; problems of its ports or roles carry their
        // own prefixes.
        checkInstance(elt, "", problems);
        // One error holds all the problems found, so a caller pops only once per failed check.
        return report(elt, kind + elt.getName(), problems);
    }

    /**
     * A type declaration, and the types of the ports or roles it declares, reported as the kind
     * followed by the type's name.
     */
    private static boolean typecheckType(AcmeElementType type, String kind, AcmeEnumeration children)
    {
        List<String> problems = new ArrayList<String>();
        checkTypeDeclaration(type, problems);
        while (children.moreItems()) {
            AcmeElement cur_child = (AcmeElement) children.getNextItem();
            // For example, a port p of the type is reported as "port p: its type X is unresolved".
            checkTypeKinds(cur_child, kindName(cur_child) + " " + cur_child.getName() + ": ", problems);
        }
        return report((AcmeElement) type, kind + type.getTypeName(), problems);
    }

    /**
     * Pushes one error naming all problems, if there are any.
     */
    private static boolean report(AcmeElement elt, String what, List<String> problems)
    {
        // Nothing is pushed when the check passes, so the stack only grows on failure.
        if (problems.isEmpty()) {
            return true;
        }
        StringBuilder msg = new StringBuilder(what).append(" does not typecheck: ");
        for (int i = 0; i < problems.size(); i++) {
            // For example, the problems "a" and "b" give "Component C does not typecheck: a; b."
            msg.append(i == 0 ? "" : "; ").append(problems.get(i));
        }
        typecheckingErrorStack.pushCausalError(new ElementTypecheckError(elt, msg.append('.').toString(), elt));
        return false;
    }

    /**
     * An instance against its own property types and its types, and its ports or roles against
     * theirs.
     */
    private static void checkInstance(AcmeElement elt, String where, List<String> problems)
    {
        checkPropertyValues(elt, where, problems);
        checkTypeKinds(elt, where, problems);
        for (AcmeObject cur_type : typesOf(elt)) {
            // Unresolved types and types of the wrong kind were already reported by
            // checkTypeKinds. They are skipped here so they are not reported twice and the cast
            // holds.
            if (!(cur_type instanceof AcmeUnresolvedElementType) && isKindOf(elt, cur_type)) {
                checkSatisfies(elt, (AcmeElementType) cur_type, where, problems);
            }
        }
        if (elt instanceof AcmeComponent) {
            AcmeEnumeration ports = ((AcmeComponent) elt).getPorts();
            while (ports.moreItems()) {
                AcmePort cur_port = (AcmePort) ports.getNextItem();
                // Each port is checked as an instance in its own right, against its own types,
                // with its name added to the prefix.
                checkInstance(cur_port, where + "port " + cur_port.getName() + ": ", problems);
            }
        } else if (elt instanceof AcmeConnector) {
            AcmeEnumeration roles = ((AcmeConnector) elt).getRoles();
            while (roles.moreItems()) {
                AcmeRole cur_role = (AcmeRole) roles.getNextItem();
                checkInstance(cur_role, where + "role " + cur_role.getName() + ": ", problems);
            }
        }
    }

    /**
     * The requirements of a type and its supertypes: their structure and their invariants.
     */
    private static void checkSatisfies(AcmeElement elt, AcmeElementType type, String where, List<String> problems)
    {
        for (AcmeElementType cur_type : closure(type)) {
            // Unresolved supertypes carry no requirements; the type's own check reports them.
            if (cur_type instanceof AcmeElement) {
                // Only types that are elements have properties, children and invariants to
                // require.
                checkStructure(elt, (AcmeElement) cur_type, where, " required by type " + cur_type.getTypeName(),
                        problems);
                checkInvariants(elt, (AcmeElement) cur_type, where, problems);
            }
        }
    }

    /**
     * A child of an instance against the child its type declares: the template's structure and
     * the template's types.
     */
    private static void checkAgainstTemplate(AcmeElement elt, AcmeElement template, String where,
                                             String of_type, List<String> problems)
    {
        checkStructure(elt, template, where, of_type, problems);
        // The template's own types apply as well, so a port the type declares as P requires P of
        // the instance's port.
        for (AcmeObject cur_type : typesOf(template)) {
            if (!(cur_type instanceof AcmeUnresolvedElementType) && isKindOf(elt, cur_type)) {
                checkSatisfies(elt, (AcmeElementType) cur_type, where, problems);
            }
        }
    }

    /**
     * The instance has the template's properties and, found by name and checked against the
     * template's, its ports (component), roles (connector) or components, connectors and groups
     * (system).
     */
    private static void checkStructure(AcmeElement elt, AcmeElement template, String where, String of_type,
                                       List<String> problems)
    {
        checkRequiredProperties(elt, template, where, of_type, problems);
        // This returns nothing when the kinds differ, so a port template never asks for children.
        AcmeEnumeration children = childrenToMatch(template, elt);
        while (children.moreItems()) {
            AcmeElement type_child = (AcmeElement) children.getNextItem();
            AcmeElement cur_child = childNamed(elt, type_child);
            String kind = kindName(type_child);
            if (cur_child == null) {
                // For example, "it lacks port p required by type T", where of_type carries the
                // type's name.
                problems.add(where + "it lacks " + kind + " " + type_child.getName() + of_type);
            } else {
                checkAgainstTemplate(cur_child, type_child, where + kind + " " + cur_child.getName() + ": ",
                        of_type, problems);
            }
        }
    }

    /**
     * Every property of the type must be present; its value must fit the type's property type,
     * and its own declared type must be a subtype of that one.
     */
    private static void checkRequiredProperties(AcmeElement elt, AcmeElement type, String where,
                                                String of_type, List<String> problems)
    {
        AcmeEnumeration props = type.getProperties();
        while (props.moreItems()) {
            AcmeProperty type_prop = (AcmeProperty) props.getNextItem();
            // The required property is matched only by name.
            AcmeProperty cur_prop = elt.getProperty(type_prop.getName());
            AcmeType req_type = type_prop.getType();
            if (cur_prop == null) {
                problems.add(where + "it lacks property " + type_prop.getName() + of_type);
            } else if (!valueFits(req_type, cur_prop.getValue())) {
                // A value that does not fit its own type either is reported once, by checkPropertyValues.
                if (valueFits(cur_prop.getType(), cur_prop.getValue())) {
                    problems.add(where + "property " + cur_prop.getName() + " has value " + cur_prop.getValue()
                            + ", which does not fit type " + req_type.getTypeName() + of_type);
                }
            } else if (req_type != null && cur_prop.getType() != null
                    && !isLogicalSubtype(cur_prop.getType(), req_type, false)) {
                // This uses the non-strict check, so a property declared as any still meets a
                // specific required type.
                problems.add(where + "property " + cur_prop.getName() + " is declared as "
                        + cur_prop.getType().getTypeName() + ", but " + req_type.getTypeName() + " is" + of_type);
            }
        }
    }

    /**
     * Each own property's value must fit the property's own type.
     */
    private static void checkPropertyValues(AcmeElement elt, String where, List<String> problems)
    {
        AcmeEnumeration props = elt.getProperties();
        while (props.moreItems()) {
            AcmeProperty cur_prop = (AcmeProperty) props.getNextItem();
            // A null type always fits, so when this fails the type is non-null and its name can be
            // read.
            if (!valueFits(cur_prop.getType(), cur_prop.getValue())) {
                problems.add(where + "property " + cur_prop.getName() + " has value " + cur_prop.getValue()
                        + ", which does not fit its type " + cur_prop.getType().getTypeName());
            }
        }
    }

    /**
     * Evaluates the invariants declared in a type with the element as their scope, then gives
     * them their scope back. An invariant that fails to typecheck or to evaluate counts as
     * violated; the error a failed rule typecheck pushes is folded into the problem.
     */
    private static void checkInvariants(AcmeElement elt, AcmeElement type, String where, List<String> problems)
    {
        String of_type = " (from type " + ((AcmeElementType) type).getTypeName() + ")";
        AcmeEnumeration rules = type.getInvariants(false);
        while (rules.moreItems()) {
            DesignRule rule = (DesignRule) rules.getNextItem();
            Scope decl_scope = rule.getDesignRuleScope();
            // Invariants belong to the type and are shared by every instance. The scope is
            // switched for this element and restored in the finally block, even if evaluation
            // throws.
            rule.setDesignRuleScope(elt);
            try {
                // A rule already typechecked goes straight to evaluation.
                if (!rule.getWasTypeChecked() && !rule.typecheck()) {
                    // The rule's own error is popped so that only the single error from report is
                    // left on the stack.
                    AcmeError rule_error = typecheckingErrorStack.popCausalError();
                    problems.add(where + rule + of_type + " does not typecheck"
                            + ((rule_error != null) ? ": " + rule_error.getErrorMessage() : ""));
                } else if (!rule.evaluate()) {
                    problems.add(where + rule + of_type + " does not hold");
                }
            } catch (DesignRuleEvalException e) {
                problems.add(where + rule + of_type + " cannot be evaluated: " + e.getMessage());
            } finally {
                rule.setDesignRuleScope(decl_scope);
            }
        }
    }

    /**
     * The supertypes of a type must be resolved, of its kind or element types, and must not lead
     * back to it; its property values must fit their types, and a property it declares again must
     * have a subtype of the supertype's property type.
     */
    private static void checkTypeDeclaration(AcmeElementType type, List<String> problems)
    {
        AcmeElement type_elt = (AcmeElement) type;
        AcmeVector supers = type.getSuperTypes();
        for (int i = 0; i < supers.getSize(); i++) {
            AcmeElementType cur_super = (AcmeElementType) supers.getItemAt(i);
            if (cur_super instanceof AcmeUnresolvedElementType) {
                problems.add("its supertype " + cur_super.getTypeName() + " is unresolved");
            } else if ((type instanceof AcmeFamily) ? !(cur_super instanceof AcmeFamily) : !isKindOf(type_elt, (AcmeObject) cur_super)) {
                problems.add("its supertype " + cur_super.getTypeName() + " is not "
                        + ((type instanceof AcmeElementProtoType) ? "an element type"
                           : (type instanceof AcmeFamily) ? "a family"
                           : "a " + kindName(type_elt) + " type or an element type"));
            } else if (containsRef(closure(cur_super), type)) {
                problems.add("its supertype " + cur_super.getTypeName() + " is also one of its subtypes");
            }
        }
        checkPropertyValues(type_elt, "", problems);
        List<AcmeElementType> ancestors = closure(type);
        AcmeEnumeration props = type_elt.getProperties();
        while (props.moreItems()) {
            AcmeProperty cur_prop = (AcmeProperty) props.getNextItem();
            // An untyped property places no constraint on the property types of the supertypes.
            if (cur_prop.getType() == null) {
                continue;
            }
            // The first entry of the closure is the type itself.
            for (int i = 1; i < ancestors.size(); i++) {
                AcmeElementType cur_super = ancestors.get(i);
                if (!(cur_super instanceof AcmeElement)) {
                    continue;
                }
                AcmeProperty super_prop = ((AcmeElement) cur_super).getProperty(cur_prop.getName());
                // The same property object found through a supertype is not compared with itself.
                if (super_prop != null && super_prop != cur_prop && super_prop.getType() != null
                        && !isLogicalSubtype(cur_prop.getType(), super_prop.getType(), false)) {
                    problems.add("property " + cur_prop.getName() + " is declared as "
                            + cur_prop.getType().getTypeName() + ", but its supertype " + cur_super.getTypeName()
                            + " declares it as " + super_prop.getType().getTypeName());
                }
            }
        }
    }

    /**
     * The types an element declares or instantiates must be resolved and of its kind.
     */
    private static void checkTypeKinds(AcmeElement elt, String where, List<String> problems)
    {
        for (AcmeObject cur_type : typesOf(elt)) {
            if (cur_type instanceof AcmeUnresolvedElementType) {
                problems.add(where + "its type " + ((AcmeElementType) cur_type).getTypeName() + " is unresolved");
            } else if (!isKindOf(elt, cur_type)) {
                // A type that is not an AcmeType is named by its string form.
                String type_name = (cur_type instanceof AcmeType) ? ((AcmeType) cur_type).getTypeName()
                        : String.valueOf(cur_type);
                problems.add(where + "its type " + type_name + " is not a " + kindName(elt) + " type");
            }
        }
    }

    /**
     * The declared and then the instantiated types of an element, each once.
     */
    private static List<AcmeObject> typesOf(AcmeElement elt)
    {
        List<AcmeObject> types = new ArrayList<AcmeObject>();
        // Declared types come before instantiated ones, and a type given as both is listed once,
        // by reference.
        AcmeEnumeration[] type_enums = { elt.getDeclaredTypes(), elt.getInstantiatedTypes() };
        for (AcmeEnumeration type_enum : type_enums) {
            while (type_enum.moreItems()) {
                AcmeObject cur_type = type_enum.getNextItem();
                if (cur_type != null && !containsRef(types, cur_type)) {
                    types.add(cur_type);
                }
            }
        }
        return types;
    }

    /**
     * Whether an element of this kind may have the type: an element type, or the type class of
     * the element's own kind.
     */
    private static boolean isKindOf(AcmeElement elt, AcmeObject type)
    {
        // An element type fits every kind, so it is tested before the kind-specific cases.
        if (type instanceof AcmeElementProtoType) {
            return true;
        } else if (elt instanceof AcmeComponent) {
            return type instanceof AcmeComponentType;
        } else if (elt instanceof AcmeConnector) {
            return type instanceof AcmeConnectorType;
        } else if (elt instanceof AcmePort) {
            return type instanceof AcmePortType;
        } else if (elt instanceof AcmeRole) {
            return type instanceof AcmeRoleType;
        } else if (elt instanceof AcmeGroup) {
            return type instanceof AcmeGroupType;
        } else if (elt instanceof AcmeSystem) {
            return type instanceof AcmeFamily;
        }
        // An element of none of these kinds may only have element types.
        return false;
    }

    private static String kindName(AcmeElement elt)
    {
        if (elt instanceof AcmeComponent) {
            return "component";
        } else if (elt instanceof AcmeConnector) {
            return "connector";
        } else if (elt instanceof AcmePort) {
            return "port";
        } else if (elt instanceof AcmeRole) {
            return "role";
        } else if (elt instanceof AcmeGroup) {
            return "group";
        } else if (elt instanceof AcmeSystem) {
            return "system";
        }
        return "element";
    }

    /**
     * The built-in base type of an element's kind; types count as elements of their kind (a
     * component type is a component).
     */
    private static AcmeElementType baseTypeOf(AcmeElement elt)
    {
        // Groups and element types have no base type of their own and fall back to the element
        // base type.
        if (elt instanceof AcmeSystem) {
            return ConstantTypes.SYSTEM_BASE_TYPE;
        } else if (elt instanceof AcmeComponent) {
            return ConstantTypes.COMPONENT_BASE_TYPE;
        } else if (elt instanceof AcmeConnector) {
            return ConstantTypes.CONNECTOR_BASE_TYPE;
        } else if (elt instanceof AcmePort) {
            return ConstantTypes.PORT_BASE_TYPE;
        } else if (elt instanceof AcmeRole) {
            return ConstantTypes.ROLE_BASE_TYPE;
        }
        return ConstantTypes.ELEMENT_BASE_TYPE;
    }

    /**
     * A type followed by all its supertypes, breadth first, each once, so that cycles end.
     */
    private static List<AcmeElementType> closure(AcmeElementType type)
    {
        List<AcmeElementType> types = new ArrayList<AcmeElementType>();
        // Identity, not equality, decides what counts as seen, so two equal but distinct types are
        // both kept.
        IdentityHashMap<AcmeElementType, Boolean> seen = new IdentityHashMap<AcmeElementType, Boolean>();
        types.add(type);
        seen.put(type, Boolean.TRUE);
        // The list grows while it is being walked, which makes the traversal breadth first; for
        // example, for T extends A, B and A extends C, the order is T, A, B, C.
        for (int i = 0; i < types.size(); i++) {
            AcmeVector supers = types.get(i).getSuperTypes();
            for (int j = 0; j < supers.getSize(); j++) {
                AcmeElementType cur_super = (AcmeElementType) supers.getItemAt(j);
                if (cur_super != null && !seen.containsKey(cur_super)) {
                    seen.put(cur_super, Boolean.TRUE);
                    types.add(cur_super);
                }
            }
        }
        return types;
    }

    /**
     * Declared subtyping, plus every element type below the element base type and every type
     * below the base type of its kind. Element types (prototypes) have no kind of their own.
     */
    private static boolean isElementSubtype(AcmeElementType sub, AcmeElementType sup)
    {
        if (sup == ConstantTypes.ELEMENT_BASE_TYPE || isDeclaredSubtype(sub, sup)) {
            return true;
        }
        // For example, a component type is below COMPONENT_BASE_TYPE without declaring it. An
        // element type is below only the element base type.
        return (sub instanceof AcmeElement) && !(sub instanceof AcmeElementProtoType)
                && baseTypeOf((AcmeElement) sub) == sup;
    }


    /**
     * Every literal of the subtype is a literal of the supertype; an enum without literals stands
     * for any enum.
     */
    private static boolean enumLiteralsIncluded(EnumType sub, EnumType sup)
    {
        List<String> sup_literals = literalsOf(sup);
        List<String> sub_literals = literalsOf(sub);
        // For example, {a, b} is below {a, b, c}, while an enum without literals is below only an
        // enum without literals.
        if (sup_literals.isEmpty()) {
            return true;
        }
        return !sub_literals.isEmpty() && sup_literals.containsAll(sub_literals);
    }

    private static List<String> literalsOf(EnumType type)
    {
        List<String> literals = new ArrayList<String>();
        AcmeEnumeration values = type.getValues();
        while (values.moreItems()) {
            literals.add(((AcmeEnum) values.getNextItem()).getValue());
        }
        return literals;
    }

    /**
     * The subtype has every field of the supertype, with a subtype of its type.
     */
    private static boolean recordFieldsIncluded(RecordType sub, RecordType sup, boolean strict)
    {
        AcmeEnumeration sup_fields = sup.getFields();
        while (sup_fields.moreItems()) {
            AcmeRecordField sup_field = (AcmeRecordField) sup_fields.getNextItem();
            AcmeRecordField sub_field = sub.getField(sup_field.getName());
            // Fields that the subtype has and the supertype lacks are allowed.
            if (sub_field == null
                    || !isLogicalSubtype(sub_field.getType(), sup_field.getType(), strict)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a value fits a type; a missing type or value always fits.
     */
    private static boolean valueFits(AcmeType type, AcmePropertyValue value)
    {
        if (type == null || value == null) {
            return true;
        }
        // A non-null value never fits a type that is not a property type.
        return (type instanceof AcmePropertyType) && ((AcmePropertyType) type).acceptsValue(value);
    }

    /**
     * The types an item of inferLeastCommonSupertype has, most specific first.
     */
    private static List<AcmeType> typesOfItem(AcmeObject item)
    {
        List<AcmeType> types = new ArrayList<AcmeType>();
        if (item instanceof AcmeElementType || item instanceof AcmePropertyType) {
            // A type used as an item has only the type reference type, whatever kind of type it
            // is.
            types.add(ConstantTypes.TYPE_REFERENCE_TYPE);
        } else if (item instanceof AcmeElement) {
            for (AcmeObject cur_type : typesOf((AcmeElement) item)) {
                if (cur_type instanceof AcmeElementType) {
                    for (AcmeElementType cur_super : closure((AcmeElementType) cur_type)) {
                        if (!(cur_super instanceof AcmeUnresolvedElementType) && !containsRef(types, cur_super)) {
                            types.add(cur_super);
                        }
                    }
                }
            }
            // The base type of the kind and then the element base type come last, which keeps the
            // list ordered from most specific to least.
            AcmeElementType base_type = baseTypeOf((AcmeElement) item);
            if (!containsRef(types, base_type)) {
                types.add(base_type);
            }
            if (!containsRef(types, ConstantTypes.ELEMENT_BASE_TYPE)) {
                types.add(ConstantTypes.ELEMENT_BASE_TYPE);
            }
        } else if (item instanceof AcmeProperty) {
            if (((AcmeProperty) item).getType() != null) {
                types.add(((AcmeProperty) item).getType());
            }
        } else if (item instanceof ExpressionNode) {
            if (((ExpressionNode) item).getType() != null) {
                types.add(((ExpressionNode) item).getType());
            }
        } else if (item instanceof AcmeBoolean) {
            types.add(ConstantTypes.BOOLEAN_TYPE);
        } else if (item instanceof AcmeInt) {
            // An int also lists float, so a mix of ints and floats infers float.
            types.add(ConstantTypes.INT_TYPE);
            types.add(ConstantTypes.FLOAT_TYPE);
        } else if (item instanceof AcmeFloat) {
            types.add(ConstantTypes.FLOAT_TYPE);
        } else if (item instanceof AcmeString) {
            types.add(ConstantTypes.STRING_TYPE);
        } else if (item instanceof AcmeEnum) {
            AcmeType enum_type = ((AcmeEnum) item).getType();
            // Both typed and untyped enums list EMPTY_ENUM_TYPE, which gives a mix of them a
            // common type.
            types.add(enum_type != null ? enum_type : ConstantTypes.EMPTY_ENUM_TYPE);
            if (enum_type != null) {
                types.add(ConstantTypes.EMPTY_ENUM_TYPE);
            }
        } else if (item instanceof AcmeSet) {
            // Every set gives the same type, whatever its element type is.
            types.add(ConstantTypes.ANY_SET_TYPE);
        }
        // An item of any other kind gives an empty list, which empties the intersection and leads
        // to any.
        return types;
    }

    /**
     * The properties of a type and its supertypes that the instance lacks, most specific first.
     */
    private static void unifyTypeProperties(AcmeElementType type, AcmeElement elt)
    {
        for (AcmeElementType cur_type : closure(type)) {
            if (cur_type instanceof AcmeElement) {
                // Merging only fills gaps, so with the most specific type first, a subtype's
                // declaration wins over its supertypes'.
                mergeProperties((AcmeElement) cur_type, elt, cur_type);
            }
        }
    }

    /**
     * Gives an instance what the types, most specific first, declare and it lacks: copies of the
     * children it must have (see childrenToMatch; an existing one receives the properties it
     * lacks), then the properties.
     */
    private static void unifyWithTypes(List<AcmeElementType> types, AcmeElement inst)
    {
        for (AcmeElementType cur_type : types) {
            if (!(cur_type instanceof AcmeElement)) {
                continue;
            }
            AcmeEnumeration children = childrenToMatch((AcmeElement) cur_type, inst);
            while (children.moreItems()) {
                AcmeElement type_child = (AcmeElement) children.getNextItem();
                AcmeElement cur_child = childNamed(inst, type_child);
                if (cur_child != null) {
                    // An existing child keeps what it has and receives only what it lacks.
                    mergeProperties(type_child, cur_child, cur_type);
                    continue;
                }
                try {
                    // The type's child is copied so that the instance does not share it with the
                    // type.
                    addChild(inst, (AcmeElement) type_child.copy());
                } catch (AcmeIllegalNameException e) {
                    String what = (inst instanceof AcmeSystem) ? type_child.getName() + " of family "
                            : kindName(type_child) + " " + type_child.getName() + " of type ";
                    AcmeErrorManager.errorDetected(new TypeInstantiationError(inst, "Instantiation Error.  Unable to add "
                            + what + cur_type.getTypeName() + " to " + kindName(inst) + " " + inst.getName() + ": "
                            + e.getMessage(), cur_type));
                }
            }
            // The properties come after the children, still one type at a time from the most
            // specific.
            mergeProperties((AcmeElement) cur_type, inst, cur_type);
        }
    }

    /**
     * The children of a template that an element of its kind must have, found by name: the ports
     * of a component, the roles of a connector, the components, connectors and groups of a
     * system; none when the element is not of the template's kind.
     */
    private static AcmeEnumeration childrenToMatch(AcmeElement template, AcmeElement elt)
    {
        if (template instanceof AcmeComponent && elt instanceof AcmeComponent) {
            return ((AcmeComponent) template).getPorts();
        } else if (template instanceof AcmeConnector && elt instanceof AcmeConnector) {
            return ((AcmeConnector) template).getRoles();
        } else if (template instanceof AcmeSystem && elt instanceof AcmeSystem) {
            AcmeEnumeration children = ((AcmeSystem) template).getComponents();
            children.concatenate(((AcmeSystem) template).getConnectors());
            children.concatenate(groupsOf((AcmeSystem) template));
            return children;
        }
        return new AcmeEnumeration();
    }

    /**
     * The child of an element that has the name and kind of a template's child, or null.
     */
    private static AcmeElement childNamed(AcmeElement parent, AcmeElement template)
    {
        String name = template.getName();
        if (template instanceof AcmePort) {
            // The casts rely on childrenToMatch having matched the parent to the template's kind.
            return ((AcmeComponent) parent).getPort(name);
        } else if (template instanceof AcmeRole) {
            return ((AcmeConnector) parent).getRole(name);
        } else if (template instanceof AcmeComponent) {
            return ((AcmeSystem) parent).getComponent(name);
        } else if (template instanceof AcmeConnector) {
            return ((AcmeSystem) parent).getConnector(name);
        }
        // Anything that is not a port, role, component or connector is looked up as a group.
        return findGroup((AcmeSystem) parent, name);
    }

    /**
     * Adds a child copied from a template to an element of the template's kind.
     */
    private static void addChild(AcmeElement parent, AcmeElement child) throws AcmeIllegalNameException
    {
        // As in childNamed, any other child is treated as a group.
        if (child instanceof AcmePort) {
            ((AcmeComponent) parent).addPort((AcmePort) child);
        } else if (child instanceof AcmeRole) {
            ((AcmeConnector) parent).addRole((AcmeRole) child);
        } else if (child instanceof AcmeComponent) {
            ((AcmeSystem) parent).addComponent((AcmeComponent) child);
        } else if (child instanceof AcmeConnector) {
            ((AcmeSystem) parent).addConnector((AcmeConnector) child);
        } else {
            ((AcmeSystem) parent).addGroup((AcmeGroup) child);
        }
    }

    /**
     * Copies into the target the properties of the source it lacks; properties it has without a
     * type or value take the source's. The type, if any, names the instantiated type in errors.
     */
    private static void mergeProperties(AcmeElement source, AcmeElement target, AcmeElementType type)
    {
        AcmeEnumeration props = source.getProperties();
        while (props.moreItems()) {
            AcmeProperty src_prop = (AcmeProperty) props.getNextItem();
            AcmeProperty cur_prop = target.getProperty(src_prop.getName());
            if (cur_prop == null) {
                try {
                    target.addProperty((AcmeProperty) src_prop.copy());
                } catch (AcmeIllegalNameException e) {
                    String msg = "Instantiation Error.  Unable to add property " + src_prop.getName()
                            + " to " + target.getName() + ": " + e.getMessage();
                    AcmeErrorManager.errorDetected(type != null ? new TypeInstantiationError(target, msg, type)
                            : new TypeInstantiationError(target, msg));
                }
                continue;
            }
            // A source type is taken over only when it is a property type.
            if (cur_prop.getType() == null && src_prop.getType() instanceof AcmePropertyType) {
                cur_prop.setType((AcmePropertyType) src_prop.getType());
            }
            if (cur_prop.getValue() == null && src_prop.getValue() != null) {
                // The value is read from a copy of the source property.
                cur_prop.setValue(((AcmeProperty) src_prop.copy()).getValue());
            }
        }
    }

    /**
     * Copies a family's attachment into a system. A resolved one is made again between the port
     * and role of the same names in the system, unless they are attached already or missing; an
     * unresolved one is copied, unless the system has an equal one, and resolves with the system.
     */
    private static void copyAttachment(AcmeAttachment type_att, AcmeSystem sys)
    {
        // An unresolved attachment is compared with the system's attachments using equals, and it
        // is not copied when an equal one is found.
        if (type_att instanceof AcmeUnresolvedAttachment) {
            AcmeEnumeration sys_atts = sys.getAttachments();
            while (sys_atts.moreItems()) {
                if (type_att.equals(sys_atts.getNextItem())) {
                    return;
                }
            }
            sys.addAttachment((AcmeAttachment) type_att.copy());
            return;
        }
        AcmePort type_port = type_att.getPort();
        AcmeRole type_role = type_att.getRole();
        // Both ends must exist and have parents, since the system's ends are found through the
        // parents' names.
        if (type_port == null || type_role == null || type_port.getParent() == null || type_role.getParent() == null) {
            return;
        }
        // For example, a family attachment from port p of component C to role r of connector K is
        // made again between the system's C.p and K.r.
        AcmeComponent comp = sys.getComponent(type_port.getParent().getName());
        AcmeConnector conn = sys.getConnector(type_role.getParent().getName());
        AcmePort port = (comp == null) ? null : comp.getPort(type_port.getName());
        AcmeRole role = (conn == null) ? null : conn.getRole(type_role.getName());
        // An attachment that already exists is left alone, so unifying again adds no duplicate.
        if (port == null || role == null || sys.getAttachment(port, role) != null) {
            return;
        }
        AcmeAttachment new_att = new AcmeAttachment(port, role);
        // The new attachment gets the system's parent design.
        new_att.setParentDesign(sys.getParentDesign());
        type_att.copyProperties(new_att);
        sys.addAttachment(new_att);
    }

    /**
     * The groups of a system, as its name lookup gives them.
     */
    private static AcmeEnumeration groupsOf(AcmeSystem sys)
    {
        // A lookup result that is not an enumeration counts as no groups.
        Object groups = sys.lookupName("groups", false);
        return (groups instanceof AcmeEnumeration) ? (AcmeEnumeration) groups : new AcmeEnumeration();
    }

    private static AcmeGroup findGroup(AcmeSystem sys, String name)
    {
        AcmeEnumeration groups = groupsOf(sys);
        while (groups.moreItems()) {
            AcmeGroup cur_group = (AcmeGroup) groups.getNextItem();
            // Groups without a name never match.
            if (cur_group.getName() != null && cur_group.getName().equals(name)) {
                return cur_group;
            }
        }
        return null;
    }

    private static boolean containsRef(List<?> list, Object obj)
    {
        for (Object cur_obj : list) {
            // The comparison is by reference: equal but distinct objects are not found.
            if (cur_obj == obj) {
                return true;
            }
        }
        return false;
    }
}
