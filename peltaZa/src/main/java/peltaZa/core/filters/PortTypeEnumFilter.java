package peltaZa.core.filters;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmePortType;

/**
 * Accepts only port types (instances of AcmePortType).
 */
public class PortTypeEnumFilter extends AcmeObjectFilter {

  public boolean test (AcmeObject obj) {
    // instanceof also accepts subclasses, and it rejects null.
    return (obj instanceof AcmePortType);
  }
}
