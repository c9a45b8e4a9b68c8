/*
 * Checks the small helpers in this package: building a map from alternating key and value
 * arguments, taking sub-maps, merging collections when either side may be null, blank-string
 * checks and splitting, and a map that creates its value only once per key.
 */
package com.dalvevel.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CommonTest
{
    @Test
    public void mapOfPairs()
    {
        // A null value still becomes an entry, so "b" counts toward the size of 2 and containsKey
        // finds it.
        Map<String, Object> m = MapUtil.mapOf( "a", 1, "b", null );
        assertEquals( 2, m.size() );
        assertEquals( 1, m.get( "a" ) );
        assertTrue( m.containsKey( "b" ) );
    }

    @Test( expected = ArrayIndexOutOfBoundsException.class )
    public void mapOfOddCount()
    {
        // With an odd argument count, the last key has no value, and the test expects
        // ArrayIndexOutOfBoundsException.
        MapUtil.mapOf( "a", 1, "b" );
    }

    @Test( expected = IllegalArgumentException.class )
    public void mapOfNonStringKey()
    {
        // Keys must be Strings. An Integer key is expected to raise IllegalArgumentException.
        MapUtil.mapOf( 1, "a" );
    }

    @Test
    public void subMapKeepsNullValuesAndSkipsAbsentKeys()
    {
        // "a" is copied, "b" keeps its null value, the absent "x" is skipped, and "c" is left out
        // because it was not requested.
        Map<String, Object> sub = MapUtil.subMap( MapUtil.mapOf( "a", 1, "b", null, "c", 3 ), "a", "b", "x" );
        assertEquals( MapUtil.mapOf( "a", 1, "b", null ), sub );
    }

    @Test
    public void mergeCollections()
    {
        List<String> a = Arrays.asList( "a" );
        // When one side is null, the other argument itself is returned, as assertSame checks.
        assertSame( a, CollectionUtil.merge( null, a ) );
        assertSame( a, CollectionUtil.merge( a, null ) );
        Collection<String> both = CollectionUtil.merge( a, Arrays.asList( "b", "c" ) );
        assertEquals( Arrays.asList( "a", "b", "c" ), both );
    }

    @Test
    public void strings()
    {
        assertTrue( StringUtil.isEmpty( null ) );
        assertTrue( StringUtil.isEmpty( "  " ) );
        assertFalse( StringUtil.isEmpty( " x " ) );
        // The expected result has no token for the 7, so split drops it as well as the comma and
        // spaces.
        assertEquals( Arrays.asList( "a", "bc" ), StringUtil.split( "a, 7 bc" ) );
    }

    @Test
    public void synchronizedMapCreatesOncePerKey() throws Exception
    {
        // The counter is a one-element array so the anonymous subclass can increment it.
        final int[] created = { 0 };
        SynchronizedMap<Object> map = new SynchronizedMap<Object>() {
            protected Object createObject( String key )
            {
                created[0]++;
                return new Object();
            }
        };
        Object first = map.getOrCreateValue( "k" );
        assertSame( first, map.getOrCreateValue( "k" ) );
        assertFalse( first == map.getOrCreateValue( "j" ) );
        // Only two creations happen, one for "k" and one for "j", because the second lookup of "k"
        // reuses the first value.
        assertEquals( 2, created[0] );
    }
}
