/*
 * Adds three port display settings to the inherited element visualization: rotation around the
 * component centre, alignment with the attached role, and a pointer orientation index. Each setter
 * stores its value and fires a "$VisChanged$" property change, while copyInto writes the fields
 * directly. The settings are read from and written to XML elements named
 * rotateAroundComponentCenter, alignWithAttachedRole and pointer.
 */
package ValriLor.ui.editors.diagram.styles;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortVisualization extends ElementVisualization {
	private boolean _rotatePortAroundComponentCenter = false;
	private boolean _alignPortWithAttachedRole = false;
	/**
	 * Starts at 1; export skips the pointer element when this is negative.
	 */
	private int _orientation = 1; 
	/**constructor.
	 *
	 */
	public PortVisualization() {
	}

	public PortVisualization(int id) {
		super(id);
	}

	public boolean rotatePort() {
		return _rotatePortAroundComponentCenter;
	}
	public boolean alignPort() {
		return _alignPortWithAttachedRole;
	}
	
	/**
	 * @param align
	 */
	public void setAlignPort(boolean align) {
		_alignPortWithAttachedRole = align;
		firePropertyChange("$VisChanged$", this);
	}

	public void setRotatePort(boolean b) {
		_rotatePortAroundComponentCenter = b;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * @return the pointer orientation, an index into Orientation.ORIENTATIONNAMES (-1 if none)
	 */
	public int getOrientation() {
		return _orientation;
	}

	public void setOrientation(int o) {
		_orientation = o;
		firePropertyChange("$VisChanged$", this);
	}

	/**
	 * Sets _copying, then takes the three port fields directly from another PortVisualization,
	 * with no change events, before the inherited fields are copied. A source of any other type
	 * leaves these three fields unchanged.
	 */
	public void copyInto(ElementVisualization from) {
		_copying = true;
		if(from instanceof PortVisualization) {
			this._rotatePortAroundComponentCenter =
										((PortVisualization)from)._rotatePortAroundComponentCenter;
			this._alignPortWithAttachedRole =
										((PortVisualization)from)._alignPortWithAttachedRole;
			this._orientation =
										((PortVisualization)from)._orientation;
		}

		super.copyInto(from);
	}

	/**
	 * Reads the first element with each tag name and turns it into a value with importOn or
	 * importOrientation. Each setter then fires its own change event, three in all.
	 */
	public void importTypeSpecificVisualization(Element visElement) {
		NodeList nl;
		
		nl = visElement.getElementsByTagName("rotateAroundComponentCenter");
		Element rotateNode = (Element) nl.item(0);
		boolean rotate = importOn(rotateNode);
		setRotatePort(rotate);
		
		nl = visElement.getElementsByTagName("alignWithAttachedRole");
		rotateNode = (Element) nl.item(0);
		boolean align = importOn(rotateNode);
		setAlignPort(align);
		
		nl = visElement.getElementsByTagName("pointer");
		rotateNode = (Element) nl.item(0);
		setOrientation(importOrientation(rotateNode));
	}

	/**
	 * Both flags are written as an "on" attribute of "true" or "false". The pointer element is
	 * written only for a non-negative orientation and holds the name at that index; for example,
	 * orientation 1 writes ORIENTATIONNAMES entry 1.
	 */
	public void exportTypeSpecificVisualization(Document doc, Element root) {
		Element rotatePort = doc.createElement("rotateAroundComponentCenter");
		rotatePort.setAttribute("on",
				rotatePort() ? "true" : "false");
			root.appendChild(rotatePort);
		
		Element alignPort = doc.createElement("alignWithAttachedRole");
		alignPort.setAttribute("on",
				alignPort() ? "true" : "false");
			root.appendChild(alignPort);
		
		if(_orientation >= 0) {
			Element pointer = doc.createElement("pointer");
			pointer.setAttribute("orientation", (String)ElementVisualization.Orientation.ORIENTATIONNAMES.get(_orientation));
			root.appendChild(pointer);
		}
		
	}
	
	/**
	 * @see GraphicElement#fillShape(Graphics, Rectangle, Dimension, double)
	 */
	public void fillShape(
		Graphics graphics,
		Rectangle rect,
		Dimension scale,
		double viewerZoom) {
		// Draws the same as the inherited shape, with nothing added for ports.
		super.fillShape(graphics, rect, scale, viewerZoom);
	}

	/**
	 * @see ElementVisualization#unify(ElementVisualization)
	 */
	public ElementVisualization unify(ElementVisualization from) {
		return super.unify(from);
	}
}
