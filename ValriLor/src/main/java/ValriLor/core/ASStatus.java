package ValriLor.core;

import ValriLor.ValriLorPlugin;

import org.eclipse.core.runtime.Status;

/**
 * Status whose plugin id is always the ValriLor plugin's id.
 */
public class ASStatus extends Status implements ASStatus_Constants
{
    
  public ASStatus( int severity, int code, String message, Throwable exception ) {
    super( severity, ValriLorPlugin.getDefault().getID(), code, message, exception );
  }

}
