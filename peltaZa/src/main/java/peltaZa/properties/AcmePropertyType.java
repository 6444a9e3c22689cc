package peltaZa.properties;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeElement;

import java.io.IOException;

/**
 * The base class of the types a property can have. A property type has a name (empty for an
 * anonymous type written inline, such as <tt>set{int}</tt>), an optional comment and a structural
 * definition, and it tells which values fit it (AcmeTypeManager.typecheckProperty asks it).
 * <p>
 * A property refers to its type by name, unless the type is anonymous or marked with
 * {@link #setInlineTypeSpec(boolean)}; then the definition is written in place of the name.
 * </p>
 */
public abstract class AcmePropertyType extends AcmeObject implements AcmeType {

  /** The type's name; "" for an anonymous type. */
  protected String name;

  /** The comment text, kept verbatim (for example "// speed in km/h"), or null. */
  protected String comment = null;

  /** True when properties write the definition instead of the name. */
  protected boolean inlineTypeSpec = false;

  /** The family or design that declares this type, or null. */
  protected AcmeElement parent = null;

  protected AcmePropertyType(String name) {
    this.name = name;
  }

  public String getTypeName() {
    return name;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Called by the family or design that adds (or, with null, removes) this type.
   */
  public void setParent(AcmeElement parent) {
    this.parent = parent;
  }

  /**
   * The dotted path of this type from the design, for example "MyFamily.Speed". Without a parent,
   * or when the parent's qualified name is empty, it is the type name alone.
   */
  public String getQualifiedName() {
    // An empty parent path gives the bare name rather than one with a leading dot.
    if (parent != null) {
      String parentName = parent.getQualifiedName();
      if (parentName != null && parentName.length() > 0) {
        return parentName + "." + name;
      }
    }
    return name;
  }

  /**
   * Makes properties of this type write its definition instead of its name.
   */
  public void setInlineTypeSpec(boolean inline) {
    inlineTypeSpec = inline;
  }

  /**
   * The structural definition of this type, for example <tt>int</tt>, <tt>set{Speed}</tt> or
   * <tt>enum {red, green}</tt>. Contained types are written as they are referred to by a property.
   */
  public abstract String getDefinitionAsString();

  /**
   * Tells whether a value fits this type. A null value means "no value" and fits every type.
   *
   * @param value the value to check
   * @return true if the value may be the value of a property of this type
   */
  public boolean acceptsValue(AcmePropertyValue value) {
    // Null is accepted here, so no subclass's fits ever receives null.
    return value == null || fits(value);
  }

  /**
   * Tells whether a (non-null) value fits this type.
   */
  protected abstract boolean fits(AcmePropertyValue value);

  /**
   * Tells whether a member of a set or sequence, or a record field's value, fits the given
   * element type: any value fits a missing type or an AnyType, a property type decides for
   * itself, and only "no value" fits an element type.
   */
  static boolean memberFits(AcmeType type, AcmePropertyValue value) {
    // A missing element type places no limit on the member.
    if (type == null || type instanceof AnyType) {
      return true;
    }
    if (type instanceof AcmePropertyType) {
      return ((AcmePropertyType) type).acceptsValue(value);
    }
    // Any other kind of AcmeType admits only the absence of a value.
    return value == null;
  }

  /**
   * Returns a copy with the same name, comment, inline flag and structure, and no parent.
   */
  public abstract AcmePropertyType copy();

  /**
   * Copies name-independent settings into a copy made by a subclass.
   */
  protected AcmePropertyType copyCommon(AcmePropertyType dest) {
    // The parent is not copied, so the copy is detached. The name comes from the subclass
    // constructor.
    dest.comment = comment;
    dest.inlineTypeSpec = inlineTypeSpec;
    return dest;
  }

  /**
   * The text a property uses to refer to this type: the name, or the definition when the type is
   * anonymous or inline.
   */
  public String toString() {
    return typeRef(this);
  }

  /**
   * The text by which a property or a containing type refers to the given type.
   */
  public static String typeRef(AcmeType type) {
    if (type instanceof AcmePropertyType) {
      AcmePropertyType pType = (AcmePropertyType) type;
      // A null or empty name counts as anonymous. An unnamed set type gives "set{int}", while a
      // named one gives its name.
      if (pType.inlineTypeSpec || pType.name == null || pType.name.length() == 0) {
        return pType.getDefinitionAsString();
      }
    }
    // Types that are not property types are always referred to by their type name.
    return type.getTypeName();
  }

  /**
   * Writes the declaration <tt>Property Type name = definition;</tt> on one line.
   */
  public void exportAcme(AcmeOutputStream s) throws IOException {
    export(s);
  }

  /**
   * Writes the comment (verbatim, on its own line) if there is one, then the declaration
   * <tt>Property Type name = definition;</tt>.
   */
  public void exportArmani(AcmeOutputStream s) throws IOException {
    if (comment != null && comment.length() > 0) {
      s.writeln(comment);
    }
    export(s);
  }

  private void export(AcmeOutputStream s) throws IOException {
    s.beginRegion(this);
    // The declaration always uses the name and the definition, even for an inline or anonymous
    // type.
    s.write("Property Type " + name + " = " + getDefinitionAsString());
    s.writeln(";");
    s.endRegion(this);
  }
}
