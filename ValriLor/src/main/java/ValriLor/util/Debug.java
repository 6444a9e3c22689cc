package ValriLor.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Levelled console logging for the plug-in. Each message has a level (trace, diagnose, warning,
 * error); it is written only if its level is at least the threshold. The threshold is read once
 * from the system property <code>ValriLor.debug</code> (<code>trace</code>, <code>diagnose</code>,
 * <code>warn</code>, <code>error</code> or <code>none</code>; default <code>warn</code>). Messages
 * go to standard error, or to the file named by the system property <code>ValriLor.debug.file</code>
 * when it is set and can be opened.
 */
public final class Debug {

	/** Level of messages that follow the program's progress. */
	private static final int TRACE = 0;
	/** Level of details that help find the cause of a problem. */
	private static final int DIAGNOSE = 1;
	/** Level of problems the plug-in recovers from. */
	private static final int WARN = 2;
	/** Level of failures. */
	private static final int ERROR = 3;

	/**
	 * The order matches the level constants, so a name's index is its threshold.
	 */
	private static final String[] LEVEL_NAMES = { "trace", "diagnose", "warn", "error", "none" };
	/**
	 * Indexed by level. There is no prefix for "none" because no message has that level.
	 */
	private static final String[] PREFIXES = { "[trace] ", "[diagnose] ", "[warning] ", "[error] " };

	/**
	 * The threshold is read once, at class load, so setting the property later has no effect. An
	 * unknown value falls back to warn. "none" is index 4, above every level, so nothing is
	 * written.
	 */
	private static int _threshold = readThreshold();
	private static PrintWriter _writer = null;
	/** True while an error(String) line is open, so errorln continues it without a prefix. */
	private static boolean _lineOpen = false;

	private Debug() {
	}

	private static int readThreshold() {
		String level = System.getProperty("ValriLor.debug");
		if (level != null) {
			for (int i = 0; i < LEVEL_NAMES.length; i++) {
				if (LEVEL_NAMES[i].equalsIgnoreCase(level.trim()))
					return i;
			}
		}
		return WARN;
	}

	/**
	 * Returns the writer all messages go to. It flushes on every line, so it can be handed to
	 * <code>printStackTrace</code>.
	 */
	public static synchronized PrintWriter getWriter() {
		if (_writer == null) {
			Writer out = null;
			String file = System.getProperty("ValriLor.debug.file");
			if (file != null && file.length() > 0) {
				try {
					// Messages are appended to the file. If it cannot be opened they go to
					// standard error.
					out = new FileWriter(file, true);
				} catch (IOException e) {
					out = null;
				}
			}
			if (out == null)
				out = new OutputStreamWriter(System.err);
			// Auto-flush makes every println reach the output at once.
			_writer = new PrintWriter(out, true);
		}
		return _writer;
	}

	/** Returns true if messages of the given level are written. */
	private static boolean isEnabled(int level) {
		return level >= _threshold;
	}

	public static void traceln(String msg) {
		println(TRACE, msg);
	}

	public static void warnln(String msg) {
		println(WARN, msg);
	}

	public static void diagnoseln(String msg) {
		println(DIAGNOSE, msg);
	}

	/**
	 * Writes the throwable and its stack trace at diagnose level.
	 */
	public static void diagnoseln(Throwable t) {
		printThrowable(DIAGNOSE, t);
	}

	/**
	 * Starts an error line without ending it; the next errorln call completes it.
	 */
	public static synchronized void error(String msg) {
		// While errors are off the line is never opened, and the errorln that completes it is
		// dropped too.
		if (!isEnabled(ERROR))
			return;
		PrintWriter w = getWriter();
		if (!_lineOpen)
			w.print(PREFIXES[ERROR]);
		w.print(msg);
		// print does not auto-flush, so the partial line is pushed out here.
		w.flush();
		_lineOpen = true;
	}

	/**
	 * Writes an error line. A throwable is written with its stack trace; any other object by its
	 * string form.
	 */
	public static void errorln(Object o) {
		if (o instanceof Throwable)
			printThrowable(ERROR, (Throwable) o);
		else
			println(ERROR, String.valueOf(o));
	}

	private static synchronized void println(int level, String msg) {
		if (!isEnabled(level))
			return;
		PrintWriter w = getWriter();
		// An open error line is continued without a prefix, whatever the level of this message.
		if (!_lineOpen)
			w.print(PREFIXES[level]);
		w.println(msg);
		_lineOpen = false;
	}

	private static synchronized void printThrowable(int level, Throwable t) {
		if (!isEnabled(level))
			return;
		if (t == null) {
			println(level, "null");
			return;
		}
		PrintWriter w = getWriter();
		if (!_lineOpen)
			w.print(PREFIXES[level]);
		// The first line of the trace is the throwable's own string form.
		t.printStackTrace(w);
		_lineOpen = false;
	}
}
