package ValriLor.ui.views.parts;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

class AutoApplyTextCellEditor extends TextCellEditor {
  final RuleList ruleList;

  public AutoApplyTextCellEditor(RuleList ruleList, Composite parent) {
    super(parent);
    this.ruleList = ruleList;
  }

  /**
   * Made public so RuleList's focus listener can commit the edited value.
   */
  public void fireApplyEditorValue() {
    super.fireApplyEditorValue();
  }
}
