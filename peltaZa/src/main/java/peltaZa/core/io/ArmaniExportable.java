package peltaZa.core.io;

import peltaZa.core.exceptions.AcmeException;

import java.io.IOException;

/**
 * An object that can write itself in Armani syntax.
 */
public interface ArmaniExportable {

  /**
   * Writes this object in Armani syntax.
   *
   * @param s the stream to write to
   */
  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException;
}
