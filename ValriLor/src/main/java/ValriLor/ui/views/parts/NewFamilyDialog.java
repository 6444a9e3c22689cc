/*
 * Specializes the type dialog for families, handing it the family class that is loaded by name
 * once and then cached.
 */
package ValriLor.ui.views.parts;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class NewFamilyDialog extends NewTypeDialog
{
  String _importedFilename;
  
  public NewFamilyDialog(Shell shell, List supers) throws ClassNotFoundException
  {
    super(shell, supers, loadFamilyClass());
  }
  
  private static Class familyClass;
  
  private static Class loadFamilyClass()
  {
    if (familyClass == null)
    {
      try
      {
        // A missing class becomes a NoClassDefFoundError carrying the same message.
        familyClass = Class.forName("peltaZa.elements.AcmeFamily");
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    return familyClass;
  }
  
  public String getImportation()
  {
    return _importedFilename;
  }
}
