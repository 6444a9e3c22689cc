package peltaZa.tools.junli;

/**
 * Acme exception raised when variant replacement fails
 **/
class VariantReplacementException extends Exception
{
    /**
     * Thrown when a variant replacement cannot be completed.
     */
    public VariantReplacementException()
    {
        super();
    }
    
    public VariantReplacementException(String message)
    {
        super(message);
    }
}
