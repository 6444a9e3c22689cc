package peltaZa.properties;

import peltaZa.core.container.AcmeEnumeration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The type of records: a list of named, typed fields. Its definition is
 * <tt>record [ f : T; g : U = v; ]</tt> (a field's value is written only when it has one), or
 * <tt>record [ ]</tt> without fields. Its values are AcmeRecord objects.
 */
public class RecordType extends AcmePropertyType {

  /** The fields in definition order; at most one per name. */
  private List fields = new ArrayList();

  public RecordType(String name) {
    super(name);
  }

  /**
   * Adds a field at the end, or in place of the field that has the same name.
   */
  public void addField(AcmeRecordField field) {
    // A replaced field keeps its old position, so definition order is the order in which names
    // were first added.
    putField(fields, field);
  }

  /**
   * @return the field with the given name, or null
   */
  public AcmeRecordField getField(String name) {
    return findField(fields, name);
  }

  /**
   * @return a snapshot of the fields, in definition order
   */
  public AcmeEnumeration getFields() {
    return AcmeSequence.enumerate(fields);
  }

  /**
   * Removes the field with the given name; an unknown name does nothing.
   */
  public void removeField(String name) {
    AcmeRecordField field = getField(name);
    if (field != null) {
      fields.remove(field);
    }
  }

  /**
   * Removes the given field object; a field not in this record does nothing.
   */
  public void removeField(AcmeRecordField field) {
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      // This compares by identity, unlike the overload that takes a name: a different field object
      // with the same name stays.
      if (it.next() == field) {
        it.remove();
        return;
      }
    }
  }

  public String getDefinitionAsString() {
    return "record " + fieldsText(fields);
  }

  /**
   * An AcmeRecord fits when it has every field of this type, each with a value that fits the
   * field's type (a field without type takes any value). Further fields are allowed.
   */
  protected boolean fits(AcmePropertyValue value) {
    if (!(value instanceof AcmeRecord)) {
      return false;
    }
    // Only this type's fields are looked up, so fields the record has beyond them never cause a
    // mismatch.
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      AcmeRecordField type_field = (AcmeRecordField) it.next();
      AcmeRecordField value_field = ((AcmeRecord) value).getField(type_field.getName());
      // A missing field fails the record as a whole, however many other fields fit.
      if (value_field == null || !memberFits(type_field.getType(), value_field.getValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * The copy holds copies of the fields.
   */
  public RecordType copy() {
    RecordType new_type = new RecordType(name);
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      // Fields are copied, so a change to a field of the copy leaves this type alone. They are
      // added straight to the list without putField, since the names are already unique.
      new_type.fields.add(((AcmeRecordField) it.next()).copy());
    }
    return (RecordType) copyCommon(new_type);
  }

  /**
   * Adds a field to a field list at the end, or in place of the field with the same name.
   */
  static void putField(List fields, AcmeRecordField field) {
    // This is a linear scan, so adding n fields one by one costs about n*n/2 name comparisons.
    for (int i = 0; i < fields.size(); i++) {
      String cur_name = ((AcmeRecordField) fields.get(i)).getName();
      // Names are compared with null handled: a field without a name replaces an earlier field
      // without a name, so there is at most one unnamed field.
      if (cur_name == null ? field.getName() == null : cur_name.equals(field.getName())) {
        fields.set(i, field);
        return;
      }
    }
    fields.add(field);
  }

  /**
   * @return the field of the list with the given name, or null
   */
  static AcmeRecordField findField(List fields, String name) {
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      AcmeRecordField cur_field = (AcmeRecordField) it.next();
      // Null is matched the same way as in putField, so a null name finds the unnamed field, if
      // there is one.
      if (name == null ? cur_field.getName() == null : name.equals(cur_field.getName())) {
        return cur_field;
      }
    }
    return null;
  }

  /**
   * The text "[ f : T; g = v; ]" of a field list ("[ ]" when empty).
   */
  static String fieldsText(List fields) {
    StringBuffer buf = new StringBuffer("[ ");
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      // Every field, the last one included, is followed by "; ", so two fields give "[ f : T; g :
      // U = v; ]".
      buf.append(it.next().toString()).append("; ");
    }
    return buf.append("]").toString();
  }
}
