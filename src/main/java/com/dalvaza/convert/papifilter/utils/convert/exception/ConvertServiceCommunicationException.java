package com.dalvaza.convert.papifilter.utils.convert.exception;

/**
 * The convert service could not be reached, or answered outside the convert protocol.
 */
public class ConvertServiceCommunicationException extends ConversionException
{
    private static final long serialVersionUID = 1L;

    public ConvertServiceCommunicationException(String message)
    {
        super(message);
    }

    public ConvertServiceCommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
