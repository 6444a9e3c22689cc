package peltaZa.properties;

import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.designRules.SetExpressionNode;
import peltaZa.typeManagement.AcmeTypeManager;

/**
 * The type of set values. Its definition is <tt>set{T}</tt> with T the element type, or
 * <tt>set{}</tt> when no element type is given (a set of anything).
 */
public class SetType extends AcmePropertyType {

  /** The type of the members, or null for sets of anything. */
  protected AcmeType setType = null;

  public SetType(String name) {
    super(name);
  }

  public SetType(String name, AcmeType elementType) {
    super(name);
    setType = elementType;
  }

  /**
   * @return the type of the members, or null if any member fits
   */
  public AcmeType getSetType() {
    return setType;
  }

  public void setSetType(AcmePropertyType elementType) {
    setType = elementType;
  }

  public String getDefinitionAsString() {
    return "set{" + (setType == null ? "" : typeRef(setType)) + "}";
  }

  /**
   * An AcmeSet fits when all its members fit the element type; a SetExpressionNode fits when its
   * element type is a logical subtype of it. Without an element type, or with an AnyType, every
   * set fits.
   */
  protected boolean fits(AcmePropertyValue value) {
    if (value instanceof SetExpressionNode) {
      // A set expression has no members to test, so its declared element type is compared instead.
      // A null element type or an AnyType accepts it without consulting the type manager.
      return setType == null || setType instanceof AnyType
          || AcmeTypeManager.isLogicalSubtype(((SetExpressionNode) value).getSetType(), setType, false);
    }
    return (value instanceof AcmeSet) && allFit(setType, ((AcmeSet) value).enumerate());
  }

  /**
   * Tells whether every value of the enumeration fits the element type.
   */
  static boolean allFit(AcmeType elementType, AcmeEnumeration members) {
    // Stops at the first member that does not fit. An empty set or sequence fits any element type.
    while (members.moreItems()) {
      if (!memberFits(elementType, (AcmePropertyValue) members.getNextItem())) {
        return false;
      }
    }
    return true;
  }

  public SetType copy() {
    // As in SequenceType.copy, the element type object is shared with the copy.
    return (SetType) copyCommon(new SetType(name, setType));
  }
}
