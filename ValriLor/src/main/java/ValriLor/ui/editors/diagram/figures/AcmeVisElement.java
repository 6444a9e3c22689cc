/*
 * Abstract draw2d shape that paints an AcmeElement through the ElementVisualization the style
 * registry maps it to, and repaints when that visualization or the element's type-check result
 * changes. setModel must run first: it stores the element, fetches the visualization, sizes the
 * figure, and registers this figure as a listener on the visualization (under the element's
 * qualified name) and on the design's evaluation cache. propertyChange then handles visualization
 * swaps, resets and type-check events. removeNotify drops the visualization and its listener when
 * the figure leaves the tree, and addNotify fetches it again.
 */
package ValriLor.ui.editors.diagram.figures;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASModel;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.DesignEvaluationCache;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;

public abstract class AcmeVisElement
    extends Shape
    implements ElementView, PropertyChangeListener
{
  public ElementVisualization getVisualization() { return _vis; }

  /**
   * Asks the registry again and acts only when it returns a different object: the listener moves
   * from the old visualization to the new one, then the edit part refreshes and the figure
   * repaints.
   */
  public void resetVisualization() {
    ElementVisualization newVis = VisualStyleRegistry.getVisualization(_model);
    if (newVis != _vis) {
      _vis.removePropertyChangeListener(_model.getQualifiedName(), this);
      _vis = newVis;
      _vis.addPropertyChangeListener(_model.getQualifiedName(), this);
      if (_editPart != null)
        _editPart.refresh();
      repaint();
    }
  }

  protected void fillShape(Graphics graphics) {
    Point location = getLocation();
    // The variant is chosen per element on each paint, so a style change shows on the next repaint
    // without refetching _vis.
    _vis.getVariantToApply(_model).fillShape(graphics, _model, location, getSize());
    // Draw the error marker only when the preference asks for it
    if (hasErrors &&
        ValriLorPlugin.getDefault()
                        .getPreferenceStore()
                        .getBoolean("DiagramEditor.DisplayElementError"))
      _vis.drawError(graphics, _model, location);
  }

  protected void outlineShape(Graphics graphics) {
    _vis.getVariantToApply(_model).outlineShape(graphics, _model, getLocation(), getSize());
  }

  public void setModel(AcmeElement model) {
      _model = model;
    _vis = VisualStyleRegistry.getVisualization(model);
    _vis.addPropertyChangeListener(model.getQualifiedName(), this);
    // Adjust the size of this view to the size stored for the element model
    Dimension size = Helper.getSize(_model);
    if (size == null)
      size = getSize();
    setSize(size);
    // Listening to the design's cache is what delivers the "$TypeCheck$" events handled in
    // propertyChange.
    _evalCache = ASModel.current().getRuleManager(_model.getParentDesign());
    _evalCache.addPropertyChangeListener(this);
    int error = _evalCache.typecheck(model);
    // setErrorFigure takes the error state from the cache's own typecheck result, not from the
    // boolean passed in.
    setErrorFigure(error == DesignEvaluationCache.FALSE);
  }

  public void setEditPart(EditPart editPart) { _editPart = editPart; }

  public AcmeElement getModel() { return _model; }

  /**
   * "$VisChanged$" carries the replacement visualization as the new value, "$VisReset$" asks the
   * registry again, and "$TypeCheck$" matters only when its new value is this figure's element.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("$VisChanged$")) {
      _vis = (ElementVisualization)evt.getNewValue();
      if (_editPart != null)
        _editPart.refresh();
      repaint();
    }
    else if (evt.getPropertyName().equals("$VisReset$"))
      resetVisualization();
    else if (evt.getPropertyName().equals("$TypeCheck$") && evt.getNewValue() == _model)
      setErrorFigure(evt.getOldValue() != null);
  }

  public void addNotify() {
    super.addNotify();
    // Re-fetches the visualization that removeNotify dropped and listens to it again; the one
    // setModel fetched is listened to already (a second listener would outlive removeNotify).
    if (_model != null && _vis == null) {
      _vis = VisualStyleRegistry.getVisualization(_model);
      _vis.addPropertyChangeListener(_model.getQualifiedName(), this);
    }
  }

  /**
   * Nulling _vis is the signal addNotify uses to fetch and listen again when the figure rejoins a
   * tree.
   */
  public void removeNotify() {
    super.removeNotify();
    if (_vis != null) {
      _vis.removePropertyChangeListener(_model.getQualifiedName(), this);
      _vis = null;
    }
  }

  protected void setErrorFigure(boolean error) {
    // Before setModel there is no cache, so this does nothing.
    if (_evalCache == null)
      return;

    int typechecks = _evalCache.typecheck(_model);
    // Parses as (FALSE == typechecks) != hasErrors, so it repaints only when the error state
    // flips, for example from false to true when typecheck starts returning FALSE.
    if (DesignEvaluationCache.FALSE == typechecks != hasErrors) {
      hasErrors = DesignEvaluationCache.FALSE == typechecks;
      repaint();
    }
  }

  /**
   * Read by fillShape to decide whether the error marker is drawn.
   */
  private boolean hasErrors = false;
  protected boolean hasError() { return hasErrors; }

  protected ElementVisualization _vis;
  protected DesignEvaluationCache _evalCache;

  protected AcmeElement _model;
  protected EditPart _editPart;
}
