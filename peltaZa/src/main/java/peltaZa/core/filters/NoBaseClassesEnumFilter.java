package peltaZa.core.filters;

import peltaZa.AcmeObject;
import peltaZa.core.globals.ConstantTypes;

/**
 * Rejects the built-in base element types (ConstantTypes.*_BASE_TYPE) and accepts everything
 * else, so that supertype lists show only the types a user declared.
 */
public class NoBaseClassesEnumFilter extends AcmeObjectFilter {

  public boolean test (AcmeObject obj) {
    // This compares by identity, so a different object with a base type's name passes; null also
    // passes.
    return (obj != ConstantTypes.ELEMENT_BASE_TYPE)
        && (obj != ConstantTypes.COMPONENT_BASE_TYPE)
        && (obj != ConstantTypes.CONNECTOR_BASE_TYPE)
        && (obj != ConstantTypes.PORT_BASE_TYPE)
        && (obj != ConstantTypes.ROLE_BASE_TYPE)
        && (obj != ConstantTypes.SYSTEM_BASE_TYPE);
  }
}
