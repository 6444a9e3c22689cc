package peltaZa.properties;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeDuplicateNameException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.exceptions.AcmeKeywordNameException;
import peltaZa.core.globals.LanguageConfig;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A named property with a type and a value. A property belongs to a scope (the element, property
 * or design rule that holds it) and may itself hold properties (meta properties), so it is both a
 * Scope and an AcmePropertyBearer.
 * <p>
 * A null value means the property has no value. The property is exported as
 * <tt>Property name : T = value &lt;&lt; meta; meta; &gt;&gt;;</tt>, each part after the name
 * written only when present.
 * </p>
 */
public class AcmeProperty extends AcmeObject implements Scope, AcmePropertyBearer {

  /** Legal property and record field names: a letter or '_', then letters, digits, '_' or '-'. */
  private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_\\-]*");

  private String name = null;
  private AcmeType type = null;
  private AcmePropertyValue value = null;
  private Scope scope = null;

  /** The meta properties, in the order they were added. */
  private List properties = new ArrayList();

  /**
   * A property without name, type or value.
   */
  public AcmeProperty() {
  }

  /**
   * A property of the given type, without name or value.
   */
  public AcmeProperty(AcmeType type) {
    this.type = type;
  }

  /**
   * The name is taken as given, without the checks of setName.
   */
  public AcmeProperty(String name, AcmePropertyType type, AcmePropertyValue value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  // ===========================================================
  // Name, type, value, scope
  // ===========================================================

  public String getName() {
    return name;
  }

  /**
   * Renames the property. A property held by an element is re-registered there through
   * AcmeElement.childNameChanged; one held by another property must not take the name of a sibling.
   * If the owner rejects the new name, the old name is kept.
   *
   * @throws AcmeIllegalNameException if the name is not a legal identifier, is a keyword
   *         (AcmeKeywordNameException) or is already used in the owner (AcmeDuplicateNameException)
   */
  public void setName(String newName) throws AcmeIllegalNameException {
    // The name is checked before the equality test, so a null or illegal name is rejected even
    // when the rename would change nothing.
    checkName(newName, "property");
    String oldName = name;
    if (newName.equals(oldName)) {
      return;
    }
    // Siblings under a property are checked before the name changes, so a clash leaves this
    // property untouched.
    if (scope instanceof AcmeProperty) {
      AcmeProperty sibling = ((AcmeProperty) scope).getProperty(newName);
      if (sibling != null && sibling != this) {
        throw new AcmeDuplicateNameException("Attempted to redefine property " + newName + " in property "
            + ((AcmeProperty) scope).getName() + ".");
      }
    }
    name = newName;
    // An element is told only after the name changes and is given the old name. If it rejects the
    // new name, the old one is restored before the exception goes on.
    if (scope instanceof AcmeElement) {
      try {
        ((AcmeElement) scope).childNameChanged(oldName, this);
      } catch (AcmeIllegalNameException e) {
        name = oldName;
        throw e;
      }
    }
  }

  /**
   * The dotted path of this property from the design, for example "Sys.comp.vis-x": the qualified
   * name of the owning element or property followed by this name. Without such an owner it is the
   * name alone.
   */
  public String getQualifiedName() {
    String prefix = null;
    if (scope instanceof AcmeElement) {
      prefix = ((AcmeElement) scope).getQualifiedName();
    } else if (scope instanceof AcmeProperty) {
      prefix = ((AcmeProperty) scope).getQualifiedName();
    }
    // No owner, an owner of another kind, or an owner with an empty path gives the bare name. For
    // example, owner path "Sys.comp" and name "vis-x" give "Sys.comp.vis-x".
    if (prefix == null || prefix.length() == 0) {
      return name;
    }
    return prefix + "." + name;
  }

  /**
   * @return the property's type (normally an AcmePropertyType), or null
   */
  public AcmeType getType() {
    return type;
  }

  public void setType(AcmePropertyType type) {
    this.type = type;
  }

  /**
   * @return the value, or null when the property has no value
   */
  public AcmePropertyValue getValue() {
    return value;
  }

  /**
   * @param value the new value, or null to remove the value
   */
  public void setValue(AcmePropertyValue value) {
    this.value = value;
  }

  /**
   * @return the element, property or design rule that holds this property, or null
   */
  public Scope getScope() {
    return scope;
  }

  /**
   * Sets the owner. The owner's addProperty calls this; setting it does not add the property to
   * the owner.
   */
  public void setScope(Scope scope) {
    this.scope = scope;
  }

  // ===========================================================
  // Meta properties
  // ===========================================================

  /**
   * Adds a meta property and makes this property its scope.
   *
   * @throws AcmeIllegalNameException if the property has no name, or a meta property with that
   *         name exists already (AcmeDuplicateNameException)
   */
  public void addProperty(AcmeProperty p) throws AcmeIllegalNameException {
    // This is checked first because getProperty below calls equals on the name, so a null name
    // would fail there with a NullPointerException.
    if (p.getName() == null) {
      throw new AcmeIllegalNameException("Error.  Attempted to add a property with null name.");
    }
    if (getProperty(p.getName()) != null) {
      throw new AcmeDuplicateNameException("Attempted to redefine property " + p.getName() + " in property "
          + name + ".");
    }
    // The scope is set only once the property is held, so a rejected property keeps the scope it
    // had.
    properties.add(p);
    p.setScope(this);
  }

  public AcmeProperty getProperty(String name) {
    Iterator it = properties.iterator();
    while (it.hasNext()) {
      AcmeProperty cur_prop = (AcmeProperty) it.next();
      // The argument is the receiver of equals, so a null name throws. The first meta property
      // with that name is returned.
      if (name.equals(cur_prop.getName())) {
        return cur_prop;
      }
    }
    return null;
  }

  /**
   * @return a snapshot of the meta properties, so they may be removed while it is walked
   */
  public AcmeEnumeration getProperties() {
    AcmeVector v = new AcmeVector();
    Iterator it = properties.iterator();
    while (it.hasNext()) {
      v.addItem((AcmeProperty) it.next());
    }
    return v.enumerate();
  }

  /**
   * Removes the given meta property object; one not held here is ignored.
   */
  public void removeProperty(AcmeProperty p) {
    Iterator it = properties.iterator();
    while (it.hasNext()) {
      // Properties are compared by identity, so an equal but different property object is not
      // removed.
      if (it.next() == p) {
        it.remove();
        p.setScope(null);
        return;
      }
    }
  }

  public void removeProperty(String name) {
    AcmeProperty p = getProperty(name);
    if (p != null) {
      removeProperty(p);
    }
  }

  /**
   * Looks a name up as a meta property, then as a field of this property's record value or record
   * type, and then, if bubbleUp is set, in the scope that holds this property.
   *
   * @return an AcmeProperty, an AcmeRecordField, whatever the enclosing scope finds, or null
   */
  public Object lookupName(String name, boolean bubbleUp) {
    AcmeProperty p = getProperty(name);
    if (p != null) {
      return p;
    }
    // Order matters: a meta property shadows a field of the same name, and a field of the value
    // shadows a field of the type.
    if (value instanceof AcmeRecord) {
      AcmeRecordField field = ((AcmeRecord) value).getField(name);
      if (field != null) {
        return field;
      }
    }
    if (type instanceof RecordType) {
      AcmeRecordField field = ((RecordType) type).getField(name);
      if (field != null) {
        return field;
      }
    }
    // After this the enclosing scope decides, and bubbleUp stays set for the rest of the search.
    if (bubbleUp && scope != null) {
      return scope.lookupName(name, true);
    }
    return null;
  }

  // ===========================================================
  // Copy and export
  // ===========================================================

  /**
   * Returns a detached copy: same name and type object, a copy of the value (see copyValue) and copies of the meta
   * properties (scoped to the copy).
   */
  public AcmeProperty copy() {
    // Fields are set directly, bypassing setName's checks and addProperty. The copy keeps the name
    // as it is and has no scope, and each meta copy gets the new property as its scope.
    AcmeProperty new_prop = new AcmeProperty(type);
    new_prop.name = name;
    new_prop.value = copyValue(value);
    Iterator it = properties.iterator();
    while (it.hasNext()) {
      AcmeProperty meta_copy = ((AcmeProperty) it.next()).copy();
      new_prop.properties.add(meta_copy);
      meta_copy.scope = new_prop;
    }
    return new_prop;
  }

  /**
   * Writes <tt>Property name : T = value &lt;&lt; ... &gt;&gt;;</tt> and ends the line. Acme and
   * Armani use the same text.
   */
  public void exportAcme(AcmeOutputStream s) throws IOException {
    export(s);
  }

  /**
   * Same text as {@link #exportAcme(AcmeOutputStream)}.
   */
  public void exportArmani(AcmeOutputStream s) throws IOException {
    export(s);
  }

  private void export(AcmeOutputStream s) throws IOException {
    s.beginRegion(this);
    s.write("Property ");
    writeBody(s);
    // Only the top-level property gets the "Property" keyword and the closing ";" with a line end.
    // Meta properties are written inline by writeBody.
    s.writeln(";");
    s.endRegion(this);
  }

  /**
   * Writes the name, then " : T", " = value" and " &lt;&lt; meta; ... &gt;&gt;" when present. Each meta
   * property is written the same way, followed by "; ".
   */
  private void writeBody(AcmeOutputStream s) throws IOException {
    s.write(name);
    if (type != null) {
      // For anonymous or inline types, typeRef writes the definition instead of the name, for
      // example "set{int}".
      s.write(" : " + AcmePropertyType.typeRef(type));
    }
    if (value != null) {
      s.write(" = " + value.toString());
    }
    if (!properties.isEmpty()) {
      s.write(" << ");
      Iterator it = properties.iterator();
      while (it.hasNext()) {
        AcmeProperty meta = (AcmeProperty) it.next();
        // Each meta property is a region of its own, nested inside this property's region.
        s.beginRegion(meta);
        meta.writeBody(s);
        s.endRegion(meta);
        // Every meta property, the last one too, is followed by "; ", giving for example p : int =
        // 3 << unit : string = "m"; >>.
        s.write("; ");
      }
      s.write(">>");
    }
  }

  // ===========================================================
  // Helpers shared by the package
  // ===========================================================

  /**
   * Checks a property or record field name.
   *
   * @param what the kind of name, used in the message
   * @throws AcmeIllegalNameException if the name is null or not a legal identifier
   * @throws AcmeKeywordNameException if the name is a keyword
   */
  static void checkName(String name, String what) throws AcmeIllegalNameException {
    // Null is rejected here as well. For example, "vis-x" and "_a1" pass, while "1a" and "a.b" do
    // not.
    if (name == null || !NAME_PATTERN.matcher(name).matches()) {
      throw new AcmeIllegalNameException("Illegal " + what + " name \"" + name + "\".");
    }
    // Keywords are tested only after the pattern matches, so they get their own exception type.
    if (LanguageConfig.isAcmeKeyword(name)) {
      throw new AcmeKeywordNameException("Illegal keyword \"" + name + "\" used for " + what + " name.");
    }
  }

  /**
   * Copies a value for a copied property: sets, sequences and records are copied, the other
   * values are immutable and shared.
   */
  static AcmePropertyValue copyValue(AcmePropertyValue value) {
    // Collections are copied so that a copied property can be changed without changing the
    // original. All other value kinds are returned as the same object.
    if (value instanceof AcmeSet) {
      return ((AcmeSet) value).copy();
    } else if (value instanceof AcmeSequence) {
      return ((AcmeSequence) value).copy();
    } else if (value instanceof AcmeRecord) {
      return ((AcmeRecord) value).copy();
    }
    return value;
  }
}
