/*
 * Writes a small listing index once for the class, with each document in its own segment, and
 * shares one searcher across all tests. Both geo filters are run around a point in central Los
 * Angeles with a 10-mile radius and must keep only the two Los Angeles listings. The near helper
 * also checks that a distance is recorded for every kept document and for no other. Other tests
 * cover the zip-preserving analyzer and the per-path searcher map.
 */
package com.dalvevel.util.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.apache.lucene.spatial.tier.DistanceFilter;
import org.apache.lucene.store.FSDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A few listings around Los Angeles, one in New York and one without coordinates.
 */
public class ListingIndexTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File index;
    private static IndexSearcher searcher;
    /**
     * This filter matches every document and serves as the starting filter for each geo filter.
     */
    private static final Filter ALL = new QueryWrapperFilter( new MatchAllDocsQuery() );

    @BeforeClass
    public static void writeIndex() throws Exception
    {
        // Negative longitudes are written with 'm', as Example does, while the geohash is encoded
        // from the numbers. "nowhere" gets no coordinate fields at all, because TestIndex skips
        // nulls.
        index = TestIndex.write( tmp.newFolder( "listings" ), new String[] { "name", "latitude_range", "longitude_range", "geohash" },
                new String[] { "downtown", "34.05", "m118.25", GeoHashUtils.encode( 34.05, -118.25 ) },
                new String[] { "hollywood", "34.10", "m118.33", GeoHashUtils.encode( 34.10, -118.33 ) },
                new String[] { "manhattan", "40.71", "m74.00", GeoHashUtils.encode( 40.71, -74.00 ) },
                new String[] { "nowhere", null, null, null } );
        searcher = new IndexSearcher( FSDirectory.open( index ) );
    }

    @AfterClass
    public static void close() throws Exception
    {
        // The shared searcher is closed once, after every test in the class has run.
        searcher.close();
    }

    /**
     * Searches all listings through the filter and checks each kept one's recorded distance.
     */
    private Set<String> near( DistanceFilter filter ) throws Exception
    {
        Set<String> names = new HashSet<String>();
        // A limit of 10 covers all four documents, so no kept listing is cut off.
        for ( ScoreDoc hit : searcher.search( new MatchAllDocsQuery(), filter, 10 ).scoreDocs ) {
            names.add( searcher.doc( hit.doc ).get( "name" ) );
            double d = filter.getDistances().get( hit.doc );
            // The lower bound is strict, so a kept listing must not sit exactly on the centre, and
            // the upper bound matches the 10-mile radius.
            assertTrue( d > 0 && d < 10 );
        }
        // The filter must record distances only for kept documents, so the New York and "nowhere"
        // listings add no entries.
        assertEquals( names.size(), filter.getDistances().size() );
        return names;
    }

    private static final Set<String> NEAR = new HashSet<String>( Arrays.asList( "downtown", "hollywood" ) );

    @Test
    public void listGeoFilterKeepsListingsWithinRadius() throws Exception
    {
        // This cache reads only the geohash field.
        ListGeoFilter.ListGeoHashCache cache = new ListGeoFilter.ListGeoHashCache( "geohash", searcher.getIndexReader() );
        assertEquals( NEAR, near( new ListGeoFilter( ALL, 34.06, -118.30, 10, cache, "geohash" ) ) );
    }

    @Test
    public void nullSafeGeoFilterKeepsListingsWithinRadius() throws Exception
    {
        // This cache reads the coordinate range fields and name. Its null-aware variant below must
        // give the same two listings despite the document without coordinates.
        NullSafeGeoFilter.GeoHashCache cache = new NullSafeGeoFilter.GeoHashCache( "latitude_range", "longitude_range",
                "name", searcher.getIndexReader() );
        assertEquals( NEAR, near( new NullSafeGeoFilter( ALL, 34.06, -118.30, 10, cache, "geohash" ) ) );
        NullSafeGeoFilter.GeoHashCache nullAware = new NullSafeGeoFilter.NullAwareGeoHashCache( "latitude_range",
                "longitude_range", "name", searcher.getIndexReader() );
        assertEquals( NEAR, near( new NullSafeGeoFilter( ALL, 34.06, -118.30, 10, nullAware, "geohash" ) ) );
    }

    @Test( expected = IllegalStateException.class )
    public void nullSafeGeoFilterNeedsCache()
    {
        // A null cache is rejected when the filter is constructed, before any search runs.
        new NullSafeGeoFilter( ALL, 34.06, -118.30, 10, null, "geohash" );
    }

    @Test
    public void localezeAnalyzerKeepsZipWhole() throws Exception
    {
        // The zip field must stay one token with its hyphen, while the name field is split into
        // lower-cased words.
        assertEquals( Arrays.asList( "90012-1234" ), tokens( "zip", "90012-1234" ) );
        assertEquals( Arrays.asList( "running", "shoes" ), tokens( "name", "Running Shoes" ) );
    }

    private List<String> tokens( String field, String text ) throws Exception
    {
        TokenStream stream = LocalezeTools.localezeAnalyzer().tokenStream( field, new StringReader( text ) );
        // The attribute is obtained before iterating and holds the text of the current token after
        // each incrementToken.
        TermAttribute term = stream.addAttribute( TermAttribute.class );
        List<String> tokens = new ArrayList<String>();
        while ( stream.incrementToken() ) {
            tokens.add( term.term() );
        }
        return tokens;
    }

    @Test
    public void sharedSearcherPerDirectory() throws Exception
    {
        // The same path must give the same instance. Four hits confirm it sees every document,
        // including the one without coordinates.
        IndexSearcher shared = SynchronizedSearcherMap.instance().getOrCreateValue( index.getPath() );
        assertSame( shared, SynchronizedSearcherMap.instance().getOrCreateValue( index.getPath() ) );
        assertEquals( 4, shared.search( new MatchAllDocsQuery(), 10 ).totalHits );
    }
}
