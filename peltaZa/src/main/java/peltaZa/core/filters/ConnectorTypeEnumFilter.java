package peltaZa.core.filters;

import peltaZa.AcmeObject;
import peltaZa.elements.AcmeConnectorType;

/**
 * Accepts only connector types (instances of AcmeConnectorType).
 */
public class ConnectorTypeEnumFilter extends AcmeObjectFilter {

  public boolean test (AcmeObject obj) {
    // instanceof also accepts subclasses, and it rejects null.
    return (obj instanceof AcmeConnectorType);
  }
}
