package peltaZa.representations;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;

import java.io.IOException;

/**
 * The abstraction map of a representation: its bindings, in the order they were added.
 */
public class AcmeBindingsMap extends AcmeObject {

  /**
   * The representation this map belongs to; bindings added here get it as their parent
   * representation.
   */
  protected AcmeRepresentation parentRep;

  private AcmeVector bindings = new AcmeVector();

  public AcmeBindingsMap (AcmeRepresentation parentRep) {
    this.parentRep = parentRep;
  }

  public void addBinding (AcmeBinding b) {
    bindings.addItem(b);
    // The binding takes this map's representation, which is the scope its paths are resolved and
    // printed against.
    b.setParentRep(parentRep);
  }

  /**
   * Removes the binding, if it is in this map, and detaches it from the representation.
   */
  public void removeBinding (AcmeBinding b) {
    // The contains check keeps a binding that belongs to another map from being detached from that
    // map's representation.
    if (bindings.contains(b)) {
      bindings.removeItem(b);
      b.setParentRep(null);
    }
  }

  /**
   * Returns a snapshot, so bindings can be removed while it is walked.
   */
  public AcmeEnumeration getBindings () {
    // The snapshot is what allows removal during a walk; an enumeration over the live vector would
    // not.
    return bindings.enumerate();
  }

  /**
   * Writes "Bindings { ... };" with one line per binding, or nothing when there are none.
   */
  protected void export (AcmeOutputStream s, ExportLanguage exportLang) throws IOException, AcmeException {
    // With no bindings nothing is written, not even an empty block.
    if (bindings.getSize() == 0) return;
    s.writeln("Bindings {");
    s.indent();
    // Bindings are written in the order they were added.
    for (int i = 0; i < bindings.getSize(); i++) {
      exportLang.export(bindings.getItemAt(i), s);
    }
    s.unIndent();
    s.writeln("};");
  }

  public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
    export(s, ExportLanguage.ACME);
  }

  public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
    export(s, ExportLanguage.ARMANI);
  }
}
