package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.properties.EnumType;

class FamilyEnumTypeFilter extends AcmeObjectFilter{
  /**
   * Accepts any EnumType object and rejects everything else.
   */
  public boolean test(AcmeObject obj){
    // TOFIX: change so it also test for instance corresponding to enum-calss
    return (obj instanceof EnumType);
  }
}
