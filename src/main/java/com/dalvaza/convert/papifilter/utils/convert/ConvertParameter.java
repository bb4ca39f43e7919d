package com.dalvaza.convert.papifilter.utils.convert;

/**
 * A named parameter added to the query of a convert call.
 */
public class ConvertParameter
{
    private final String name;
    private final String value;

    public ConvertParameter(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return name + "=" + value;
    }
}
