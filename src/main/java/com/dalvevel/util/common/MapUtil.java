package com.dalvevel.util.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Some utility methods for building Maps
 *
 */
public class MapUtil
{
    private MapUtil()
    {        
    }
    
    /**
     * Selects only some keys from the map.
     * @param fullMap The map to be subsetted
     * @param keys the keys to select
     * @return A submap with the selected keys and their values from the original map.
     */ 
    public static Map<String,Object> subMap(Map<String,Object> fullMap, String... keys) 
    {
        Map<String,Object> subMap = new HashMap<String,Object>();
        for( String key : keys ) 
        {
            // containsKey keeps keys mapped to null, while keys absent from fullMap are silently
            // left out.
            if ( fullMap.containsKey(key) ) 
            {
                Object value = fullMap.get(key);
                subMap.put(key, value);
            }
        }
        return subMap;
    }
  
    
    /**
     * A utility method for creating quick key-value pairs (which is common in function calls).
     * e.g. MapUtil.mapOf( "key1", value1, "key2", value2 ...). 
     * Note that the keys, even numbers, are always Strings.
     * @param values The key-value pairs
     * @throws ArrayIndexOutOfBoundsException Must be an even number of arguments 
     * @throws IllegalArgumentException: Keys must be strings.
     */
    public static Map<String, Object> mapOf( Object... values ) throws ArrayIndexOutOfBoundsException, IllegalArgumentException
    {
        // An odd count means a key has no value; for example, three arguments fail here before any
        // key is checked.
        if ( values.length % 2 != 0 ) {
            throw new ArrayIndexOutOfBoundsException("Query needs pairs");
        }
        
        Map<String, Object> m = new HashMap<String, Object>();

        for ( int i = 0; i < values.length; i += 2 ) 
        {
            // A null key also fails here, since null is not an instance of String.
            if ( !( values[i] instanceof String ) ) {
                throw new IllegalArgumentException("Key should be string!");
            }
            
            // A repeated key keeps the value of its last pair.
            m.put( (String)values[i], values[i + 1] );
        }

        return m;
    }

}
