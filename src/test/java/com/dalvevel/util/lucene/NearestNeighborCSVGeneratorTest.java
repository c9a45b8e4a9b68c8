/*
 * Runs the CSV generator end to end on a two-listing index and a tab-separated report, then checks
 * its helpers. Score lists are written as CSV, a serialized trove map is read back, and an array
 * of ids is turned into a reverse map from id to position.
 */
package com.dalvevel.util.lucene;

import static org.junit.Assert.assertEquals;

import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongObjectHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NearestNeighborCSVGeneratorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countsReportLinesWithCoordinates() throws Exception
    {
        // Each listing is found by listingid and carries the coordinates that the CSV repeats.
        File index = TestIndex.write( tmp.newFolder( "geo" ), new String[] { "listingid", "latitude_range", "longitude_range" },
                new String[] { "100", "34.05", "-118.24" }, new String[] { "200", "40.7", "-74.0" } );
        File report = tmp.newFile( "report.txt" );
        // The first column names a listing. 200 appears twice, 100 once, and 300, which is not in
        // the index, once.
        Files.write( report.toPath(), Arrays.asList( "200\t9\t0.1", "100\t7\t0.3", "300\t1\t0.4", "200\t8\t0.2" ), StandardCharsets.UTF_8 );
        File csv = new File( tmp.getRoot(), "counts.csv" );

        NearestNeighborCSVGenerator.main( new String[] { report.getPath(), csv.getPath(), index.getPath() } );

        // Each indexed listing gets its latitude, longitude and the count of report lines naming
        // it, so 200 gets 2 and 300 gets no line. The output is compared as a set because its
        // order is not fixed.
        assertEquals( new HashSet<String>( Arrays.asList( "100,34.05,-118.24,1", "200,40.7,-74.0,2" ) ),
                new HashSet<String>( Files.readAllLines( csv.toPath(), StandardCharsets.UTF_8 ) ) );
    }

    @Test
    public void scoresAsCsvAndSerializedMapBack() throws Exception
    {
        HashMap<NearestNeighborCSVGenerator.RootDoc, ArrayList<NearestNeighborCSVGenerator.DocScore>> scores =
                new HashMap<NearestNeighborCSVGenerator.RootDoc, ArrayList<NearestNeighborCSVGenerator.DocScore>>();
        ArrayList<NearestNeighborCSVGenerator.DocScore> list = new ArrayList<NearestNeighborCSVGenerator.DocScore>();
        list.add( new NearestNeighborCSVGenerator.DocScore( 7, 1, 1.5, 2.5 ) );
        list.add( new NearestNeighborCSVGenerator.DocScore( 8, 2, 3.5, 4.5 ) );
        scores.put( new NearestNeighborCSVGenerator.RootDoc( 5, 0.5, -0.5 ), list );
        File csv = new File( tmp.getRoot(), "scores.csv" );
        // Every DocScore is written on its own line, after its RootDoc's three values, with
        // comma-space separators.
        NearestNeighborCSVGenerator.serializeCache( scores, csv.getPath(), 0 );
        assertEquals( Arrays.asList( "5, 0.5, -0.5, 7, 1, 1.5, 2.5", "5, 0.5, -0.5, 8, 2, 3.5, 4.5" ),
                Files.readAllLines( csv.toPath(), StandardCharsets.UTF_8 ) );

        TLongObjectHashMap<ArrayList<NearestNeighborCSVGenerator.DocScore>> map =
                new TLongObjectHashMap<ArrayList<NearestNeighborCSVGenerator.DocScore>>();
        map.put( 5, list );
        File bin = new File( tmp.getRoot(), "scores.bin" );
        // The map is written with plain Java serialization so deSerializeCache can read it back.
        ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( bin ) );
        oos.writeObject( map );
        oos.close();
        // Entry 5 holds the two-element list, and its element 1 is the DocScore whose otherId_ is
        // 8.
        assertEquals( 8, NearestNeighborCSVGenerator.deSerializeCache( bin.getPath() ).get( 5 ).get( 1 ).otherId_ );

        // Each id maps to its position, and a repeated id keeps its last position: 30 sits at 0
        // and 2 and maps to 2, while 10 maps to 1.
        TLongIntHashMap rev = NearestNeighborCSVGenerator.revMap( new long[] { 30, 10, 30 } );
        assertEquals( 1, rev.get( 10 ) );
        assertEquals( 2, rev.get( 30 ) );
    }
}
