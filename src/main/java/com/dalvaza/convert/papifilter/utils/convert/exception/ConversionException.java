package com.dalvaza.convert.papifilter.utils.convert.exception;

/**
 * Base of every error a convert call can raise.
 */
public class ConversionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConversionException()
    {
        super();
    }

    public ConversionException(String message)
    {
        super(message);
    }

    public ConversionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConversionException(Throwable cause)
    {
        super(cause);
    }
}
