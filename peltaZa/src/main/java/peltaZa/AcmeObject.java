package peltaZa;

import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * The root of the model: every element, property, type, error, design rule and container is an
 * AcmeObject. It gives each object a creation order (used to keep exported lists stable), a copy
 * operation and the two text exports.
 */
public class AcmeObject implements Cloneable {

  /**
   * Counter shared by all objects; each new object takes the next value.
   */
  private static int creationCounter = 0;

  /**
   * The position of this object in the global creation sequence.
   */
  private int creationOrder;

  public AcmeObject () {
    // Taken at construction, so every subclass constructor gets a number through its implicit
    // super call.
    creationOrder = nextCreationOrder();
  }

  /**
   * Synchronized so that objects created on different threads never draw the same number.
   */
  private static synchronized int nextCreationOrder () {
    return creationCounter++;
  }

  /**
   * Returns the position of this object in the creation sequence: an object created later has a
   * larger value, unless the order was set explicitly.
   */
  public int getCreationOrder () {
    return creationOrder;
  }

  /**
   * Sets the creation order, e.g. so that an object replacing another one takes its place when
   * lists are sorted by creation order.
   */
  public void setCreationOrder (int order) {
    // After this, several objects may share one number; sortByCreationOrder keeps the order they
    // already had.
    creationOrder = order;
  }

  /**
   * Returns a shallow copy of this object: a new object of the same class whose fields refer to
   * the same values (it also keeps the creation order). Subclasses that own nested structure
   * override this with a deep copy.
   *
   * @return the copy
   */
  public AcmeObject copy () {
    try {
      // clone copies every field, creationOrder included, so the copy sorts in the original's
      // place.
      return (AcmeObject) clone();
    } catch (CloneNotSupportedException e) {
      // AcmeObject is Cloneable, so clone() cannot refuse.
      throw new InternalError(e.toString());
    }
  }

  /**
   * Writes this object in plain Acme syntax. A bare AcmeObject has no textual form, so this
   * throws; every exportable class overrides it.
   *
   * @param s the stream to write to
   * @exception AcmeException if this object has no Acme form
   */
  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    // Subclasses without a text form inherit this exception.
    throw new AcmeException("Objects of class " + getClass().getName() + " have no Acme text form.");
  }

  /**
   * Writes this object in Armani syntax. Armani is a superset of Acme, so by default the Acme
   * form is written; classes with Armani-only features override this.
   *
   * @param s the stream to write to
   * @exception AcmeException if this object has no text form
   */
  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    // Armani export falls back to the Acme form unless a subclass overrides it.
    exportAcme(s);
  }
}
