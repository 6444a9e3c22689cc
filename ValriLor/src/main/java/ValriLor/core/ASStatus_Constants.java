/*
 * Integer status codes grouped by leading hex digit: 0x100x for file and editor-input problems,
 * 0x200x for null resources or elements, 0x3001 for Acme errors, and 0x101 for an undefined
 * property.
 */
package ValriLor.core;

public interface ASStatus_Constants
{

  public static final int UNDEFINED_PROPERTY        = 0x101;

  public static final int FILE_NOT_FOUND            = 0x1001;
  public static final int FILE_NOT_SYNCHRONIZED     = 0x1002;
  public static final int RESOURCE_TYPE_UNRECOGNIZED= 0x1003;
  public static final int INVALID_EDITOR_INPUT      = 0x1004;
  public static final int DIRECTORY_CREATION_FAILED = 0x1005;
  public static final int IO_ERROR                  = 0x1006;

  public static final int NULL_ASRESOURCE_FILE      = 0x2001;  
  public static final int NULL_ACME_ELEMENT         = 0x2002;

  public static final int ACME_ERROR                = 0x3001;

}
