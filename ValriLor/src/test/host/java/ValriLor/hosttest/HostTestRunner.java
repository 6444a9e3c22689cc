package ValriLor.hosttest;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs the in-host suite with JUnit 4 in the UI thread of the running workbench and prints
 * "N passed, N failed" alone on a line. The test application calls {@link #run()} by reflection once
 * the workbench window is up; the class sits in the plug-in's fragment, so the tests share the
 * plug-in's class loader.
 */
public class HostTestRunner {

    /** The in-host test classes, in the order they run. */
    static final Class[] TESTS = {
        OpenDesignTest.class,
        ModelCommandTest.class,
        DiagramEditTest.class,
        CopyPasteTest.class,
        TypeAssignmentTest.class,
        ElementViewTest.class,
        OutlineTest.class,
        TypeHierarchyTest.class,
        FilterOutVisTest.class,
        EditSaveTest.class,
        TextPageTest.class,
        PerspectiveTest.class,
        PreferencesTest.class,
        EvaluationCacheTest.class,
        ASDesignTest.class,
        ExportImageTest.class,
        LayoutHelpersTest.class,
        RepresentationTest.class,
        DesignMenuTest.class,
        StylePageTest.class,
        VisualizationDialogTest.class,
    };

    /** Runs the suite (only the classes named in HOSTTEST, when set); returns the number of failed tests. */
    public static int run() {
        java.util.List tests = new java.util.ArrayList();
        for (int i = 0; i < TESTS.length; i++)
            if (System.getenv("HOSTTEST") == null || (" " + System.getenv("HOSTTEST") + " ").contains(" " + TESTS[i].getSimpleName() + " "))
                tests.add(TESTS[i]);
        JUnitCore core = new JUnitCore();
        core.addListener(new RunListener() {
            public void testStarted(Description description) {
                // The "[hosttest]" prefix marks the runner's lines among the workbench output.
                System.out.println("[hosttest] " + description.getDisplayName());
            }

            public void testFailure(Failure failure) {
                System.out.println("[hosttest] FAILED " + failure.getTestHeader());
                // The trace goes to standard output, so it follows the failed test's name.
                failure.getException().printStackTrace(System.out);
            }
        });
        // The watcher covers the whole suite and is stopped in finally, even if the run throws.
        DialogWatcher.start();
        Result result;
        try {
            result = core.run((Class[]) tests.toArray(new Class[0]));
        } finally {
            DialogWatcher.stop();
        }
        int failed = result.getFailureCount();
        // The run count includes failures; 40 run and 2 failed prints "38 passed, 2 failed".
        System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
        return failed;
    }
}
