/*
 * Shows the design rules of the selected Acme element in a three-column table: an inherited mark,
 * an evaluation status icon and the rule text. Users can add, edit, delete and re-evaluate rules
 * from it. setInput stores the element in _selectedObject, and the content provider, label
 * provider and actions all read that field. The content provider wraps each rule in a
 * DesignRuleHolder whose evaluation scope is that element. The view listens to the design's
 * evaluation cache and redraws when a rule is evaluated. createControl must run before setInput or
 * any action, because it builds _viewer and the actions.
 */
package ValriLor.ui.views.parts;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.core.ASModel;
import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.DesignEvaluationCache;
import ValriLor.util.DesignRuleHolder;
import ValriLor.util.HoverHelp;
import ValriLor.util.ImageManager;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.properties.AcmeBoolean;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.BooleanType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchImages;

public class RuleList extends ElementViewPart implements PropertyChangeListener{
  /**
   * Inner (non-static) class so it can read the enclosing view's _selectedObject when it builds
   * holders.
   */
  class ViewContentProvider implements IStructuredContentProvider {
    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
    }

    public void dispose() {
    }

    /**
     * Builds one row per rule of the element, invariants first and then heuristics. Any input that
     * is not an AcmeElement, such as null, gives the shared empty array and so an empty table.
     */
    public Object[] getElements(Object parent) {
      Object[] rules = emptyRules;
      if(parent instanceof AcmeElement) {
        AcmeElement el = (AcmeElement) parent;
        // The enumerations are created once and their sizes fix the array length. For example, 2
        // invariants and 3 heuristics give 5 slots, and index runs from 0 to 4 across both loops.
        AcmeEnumeration invariants = el.getInvariants(true).castToAcmeSetVector().enumerate();
        AcmeEnumeration heuristics = el.getHeuristics(true).castToAcmeSetVector().enumerate();
        rules = new Object[invariants.getSize() + heuristics.getSize()];
        int index = 0;
        while(invariants.moreItems()) {
          DesignRuleHolder holder = new DesignRuleHolder();
          holder.setDesignRule((DesignRule) invariants.getNextItem());
          holder.setScope(holder.getDesignRule().getDesignRuleScope());
          // The evaluation scope is the viewed element, while the holder's scope is where the rule
          // is declared. The two differ for inherited rules.
          holder.setEvalScope((Scope) _selectedObject);
          rules[index++] = holder;
        }
        while (heuristics.moreItems()){
          DesignRuleHolder holder = new DesignRuleHolder();
          holder.setDesignRule((DesignRule) heuristics.getNextItem());
          holder.setScope(holder.getDesignRule().getDesignRuleScope());
          holder.setEvalScope((Scope) _selectedObject);
          rules[index++] = holder;
        }
        return rules;
      }
      return rules;
    }
  }
  /**
   * Static class, so it holds an explicit RuleList to reach _selectedObject and the element
   * evaluation switch.
   */
  static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
    final RuleList ruleList;

    ViewLabelProvider(RuleList ruleList) {
      this.ruleList = ruleList;
    }

    /**
     * Only the rule column has text; the icon columns get an empty string. A rule that evaluates
     * to FALSE shows its error message in place of its label, falling back to the label when the
     * message is null or empty.
     */
    public String getColumnText(Object obj, int index) {
      DesignRuleHolder rule = (DesignRuleHolder) obj;
      String retStr = "";
      switch(index) {
        case RULECOL:
          int satisfied = DesignEvaluationCache.TRUE;
          retStr = rule.getLabel();
          satisfied = rule.evaluate((peltaZa.designRules.Scope) ruleList._selectedObject);
          if(satisfied == DesignEvaluationCache.FALSE) {
            retStr = rule.getErrorMessage();
            if(retStr == null || retStr.equals(""))
              retStr = rule.getLabel();
          }
          break;
        default:
          break;
      }
      return retStr;
    }

    /**
     * INHERITCOL shows a mark only for inherited rules. EVALCOL prefers the holder's cached
     * evaluation image and evaluates only when there is none.
     */
    public Image getColumnImage(Object obj, int index) {
      Image icon = null;
      DesignRule rule = ((DesignRuleHolder) obj).getDesignRule();
      DesignRuleHolder holder = (DesignRuleHolder) obj;
      switch(index) {
        case INHERITCOL:
          if(holder.isInherited())
            icon = ImageManager.getIcon("ID_INHERITS");
          break;
        case EVALCOL:
          icon = holder.getEvaluationImage();
          // Turning evaluation off for the element overrides every row's status with the stopped
          // icon, even when a cached image exists.
          if(!ruleList.getElementEvaluation())
            return ImageManager.getIcon("ID_STOPPED_CONSTRAINT");
          if(icon == null) {
            int satisfied = DesignEvaluationCache.TRUE;
            satisfied = holder.evaluate((peltaZa.designRules.Scope) ruleList._selectedObject);
            // A failed rule shows an error icon if it is an invariant and a warning icon if it is
            // a heuristic or did not parse.
            if(satisfied == DesignEvaluationCache.FALSE && rule != null && rule.getIsInvariant())
              icon = ImageManager.getIcon("ID_ERROR");
            else if(satisfied == DesignEvaluationCache.FALSE)
              icon = ImageManager.getIcon("ID_WARNING");
            else if(satisfied == DesignEvaluationCache.ERROR)
              icon = ImageManager.getIcon("ID_TYPE_ERROR");
            else if(satisfied == DesignEvaluationCache.UNKNOWN)
              icon = ImageManager.getIcon("ID_CONSTRAINT_RUNNING");
            else if(satisfied == DesignEvaluationCache.TRUE)
              icon = ImageManager.getIcon("ID_OK");
          }
          break;
        default:
          break;
      }
      return icon;
    }

    public Image getImage(Object obj) {
      return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS");
    }
  }
  /**
   * Orders rows by comparing the text of their rules with String.compareTo. That comparison is
   * case sensitive, so "Z..." sorts before "a...".
   */
  static class NameSorter extends ViewerSorter {
    private final static int CAT_INV = 0;
    private final static int CAT_FAILED_INV = 1;
    private final static int CAT_HEUR = 2;
    private final static int CAT_FAILED_HEUR = 3;
    private final static int CAT_UNKNOWN = -1;

    final RuleList ruleList;

    NameSorter(RuleList ruleList) {
      this.ruleList = ruleList;
    }

    /**
     * Returns -1 for a holder with no rule, 0 for an invariant and 2 for a heuristic.
     */
    public int category(Object element) {
      DesignRuleHolder holder = (DesignRuleHolder) element;
      if(holder.getDesignRule() == null)
        return CAT_UNKNOWN;
      if(holder.getDesignRule().getIsInvariant())
        return CAT_INV;
      return CAT_HEUR;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
      DesignRuleHolder h1 = (DesignRuleHolder) e1;
      DesignRuleHolder holder = (DesignRuleHolder) e2;
      String r1 = h1.getRuleText();
      String r2 = holder.getRuleText();
      return r1.compareTo(r2);
    }
  }
  /**
   * Column indexes; PROPERTIES, the cell editor array and the column layout data all follow this
   * order.
   */
  private static final int RULECOL = 2;
  private static final int INHERITCOL = 0;
  private static final int EVALCOL = 1;
  private static final String[] PROPERTIES= {
    "inherit",
    "evaluate",
    "rule"
  };

  /**
   * Shared zero-length result, so getElements never returns null.
   */
  private static final Object[] emptyRules = new Object[0];
  TableViewer _viewer = null;
  AcmeObject _selectedObject = null;
  DesignRuleHolder _selectedRule = null;
  private IElementViewPage _parentView = null;

  //Menu Items
  private Action _addRuleAction;
  private Action _deleteRuleAction;
  private Action _forceEvaluationAction;
  private Action _doubleClickAction;
  private Action _enableEvaluationAction;
  private Action _evaluateForElementAction;

  private DesignEvaluationCache _evalCache;

  private static final String _evaluateForElementTextPrefix = "Enable all rules for ";

  /**
   * Starts empty so getContributions returns an empty array, not null, before createControl runs.
   */
  private IContributionItem[] _myContributions = new IContributionItem[0];

  public void dispose()
  {
    // Unregisters from the evaluation cache so it stops sending refresh events to a disposed view.
    if(_evalCache != null)
      _evalCache.removePropertyChangeListener("RuleList", this);
    super.dispose();
  }

  /**
   * The editor array is indexed by the column constants. Only the rule column uses the auto-apply
   * editor.
   */
  protected CellEditor[] getCellEditors(Table table) {
    CellEditor[] editors = new CellEditor[3];
    editors[INHERITCOL] = new TextCellEditor(table);
    editors[EVALCOL] = new TextCellEditor(table);
    editors[RULECOL] = new AutoApplyTextCellEditor(this, table);
    editors[RULECOL].getControl().addFocusListener(new FocusAdapter() {
      // Leaving the rule cell commits its text instead of dropping the edit.
      public void focusLost(FocusEvent e) {
        ((AutoApplyTextCellEditor) editors[RULECOL]).fireApplyEditorValue();
      }
    });
    return editors;
  }

  private void hookDoubleClickAction() {
    _viewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        _doubleClickAction.run();
      }
    });
  }

  private void makeActions() {
    // Starts a holder with no rule, scoped to the selected element. Because its old rule is null,
    // modifyRule only adds whatever rule the dialog returns.
    _addRuleAction = new Action() {
      public void run() {
        _selectedRule = new DesignRuleHolder();
        _selectedRule.setScope((AcmeElement) _selectedObject);
        _selectedRule.setDesignRule((DesignRule) null);
        modifyRule();
      }
    };
    _addRuleAction.setText("New Armani Rule...");
    _addRuleAction.setToolTipText("Creates a new Armani rule");
    _addRuleAction.setImageDescriptor(ImageManager.getImageDescriptor("ID_NEW_ARMANI_RULE"));

    _deleteRuleAction = new Action() {
      public void run() {
        deleteRule();
      }
    };
    _deleteRuleAction.setText("Delete Armani rule");
    _deleteRuleAction.setToolTipText("Deletes the selected Armani rules");
    _deleteRuleAction.setImageDescriptor(WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE_HOVER"));

    // Clears the cached result before evaluating, so the rule is recomputed instead of read back
    // from the cache. Rows without a rule are skipped.
    _forceEvaluationAction = new Action() {
      public void run() {
        _selectedRule = (DesignRuleHolder) ((IStructuredSelection) _viewer.getSelection()).getFirstElement();
        if(_selectedRule != null && _selectedRule.getDesignRule() != null) {
          _selectedRule.unevaluate((Scope) _selectedObject);
          _selectedRule.evaluate((Scope) _selectedObject);
          _viewer.refresh();
        }
      }
    };
    _forceEvaluationAction.setText("Evaluate Armani rule");
    _forceEvaluationAction.setToolTipText("Forces evaluation of the selected Armani rules (for debug only)");

    // _doubleClickAction is built in createControl before makeActions runs; otherwise these calls
    // would hit a null field.
    _doubleClickAction.setText("Edit/Browse...");
    _doubleClickAction.setToolTipText("Opens the design rule browser");

    _enableEvaluationAction = new Action() {
      public void run() {
        // Applies the check mark already toggled by the menu, then re-reads the mark from the holder
        // so both stay in step.
        _selectedRule.setEvaluation(isChecked());
        setChecked(_selectedRule.shouldEvaluate());
        _viewer.refresh();
      }

      // The menu entry is enabled only while the selected row is an inherited rule.
      public boolean isEnabled() {
        if(_selectedRule != null && _selectedRule.isInherited())
          return true;
        return false;
      }
    };

    _enableEvaluationAction.setText("Enable Evaluation of rule");
    _enableEvaluationAction.setToolTipText("Toggles enablement of rule evaluation (for non-inherited rules only)");

    // Flips the element-wide switch that getElementEvaluation reads. The refresh then redraws
    // every status icon, either as stopped or re-evaluated.
    _evaluateForElementAction = new Action() {
      public void run() {
        setElementEvaluation(!getElementEvaluation());
        setChecked(getElementEvaluation());
        _viewer.refresh();
      }
      
      // Disabled when nothing is selected or the selection is an element type.
      public boolean isEnabled() {
        if(_selectedObject != null && !(_selectedObject instanceof AcmeElementType))
          return true;
        return false;
      }
    };
    _evaluateForElementAction.setText(_evaluateForElementTextPrefix);
    _evaluateForElementAction.setToolTipText("Enable evaluation of rules for this element (all rules will be affected)");
  }
  
  /**
   * Evaluation counts as on unless the element carries a "vis-evaluate" property. Only its
   * presence is checked, not its value. Anything that is not an AcmeElement, including null,
   * reports on.
   */
  final boolean getElementEvaluation() {
    if(_selectedObject != null && _selectedObject instanceof AcmeElement) {{
      AcmeProperty evaluate = ((AcmeElement)_selectedObject).getProperty("vis-evaluate");
      if(evaluate != null)
        return false;
    }}
    return true;
  }
  
  /**
   * Enabling removes the property and disabling adds it with value false. When the element is
   * already in the requested state, nothing changes. A rejected property name is printed and
   * otherwise ignored.
   */
  final void setElementEvaluation(boolean evaluate) {
    if(_selectedObject != null && _selectedObject instanceof AcmeElement) {
      AcmeProperty evalProp = ((AcmeElement) _selectedObject).getProperty("vis-evaluate");
      if(evalProp != null && evaluate) 
        ((AcmeElement) _selectedObject).removeProperty("vis-evaluate");
      else if(evalProp == null && !evaluate) {
        evalProp = new AcmeProperty("vis-evaluate", new BooleanType("boolean"), new AcmeBoolean(false));
        try {
          ((AcmeElement) _selectedObject).addProperty(evalProp);
        } catch(AcmeIllegalNameException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void hookContextMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    // The menu is emptied before each showing, and fillContextMenu refills it with current labels
    // and check marks.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        fillContextMenu(manager);
      }
    });
    Menu menu = menuMgr.createContextMenu(_viewer.getControl());
    _viewer.getControl().setMenu(menu);
    // Registration under the id "RuleList" is skipped when no parent view has been set.
    if(_parentView != null) {
      _parentView.getSite().registerContextMenu("RuleList", menuMgr, _viewer);
    }
  }

  private void fillContextMenu(IMenuManager manager) {
    // The menu's rule actions work on the row selected now.
    _selectedRule = (DesignRuleHolder) ((IStructuredSelection) _viewer.getSelection()).getFirstElement();
    // Puts the element's name in the label and syncs the check mark with the element's
    // "vis-evaluate" state.
    if(_selectedObject != null) {
      _evaluateForElementAction.setText(_evaluateForElementTextPrefix + ((AcmeElement) _selectedObject).getName());
      _evaluateForElementAction.setChecked(getElementEvaluation());
    }
    if(_selectedRule != null)
      _enableEvaluationAction.setChecked(_selectedRule.shouldEvaluate());

    manager.add(_addRuleAction);
    manager.add(_deleteRuleAction);
    manager.add(new Separator("Evaluation"));
    manager.add(_enableEvaluationAction);
    manager.add(_evaluateForElementAction);
    manager.add(_forceEvaluationAction);
    manager.add(new Separator());
    manager.add(_doubleClickAction);
    manager.add(new Separator("Additions"));
  }

  /**
   * A rule declared on the viewed element opens the editable dialog through modifyRule. A rule
   * declared elsewhere, such as an inherited one, opens the same dialog read-only. With an empty
   * selection or a row with no rule, the thrown exception is caught and the double-click does
   * nothing.
   */
  public void handleDoubleClick() {
    ISelection selection = _viewer.getSelection();
    try {
      _selectedRule = (DesignRuleHolder) ((IStructuredSelection) selection).getFirstElement();
      if (_selectedRule.getDesignRule().getDesignRuleScope() == _selectedObject)
        modifyRule();
      else {
        ModifyRuleDialog ruleDialog = new ModifyRuleDialog(Display.getDefault().getActiveShell(), (AcmeElement) _selectedObject);
        ruleDialog.setDesignRule(_selectedRule);
        ruleDialog.disableEditing();
        ruleDialog.open();
      }
    } catch (ClassCastException cce) {}
     catch (NullPointerException npe) {}
  }

  /**
   * Removes the selected rule from the list that matches its kind, then reports the removal to the
   * global change manager. Inherited rows and rows without a rule are left as they are. The input
   * is reset in every case, so the rows are rebuilt from the element.
   */
  final void deleteRule() {
    AcmeElement element = (AcmeElement) _selectedObject;
    _selectedRule = (DesignRuleHolder) ((IStructuredSelection) _viewer.getSelection()).getFirstElement();
    if(_selectedRule != null && !_selectedRule.isInherited()) {
      DesignRule ruleToDelete = _selectedRule.getDesignRule();
      if(ruleToDelete != null) {
        if(ruleToDelete.getIsInvariant())
          element.removeInvariant(ruleToDelete);
        else
          element.removeHeuristic(ruleToDelete);
        ValriLorChangeManager.globalChangeManager.onRemoveArmaniRule(element, ruleToDelete, this);
      }
    }
    _viewer.setInput(_selectedObject);
  }

  /**
   * Cancelling the dialog returns before any change, without a refresh. When the dialog returns a
   * different rule object, the old rule is removed from its invariant or heuristic list and the
   * new one is added to the list for its kind. Each step is reported to the change manager. When
   * the dialog returns the same object, the element's lists are not touched.
   */
  final void modifyRule() {
    Shell shell = ValriLorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
    DesignRule newRule, oldRule = _selectedRule.getDesignRule();
    ModifyRuleDialog ruleDialog = new ModifyRuleDialog(shell, (AcmeElement) _selectedObject);
    ruleDialog.setDesignRule(_selectedRule);
    if(ruleDialog.open() != Dialog.OK)
      return;
    AcmeElement element = (AcmeElement) _selectedObject;
    newRule = ruleDialog.getDesignRule().getDesignRule();
    if(_selectedRule != null && oldRule != newRule) {
      if(oldRule != null) {
        if(oldRule.getIsInvariant())
          element.removeInvariant(oldRule);
        else
          element.removeHeuristic(oldRule);
        ValriLorChangeManager.globalChangeManager.onRemoveArmaniRule(element, oldRule, this);
      }
      _selectedRule.setDesignRule(newRule);
      if(newRule != null) {
        if(newRule.getIsInvariant())
          element.addInvariant(newRule);
        else
          element.addHeuristic(newRule);
        ValriLorChangeManager.globalChangeManager.onAddArmaniRule(element, newRule, this);
      }
    }
    // Resetting the input rebuilds every holder from the element's current rules.
    _viewer.setInput(_selectedObject);
  }

  /**
   * Only AcmeElement inputs switch the evaluation cache. The view leaves the previous design's
   * cache and joins the one for the new element's parent design. A null input clears
   * _selectedObject but leaves the viewer showing its old input.
   */
  public void setInput(AcmeObject o) {
    super.setInput(o);
    _selectedObject = o;
    if(o != null) {
      _viewer.setInput(o);
      if(o instanceof AcmeElement) {
        if(_evalCache != null)
          _evalCache.removePropertyChangeListener("RuleList", this);
        _evalCache = ASModel.current().getRuleManager(((AcmeElement) _selectedObject).getParentDesign());
        // The listener key guards against registering twice with a cache this view already listens
        // to.
        if(!_evalCache.amListeningTo("RuleList"))
          _evalCache.addPropertyChangeListener("RuleList", this);
      }
    }
  }

  public boolean setFocus() {
    return _viewer.getControl().setFocus();
  }

  public IContributionItem[] getContributions() {
    return _myContributions;
  }

  public boolean isValidFor(AcmeObject o) {
    return true;
  }

  /**
   * Redraws all rows whenever the cache reports a rule evaluation, so the icons and messages pick
   * up the new results.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if(evt.getPropertyName().equals("$RuleEval$")) {
      DesignRule newValue = (DesignRule) evt.getNewValue();
      _viewer.refresh();
    }
  }

  public void createControl(Composite parent, int style, IElementViewPage vp) {
    super.createControl(parent, style, vp);
    FillLayout tableLayout = new FillLayout();

    getComposite().setLayout(tableLayout);

    // The viewer starts on the active design. getElements shows no rows for it unless it is an
    // AcmeElement.
    _viewer = new TableViewer(getComposite(), 66370);
    _viewer.setContentProvider(new ViewContentProvider());
    _viewer.setLabelProvider(new ViewLabelProvider(this));
    _viewer.setSorter(new NameSorter(this));
    _viewer.setInput(ASContext.current().getActiveDesign());
    Table table = _viewer.getTable();
    _viewer.setCellEditors(getCellEditors(table));
    _viewer.setColumnProperties(PROPERTIES);
    table.setHeaderVisible(false);
    table.setLinesVisible(true);
    TableColumn col0 = new TableColumn(table, SWT.CENTER, INHERITCOL);
    TableColumn col1 = new TableColumn(table, SWT.CENTER, EVALCOL);
    TableColumn col2 = new TableColumn(table, SWT.LEFT, RULECOL);
    // TableLayout applies column data in column index order. The first two columns get fixed
    // 18-pixel widths and the rule column takes the remaining space.
    ColumnLayoutData typechecksLayout = new ColumnPixelData(18, false);
    ColumnLayoutData inheritedLayout = new ColumnPixelData(18, false);
    ColumnLayoutData ruleLayout = new ColumnWeightData(90, true);
    TableLayout layout = new TableLayout();
    layout.addColumnData(typechecksLayout);
    layout.addColumnData(inheritedLayout);
    layout.addColumnData(ruleLayout);
    table.setLayout(layout);
    // Must exist before makeActions, which sets its text and tooltip.
    _doubleClickAction = new Action() {
      public void run() {
        handleDoubleClick();
      }
    };
    hookDoubleClickAction();
    makeActions();
    hookContextMenu();
    table.setVisible(true);

    HoverHelp help = new HoverHelp();
    help.activateHoverHelp(_viewer.getTable());
    // Exposes the add and delete actions as contribution items for the enclosing view.
    _myContributions = new IContributionItem[] {
      new ActionContributionItem(_addRuleAction),
      new ActionContributionItem(_deleteRuleAction)
    };
  }
}
