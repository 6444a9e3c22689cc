package ValriLor.ui.editors.style.parts;

import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.elements.AcmeFamily;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The viewer for displaying the contents of an Acme Style. */
public abstract class StyleList extends Composite implements ISelectionListener, AcmeModelChangeListener, ControlListener, SelectionListener, ISelectionChangedListener, FocusListener {

	protected TableViewer _viewer;
	protected AcmeFamily _acmeFamily;
	protected AcmeStyleEditor _parentEditor;
	protected boolean _editable = true;
	/**
	 * flag to prevent recursive resizing; true if the style is being refreshed
	 * and its columns resized */
	private boolean _beingRefreshed = false;
	protected static final Object[] emptyElements = new Object[0];

    public StyleList(Composite parent, int style, AcmeStyleEditor ed) {
		super(parent, style);
		_parentEditor = ed;
    }

    /**
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(IWorkbenchPart, ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// ignore the stream of selection events not relevant here
	}

	/**
	 * @see AcmeModelChangeListener#changeModel(ValriLorChangeManager.ValriLorChangeEvent)
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {
		// ignore the model changes not relevant here
	}

	/**
	 * @see ControlListener#controlMoved(ControlEvent)
	 */
	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Invoked when a table column's width changes. Synchronizes all tables'
	 * columns.
	 *
	 * @see ControlListener#controlResized(ControlEvent)
	 */
	public void controlResized(ControlEvent e) {
	    Object obj = e.getSource();
		// Only column resizes trigger the width sync, and not those caused by refresh(StyleList)
		// itself. Without that check, the widths would bounce between the lists with no end.
		if (obj instanceof TableColumn && ! _beingRefreshed) {
        	_parentEditor.refreshStyleLists(this);
		}
	}

	/**
	 * @see SelectionListener#widgetSelected(SelectionEvent)
	 */
    public void widgetSelected(SelectionEvent e) {}

    /**
     * @see SelectionListener#widgetDefaultSelected(SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {}

	/**
	 * @see ISelectionChangedListener#selectionChanged(SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent evt) {
	}

	/**
	 * @see FocusListener#focusGained(FocusEvent)
	 */
	public void focusGained(FocusEvent e) {
	}

	/**
	 * @see FocusListener#focusLost(FocusEvent)
	 */
	public void focusLost(FocusEvent e) {
	}

	public TableViewer getViewer() {
		return _viewer;
	}

	public Table getTable() {
		return _viewer.getTable();
	}

    public void setInput(AcmeFamily acmeFamily) {
		// A null family is ignored, and the previous input stays in place.
		if (acmeFamily == null) {
			return;
		}
		_acmeFamily = acmeFamily;
		_viewer.setInput(_acmeFamily);
    }

    public void refresh() {
		// Skips the refresh once this list or its table has been disposed.
		if (!isDisposed() && !_viewer.getControl().isDisposed())
			_viewer.refresh();
    }

	/**
	 * Refreshes this list, using the source list's column widths.
	 *
	 * @param source
	 *		The list from which to take column widths.
	 */
    public void refresh(StyleList source) {
		// Set before copying the widths, because each setWidth fires controlResized on this list.
		_beingRefreshed = true;
		Table table = getTable();
		Table sourceTable = source.getTable();
		// Widths are copied by column index. The source table needs at least as many columns as
		// this one.
		int size = table.getColumnCount();
		for (int i = 0; i < size; i++) {
			TableColumn tc = table.getColumn(i);
			TableColumn sourceTc = sourceTable.getColumn(i);
			tc.setWidth(sourceTc.getWidth());
		}
		redraw();
		_beingRefreshed = false;
    }

	/**
	 * Deselect all items in the table.
	 */
	public void deselectAll() {
		getTable().deselectAll();
	}

    /**
     * Subclasses read this flag; PropertyStyleList checks it each time its context menu opens.
     */
    public void setEditable(boolean canEdit) {
        _editable = canEdit;
    }
}
