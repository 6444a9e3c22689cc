/*
 * Reuses the inherited converter unchanged under this package's name.
 */
package peltaZa.tools.converters.acme2Armani;

public class Acme2Armani extends peltaZa.tools.converters.Acme2Armani {
}
