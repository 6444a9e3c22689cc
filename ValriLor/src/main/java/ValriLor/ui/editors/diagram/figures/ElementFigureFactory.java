/*
 * Static factory returning a new figure of each diagram element kind from its no-argument
 * constructor. Results are typed as IFigure, so callers cast before setting a model.
 */
package ValriLor.ui.editors.diagram.figures;

import org.eclipse.draw2d.IFigure;

public class ElementFigureFactory
{
  public static IFigure createComponentView() {
    IFigure f = new ComponentView();

    return f;
  }

  public static IFigure createConnectorView() {
    IFigure f = new ConnectorView();

    return f;
  }

  public static IFigure createSystemView() {
    IFigure f = new SystemView();

    return f;
  }

  public static IFigure createPortView() {
    IFigure f = new PortView();

    return f;
  }

  public static IFigure createRoleView() {

    IFigure f = new RoleView();

    return f;
  }

  /**
   * Binding figures do not take an AcmeElement model; their setModel methods take SystemEditPart
   * types.
   */
  public static IFigure createBindingPointView() {
    IFigure f = new BindingPointView();
    return f;
  }

  public static IFigure createBindingView() {
    IFigure f = new BindingView();
    return f;
  }

}
