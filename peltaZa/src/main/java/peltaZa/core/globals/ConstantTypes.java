package peltaZa.core.globals;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElementProtoType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRoleType;
import peltaZa.properties.BooleanType;
import peltaZa.properties.EnumType;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;
import peltaZa.properties.RecordType;
import peltaZa.properties.SequenceType;
import peltaZa.properties.SetType;
import peltaZa.properties.StringType;

/**
 * The built-in types, shared by the whole model and compared by identity.
 * <p>
 * The primitive and structured property types carry the names by which the language writes
 * them ("boolean", "int", "float", "string", "set", "sequence", "record", "enum"). The base
 * element types are named after the element keyword they stand for ("Element", "Component",
 * "Connector", "Port", "Role", "System"); every element of that kind has the base type. The
 * four remaining types only mark the type of expressions: references to properties and types,
 * expressions not typechecked yet, and names that could not be resolved.
 * </p>
 */
public final class ConstantTypes {

  /**
   * The fields are created in textual order when the class is first initialized, and each exists
   * exactly once.
   */
  public static final BooleanType BOOLEAN_TYPE = new BooleanType("boolean");
  public static final IntType INT_TYPE = new IntType("int");
  public static final FloatType FLOAT_TYPE = new FloatType("float");
  public static final StringType STRING_TYPE = new StringType("string");

  /** The set type whose element type is left open. */
  public static final SetType ANY_SET_TYPE = new SetType("set");
  /** The sequence type whose element type is left open. */
  public static final SequenceType ANY_SEQUENCE_TYPE = new SequenceType("sequence");
  /** The record type with no fields declared. */
  public static final RecordType ANY_RECORD_TYPE = new RecordType("record");
  /** The enumeration type with no values. */
  public static final EnumType EMPTY_ENUM_TYPE = new EnumType("enum");

  /**
   * NoBaseClassesEnumFilter tests these six by identity; an object equal to one of them but
   * distinct is not filtered out.
   */
  public static final AcmeElementProtoType ELEMENT_BASE_TYPE = new AcmeElementProtoType("Element");
  public static final AcmeComponentType COMPONENT_BASE_TYPE = new AcmeComponentType("Component");
  public static final AcmeConnectorType CONNECTOR_BASE_TYPE = new AcmeConnectorType("Connector");
  public static final AcmePortType PORT_BASE_TYPE = new AcmePortType("Port");
  public static final AcmeRoleType ROLE_BASE_TYPE = new AcmeRoleType("Role");
  /**
   * The base type for System is an AcmeFamily, not a component or connector type.
   */
  public static final AcmeFamily SYSTEM_BASE_TYPE = new AcmeFamily("System");

  /** The type of an expression that refers to a property. */
  public static final AcmeType PROPERTY_REFERENCE_TYPE = new MarkerType("property reference");
  /** The type of an expression that refers to a type. */
  public static final AcmeType TYPE_REFERENCE_TYPE = new MarkerType("type reference");
  /** The initial type of every expression, until it is typechecked. */
  public static final AcmeType UNRESOLVED_TYPE = new MarkerType("unresolved type");
  /** The type of a name that could not be resolved. */
  public static final AcmeType UNRESOLVABLE_TYPE = new MarkerType("unresolvable type");

  /**
   * This class holds constants only and has no instances.
   */
  private ConstantTypes () {
  }

  /**
   * A type that is nothing but a name.
   */
  private static final class MarkerType extends AcmeObject implements AcmeType {

    private final String typeName;

    MarkerType (String typeName) {
      this.typeName = typeName;
    }

    public String getTypeName () {
      return typeName;
    }

    /**
     * For example, UNRESOLVED_TYPE prints as "unresolved type".
     */
    public String toString () {
      return typeName;
    }
  }
}
