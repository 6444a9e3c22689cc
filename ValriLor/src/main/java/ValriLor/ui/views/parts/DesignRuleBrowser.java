package ValriLor.ui.views.parts;

import ValriLor.ui.editors.text.AcmeSourceViewerConfiguration;
import ValriLor.ui.editors.text.TextRegionManager;

import peltaZa.AcmeObject;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.core.io.Region;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.Scope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Text viewer for one Armani design rule. It shows the rule's text, coloured like the Acme text
 * editor, and knows which part of the rule each stretch of text was written from (its regions) as
 * long as the text is not edited. Moving the caret announces the rule object under it to the
 * selection listeners; double-clicking the name of a design analysis that the rule calls shows
 * that analysis (and announces it), and "Back" returns to what was shown before.
 */
public class DesignRuleBrowser {

    private Composite _composite;

    private Button _backButton;

    private SourceViewer _viewer;

    /**
     * Shared with the viewer; show replaces its whole content.
     */
    private IDocument _document = new Document();

    /**
     * What was shown, the rule first and the object shown now last.
     */
    private List _history = new ArrayList();

    /**
     * Regions of the text shown, null if it has none.
     */
    private TextRegionManager _regions;

    /**
     * False once the text has been edited: its regions no longer match it.
     */
    private boolean _validRegions = false;

    /**
     * The object last announced to the listeners.
     */
    private AcmeObject _selected;

    private ListenerList _listeners = new ListenerList();

    public DesignRuleBrowser(Composite parent) {
        _composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        _composite.setLayout(layout);

        _backButton = new Button(_composite, SWT.PUSH);
        _backButton.setText("Back");
        _backButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        // Stays disabled until the history holds more than the rule.
        _backButton.setEnabled(false);
        _backButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                back();
            }
        });

        _viewer = new SourceViewer(_composite, null, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.WRAP);
        _viewer.configure(new AcmeSourceViewerConfiguration());
        _viewer.setDocument(_document);
        _viewer.getTextWidget().setFont(JFaceResources.getTextFont());
        _viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

        StyledText text = _viewer.getTextWidget();
        // Caret reads happen on mouse up, after the click has already moved the caret.
        text.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                announceObjectAtCaret();
            }

            public void mouseDoubleClick(MouseEvent e) {
                followAnalysisAtCaret();
            }
        });
        // Key release, not key press, so the caret has already moved when its position is read.
        text.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                announceObjectAtCaret();
            }
        });
    }

    public void setLayoutData(GridData data) {
        _composite.setLayoutData(data);
    }

    public StyledText getTextWidget() {
        return _viewer.getTextWidget();
    }

    /**
     * The text as it stands, edits included.
     */
    public String getText() {
        return _document.get();
    }

    public void setEditable(boolean editable) {
        _viewer.setEditable(editable);
    }

    /**
     * Shows the rule and announces it; null empties the browser.
     */
    public void navigateTo(DesignRule rule) {
        navigateTo(rule, true);
    }

    /**
     * Shows the rule, which starts a new history. With navigate set the caret goes to the rule's
     * start and the rule is announced to the listeners; without it the caret stays where it was
     * (a rule just parsed from the text keeps the user's place).
     */
    public void navigateTo(DesignRule rule, boolean navigate) {
        // Read before show replaces the text.
        int caret = _viewer.getSelectedRange().x;
        _history.clear();
        // A null rule leaves the history empty, so Back stays disabled.
        if (rule != null)
            _history.add(rule);
        show(rule);
        if (navigate) {
            _viewer.setSelectedRange(0, 0);
            announce(rule);
        } else {
            // Clamped to the new text, e.g. caret 120 in text of length 80 gives offset 80.
            _viewer.setSelectedRange(Math.min(caret, _document.getLength()), 0);
        }
    }

    /**
     * Selects the text written from the object (an error's source), going back to the rule if
     * an analysis is shown. Nothing happens while the text is edited or if the object is not in
     * the text.
     */
    public void setErrorHighlight(AcmeObject source) {
        // _validRegions is true only while _regions is non-null, so _regions can be used below.
        if (source == null || !_validRegions)
            return;
        Region region = _regions.getRegion(source);
        if ((region == null || !region.isValid()) && _history.size() > 1) {
            AcmeObject rule = (AcmeObject) _history.get(0);
            _history.clear();
            _history.add(rule);
            show(rule);
            announce(rule);
            // Export of the rule may have failed, leaving no regions.
            region = _regions == null ? null : _regions.getRegion(source);
        }
        if (region == null || !region.isValid())
            return;
        // Region ends are inclusive.
        int length = region.getEndIndex() - region.getBeginIndex() + 1;
        _viewer.setSelectedRange(region.getBeginIndex(), length);
        _viewer.revealRange(region.getBeginIndex(), length);
    }

    /**
     * Says whether the text still matches the regions of what was shown. Edits make them
     * invalid; the regions come back only with the next navigateTo.
     */
    public void setValidRegions(boolean valid) {
        // Valid cannot be forced on when the text has no regions.
        _validRegions = valid && _regions != null;
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        _listeners.add(listener);
    }

    /**
     * Puts the object's Armani text, with its regions, into the viewer.
     */
    private void show(AcmeObject obj) {
        String text = "";
        _regions = null;
        if (obj != null) {
            AcmeOutputStream s = new AcmeOutputStream();
            try {
                obj.exportArmani(s);
                text = s.toString();
                // Regions exist only when the export succeeded. The toString text used on failure
                // has none, so caret announcement and analysis following are off.
                _regions = new TextRegionManager(s.getRegionManager());
            } catch (IOException e) {
                text = obj.toString();
            } catch (AcmeException e) {
                text = obj.toString();
            }
        }
        _document.set(text);
        _validRegions = _regions != null;
        // Reset so that the next caret move announces even the same object again.
        _selected = null;
        _backButton.setEnabled(_history.size() > 1);
    }

    private void back() {
        // The rule, the first entry, is never removed.
        if (_history.size() < 2)
            return;
        _history.remove(_history.size() - 1);
        AcmeObject previous = (AcmeObject) _history.get(_history.size() - 1);
        show(previous);
        announce(previous);
    }

    private void announceObjectAtCaret() {
        if (!_validRegions)
            return;
        AcmeObject o = _regions.getAcmeObjectAtPos(_viewer.getSelectedRange().x);
        // Skips announcements of the object already announced.
        if (o != null && o != _selected)
            announce(o);
    }

    /**
     * If the word at the caret names a design analysis seen from the object shown, shows that
     * analysis. Only unedited text is followed, so no edits are lost.
     */
    private void followAnalysisAtCaret() {
        if (!_validRegions || _history.isEmpty())
            return;
        // The last history entry is the object shown now.
        Object shown = _history.get(_history.size() - 1);
        Scope scope = null;
        if (shown instanceof DesignRule)
            scope = ((DesignRule) shown).getDesignRuleScope();
        else if (shown instanceof DesignAnalysis)
            scope = (DesignAnalysis) shown;
        String word = wordAt(_viewer.getSelectedRange().x);
        // Objects other than a rule or an analysis have no scope to look names up in.
        if (scope == null || word.length() == 0)
            return;
        DesignAnalysis analysis = DesignAnalysis.lookupAnalysis(scope, word);
        // Double-clicking the shown analysis's own name does nothing.
        if (analysis == null || analysis == shown)
            return;
        _history.add(analysis);
        // The focus moves to "Back" first, so replacing the text does not count as an edit of
        // the rule.
        _backButton.setEnabled(true);
        _backButton.setFocus();
        show(analysis);
        _viewer.setSelectedRange(0, 0);
        announce(analysis);
    }

    /**
     * The identifier (letters, digits, '_' and '-') around the offset.
     */
    private String wordAt(int offset) {
        String text = _document.get();
        // Offset clamped to the text, e.g. in "foo-bar baz" offset 5 gives "foo-bar".
        int begin = Math.min(offset, text.length());
        int end = begin;
        while (begin > 0 && isWordPart(text.charAt(begin - 1)))
            begin--;
        while (end < text.length() && isWordPart(text.charAt(end)))
            end++;
        return text.substring(begin, end);
    }

    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-';
    }

    private void announce(AcmeObject o) {
        // Null only clears _selected; no event is sent.
        _selected = o;
        if (o == null)
            return;
        SelectionChangedEvent event = new SelectionChangedEvent(_viewer, new StructuredSelection(o));
        // Listeners are notified from the returned array, so they can add or remove listeners
        // during the loop.
        Object[] listeners = _listeners.getListeners();
        for (int i = 0; i < listeners.length; i++)
            ((ISelectionChangedListener) listeners[i]).selectionChanged(event);
    }
}
