package peltaZa.properties;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A record value (the value of a RecordType): a list of fields, each an AcmeRecordField with a
 * name, an optional type and a value. Written <tt>[ f : T = v; g = w; ]</tt> (<tt>[ ]</tt> when
 * empty).
 */
public class AcmeRecord extends AcmeObject implements AcmePropertyValue {

  /** The fields in order; at most one per name. */
  private final List fields = new ArrayList();

  public AcmeRecord() {
  }

  /**
   * Adds a field at the end, or in place of the field that has the same name.
   */
  public void addField(AcmeRecordField field) {
    // putField keeps the rule of one field per name, which equals and hashCode rely on.
    RecordType.putField(fields, field);
  }

  /**
   * @return the field with the given name, or null
   */
  public AcmeRecordField getField(String name) {
    return RecordType.findField(fields, name);
  }

  /**
   * @return a snapshot of the fields, in order
   */
  public AcmeEnumeration getFields() {
    return AcmeSequence.enumerate(fields);
  }

  /**
   * The copy holds copies of the fields.
   */
  public AcmeRecord copy() {
    AcmeRecord new_rec = new AcmeRecord();
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      new_rec.fields.add(((AcmeRecordField) it.next()).copy());
    }
    return new_rec;
  }

  /**
   * Records are equal when they have the same field names with equal values, in any order.
   */
  public boolean equals(Object o) {
    // With at most one field per name, equal sizes plus every name found on the other side mean
    // both records have the same names.
    if (!(o instanceof AcmeRecord) || ((AcmeRecord) o).fields.size() != fields.size()) {
      return false;
    }
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      AcmeRecordField cur_field = (AcmeRecordField) it.next();
      AcmeRecordField other_field = ((AcmeRecord) o).getField(cur_field.getName());
      if (other_field == null || !sameValue(cur_field.getValue(), other_field.getValue())) {
        return false;
      }
    }
    return true;
  }

  private static boolean sameValue(AcmePropertyValue v1, AcmePropertyValue v2) {
    // A field without a value equals only another field without a value.
    return v1 == null ? v2 == null : v1.equals(v2);
  }

  public int hashCode() {
    int h = 0;
    Iterator it = fields.iterator();
    while (it.hasNext()) {
      AcmeRecordField cur_field = (AcmeRecordField) it.next();
      // Only names are hashed, and the hashes are summed, so field order and field values do not
      // change the result. Records equal under equals always have the same names. String.valueOf
      // turns a null name into "null".
      h += String.valueOf(cur_field.getName()).hashCode();
    }
    return h;
  }

  public String toString() {
    return RecordType.fieldsText(fields);
  }
}
