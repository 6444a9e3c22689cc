/*
 * Stand-in for the IDE application bundle org.eclipse.ui.ide.application 3.3 (not served by any
 * registry): the plain plug-in class of the bundle valrilor.ide.application.
 */
package valrilor.ide.application;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/** The bundle's plug-in class; it holds no state of its own. */
public class Activator extends AbstractUIPlugin {
}
