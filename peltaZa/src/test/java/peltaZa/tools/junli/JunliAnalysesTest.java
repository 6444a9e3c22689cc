/*
 * Tests the analyses bound from design rules to static methods in this package, and the ARC
 * analyzer. Each test builds or parses a design, wraps elements as typechecked `self` identifier
 * nodes, then calls an analysis directly or through a DesignRule and checks both the result and
 * the global error count. The parser is static and shared across tests: it is constructed once and
 * reinitialized for each text. The ARC helper swaps the process-wide standard output and error
 * streams for the duration of one analyzer run.
 */
package peltaZa.tools.junli;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import peltaZa.armaniParser.ArmaniParser;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.DesignRuleParameter;
import peltaZa.designRules.FunctionCallNode;
import peltaZa.designRules.IdentifierNode;
import peltaZa.designRules.Scope;
import peltaZa.designRules.SetExpressionNode;
import peltaZa.designRules.TransientSet;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeSystem;
import peltaZa.errorManagement.AcmeErrorManager;

public class JunliAnalysesTest {

  /**
   * The error manager's count is global, so clearing it first makes each test's final zero-error
   * check count only its own errors.
   */
  @Before
  public void clearErrors () {
    AcmeErrorManager.clearAllErrors();
  }

  /** The expression `self`, typechecked in the given scope as a rule passes an argument. */
  static IdentifierNode self (Scope scope) {
    IdentifierNode n = new IdentifierNode(0);
    n.setIdentifier("self");
    // A null scope leaves the node untypechecked so that the enclosing rule can place it; with a
    // scope, a failed typecheck stops the test here rather than inside the analysis.
    if (scope != null) {
      n.setExprTreeScope(scope);
      assertTrue(n.typecheck());
    }
    return n;
  }

  /** The rule `invariant analysis(self)` of the system. */
  static boolean rule (String analysis, AcmeSystem sys) throws Exception {
    FunctionCallNode call = new FunctionCallNode(1, analysis);
    IdentifierNode arg = self(null);
    // Both the child link and the parent link are set, so the call tree can be walked in either
    // direction.
    call.jjtAddChild(arg, 0);
    arg.jjtSetParent(call);
    // The call is evaluated against the given system, and the boolean result of the analysis
    // becomes the result of the rule.
    return new DesignRule(call, true, sys).evaluate();
  }

  @Test
  public void designRulesCallTheExternalAnalyses () throws Exception {
    AcmeDesign d = new AcmeDesign();
    AcmeFamily fam = new AcmeFamily("Fam");
    AcmeComponentType safety = new AcmeComponentType("SafetyVariant");
    fam.addType(safety);
    // The text before the dot names a class in this package and the text after it names the
    // method, e.g. "MiscTesting.isSafety" declares analysis "isSafety" bound to
    // peltaZa.tools.junli.MiscTesting.isSafety, taking one system and returning a boolean.
    for (String name : new String[] { "test.countAble", "MiscTesting.isSafety" }) {
      DesignAnalysis a = new DesignAnalysis(name.substring(name.indexOf('.') + 1));
      a.addParameter(new DesignRuleParameter("sys", ConstantTypes.SYSTEM_BASE_TYPE));
      a.setResultType(ConstantTypes.BOOLEAN_TYPE);
      a.setExternalBinding("peltaZa.tools.junli." + name);
      fam.addDesignAnalysis(a);
    }
    d.addFamily(fam);
    AcmeSystem s = new AcmeSystem("s");
    s.addDeclaredType(fam);
    d.addSystem(s);
    // With no components in the system, both analyses are false.
    assertFalse(rule("countAble", s));
    assertFalse(rule("isSafety", s));
    for (int i = 0; i < 2; i++) {
      AcmeComponent c = new AcmeComponent("c" + i);
      c.addDeclaredType(safety);
      s.addComponent(c);
      assertTrue(rule("countAble", s));
      // After c0 is added, countAble and isSafety both hold; after c1, countAble still holds but
      // isSafety no longer does.
      assertEquals(i == 0, rule("isSafety", s));
    }
    // The analyses must report their answers without recording anything in the error manager.
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }

  /**
   * Both dst ports are attached to k.msSink with msDirection msIn, but only inp also has type
   * MSInputPort and is bound inside representation R; src has no representation.
   */
  static final String MS = "Family MS = {\n"
    + "  Port Type MSPort = { };\n"
    + "  Port Type MSInputPort extends MSPort with { };\n"
    + "  Connector Type MSConnector = { };\n"
    + "};\n"
    + "System s : MS = {\n"
    + "  Component src = { Port out : MSPort = { Property msDirection = msOut; }; };\n"
    + "  Component dst = {\n"
    + "    Port inp : MSPort, MSInputPort = { Property msDirection = msIn; };\n"
    + "    Port other : MSPort = { Property msDirection = msIn; };\n"
    + "    Representation R = { System sub = { Component inner = { Port ip; }; }; Bindings { inner.ip to inp; }; };\n"
    + "  };\n"
    + "  Connector k : MSConnector = { Role msSource; Role msSink; };\n"
    + "  Attachments { src.out to k.msSource; dst.inp to k.msSink; dst.other to k.msSink; };\n"
    + "};\n";

  static AcmeSystem parse (String text) throws Exception {
    ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
    // The parser keeps static state, so it is constructed only on first use, and every later parse
    // re-points it at the new stream with ReInit.
    if (!ArmaniParser.parserConstructed()) new ArmaniParser(in);
    ArmaniParser.initDesign();
    ArmaniParser.ReInit(in);
    AcmeDesign d = ArmaniParser.parse_AcmeDesign();
    // Type references are resolved first, then instances are created, then instance references are
    // resolved; the returned system's attachments and bindings come from this last step.
    d.resolveTypeReferences();
    d.instantiateElements();
    d.resolveInstanceReferences();
    // The text declares exactly one system, so the first item is the system under test.
    return (AcmeSystem) d.getSystems().getNextItem();
  }

  @Test
  public void portAnalysesFollowTypesAttachmentsAndBindings () throws Exception {
    AcmeSystem s = parse(MS);
    AcmeComponent src = s.getComponent("src"), dst = s.getComponent("dst");
    TransientSet dests = (TransientSet) SetTest.componentsConnectedFromPort(self(src.getPort("out")));
    // out reaches dst through two ports, inp and other, yet the result holds dst only once.
    assertEquals(1, dests.size());
    assertTrue(dests.contains(dst));
    SetExpressionNode inputs = MiscTesting.ARC_inputs(self(dst));
    assertEquals(1, ((TransientSet) inputs).size());
    // other also has msDirection msIn, but only inp, which also has type MSInputPort, is returned.
    assertTrue(((TransientSet) inputs).contains(dst.getPort("inp")));
    AcmeComponent inner = dst.getRepresentation("R").getSystem().getComponent("inner");
    assertTrue(ExtendedPredicates.isBinding(self(dst.getPort("inp")), self(inner.getPort("ip"))));
    assertFalse(ExtendedPredicates.isBinding(self(dst.getPort("other")), self(inner.getPort("ip"))));
    // src has no representation, so none of its ports can be bound to inner.ip.
    assertFalse("no representation", ExtendedPredicates.isBinding(self(src.getPort("out")), self(inner.getPort("ip"))));
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }

  @Test
  public void analysesRejectWrongArgumentsAndNonMSDesigns () throws Exception {
    final AcmeSystem s = parse(MS);
    final AcmeComponent dst = s.getComponent("dst");
    // Each call gets an argument of the wrong kind: a component where a system is expected, a
    // system where a component or port is expected, or a sink-side port.
    assertThrows(DesignRuleEvalException.class, () -> test.countAble(self(dst)));
    assertThrows(DesignRuleEvalException.class, () -> MiscTesting.isSafety(self(dst)));
    assertThrows(DesignRuleEvalException.class, () -> MiscTesting.ARC_inputs(self(s)));
    assertThrows(DesignRuleEvalException.class, () -> ExtendedPredicates.isBinding(self(dst), self(s)));
    assertThrows(DesignRuleEvalException.class, () -> SetTest.componentsConnectedFromPort(self(dst.getPort("inp"))));
    final AcmePort out = s.getComponent("src").getPort("out");
    // An untyped connector makes the design no longer MS-only, so the same call on out that
    // succeeded in the previous test now throws.
    s.addConnector(new AcmeConnector("plain"));
    assertThrows(DesignRuleEvalException.class, () -> SetTest.componentsConnectedFromPort(self(out)));
  }

  /** Runs the ARC analyzer on the system; returns what it printed to standard output and error. */
  static String[] evalAllArcConfigurations (AcmeSystem s) {
    ByteArrayOutputStream err = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
    PrintStream stderr = System.err, stdout = System.out;
    System.setErr(new PrintStream(err));
    System.setOut(new PrintStream(out));
    try {
      new ArcAnalyzer().evalAllArcConfigurations(s);
    } finally {
      System.setErr(stderr);
      System.setOut(stdout);
    }
    return new String[] { out.toString(), err.toString() };
  }

  @Test
  public void arcAnalyzerWorksOnACopyOfTheSystem () throws Exception {
    // bare is an ARC component without a representation, pump has safety, complex and baseline
    // variants in ARC_Sub, and plain is not an ARC component.
    AcmeSystem s = parse("Family ARC = { Component Type ARC_Component = { }; Component Type ReplacementUnit = { }; };\n"
      + "System s : ARC = {\n"
      + "  Component bare : ARC_Component = { Port p; };\n"
      + "  Component pump : ARC_Component = { Port p;\n"
      + "    Representation ARC_Sub = { System variants = {\n"
      + "      Component safety = { Port p; }; Component complex = { Port p; }; Component baseline = { Port p; }; }; };\n"
      + "  };\n"
      + "  Component plain = { Port p; };\n"
      + "  Connector k = { Role r0; Role r1; };\n"
      + "  Attachments { pump.p to k.r0; plain.p to k.r1; };\n"
      + "};\n");
    AcmeOutputStream before = new AcmeOutputStream(), after = new AcmeOutputStream();
    // Exporting the system before and after the run shows that the analyzer changed nothing in the
    // system passed to it.
    s.exportArmani(before);
    String[] printed = evalAllArcConfigurations(s);
    String out = printed[0], err = printed[1];
    assertEquals("", err);
    // the ARC without variants is skipped, the other one is still tried
    assertTrue(out, out.contains("component pump replaced with its safety variant"));
    s.exportArmani(after);
    assertEquals(before.toString(), after.toString());
    // pump is typed ARC_Component and plain has no type, which compIsArc distinguishes.
    assertTrue(ArcAnalyzer.compIsArc(s.getComponent("pump")));
    assertFalse(ArcAnalyzer.compIsArc(s.getComponent("plain")));
  }

  @Test
  public void aVariantThatCannotBeWiredIsTakenOutAgain () throws Exception {
    // the safety variant lacks the port the pump is attached by
    AcmeSystem s = parse("Family ARC = { Component Type ARC_Component = { }; Component Type ReplacementUnit = { }; };\n"
      + "System s : ARC = {\n"
      + "  Component pump : ARC_Component = { Port p;\n"
      + "    Representation ARC_Sub = { System variants = {\n"
      + "      Component safety = { Port q; }; Component complex = { Port p; }; Component baseline = { Port p; }; }; };\n"
      + "  };\n"
      + "  Component plain = { Port p; };\n"
      + "  Connector k = { Role r0; Role r1; };\n"
      + "  Attachments { pump.p to k.r0; plain.p to k.r1; };\n"
      + "};\n");
    String[] printed = evalAllArcConfigurations(s);
    String out = printed[0], err = printed[1];
    assertTrue(err, err.contains("Unable to replace component pump in system s with a safety variant"));
    // Only the output after pump is returned is checked, so the name pump-safety may appear while
    // the variant was being tried, but must not appear once the original is restored.
    String restored = out.substring(out.indexOf("Successfully returned component pump"));
    assertFalse(restored, restored.contains("pump-safety"));
  }
}
