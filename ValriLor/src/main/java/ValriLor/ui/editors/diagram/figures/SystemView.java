package ValriLor.ui.editors.diagram.figures;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.core.ASModel;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.ui.editors.diagram.styles.ComponentVisualization;
import ValriLor.ui.editors.diagram.styles.ConnectorVisualization;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.Location;
import ValriLor.ui.editors.diagram.styles.PlacementRule;
import ValriLor.ui.editors.diagram.styles.SystemVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.util.Debug;
import ValriLor.util.Helper;
import ValriLor.util.ImageManager;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.FloatType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SystemView extends FreeformLayer implements ElementView,
		PropertyChangeListener {

	private AcmeSystem _model = null;

	private SystemEditPart _part = null;

	private SystemVisualization _vis = null; // visualization of this system.

	private AcmeElement _representationOf; // The element that this system is
											// representing.
												
	private IFigure _representationBorder; // The figure representing that border
											// that the components contained in
											// this
											// system view has.

	private Point _visLoc;

	private Rectangle _bounds = null;

	private List _bindingPoints = null; // A list of points representing where
										// the binding is to be drawn.

	private boolean _shouldSortPaintingOrder = true;

	private boolean _shouldComputeChildLocations = false;

	public boolean _showRepresentation = true;

	private Image _overview = null;

	private Image _srcImg = null;

	private boolean _hasError = false;

	private ImageFigure _imgErr = null;

	private Hashtable _childLocations = new Hashtable();

	private Hashtable _childPlacementRules = new Hashtable();

	private HashMap _nameMap = new HashMap();

	private boolean _elementsLoaded = false;

	// ---------------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------------

	public SystemView() {
		setLayoutManager(new FreeformLayout());
		setBorder(new MarginBorder(0));
		setBackgroundColor(ElementColorConstants.backgroundColor);
		setOpaque(true);
	}

	// ---------------------------------------------------------------------------------------------------
	// Operations
	// ---------------------------------------------------------------------------------------------------

	public void setModel(AcmeElement model) {
		// Any model that is not an AcmeSystem fails this cast.
		_model = (AcmeSystem) model;
		if (_model.getParentRepresentation() != null) {
			_representationOf = model.getParentRepresentation().getParent();

			if (_representationOf instanceof AcmeComponent) {
				// A system that is the representation of a component shows that component's border
				// as its first child; paintGraphics keeps it painted at the bottom.
				_representationBorder = new RepresentationBorderView(
						(AcmeComponent) _representationOf, bounds, _model);
				_representationBorder.setOpaque(false);
				add(_representationBorder);
			}
		}
		// Register this element view as a listener to the style rule maanager
		ASModel.current().getRuleManager(_model.getParentDesign())
				.addPropertyChangeListener(this);
		// This must run after _model is set, because the visualization is looked up by model and
		// the listener is keyed by its qualified name.
		resetSysVis();
	}

	/**
	 * Resets the visualization object for this system view.
	 */
	public void resetSysVis() {
		SystemVisualization newVis = VisualStyleRegistry.getSysVis(_model);
		if (newVis != _vis) {
			// The listener is removed from the old visualization under the same qualified-name
			// key, so the model's name must not change while it is registered.
			if (_vis != null) {
				_vis.removePropertyChangeListener(_model.getQualifiedName(),
						this);
			}
			_vis = newVis;
			// A system that lost its family has no visualization.
			if (_vis != null)
				_vis.addPropertyChangeListener(_model.getQualifiedName(), this);
			// A new visualization may use a different grid, so child locations are recomputed on
			// the next paint.
			_shouldComputeChildLocations = true;
		}
	}

	public AcmeElement getModel() {
		return _model;
	}

	public Image getOverview() {
		return _overview;
	}

	public void paint(Graphics graphics) {

		paintGraphics(graphics);
		paintOverview();
	}

	public void paintOverview() {
		// Bounds are where to print and the image should be that big, unless
		// the model knows its area
		// of the system and will tell.
		Rectangle r = getSystemBounds();
		// The overview is skipped when neither the content bounds nor the figure bounds have any
		// area.
		if (r == null || r.width < 1 || r.height < 1)
			r = getBounds();

		if (r.width < 1 || r.height < 1)
			return;

		// Dispose old overview
		String key = _model.getName() + "_overview";
		// The previous overview is released both from the image cache under the same key and
		// directly, before it is replaced.
		if (_overview != null) {
			ImageManager.imageDisposed("SystemView.paintOverview." + key,
					(Image) _overview);
			ImageManager.disposeImage(key);
			_overview.dispose();
		}

		// Create image from the bounds obtained above.
		Image srcImg = new Image(Display.getDefault(), getBounds().width,
				getBounds().height);

		// Create Graphics and print the figure into the graphics
		GC gc = new GC(srcImg);
		Graphics g = new SWTGraphics(gc);
		paintGraphics(g);

		// Crate a brand new image of same size and copy to it from the
		// constructed one.
		_overview = ImageManager.createImage(key, getBounds().width, getBounds().height);
		ImageManager.imageCreated("SystemView.paintOverview",
				(Image) srcImg);
		gc.copyArea(_overview, 0, 0);

		// Clean up
		gc.dispose();

		// Clean up
		ImageManager.imageDisposed("SystemView.paintOverview",(Image) srcImg);
		srcImg.dispose();
	}

	public void paintGraphics(Graphics graphics) {
		if (_representationBorder != null) {
			// getChildren() returns the figure's own child list, so every set() below reorders
			// painting for real: lower indexes are painted first and end up underneath. The
			// representation border is rotated to index 0 so that it is always drawn behind every
			// element.
			List children = getChildren();
			int index = getChildren().indexOf(_representationBorder);
			if (index != 0) {
				for (int i = index; i > 0; i--)
					children.set(i, children.get(i - 1));
				children.set(0, _representationBorder);
			}
		}
		List children = getChildren();
		int n = children.size();
		int i = 0;
		Object obj = null;
		int j;

		// put all bindings in front of all components, so that they can be
		// visible and on top over components.
		j = n - 1;
		// Each binding found is swapped to the tail and the tail shrinks; i does not advance after
		// a swap, so the element swapped in is checked too. Bindings end up last and so are
		// painted on top.
		for (i = 0; i < j;) {
			obj = children.get(i);
			if (obj instanceof BindingView) {
				children.set(i, children.get(j));
				children.set(j, obj);
				j--;
			}
			else
				++i;
		}

		// put ports in front of all components for better appearance.
		Hashtable portViews = new Hashtable();
		Hashtable portViewIndex = new Hashtable();
		for (i = 0; i < n; i++) {
			obj = children.get(i);
			if (obj instanceof PortView) {
				PortView pv = (PortView) obj;
				portViews.put(pv.getModel(), pv);
				portViewIndex.put(pv.getModel(), new Integer(i));
			}
			if (obj instanceof ComponentView) {
				ComponentView cv = (ComponentView) obj;
				AcmeComponent acmeComponent = (AcmeComponent) cv.getModel();
				Vector acmePorts = Helper.getChildren(acmeComponent);
				if (acmePorts != null) {
					// index becomes the smallest child index among this component's port views; n
					// means no port view has been seen yet.
					int index = n;
					for (int k = 0; k < acmePorts.size(); k++) {
						AcmePort acmePort = (AcmePort) acmePorts.get(k);
						PortView pv = (PortView) portViews.get(acmePort);
						if (pv != null) {
							int newIndex = ((Integer) portViewIndex
									.get(acmePort)).intValue();
							if (newIndex < index)
								index = newIndex;
						}
					}
					// The component is shifted down to just before its first port, moving the ones
					// in between up by one, so its ports are painted over it. Port indexes
					// recorded earlier in this loop can go stale after the shift.
					if (index < n) {
						for (j = i; j > index; j--)
							children.set(j, children.get(j - 1));
						children.set(index, cv);
					}
				}
			}
		}
		// put roles behind all connectors.
		portViews = new Hashtable();
		portViewIndex = new Hashtable();
		for (i = 0; i < n; i++) {
			obj = children.get(i);
			if (obj instanceof PortView) {
				PortView pv = (PortView) obj;
				portViews.put(pv.getModel(), pv);
				portViewIndex.put(pv.getModel(), new Integer(i));
			}
			if (obj instanceof RoleView) {
				RoleView rv = (RoleView) obj;
				AcmeRole acmeRole = (AcmeRole) rv.getModel();
				AcmePort acmePort = Helper.findAttachedPort(acmeRole);
				if (acmePort != null) {
					PortView pv = (PortView) portViews.get(acmePort);
					if (pv != null) {
						int index = ((Integer) portViewIndex.get(acmePort))
								.intValue();
						// The role takes its attached port's slot and everything from there up to
						// the role moves up one, so the role is painted just before, and under,
						// that port.
						for (j = i; j > index; j--)
							children.set(j, children.get(j - 1));
						children.set(index, rv);
					}
				}
			}
		}
		Hashtable roleViews = new Hashtable();
		Hashtable roleViewIndex = new Hashtable();
		// This pass runs from the back so that a connector's roles, which sit later in the list,
		// are already recorded when the connector is reached.
		for (i = n - 1; i >= 0; i--) {
			obj = children.get(i);
			if (obj instanceof RoleView) {
				RoleView rv = (RoleView) obj;
				roleViews.put(rv.getModel(), rv);
				roleViewIndex.put(rv.getModel(), new Integer(i));
			}
			if (obj instanceof ConnectorView) {
				ConnectorView cv = (ConnectorView) obj;
				AcmeConnector acmeConnector = (AcmeConnector) cv.getModel();
				Vector acmeRoles = Helper.getChildren(acmeConnector);
				if (acmeRoles != null) {
					int index = -1;
					for (int k = 0; k < acmeRoles.size(); k++) {
						AcmeRole acmeRole = (AcmeRole) acmeRoles.get(k);
						RoleView rv = (RoleView) roleViews.get(acmeRole);
						if (rv != null) {
							int newIndex = ((Integer) roleViewIndex
									.get(acmeRole)).intValue();
							if (newIndex > index)
								index = newIndex;
						}
					}
					// The connector is moved up to the highest index among its role views and
					// those roles shift down one, so they are painted before, and behind, the
					// connector.
					if (index > -1) {
						for (j = i; j < index; j++)
							children.set(j, children.get(j + 1));
						children.set(index, cv);
					}
				}
			}
		}

		super.paint(graphics);
	}

	private void paintGrid(Graphics graphics, List children) {
		SystemVisualization sysVis = getSysVis();
		if (sysVis == null)
			return;

		// Initialization phase checking to see if element locations are all
		// initialized
		if (!_elementsLoaded) {
			// _elementsLoaded is set inside the loop, so a system with no children keeps retrying
			// this on every paint.
			for (int i = 0; i < children.size(); i++) {
				_elementsLoaded = true;
				_shouldComputeChildLocations = true;
				IFigure child = (IFigure) children.get(i);
				if (child instanceof AcmeVisElement) {
					AcmeVisElement ave = (AcmeVisElement) child;
					AcmeElement e = ave.getModel();
					// Only components and connectors get region placement; each one is recorded
					// with its current bounds as its starting rectangle.
					if (e instanceof AcmeComponent || e instanceof AcmeConnector)
						updateElement(e, child.getBounds().getCopy());
				}
			}
		}

		// Recalculate the bounds on resizing
		Rectangle r = getBounds();
		// A size change, or a pending request, triggers a new auto layout and a refresh of the
		// edit part. The first paint only records the bounds.
		if (_bounds == null)
			_bounds = r.getCopy();
		else if (r.height != _bounds.height || r.width != _bounds.width
				|| _shouldComputeChildLocations) {
			_bounds = r.getCopy();
			computeChildLocations();
			_shouldComputeChildLocations = false;
			_part.refresh();
		}

		MultiPageAcmeEditor mp = ASContext.current().getActiveEditor();
		if (mp != null) {
			DiagramEditor editor = mp.getDiagramEditor();
			if (editor != null && editor.isShowGrid()) {

				// Paint the actual grid
				graphics.pushState();

				graphics.setLineWidth(2);
				graphics.setForegroundColor(new Color(null, 238, 238, 255));
				graphics.drawRectangle(r);

				graphics.setLineStyle(5);

				// Draw horizontal lines
				int rows = sysVis.getRows();
				int cols = sysVis.getCols();
				// Zero rows or columns are treated as one, so the cell size below never divides by
				// zero. Worked example: width 600 with 3 columns gives 200-pixel cells.
				rows = rows == 0 ? 1 : rows;
				cols = cols == 0 ? 1 : cols;
				int w = r.width / cols;
				int h = r.height / rows;
				int x;
				int y;

				// Lines start at i = 0, the outer edge; the far edges come from the rectangle
				// drawn above.
				for (int i = 0; i < rows; i++) {
					y = r.y + i * h;
					graphics.drawLine(r.x, y, r.right(), y);
				}

				// Draw vertical lines
				for (int i = 0; i < cols; i++) {
					x = r.x + i * w;
					graphics.drawLine(x, r.y, x, r.bottom());
				}

				graphics.restoreState();
				graphics.popState();
			}
		}
	}

	protected void paintChildren(Graphics graphics) {
		List children = getChildren();

		// Paint the grid
		paintGrid(graphics, children);

		// Paint the children with their shadowing effect and labels
		Rectangle clip = Rectangle.SINGLETON;
		for (int i = 0; i < children.size(); i++) {
			IFigure child = (IFigure) children.get(i);

			if (child.isVisible() && child.intersects(graphics.getClip(clip))) {
				graphics.pushState();
				// The clip is widened by 50 pixels around the child so its offset shadow copies
				// are not cut off.
				graphics.clipRect(child.getBounds().getCopy().expand(50, 50));

				if (child instanceof AcmeVisElement
						|| child instanceof RoleView) {

					AcmeVisElement ave = null;
					ElementVisualization vis = null;

					if (child instanceof RoleView) {
						ave = ((RoleView) child).getDecoration();
						vis = ((RoleView) child).getVisualization();
					}
					else {
						ave = (AcmeVisElement) child;
						vis = ave.getVisualization();
					}

					// paint shadowing effect if applicable.
					if (vis.getReplicateShape()) {
						double rotation = 0.0d;
						if (ave instanceof PortView) {
							rotation = ((PortView) ave).getRotation();
							// A rotation of 100 is treated as no rotation for the shadow copies.
							if (rotation == 100)
								rotation = 0;
						} else if (ave instanceof RoleDecoration) {
							rotation = ((RoleDecoration) ave).getRotation();
							if (rotation == 100)
								rotation = 0;
						}
						Rectangle r = new Rectangle(ave.getLocation().translate(
								6, 6), ave.getSize());
						vis.fillShape(graphics, r, null, rotation);
						vis.outlineShape(graphics, r);

						r = new Rectangle(ave.getLocation().translate(3, 3),
								ave.getSize());
						vis.fillShape(graphics, r, null, rotation);
						vis.outlineShape(graphics, r);
					}
				}

				child.paint(graphics);
				IFigure labelFigure = child; // The figure of which we past on
												// to drawLabel.

				// special treatment for RoleView to apply label to role
				// decoration.
				if (child instanceof RoleView) {
					labelFigure = ((RoleView) child).getDecoration();
					labelFigure.paint(graphics);
				}

				graphics.restoreState();
				graphics.popState();
				
				// paint label
				if (labelFigure instanceof AcmeVisElement) {
					AcmeVisElement ave = (AcmeVisElement) labelFigure;
					ElementVisualization vis = ave.getVisualization();
					vis.drawLabel(graphics, ave.getModel(),ave.getLocation(), ave.getSize());
				}
			}
		}
	}

	public AcmeVisElement findFigureByLocation(Point location) {
		List children = getChildren();
		int n = children.size();
		boolean found = false;
		AcmeVisElement figure = null;
		// The first match in child order wins, which is the bottom-most painted figure, not the
		// top-most. The representation border is never returned.
		for (int i = 0; !found && i < n; i++) {
			Object obj = children.get(i);
			if (obj instanceof AcmeVisElement
					&& !(obj instanceof RepresentationBorderView)) {
				figure = (AcmeVisElement) obj;
				if (figure.getBounds().contains(location))
					found = true;
			}
		}
		if (!found)
			figure = null;
		return figure;
	}

	public RepresentationBorderView getComponentRepresentationBorder() {
		return (RepresentationBorderView) _representationBorder;
	}

	public void setBindingPoints(List bp) {
		_bindingPoints = bp;
	}

	public ElementVisualization getVisualization() {
		return null;
	}

	public SystemVisualization getSysVis() {
		SystemVisualization sysVis = null;
		if (_model != null)
			sysVis = VisualStyleRegistry.getSysVis(_model);

		return sysVis;
	}

	/**
	 * Shows or hides the error figure on type check results for this system,
	 * and resets the visualization on $VisReset$ events.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();

		if (propertyName.equals("$TypeCheck$")
				&& evt.getNewValue() == _model
				&& ValriLorPlugin
						.getDefault()
						.getPreferenceStore()
						.getBoolean(
								"DiagramEditor.DisplayFloatingError")) {
			// A non-null old value on a $TypeCheck$ event is taken to mean the system has errors.
			// The icon is created once and reused.
			_hasError = evt.getOldValue() != null;
			if (_hasError) {
				if (_imgErr == null) {
					Image img = ImageManager.getIcon("ID_BIG_ERROR");
					_imgErr = new ImageFigure(img);
					_imgErr.setSize(img.getBounds().width,
							img.getBounds().height);
					add(_imgErr);
				}
			} else if (_imgErr != null && _imgErr.getParent() == this
					&& getChildren().contains(_imgErr))
				remove(_imgErr);
			repaint();
		} else if (propertyName.equals("$VisReset$"))
			resetSysVis();
	}

	public void updateElement(AcmeElement newElement, Rectangle r) {
		SystemVisualization vis = getSysVis();
		if (vis == null)
			return;

		PlacementRule rule = vis.getPlacementRule(newElement);
		if (rule != null) {
			String name = newElement.getName();
			// Every map here is keyed by simple name, so two elements with the same name in this
			// system share a single entry.
			_nameMap.put(name, newElement);
			_childPlacementRules.put(name, rule);
			_childLocations.put(name, new Location(r));
			_shouldComputeChildLocations = true;
		}

	}

	public Location getCalculatedLocation(AcmeElement e) {
		return (Location) _childLocations.get(e.getName());
	}

	public HashMap resetLayout() {
		Iterator iter = _childLocations.keySet().iterator();
		HashMap locations = new HashMap();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			Location l = (Location) _childLocations.get(key);
			// status 1: manually moved, 0: auto aligned
			if (l.getStatus() == 1) {
				l.setStatus(0);
				AcmeElement e = (AcmeElement) _nameMap.get(key);
				locations.put(key, getLocation(e, false));
				AcmeProperty x = e.getProperty("vis-x"), y = e.getProperty("vis-y");
				Helper.clearX(e);
				Helper.clearY(e);
				// announced, so that the text and the editor's dirty state follow
				ValriLorChangeManager.globalChangeManager.onRemoveProperty(e, x, this);
				ValriLorChangeManager.globalChangeManager.onRemoveProperty(e, y, this);
				_shouldComputeChildLocations = true;
			}
		}
		repaint();
		return locations;
	}

	public void undoResetLayout(HashMap locations) {
		Iterator iter = _childLocations.keySet().iterator();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (locations.containsKey(key)) {
				Location l = (Location) _childLocations.get(key);
				l.setStatus(1);
				AcmeElement e = (AcmeElement) _nameMap.get(key);
				// Restoring a position marks the element as hand-moved again, so auto layout
				// leaves it alone.
				setLocation(e, (Point) locations.get(key));
				ValriLorChangeManager.globalChangeManager.onAddProperty(e, e.getProperty("vis-x"), this);
				ValriLorChangeManager.globalChangeManager.onAddProperty(e, e.getProperty("vis-y"), this);
				_shouldComputeChildLocations = true;
			}
		}
		repaint();
	}

	public void computeChildLocations() {
		// Helper function for auto layout.
		SystemVisualization vis = getSysVis();

		if (vis == null)
			return;

		int cols = vis.getCols();
		int rows = vis.getRows();
		rows = rows == 0 ? 1 : rows;
		cols = cols == 0 ? 1 : cols;

		// Regions are numbered from 1 in row-major order, so slot 0 stays unused. A placement rule
		// whose region lies outside 1..cols*rows cannot be indexed here.
		int gridCount = cols * rows;
		// We build an array with n+1 slots, the 0 slots that are not used.
		Vector[] names = new Vector[gridCount + 1];
		for (int i = 1; i <= gridCount; i++)
			names[i] = new Vector();

		// Group the names of elements by their grid region
		Iterator iter = _childPlacementRules.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			PlacementRule rule = (PlacementRule) _childPlacementRules.get(key);
			names[rule.getRegion()].add(key);
		}

		// Loop through all regions indices
		for (int i = 1; i <= gridCount; i++) {
			Vector nameList = names[i];
			// Names are sorted so that elements sharing a side and alignment are stacked in a
			// fixed order from one layout to the next.
			Collections.sort(nameList);
			Vector ruleList = new Vector();

			for (int j = 0; j < nameList.size(); j++)
				ruleList.add(_childPlacementRules.get(nameList.get(j)));

			if (ruleList.size() > 0)
				computeChildLocations(nameList, ruleList, computeRegion(cols,
						rows, i, getBounds()));
		}
	}

	private Rectangle computeRegion(int cols, int rows, int region, Rectangle r) {
		// A border of 1 around the region
		Dimension border = new Dimension(1, 1);
		int w = r.width / cols;
		int h = r.height / rows;
		// Worked example: with cols = 3, region 5 gives xIndex 1 and yIndex 1, the middle cell of
		// a 3x3 grid. The cell is then shrunk by 1 pixel on every side.
		int xIndex = (region - 1) % cols;
		int yIndex = (region - 1) / cols;
		int x = r.x + w * xIndex;
		int y = r.y + h * yIndex;
		return new Rectangle(x, y, w, h).shrink(border.width, border.height);
	}

	private void computeChildLocations(Vector nameList, Vector ruleList,
			Rectangle r) {
		// Check each of the nameList elements' side constraints and add them
		// to; the right elem lists
		LinkedList leftElems = new LinkedList();
		LinkedList rightElems = new LinkedList();
		LinkedList topElems = new LinkedList();
		LinkedList bottomElems = new LinkedList();
		LinkedList hcenterElems = new LinkedList();
		LinkedList vcenterElems = new LinkedList();

		LinkedList leftAlignElems = new LinkedList();
		LinkedList rightAlignElems = new LinkedList();
		LinkedList topAlignElems = new LinkedList();
		LinkedList bottomAlignElems = new LinkedList();
		LinkedList centerAlignElems = new LinkedList();

		for (int i = 0; i < nameList.size(); i++) {
			PlacementRule rule = (PlacementRule) ruleList.get(i);
			String name = (String) nameList.get(i);
			Location oldLocation = (Location) _childLocations.get(name);

			// skip manually moved elements
			if (oldLocation.getStatus() == 1)
				continue;

			// sides: 1 left, 2 right, 3 top, 4 bottom, 5 vertical center,
			// 6 horizontal center
			if (rule._side == 1)
				leftElems.add(name);
			else if (rule._side == 2)
				rightElems.add(name);
			else if (rule._side == 6)
				hcenterElems.add(name);
			else if (rule._side == 3)
				topElems.add(name);
			else if (rule._side == 4)
				bottomElems.add(name);
			else if (rule._side == 5)
				vcenterElems.add(name);

			// alignments: 1 left, 2 right, 3 top, 4 bottom, 5 center
			if (rule._alignment == 1)
				leftAlignElems.add(name);
			else if (rule._alignment == 2)
				rightAlignElems.add(name);
			// This is a separate if, not an else-if, so alignments 3..5 are checked even after 1
			// or 2 fail to match; each name still lands in at most one alignment list.
			if (rule._alignment == 3)
				topAlignElems.add(name);
			else if (rule._alignment == 4)
				bottomAlignElems.add(name);
			if (rule._alignment == 5)
				centerAlignElems.add(name);
		}

		// Starts Calculations of new locations
		r.getSize();

		r.getCenter();

		// Each counter is the running offset from one edge for the next element in a stack. The
		// counters start at 10 so the first element sits 10 pixels in from the region border.
		int currentLeftY = 10;
		int currentRightY = 10;
		int currentHCenterY = 10;
		int currentTopX = 10;
		int currentBottomX = 10;
		int currentVCenterX = 10;

		int currentLeftMaxY = 10;
		int currentRightMaxY = 10;
		int currentHCenterMaxY = 10;
		int currentTopMaxX = 10;
		int currentBottomMaxX = 10;
		int currentVCenterMaxX = 10;

		int currentLeftMidCount = 0;
		int currentRightMidCount = 0;
		int currentTopMidCount = 0;
		int currentBottomMidCount = 0;
		int currentVCenterMidCount = 0;
		int currentHCenterMidCount = 0;

		// First pass of the locations
		Point newPos = null;
		for (int i = 0; i < nameList.size(); i++) {
			String name = (String) nameList.get(i);
			Location oldLocation = (Location) _childLocations.get(name);
			if (oldLocation.getStatus() == 1)
				continue;

			Rectangle oldRect = oldLocation.getRectangle();
			int spacing = 10; // This will eventually change to something based on
					// height or width.
			newPos = new Point();
			if (leftElems.contains(name)) {
				// newPos is the element's centre, so it is set half the element's width in from
				// the left, plus spacing.
				newPos.x = r.x + oldRect.width / 2 + spacing;
				if (topAlignElems.contains(name)) {
					newPos.y = r.y + oldRect.height / 2 + currentLeftY;
					currentLeftY += spacing + oldRect.height;
				}
				else if (bottomAlignElems.contains(name)) {
					newPos.y = r.y + r.height - oldRect.height / 2
							- currentLeftMaxY;
					currentLeftMaxY += spacing + oldRect.height;
				}
				else if (centerAlignElems.contains(name)) {
					// Centred elements need the full count on their side before they can be spread
					// out, so here they are only counted and finished in the second pass.
					newPos = null; // Calculate this in the next pass
					currentLeftMidCount++;
				}
			}
			else if (rightElems.contains(name)) {
				newPos.x = r.x + r.width - oldRect.width / 2 - spacing;
				if (topAlignElems.contains(name)) {
					newPos.y = r.y + oldRect.height / 2 + currentRightY;
					currentRightY += spacing + oldRect.height;
				}
				else if (bottomAlignElems.contains(name)) {
					newPos.y = r.y + r.height - oldRect.height / 2
							- currentRightMaxY;
					currentRightMaxY += spacing + oldRect.height;
				}
				else if (centerAlignElems.contains(name)) {
					newPos = null; // Calculate this in the next passed
					currentRightMidCount++;
				}
			} 
			else if (hcenterElems.contains(name)) {
				newPos.x = r.x + r.width / 2;
				if (topAlignElems.contains(name)) {
					newPos.y = r.y + oldRect.height / 2 + currentHCenterY;
					currentHCenterY += spacing + oldRect.height;
				}
				else if (bottomAlignElems.contains(name)) {
					newPos.y = r.y + r.height - oldRect.height / 2
							- currentHCenterMaxY;
					currentHCenterMaxY += spacing + oldRect.height;
				}
				else if (centerAlignElems.contains(name)) {
					newPos = null; // Calculate this in the next passed
					currentHCenterMidCount++;
				}
			} 			
			else if (topElems.contains(name)) {
				newPos.y = r.y + oldRect.height / 2 + spacing;
				if (leftAlignElems.contains(name)) {
					newPos.x = r.x + oldRect.width / 2 + currentTopX;
					currentTopX += spacing + oldRect.width;
				}
				else if (rightAlignElems.contains(name)) {
					newPos.x = r.x + r.width - oldRect.width / 2
							- currentTopMaxX;
					currentTopMaxX += spacing + oldRect.width;
				}
				else if (centerAlignElems.contains(name)) {
					newPos = null; // Calculate this in the next passed
					currentTopMidCount++;
				}
			}
			else if (bottomElems.contains(name)) {
				newPos.y = r.y + r.height - oldRect.height / 2 - spacing;
				if (leftAlignElems.contains(name)) {
					newPos.x = r.x + oldRect.width / 2 + currentBottomX;
					currentBottomX += spacing + oldRect.width;
				}
				else if (rightAlignElems.contains(name)) {
					newPos.x = r.x + r.width - oldRect.width / 2
							- currentBottomMaxX;
					currentBottomMaxX += spacing + oldRect.width;
				}
				else if (centerAlignElems.contains(name)) {
					newPos = null; // Calculate this in the next passed
					currentBottomMidCount++;
				}
			}
			else if (vcenterElems.contains(name)) {
				newPos.y = r.y + r.height / 2;
				if (leftAlignElems.contains(name)) {
					newPos.x = r.x + oldRect.width / 2 + currentVCenterX;
					currentVCenterX += spacing + oldRect.width;
				}
				else if (rightAlignElems.contains(name)) {
					newPos.x = r.x + r.width - oldRect.width / 2 - currentVCenterMaxX;
					currentVCenterMaxX += spacing + oldRect.width;
				}
				else if (centerAlignElems.contains(name)) {
					newPos = null; // Calculate this in the next passed
					currentVCenterMidCount++;
				}
			} 
			// A position of (-1, -1) marks the entry for the second pass. The second pass looks
			// for exactly that pair, so a real auto position must never be (-1, -1).
			if (newPos != null)
				_childLocations.put(name, new Location(new Rectangle(newPos.x,
						newPos.y, oldRect.width, oldRect.height)));
			else
				// The ones to calculate in the second pass are made sure not
				// to
				// fall into the grid.
				_childLocations.put(name, new Location(new Rectangle(-1, -1,
						oldRect.width, oldRect.height)));

		}

		// Second pass to handle elements that want to be placed along the top
		// middle...etc.
		int currentLeftMidY = 0;
		int currentRightMidY = 0;
		int currentTopMidX = 0;
		int currentBottomMidX = 0;
		int currentVCenterMidX = 0;
		int currentHCenterMidY = 0;
		
		for (int i = 0; i < nameList.size(); i++) {
			String name = (String) nameList.get(i);
			Location oldLocation = (Location) _childLocations.get(name);
			if (oldLocation.getStatus() == 1)
				continue;

			Rectangle oldRect = oldLocation.getRectangle();
			// Only the entries parked at (-1, -1) by the first pass are handled here.
			if (!(oldRect.x == -1 && oldRect.y == -1))
				continue;

			int spacing = 10; // This will eventually change to something based on
					// height or width.
			newPos = new Point();
			if (topElems.contains(name)) {
				int half = oldRect.width / 2;
				newPos.y = r.y + oldRect.height / 2 + spacing;
				// The run of count elements, each 2*half wide with spacing between them, is
				// centred on the region's middle. Worked example: count 3, half 20, spacing 10
				// gives xStart = centre - (60 + 10) = centre - 70, and the centres fall at centre
				// - 50, centre and centre + 50.
				int xStart = r.x
						+ r.width
						/ 2
						- (currentTopMidCount * half + (currentTopMidCount - 1)
								* spacing / 2);
				newPos.x = xStart + currentTopMidX
						* (spacing + half * 2) + half;
				currentTopMidX++;
			}
			else if (bottomElems.contains(name)) {
				int half = oldRect.width / 2;
				newPos.y = r.y + r.height - oldRect.height / 2 - spacing;
				int xStart = r.x
						+ r.width
						/ 2
						- (currentBottomMidCount * half + (currentBottomMidCount - 1)
								* spacing / 2);
				newPos.x = xStart + currentBottomMidX
						* (spacing + half * 2) + half;
				currentBottomMidX++;
			}
			else if (vcenterElems.contains(name)) {
				int half = oldRect.width / 2;
				newPos.y = r.y + r.height/2;
				int xStart = r.x
						+ r.width
						/ 2
						- (currentVCenterMidCount * half + (currentVCenterMidCount - 1)
								* spacing / 2);
				newPos.x = xStart + currentVCenterMidX
						* (spacing + half * 2) + half;
				currentVCenterMidX++;
			}			
			else if (leftElems.contains(name)) {
				int half = oldRect.height / 2;
				newPos.x = r.x + oldRect.width / 2 + spacing;
				int yStart = r.y
						+ r.height
						/ 2
						- (currentLeftMidCount * half + (currentLeftMidCount - 1)
								* spacing / 2);
				newPos.y = yStart + currentLeftMidY
						* (spacing + half * 2) + half;
				currentLeftMidY++;
			}
			else if (rightElems.contains(name)) {
				int half = oldRect.height / 2;
				newPos.x = r.x + r.width - oldRect.width / 2 - spacing;
				int yStart = r.y
						+ r.height
						/ 2
						- (currentRightMidCount * half + (currentRightMidCount - 1)
								* spacing / 2);
				newPos.y = yStart + currentRightMidY
						* (spacing + half * 2) + half;
				currentRightMidY++;
			}
			else if (hcenterElems.contains(name)) {
				int half = oldRect.height / 2;
				newPos.x = r.x + r.width/2;
				int yStart = r.y
						+ r.height
						/ 2
						- (currentHCenterMidCount * half + (currentHCenterMidCount - 1)
								* spacing / 2);
				newPos.y = yStart + currentHCenterMidY
						* (spacing + half * 2) + half;
				currentHCenterMidY++;
			}			

			_childLocations.put(name, new Location(new Rectangle(newPos.x,
					newPos.y, oldRect.width, oldRect.height)));
		}
	}

	public static boolean isRectMaximized(Rectangle rect) {
		// Any non-null rectangle whose x is not Integer.MAX_VALUE counts as maximized.
		if (rect != null && rect.x != Integer.MAX_VALUE)
			return true;
		return false;
	}

	public void adjustErrorFigure(Viewport vp) {
		// _imgErr exists whenever _hasError is true, because the icon is created before the flag
		// is shown as set. This keeps the icon at the viewport's visible top-left.
		if (_hasError)
			_imgErr.setLocation(vp.getClientArea().getLocation());
	}

	public static void setLocation(AcmeElement element, Point location) {
		AcmeProperty visX = element.getProperty("vis-x");
		AcmeProperty visY = element.getProperty("vis-y");
		// A coordinate property that cannot be named leaves the element without a change to either
		// coordinate.
		if (visX == null) {
			visX = new AcmeProperty(new FloatType("float"));
			try {
				visX.setName("vis-x");
				element.addProperty(visX);
			} catch (AcmeIllegalNameException e) {
				return;
			}
		}
		if (visY == null) {
			visY = new AcmeProperty(new FloatType("float"));
			try {
				visY.setName("vis-y");
				element.addProperty(visY);
			} catch (AcmeIllegalNameException e) {
				return;
			}
		}
		visX.setValue(new AcmeFloat(location.x));
		visY.setValue(new AcmeFloat(location.y));
	}

	public void setElementLocation(AcmeElement element, Point location,
			boolean force) {
		Location l = getCalculatedLocation(element);
		// A forced set marks the element as hand-moved; otherwise a stored location is only
		// written for elements that have no region placement.
		if (force) {
			setLocation(element, location);
			if (l != null)
				l.setStatus(1);
		}
		else
			// Only set the property if not set
		if (l == null)
			setLocation(element, location);
	}

	public Point getElementLocation(AcmeElement element) {
		// First entry check if location is set anywhere, either on the model or
		// in the visual peroperty
		Point location = getLocation(element, false);

		// A stored location always wins and pins the element as hand-moved, with the cached
		// rectangle updated to match.
		if (location != null) {
			Location l = getCalculatedLocation(element);
			if (l != null) {
				l.setStatus(1);
				l.setRectangle(new Rectangle(location, Helper.getSize(element)));
			}
			return location;
		}

		// Case One, compute the value and store it
		Location childBounds = getCalculatedLocation(element);

		if (childBounds == null)
			location = getLocation(element, false);
		else
			location = childBounds.getRectangle().getLocation();

		// The last resort creates random coordinates on the model, so this method returns null
		// only for ports.
		if (location == null)
			location = getLocation(element, true);

		return location;
	}

	public Point getPortLocation(AcmePort port) {
		AcmeComponent comp = (AcmeComponent) port.getParent();
		// Ports are looked up in the component's ordered child list, which is the same order
		// normalizePortPositions uses to build its parallel result.
		Vector ports = Helper.getChildrenByOrder(comp);
		Vector portPositions = normalizePortPositions(ports, comp);

		for (int i = 0; i < ports.size(); i++) {
			if (port.equals(ports.get(i)))
				return (Point) portPositions.get(i);
		}
		return null;
	}

	public static Point getLocation(AcmeElement acmeElement,
			boolean shouldSetValue) {

		boolean isType = false;
		if (acmeElement instanceof AcmeElementType) {
			Debug.traceln("Getting location of " + acmeElement.getName());
			isType = true;
		}
		// The result is not used; only the lookups below matter.
		acmeElement.getProperties();
		Point point = new Point();
		AcmeProperty visX = acmeElement.getProperty("vis-x");
		AcmeProperty visY = acmeElement.getProperty("vis-y");

		// returns if this isn't suppoesed to be set.
		if (!shouldSetValue && (visX == null || visY == null)
				&& !(acmeElement instanceof AcmePort))
			return null;

		boolean hasVis = true;

		try {
			// If acmePort, don't set any position automatically
			if (acmeElement instanceof AcmePort)
				return null;

			if (visX == null) {
				visX = new AcmeProperty(new FloatType("float"));
				visX.setName("vis-x");
				// A missing coordinate gets a random value in [0, 1000). For an element type the
				// property is created but not attached, so the type itself is left unchanged.
				visX.setValue(new AcmeFloat((float) Math.random() * 1000));
				if (!isType)
					acmeElement.addProperty(visX);
				hasVis = false;

			}
			if (visY == null) {
				visY = new AcmeProperty(new FloatType("float"));
				visY.setName("vis-y");
				visY.setValue(new AcmeFloat((float) Math.random() * 1000));
				if (!isType)
					acmeElement.addProperty(visY);
				hasVis = false;
			}

			// Special treatment for roles of connectors
			// If location not defined, try to determine the parent's location
			if (acmeElement instanceof AcmeRole && !hasVis) {
				// The connector's location is fetched first, which may itself create vis-x and
				// vis-y on the connector when shouldSetValue is true.
				Point pL = getLocation(acmeElement.getParent(), shouldSetValue);
				Dimension pS = Helper.getSize(acmeElement.getParent());
				// A new role is placed within +/-100 of its connector. If that would fall inside
				// the connector, it is pushed out by the connector's size plus 10. Worked example:
				// connector at x = 200 and 40 wide, draw -30 gives 170; |170 - 200| < 40, so x
				// becomes 220.
				float xValue = (float) Math.random() * 200 - 100;
				xValue += (float) pL.x;
				// for roles we want them to be right outside of the border of
				// the parent connector.
				if (Math.abs(xValue - pL.x) < pS.width)
					xValue += (float) (pS.width + 10);
				visX.setValue(new AcmeFloat(xValue));

				float yValue = (float) Math.random() * 200 - 100;
				yValue += (float) pL.y;

				// for roles we want them to be right outside of the border of
				// the parent connector.
				if (Math.abs(yValue - pL.y) < pS.height)
					yValue += (float) (pS.height + 10);

				visY.setValue(new AcmeFloat(yValue));
			}
		} catch (AcmeIllegalNameException e) {
			return point;
		}
		point = new Point();
		Object vX = visX.getValue();
		Object vY = visY.getValue();

		if (vX != null && vY != null) {
			// vis-x and vis-y are stored as floats and truncated toward zero here.
			int x = (int) ((AcmeFloat) visX.getValue()).getValue();
			int y = (int) ((AcmeFloat) visY.getValue()).getValue();
			point.setLocation(x, y);
		}
		return point;
	}

	public void savePortPosition(AcmePort port, AcmeComponent component,
			Point newPos, PlacementRule rule) {
		Point compLocation = getElementLocation(component).getCopy();
		Dimension compSize = Helper.getSize(component);

		// Convert it into a location relative to the location of the
		// component
		newPos.x -= compLocation.x;
		newPos.y -= compLocation.y;

		// Determine which side is closest the edit point
		int distanceFromTop = Math.abs(compSize.height / 2 + newPos.y);
		int distanceFromBottom = Math.abs(compSize.height / 2 - newPos.y);
		int distanceFromLeft = Math.abs(compSize.width / 2 + newPos.x);
		int distanceFromRight = Math.abs(compSize.width / 2 - newPos.x);

		int verticalCloseness = Math.min(distanceFromTop, distanceFromBottom);
		int horizontalCloseness = Math
				.min(distanceFromLeft, distanceFromRight);

		// Adjusting the side
		if (rule != null
				&& (rule._side != 0 || rule._alignment != 0)) {
			// With a side rule (1 or 2) or an alignment rule (1 or 2) only y stays free, so only y
			// is saved; with any other single constraint only x is saved. When both side and
			// alignment are fixed, nothing is saved.
			if (rule._side != 0
					&& rule._alignment != 0) {
				// Both side and alignment are constrained: nothing is saved
			}
			else if (rule._side == 1
					|| rule._side == 2
					|| rule._alignment == 1
					|| rule._alignment == 2) {
				Helper.setY(port, newPos.y);
			}
			else {
				Helper.setX(port, newPos.x);
			}
		}
		else {
			// Set the most appropriate one in the directional coordinates
			// relative to the center of the components.
			// Case 1: left or right side is closest
			if (horizontalCloseness <= verticalCloseness) {
				if (distanceFromLeft < distanceFromRight) {
					newPos.x = -compSize.width / 2;
				}
				else {
					newPos.x = compSize.width / 2;
				}
			}
			else // Case 2: top or bottom side is closest
			{
				if (distanceFromTop <= distanceFromBottom) {
					newPos.y = -compSize.height / 2;
				}
				else {
					newPos.y = compSize.height / 2;
				}
			}
			if (newPos.x > compSize.width / 2) {
				newPos.x = compSize.width / 2;
			}
			else if (newPos.x < -compSize.width / 2) {
				newPos.x = -compSize.width / 2;
			}

			if (newPos.y > compSize.height / 2) {
				newPos.y = compSize.height / 2;
			}
			else if (newPos.y < -compSize.height / 2) {
				newPos.y = -compSize.height / 2;
			}

			Helper.setX(port, newPos.x);
			Helper.setY(port, newPos.y);
		}
	}

	public Vector normalizePortPositions(Vector ports, AcmeComponent component) {
		Vector portPositions = new Vector();
		// Compute the default locations of the all of the ports on the
		// component
		// according to rule constraints set by the style file and semi-locked
		// items

		// First, sort out the rules for this components ports.
		Object vis = VisualStyleRegistry.getVisualization(component);
		ComponentVisualization cv = null;
		if (vis instanceof ComponentVisualization)
			cv = (ComponentVisualization) vis;

		LinkedList ll = null;
		if (cv != null)
			ll = cv.getPortPlacementRules();

		LinkedList leftPorts = new LinkedList();
		LinkedList rightPorts = new LinkedList();
		LinkedList topPorts = new LinkedList();
		LinkedList bottomPorts = new LinkedList();

		LinkedList leftAlignPorts = new LinkedList();
		LinkedList rightAlignPorts = new LinkedList();
		LinkedList topAlignPorts = new LinkedList();
		LinkedList bottomAlignPorts = new LinkedList();
		LinkedList centerAlignPorts = new LinkedList();

		// For each port the first rule whose type is the wildcard "port" or one of the port's
		// declared type names wins. Declared types are tried in enumeration order.
		for (int i = 0; ll != null && i < ports.size(); i++) {
			AcmePort port = (AcmePort) ports.get(i);
			AcmeEnumeration ae = port.getDeclaredTypes();
			PlacementRule rule = null;
			boolean foundRule = false;

			while (!foundRule && ae.moreItems()) {
				String portType = ((AcmeElementType) ae.getNextItem())
						.getTypeName();
				// See if there is any placement rules for this type.
				Iterator iter = ll.iterator();
				while (iter.hasNext()) {
					PlacementRule obj = (PlacementRule) iter.next();
					if (obj._type.equals("port") || obj._type.equals(portType)) {
						foundRule = true;
						rule = obj;
						break;
					}
				}
			}

			// sides and alignments: 1 left, 2 right, 3 top, 4 bottom,
			// alignment 5 center
			if (rule != null
					&& (Helper.getX(port) == null || Helper.getY(port) == null)) {
				if (rule._side == 1)
					leftPorts.add(port);
				else if (rule._side == 2)
					rightPorts.add(port);
				if (rule._side == 3)
					topPorts.add(port);
				else if (rule._side == 4)
					bottomPorts.add(port);

				if (rule._alignment == 1)
					leftAlignPorts.add(port);
				else if (rule._alignment == 2)
					rightAlignPorts.add(port);
				if (rule._alignment == 3)
					topAlignPorts.add(port);
				else if (rule._alignment == 4)
					bottomAlignPorts.add(port);
				if (rule._alignment == 5)
					centerAlignPorts.add(port);
			}
		}

		// Need to get the actual size of the component
		getElementLocation(component);
		Dimension compSize = Helper.getSize(component);

		int currentLeftY = 5;
		int currentRightY = 5;
		int currentTopX = 5;
		int currentBottomX = 5;

		int currentLeftMaxY = 5;
		int currentRightMaxY = 5;
		int currentTopMaxX = 5;
		int currentBottomMaxX = 5;

		// For ports wishing to be placed around the middle area
		int currentLeftMidCount = 0;
		int currentRightMidCount = 0;
		int currentTopMidCount = 0;
		int currentBottomMidCount = 0;

		// First pass of the locations
		Point newPos;
		for (int i = 0; i < ports.size(); i++) {
			AcmePort port = (AcmePort) ports.get(i);
			int spacing = 5; // This will eventually change to something based
								// on height or
								// width.
			Dimension portSize = Helper.getSize(port);
			if (portSize == null)
				portSize = VisualStyleRegistry.getVisualization(port).getSize();

			// The step between stacked ports is 5 plus the larger side of the port. Worked
			// example: a 10x6 port gives a step of 15.
			if (portSize != null)
				spacing += portSize.width > portSize.height ? portSize.width
						: portSize.height;
			newPos = new Point();
			Point posX = Helper.getX(port);
			Point posY = Helper.getY(port);

			// semi-locked case
			if (posX != null || posY != null) {
				if (posY != null && posX != null) {
					// In this case the port is free to float in either
					// direction
					// First, let's see what looks better for devotion in
					// semi-lock mode
					newPos.x = posX.x;
					newPos.y = posY.y;
					int distanceFromTop = Math.abs(compSize.height / 2
							+ newPos.y);
					int distanceFromBottom = Math.abs(compSize.height / 2
							- newPos.y);
					int distanceFromLeft = Math.abs(compSize.width / 2
							+ newPos.x);
					int distanceFromRight = Math.abs(compSize.width / 2
							- newPos.x);
					int verticalCloseness = Math.min(distanceFromTop,
							distanceFromBottom);
					int horizontalCloseness = Math.min(distanceFromLeft,
							distanceFromRight);

					// If left or rght is closest, use the X property and flip
					// the port Y property
					if (horizontalCloseness <= verticalCloseness) {
						if (distanceFromLeft < distanceFromRight) {
							newPos.x = -compSize.width / 2;
						}
						else {
							newPos.x = compSize.width / 2;
						}
					}
					else // Case 2: top or bottom as closest
					{
						if (distanceFromTop <= distanceFromBottom) {
							newPos.y = -compSize.height / 2;
						}
						else {
							newPos.y = compSize.height / 2;
						}
					}

					// Clamp the position to the component's bounds
					if (newPos.x > compSize.width / 2) {
						newPos.x = compSize.width / 2;
					}
					else if (newPos.x < -compSize.width / 2) {
						newPos.x = -compSize.width / 2;
					}

					if (newPos.y > compSize.height / 2) {
						newPos.y = compSize.height / 2;
					}
					else if (newPos.y < -compSize.height / 2) {
						newPos.y = -compSize.height / 2;
					}

				}
				else {
					// If only the x value was present
					if (posX != null)
						newPos.x = posX.x;

					// If only the y value was present
					if (posY != null)
						newPos.y = posY.y;

				}
			}

			// Place the port based on the style rules information
			if (leftPorts.contains(port)) {
				newPos.x = -compSize.width / 2;
				if (topAlignPorts.contains(port)) {
					newPos.y = -compSize.height / 2 + currentLeftY;
					currentLeftY += spacing;
				}
				else if (bottomAlignPorts.contains(port)) {
					newPos.y = compSize.height / 2 - currentLeftMaxY;
					currentLeftMaxY += spacing;
				}
				else if (centerAlignPorts.contains(port)) {
					newPos = null; // Calculate this in the next pass
					currentLeftMidCount++;
				}
			}
			else if (rightPorts.contains(port)) {
				newPos.x = compSize.width / 2;
				if (topAlignPorts.contains(port)) {
					newPos.y = -compSize.height / 2 + currentRightY;
					currentRightY += spacing;
				}
				else if (bottomAlignPorts.contains(port)) {
					newPos.y = compSize.height / 2 - currentRightMaxY;
					currentRightMaxY += spacing;
				}
				else if (centerAlignPorts.contains(port)) {
					newPos = null; // Calculate this in the next passed
					currentRightMidCount++;
				}
			}
			else if (topPorts.contains(port)) {
				newPos.y = -compSize.height / 2;
				if (leftAlignPorts.contains(port)) {
					newPos.x = -compSize.width / 2 + currentTopX;
					currentTopX += spacing;
					// This is to shift the ports down that are in the left
					// corner,
					if (currentLeftY == 0)
						currentLeftY += spacing;
				}
				else if (rightAlignPorts.contains(port)) {
					newPos.x = compSize.width / 2 - currentTopMaxX;
					currentTopMaxX += spacing;
					// This is to shift the ports down that are in the right
					// corner
					if (currentRightY == 0)
						currentRightY += spacing;
				}
				else if (centerAlignPorts.contains(port)) {
					newPos = null; // Calculate this in the next passed
					currentTopMidCount++;
				}
			}
			else if (bottomPorts.contains(port)) {
				newPos.y = compSize.height / 2;
				if (leftAlignPorts.contains(port)) {
					newPos.x = -compSize.width / 2 + currentBottomX;
					currentBottomX += spacing;
					// This is to shift the ports up that are in the left
					// corner,
					if (currentLeftMaxY == 0)
						currentLeftMaxY += spacing;
				}
				else if (rightAlignPorts.contains(port)) {
					newPos.x = compSize.width / 2 - currentBottomMaxX;
					currentBottomMaxX += spacing;

					// This is to shift the ports up that are in the right
					// corner
					if (currentRightMaxY == 0)
						currentRightMaxY += spacing;
				}
				else if (centerAlignPorts.contains(port)) {
					newPos = null; // Calculate this in the next passed
					currentBottomMidCount++;
				}
			}
			// portPositions stays index-aligned with ports; null entries are filled in by the
			// second pass.
			portPositions.add(newPos);
		}

		// Second pass to handle elements that want to be placed along the top
		// middle...etc.
		int currentLeftMidY = 0;
		int currentRightMidY = 0;
		int currentTopMidX = 0;
		int currentBottomMidX = 0;
		for (int i = 0; i < ports.size(); i++) {
			newPos = (Point) portPositions.get(i);
			AcmePort port = (AcmePort) ports.get(i);
			if (newPos != null) {
				// Set the point to random value if both 0, which is a problem
				// condition
				if (newPos.x == 0 && newPos.y == 0) {
					newPos = Helper.calculateRandomPortPoint(compSize, port);
					portPositions.set(i, newPos);
				}
				continue;
			}

			int spacing = 5;
			int half = 4;
			int offset = 2; // for roleDecoration the default to values to add to
							// the equasion

			Dimension portSize = Helper.getSize(port);
			if (portSize == null)
				portSize = VisualStyleRegistry.getVisualization(port).getSize();

			newPos = new Point();

			// Place the ports that are centered along a side, based on the
			// style rules.
			if (topPorts.contains(port) || topAlignPorts.contains(port)) {
				if (portSize != null)
					half = portSize.width / 2;
				newPos.y = -compSize.height / 2;
				if (centerAlignPorts.contains(port)) {
					int xStart = -(currentTopMidCount * half + (currentTopMidCount - 1)
							* spacing / 2);
					newPos.x = xStart + currentTopMidX * (spacing + half * 2)
							+ half;
					currentTopMidX++;
				}
			}
			else if (bottomPorts.contains(port) || bottomAlignPorts.contains(port)) {
				if (portSize != null)
					half = portSize.width / 2;
				newPos.y = compSize.height / 2;
				if (centerAlignPorts.contains(port)) {
					int xStart = -(currentBottomMidCount * half + (currentBottomMidCount - 1)
							* spacing / 2);
					newPos.x = xStart + currentBottomMidX
							* (spacing + half * 2) + half;
					currentBottomMidX++;
				}
			}

			else if (leftPorts.contains(port) || leftAlignPorts.contains(port)) {
				if (portSize != null)
					half = portSize.height / 2;
				newPos.x = -compSize.width / 2;
				if (centerAlignPorts.contains(port)) {
					// Vertical runs are nudged down by offset (2) and use half/2 instead of half
					// for the first centre, which differs from the horizontal formula above.
					int yStart = -(currentLeftMidCount * half + (currentLeftMidCount - 1)
							* spacing / 2)
							+ offset;
					newPos.y = yStart + currentLeftMidY
							* (spacing + half * 2) + half / 2;
					currentLeftMidY++;
				}
			}
			else if (rightPorts.contains(port) || rightAlignPorts.contains(port)) {
				if (portSize != null)
					half = portSize.height / 2;
				newPos.x = compSize.width / 2;
				if (centerAlignPorts.contains(port)) {
					int yStart = -(currentRightMidCount * half + (currentRightMidCount - 1)
							* spacing / 2)
							+ offset;
					newPos.y = yStart + currentRightMidY
							* (spacing + half * 2) + half / 2;
					currentRightMidY++;
				}
			}
			// A centred port whose side cannot be worked out keeps (0, 0), and the check below
			// then swaps in a random point.
			portPositions.set(i, newPos);
			// Set the point to random value if both 0, which is a problem
			// condition
			if (newPos.x == 0 && newPos.y == 0) {
				newPos = Helper.calculateRandomPortPoint(compSize, port);
				portPositions.set(i, newPos);
			}
		}

		return portPositions;
	}

	public boolean normalizePortPosition(AcmePort port,
			AcmeComponent component, Point newPos, PlacementRule rule) {
		boolean shouldSetLocation = false;

		// Need to get the actual size of the component
		getElementLocation(component);
		Dimension compSize = Helper.getSize(component);

		// Determine which side is closest the edit point
		int distanceFromTop = Math.abs(compSize.height / 2 + newPos.y);
		int distanceFromBottom = Math.abs(compSize.height / 2 - newPos.y);
		int distanceFromLeft = Math.abs(compSize.width / 2 + newPos.x);
		int distanceFromRight = Math.abs(compSize.width / 2 - newPos.x);

		int verticalCloseness = Math.min(distanceFromTop, distanceFromBottom);
		int horizontalCloseness = Math
				.min(distanceFromLeft, distanceFromRight);

		// Adjusting the side
		Point location = getPortLocation(port);
		// The point is snapped only when the port is found among its component's ordered children;
		// the return value tells the caller whether newPos was changed.
		if (location != null) {
			shouldSetLocation = true;
			// Case 1: left or right side is closest
			if (horizontalCloseness <= verticalCloseness) {
				if (distanceFromLeft < distanceFromRight) {
					newPos.x = -compSize.width / 2;
				}
				else {
					newPos.x = compSize.width / 2;
				}
			}
			else // Case 2: top or bottom side is closest
			{
				if (distanceFromTop <= distanceFromBottom) {
					newPos.y = -compSize.height / 2;
				}
				else {
					newPos.y = compSize.height / 2;
				}
			}

			if (newPos.x > compSize.width / 2) {
				newPos.x = compSize.width / 2;
			}
			else if (newPos.x < -compSize.width / 2) {
				newPos.x = -compSize.width / 2;
			}

			if (newPos.y > compSize.height / 2) {
				newPos.y = compSize.height / 2;
			}
			else if (newPos.y < -compSize.height / 2) {
				newPos.y = -compSize.height / 2;
			}
		}
		return shouldSetLocation;
	}

	/**
	 * Ratio between new size and old size is used to relocate the coordinates
	 * of port with fixed coordinates. The formula used is simply calculating
	 * ratio between the two sizes ratioY = newSizeY/oldSizeY, ratioX =
	 * newSizeX/oldSizeX
	 * 
	 * @param port
	 * @param component
	 * @param oldSize
	 * @param portLocation
	 */
	public void relocatePortAfterResize(AcmePort port,
			AcmeComponent component, Dimension oldSize, Point portLocation) {

		if (portLocation == null)
			return;

		// Need to get the actual size of the component
		Helper.getSize(port);
		// This makes sure the component has a location (creating one if needed) before its size is
		// read.
		getLocation(component, true);
		Dimension componentSize = Helper.getSize(component);

		// Figure out the proportional relationship between the old and the
		// new component size.
		double xRatio = (double) componentSize.width / (double) oldSize.width;
		double yRatio = (double) componentSize.height / (double) oldSize.height;

		// Apply these ratio to the portLocation
		portLocation.x = (int) (portLocation.x * xRatio);
		portLocation.y = (int) (portLocation.y * yRatio);

		// Normalize the port position based on the destinated position after
		// the resize
		normalizePortPosition(port, component, portLocation, null);
	}

	public SystemEditPart getPart() {
		return this._part;
	}

	public void setPart(SystemEditPart _part) {
		this._part = _part;
	}

	public static Rectangle getSystemBounds(AcmeSystem system) {
		AcmeEnumeration components = system.getComponents();
		AcmeEnumeration connectors = system.getConnectors();

		// Case 1: No children elements
		if (components.getSize() == 0 && connectors.getSize() == 0)
			return new Rectangle(0, 0, 0, 0);

		// Case 2: Components
		Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Point bottomRight = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

		while (components.moreItems()) {
			AcmeComponent comp = (AcmeComponent) components.getNextItem();
			Point location = getLocation(comp, false);
			if (location == null)
				continue;

			Dimension size = Helper.getSize(comp);
			// Element locations are centres, so the corners are the centre +/- half the size.
			Point cTL = new Point(location.x - size.width / 2, location.y
					- size.height / 2);
			Point cBR = new Point(location.x + size.width / 2, location.y
					+ size.height / 2);

			if (topLeft.x > cTL.x)
				topLeft.x = cTL.x;
			if (topLeft.y > cTL.y)
				topLeft.y = cTL.y;

			if (bottomRight.x < cBR.x)
				bottomRight.x = cBR.x;
			if (bottomRight.y < cBR.y)
				bottomRight.y = cBR.y;
		}
		// Case 3: Connectors
		while (connectors.moreItems()) {
			AcmeConnector conn = (AcmeConnector) connectors.getNextItem();
			Point location = getLocation(conn, false);
			if (location == null)
				continue;
			Dimension size = Helper.getSize(conn);
			Point cTL = new Point(location.x - size.width / 2, location.y
					- size.height / 2);
			Point cBR = new Point(location.x + size.width / 2, location.y
					+ size.height / 2);

			if (topLeft.x > cTL.x)
				topLeft.x = cTL.x;
			if (topLeft.y > cTL.y)
				topLeft.y = cTL.y;

			if (bottomRight.x < cBR.x)
				bottomRight.x = cBR.x;
			if (bottomRight.y < cBR.y)
				bottomRight.y = cBR.y;

			// Case 4: Roles
			AcmeEnumeration roles = conn.getRoles();
			while (roles.moreItems()) {
				AcmeRole role = (AcmeRole) roles.getNextItem();
				Point rLocation = getLocation(role, false);
				if (rLocation == null)
					continue;
				Dimension rSize = Helper.getSize(role);
				Point rCTL = new Point(rLocation.x - rSize.width / 2,
						rLocation.y - rSize.height / 2);
				Point rCBR = new Point(rLocation.x + rSize.width / 2,
						rLocation.y + rSize.height / 2);

				if (topLeft.x > rCTL.x)
					topLeft.x = rCTL.x;
				if (topLeft.y > rCTL.y)
					topLeft.y = rCTL.y;

				if (bottomRight.x < rCBR.x)
					bottomRight.x = rCBR.x;
				if (bottomRight.y < rCBR.y)
					bottomRight.y = rCBR.y;
			}
		}

		if (topLeft.x == Integer.MAX_VALUE || topLeft.y == Integer.MAX_VALUE
				|| bottomRight.x == Integer.MIN_VALUE
				|| bottomRight.y == Integer.MIN_VALUE)
			return new Rectangle(0, 0, 0, 0);

		return new Rectangle(topLeft.x, topLeft.y, bottomRight.x - topLeft.x,
				bottomRight.y - topLeft.y);
	}

	public Rectangle getSystemBounds() {
		// Case 0: Model itself is null
		if (_model == null)
			return new Rectangle(0, 0, 0, 0);

		AcmeSystem system = (AcmeSystem) _model;
		AcmeEnumeration components = system.getComponents();
		AcmeEnumeration connectors = system.getConnectors();

		// Case 1: No children elements
		if (components.getSize() == 0 && connectors.getSize() == 0)
			return new Rectangle(0, 0, 0, 0);

		// Case 2: Components
		Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Point bottomRight = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

		while (components.moreItems()) {
			AcmeComponent comp = (AcmeComponent) components.getNextItem();
			// Unlike the static version, getElementLocation never yields null: it falls back to a
			// computed or random position, and it also marks elements that have a stored location
			// as manually placed.
			Point location = getElementLocation(comp);
			Dimension size = Helper.getSize(comp);
			Point cTL = new Point(location.x - size.width / 2, location.y
					- size.height / 2);
			Point cBR = new Point(location.x + size.width / 2, location.y
					+ size.height / 2);

			if (topLeft.x > cTL.x)
				topLeft.x = cTL.x;
			if (topLeft.y > cTL.y)
				topLeft.y = cTL.y;

			if (bottomRight.x < cBR.x)
				bottomRight.x = cBR.x;
			if (bottomRight.y < cBR.y)
				bottomRight.y = cBR.y;
		}
		// Case 3: Connectors
		while (connectors.moreItems()) {
			AcmeConnector conn = (AcmeConnector) connectors.getNextItem();
			Point location = getElementLocation(conn);
			Dimension size = Helper.getSize(conn);
			Point cTL = new Point(location.x - size.width / 2, location.y
					- size.height / 2);
			Point cBR = new Point(location.x + size.width / 2, location.y
					+ size.height / 2);

			if (topLeft.x > cTL.x)
				topLeft.x = cTL.x;
			if (topLeft.y > cTL.y)
				topLeft.y = cTL.y;

			if (bottomRight.x < cBR.x)
				bottomRight.x = cBR.x;
			if (bottomRight.y < cBR.y)
				bottomRight.y = cBR.y;

			// Case 4: Roles
			AcmeEnumeration roles = conn.getRoles();
			while (roles.moreItems()) {
				AcmeRole role = (AcmeRole) roles.getNextItem();
				Point rLocation = getElementLocation(role);
				Dimension rSize = Helper.getSize(role);
				Point rCTL = new Point(rLocation.x - rSize.width / 2,
						rLocation.y - rSize.height / 2);
				Point rCBR = new Point(rLocation.x + rSize.width / 2,
						rLocation.y + rSize.height / 2);

				if (topLeft.x > rCTL.x)
					topLeft.x = rCTL.x;
				if (topLeft.y > rCTL.y)
					topLeft.y = rCTL.y;

				if (bottomRight.x < rCBR.x)
					bottomRight.x = rCBR.x;
				if (bottomRight.y < rCBR.y)
					bottomRight.y = rCBR.y;

			}
		}

		if (topLeft.x == Integer.MAX_VALUE || topLeft.y == Integer.MAX_VALUE
				|| bottomRight.x == Integer.MIN_VALUE
				|| bottomRight.y == Integer.MIN_VALUE)
			return new Rectangle(0, 0, 0, 0);

		return new Rectangle(topLeft.x, topLeft.y, bottomRight.x - topLeft.x,
				bottomRight.y - topLeft.y);

	}

	/**
	 * Layout the bendpoints
	 * 
	 * @param acmeRole
	 * @param bendpoints
	 * @param roleStart
	 * @param roleEnd
	 * 
	 * @return layouted bendpoints
	 */
	public synchronized PointList layoutBendpoints(AcmeRole acmeRole,
			PointList bendpoints, Point roleStart, Point roleEnd) {
		ConnectorVisualization.RoleRouteRule rule = Helper
				.getRoleRouteRule(acmeRole);
		// route 0: straight
		if (rule == null || rule._roleRoute == 0
				|| bendpoints == null || bendpoints.size() == 0
				|| roleStart == null || roleEnd == null)
			return bendpoints;

		// A single bendpoint is discarded and rebuilt from the routing rule; longer lists are
		// adjusted in place.
		int size = bendpoints.size();
		if (size <= 1) {
			Helper.removeBendpoint(acmeRole, 0, roleStart, roleEnd);
			bendpoints = getBendpoints(acmeRole, roleStart, roleEnd, null);
		}
		else {
			bendpoints = calculateRoute(bendpoints, roleStart, roleEnd);
		}

		// aligned (route 3), if the role is already attached to a port
		if (bendpoints != null && bendpoints.size() > 0
				&& rule._roleRoute == 3) {
			AcmePort port = Helper.findAttachedPort(acmeRole);
			if (port != null) {
				AcmeElement comp = port.getParent();
				if (comp instanceof AcmeComponent) {
					Point portLocation = getPortLocation(port);
					Dimension portSize = Helper.getSize(port);
					if (portSize == null)
						portSize = VisualStyleRegistry.getVisualization(port).getSize();
					Dimension compSize = Helper.getSize(port.getParent());
					bendpoints = injectBendpoint(bendpoints, roleStart,
							roleEnd, portLocation, portSize, compSize);
				}
			}
		}

		// The laid-out list is written back to the role so that the next call starts from it.
		Helper.setBendpoints(acmeRole, bendpoints);
		return bendpoints;
	}

	/**
	 * try to place a bendpoint (by which the role goes out vertical or
	 * horizontal to port)
	 * 
	 * @param bendpoints
	 * @param roleStart
	 * @param roleEnd
	 * @param portLocation
	 * @param portSize
	 * @param compSize
	 * @return
	 */
	private static PointList injectBendpoint(PointList bendpoints,
			Point roleStart, Point roleEnd, Point portLocation,
			Dimension portSize, Dimension compSize) {
		Point newBendpoint = null;
		int index = 0;
		Point lastBendpoint = bendpoints.getLastPoint();
		if (portLocation != null && compSize != null && portSize != null) {
			// The port's offset from the component centre decides its side: at or past width/2 is
			// the right edge, at or below -width/2 the left.
			if (portLocation.x >= compSize.width / 2) // right
			{
				if (roleEnd.x == lastBendpoint.x) {
					// The new point sits five port-widths beyond the role end. Inserting at size
					// appends it after the last bendpoint; inserting at size-1 puts it before the
					// last bendpoint.
					int newX = roleEnd.x + portSize.width * 5;
					newBendpoint = new Point(newX, roleEnd.y);
					index = bendpoints.size();
				}
				else if (roleEnd.x > lastBendpoint.x) {
					int newX = roleEnd.x + portSize.width * 5;
					int newY = roleStart.y > roleEnd.y ? roleEnd.y
							+ compSize.height + portSize.height : roleEnd.y
							- compSize.height - portSize.height;
					newBendpoint = new Point(newX, newY);
					index = bendpoints.size() - 1;
				}
			}
			else if (portLocation.x <= -compSize.width / 2) {
				if (roleEnd.x == lastBendpoint.x) {
					int newX = roleEnd.x - portSize.width * 5;
					newBendpoint = new Point(newX, roleEnd.y);
					index = bendpoints.size();
				}
				else if (roleEnd.x < lastBendpoint.x) {
					int newX = roleEnd.x - portSize.width * 5;
					int newY = roleStart.y > roleEnd.y ? roleEnd.y
							+ compSize.height + portSize.height : roleEnd.y
							- compSize.height - portSize.height;
					newBendpoint = new Point(newX, newY);
					index = bendpoints.size() - 1;
				}
			}
			else if (portLocation.y >= compSize.height / 2) {
				// TODO, need to refine here
				if (roleEnd.y == lastBendpoint.y) {
					int newY = roleEnd.y + portSize.height * 5;
					newBendpoint = new Point(roleEnd.x, newY);
					index = bendpoints.size();
				}
				else if (roleEnd.y > lastBendpoint.y) {
					int newY = roleEnd.y + portSize.height * 5;
					int newX = roleStart.x > roleEnd.x ? roleEnd.x
							+ compSize.width + portSize.width : roleEnd.x
							- compSize.width - portSize.width;
					newBendpoint = new Point(newX, newY);
					index = bendpoints.size() - 1;
				}
			}
			else if (portLocation.y <= -compSize.height / 2) {
				// TODO, need to refine here
				if (roleEnd.y == lastBendpoint.y) {
					int newY = roleEnd.y - portSize.height * 5;
					newBendpoint = new Point(roleEnd.x, newY);
					index = bendpoints.size();
				}
				else if (roleEnd.y < lastBendpoint.y) {
					int newY = roleEnd.y - portSize.height * 5;
					int newX = roleStart.x > roleEnd.x ? roleEnd.x
							+ compSize.width + portSize.width : roleEnd.x
							- compSize.width - portSize.width;
					newBendpoint = new Point(newX, newY);
					index = bendpoints.size() - 1;
				}
			}

			// inject new bendpoint. after insertion, re-calculate the route.
			if (newBendpoint != null) {
				bendpoints.insertPoint(newBendpoint, index);
				bendpoints = calculateRoute(bendpoints, roleStart, roleEnd);
			}
		}
		return bendpoints;

	}

	/**
	 * calculate desirable bendpoints position.
	 * 
	 * @param bendpoints
	 * @param roleStart
	 * @param roleEnd
	 * @return
	 */
	private static PointList calculateRoute(PointList bendpoints,
			Point roleStart, Point roleEnd) {
		Point currentPoint = null;
		Point previousPoint = null;
		Point nextPoint = null;
		Point refPoint = null;
		boolean refAhead = false;
		int size = bendpoints.size();
		int i = 0;

		// firstly check bendpoints from end to start,
		// check which one is ahead, which one is after
		i = size - 1;
		// Walking from the end, points that share an x or y with a neighbour are skipped; the
		// first off-axis point stops the walk. refPoint is the neighbour used to straighten it.
		while (i >= 0) {
			previousPoint = (i == size - 1) ? roleEnd : bendpoints
					.getPoint(i + 1);
			currentPoint = bendpoints.getPoint(i);
			nextPoint = (i == 0) ? roleStart : bendpoints.getPoint(i - 1);

			if ((currentPoint.x == nextPoint.x)
					|| (currentPoint.y == nextPoint.y)
					|| (currentPoint.x == previousPoint.x)
					|| (currentPoint.y == previousPoint.y)) {
				refAhead = true;
				refPoint = previousPoint;
				i--;
			}
			else {
				if (refPoint == null) {
					refAhead = false;
					refPoint = (i == 1) ? roleStart : bendpoints.getPoint(i - 2);
				}
				break;
			}
		}

		// if that fails, look for a point that is off-axis to either of its
		// neighbours
		if (i == -1) {
			refPoint = null;
			for (i = size - 1; i >= 0; i--) {
				nextPoint = (i == 0) ? roleStart : bendpoints.getPoint(i - 1);
				currentPoint = bendpoints.getPoint(i);
				previousPoint = (i == size - 1) ? roleEnd : bendpoints
						.getPoint(i + 1);

				if ((currentPoint.x != nextPoint.x)
						&& (currentPoint.y != nextPoint.y)
						|| (currentPoint.x != previousPoint.x)
						&& (currentPoint.y != previousPoint.y)) {
					if (refPoint == null) {
						refAhead = false;
						refPoint = (i == 1) ? roleStart : bendpoints
								.getPoint(i - 2);
					}
					break;
				}
				refAhead = true;
				refPoint = previousPoint;
			}
		}

		// give up
		if (i == -1)
			return bendpoints;

		// One coordinate of the current point is copied from a neighbour so that segment becomes
		// axis-parallel, and the other neighbour is adjusted to match. PointList.getPoint returns
		// copies, so the changes must be written back with setPoint; roleStart and roleEnd
		// themselves are not written back.
		if (refAhead) {
			if ((previousPoint.x == refPoint.x)) {
				currentPoint.x = nextPoint.x;
				previousPoint.y = currentPoint.y;
			}
			else if ((previousPoint.y == refPoint.y)) {
				currentPoint.y = nextPoint.y;
				previousPoint.x = currentPoint.x;
			}

			if (i < size - 1) {
				bendpoints.setPoint(currentPoint, i);
				bendpoints.setPoint(previousPoint, i + 1);
			}
		}
		else {
			if ((nextPoint.x == refPoint.x)) {
				currentPoint.x = previousPoint.x;
				nextPoint.y = currentPoint.y;
			}
			else if ((nextPoint.y == refPoint.y)) {
				currentPoint.y = previousPoint.y;
				nextPoint.x = currentPoint.x;
			}

			if (i > 0) {
				bendpoints.setPoint(currentPoint, i);
				bendpoints.setPoint(nextPoint, i - 1);
			}
		}
		return bendpoints;
	}

	/**
	 * Layout the bendpoints
	 * 
	 * @param acmeRole
	 * @param bendpoints
	 * @param roleStart
	 * @param roleEnd
	 * 
	 * @return layouted bendpoints
	 */
	public synchronized PointList arrangeBendpoints(AcmeRole acmeRole,
			PointList bendpoints, Point roleStart, Point roleEnd) {
		ConnectorVisualization.RoleRouteRule rule = Helper
				.getRoleRouteRule(acmeRole);
		// route 0: straight
		if (rule == null || rule._roleRoute == 0
				|| bendpoints == null || bendpoints.size() == 0
				|| roleStart == null || roleEnd == null)
			return bendpoints;

		int size = bendpoints.size();
		if (size <= 1) {
			Helper.removeBendpoint(acmeRole, 0, roleStart, roleEnd);
			bendpoints = getBendpoints(acmeRole, roleStart, roleEnd, null);
		}
		else {
			bendpoints = calculateRoute(bendpoints, roleStart, roleEnd);
		}

		return bendpoints;
	}

	/**
	 * Clean the bendpoints. the cleaning operation varies with routing type.
	 * this function should be re-defined.
	 * 
	 * @param bendpoints
	 * @param roleStart
	 * @param roleEnd
	 */
	public static void cleanBendpoints(PointList bendpoints, Point roleStart,
			Point roleEnd) {
		if (bendpoints == null || bendpoints.size() == 0 || roleStart == null
				|| roleEnd == null)
			return;

		Point currentPoint = null;
		Point previousPoint = null;
		Point nextPoint = null;
		int size = bendpoints.size();
		int i = 0;

		// Remove bendpoints that lie on a straight line with their neighbours
		for (i = 0; i < size; i++) {
			previousPoint = (i == 0) ? roleStart : bendpoints.getPoint(i - 1);
			currentPoint = bendpoints.getPoint(i);
			nextPoint = (i == size - 1) ? roleEnd : bendpoints.getPoint(i + 1);

			if ((previousPoint.x == currentPoint.x)
					&& (currentPoint.x == nextPoint.x)
					|| (previousPoint.y == currentPoint.y)
					&& (currentPoint.y == nextPoint.y)) {
				// After a removal, i is stepped back and size shrinks, so the point that moved
				// into this slot is checked against its new neighbours.
				bendpoints.removePoint(i--);
				size--;
			}
		}
	}

	/**
	 * Get bend points of the role
	 * 
	 * It will be done in two ways: 1. manually - bendpoints, roleStart and
	 * roleend will all be used. 2. automatically - only roleStart and roleEnd
	 * will be used.
	 * 
	 * @param role
	 * @param roleStart
	 * @param roleEnd
	 * @param diff
	 * @return
	 */
	public PointList getBendpoints(AcmeRole role, Point roleStart,
			Point roleEnd, Dimension diff) {
		if (role == null)
			return null;

		PointList manuallyCreatedBendPoints = Helper.getBendpoints(role);
		if (manuallyCreatedBendPoints != null) {
			// Manual bendpoints are returned as they are unless there is a nonzero offset; then
			// every point is shifted by diff and the shifted list is stored back on the role.
			if (diff == null || (diff.width == 0 && diff.height == 0))
				return manuallyCreatedBendPoints;
			else {
				for (int i = 0; i < manuallyCreatedBendPoints.size(); i++) {
					Point p = manuallyCreatedBendPoints.getPoint(i);
					p.translate(diff);
					manuallyCreatedBendPoints.setPoint(p, i);
				}
				Helper.setBendpoints(role, manuallyCreatedBendPoints);
				return manuallyCreatedBendPoints;
			}
		}

		ConnectorVisualization.RoleRouteRule rule = Helper
				.getRoleRouteRule(role);
		if (rule == null) {
			return null;
		}

		PointList result = null;
		Point bendpoint = new Point();
		// Route 2 bends at (start.x, end.y), going vertical first; route 1 bends at (end.x,
		// start.y), going horizontal first.
		if (rule._roleRoute == 2) {
			bendpoint.setLocation(roleStart.x, roleEnd.y);
		}
		else if (rule._roleRoute == 1) {
			bendpoint.setLocation(roleEnd.x, roleStart.y);
		}
		// special role routing rule for Aligned mode.
		else if (rule._roleRoute == 3) {
			AcmePort port = Helper.findAttachedPort(role);
			boolean bpSet = false;
			if (port != null) {
				// if attached to a port of the system,
				// the bendpoint is computed according to
				// port and component locations.
				AcmeElement comp = port.getParent();
				if (comp instanceof AcmeComponent) {
					Point portLocation = getPortLocation(port);
					Dimension compSize = Helper.getSize(port.getParent());
					if (portLocation != null && compSize != null) {
						// A port on the left or right edge gets the vertical-first bend, while
						// ports on the top or bottom get the horizontal-first bend.
						if (Math.abs(portLocation.x) >= compSize.width / 2) {
							bendpoint.setLocation(roleStart.x, roleEnd.y);
							bpSet = true;
						}
						else {
							bendpoint.setLocation(roleEnd.x, roleStart.y);
							bpSet = true;
						}
					}
				}
			}

			// if not attached to a port or the calculation failed,
			// the bendpoint is the same as for route 1.
			if (!bpSet)
				bendpoint.setLocation(roleEnd.x, roleStart.y);
		}
		result = new PointList();
		result.addPoint(bendpoint);
		return result;
	}

	public boolean shouldComputeChildLocations() {
		return _shouldComputeChildLocations;
	}

	public void setShouldComputeChildLocations(
			boolean _shouldComputeChildLocations) {
		this._shouldComputeChildLocations = _shouldComputeChildLocations;
	}

	public Hashtable getChildLocations() {
		return _childLocations;
	}

	public void setChildLocations(Hashtable locations) {
		_childLocations = locations;
	}
}
