package peltaZa.core.globals;

/**
 * The operators of design-rule expressions. The instances are compared by identity, and
 * toString() gives the operator as it is written in Armani source: binary operators are printed
 * between their operands, unary ones (NOT_OP, UNARY_MINUS_OP) directly before their operand.
 */
public final class ExpressionOperatorT {

  /** No operator: the node is a literal, a reference or a plain grouping. */
  public static final ExpressionOperatorT NO_OP = new ExpressionOperatorT("");

  /**
   * NOT_OP is written as the symbol "!", unlike the word operators "and" and "or" below it.
   */
  public static final ExpressionOperatorT NOT_OP = new ExpressionOperatorT("!");
  public static final ExpressionOperatorT AND_OP = new ExpressionOperatorT("and");
  public static final ExpressionOperatorT OR_OP = new ExpressionOperatorT("or");
  public static final ExpressionOperatorT IMPLIES_OP = new ExpressionOperatorT("->");
  public static final ExpressionOperatorT IFF_OP = new ExpressionOperatorT("<->");

  public static final ExpressionOperatorT EQUALS_OP = new ExpressionOperatorT("==");
  public static final ExpressionOperatorT NOT_EQUALS_OP = new ExpressionOperatorT("!=");
  public static final ExpressionOperatorT LESS_THAN_OP = new ExpressionOperatorT("<");
  public static final ExpressionOperatorT GREATER_THAN_OP = new ExpressionOperatorT(">");
  public static final ExpressionOperatorT LESS_OR_EQUAL_OP = new ExpressionOperatorT("<=");
  public static final ExpressionOperatorT GREATER_OR_EQUAL_OP = new ExpressionOperatorT(">=");

  public static final ExpressionOperatorT PLUS_OP = new ExpressionOperatorT("+");
  public static final ExpressionOperatorT MINUS_OP = new ExpressionOperatorT("-");
  public static final ExpressionOperatorT MULT_OP = new ExpressionOperatorT("*");
  public static final ExpressionOperatorT DIVIDE_OP = new ExpressionOperatorT("/");
  public static final ExpressionOperatorT MODULO_OP = new ExpressionOperatorT("%");
  /**
   * This has the same symbol as MINUS_OP, so the two can be told apart only by identity, never by
   * toString().
   */
  public static final ExpressionOperatorT UNARY_MINUS_OP = new ExpressionOperatorT("-");

  public static final ExpressionOperatorT SET_UNION_OP = new ExpressionOperatorT("union");
  public static final ExpressionOperatorT SET_INTERSECTION_OP = new ExpressionOperatorT("intersection");
  public static final ExpressionOperatorT SET_DIFFERENCE_OP = new ExpressionOperatorT("difference");
  /**
   * "in" is handled as a comparison by ComparisonExpressionNode and yields a boolean.
   */
  public static final ExpressionOperatorT SET_MEMBER_OP = new ExpressionOperatorT("in");

  private final String symbol;

  /**
   * The constructor is private, so the constants above are the only instances and == is enough to
   * compare operators.
   */
  private ExpressionOperatorT (String symbol) {
    this.symbol = symbol;
  }

  /**
   * Returns the source symbol of the operator, e.g. "and", "==" or "union"; "" for NO_OP.
   */
  public String toString () {
    return symbol;
  }
}
