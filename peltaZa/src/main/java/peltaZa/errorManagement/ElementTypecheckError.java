package peltaZa.errorManagement;

import peltaZa.elements.AcmeElement;

/**
 * Reports that an element or element type does not satisfy its types.
 */
public class ElementTypecheckError extends AcmeError {

  /**
   * This is kept apart from the inherited source, so the element that fails and the one reported
   * as at fault may differ.
   */
  private AcmeElement element;

  /**
   * @param source the element at fault
   * @param errorMessage the message shown to the user
   * @param element the element that does not typecheck
   */
  public ElementTypecheckError (AcmeElement source, String errorMessage, AcmeElement element) {
    super(source, errorMessage);
    this.element = element;
  }

  /**
   * Returns the element that does not typecheck.
   */
  public AcmeElement getElement () {
    return element;
  }
}
