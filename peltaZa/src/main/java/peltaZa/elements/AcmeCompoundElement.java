package peltaZa.elements;

/**
 * Abstract base class for compound elements.
 *
 */ 


public abstract class AcmeCompoundElement extends AcmeElement {
  
}
