/*
 * Stands in for a MongoDB server, which cannot be installed here: an in-memory server
 * (mongo-java-server) that speaks MongoDB's wire protocol, with the one geo query that
 * MongoDbService sends, {field: {$within: {$center: [[x, y], radius]}}}, added.
 */
package mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;

import java.util.List;
import java.util.Map;

public class MongoStandIn extends MemoryBackend
{
    @Override
    public MemoryDatabase openOrCreateDatabase( String databaseName )
    {
        return new MemoryDatabase( databaseName, getCursorRegistry() )
        {
            @Override
            protected MemoryCollection openOrCreateCollection( String collectionName, CollectionOptions options )
            {
                return new MemoryCollection( this, collectionName, options, cursorRegistry )
                {
                    @Override
                    protected boolean documentMatchesQuery( Document document, Document query )
                    {
                        Document rest = new Document();
                        for ( Map.Entry<String, Object> entry : query.entrySet() ) {
                            List<?> center = center( entry.getValue() );
                            if ( center == null ) {
                                rest.put( entry.getKey(), entry.getValue() );
                            } else if ( !within( document.get( entry.getKey() ), center ) ) {
                                return false;
                            }
                        }
                        return super.documentMatchesQuery( document, rest );
                    }
                };
            }
        };
    }

    /**
     * The [[x, y], radius] of a {$within: {$center: ...}} condition, or null for any other.
     */
    static List<?> center( Object condition )
    {
        Object within = condition instanceof Document ? ( (Document)condition ).get( "$within" ) : null;
        Object center = within instanceof Document ? ( (Document)within ).get( "$center" ) : null;
        return center instanceof List ? (List<?>)center : null;
    }

    /**
     * Flat distance from the centre, in the units of the stored pair.
     */
    static boolean within( Object point, List<?> center )
    {
        // A point stored as an embedded document never matches in this stub, unlike MongoDB, which
        // accepts such a document as a coordinate pair.
        if ( !( point instanceof List ) || ( (List<?>)point ).size() < 2 ) {
            return false;
        }
        List<?> p = (List<?>)point;
        List<?> c = (List<?>)center.get( 0 );
        double dx = ( (Number)p.get( 0 ) ).doubleValue() - ( (Number)c.get( 0 ) ).doubleValue();
        double dy = ( (Number)p.get( 1 ) ).doubleValue() - ( (Number)c.get( 1 ) ).doubleValue();
        return Math.sqrt( dx * dx + dy * dy ) <= ( (Number)center.get( 1 ) ).doubleValue();
    }

    public static void main( String[] args )
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 27017;
        new MongoServer( new MongoStandIn() ).bind( "127.0.0.1", port );
        System.out.println( "MongoDB stand-in serving on 127.0.0.1:" + port );
    }
}
