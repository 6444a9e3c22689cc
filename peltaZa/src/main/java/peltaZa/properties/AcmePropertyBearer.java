package peltaZa.properties;

import peltaZa.core.exceptions.AcmeIllegalNameException;

/**
 * Something that holds named properties: elements, properties (meta properties) and design rules.
 */
public interface AcmePropertyBearer {

  /**
   * Adds a property to this bearer.
   *
   * @param p the property to add
   * @throws AcmeIllegalNameException if the property has no name or the name is already used here
   */
  public void addProperty(AcmeProperty p) throws AcmeIllegalNameException;

  /**
   * @param name the name of the property
   * @return the property of this bearer with the given name, or null if there is none
   */
  public AcmeProperty getProperty(String name);

  /**
   * Removes the property with the given name; an unknown name does nothing.
   *
   * @param name the name of the property to remove
   */
  public void removeProperty(String name);
}
