/*
 * Restricts another filter's matches to documents whose stored geohash lies within a distance in
 * miles of a fixed point. The geohashes of a whole index are copied once into ListGeoHashCache so
 * the same array can back many queries. getDocIdSet wraps each segment's result from the starting
 * filter, decodes each candidate's geohash, and records the distance of every match in the
 * inherited distances map.
 */
package com.dalvevel.util.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredDocIdSet;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.apache.lucene.spatial.tier.DistanceUtils;

/**
 * Distance filter that matches documents by the geohashes held in a cache.
 * This also lets the user store and retrieve the cache.
 * 
 */
public class ListGeoFilter extends WhereDistanceFilter
{
    private static final long serialVersionUID = 1L;
    private double lat;
    private double lng;
    private ListGeoHashCache cache_;
    private String geoHashField;

    /**
     * Cache for the geohash pulled from the index.  Instead of raw
     * coordinates use you this that way you can provide a guarantee from
     * one query to the other that will be in the same spot
     */
    public static class ListGeoHashCache
    {
        private final String[] geoHashValues_;
        
        public ListGeoHashCache( String field, IndexReader reader )
            throws IOException
        {   
            // clone() gives the cache its own array, indexed by top-level document number of the
            // reader passed in.
            geoHashValues_ = FieldCache.DEFAULT.getStrings(reader, field ).clone();
        }
    }

    public ListGeoFilter( Filter startingFilter, double lat, double lng, double miles, ListGeoHashCache cache, String geoHashField) 
    {
        super(startingFilter, miles);
        if ( cache == null ) {
            throw new IllegalStateException("NullsafeGeoFilter isn't really null safe! " +
                    "Needs a non-null cache");
        }
        
        this.lat = lat;
        this.lng = lng;
        cache_ = cache;
        this.geoHashField= geoHashField;
    }

    @Override
    public DocIdSet getDocIdSet( final IndexReader reader ) throws IOException 
    {
        // Each call claims the next block of numbers: with segments of 100 and 50 docs, the second
        // gets docBase 100 and its doc 5 reads cache slot 105. This assumes segments arrive in
        // order, once each, from the same reader the cache was built on.
        final int docBase = nextDocBase;
        nextDocBase += reader.maxDoc();
    
        return new FilteredDocIdSet( startingFilter.getDocIdSet( reader ) ) 
        {
            @Override
            public boolean match( int doc ) 
            {   
                // The doc may lie beyond the cached values.
                if ( doc + docBase >= cache_.geoHashValues_.length ) {
                    return false;
                }
                
                String geoHash = cache_.geoHashValues_[doc + docBase];
                
                // Documents without a geohash never match.
                if ( geoHash == null || geoHash.isEmpty() ) {
                    return false;
                }
                
                double[] coords = GeoHashUtils.decode( geoHash );
                double x = coords[0];
                double y = coords[1];
    
                double d = DistanceUtils.getInstance().getDistanceMi( lat, lng, x, y );
                
                // Only points strictly closer than the distance match; a point exactly at the
                // radius is excluded and its distance is not recorded.
                if ( d < distance ) 
                {
                    distances.put( doc + docBase, d );
                    return true;
                    
                } else 
                {
                    return false;         
                }
            }
        };
    }
    
    @Override
    public boolean equals( Object o ) 
    {
        if ( this == o ) {
            return true;
        }
      
        if ( !( o instanceof ListGeoFilter ) ) {
            return false;
        }
        
        // The cache is left out, so two filters on different caches but equal parameters compare
        // equal; hashCode uses the same fields.
        ListGeoFilter other = ( ListGeoFilter )o;    
        
        if ( startingFilter.equals( other.startingFilter )
           && distance == other.distance
           && lat == other.lat
           && lng == other.lng 
           && geoHashField.equals(other.geoHashField) ) {
            return true;
        }
        
        return false;
    }
  
    @Override
    public int hashCode() 
    {
        int h = Double.valueOf( distance ).hashCode();
        h ^= startingFilter.hashCode();
        h ^= Double.valueOf( lat ).hashCode();
        h ^= Double.valueOf( lng ).hashCode();
        h ^= geoHashField.hashCode();
        
        return h;
    }
}
