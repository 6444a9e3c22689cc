/*
 * Opens an in-place text editor on a diagram element's figure, seeded with the element's name, and
 * places it whenever GEF asks the locator to relocate it.
 */
package ValriLor.ui.editors.diagram.parts;

import peltaZa.elements.AcmeElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * Direct edit of an element's name: a text cell editor across the middle of the element's figure,
 * at least as wide as the name.
 */
public class ElementDirectEditManager extends DirectEditManager {

	public ElementDirectEditManager(final GraphicalEditPart source) {
		super(source, TextCellEditor.class, new CellEditorLocator() {
			public void relocate(CellEditor cellEditor) {
				IFigure figure = source.getFigure();
				Rectangle r = figure.getBounds().getCopy();
				figure.translateToAbsolute(r);
				Text text = (Text) cellEditor.getControl();
				Point size = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				// The figure's bounds are made absolute so they match the viewer's control. The
				// text is centred vertically: a figure 60 high with text 20 high gives r.y + 20.
				// Its width is the figure's width or the text's width plus 10, whichever is
				// larger.
				text.setBounds(r.x, r.y + (r.height - size.y) / 2, Math.max(r.width, size.x + 10), size.y);
			}
		});
	}

	protected void initCellEditor() {
		getCellEditor().setValue(((AcmeElement) getEditPart().getModel()).getName());
	}
}
