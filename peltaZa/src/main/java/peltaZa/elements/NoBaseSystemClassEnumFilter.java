/*
 * Object filter that rejects only the constant system base type, matched by reference identity,
 * and accepts every other object.
 */
package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.core.globals.ConstantTypes;

class NoBaseSystemClassEnumFilter extends AcmeObjectFilter{
  public boolean test(AcmeObject obj){
    // don't test for instance corresponding to enum-calss...
    if (obj==ConstantTypes.SYSTEM_BASE_TYPE){
      return false;
    }else{
      return true;
    }   
  }
}
