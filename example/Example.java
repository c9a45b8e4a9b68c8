/*
 * Writes three sample listings into a new Lucene index in a temporary directory, searches it for
 * listings within the radius of a point, and prints each match with the distance the filter
 * recorded and a second distance computed from its stored coordinates. It then saves the same
 * listings into a MongoDB collection, ensures a 2D index on it, and prints the listings the
 * service finds within the same radius. The index must be written and closed before the shared
 * searcher is opened on its path. The collection is emptied first, so repeated runs do not pile up
 * copies.
 */
package example;

import com.dalvevel.util.common.MapUtil;
import com.dalvevel.util.geo.GeoCalc;
import com.dalvevel.util.lucene.LocalezeTools;
import com.dalvevel.util.lucene.NullSafeGeoFilter;
import com.dalvevel.util.lucene.SynchronizedSearcherMap;
import com.dalvevel.util.mongodb.MongoDbService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.apache.lucene.store.FSDirectory;

/**
 * Finds listings within 10 miles of a point, in a Lucene index and in MongoDB.
 * Arguments: [lat lng [mongo host:port]], by default 34.06 -118.30 127.0.0.1:27017.
 */
public class Example
{
    public static void main( String[] args ) throws Exception
    {
        // Both coordinates are read only when at least two arguments are given, so a single
        // argument is ignored and both defaults apply.
        double lat = args.length >= 2 ? Double.parseDouble( args[0] ) : 34.06;
        double lng = args.length >= 2 ? Double.parseDouble( args[1] ) : -118.30;
        String host = args.length >= 3 ? args[2] : "127.0.0.1:27017";
        double miles = 10;
        // Each row is name, latitude, longitude and zip. The coordinates are boxed Doubles, which
        // the (Double) casts below depend on.
        Object[][] listings = { { "Downtown Diner", 34.05, -118.25, "90012" },
                { "Hollywood Books", 34.10, -118.33, "90028" }, { "Manhattan Bagels", 40.71, -74.00, "10007" } };

        // A new temporary directory is used on each run, and the true flag below creates a new
        // index there rather than appending to one.
        File dir = Files.createTempDirectory( "listings" ).toFile();
        IndexWriter writer = new IndexWriter( FSDirectory.open( dir ), LocalezeTools.localezeAnalyzer(), true,
                IndexWriter.MaxFieldLength.UNLIMITED );
        for ( Object[] l : listings ) {
            Document doc = new Document();
            doc.add( new Field( "name", (String)l[0], Field.Store.YES, Field.Index.ANALYZED ) );
            // Minus signs are written as 'm', so -118.25 is stored as "m118.25". The search loop
            // turns 'm' back into '-' before parsing.
            doc.add( new Field( "latitude_range", l[1].toString().replace( '-', 'm' ), Field.Store.YES, Field.Index.NOT_ANALYZED ) );
            doc.add( new Field( "longitude_range", l[2].toString().replace( '-', 'm' ), Field.Store.YES, Field.Index.NOT_ANALYZED ) );
            // The geohash is computed from the numeric coordinates, not from the 'm'-encoded
            // strings.
            doc.add( new Field( "geohash", GeoHashUtils.encode( (Double)l[1], (Double)l[2] ), Field.Store.YES, Field.Index.NOT_ANALYZED ) );
            doc.add( new Field( LocalezeTools.ZIP, (String)l[3], Field.Store.YES, Field.Index.ANALYZED ) );
            writer.addDocument( doc );
        }
        // Closing commits the documents, so the searcher opened next sees all three.
        writer.close();

        // The searcher is shared per directory path, and a second request for the same path
        // returns the same instance.
        IndexSearcher searcher = SynchronizedSearcherMap.instance().getOrCreateValue( dir.getPath() );
        // The filter starts from every document and keeps those within the given miles of lat,
        // lng. Its cache reads the latitude_range, longitude_range and name fields.
        NullSafeGeoFilter filter = new NullSafeGeoFilter( new QueryWrapperFilter( new MatchAllDocsQuery() ), lat, lng, miles,
                new NullSafeGeoFilter.GeoHashCache( "latitude_range", "longitude_range", "name", searcher.getIndexReader() ),
                "geohash" );
        System.out.println( "Lucene, within " + miles + " miles of " + lat + ", " + lng + ":" );
        // At most 10 hits are returned, which covers the three listings.
        for ( ScoreDoc hit : searcher.search( new MatchAllDocsQuery(), filter, 10 ).scoreDocs ) {
            Document doc = searcher.doc( hit.doc );
            // GeoCalc takes longitude before latitude for both points, and each stored value has
            // its 'm' turned back into '-' first.
            double accurate = GeoCalc.getDistanceAccurate( lng, lat,
                    Double.parseDouble( doc.get( "longitude_range" ).replace( 'm', '-' ) ),
                    Double.parseDouble( doc.get( "latitude_range" ).replace( 'm', '-' ) ), GeoCalc.MILES );
            // The filter records distances during the search above, keyed by doc id, so this
            // lookup only works after that search has run with this filter.
            System.out.printf( "  %s: %.2f miles (GeoCalc: %.2f)%n", doc.get( "name" ), filter.getDistances().get( hit.doc ), accurate );
        }

        MongoDbService service = new MongoDbService();
        // The host is set before init, which uses it to connect.
        service.setMongoHost( host );
        service.init();
        service.remove( "example", "listings" );
        for ( Object[] l : listings ) {
            // loc holds latitude first and then longitude, the same order as the lat and lng
            // passed to findClosest.
            service.save( MapUtil.mapOf( "name", l[0], "zip", l[3], "loc", Arrays.asList( l[1], l[2] ) ), "example", "listings" );
        }
        service.ensure2DIndex( "example", "listings" );
        System.out.println( "MongoDB at " + host + ", within " + miles + " miles:" );
        for ( Map<String, Object> found : service.findClosest( lat, lng, miles, "loc", 0, null, "example", "listings" ) ) {
            System.out.println( "  " + found.get( "name" ) + " at " + found.get( "loc" ) );
        }
        // Closes the client connection held in the service's mongo field.
        service.mongo.close();
    }
}
