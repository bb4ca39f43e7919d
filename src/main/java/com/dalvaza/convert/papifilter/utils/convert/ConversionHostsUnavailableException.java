package com.dalvaza.convert.papifilter.utils.convert;

import com.dalvaza.convert.papifilter.utils.convert.exception.ConversionException;

/**
 * Adds no state of its own; each constructor only forwards to ConversionException, so callers can
 * catch it as one.
 */
public class ConversionHostsUnavailableException extends ConversionException
{
    private static final long serialVersionUID = 1L;

    public ConversionHostsUnavailableException()
    {
        super();
    }

    public ConversionHostsUnavailableException(String message)
    {
        super(message);
    }

    public ConversionHostsUnavailableException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConversionHostsUnavailableException(Throwable cause)
    {
        super(cause);
    }
}
