package ValriLor.ui.editors.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

/**
 * Colours Acme/Armani text: keywords, strings, and single-line and multi-line comments.
 */
public class AcmeCodeScanner extends RuleBasedScanner {

    /**
     * The keywords of the Armani grammar (peltaZa's ArmaniParser.jj). The language ignores their
     * case, and so does the scanner.
     */
    private static String[] _keywords = {
        "import", "family", "style", "system", "design", "component", "connector", "port",
        "role", "group", "members", "element", "type", "property", "properties", "extends",
        "with", "new", "extended", "attachment", "attachments", "to", "representation", "rep",
        "bindings", "int", "float", "boolean", "string", "set", "sequence", "record", "enum",
        "any", "true", "false", "rule", "invariant", "heuristic", "analysis", "external",
        "forall", "exists", "unique", "select", "collect", "in", "and", "or", "union",
        "intersection", "difference"
    };

    /**
     * Identifiers as the grammar reads them: a letter or underscore, then letters, digits,
     * underscores and hyphens.
     */
    static class AcmeWordDetector implements IWordDetector {
        /**
         * Digits and hyphens cannot start a word. In "2port" the digit falls to the default token,
         * and "port" is then read on its own as a keyword.
         */
        public boolean isWordStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        /**
         * Hyphens count inside a word, so "a-b" is one identifier rather than two words with a
         * minus between them.
         */
        public boolean isWordPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '-';
        }
    }

    static class AcmeWhitespaceDetector implements IWhitespaceDetector {
        public boolean isWhitespace(char c) {
            return Character.isWhitespace(c);
        }
    }

    public AcmeCodeScanner(AcmeColorProvider provider) {
        IToken keyword = new Token(new TextAttribute(provider.getColor(AcmeColorProvider.KEYWORD), null, SWT.BOLD));
        IToken string = new Token(new TextAttribute(provider.getColor(AcmeColorProvider.STRING)));
        IToken comment = new Token(new TextAttribute(provider.getColor(AcmeColorProvider.SINGLE_LINE_COMMENT)));
        IToken multiComment = new Token(new TextAttribute(provider.getColor(AcmeColorProvider.MULTI_LINE_COMMENT)));
        IToken other = new Token(new TextAttribute(provider.getColor(AcmeColorProvider.DEFAULT)));

        List rules = new ArrayList();
        // Rules are tried in list order at each position, and the first match wins. Comments and
        // strings come before the word rule, so keywords inside them keep the comment or string
        // colour.
        rules.add(new EndOfLineRule("//", comment));
        // Documents without the comment partition (rule texts) get their block comments here.
        rules.add(new MultiLineRule("/*", "*/", multiComment, (char) 0, true));
        // A backslash escapes the next character, so \" does not close the string.
        rules.add(new SingleLineRule("\"", "\"", string, '\\'));
        rules.add(new WhitespaceRule(new AcmeWhitespaceDetector()));

        // Words that are not keywords are read whole as plain text, so "port" inside
        // "my-port-name" is not coloured.
        WordRule wordRule = new WordRule(new AcmeWordDetector(), other, true);
        // Every keyword maps to the same bold token, so adding a word to _keywords is all it takes
        // to colour it.
        for (int i = 0; i < _keywords.length; i++)
            wordRule.addWord(_keywords[i], keyword);
        rules.add(wordRule);

        // Characters that no rule matches, such as braces and digits, come back one at a time as
        // plain text.
        setDefaultReturnToken(other);
        IRule[] result = new IRule[rules.size()];
        rules.toArray(result);
        setRules(result);
    }
}
