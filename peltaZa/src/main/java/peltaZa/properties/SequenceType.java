package peltaZa.properties;

import peltaZa.AcmeType;

/**
 * The type of sequences. Its definition is <tt>sequence&lt;T&gt;</tt> with T the element type, or
 * <tt>sequence&lt;&gt;</tt> when no element type is given (a sequence of anything); a space is
 * put before the last '&gt;' when T itself ends with one. Its values are AcmeSequence objects.
 */
public class SequenceType extends AcmePropertyType {

  /** The type of the elements, or null for sequences of anything. */
  protected AcmeType sequenceType = null;

  public SequenceType(String name) {
    super(name);
  }

  /**
   * @return the type of the elements, or null if any element fits
   */
  public AcmeType getSequenceType() {
    return sequenceType;
  }

  public void setSequenceType(AcmePropertyType elementType) {
    sequenceType = elementType;
  }

  public String getDefinitionAsString() {
    // Without an element type, the empty text gives "sequence<>", a sequence of anything.
    return "sequence" + AcmeSequence.angled(sequenceType == null ? "" : typeRef(sequenceType));
  }

  /**
   * An AcmeSequence fits when all its elements fit the element type.
   */
  protected boolean fits(AcmePropertyValue value) {
    // Members are checked by SetType.allFit, so a null element type is treated exactly as it is
    // for sets.
    return (value instanceof AcmeSequence) && SetType.allFit(sequenceType, ((AcmeSequence) value).enumerate());
  }

  public SequenceType copy() {
    SequenceType new_type = new SequenceType(name);
    // The element type is shared, not copied: both types refer to the same object.
    new_type.sequenceType = sequenceType;
    return (SequenceType) copyCommon(new_type);
  }
}
