package ValriLor.util;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Shared listeners for widgets.
 */
public final class Listeners {

	/**
	 * Vetoes input that cannot be part of an Acme identifier. An identifier starts with a letter
	 * (a-z, A-Z, '_' or a Latin-1 letter) and goes on with letters, digits and hyphens, as the
	 * IDENTIFIER token of the Armani grammar says. Deleting is always allowed; inserted text is
	 * refused if it holds any other character, or if it would put something other than a letter
	 * at the start of the name.
	 */
	public static final VerifyListener VERIFY_ACMEID = new VerifyListener() {
		public void verifyText(VerifyEvent e) {
			String text = e.text;
			// Empty text means characters are being deleted, which is always let through.
			if (text == null || text.length() == 0)
				return;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// One bad character refuses the whole insertion. For example, pasting "a b" is
				// refused as a whole.
				if (!isLetter(c) && !isDigit(c) && c != '-') {
					e.doit = false;
					return;
				}
			}
			// Only an insertion or replacement at position 0 is checked for its first character.
			// For example, "-x" typed at the start is refused, while typed later it is allowed.
			if (e.start == 0 && !isLetter(text.charAt(0)))
				e.doit = false;
		}
	};

	private Listeners() {
	}

	/** A LETTER of the grammar: a-z, A-Z, '_', U+00C0-U+00D6, U+00D8-U+00F6, U+00F8-U+00FF. */
	private static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
			|| (c >= '\u00c0' && c <= '\u00d6') || (c >= '\u00d8' && c <= '\u00f6')
			|| (c >= '\u00f8' && c <= '\u00ff');
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
