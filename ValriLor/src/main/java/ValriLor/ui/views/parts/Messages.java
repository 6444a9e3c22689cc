package ValriLor.ui.views.parts;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the element view's dialogs, from the bundle ValriLor.ui.views.parts.messages.
 */
public class Messages {

    private static final String BUNDLE_NAME = "ValriLor.ui.views.parts.messages"; //$NON-NLS-1$

    /**
     * The bundle is loaded once during class initialisation. A missing bundle fails there, not in
     * getString, which only handles missing keys.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * The text under the key; a missing key comes back as !key!.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
