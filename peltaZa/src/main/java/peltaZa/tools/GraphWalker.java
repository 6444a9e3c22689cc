package peltaZa.tools;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeRepresentation;

/**
 * Applies an operation to every element of a design: the design, its families with the element
 * types they declare, its systems, and within each system its components, connectors and
 * attachments, the ports of components and the roles of connectors, and the systems of the
 * representations of any of these, recursively.
 */
public final class GraphWalker {

  /** Walk order: an element is visited before the elements inside it. */
  public static final int PRE_ORDER = 1;
  /** Walk order: an element is visited after the elements inside it. */
  public static final int POST_ORDER = 2;

  private GraphWalker () {
  }

  /**
   * Applies the operation to every element of the design. The children of an element are
   * collected before the operation is applied to it, so the operation may change the element.
   *
   * @param design the design to walk
   * @param op the operation to apply
   * @param walkOrder PRE_ORDER or POST_ORDER
   */
  public static void WalkOverAllElements (AcmeDesign design, WalkerElementOperation op, int walkOrder) {
    walk(design, op, walkOrder);
  }

  private static void walk (AcmeElement elt, WalkerElementOperation op, int walkOrder) {
    // Children are gathered before the operation runs, so changes the operation makes to elt's
    // child lists do not affect this walk.
    AcmeEnumeration children = new AcmeEnumeration();
    if (elt instanceof AcmeDesign) {
      // Families come before systems, and within a system components come before connectors and
      // attachments.
      children.concatenate(((AcmeDesign) elt).getFamilies());
      children.concatenate(((AcmeDesign) elt).getSystems());
    }
    if (elt instanceof AcmeFamily) {
      children.concatenate(((AcmeFamily) elt).getTypes());
    }
    if (elt instanceof AcmeSystem) {
      children.concatenate(((AcmeSystem) elt).getComponents());
      children.concatenate(((AcmeSystem) elt).getConnectors());
      children.concatenate(((AcmeSystem) elt).getAttachments());
    }
    if (elt instanceof AcmeComponent) {
      children.concatenate(((AcmeComponent) elt).getPorts());
    }
    if (elt instanceof AcmeConnector) {
      children.concatenate(((AcmeConnector) elt).getRoles());
    }
    AcmeEnumeration reps = elt.getRepresentations();
    while (reps.moreItems()) {
      AcmeSystem rep_sys = ((AcmeRepresentation) reps.getNextItem()).getSystem();
      // A representation without a system adds nothing to the walk.
      if (rep_sys != null) {
        children.insertItem(rep_sys);
      }
    }

    // Any walkOrder other than POST_ORDER, including unknown values, acts as pre-order.
    if (walkOrder != POST_ORDER) {
      op.doElementOp(elt);
    }
    while (children.moreItems()) {
      AcmeObject child = children.getNextItem();
      // A family's types include property types, which are not elements.
      if (child instanceof AcmeElement) {
        walk((AcmeElement) child, op, walkOrder);
      }
    }
    if (walkOrder == POST_ORDER) {
      op.doElementOp(elt);
    }
  }
}
