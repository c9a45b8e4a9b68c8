package com.dalvevel.util.lucene;

import org.apache.lucene.search.Filter;
import org.apache.lucene.spatial.tier.DistanceFilter;

/**
 * Base of the geo distance filters: the starting filter, the radius in miles, the distances of
 * the matched documents and the doc base come from Lucene's DistanceFilter.
 */
public abstract class WhereDistanceFilter extends DistanceFilter
{
    /**
     * DistanceFilter is Serializable, and a fixed version keeps saved filters readable while the
     * fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public WhereDistanceFilter( Filter startingFilter, double distance )
    {
        super( startingFilter, distance );
    }
}
