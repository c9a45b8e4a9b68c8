/*
 * Runs the reader twice: once to turn an index of source, target and ordinality rows into a binary
 * file, and once, with "-" as the first argument, to dump that file as text. It checks that a row
 * with a non-numeric source is counted as bad and that a deleted row is left out.
 */
package com.dalvevel.util.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NearestNeighborReaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsBinFileAndDumpsItAsText() throws Exception
    {
        // The second row's source "x" is not a number and should be reported as the one bad line.
        File index = TestIndex.write( tmp.newFolder( "index" ),
                new String[] { "source", "target", "ordinality", "latitude_range", "longitude_range", "similarity" },
                new String[] { "1", "7", "1", "34.05", "-118.24", "0.5" }, new String[] { "x", "8", "1", "34.05", "-118.24", "0.5" },
                new String[] { "2", "9", "1", "34.05", "-118.24", "0.5" }, new String[] { "1", "5", "2", "34.05", "-118.24", "0.5" },
                new String[] { "2", "6", "2", "34.05", "-118.24", "0.5" } );
        // Deleting doc 4, the fifth row (source 2, target 6), keeps target 6 out of the output.
        TestIndex.delete( index, 4 );

        File bin = new File( tmp.getRoot(), "nn.bin" );
        File text = new File( tmp.getRoot(), "nn.txt" );
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to read the bad-line message and is restored in finally,
        // even if main throws.
        System.setOut( new PrintStream( printed, true ) );
        try {
            NearestNeighborReader.main( new String[] { index.getPath(), bin.getPath() } );
            NearestNeighborReader.main( new String[] { "-", bin.getPath(), text.getPath() } );
        }
        finally {
            System.setOut( out );
        }
        assertTrue( printed.toString().contains( "found 1 bad lines." ) );
        // Each line is a source followed by target and ordinality pairs, so "1 7 1 5 2" is source
        // 1 with 7 at 1 and 5 at 2. Source 2 keeps only 9.
        assertEquals( new HashSet<String>( Arrays.asList( "1 7 1 5 2", "2 9 1" ) ),
                new HashSet<String>( Files.readAllLines( text.toPath(), StandardCharsets.UTF_8 ) ) );
    }
}
