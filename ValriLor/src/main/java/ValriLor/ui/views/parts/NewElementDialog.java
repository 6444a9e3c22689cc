/*
 * Runs a modal dialog in which the user names a new Acme element and picks its types, then builds
 * that element when OK is pressed. The constructor sorts the offered types. createDialogArea lays
 * out a name field and a type table filled from that sorted set, and createButtonBar disables OK
 * until a name is typed. okPressed reads the name and the selected rows, constructNewElement
 * creates an instance of the class given to the constructor and attaches the types, and the caller
 * fetches the result with getNewElement once the dialog has closed.
 */
package ValriLor.ui.views.parts;

import ValriLor.util.Helper;
import ValriLor.util.Listeners;
import ValriLor.util.Utils;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeGroup;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/** Defines a modal dialog for constructing elements. */
public class NewElementDialog extends Dialog
{
  /**
   * Result built in okPressed; it stays null until OK is pressed, so getNewElement returns null
   * after Cancel.
   */
  AcmeElement _element;
  Table _addTypeList;
  Text _name;
  Composite _parent;
  /**
   * Types offered in the table, kept in the order set by the comparator given in the constructor.
   */
  SortedSet _types;
  /**
   * Element class to create; it also decides whether the table rows carry check boxes and whether
   * unchecked selections are instantiated.
   */
  Class _clazz;
  
  public NewElementDialog(Shell shell, AcmeEnumeration types, Class clazz)
  {
    super(shell);
    if (types != null)
    {
      // A TreeSet keeps its entries ordered by the comparator and stores only one of any entries
      // the comparator judges equal, so each such type appears once in the table.
      _types = new TreeSet(new Utils.AcmeElementNameComparator());
      _types.addAll(Helper.convertAcmeEnumerationToList(types.castToAcmeSetVector().enumerate()));
    }
    _clazz = clazz;
  }
  
  protected Control createDialogArea(Composite parent)
  {
    _parent = (Composite)super.createDialogArea(parent);
    Composite top = new Composite(_parent, SWT.NONE);
    GridLayout gl = new GridLayout(2, false);
    top.setLayout(gl);
    
    Label l = new Label(top, SWT.NONE);
    l.setText("Name: ");
    _name = new Text(top, SWT.SINGLE | SWT.BORDER);
    GridData gd1 = new GridData();
    gd1.horizontalAlignment = GridData.FILL;
    _name.setLayoutData(gd1);
    _name.addVerifyListener(Listeners.VERIFY_ACMEID);
    _name.addModifyListener(new ModifyListener()
      {
        public void modifyText(ModifyEvent evt)
        {
          // If the user hasn't specified a name for the element, then they cannot
          // press the OK button
          getButton(IDialogConstants.OK_ID).setEnabled(_name.getText().length() > 0);
        }
      });

    Label l2 = new Label(top, SWT.NONE);
    l2.setText("Select types:");
    GridData gd3 = new GridData();
    gd3.horizontalSpan = 4;  // span all columns
    l2.setLayoutData(gd3);
    int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
    // Only a system gets a plain table; every other element class gets a check box on each row.
    style |= getCheck();
    _addTypeList = new Table(top, style);
    _addTypeList.setSize(300,100);
    _addTypeList.addMouseListener(new MouseListener()
    {
      public void mouseDown(MouseEvent evt)
      {
        ;
      }
      
      public void mouseDoubleClick(MouseEvent evt)
      {
        ;
      }
      
      // okPressed reads only the table selection, and checking a box does not by itself select the
      // row, so a checked row under the pointer is selected here; on a multi-selection table,
      // select adds the row to the current selection.
      public void mouseUp(MouseEvent evt)
      {
        if (evt.widget == _addTypeList)
        {
          TableItem item = _addTypeList.getItem(new Point(evt.x, evt.y));
          if (
              (item != null) &&
              item.getChecked()
             )
            _addTypeList.select(_addTypeList.indexOf(item));
        }
      }
    });
    // A single column with weight 100 lets the TableLayout stretch it to the table's full width.
    new TableColumn(_addTypeList, SWT.LEFT, 0);
    TableLayout tl = new TableLayout();
    tl.addColumnData(new ColumnWeightData(100));
    _addTypeList.setLayout(tl);
    GridData gd2 = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
    gd2.horizontalAlignment = GridData.FILL;
    gd2.horizontalSpan = 4;
    gd2.verticalAlignment = GridData.FILL;
    _addTypeList.setLayoutData(gd2);
    fillTypeList();
    return _parent;
  }
  
  private int getCheck()
  {
    return (_clazz == AcmeSystem.class) ? 0 : SWT.CHECK;
  }
  
  private void fillTypeList()
  {
    Iterator i = _types.iterator();
    while (i.hasNext())
    {
      AcmeElementType type = (AcmeElementType)i.next();
      TableItem item = new TableItem(_addTypeList, SWT.NONE);
      item.setText(type.getTypeName());
      // The type object is stored on its row so that constructNewElement can get it back from the
      // selected TableItem.
      item.setData(type);
    }
  }
  
  protected void okPressed()
  {
    // The widgets are read before super.okPressed, which closes the dialog and disposes them.
    String name = _name.getText();
    Object[] selections = _addTypeList.getSelection();
    _element = constructNewElement(name, selections);
    super.okPressed();
  }
  
  /** Return the new element that the user dialed up in this dialog. */
  public AcmeElement getNewElement()
  {
    return _element;
  }
  
  // Build a new element based on the "name" and "selections" parameters.
  // Every selected type is declared on the element; checked types (and all
  // types of a system) are also instantiated.
  private AcmeElement constructNewElement(String name, Object[] selections)
  {
    AcmeElement element = null;
    if (_clazz == AcmeSystem.class)
      element = new AcmeSystem(name);
    else if (_clazz == AcmeComponent.class)
      element = new AcmeComponent(name);
    else if (_clazz == AcmeConnector.class)
      element = new AcmeConnector(name);
    else if (_clazz == AcmeRole.class)
      element = new AcmeRole(name);
    else if (_clazz == AcmePort.class)
      element = new AcmePort(name);
    else if (_clazz == AcmeGroup.class)
      element = new AcmeGroup(name);
    // Add all the declared types
    for (int i = 0; i < selections.length; i++)
    {
      TableItem item = (TableItem)selections[i];
      AcmeElementType type = (AcmeElementType)item.getData();
      element.addDeclaredType(type);
      // For non-system elements, a row that is selected but unchecked is only declared. For
      // example, a component with row A checked and row B merely selected gets A declared and
      // instantiated, and B only declared.
      if (!item.getChecked())
      {
        // System tables have no check boxes, so their types are always instantiated
        if (_clazz == AcmeSystem.class)
          element.addInstantiatedType(type);
      }
      else
        element.addInstantiatedType(type);
      // Runs once for each selected type, right after that type has been added.
      element.instantiateElements();
    }
    return element;
  }
  
  protected Control createButtonBar(Composite parent)
  {
    Control c = super.createButtonBar(parent);
    // createButtonBar runs after createDialogArea, so the OK button exists only from here on; it
    // starts disabled because the name field starts empty, and the modify listener enables it once
    // text is typed.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
    return c;
  }
}
