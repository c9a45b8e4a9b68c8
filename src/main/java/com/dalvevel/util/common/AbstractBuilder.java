package com.dalvevel.util.common;

/**
 * A good implementation of builder that makes life easier to extend
 *
 */
public abstract class AbstractBuilder<T> implements Builder<T>
{
    private final Class<T> typeClass;
    
    /**
     * Subclasses pass their product class because T is erased at runtime.
     */
    protected AbstractBuilder( Class<T> typeClass  )
    {
        this.typeClass = typeClass;
    }
    
    public Class<T> buildClass()
    {
        return this.typeClass;
    }

}
