package peltaZa.elements;

/**
 * This interface is a mixin for compound element types - just for typing.
 *
 */ 

public interface AcmeCompoundElementType extends AcmeElementType {

}
