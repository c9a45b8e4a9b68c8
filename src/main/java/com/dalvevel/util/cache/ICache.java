package com.dalvevel.util.cache;

/**
 * A cache holds objects by key.
 *
 */
public interface ICache 
{
    /**
     * Keys are strings and values are untyped, so callers cast what they get back.
     */
    public Object getObject(String key);
    public void setObject(String key, Object o);
}
