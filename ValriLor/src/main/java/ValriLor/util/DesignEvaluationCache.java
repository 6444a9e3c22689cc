package ValriLor.util;

import ValriLor.ValriLorPlugin;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.designRules.DesignRule;
import peltaZa.designRules.DesignRuleEvalException;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.typeManagement.AcmeTypeManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps the results of design rule evaluations and element typechecks, so views and figures can
 * ask for them as often as they repaint.
 * <p>
 * A rule is evaluated in a scope (the element it is shown for) on a copy bound to that scope, so
 * the rule itself is left as it is. With the preference <code>ConstraintEvaluation</code> at
 * <code>$EvaluateBackground$</code> the evaluation runs in a background job: {@link #evaluate}
 * answers UNKNOWN until the result is in, then a <code>$RuleEval$</code> event (new value: the
 * rule) is sent. At <code>$EvaluateForeground$</code> it runs at once; at <code>$NoEvaluation</code>
 * nothing is evaluated and the answer is UNKNOWN.
 * <p>
 * {@link #typecheck(AcmeElement)} typechecks an element with the library's type manager, keeps the
 * errors it reported for {@link #getErrors(AcmeElement)} and sends a <code>$TypeCheck$</code> event
 * (new value: the element; old value: its errors, or null if it typechecks) when the result
 * changes.
 * <p>
 * The cache listens to model changes: a change drops the rule results of the design concerned
 * (and sends <code>$RuleEval$</code> with a null rule, so rule views ask again) and typechecks
 * again the elements of that design already typechecked. Events are sent in the UI thread.
 */
public class DesignEvaluationCache implements AcmeModelChangeListener {

	/**
	 * Results of evaluate and typecheck. Negative values mean there is no true or false answer.
	 */
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	public static final int UNKNOWN = -1;
	public static final int ERROR = -2;

	private static final String TYPECHECK_EVENT = "$TypeCheck$";
	private static final String RULEEVAL_EVENT = "$RuleEval$";

	/** RuleKey to Integer result. */
	private Map _results = new HashMap();
	/** RuleKey to the Evaluation waiting or running for it. */
	private Map _pending = new HashMap();
	/** Evaluations waiting for the background job. */
	private LinkedList _queue = new LinkedList();
	private EvaluationJob _job = new EvaluationJob();

	/** AcmeElement to Integer typecheck result, and to the AcmeVector of errors it reported. */
	private Map _typeResults = new WeakHashMap();
	private Map _typeErrors = new WeakHashMap();
	/** Designs whose typechecked elements wait to be typechecked again. */
	private Set _designsToRecheck = new HashSet();
	private boolean _recheckScheduled = false;

	/**
	 * The listeners without key. They are held weakly: a figure that is thrown away without
	 * removing itself stops being told.
	 */
	private Map _listeners = new WeakHashMap();
	/** Key to listener. */
	private Map _keyedListeners = new HashMap();

	public DesignEvaluationCache() {
		ValriLorChangeManager.registerListener(this);
	}

	/** A rule in the scope it is evaluated in; both compared by identity. */
	private static class RuleKey {
		final DesignRule _rule;
		final Scope _scope;

		RuleKey(DesignRule rule, Scope scope) {
			_rule = rule;
			_scope = scope;
		}

		public boolean equals(Object o) {
			return o instanceof RuleKey && ((RuleKey) o)._rule == _rule && ((RuleKey) o)._scope == _scope;
		}

		public int hashCode() {
			// Identity hashes agree with the identity test in equals. A null scope hashes as 0.
			return System.identityHashCode(_rule) * 31 + System.identityHashCode(_scope);
		}
	}

	/** A rule copy bound to its scope and typechecked, waiting to be evaluated. */
	private static class Evaluation {
		final RuleKey _key;
		final DesignRule _copy;
		final Display _display;

		Evaluation(RuleKey key, DesignRule copy, Display display) {
			_key = key;
			_copy = copy;
			_display = display;
		}
	}

	/**
	 * Returns the result of the rule in the scope: TRUE, FALSE, ERROR if it does not typecheck
	 * there or fails to evaluate, or UNKNOWN while it is evaluated in the background or when
	 * evaluation is switched off.
	 */
	public int evaluate(DesignRule rule, Scope scope) {
		// A null rule gives ERROR in every mode, even with evaluation off.
		if (rule == null)
			return ERROR;
		String mode = evaluationMode();
		// With evaluation off nothing is stored, so turning it on later evaluates afresh.
		if (DesignRuleHolder.NOEVALUATION.equals(mode))
			return UNKNOWN;

		RuleKey key = new RuleKey(rule, scope);
		// The lock guards only the maps. Binding and evaluating run outside it.
		synchronized (this) {
			Integer result = (Integer) _results.get(key);
			if (result != null)
				return result.intValue();
			if (_pending.containsKey(key))
				return UNKNOWN;
		}

		// Binding runs in the caller's thread in every mode. A rule that does not bind is stored
		// as ERROR, so it is not bound again until that result is dropped.
		DesignRule copy = bind(rule, scope);
		if (copy == null) {
			store(key, ERROR);
			return ERROR;
		}
		if (DesignRuleHolder.FOREGROUNDEVALUATION.equals(mode)) {
			int result = evaluateBound(copy);
			store(key, result);
			return result;
		}

		// The caller's display is kept (null off the UI thread) so the result event is sent in
		// that thread.
		Evaluation evaluation = new Evaluation(key, copy, Display.getCurrent());
		synchronized (this) {
			// _pending holds this exact Evaluation. The job compares by identity to tell whether
			// it was dropped in the meantime.
			_pending.put(key, evaluation);
			_queue.add(evaluation);
		}
		// If the job is still running, Job runs it again after it ends. An item queued just as the
		// loop finds the queue empty is therefore still evaluated.
		_job.schedule();
		return UNKNOWN;
	}

	/**
	 * Forgets the result of the rule in the scope, and drops any evaluation of it still under
	 * way, so the next {@link #evaluate} computes it again.
	 */
	public synchronized void clearCachedResult(DesignRule rule, Scope scope) {
		RuleKey key = new RuleKey(rule, scope);
		_results.remove(key);
		// Removing the entry from _pending makes the result of a running evaluation be thrown
		// away. Removing it from _queue stops one that is still waiting.
		Evaluation evaluation = (Evaluation) _pending.remove(key);
		if (evaluation != null)
			_queue.remove(evaluation);
	}

	private String evaluationMode() {
		ValriLorPlugin plugin = ValriLorPlugin.getDefault();
		if (plugin == null)
			return DesignRuleHolder.BACKGROUNDEVALUATION;
		// Any other value, including an unset preference, leads evaluate to use background
		// evaluation.
		return plugin.getPreferenceStore().getString("ConstraintEvaluation");
	}

	private synchronized void store(RuleKey key, int result) {
		_results.put(key, Integer.valueOf(result));
	}

	/**
	 * Makes a copy of the rule bound to the scope and typechecks it (in the calling thread, since
	 * the typechecker reports to global error records). Returns null if it does not typecheck.
	 */
	private DesignRule bind(DesignRule rule, Scope scope) {
		try {
			DesignRule copy = (DesignRule) rule.copy();
			if (scope != null)
				copy.setDesignRuleScope(scope);
			if (!copy.typecheck()) {
				// The failed check left its causal error on the stack; nobody else will take it.
				AcmeTypeManager.typecheckingErrorStack.popCausalError();
				return null;
			}
			return copy;
		} catch (RuntimeException e) {
			Debug.diagnoseln(e);
			return null;
		}
	}

	private int evaluateBound(DesignRule copy) {
		try {
			return copy.evaluate() ? TRUE : FALSE;
		} catch (DesignRuleEvalException e) {
			Debug.diagnoseln(e);
			return ERROR;
		} catch (RuntimeException e) {
			Debug.diagnoseln(e);
			return ERROR;
		}
	}

	/**
	 * Evaluates the waiting rules one after the other.
	 */
	private class EvaluationJob extends Job {
		EvaluationJob() {
			super("Evaluating design rules");
			// As a system job it is not shown to the user. DECORATE priority lets other jobs run
			// first.
			setSystem(true);
			setPriority(Job.DECORATE);
		}

		protected IStatus run(IProgressMonitor monitor) {
			while (!monitor.isCanceled()) {
				Evaluation evaluation;
				synchronized (DesignEvaluationCache.this) {
					if (_queue.isEmpty())
						return Status.OK_STATUS;
					evaluation = (Evaluation) _queue.removeFirst();
				}
				int result = evaluateBound(evaluation._copy);
				boolean current;
				synchronized (DesignEvaluationCache.this) {
					// A result whose evaluation was dropped meanwhile is thrown away.
					current = _pending.get(evaluation._key) == evaluation;
					if (current) {
						_pending.remove(evaluation._key);
						_results.put(evaluation._key, Integer.valueOf(result));
					}
				}
				if (current)
					fireLater(evaluation._display, RULEEVAL_EVENT, null, evaluation._key._rule);
			}
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Typechecks the element and returns TRUE or FALSE (ERROR if the typechecker fails). The
	 * errors it reports are kept for {@link #getErrors}; a <code>$TypeCheck$</code> event is sent
	 * when the result differs from the last one.
	 */
	public int typecheck(AcmeElement element) {
		if (element == null)
			return UNKNOWN;
		// Errors present before the check are noted by identity, so only those this typecheck adds
		// are kept.
		Map before = new IdentityHashMap();
		AcmeEnumeration errors = AcmeErrorManager.getErrors();
		while (errors.moreItems())
			before.put(errors.getNextItem(), Boolean.TRUE);

		int result;
		try {
			result = element.typecheck() ? TRUE : FALSE;
		} catch (RuntimeException e) {
			Debug.diagnoseln(e);
			result = ERROR;
		} finally {
			// The causal errors were reported to the error manager; the stack starts empty again.
			AcmeTypeManager.typecheckingErrorStack.disconnect();
		}

		AcmeVector newErrors = new AcmeVector();
		errors = AcmeErrorManager.getErrors();
		while (errors.moreItems()) {
			AcmeObject error = errors.getNextItem();
			if (!before.containsKey(error))
				newErrors.addItem(error);
		}

		Integer previous;
		synchronized (this) {
			// The errors are replaced on every check. Both maps are weak, so an element no longer
			// referenced elsewhere drops out.
			_typeErrors.put(element, newErrors);
			previous = (Integer) _typeResults.put(element, Integer.valueOf(result));
		}
		// The first check always fires. After that, only a change of result fires, not a change in
		// the error list alone.
		if (previous == null || previous.intValue() != result)
			fire(TYPECHECK_EVENT, result == FALSE ? newErrors.enumerate() : null, element);
		return result;
	}

	/**
	 * Returns the errors the last typecheck of the element reported, typechecking it first if
	 * that has not been done.
	 */
	public AcmeEnumeration getErrors(AcmeElement element) {
		if (element == null)
			return null;
		AcmeVector errors;
		synchronized (this) {
			errors = (AcmeVector) _typeErrors.get(element);
		}
		if (errors == null) {
			// typecheck always stores a vector for a non-null element, so the second lookup finds
			// one.
			typecheck(element);
			synchronized (this) {
				errors = (AcmeVector) _typeErrors.get(element);
			}
		}
		return errors == null ? null : errors.enumerate();
	}

	/**
	 * Drops the rule results of the design the change concerns and has its typechecked elements
	 * typechecked again.
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {
		AcmeDesign design = evt.getData() instanceof AcmeDesign ? (AcmeDesign) evt.getData()
			: ValriLorChangeManager.designOf(evt.getTarget());
		if (design == null)
			return;

		boolean dropped = false;
		synchronized (this) {
			for (Iterator i = _results.keySet().iterator(); i.hasNext();) {
				RuleKey key = (RuleKey) i.next();
				if (concerns(key, design)) {
					i.remove();
					dropped = true;
				}
			}
			for (Iterator i = _pending.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				if (concerns((RuleKey) entry.getKey(), design)) {
					_queue.remove(entry.getValue());
					i.remove();
					dropped = true;
				}
			}
			// The design is queued for a recheck even when no rule result was dropped.
			_designsToRecheck.add(design);
		}
		// A null rule tells rule views that any result may have changed.
		if (dropped)
			fireLater(Display.getCurrent(), RULEEVAL_EVENT, null, null);
		scheduleRecheck();
	}

	/** True if the rule or its scope belongs to the design, or to no known design. */
	private static boolean concerns(RuleKey key, AcmeDesign design) {
		AcmeDesign scopeDesign = ValriLorChangeManager.designOf(key._scope != null ? (Object) key._scope : key._rule);
		// Rules whose design cannot be found are dropped on every change.
		return scopeDesign == null || scopeDesign == design;
	}

	/**
	 * Typechecks again, once the current UI event is done, the elements of the changed designs;
	 * several changes in a row cause one recheck.
	 */
	private void scheduleRecheck() {
		Display display = Display.getCurrent();
		synchronized (this) {
			// On the UI thread, one asyncExec covers a run of changes. Off it, the recheck runs at
			// once every time and leaves the flag clear.
			if (_recheckScheduled && display != null)
				return;
			_recheckScheduled = display != null;
		}
		Runnable recheck = new Runnable() {
			public void run() {
				Set designs;
				List elements = new ArrayList();
				synchronized (DesignEvaluationCache.this) {
					_recheckScheduled = false;
					designs = new HashSet(_designsToRecheck);
					_designsToRecheck.clear();
					// Only elements already typechecked are rechecked. The list is built under the
					// lock and checked outside it, because typecheck fires events.
					for (Iterator i = _typeResults.keySet().iterator(); i.hasNext();) {
						AcmeElement element = (AcmeElement) i.next();
						if (designs.contains(ValriLorChangeManager.designOf(element)))
							elements.add(element);
					}
				}
				for (Iterator i = elements.iterator(); i.hasNext();)
					typecheck((AcmeElement) i.next());
			}
		};
		if (display != null)
			display.asyncExec(recheck);
		else
			recheck.run();
	}

	/**
	 * Adds a listener to the <code>$TypeCheck$</code> and <code>$RuleEval$</code> events.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener != null)
			_listeners.put(listener, Boolean.TRUE);
	}

	/**
	 * Adds a listener under a key; it replaces any listener held under that key.
	 */
	public synchronized void addPropertyChangeListener(String key, PropertyChangeListener listener) {
		if (listener != null)
			_keyedListeners.put(key, listener);
	}

	/**
	 * Removes the listener held under the key, if it is the given one.
	 */
	public synchronized void removePropertyChangeListener(String key, PropertyChangeListener listener) {
		// Identity check: a listener that was replaced under the key cannot remove its successor.
		if (_keyedListeners.get(key) == listener)
			_keyedListeners.remove(key);
	}

	/** Returns true if a listener is held under the key. */
	public synchronized boolean amListeningTo(String key) {
		return _keyedListeners.containsKey(key);
	}

	/** Sends the event in the UI thread of the display, or at once if there is none. */
	private void fireLater(Display display, final String name, final Object oldValue, final Object newValue) {
		// A disposed display cannot take asyncExec, so the event is sent in the current thread
		// instead.
		if (display == null || display.isDisposed()) {
			fire(name, oldValue, newValue);
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				fire(name, oldValue, newValue);
			}
		});
	}

	private void fire(String name, Object oldValue, Object newValue) {
		List listeners;
		synchronized (this) {
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners or call back into the cache.
			listeners = new ArrayList(_listeners.keySet());
			listeners.addAll(_keyedListeners.values());
		}
		PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			PropertyChangeListener listener = (PropertyChangeListener) i.next();
			try {
				// A failing listener is logged and the remaining listeners are still told.
				listener.propertyChange(event);
			} catch (RuntimeException e) {
				Debug.error("DesignEvaluationCache: listener failed on " + name + ": ");
				Debug.errorln(e);
			}
		}
	}
}
