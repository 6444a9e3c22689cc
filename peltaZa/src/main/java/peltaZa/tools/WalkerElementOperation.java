package peltaZa.tools;

import peltaZa.elements.AcmeElement;

/**
 * An operation GraphWalker applies to each element of a design.
 */
public interface WalkerElementOperation {

  /**
   * Applies the operation to one element.
   */
  public void doElementOp (AcmeElement elt);
}
