package com.dalvaza.convert.papifilter.utils.convert.exception;

/**
 * Adds no state of its own; each constructor only forwards to ConversionException, so callers can
 * catch it as one.
 */
public class NoConvertServiceAvailableException extends ConversionException
{
    private static final long serialVersionUID = 1L;

    public NoConvertServiceAvailableException()
    {
        super();
    }

    public NoConvertServiceAvailableException(String message)
    {
        super(message);
    }

    public NoConvertServiceAvailableException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NoConvertServiceAvailableException(Throwable cause)
    {
        super(cause);
    }
}
