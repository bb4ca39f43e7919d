package com.dalvaza.convert.papifilter.utils.convert.exception;

/**
 * The convert service was reached but failed to convert the document.
 */
public class FailedConversionException extends ConversionException
{
    private static final long serialVersionUID = 1L;

    public FailedConversionException(String message)
    {
        super(message);
    }

    public FailedConversionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
