package ValriLor.wizards;

import ValriLor.core.ASModel;
import ValriLor.core.resource.ASFamily;
import ValriLor.core.resource.ASPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Wizard page for importing and assigning families to a system.
 *
 */
public class AssignFamilyWizardPage extends ValriLorNewWizardPage
{
	/**
	 * Initial selection items when this page is invoked.
	 */
	public ISelection _selection;

	/**
	 * Description text showed at the top of this wizard page.
	 */
	protected String _description = "";

	/**
	 * Tree of available families to import.
	 */
	protected Tree _availableFamilies;

	/**
	 * "Browse..." button.
	 */
	protected Button _browseButton;

	/**
	 * "Refresh" button
	 */
	protected Button _refreshButton;

	/**
	 * Stores the selection of types of {@link #_availableFamilies}.
	 */
	public ASPath[] _familiesToImport;

	/**
	 * Names of the selected families, in selection order.
	 */
	public List _familyNames;

	/**
	 * Constructor.
	 * 
	 * @param selection The initial selection items when this page is invoked.
	 */
	public AssignFamilyWizardPage(ISelection selection)
	{
		// updateDescription runs before setDescription so a subclass override can supply the text
		// shown.
		super(selection);

		// create a default description
		updateDescription();

		_selection = selection;

		setDescription(_description);
	}

	/**
	 * Create the content of this page. The content is in following structure:
	 * <ul>
	 * <li>a <code>2-column</code> grid layout</li>
	 * <li>the tree of available families</li>
	 * <li>a composite holding the <code>Browse...</code> and <code>Refresh</code> buttons</li>
	 * </ul>
	 */
	public void createControl(Composite parent)
	{
		// 
		// Create the parent composite
		// 
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		// 
		// Create available family tree
		// 
		_availableFamilies = new Tree(container, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		_availableFamilies.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent evt)
			{
				Object objectSelected = evt.item;

				if(objectSelected instanceof TreeItem)
				{
					TreeItem[] families = _availableFamilies.getSelection();
					// Make sure the list is emptied before filling it.
					_familiesToImport = new ASPath[families.length];
					_familyNames = new ArrayList();

					// An item whose data is neither a List nor an ASFamily leaves a null slot in
					// _familiesToImport and adds no name, so the two can differ in length and
					// index.
					for( int i=0; i<families.length; i++){
						if(families[i].getData() instanceof List) {
							// A name item holds the whole List of families under that name; only
							// the first entry's path is taken, so selecting a grouped name imports
							// that one family.
							_familiesToImport[i] = ((ASFamily) ((List)families[i].getData()).get(0)).getASPath();
							_familyNames.add(families[i].getText());
						}
						else if(families[i].getData() instanceof ASFamily) {
							_familiesToImport[i] = ((ASFamily)families[i].getData()).getASPath();
							// A version child is reported under its parent's name, so two versions
							// of one name give duplicate entries in _familyNames.
							_familyNames.add(families[i].getParentItem().getText());
						}

					}
				}
			}
			public void widgetDefaultSelected(SelectionEvent evt)
			{
			}
		});

		GridData gridData = new GridData();
		// FILL_HORIZONTAL is a style constant, not a column count, and is used here as the span
		// value.
		gridData.horizontalSpan = GridData.FILL_HORIZONTAL;
		gridData.grabExcessHorizontalSpace = true;
		_availableFamilies.setLayoutData(gridData);

		Composite buttons = new Composite(container, SWT.NULL);
		buttons.setLayout(new FillLayout(SWT.HORIZONTAL));

		// 
		// Create Browse... button
		// 
		_browseButton = new Button(buttons, SWT.PUSH);
		_browseButton.setText("Browse...");
		_browseButton.setEnabled(false); // disable it

		_refreshButton = new Button(buttons, SWT.PUSH);
		_refreshButton.setText("Refresh");
		_refreshButton.setToolTipText("Refresh the list of available families");
		_refreshButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (e.getSource().equals(_refreshButton))
				{
					// refresh the available families
					refreshFamilies();
				}
			}
		});

		// 
		// Fill in the available family tree
		// 
		fillFamilies();

		// set the control
		setControl(container);
	}

	/**
	 * Refresh the available family tree if the family registry needs a refresh.
	 * 
	 * @see #_availableFamilies
	 */
	public void refreshFamilies()
	{
		// The tree is rebuilt only when the registry reports a refresh is needed; otherwise
		// pressing Refresh does nothing.
		if (ASModel.familyRegistry().isRefreshNeeded())
		{
			// refresh family registry
			ASModel.familyRegistry().lazyRefresh();

			// re-populate the family tree
			fillFamilies();
		}
	}

	/**
	 * Method to update this page description. This is used when this page would show other generated description.
	 */
	protected void updateDescription()
	{
		_description = "Import and assign families to system";
	}

	/**
	 * Fill up the available family tree with the families from the family registry, grouped by name.
	 * A name with more than one family gets one child item per version.
	 */
	private void fillFamilies()
	{
		// Clearing first keeps a refill from adding duplicate items after a refresh; any previous
		// selection is lost, but _familiesToImport is not reset here.
		_availableFamilies.removeAll();

		// The map is sorted, so names appear in key order; each value is expected to be a List of
		// ASFamily.
		SortedMap families = ASModel.familyRegistry().getByName();
		Iterator nameIterator = families.keySet().iterator();
		while (nameIterator.hasNext())
		{
			Object key = nameIterator.next();
			String name = (String) key;
			List paths = (List) families.get(name);

			TreeItem nameItem = new TreeItem(_availableFamilies, 0);
			nameItem.setText(name);
			nameItem.setData(paths);

			// A name with exactly one family gets no child items; selecting it imports that single
			// family through the List branch.
			if (paths.size() > 1)
			{
				Iterator pathIterator = paths.iterator();
				while (pathIterator.hasNext())
				{
					Object fam = pathIterator.next();
					if (fam instanceof ASFamily)
					{
						ASFamily path = (ASFamily) fam;
						TreeItem pathItem = new TreeItem(nameItem, 0);
						// The label tells a global-level path apart from any other level, which is
						// shown as a local version.
						if (path.getASPath().getPathLevel() == ASPath.GLOBAL_LEVEL)
						{
							pathItem.setText(new StringBuffer("Built In Version (").append(path.getASPath().getPathStr()).append(")").toString());
						}
						else
						{
							pathItem.setText(new StringBuffer("Local Version (").append(path.getASPath().getPathStr()).append(")").toString());
						}
						pathItem.setData(path);
					}
				}
			}
		}
	}
}
