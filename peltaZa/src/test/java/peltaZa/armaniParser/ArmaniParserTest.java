/*
 * Drives the Armani parser end to end: source text is parsed into a design, that design's imports,
 * types and instances are resolved, it is translated, and then the tests check the model,
 * typechecking, design-rule evaluation and export. The parsers are used only through static calls,
 * so one parser object is built once and then pointed at each new stream with ReInit. Errors land
 * in the static AcmeErrorManager, which the @Before method empties. The round-trip tests expect
 * that exporting, reparsing and exporting again gives identical text.
 */
package peltaZa.armaniParser;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peltaZa.acmeParser.AcmeParser;
import peltaZa.acmeParser.ParseError;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeGroup;
import peltaZa.elements.AcmeSystem;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.TypeRefResolutionError;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeSet;
import peltaZa.tools.converters.Acme2Armani;

public class ArmaniParserTest {

  /**
   * The family text is left open. DESIGN closes it after adding an invariant, and
   * plainAcmeTranslatesToTheArmaniDesign closes it with no invariant. CT's default load is 1.
   */
  static final String FAMILY = "Family Fam = {\n"
    + "  Port Type PT = { Property dir : string = \"in\"; };\n"
    + "  Role Type RT = { };\n"
    + "  Component Type CT = { Port p : PT = new PT; Property load : int = 1; };\n"
    + "  Connector Type KT = { Role r0 : RT = new RT; Role r1 : RT = new RT; };\n";
  /**
   * Component a overrides load to 3 and b keeps the default 1, so later rules can rely on loads 3
   * and 1, which sum to 4. There are two attachments and two ports.
   */
  static final String SYSTEM = "System s : Fam = new Fam extended with {\n"
    + "  Component a : CT = new CT extended with { Property load : int = 3; };\n"
    + "  Component b : CT = new CT;\n"
    + "  Connector k : KT = new KT;\n"
    + "  Attachments { a.p to k.r0; b.p to k.r1; };\n"
    + "};\n";
  /**
   * The invariant holds for loads 3 and 1. designRuleParsedInSystemScopeEvaluates breaks it by
   * turning a's 3 into 30.
   */
  static final String DESIGN = FAMILY + "  invariant forall c : CT in self.components | c.load < 10;\n};\n" + SYSTEM;

  static InputStream in (String text) {
    return new ByteArrayInputStream(text.getBytes());
  }

  /** Helper.getAcmeDesignFromInputStream's pipeline. */
  static AcmeDesign parse (String text) throws Exception {
    InputStream is = in(text);
    // The guard keeps a second parser instance from being constructed. ReInit below points the
    // static parser at this stream either way, which is harmless when it was just constructed on
    // the same unread stream.
    if (!ArmaniParser.parserConstructed()) new ArmaniParser(is);
    ArmaniParser.disable_tracing();
    ArmaniParser.initDesign();
    ArmaniParser.ReInit(is);
    AcmeDesign d = ArmaniParser.parse_AcmeDesign();
    d.resolveImportedDesigns();
    d.resolveTypeReferences();
    d.instantiateElements();
    d.resolveInstanceReferences();
    // Translation is skipped once any error is reported, so a design with an unresolved type comes
    // back untranslated and its errors stay readable.
    if (AcmeErrorManager.getNumErrorsReported() == 0) Acme2Armani.translate(d);
    return d;
  }

  /** Helper.parseAcmeScript's pipeline. */
  static AcmeDesign parseAcme (String text) {
    InputStream is = in(text);
    // Constructing the parser a second time throws an Error. It is caught, and the existing parser
    // is reinitialised on the stream instead.
    try {
      new AcmeParser(is);
    } catch (Error e) {
      AcmeParser.ReInit(is);
    }
    AcmeParser.disable_tracing();
    AcmeParser.initDesign();
    AcmeDesign d = AcmeParser.parse_AcmeDesign();
    Acme2Armani.translate(d);
    return d;
  }

  /**
   * The export text is compared only with another export, never with the source text, since
   * formatting may differ.
   */
  static String export (AcmeDesign d) throws Exception {
    AcmeOutputStream s = new AcmeOutputStream();
    d.exportArmani(s);
    return s.toString();
  }

  /**
   * The error manager is static and outlives each test, so error counts start from zero only after
   * this clear.
   */
  @Before
  public void clearErrors () {
    AcmeErrorManager.clearAllErrors();
  }

  @Test
  public void designFileParsesResolvesAndRoundTrips () throws Exception {
    AcmeDesign d = parse(DESIGN);
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
    AcmeSystem s = d.getSystem("s");
    AcmeComponent a = s.getComponent("a");
    // assertSame shows that resolution links the component to the family's own CT object, not to a
    // copy.
    assertSame(d.getFamily("Fam").getType("CT"), a.getDeclaredTypes().getNextItem());
    assertEquals(new AcmeInt(3), a.getProperty("load").getValue());
    assertEquals(new AcmeInt(1), s.getComponent("b").getProperty("load").getValue());
    // A string value's toString keeps its quotes.
    assertEquals("\"in\"", a.getPort("p").getProperty("dir").getValue().toString());
    assertNotNull(s.getAttachment(a.getPort("p"), s.getConnector("k").getRole("r0")));
    assertEquals(2, s.getAttachments().getSize());
    assertTrue(d.typecheck());
    String text = export(d);
    assertEquals(text, export(parse(text)));
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }

  @Test
  public void syntaxErrorThrowsWithPositionAndUndeclaredTypeIsReported () throws Exception {
    String bad = "System s = {\n  Component a = { Port p; };\n  Attachment a.p k.r0;\n};\n";
    try {
      parse(bad);
      fail();
    } catch (ParseException e) {
      assertEquals("k", e.currentToken.next.image);
      assertEquals(3, e.currentToken.next.beginLine);
      assertEquals(18, e.currentToken.next.beginColumn);
    }
    try {
      parseAcme(bad);
      fail();
    } catch (ParseError e) {
      assertEquals(3, ((peltaZa.acmeParser.ParseException) e.getCause()).currentToken.next.beginLine);
    }
    // The same invariant syntax that ArmaniParser accepts is rejected by AcmeParser.
    assertThrows(ParseError.class, () -> parseAcme("System s = { invariant true; };"));
    assertThrows(ParseException.class, () -> parse("System s = { # };"));
    // An unknown type is not a parse failure. The design is returned, and its first error is a
    // TypeRefResolutionError whose source is the component a.
    AcmeDesign d = parse("System s = { Component a : Missing = new Missing; };");
    AcmeError err = (AcmeError) AcmeErrorManager.getErrors().getNextItem();
    assertTrue(err instanceof TypeRefResolutionError);
    assertSame(d.getSystem("s").getComponent("a"), err.getSource());
  }

  @Test
  public void designRuleParsedInSystemScopeEvaluates () throws Exception {
    AcmeSystem ok = parse(DESIGN).getSystem("s");
    AcmeDesign brokenDesign = parse(DESIGN.replace("load : int = 3", "load : int = 30"));
    assertFalse(brokenDesign.typecheck());
    AcmeSystem broken = brokenDesign.getSystem("s");
    AcmeErrorManager.clearAllErrors();
    // A rule is parsed against the system it is scoped to. A heuristic is not an invariant, and
    // its toString parses back to the same text.
    DesignRule named = rule("rule r1 = heuristic size(self.components) > 1;", ok);
    assertFalse(named.getIsInvariant());
    assertEquals(named.toString(), rule(named.toString(), ok).toString());
    DesignRule r = rule("invariant forall c in self.components | c.load < 10", ok);
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
    assertTrue(r.evaluate());
    // Rescoping the same parsed rule to the broken system makes it evaluate against loads 30 and
    // 1, so it fails.
    r.setDesignRuleScope(broken);
    assertFalse(r.evaluate());
  }

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void everyConstructSurvivesExportAndReparse () throws Exception {
    File lib = dir.newFile("lib.acme");
    Files.write(lib.toPath(), "Family Base = { Property common : int = 0; };".getBytes());
    // The system invariant needs twice(2) = 4 and ok(self). It also needs loaded(self.components,
    // a) to select only components whose load equals a's; s has just one component, a, so the size
    // is 1.
    String text = "import \"" + lib.getPath() + "\";\n"
      + "Property Type Level = enum {low, high};\n"
      + "Property Type Pair = record [ x : int; y : float = 1.5; ];\n"
      + "// the family\n"
      + "Family Fam extends Base with {\n"
      + "  Property Type Names = set{string};\n"
      + "  Group Type GT = { };\n"
      + "  Element Type ET = { };\n"
      + "  Component Type CT = { Port p; Property load : int = 1 << units : string = \"ms\"; >>; };\n"
      + "  Component Type Sub extends CT with { };\n"
      + "  Connector Type KT = { Role r0; };\n"
      + "  analysis twice(n : int) : int = n * 2;\n"
      + "  analysis loaded(cs : set{CT}, c : CT) : set{CT} = {select x : CT in cs | x.load == c.load};\n"
      + "  external analysis ok(s : System) : boolean = peltaZa.tools.junli.test.countAble;\n"
      + "  rule small = invariant forall c : CT in self.components | c.load < 10 << why : string = \"x\"; >>;\n"
      + "  heuristic size(self.components) < 5;\n"
      + "};\n"
      + "System s : Fam = new Fam extended with {\n"
      + "  Property lvl : Level = high;\n"
      + "  Property pair : Pair = [ x = 1; y = 2.0; ];\n"
      + "  Property seq : sequence<int> = <1, 2>;\n"
      + "  Property names : Names = {\"a\", \"b\"};\n"
      + "  Component a : Sub = new Sub extended with {\n"
      + "    Representation R = { System inner = { Component x = { Port q; }; };\n"
      + "      Bindings { x.q to p { Property w : int = 1; }; }; };\n"
      + "  };\n"
      + "  Connector k : KT = new KT;\n"
      + "  Group g : GT = new GT extended with { Members { a, k.r0 }; };\n"
      + "  Attachment a.p to k.r0 { Property lat : float = 0.5; };\n"
      + "  invariant twice(2) == 4 and ok(self) and size(loaded(self.components, a)) == 1;\n"
      + "};\n";
    AcmeDesign d = parse(text);
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
    assertTrue(d.typecheck());
    AcmeSystem s = d.getSystem("s");
    assertEquals(new AcmeInt(0), s.getProperty("common").getValue());
    // Group members come back in declaration order: component a first, then role k.r0.
    AcmeEnumeration members = ((AcmeGroup) s.lookupName("g", false)).getMembers();
    assertSame(s.getComponent("a"), members.getNextItem());
    assertSame(s.getConnector("k").getRole("r0"), members.getNextItem());
    assertTrue(((DesignRule) s.getInvariants(false).getNextItem()).evaluate());
    String exported = export(d);
    assertEquals(exported, export(parse(exported)));
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }

  /**
   * ReInit is static and needs a parser built earlier, so every caller runs parse() before rule().
   */
  static DesignRule rule (String text, AcmeSystem scope) throws Exception {
    ArmaniParser.ReInit(in(text));
    return ArmaniParser.parse_DesignRule(scope);
  }

  @Test
  public void ruleOperatorsAndBuiltInsEvaluate () throws Exception {
    AcmeSystem s = parse(DESIGN).getSystem("s");
    // With loads 3 and 1, the traced values are: exactly one load equals 3; the select on load > 2
    // keeps only a; the collect sums 3 + 1 = 4; 7 / 2 is integer division, giving 3; -2 + 3 * 2 =
    // 4; and a.load + b.load = 4 <= 4. There are two ports (a.p, b.p) and two roles (r0, r1).
    String[] holds = { "exists unique c in self.components | c.load == 3",
      "exists c : CT in self.components | c.load == 1",
      "size({select c in self.components | c.load > 2}) == 1",
      "sum({collect c.load for c in self.components | true}) == 4",
      "forall c in self.components | declaresType(c, CT) and satisfiesType(c, CT) and hasValue(c.load)",
      "connected(a, k) and attached(a.p, k.r0) and !attached(a.p, k.r1)",
      "size(self.attachments) == 2 and size(self.ports) == 2 and size(self.Roles) == 2",
      "7 / 2 == 3 and 7 % 2 == 1 and -2 + 3 * 2 == 4 and 2.5 > 2 and a.load + b.load <= 4",
      "\"x\" == \"x\" and \"x\" != \"y\" and (false -> false) and (true <-> true) and (false or true)",
      "{1, 2} union {3} == {1, 2, 3} and {1, 2} intersection {2, 3} == {2} and {1, 2} difference {2} == {1}",
      "3 in {1, 2, 3} and a in self.components" };
    for (String text : holds) {
      assertTrue(text, rule("invariant " + text, s).evaluate());
    }
    // Both loads are above 0, so "exists unique" is false.
    assertFalse(rule("invariant exists unique c in self.components | c.load > 0", s).evaluate());
    // Division by zero parses, then throws DesignRuleEvalException at evaluation time rather than
    // reporting an error.
    assertThrows(DesignRuleEvalException.class, () -> rule("invariant 1 / 0 == 0", s).evaluate());
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }

  @Test
  public void plainAcmeTranslatesToTheArmaniDesign () throws Exception {
    String acme = FAMILY + "};\n" + SYSTEM;
    // The same text, sent through the Armani pipeline and through plain Acme parsing plus
    // translation, must export identically.
    assertEquals(export(parse(acme)), export(parseAcme(acme)));
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }

  @Test
  public void pastedSystemAndPropertyValueParse () throws Exception {
    InputStream clip = in("System ClippedSystem = { Component c = { Port p; }; };");
    // Only construction, initDesign and ReInit are done here, with no resolution steps. A pasted
    // system is still reachable by name.
    if (!ArmaniParser.parserConstructed()) new ArmaniParser(clip);
    ArmaniParser.initDesign();
    ArmaniParser.ReInit(clip);
    AcmeSystem clipped = ArmaniParser.parse_AcmeDesign().getSystem("ClippedSystem");
    assertNotNull(clipped.getComponent("c").getPort("p"));
    // PropertyValueDeclaration parses a bare value on its own. The set {1, 2} has two distinct
    // members.
    ArmaniParser.ReInit(in("{1, 2}"));
    AcmeSet set = (AcmeSet) ArmaniParser.PropertyValueDeclaration();
    assertEquals(2, set.enumerate().getSize());
  }
}
