/*
 * Lazily builds and caches one value per key; subclasses supply the construction, and the method
 * lock makes lookup plus creation atomic.
 */
package com.dalvevel.util.common;

import java.util.HashMap;

/**
 * Protects the creation of a map object behind its retrieval.
 *
 */
public abstract class SynchronizedMap<T>
{
    protected HashMap<String, T> map_;

    public SynchronizedMap() {
        map_ = new HashMap<String, T>();
    }
    
    protected abstract T createObject( String key ) throws Exception;
    
    public synchronized T getOrCreateValue( String key ) throws Exception {

        T val = map_.get( key );

        // An exception from createObject leaves the map unchanged; a null result gets rebuilt on
        // the next call.
        if ( val == null ) {
            val = createObject(key);            
            map_.put( key, val );
        }
        
        return val;
    }
}
