/*
 * Installs mouse, key and dispose listeners on a table so that hovering over a row shows one
 * shared tip shell, and any move to another row, click, key press or exit hides it. showTip fills
 * and places the shell, and hideTip only hides it. The shell and _tipItem are the state all the
 * listeners share. The shell is built on the first showTip, reused after that, and disposed only
 * when the table is disposed.
 */
package ValriLor.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows a tooltip over the rows of a table. When the mouse rests on a row whose data is an
 * {@link ITipInformer} with tip information, a small shell with the informer's image and text
 * appears below the pointer; it goes away when the mouse moves, leaves the table or a key is
 * pressed.
 */
public class HoverHelp {

	private Shell _tipShell = null;
	private Label _tipImage = null;
	private Label _tipText = null;
	/** The item the tip is shown for. */
	private TableItem _tipItem = null;

	/**
	 * Installs the tooltip on the table; it is taken down when the table is disposed.
	 */
	public void activateHoverHelp(final Table table) {
		table.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseHover(MouseEvent e) {
				TableItem item = table.getItem(new Point(e.x, e.y));
				// && binds tighter than ||, so this returns when the pointer is over no row, or
				// when the tip already shows for this row; repeated hover events then leave it in
				// place.
				if (item == null || item == _tipItem && isTipVisible())
					return;
				Object data = item.getData();
				// A row with no informer, or whose informer has nothing to tell, hides any tip
				// still showing for another row.
				if (!(data instanceof ITipInformer) || !((ITipInformer) data).hasTipInformation()) {
					hideTip();
					return;
				}
				// The point goes to display coordinates because the tip is a separate shell placed
				// in screen coordinates.
				showTip(table, item, (ITipInformer) data, table.toDisplay(e.x, e.y));
			}

			public void mouseExit(MouseEvent e) {
				hideTip();
			}
		});
		table.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				// getItem returns null between rows, which differs from _tipItem, so leaving the
				// row hides the tip; moves within the row keep it.
				if (isTipVisible() && table.getItem(new Point(e.x, e.y)) != _tipItem)
					hideTip();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				hideTip();
			}
		});
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				hideTip();
			}
		});
		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (_tipShell != null && !_tipShell.isDisposed())
					_tipShell.dispose();
				// Clearing the fields lets a later showTip build a new shell.
				_tipShell = null;
				_tipItem = null;
			}
		});
	}

	private boolean isTipVisible() {
		return _tipShell != null && !_tipShell.isDisposed() && _tipShell.isVisible();
	}

	private void hideTip() {
		if (_tipShell != null && !_tipShell.isDisposed())
			_tipShell.setVisible(false);
		// Clearing _tipItem lets the next hover over the same row show the tip again.
		_tipItem = null;
	}

	private void showTip(Table table, TableItem item, ITipInformer informer, Point location) {
		if (_tipShell == null || _tipShell.isDisposed())
			createTipShell(table.getShell());

		Image image = informer.getTipImage();
		_tipImage.setImage(image);
		((GridData) _tipImage.getLayoutData()).exclude = image == null;
		_tipImage.setVisible(image != null);
		String text = informer.getTipInformation();
		_tipText.setText(text == null ? "" : text);
		// layout(true) makes the labels recompute their sizes, so computeSize measures the new
		// text and image.
		_tipShell.layout(true);

		Point size = _tipShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Below the pointer, kept on the screen of the table.
		Rectangle screen = table.getDisplay().getClientArea();
		// With a screen 1920 wide, a tip 300 wide and the pointer at x=1800, x is min(1800, 1620),
		// which gives 1620.
		int x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - size.x));
		int y = location.y + 16;
		// With a screen 1080 high, a tip 120 high and the pointer at y=1000, y=1016 would end at
		// 1136, so the tip moves above to 1000-120-4=876.
		if (y + size.y > screen.y + screen.height)
			y = Math.max(screen.y, location.y - size.y - 4);
		_tipShell.setBounds(x, y, size.x, size.y);
		// Set before showing, so the hover guard sees this row as the shown one.
		_tipItem = item;
		_tipShell.setVisible(true);
	}

	private void createTipShell(Shell parent) {
		Display display = parent.getDisplay();
		_tipShell = new Shell(parent, SWT.ON_TOP | SWT.TOOL);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		_tipShell.setLayout(layout);
		_tipShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

		_tipImage = new Label(_tipShell, SWT.NONE);
		_tipImage.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		_tipImage.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		_tipImage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		_tipText = new Label(_tipShell, SWT.NONE);
		_tipText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		_tipText.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		_tipText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}
}
