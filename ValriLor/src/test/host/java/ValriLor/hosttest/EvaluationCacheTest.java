/*
 * Tests the cache that evaluates design rules and typechecks elements. Each test parses the family
 * design from a string and takes system S and the family's invariant. It also gets the cache for
 * that design from the current model and records each event the cache fires as a "name newValue"
 * string. In background mode an evaluation first answers UNKNOWN and reports its result later with
 * a $RuleEval$ event. In foreground mode it answers at once. Typecheck results and errors are kept
 * per element and are checked again after a design change.
 */
package ValriLor.hosttest;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASModel;
import ValriLor.model.ChangePropertyCommand;
import ValriLor.model.PropertyCommand;
import ValriLor.util.DesignEvaluationCache;
import ValriLor.util.Helper;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.designRules.DesignRule;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeSystem;
import peltaZa.errorManagement.AcmeError;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;

/**
 * DesignEvaluationCache evaluates a family invariant (TRUE, then FALSE once an
 * element breaks it) and typechecks elements against their types.
 */
public class EvaluationCacheTest {

    /**
     * The invariant requires load < 10. Component a takes CT's default of 1, so the invariant
     * holds. The tests expect b, written with an empty body instead of new CT, to fail its
     * typecheck.
     */
    static final String DESIGN = "Family F = {\n"
        + "  Component Type CT = { Property load : int = 1; };\n"
        + "  invariant forall c : CT in self.components | c.load < 10;\n"
        + "};\n"
        + "System S : F = new F extended with {\n"
        + "  Component a : CT = new CT;\n"
        + "};\n"
        + "System T : F = new F extended with {\n"
        + "  Component b : CT = { };\n"
        + "};\n";

    AcmeDesign design;
    AcmeSystem s;
    DesignRule rule;
    DesignEvaluationCache cache;
    /**
     * Filled by the listener as events arrive; the background wait polls this list until the
     * expected entry appears.
     */
    final List events = new ArrayList();
    final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // For example "$RuleEval$ " followed by the rule's string form, which is the entry
            // evaluateInBackground waits for.
            events.add(evt.getPropertyName() + " " + evt.getNewValue());
        }
    };

    @Before
    public void load() throws Exception {
        // Parsed anew before each test, so the change to a's load in one test never carries into
        // the other.
        design = Helper.getAcmeDesignFromInputStream(new ByteArrayInputStream(DESIGN.getBytes("UTF-8")));
        s = design.getSystem("S");
        // Family F declares exactly one invariant, so the first item of the enumeration is that
        // invariant.
        rule = (DesignRule) design.getFamily("F").getInvariants(false).getNextItem();
        // The listener is added after the design loads, so only events from the test itself are
        // recorded.
        cache = ASModel.current().getRuleManager(design);
        cache.addPropertyChangeListener(listener);
    }

    @After
    public void restore() {
        // Puts the evaluation mode back to its default, so the foreground and $NoEvaluation
        // settings of the second test do not affect later tests in the same workbench.
        ValriLorPlugin.getDefault().getPreferenceStore().setToDefault("ConstraintEvaluation");
    }

    /** Evaluates in the background (the default) and waits for the $RuleEval$ event of the rule. */
    int evaluateInBackground() throws Exception {
        // Cleared first so that a $RuleEval$ event from an earlier evaluation cannot end the wait.
        events.clear();
        // UNKNOWN here also shows that a design change made since the previous evaluation
        // discarded the cached result.
        assertEquals(DesignEvaluationCache.UNKNOWN, cache.evaluate(rule, s));
        // On timeout the assertion message shows every event recorded so far.
        assertTrue(events.toString(), Workbench.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(events.contains("$RuleEval$ " + rule));
            }
        }, 5000));
        // The second call returns the result stored by the background run.
        return cache.evaluate(rule, s);
    }

    @Test
    public void aFamilyInvariantIsTrueUntilAnElementBreaksItAndTypecheckReportsTheElement() throws Exception {
        // Load 1 is below 10, so the invariant holds.
        assertEquals(DesignEvaluationCache.TRUE, evaluateInBackground());

        AcmeComponent a = s.getComponent("a");
        ChangePropertyCommand change = new ChangePropertyCommand();
        change.setTarget(a);
        change.setProperty(a.getProperty("load"));
        change.setNewValue(new AcmeInt(20));
        // Load 20 fails 20 < 10, so the next background evaluation gives FALSE.
        change.execute(design);
        assertEquals(DesignEvaluationCache.FALSE, evaluateInBackground());

        AcmeComponent b = design.getSystem("T").getComponent("b");
        events.clear();
        // The typecheck answers at once and fires exactly one event, naming b.
        assertEquals(DesignEvaluationCache.FALSE, cache.typecheck(b));
        assertEquals("[$TypeCheck$ " + b + "]", events.toString());
        AcmeEnumeration errors = cache.getErrors(b);
        assertTrue(errors.moreItems());
        // The first error is expected to point back at b itself.
        assertSame(b, ((AcmeError) errors.getNextItem()).getSource());
        // Although a's load of 20 breaks the invariant, a still typechecks TRUE.
        assertEquals(DesignEvaluationCache.TRUE, cache.typecheck(a));
    }

    @Test
    public void theModeFollowsThePreferenceABadScopeIsAnErrorAndAChangeRechecks() throws Exception {
        IPreferenceStore store = ValriLorPlugin.getDefault().getPreferenceStore();
        // Foreground mode returns the result from the same call, with no UNKNOWN first.
        store.setValue("ConstraintEvaluation", "$EvaluateForeground$");
        assertEquals("at once", DesignEvaluationCache.TRUE, cache.evaluate(rule, s));
        // The rule ranges over self.components, which a component does not have, so evaluating it
        // on a gives ERROR.
        assertEquals("no components in a component", DesignEvaluationCache.ERROR, cache.evaluate(rule, s.getComponent("a")));
        store.setValue("ConstraintEvaluation", "$NoEvaluation");
        // With evaluation off, the answer stays UNKNOWN.
        assertEquals(DesignEvaluationCache.UNKNOWN, cache.evaluate(rule, design.getSystem("T")));

        // a change to the design typechecks again the elements already typechecked
        AcmeComponent b = design.getSystem("T").getComponent("b");
        assertEquals(DesignEvaluationCache.FALSE, cache.typecheck(b));
        events.clear();
        new PropertyCommand("$AddProp$", b, new AcmeProperty("load", ConstantTypes.INT_TYPE, new AcmeInt(2)), null).execute(design);
        // Lets the typecheck triggered by the change run before its event and errors are checked.
        Workbench.processEvents();
        assertTrue(events.toString(), events.contains("$TypeCheck$ " + b));
        // Once b has the load property, it has no errors.
        assertFalse(cache.getErrors(b).moreItems());
    }
}
