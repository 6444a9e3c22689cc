/*
 * Runs the generator once for the whole class, then checks the result two ways: the in-memory
 * model held in GenerateTestCases' static lists, and the file testSys100.acme parsed back with the
 * static ArmaniParser. Both checks expect 100 components, 100 connectors and 200 attachments, with
 * each port and role attached exactly once. The file is deleted before and after the run.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import peltaZa.armaniParser.ArmaniParser;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;
import peltaZa.errorManagement.AcmeErrorManager;

public class GenerateTestCasesTest {

  static final File FILE = new File("testSys100.acme");

  /** main runs once per JVM: its lists are static. */
  @BeforeClass
  public static void generate () {
    // Deleting first means writtenFileParsesBack can only read a file that this run of main wrote.
    FILE.delete();
    GenerateTestCases.main(new String[0]);
  }

  @AfterClass
  public static void deleteFile () {
    FILE.delete();
  }

  static void assertAttachedOnce (AcmeSystem sys, AcmeElement portOrRole) {
    assertNotNull(portOrRole);
    assertEquals(1, sys.getAttachments(portOrRole).getSize());
  }

  @Test
  public void everyPortIsAttachedToExactlyOneRole () {
    AcmeSystem sys = (AcmeSystem) ((AcmeComponent) GenerateTestCases._comps.get(0)).getParent();
    assertEquals("testSys", sys.getName());
    assertEquals(100, sys.getComponents().getSize());
    assertEquals(100, sys.getConnectors().getSize());
    // 200 attachments are 100 components times two ports, matching 100 connectors times two roles.
    assertEquals(200, sys.getAttachments().getSize());
    for (int i = 0; i < 100; i++) {
      AcmeComponent comp = (AcmeComponent) GenerateTestCases._comps.get(i);
      AcmeConnector conn = (AcmeConnector) GenerateTestCases._conns.get(i);
      assertSame(comp, sys.getComponent("comp" + i));
      assertSame(conn, sys.getConnector("conn" + i));
      assertAttachedOnce(sys, comp.getPort("p0"));
      assertAttachedOnce(sys, comp.getPort("p1"));
      assertAttachedOnce(sys, conn.getRole("r0"));
      assertAttachedOnce(sys, conn.getRole("r1"));
    }
    // Both lists must end empty once generation has finished.
    assertTrue(GenerateTestCases._ports.isEmpty() && GenerateTestCases._roles.isEmpty());
  }

  /** The written file read back through the parser pipeline the plug-in runs. */
  @Test
  public void writtenFileParsesBack () throws Exception {
    AcmeErrorManager.clearAllErrors();
    InputStream in = new FileInputStream(FILE);
    // The static parser can be constructed only once, so later runs reuse it through ReInit;
    // initDesign starts a new, empty design first.
    if (!ArmaniParser.parserConstructed()) new ArmaniParser(in);
    ArmaniParser.initDesign();
    ArmaniParser.ReInit(in);
    AcmeDesign d = ArmaniParser.parse_AcmeDesign();
    in.close();
    // Parsing leaves references unresolved, so these three steps run before the system is looked
    // up.
    d.resolveTypeReferences();
    d.instantiateElements();
    d.resolveInstanceReferences();
    AcmeSystem sys = d.getSystem("testSys");
    assertEquals(100, sys.getComponents().getSize());
    assertEquals(100, sys.getConnectors().getSize());
    assertEquals(200, sys.getAttachments().getSize());
    assertAttachedOnce(sys, sys.getComponent("comp99").getPort("p1"));
    // Errors were cleared at the start, so this count covers only this parse.
    assertEquals(0, AcmeErrorManager.getNumErrorsReported());
  }
}
