package com.dalvevel.util.common;

/**
 * Simple interface that allows construction of objects via a builder
 *
 */
public interface Builder<T> {
    public T build();
    /**
     * Reports the class that build() produces without having to call build().
     */
    public Class<T> buildClass();
}
