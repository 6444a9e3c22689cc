package ValriLor.ui.editors.text;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits an Acme document into multi-line comment partitions and the default partition.
 */
public class AcmePartitionScanner extends RuleBasedPartitionScanner {

    /**
     * Content type of a multi-line comment partition.
     */
    public final static String MULTILINE_COMMENT = "__java_multiline_comment";

    public AcmePartitionScanner() {
        super();
        // The token's data is the content type string under which the viewer configuration
        // registers its comment damager and repairer.
        IToken comment = new Token(MULTILINE_COMMENT);

        // Line comments and strings are read as default text, so a "/*" inside them does not
        // open a comment partition.
        IPredicateRule[] rules = new IPredicateRule[] {
            new EndOfLineRule("//", Token.UNDEFINED),
            new SingleLineRule("\"", "\"", Token.UNDEFINED, '\\'),
            // An unterminated comment runs to the end of the document.
            new MultiLineRule("/*", "*/", comment, (char) 0, true)
        };
        // At each offset the rules are tried in array order, and the first match wins.
        setPredicateRules(rules);
    }
}
