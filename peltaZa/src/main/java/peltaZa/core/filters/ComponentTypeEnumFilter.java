package peltaZa.core.filters;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeComponentType;

/**
 * Accepts only component types (instances of AcmeComponentType).
 */
public class ComponentTypeEnumFilter extends AcmeObjectFilter {

  public boolean test (AcmeObject obj) {
    // instanceof also accepts subclasses, and it rejects null.
    return (obj instanceof AcmeComponentType);
  }
}
