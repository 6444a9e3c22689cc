/*
 * Checks property rules: names are validated within the element that holds them, and a value fits
 * a type by its structure. Enums need a declared value, sets need every member to fit, and records
 * need the type's fields present. Extra fields are tolerated.
 */
package peltaZa.properties;

import static org.junit.Assert.*;

import org.junit.Test;

import peltaZa.core.exceptions.AcmeDuplicateNameException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.exceptions.AcmeKeywordNameException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.elements.AcmeComponent;

public class AcmePropertyTest {

  @Test
  public void propertyNamesAreCheckedInTheirElement () throws Exception {
    AcmeComponent c = new AcmeComponent("c");
    AcmeProperty x = new AcmeProperty("x", ConstantTypes.INT_TYPE, new AcmeInt(1));
    AcmeProperty y = new AcmeProperty("y", ConstantTypes.INT_TYPE, new AcmeInt(2));
    c.addProperty(x);
    c.addProperty(y);
    // A duplicate name is refused even when the type and value are null.
    assertThrows(AcmeDuplicateNameException.class, () -> c.addProperty(new AcmeProperty("x", null, null)));
    // Renaming runs the same checks as adding: duplicate, keyword and illegal-name.
    assertThrows(AcmeDuplicateNameException.class, () -> y.setName("x"));
    assertThrows(AcmeKeywordNameException.class, () -> y.setName("Component"));
    assertThrows(AcmeIllegalNameException.class, () -> y.setName("9"));
    assertSame(y, c.getProperty("y"));
    y.setName("z");
    assertSame(y, c.getProperty("z"));
    assertNull(c.getProperty("y"));
  }

  @Test
  public void valuesFitTheirTypesByStructure () {
    EnumType level = new EnumType("Level");
    level.addValue("low");
    assertTrue(level.acceptsValue(new AcmeEnum("low", level)));
    assertFalse(level.acceptsValue(new AcmeEnum("mid", null)));
    SetType ints = new SetType("", ConstantTypes.INT_TYPE);
    AcmeSet set = new AcmeSet();
    set.addValue(new AcmeInt(1));
    // Equal ints collapse, so two adds of 1 leave a set of size 1.
    set.addValue(new AcmeInt(1));
    assertEquals(1, set.enumerate().getSize());
    assertTrue(ints.acceptsValue(set));
    // One string member is enough to stop the set fitting set{int}.
    set.addValue(new AcmeString("a"));
    assertFalse(ints.acceptsValue(set));
    RecordType pair = new RecordType("Pair");
    pair.addField(new AcmeRecordField("f", ConstantTypes.INT_TYPE, null));
    AcmeRecord rec = new AcmeRecord();
    // An empty record lacks f and fails. After f is added, the extra field does not stop it
    // fitting.
    assertFalse(pair.acceptsValue(rec));
    rec.addField(new AcmeRecordField("f", null, new AcmeInt(3)));
    rec.addField(new AcmeRecordField("extra", null, new AcmeString("e")));
    assertTrue(pair.acceptsValue(rec));
    // At value level, the float type rejects an int, even though AcmeModelTest finds int a logical
    // subtype of float.
    assertFalse(ConstantTypes.FLOAT_TYPE.acceptsValue(new AcmeInt(1)));
  }
}
