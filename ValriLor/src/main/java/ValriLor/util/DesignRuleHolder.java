/*
 * Holds one design rule, either as a parsed DesignRule or as raw text kept when parsing fails, and
 * serves its text, errors, evaluation result and editable properties to the UI. Text goes through
 * parseRule, which resets the static parser and the global error manager, and getDesignRule
 * retries parsing on demand. evaluate chooses among a per-design cache, direct evaluation or no
 * evaluation from the "ConstraintEvaluation" preference. The "evaluate", "errMsg" and "label"
 * settings are stored as properties on the rule, so their setters do nothing until a rule exists.
 */
package ValriLor.util;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASModel;

import peltaZa.armaniParser.ArmaniParser;
import peltaZa.armaniParser.ParseException;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.AcmeParseError;
import peltaZa.properties.AcmeBoolean;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmeString;
import peltaZa.properties.BooleanType;
import peltaZa.properties.StringType;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Tooltip text combines an inheritance note, the rule text and the type errors gathered in
 * _errors.
 */
public class DesignRuleHolder implements ITipInformer {

	/*
	 * Identifier constants
	 */
	public static final String NOEVALUATION = "$NoEvaluation";
	/**
	 * These values are compared with the "ConstraintEvaluation" preference string in evaluate and
	 * shouldEvaluate.
	 */
	public static final String BACKGROUNDEVALUATION = "$EvaluateBackground$";
	public static final String FOREGROUNDEVALUATION = "$EvaluateForeground$";
	public static final boolean FORCEREEVALUATION = false;
	
	private DesignRule _rule;
	/**
	 * Non-null when the held text has not parsed successfully; a clean parse resets it to null.
	 */
	private String _unparsedText = null;
	private ParseException _parseException = null;
	private AcmeError _parseError = null;
	private List _errors = new Vector();
	/**
	 * The declaring scope: it is passed to the parser and cast to AcmeElement to find the parent
	 * design for the evaluation cache.
	 */
	private Scope _scope;
	/**
	 * Compared by identity with the declaring scope to decide whether the rule is inherited.
	 */
	private Scope _evalScope;
	
	
	/**
	 * Unparsed text takes precedence, so text that fails to parse is shown as the user wrote it.
	 */
	public String getRuleText() {
		if (_unparsedText != null) return _unparsedText;
		if (_rule != null) return _rule.toString();
		return "";
	}
	
	/**
	 * Parse state and any held unparsed text are left as they are, so getRuleText may still return
	 * the old text.
	 */
	public void setDesignRule(DesignRule rule) {
		_rule = rule;
		if (rule != null) {
			_scope = rule.getDesignRuleScope();
		}
	}
	
	/**
	 * Parsing happens at once against the current _scope, so setScope must come first for the rule
	 * to resolve in the right scope.
	 */
	public void setDesignRule(String rule) {
		_unparsedText = rule;
		parseRule(_unparsedText);
	}
	
	public DesignRule getDesignRule() {
		// A failure reported through the error manager leaves _parseException null, so such text
		// is parsed again on every call.
		if (_rule == null && _parseException == null && _unparsedText != null) {
			parseRule(_unparsedText);
		}
		return _rule;
	}
	
	public String getUnparsedText() {
		return _unparsedText;
	}
	
	public void setScope(Scope scope) {
		_scope = scope;
	}
	
	public void setEvalScope(Scope scope) {
		_evalScope = scope;
	}
	
	public void parseRule(String text) {
		// getBytes uses the platform default charset.
		ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes());
		// The parser and error manager are static and shared, so both are reset here so the error
		// count below reflects only this parse.
		ArmaniParser.ReInit(bis);
		AcmeErrorManager.clearAllErrors();
		try {
			_rule = ArmaniParser.parse_DesignRule(_scope);
			if (AcmeErrorManager.getNumErrorsReported() == 0) {
				// If there was no parsing error, clear out the string and parse exception
				_unparsedText = null;
				_parseError = null;
				_parseException = null;
			}
			else {
				// Only the first reported error is kept.
				_parseError = (AcmeError)(AcmeErrorManager.getErrors().getNextItem());
				_unparsedText = text;
				_rule = null;
			}
		}
		catch (ParseException e) {
			_parseException = e;
			_unparsedText = text;
			_rule = null;
			Debug.diagnoseln(e);
		}
	}
	
	/**
	 * Only parse failures count here; type errors in _errors do not.
	 */
	public boolean hasErrors() {
		if (_parseException != null || _parseError != null) return true;
		return false;
	}

	/**
	 * Returns "" for errors reported through the manager; only a ParseException produces text.
	 */
	public String getErrorText() {
		String text = "";
		if (_parseException != null) {
			text = _parseException.toString();
		}
		return text;
	}
	
	/**
	 * A new AcmeParseError wrapper is built on each call.
	 */
	public AcmeError getError() {
		if (_parseException != null) {
			return new AcmeParseError(_parseException);
		}
		if (_parseError != null) {
			return _parseError; 
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see ValriLor.util.ITipInformer#getTipInformation()
	 */
	public String getTipInformation() {
		String tip = "";
		// A rule that has not parsed gives its raw text as the tip. The tip is marked
		// inherited when the rule's declaring scope is not the same object as _evalScope.
		if (_rule == null) return getRuleText();
		if (_rule.getDesignRuleScope() != _evalScope) {
			if (_rule.getDesignRuleScope() instanceof AcmeElementType) {
				String typeName = ((AcmeElementType) _rule.getDesignRuleScope()).getTypeName();
				tip = "Inherited from "+typeName+"\n";
			} else {
				tip = "Inherited from ???\n";
			}
		}
		String ruleText = _rule.toString();
		tip = tip + ruleText;
		if (_errors.size() > 0) {
			// Report the type errors
			Iterator i = _errors.iterator();
			while (i.hasNext()) {
				tip = tip + "\n";
				tip = tip + ((AcmeError)i.next()).getErrorMessage();
			}
		}
		return tip;
	}
	
	public boolean hasTipInformation() {
		return true;
	}

	public void clearErrors() {
		_errors.clear();
	}

	public void addError(AcmeError e) {
		_errors.add(e);
	}

	private boolean alreadyEvaluated = false;
	/**
	 * Set to UNKNOWN by unevaluate and to the cache result by a background evaluation.
	 */
	private int lastEvaluation = DesignEvaluationCache.FALSE;

	public void unevaluate(Scope scope) {
		alreadyEvaluated = false;
		lastEvaluation = DesignEvaluationCache.UNKNOWN;
		// _scope must be an AcmeElement, otherwise this cast throws.
		DesignEvaluationCache cache = ASModel.current().getRuleManager(((AcmeElement)_scope).getParentDesign());
		cache.clearCachedResult(_rule, scope);
	}
	
	/**
	 * Returns FALSE on parse errors, ERROR when typechecking fails, UNKNOWN when evaluation is
	 * off, else the TRUE or FALSE outcome.
	 */
	public int evaluate(Scope scope) {
		int result = DesignEvaluationCache.FALSE;
		if (hasErrors()) return result;
		// Cleared first so processErrors copies only errors from this typecheck.
		AcmeErrorManager.clearAllErrors();
		// A rule that has already been typechecked is not checked again.
		if (!_rule.getWasTypeChecked() && !_rule.typecheck()) {
			processErrors();
			result = DesignEvaluationCache.ERROR;
			return result;
		}
		try {
			IPreferenceStore store = ValriLorPlugin.getDefault().getPreferenceStore();
			if (store.getString("ConstraintEvaluation").equals(BACKGROUNDEVALUATION)) {
				DesignEvaluationCache cache = ASModel.current().getRuleManager(((AcmeElement)_scope).getParentDesign());
				lastEvaluation = cache.evaluate(_rule, scope);
				result = lastEvaluation;
				alreadyEvaluated = true;
			} else if (store.getString("ConstraintEvaluation").equals(FOREGROUNDEVALUATION)) {
				_rule.getDesignRuleScope();
				// The rule's scope is rebound to the evaluation scope and stays that way, which
				// changes the inheritance test in getTipInformation.
				_rule.setDesignRuleScope(scope);
				if (_rule.evaluate()) {
					result = DesignEvaluationCache.TRUE;
				} else {
					result = DesignEvaluationCache.FALSE;
				}
			} else {
				// Evaluation is turned off
				result = DesignEvaluationCache.UNKNOWN;
			}
		} catch (DesignRuleEvalException e) {
		}
		// An evaluation exception is swallowed and the preset result is returned, so a failing
		// foreground evaluation yields FALSE.
		return result;
	}
	
	/**
	 * Appends without clearing, so repeated calls collect duplicates unless clearErrors runs
	 * between them.
	 */
	public void processErrors() {
		AcmeEnumeration errors = AcmeErrorManager.getErrors();
		while (errors.moreItems()) {
			AcmeError error = (AcmeError) errors.getNextItem();
			addError(error);
		}

	}

	public boolean isInherited() {
		// Return true if the scope in which the design rule is declared is different
		// from the scope that it is evaluated in.
		if (hasErrors()) return false;
		// With no evaluation scope set, the rule is never reported as inherited.
		if (_evalScope != null && _scope != _evalScope) return true;
		return false;
	}
	
	public boolean shouldEvaluate() {
		// The "evaluate" property controls whether or not a specific design rule is actually evaluated
		// when an evaluation is triggered.
		if (hasErrors()) return false;
		// With no rule and no parse error, evaluation is allowed by default.
		if (_rule == null) return true;
		// Now check to see if it is disabled by the global preference for constraint evaluation
		// If the preference is set to disabled then do not evaluate, otherwise allow the property to
		// control whether the constraint is evaluated.
		if (ValriLorPlugin.getDefault().getPreferenceStore().getString("ConstraintEvaluation").equals(NOEVALUATION)) {
			return false;
		}
		AcmeProperty shouldEval = _rule.getProperty("evaluate");
		// A property that is not boolean-typed is ignored and the default true applies.
		if (shouldEval != null && shouldEval.getType() instanceof BooleanType) {
			return ((AcmeBoolean)shouldEval.getValue()).getValue();
		}
		// Return the default value
		return true;
	}
	
	/**
	 * true removes the property so the default applies; false adds it or overwrites it with false.
	 */
	public void setEvaluation(boolean evaluate) {
		// The "evaluate" property controls whether or not a specific design rule is actually evaluated
		// when an evaluation is triggered.
		if (_rule == null) return;
		AcmeProperty shouldEval = _rule.getProperty("evaluate");
		if (evaluate) {
			// This is the default so just remove the property
			if (shouldEval != null) {
				_rule.removeProperty(shouldEval);
			}
		} else {
			if (shouldEval == null) {
				shouldEval = new AcmeProperty("evaluate", new BooleanType("boolean"), new AcmeBoolean(false));
				try {
					_rule.addProperty(shouldEval);
				} catch (AcmeIllegalNameException e) {
					e.printStackTrace();
				}
			} else {
				shouldEval.setValue(new AcmeBoolean(false));
			}
		}
	}
	
	/**
	 * An empty message removes the property; adding, setting and removing are each reported to the
	 * global change manager.
	 */
	public void setErrorMessage(String message) {
		if (_rule == null) return;
		AcmeProperty errMsg = _rule.getProperty("errMsg");
		if (errMsg == null && !message.equals("")) {
			try {
				_rule.addProperty("errMsg", new StringType("string"), new AcmeString(message));
				ValriLorChangeManager.globalChangeManager.onAddProperty(
						_rule, _rule.getProperty("errMsg"), this);
			} catch (AcmeIllegalNameException e) {
				e.printStackTrace();
			}
		} else if (!message.equals("")){
			// Now actually set the value of the property
			errMsg.setValue(new AcmeString(message));
			ValriLorChangeManager.globalChangeManager.onSetProperty(
					_rule, errMsg, errMsg.getValue(), this);
		} else if (errMsg != null) {
			// Remove the property
			_rule.removeProperty(errMsg);
			ValriLorChangeManager.globalChangeManager.onRemoveProperty(
					_rule, errMsg, this);
		}
	}
	
	/**
	 * Same add, set or remove logic as setErrorMessage, but without change notifications.
	 */
	public void setLabel(String label) {
		if (_rule == null) return;
		AcmeProperty labelProp = _rule.getProperty("label");
		if (labelProp == null && !label.equals("")) {
			try {
				_rule.addProperty("label", new StringType("string"), new AcmeString(label));
			} catch (AcmeIllegalNameException e) {
				e.printStackTrace();
			}
		} else if (!label.equals("")){
			// Now actually set the value of the property
			labelProp.setValue(new AcmeString(label));
		} else if (labelProp != null) {
			// Remove the property
			_rule.removeProperty(labelProp);
		}
	}
	
	public boolean hasLabel() {
		if (_rule == null) return false;
		AcmeProperty labelProp = _rule.getProperty("label");
		if (labelProp == null) return false;
		else return true;
	}
	
	public String getErrorMessage() {
		if (_rule == null) return "";
		AcmeProperty errMsg = _rule.getProperty("errMsg");
		if (errMsg == null) return "";
		String msg = ((AcmeString)errMsg.getValue()).getValue();
		return msg;
	}
	
	public String getLabel() {
		if (_rule == null) return "";
		AcmeProperty label = _rule.getProperty("label");
		// Without a label the full rule text serves as the label.
		if (label == null) return _rule.toString();
		return ((AcmeString)label.getValue()).getValue();
	}
	
	/**
	 * A parse error takes precedence over a disabled rule; null means no status icon.
	 */
	public Image getEvaluationImage() {
		if (hasErrors()) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					"IMG_OBJS_ERROR_TSK");
		}
		if (!shouldEvaluate()) {
			return ImageManager.getIcon("ID_STOPPED_CONSTRAINT");
		}
		return null;
	}
	
	public Image getTipImage() {
		return null;
	}

}
