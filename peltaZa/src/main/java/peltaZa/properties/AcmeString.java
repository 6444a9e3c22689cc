package peltaZa.properties;

import peltaZa.AcmeObject;

/**
 * A string property value. Its text form is the quoted literal: <tt>"text"</tt>, with a backslash
 * before every <tt>"</tt> and <tt>\</tt> inside; getValue() gives the unquoted string.
 */
public class AcmeString extends AcmeObject implements AcmePropertyValue {

  private final String value;

  public AcmeString(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public AcmeString copy() {
    return new AcmeString(value);
  }

  public boolean equals(Object o) {
    return (o instanceof AcmeString) && value.equals(((AcmeString) o).value);
  }

  public int hashCode() {
    return value.hashCode();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer("\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // A backslash goes before both quote and backslash. For example, the value a"b\c is written
      // as "a\"b\\c".
      if (c == '"' || c == '\\') {
        buf.append('\\');
      }
      buf.append(c);
    }
    return buf.append('"').toString();
  }
}
