/*
 * Parses a small Acme design from a string, runs creation, deletion, type-assignment and property
 * commands on it, and checks the model and the last change event after each execute, undo and
 * redo. Each command is executed with the design, and the test then undoes and redoes through the
 * stack the global change manager keeps for that design, so execute has to place the command on
 * that same stack. open() registers a listener that collects only events related to this design
 * into the shared events list. close() removes it so later tests do not feed it.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.CommandStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ValriLor.model.CreateElementCommand;
import ValriLor.model.DeleteElementCommand;
import ValriLor.model.PropertyCommand;
import ValriLor.model.TypeAssignmentCommand;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.Helper;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.ValriLorChangeManager.ValriLorChangeEvent;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;

/** Model commands on the design's command stack, undo, redo and their events. */
public class ModelCommandTest {

  /**
   * One family F, whose component type CT declares port p and an int property load of 3, and a
   * system S with a single untyped component a; the type-assignment test relies on a starting
   * without CT and on p coming from CT.
   */
  static final String DESIGN = "Family F = {\n"
      + "  Component Type CT = { Port p; Property load : int = 3; };\n"
      + "};\n"
      + "System S : F = {\n  Component a = { };\n};\n";

  AcmeDesign design;
  AcmeSystem sys;
  CommandStack stack;
  /**
   * Filled in arrival order; assertLastEvent reads only the final entry, and nothing clears it
   * between steps.
   */
  final List<ValriLorChangeEvent> events = new ArrayList<ValriLorChangeEvent>();
  final AcmeModelChangeListener listener = new AcmeModelChangeListener() {
    public void changeModel (ValriLorChangeEvent evt) {
      // Events of designs opened elsewhere are filtered out here, so the newest entry belongs to
      // this design.
      if (Helper.eventRelatedToDesign(evt, design)) events.add(evt);
    }
  };

  @Before
  public void open () throws Exception {
    design = Helper.getAcmeDesignFromInputStream(new ByteArrayInputStream(DESIGN.getBytes("UTF-8")));
    sys = design.getSystem("S");
    // Fetched once per test; the undo and redo calls below only work if each command's
    // execute(design) pushed onto this stack.
    stack = ValriLorChangeManager.globalChangeManager.getCommandStack(design);
    ValriLorChangeManager.registerListener(listener);
  }

  @After
  public void close () {
    ValriLorChangeManager.removeListener(listener);
  }

  /**
   * Compares the newest event's type code, target (the system or component changed) and source
   * (the element, type or property acted on), and checks that its data is the design; with no
   * event recorded, events.get(-1) throws IndexOutOfBoundsException.
   */
  void assertLastEvent (int code, Object target, Object source) {
    ValriLorChangeEvent evt = events.get(events.size() - 1);
    assertEquals(code, evt.getEventType());
    assertSame(target, evt.getTarget());
    assertSame(source, evt.getSource());
    assertSame(design, evt.getData());
  }

  @Test
  public void createAndDeleteUndoRedo () {
    AcmeComponent b = new AcmeComponent("b");
    new CreateElementCommand(sys, b, new Point(40, 40), null).execute(design);
    assertSame(b, sys.getComponent("b"));
    assertLastEvent(2, sys, b);
    stack.undo();
    assertNull(sys.getComponent("b"));
    // Undoing a creation reports the same code as a deletion, and further down undoing a deletion
    // reports the same code as a creation.
    assertLastEvent(16, sys, b);
    stack.redo();
    assertSame(b, sys.getComponent("b"));

    new DeleteElementCommand(sys, b, null).execute(design);
    assertNull(sys.getComponent("b"));
    assertLastEvent(16, sys, b);
    stack.undo();
    assertSame(b, sys.getComponent("b"));
    assertLastEvent(2, sys, b);
  }

  @Test
  public void assignTypeAndAddPropertyUndoRedo () {
    AcmeComponent a = sys.getComponent("a");
    AcmeComponentType ct = (AcmeComponentType) design.getFamily("F").getType("CT");
    new TypeAssignmentCommand(TypeAssignmentCommand.ASSIGN_TYPE, a, ct, true, null).execute(design);
    assertTrue(a.declaresType(ct));
    assertNotNull("the type's port is instantiated", a.getPort("p"));
    assertLastEvent(13, a, ct);
    stack.undo();
    assertFalse(a.declaresType(ct));
    // The undo of a type assignment, like the undo of a property addition below, reports its own
    // code, different from the code of the forward step.
    assertLastEvent(29, a, ct);
    stack.redo();
    assertTrue(a.declaresType(ct));

    AcmeProperty prop = new AcmeProperty("cost", ConstantTypes.INT_TYPE, new AcmeInt(7));
    new PropertyCommand("$AddProp$", a, prop, null).execute(design);
    assertSame(prop, a.getProperty("cost"));
    assertLastEvent(7, a, prop);
    stack.undo();
    assertNull(a.getProperty("cost"));
    assertLastEvent(21, a, prop);
    stack.redo();
    assertSame(prop, a.getProperty("cost"));
  }
}
