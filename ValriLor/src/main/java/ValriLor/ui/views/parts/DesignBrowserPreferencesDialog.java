/*
 * Shows check boxes for the design browser's display options, loads them from the plugin's dialog
 * settings when the area is built and writes them back only when OK is pressed, so Cancel leaves
 * the stored settings unchanged. Several options are stored under hide keys and shown inverted, so
 * createDialogArea and okPressed must use the same key and the same inversion for each box.
 */
package ValriLor.ui.views.parts;

import ValriLor.ValriLorPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class DesignBrowserPreferencesDialog extends Dialog {

  /**
   * Kept so okPressed can read the check boxes, which exist only after createDialogArea has run.
   */
  private Composite  _parent                 = null;
  private Button     _showInstancesOnly      = null;
  private Button     _showComponents         = null;
  private Button     _showProperties         = null;
  private Button     _showPorts              = null;
  private Button     _showHiddenProperties   = null;
  private Button     _showConnectors         = null;
    private Button     _showRepresentations         = null;
    private Button     _showRoles         = null;

  public DesignBrowserPreferencesDialog (Shell parentShell) {
    super (parentShell);
  }

  protected Control createDialogArea (Composite parent) {
    _parent = (Composite)super.createDialogArea (parent);

    // A key never stored reads as false, so options kept under hide keys start checked and those
    // kept under show keys start unchecked.
    IDialogSettings settings = ValriLorPlugin.getDefault().getDialogSettings ();

    RowLayout rl = new RowLayout (SWT.VERTICAL);
    _parent.setLayout (rl);
    
    _showInstancesOnly = new Button (_parent, SWT.CHECK);
    _showInstancesOnly.setText ("Show instances only");
    _showInstancesOnly.setSelection (settings.getBoolean ("DesignBrowser.showInstancesOnly"));
    
    // The group's two equal columns fill row by row in creation order: components and properties,
    // ports and hidden properties, connectors and representations, then roles alone.
    Group displayPropertiesGroup = new Group (_parent, SWT.BORDER);
    displayPropertiesGroup.setText ("Display Properties");
    GridLayout dpLayout = new GridLayout (2, true);
    displayPropertiesGroup.setLayout (dpLayout);
    
    _showComponents = new Button (displayPropertiesGroup, SWT.CHECK);
    _showComponents.setText ("Show components");
    _showComponents.setSelection (!settings.getBoolean ("DesignBrowser.hideComponents"));
    _showProperties = new Button (displayPropertiesGroup, SWT.CHECK);
    _showProperties.setText ("Show properties");
    _showProperties.setSelection (settings.getBoolean ("DesignBrowser.showProperties"));
    _showPorts = new Button (displayPropertiesGroup, SWT.CHECK);
    _showPorts.setText ("Show ports");
    _showPorts.setSelection (!settings.getBoolean ("DesignBrowser.hidePorts"));
    // These indents shift single boxes within their cells: ports by 10 pixels, hidden properties
    // and roles by 20.
    GridData spgd = new GridData ();
    spgd.horizontalIndent = 10;
    _showPorts.setLayoutData(spgd);
    _showHiddenProperties = new Button (displayPropertiesGroup, SWT.CHECK);
    _showHiddenProperties.setText ("Show hidden properties");
    _showHiddenProperties.setSelection (settings.getBoolean ("DesignBrowser.showHiddenProperties"));
    GridData shpgd = new GridData ();
    shpgd.horizontalIndent = 20;
    _showHiddenProperties.setLayoutData(shpgd);
    _showConnectors = new Button (displayPropertiesGroup, SWT.CHECK);
    _showConnectors.setText ("Show connectors");
   _showConnectors.setSelection (!settings.getBoolean ("DesignBrowser.hideConnectors"));
   
   // Showing/hiding of representations and roles
   _showRepresentations = new Button (displayPropertiesGroup, SWT.CHECK);
   _showRepresentations.setText ("Show representations");
   _showRepresentations.setSelection (!settings.getBoolean ("DesignBrowser.hideRepresentations"));
   _showRoles = new Button (displayPropertiesGroup, SWT.CHECK);
   _showRoles.setText ("Show roles");
   _showRoles.setSelection (!settings.getBoolean ("DesignBrowser.hideRoles"));
   GridData srpd = new GridData ();
   srpd.horizontalIndent = 20;
   _showRoles.setLayoutData(srpd);
    return _parent;
  }

  /**
   * Each box is saved under the key it was loaded from, with a hide key storing the negated
   * selection; e.g. unchecking Show ports stores DesignBrowser.hidePorts as true, which the next
   * opening reads back as an unchecked box.
   */
  protected void okPressed () {
    IDialogSettings settings = ValriLorPlugin.getDefault().getDialogSettings ();
    settings.put ("DesignBrowser.showInstancesOnly", _showInstancesOnly.getSelection ());
    settings.put ("DesignBrowser.hideComponents", !_showComponents.getSelection ());
    settings.put ("DesignBrowser.showProperties", _showProperties.getSelection ());
    settings.put ("DesignBrowser.hidePorts", !_showPorts.getSelection ());
    settings.put ("DesignBrowser.showHiddenProperties", _showHiddenProperties.getSelection ());
    settings.put ("DesignBrowser.hideConnectors", !_showConnectors.getSelection ());
    settings.put ("DesignBrowser.hideRepresentations", !_showRepresentations.getSelection ());
    settings.put ("DesignBrowser.hideRoles", !_showRoles.getSelection ());
    super.okPressed ();
  }
}
