package ValriLor.ui.editors.text;

import org.eclipse.jface.text.rules.RuleBasedScanner;

/**
 * Static vars that we care to ensure are around until the plugin exits
 */
public class AcmeEditorEnvironment {

	private static AcmeColorProvider _colorProvider = null;
	private static AcmeCodeScanner _codeScanner = null;
	
	
	/**
	 * Created on first call and shared after that, so every caller gets the same provider for the
	 * life of the plugin.
	 */
	public static AcmeColorProvider getAcmeColorProvider(){
		if (_colorProvider == null)
			_colorProvider = new AcmeColorProvider();
		return _colorProvider;
	}
	
	
	public static RuleBasedScanner getAcmeCodeScanner(){
		// Built on the shared color provider, so the scanner and its callers use one set of
		// colors.
		if (_codeScanner == null)
			_codeScanner = new AcmeCodeScanner(getAcmeColorProvider());
		return _codeScanner;
	}
	
}
