package ValriLor.ui.editors;

import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.util.ASEditorInput;
import ValriLor.util.ValriLorChangeManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.elements.AcmeFamily;
import peltaZa.properties.AcmePropertyType;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The "Analysis" page of a family: a read-only list of the family's design analyses (name,
 * parameters, result type) and, below it, the Armani text of the selected analysis.
 */
public class DesignAnalysisEditor extends EditorPart {

    /**
     * Column i takes COLUMN_TITLES[i] and COLUMN_WIDTHS[i], so both arrays must stay the same
     * length. The three columns start 650 pixels wide in total.
     */
    private static final String[] COLUMN_TITLES = { "Analysis", "Parameters", "Result type" };
    private static final int[] COLUMN_WIDTHS = { 200, 300, 150 };

    private AcmeFamily _acmeFamily = null;
    private ASResourceProvider _resourceProv = null;
    private Table _table = null;
    private Text _armaniText = null;

    /**
     * The input must be the family's ASEditorInput.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // This check runs before any field is set. The element must also be an AcmeFamily, or the
        // cast below throws.
        if (!(input instanceof ASEditorInput)) {
            throw new PartInitException("DesignAnalysisEditor needs the family's ASEditorInput, not " + input);
        }
        setSite(site);
        setInput(input);
        _resourceProv = ((ASEditorInput)input).getResourceProvider();
        _acmeFamily = (AcmeFamily)((ASEditorInput)input).getElement();
        setPartName(_acmeFamily.getName() + " Analyses");
    }

    public void createPartControl(Composite parent) {
        SashForm sash = new SashForm(parent, SWT.VERTICAL);
        // SWT.SINGLE keeps the selection to at most one row, which is why only the first selected
        // item is ever shown.
        _table = new Table(sash, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        _table.setHeaderVisible(true);
        _table.setLinesVisible(true);
        for (int i = 0; i < COLUMN_TITLES.length; i++) {
            TableColumn column = new TableColumn(_table, SWT.LEFT);
            column.setText(COLUMN_TITLES[i]);
            column.setWidth(COLUMN_WIDTHS[i]);
        }
        _armaniText = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        _table.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showSelectedAnalysis();
            }
        });
        // setWeights takes one weight per sash child in creation order, so it runs after both
        // children exist. The table gets two thirds of the height and the text one third.
        sash.setWeights(new int[] { 2, 1 });
        // The table is filled last because filling also writes the text pane, which must exist by
        // then.
        fillTable();
    }

    /**
     * One row per analysis of the family, in declaration order; the row keeps its analysis.
     */
    private void fillTable() {
        // The table is cleared first so that a second fill does not append duplicate rows.
        _table.removeAll();
        AcmeEnumeration analyses = _acmeFamily.getDesignAnalyses();
        while (analyses.moreItems()) {
            DesignAnalysis analysis = (DesignAnalysis)analyses.getNextItem();
            StringBuffer params = new StringBuffer();
            // Parameters are joined with ", " and have no leading separator. An analysis without
            // parameters gets an empty cell.
            for (int i = 0; i < analysis.getNumParameters(); i++) {
                if (i > 0)
                    params.append(", ");
                params.append(analysis.getParameter(i).toString());
            }
            String result = (analysis.getResultType() == null) ? "" : AcmePropertyType.typeRef(analysis.getResultType());
            String name = analysis.isExternal() ? analysis.getName() + " (external)" : analysis.getName();
            TableItem item = new TableItem(_table, SWT.NONE);
            item.setText(new String[] { name, params.toString(), result });
            item.setData(analysis);
        }
        // Selecting in code sends no selection event, so the text pane is updated by the explicit
        // call below.
        if (_table.getItemCount() > 0) {
            _table.setSelection(0);
        }
        showSelectedAnalysis();
    }

    private void showSelectedAnalysis() {
        TableItem[] selection = _table.getSelection();
        if (selection.length == 0) {
            _armaniText.setText(_table.getItemCount() == 0 ? "The family " + _acmeFamily.getName() + " declares no design analyses." : "");
        } else {
            // DesignAnalysis.toString() is its Armani export.
            _armaniText.setText(selection[0].getData().toString());
        }
    }

    public void setFocus() {
        if (_table != null && !_table.isDisposed())
            _table.setFocus();
    }

    /**
     * The page shows the design's shared command stack, so undo and redo act on the design.
     */
    public Object getAdapter(Class adapter) {
        // This relies on init having set the resource provider.
        if (adapter == CommandStack.class)
            return ValriLorChangeManager.globalChangeManager.getCommandStack(_resourceProv.getAcmeDesign());
        return super.getAdapter(adapter);
    }

    /**
     * The page edits nothing, so it is never dirty; the design is saved by the multi-page editor.
     */
    public boolean isDirty() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Nothing to save on a read-only page; the multi-page editor saves the design file.
     */
    public void doSave(IProgressMonitor monitor) {
        // A null monitor is accepted.
        if (monitor != null)
            monitor.done();
    }

    /**
     * Save As is not allowed here (see {@link #isSaveAsAllowed()}).
     */
    public void doSaveAs() {
        throw new UnsupportedOperationException("The analysis page cannot be saved on its own");
    }
}
