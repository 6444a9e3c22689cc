/*
 * Common contract for diagram figures that show an AcmeElement. It lets edit parts set and read
 * the model and visualization whatever the figure's shape.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ui.editors.diagram.styles.ElementVisualization;

import peltaZa.elements.AcmeElement;

import org.eclipse.draw2d.IFigure;

public interface ElementView extends IFigure
{
  public void setModel(AcmeElement model);
  public AcmeElement getModel();
  public ElementVisualization getVisualization();
}
