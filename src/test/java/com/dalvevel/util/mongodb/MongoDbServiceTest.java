/*
 * Starts an in-memory MongoDB server once for the class, on a port it picks, and points one shared
 * service at it. Every test writes to its own collection in the "test" database, so the tests do
 * not see each other's documents. The tests cover saving and finding with projections, single,
 * multi and upsert updates, sorting and limits, removal, collection creation, a keyword index, and
 * radius queries on a 2D index.
 */
package com.dalvevel.util.mongodb;

import static com.dalvevel.util.common.MapUtil.mapOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;

import de.bwaldvogel.mongo.MongoServer;
import mongodb.MongoStandIn;

public class MongoDbServiceTest
{
    private static final String DB = "test";
    private static MongoServer server;
    private static MongoDbService service;

    @BeforeClass
    public static void start()
    {
        // The backend adds the $within/$center query that the radius searches send.
        server = new MongoServer( new MongoStandIn() );
        service = new MongoDbService();
        // bind() returns the address the server took, and the host is set from its port before
        // init connects.
        service.setMongoHost( "127.0.0.1:" + server.bind().getPort() );
        service.init();
    }

    @AfterClass
    public static void stop()
    {
        // The client is closed before the server shuts down.
        service.mongo.close();
        server.shutdownNow();
    }

    /**
     * Collects one key's value from each document in result order, with null where the key is
     * absent.
     */
    private static List<Object> values( List<Map<String, Object>> docs, String key )
    {
        List<Object> values = new ArrayList<Object>();
        for ( Map<String, Object> doc : docs ) {
            values.add( doc.get( key ) );
        }
        return values;
    }

    private static HashSet<Object> setOf( Object... values )
    {
        return new HashSet<Object>( Arrays.asList( values ) );
    }

    @Test
    public void saveAndFind()
    {
        service.save( mapOf( "name", "a", "city", "LA" ), DB, "places" );
        service.saveMulti( Arrays.asList( mapOf( "name", "b", "city", "LA" ), mapOf( "name", "c", "city", "NY" ) ), DB, "places" );
        assertEquals( setOf( "a", "b" ), new HashSet<Object>( values( service.find( mapOf( "city", "LA" ), DB, "places" ), "name" ) ) );
        assertEquals( 3, service.find( DB, "places" ).size() );
        // With the projection {city: 1}, the result holds only _id and city.
        Map<String, Object> one = service.findOne( mapOf( "name", "c" ), mapOf( "city", 1 ), DB, "places" );
        assertEquals( setOf( "_id", "city" ), new HashSet<Object>( one.keySet() ) );
        assertEquals( "NY", one.get( "city" ) );
        // A query with no match yields an empty map rather than null.
        assertTrue( service.findOne( mapOf( "name", "z" ), null, DB, "places" ).isEmpty() );
    }

    @Test
    public void updateAndUpsert()
    {
        // Two identical documents let the next updates show whether one or both matches change.
        service.saveMulti( Arrays.asList( mapOf( "k", 1, "v", 0 ), mapOf( "k", 1, "v", 0 ) ), DB, "counts" );
        // This form changes only one of the two matches, so exactly one document has v 1
        // afterwards.
        service.update( mapOf( "k", 1 ), mapOf( "$set", mapOf( "v", 1 ) ), DB, "counts" );
        assertEquals( 1, service.find( mapOf( "v", 1 ), DB, "counts" ).size() );
        // No document has k 2, so with the upsert flag set, the given document is inserted.
        service.upsert( mapOf( "k", 2 ), mapOf( "k", 2, "v", 5 ), true, false, DB, "counts" );
        assertEquals( 5, service.findOne( mapOf( "k", 2 ), null, DB, "counts" ).get( "v" ) );
        // With the last flag true, both documents with k 1 are updated.
        service.update( mapOf( "k", 1 ), mapOf( "$set", mapOf( "v", 7 ) ), false, true, DB, "counts" );
        assertEquals( 2, service.find( mapOf( "v", 7 ), DB, "counts" ).size() );
    }

    @Test
    public void findAndSortAndFind5()
    {
        service.saveMulti( Arrays.asList( mapOf( "n", 2 ), mapOf( "n", 3 ), mapOf( "n", 1 ) ), DB, "sorted" );
        assertEquals( Arrays.asList( 1, 2, 3 ), values( service.findAndSort( "n", MongoDbService.Sort.ASC, DB, "sorted" ), "n" ) );
        assertEquals( Arrays.asList( 3, 2, 1 ), values( service.findAndSort( "n", MongoDbService.Sort.DESC, DB, "sorted" ), "n" ) );
        // The leading 2 limits the sorted result to its first two documents.
        assertEquals( Arrays.asList( 1, 2 ), values( service.findAndSort( 2, "n", MongoDbService.Sort.ASC, DB, "sorted" ), "n" ) );

        String id = service.findOne( mapOf( "n", 2 ), null, DB, "sorted" ).get( "_id" ).toString();
        // Given the id of the n 2 document and an empty query, find5 is expected to return the
        // other two documents.
        assertEquals( setOf( 1, 3 ), new HashSet<Object>( values( service.find5( mapOf(), DB, "sorted", id ), "n" ) ) );
    }

    @Test
    public void removeAndCollections()
    {
        service.saveMulti( Arrays.asList( mapOf( "r", 1 ), mapOf( "r", 2 ), mapOf( "r", 3 ) ), DB, "removed" );
        // findAndRemove returns the removed document, so a second call with the same query finds
        // nothing and returns an empty map.
        assertEquals( 1, service.findAndRemove( mapOf( "r", 1 ), DB, "removed" ).get( "r" ) );
        assertTrue( service.findAndRemove( mapOf( "r", 1 ), DB, "removed" ).isEmpty() );
        service.remove( mapOf( "r", 2 ), DB, "removed" );
        assertEquals( Arrays.asList( 3 ), values( service.find( DB, "removed" ), "r" ) );
        service.remove( DB, "removed" );
        assertTrue( service.find( DB, "removed" ).isEmpty() );

        service.addCollection( DB, "added" );
        service.save( mapOf( "a", 1 ), DB, "added" );
        // A second addCollection on an existing collection must not fail or drop its document.
        service.addCollection( DB, "added" );
        assertTrue( service.getCollection( DB, "added" ).getDB().collectionExists( "added" ) );
        assertEquals( 1, service.find( DB, "added" ).size() );
        service.ensureKeywordIndex( DB, "added" );
        // Entry 0 of the index info is MongoDB's default _id index, so the keyword index is entry
        // 1.
        assertEquals( new BasicDBObject( "keywords", 1 ), service.getCollection( DB, "added" ).getIndexInfo().get( 1 ).get( "key" ) );
    }

    @Test
    public void findClosestWithinMiles()
    {
        // The 2D index is created before any document is saved, the reverse of the order in
        // Example.
        service.ensure2DIndex( DB, "geo" );
        service.saveMulti( Arrays.asList( mapOf( "name", "downtown", "loc", Arrays.asList( 34.05, -118.25 ) ),
                mapOf( "name", "hollywood", "loc", Arrays.asList( 34.10, -118.33 ) ),
                mapOf( "name", "manhattan", "loc", Arrays.asList( 40.71, -74.00 ) ) ), DB, "geo" );
        // Manhattan lies far outside 10 miles, and the size check rules out duplicates.
        List<Object> near = values( service.findClosest( 34.06, -118.30, 10, "loc", 0, null, DB, "geo" ), "name" );
        assertEquals( setOf( "downtown", "hollywood" ), new HashSet<Object>( near ) );
        assertEquals( 2, near.size() );
        assertTrue( setOf( "downtown", "hollywood" ).contains(
                service.findClosestOne( 34.06, -118.30, 10, "loc", null, DB, "geo" ).get( "name" ) ) );
        // Nothing lies within 10 miles of 0, 0, so findClosestOne returns an empty map.
        assertTrue( service.findClosestOne( 0, 0, 10, "loc", null, DB, "geo" ).isEmpty() );
        // A query document narrows the radius search to the listing named manhattan.
        assertFalse( service.findClosestOne( 40.7, -74.0, 10, "loc", mapOf( "name", "manhattan" ), DB, "geo" ).isEmpty() );
    }
}
