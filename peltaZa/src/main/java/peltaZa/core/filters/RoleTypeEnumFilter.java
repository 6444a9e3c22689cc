package peltaZa.core.filters;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeRoleType;

/**
 * Accepts only role types (instances of AcmeRoleType).
 */
public class RoleTypeEnumFilter extends AcmeObjectFilter {

  public boolean test (AcmeObject obj) {
    // instanceof also accepts subclasses, and it rejects null.
    return (obj instanceof AcmeRoleType);
  }
}
