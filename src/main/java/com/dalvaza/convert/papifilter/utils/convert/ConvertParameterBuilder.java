package com.dalvaza.convert.papifilter.utils.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Builder for a list of additional parameters to be added to convert call.
 *
 */
public class ConvertParameterBuilder
{
    /**
     * Parameters keep insertion order, and duplicate names are all kept.
     */
    private final List<ConvertParameter> parameters = new ArrayList<>();

    public ConvertParameterBuilder()
    {
        this(new ArrayList<>());
    }

    /**
     * Builds a new {@link ConvertParameterBuilder} with the given parameters.
     *
     * @param params
     */
    public ConvertParameterBuilder(ConvertParameter... params)
    {
        // An explicit null array is treated like no parameters.
        this(params != null ? Arrays.asList(params) : null);
    }

    /**
     * Builds a new {@link ConvertParameterBuilder} with the given parameters.
     *
     * @param params
     */
    public ConvertParameterBuilder(Collection<ConvertParameter> params)
    {
        // Copies the entries, so the caller's collection is never modified; null gives an empty
        // builder.
        if (params != null)
        {
            this.parameters.addAll(params);
        }
    }

    /**
     * Adds a parameter to the current builder's state
     *
     * @param name
     *            parameter's name
     * @param value
     *            parameter's value
     * @return this builder
     */
    public ConvertParameterBuilder add(String name, String value)
    {
        this.parameters.add(new ConvertParameter(name, value));
        return this;
    }

    /**
     * @param params
     * @return this builder
     */
    public ConvertParameterBuilder addAll(ConvertParameter... params)
    {
        // Unlike the constructors, the addAll methods reject null with NullPointerException.
        Objects.requireNonNull(params, "Parameters cannot be null");
        return addAll(Arrays.asList(params));
    }

    /**
     * @param params
     * @return this builder
     */
    public ConvertParameterBuilder addAll(Collection<ConvertParameter> params)
    {
        Objects.requireNonNull(params, "Parameters cannot be null");
        this.parameters.addAll(params);
        return this;
    }

    /**
     * Returns the generated convert parameters
     *
     * @return a {@link Collection} of {@link ConvertParameter}
     */
    public Collection<ConvertParameter> build()
    {
        // Returns the builder's own list, not a copy. Later add calls also change a collection
        // returned earlier.
        return this.parameters;
    }

}
