/*
 * Counts how often each source listing id appears in a tab-separated report, looks up its
 * coordinates in a Lucene index and writes the counts as CSV. getCounts loads latitude, longitude
 * and listing id field caches, inverts the id array with revMap to find each id's document, builds
 * one RootDoc per id and hands the map to serializeCounts. Separately, serializeCache writes
 * source and neighbor pairs as rows, and deSerializeCache reads back a Java-serialized map of
 * DocScore lists.
 */
package com.dalvevel.util.lucene;

import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Writes CSV files of source documents with their coordinates and reference
 * counts, and of nearest neighbor scores.
 *
 */
public class NearestNeighborCSVGenerator {
	
	/**
	 * refcnt_ is the only mutable field and is left out of equals and hashCode, so counting never
	 * changes a RootDoc's hash-map position.
	 */
	public static class RootDoc implements Serializable {
		private static final long serialVersionUID = 8092283032072892858L;
		public final long docId_;
		public final double lat_;
		public final double lng_;
		public int refcnt_ = 0;
		public RootDoc( long id, double lat, double lng ) {
			docId_ = id;
			lat_ = lat;
			lng_ = lng;
		}
		@Override public int hashCode() {
			int hash = 1;
			hash = hash * 31 + (int) this.docId_;
			// Coordinates are scaled and truncated: lat 40.756 contributes 4075. Equal RootDocs
			// have equal fields, so their hashes agree.
			hash = hash * 31 + (int) (this.lat_*100);
			hash = hash * 31 + (int) (this.lng_*100);
			return hash;
		}
		@Override public boolean equals( Object other ) {
			if ( this == other ) {
				return true;
			}
			if ( ! ( other instanceof RootDoc) ) {
				return false;
			}
			return ( this.docId_ == ((RootDoc)other).docId_ && this.lat_ == ((RootDoc)other).lat_ && this.lng_ == ((RootDoc)other).lng_ );
		}
	}
	
	public static class DocScore implements Comparable<DocScore>,Serializable{
		private static final long serialVersionUID = -9049657705238126123L;
		public final long otherId_;
		public final int ordinal_;
		public final double lat_;
		public final double lng_;
		public DocScore( long id, int ord, double lat, double lng ) {
			otherId_ = id;
			ordinal_ = ord;
			lat_ = lat;
			lng_ = lng;
		}
		/**
		 * Sorts ascending by ordinal; the signum of the difference returns -1, 0 or 1.
		 */
		public int compareTo( DocScore o ) {
			// orders by ordinal
			return (int)Math.signum( this.ordinal_ - o.ordinal_ );
		}
		
	}
	
	/**
	 * Maps each value to its array index; a repeated value keeps its last index, so [7, 9, 7] maps
	 * 7 to 2 and 9 to 1.
	 */
	public static TLongIntHashMap revMap( long[] fieldCache ) {
		TLongIntHashMap retval = new TLongIntHashMap();		
		int max = fieldCache.length;
		for ( int i=0 ; i<max ; i++ ) {
			retval.put( fieldCache[ i ], i );
		}
		return retval;	
	}
	
    private static void getCounts( String[] args ) throws CorruptIndexException, IOException {
	
        String reportName = args[0]; // loglikelihood report
        String outputName = args[1]; // counting documents used
        String srcGeoIndexName = args[2];
        
        IndexReader srcGeoReader = IndexReader.open( new NIOFSDirectory(new File(srcGeoIndexName)));
        // The arrays are fetched before the reader is closed and are indexed by document number,
        // matching revMap's values.
        double[] latCache = FieldCache.DEFAULT.getDoubles(srcGeoReader, "latitude_range");            
        double[] lngCache = FieldCache.DEFAULT.getDoubles(srcGeoReader, "longitude_range");            
        TLongIntHashMap srcMap = revMap( FieldCache.DEFAULT.getLongs(srcGeoReader, "listingid") );            
        srcGeoReader.close();
        
      
        TLongObjectHashMap<RootDoc> docs = new TLongObjectHashMap<RootDoc>();
        
        String line;
        BufferedReader reader = new BufferedReader(new FileReader(new File(reportName)));
        while( ( line = reader.readLine() ) != null ) {
        	line = line.trim();
            // Only the first tab column, parsed as a long id, is used; a non-numeric value throws
            // NumberFormatException.
            String[] splitter = line.split("\\t");
            long src = Long.parseLong( splitter[0] );
            
            RootDoc rd = docs.get(src);
            if ( rd == null ) {
                // An id not in srcMap has no coordinates, so its lines are skipped.
                if ( ! srcMap.containsKey(src) ) {
                    continue;
                }
                int docId = srcMap.get(src);
                // Coordinates are captured once, at the id's first report line; later lines only
                // raise refcnt_.
                rd = new RootDoc( src, latCache[docId], lngCache[docId] );
                docs.put(src, rd);
            }
        	rd.refcnt_++;
        }
        reader.close();
        					            
        serializeCounts(outputName, docs);
    }
    
    private static void serializeCounts( String outputFile, TLongObjectHashMap<RootDoc> docs )
		throws IOException
	{
		BufferedWriter bufstr = new BufferedWriter(new FileWriter(new File(outputFile)));
		TLongObjectIterator<RootDoc> iter = docs.iterator();
		while ( iter.hasNext() ) {
			// Trove iterators need advance() before key() and value(); rows come out in hash
			// order, not report order.
			iter.advance();
			long srcId = iter.key();
			RootDoc doc = iter.value();
			// Each row is id,lat,lng,count with no spaces or header.
			bufstr.write(""+srcId+","+doc.lat_+","+doc.lng_+","+doc.refcnt_);
        	bufstr.newLine();
		}
        bufstr.close();
	}
    
    public static void main(String[] args) throws CorruptIndexException, IOException, ClassNotFoundException {
    	
    	// With no arguments, built-in default paths are used.
    	if ( args.length == 0 )
    		args = new String[] { "/h/csdata/experimental/loglikelihoodcounts.txt", "/h/csdata/experimental/doccounts.txt", "/idx/lis" };
    	
        getCounts(args);
    }

	/**
	 * Writes one row per DocScore, each prefixed by its root's id and coordinates; fields are
	 * separated by a comma and a space.
	 */
	public static void serializeCache(
			HashMap<RootDoc, ArrayList<DocScore>> rawCache, String fileName, long maxIdx ) throws IOException 
	{
		BufferedWriter bufstr = new BufferedWriter(new FileWriter(new File(fileName)));
		
		for ( Map.Entry<RootDoc, ArrayList<DocScore>> entry: rawCache.entrySet() ) {
			RootDoc root = entry.getKey();
			ArrayList<DocScore> list = entry.getValue();
			for ( DocScore ds : list ) {
				serializeDocScore(root,ds,bufstr);
			}
		
		}
		bufstr.close();
	}
	
	private static void serializeDocScore(RootDoc src, DocScore target,
			BufferedWriter bufstr) throws IOException {
		bufstr.write(""+src.docId_+", "+src.lat_+", "+src.lng_+", "+target.otherId_+", "+target.ordinal_+", "+target.lat_+", "+target.lng_);
		bufstr.newLine();
	}

	public static TLongObjectHashMap<ArrayList<DocScore>> deSerializeCache( String fileName ) throws IOException, ClassNotFoundException {
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream( fileName );
			BufferedInputStream buf = new BufferedInputStream( fis );
			
			ois = new ObjectInputStream( buf );
			// Only the map type is checked at runtime; the element types are not, so mismatched
			// values fail later when read as DocScore lists.
			return (TLongObjectHashMap<ArrayList<DocScore>>)ois.readObject();
		}
		finally {
			// Closes the stream even when readObject or the stream header fails.
			if ( ois != null ) ois.close();
			else if ( fis != null ) fis.close();
		}
	}
	
	

}
