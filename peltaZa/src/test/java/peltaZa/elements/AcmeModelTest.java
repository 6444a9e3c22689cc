/*
 * Builds a model directly in code rather than by parsing: design d holds family Fam, whose
 * component type CT requires a port p and an int property load, and system s declares Fam. The
 * tests check which elements a typecheck reports, how names are validated on add and rename, and
 * how AcmeTypeManager orders types. JUnit 4 creates a fresh instance per test, so the fields and
 * setUp give each test a new model, while the static error manager is cleared by hand.
 */
package peltaZa.elements;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import peltaZa.core.exceptions.AcmeDuplicateNameException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.exceptions.AcmeKeywordNameException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmeString;
import peltaZa.properties.SetType;
import peltaZa.typeManagement.AcmeTypeManager;

public class AcmeModelTest {

  AcmeDesign d = new AcmeDesign();
  AcmeFamily fam = new AcmeFamily("Fam");
  AcmeSystem s = new AcmeSystem("s");
  AcmeComponentType ct = new AcmeComponentType("CT");

  /** Fam declares CT, which requires a port p and an int property load; s declares Fam. */
  @Before
  public void setUp () throws Exception {
    AcmeErrorManager.clearAllErrors();
    ct.addPort(new AcmePort("p"));
    // The null value leaves load unset on the type; conformance asks components for a load of int
    // type.
    ct.addProperty(new AcmeProperty("load", ConstantTypes.INT_TYPE, null));
    fam.addType(ct);
    d.addFamily(fam);
    s.addDeclaredType(fam);
    d.addSystem(s);
  }

  /**
   * A conforming component gets port p and load = 1, matching CT. A non-conforming one only
   * declares the type, so any typecheck on it fails.
   */
  AcmeComponent component (String name, AcmeElementType type, boolean conforming) throws Exception {
    AcmeComponent c = new AcmeComponent(name);
    c.addDeclaredType(type);
    if (conforming) {
      c.addPort(new AcmePort("p"));
      c.addProperty(new AcmeProperty("load", ConstantTypes.INT_TYPE, new AcmeInt(1)));
    }
    s.addComponent(c);
    return c;
  }

  @Test
  public void typecheckReportsOnlyTheNonConformingElement () throws Exception {
    AcmeComponent good = component("good", ct, true);
    AcmeComponent bad = component("bad", ct, false);
    assertTrue(good.typecheck());
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
    // The design-level check fails and reports exactly one error, whose source is bad; good adds
    // nothing.
    assertFalse(d.typecheck());
    assertEquals(1, AcmeErrorManager.getNumErrorsReported());
    assertSame(bad, ((AcmeError) AcmeErrorManager.getErrors().getNextItem()).getSource());
    bad.addPort(new AcmePort("p"));
    bad.addProperty(new AcmeProperty("load", ConstantTypes.INT_TYPE, new AcmeInt(2)));
    // Once bad conforms, a fresh check passes, and the test expects the earlier error to no longer
    // count.
    assertTrue(bad.typecheck());
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }

  @Test
  public void typecheckFollowsSupertypesAndPropertyValues () throws Exception {
    AcmeComponentType sub = new AcmeComponentType("Sub");
    sub.addSuperType(ct);
    fam.addType(sub);
    // Sub adds nothing of its own but inherits CT's requirements, so a bare Sub component fails.
    assertFalse(component("viaSuper", sub, false).typecheck());
    AcmeComponent wrongValue = component("wrongValue", ct, true);
    wrongValue.getProperty("load").setValue(new AcmeString("high"));
    assertFalse(wrongValue.typecheck());
    // The two errors come from viaSuper and from wrongValue, whose load holds a string.
    assertEquals(2, AcmeErrorManager.getNumErrorsReported());
    assertTrue(component("ok", sub, true).typecheck());
  }

  @Test
  public void namesAreChecked () throws Exception {
    AcmeComponent c = component("c", ct, false);
    component("other", ct, false);
    // assertThrows also accepts subclasses. Comparing classes pins the exact
    // AcmeIllegalNameException for null and for a leading digit.
    assertEquals(AcmeIllegalNameException.class, assertThrows(AcmeIllegalNameException.class, () -> c.setName(null)).getClass());
    assertEquals(AcmeIllegalNameException.class, assertThrows(AcmeIllegalNameException.class, () -> c.setName("1c")).getClass());
    assertThrows(AcmeKeywordNameException.class, () -> s.addComponent(new AcmeComponent("Component")));
    // Names clash across element kinds: a connector cannot take the name of component c.
    assertThrows(AcmeDuplicateNameException.class, () -> s.addConnector(new AcmeConnector("c")));
    // A rejected rename leaves the old name in place.
    assertThrows(AcmeDuplicateNameException.class, () -> c.setName("other"));
    assertEquals("c", c.getName());
    // A rename rekeys the system's lookup, so the old name finds nothing.
    c.setName("renamed");
    assertSame(c, s.getComponent("renamed"));
    assertNull(s.getComponent("c"));
  }

  @Test
  public void subtypeRules () throws Exception {
    AcmeComponentType sub = new AcmeComponentType("Sub");
    sub.addSuperType(ct);
    assertTrue(AcmeTypeManager.isDeclaredSubtype(sub, ct));
    assertFalse(AcmeTypeManager.isDeclaredSubtype(ct, sub));
    // A declared subtype of CT counts as a logical subtype of the component base type, but not of
    // the connector base type.
    assertTrue(AcmeTypeManager.isLogicalSubtype(sub, ConstantTypes.COMPONENT_BASE_TYPE, false));
    assertFalse(AcmeTypeManager.isLogicalSubtype(sub, ConstantTypes.CONNECTOR_BASE_TYPE, false));
    // Int is a logical subtype of float but not the reverse. Sets follow their element types, so
    // set{int} is below set{float}.
    assertTrue(AcmeTypeManager.isLogicalSubtype(ConstantTypes.INT_TYPE, ConstantTypes.FLOAT_TYPE, false));
    assertFalse(AcmeTypeManager.isLogicalSubtype(ConstantTypes.FLOAT_TYPE, ConstantTypes.INT_TYPE, false));
    assertTrue(AcmeTypeManager.isLogicalSubtype(new SetType("", ConstantTypes.INT_TYPE), new SetType("", ConstantTypes.FLOAT_TYPE), false));
    assertFalse(AcmeTypeManager.isLogicalSubtype(ConstantTypes.ANY_SET_TYPE, new SetType("", ConstantTypes.INT_TYPE), true));
  }
}
