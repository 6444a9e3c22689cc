package peltaZa.core.filters;

import peltaZa.AcmeObject;
import peltaZa.properties.AcmePropertyType;

/**
 * Accepts only property types (instances of AcmePropertyType).
 */
public class PropertyTypeEnumFilter extends AcmeObjectFilter {

  public boolean test (AcmeObject obj) {
    // instanceof also accepts subclasses, and it rejects null.
    return (obj instanceof AcmePropertyType);
  }
}
