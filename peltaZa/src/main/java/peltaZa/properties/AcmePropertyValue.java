package peltaZa.properties;

/**
 * The value of a property: AcmeBoolean, AcmeInt, AcmeFloat, AcmeString, AcmeEnum, AcmeSet,
 * AcmeSequence, AcmeRecord, or a set computed by a design rule
 * (peltaZa.designRules.SetExpressionNode).
 * <p>
 * No method is declared here. Every value's <tt>toString()</tt> gives its text in the language
 * (for example <tt>17</tt>, <tt>"text"</tt>, <tt>{a, b}</tt>), which is also the text written
 * when the owning property is exported.
 * </p>
 */
public interface AcmePropertyValue {
}
