package peltaZa.errorManagement;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The global record of the errors found in the models, shared by the parsers, the reference
 * resolution passes and the typechecker. Errors stay recorded until their source is repaired or
 * all errors are cleared.
 */
public final class AcmeErrorManager {

  /**
   * One static list is shared by every caller. Each method is synchronized on the class, so the
   * list is only touched under that lock.
   */
  private static List<AcmeError> errors = new ArrayList<AcmeError>();

  private AcmeErrorManager () {
  }

  /**
   * Records an error.
   */
  public static synchronized void errorDetected (AcmeError error) {
    errors.add(error);
  }

  /**
   * Drops the errors whose source is the given element, e.g. after it typechecked.
   */
  public static synchronized void errorRepaired (AcmeElement element) {
    for (Iterator<AcmeError> it = errors.iterator(); it.hasNext(); ) {
      // Sources are compared by identity. Errors with a null source are never dropped here, only
      // by clearAllErrors.
      if (it.next().getSource() == element) {
        // Removing through the iterator avoids a ConcurrentModificationException from the loop.
        it.remove();
      }
    }
  }

  /**
   * Drops all errors.
   */
  public static synchronized void clearAllErrors () {
    errors.clear();
  }

  /**
   * Returns the recorded errors, in the order they were detected.
   */
  public static synchronized AcmeEnumeration getErrors () {
    // The errors are copied into a fresh enumeration, so it stays as it is when errors are added
    // or removed later.
    AcmeEnumeration retEnum = new AcmeEnumeration(errors.size());
    for (int i = 0; i < errors.size(); i++) {
      retEnum.insertItem(errors.get(i));
    }
    return retEnum;
  }

  /**
   * Returns the number of errors recorded.
   */
  public static synchronized int getNumErrorsReported () {
    return errors.size();
  }
}
