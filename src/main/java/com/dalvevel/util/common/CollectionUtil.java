/*
 * Concatenates two collections into a new list, passing one through unchanged when the other is
 * null.
 */
package com.dalvevel.util.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <code>CollectionUtil</code> provides static methods for merging
 * and manipulating Collection data types.
 * 
 *
 */
public class CollectionUtil 
{
    private CollectionUtil()
    {        
    }

    public static <T> Collection<T> merge( Collection<T> col1, Collection<T> col2 )
    {
        // If one side is null the other is returned as is, not copied; both null yields null.
        if ( col1 == null ) {
            return col2;
        }
        if ( col2 == null ) {
            return col1;
        }
        
        List<T> pl = new ArrayList<T>( col1.size() + col2.size() );
        pl.addAll( col1 );
        pl.addAll( col2 );
        
        return pl;
    }
}
