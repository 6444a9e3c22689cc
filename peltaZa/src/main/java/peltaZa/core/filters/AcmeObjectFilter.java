package peltaZa.core.filters;

import peltaZa.AcmeObject;

/**
 * Decides which objects an enumeration keeps (see AcmeVector.enumerate(AcmeObjectFilter)).
 */
public abstract class AcmeObjectFilter {

  /**
   * Returns true if the object is to be kept.
   *
   * @param obj the object being tested
   */
  public abstract boolean test (AcmeObject obj);
}
