package com.talsatra.dl.core.base;

import com.google.common.base.Function;

/**
 * A function that renders its input as a string, by {@link #doToString}.
 */
public abstract class ToStringFunction<T> implements Function<T, String> {

    /**
     * Returns the string form of the given value.
     */
    public abstract String doToString(T value);

    @Override
    public String apply(T value) {
        return doToString(value);
    }
}
