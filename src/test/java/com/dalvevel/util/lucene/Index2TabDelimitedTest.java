/*
 * Checks the index dumper, which writes one line per live document. It uses tab as the delimiter
 * by default, or a comma when set, and replaces the delimiter and newline inside values with the
 * escape character. A field list passed as the fourth argument picks and orders the columns, and a
 * missing field is written as a space.
 */
package com.dalvevel.util.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Index2TabDelimitedTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File index;

    @Before
    public void writeIndex() throws Exception
    {
        // The three rows hold name and note values with an embedded tab, newline and comma, so
        // each test can check escaping under a different delimiter.
        index = TestIndex.write( tmp.newFolder( "index" ), new String[] { "name", "note" },
                new String[] { "a\tb", "one\ntwo" }, new String[] { "x,y", "z" }, new String[] { "deleted", "deleted" } );
        // Deleting doc 2, the third row, leaves two live documents, so each dump must have exactly
        // two lines.
        TestIndex.delete( index, 2 );
    }

    private List<String> lines( File f ) throws Exception
    {
        return Files.readAllLines( f.toPath(), StandardCharsets.UTF_8 );
    }

    @Test
    public void dumpsIndexedFields() throws Exception
    {
        File out = new File( tmp.getRoot(), "out.txt" );
        Index2TabDelimited.main( new String[] { index.getPath(), out.getPath() } );
        List<String> lines = lines( out );
        assertEquals( 2, lines.size() );
        for ( String line : lines ) {
            // "a\tb" would split into three parts if its tab were not escaped, so two parts per
            // line shows escaping happened.
            assertEquals( 2, line.split( "\t" ).length );
        }
    }

    @Test
    public void dumpsFieldListEscapingDelimiterAndNewline() throws Exception
    {
        File out = new File( tmp.getRoot(), "out.txt" );
        // The columns follow the list, note before name. "one\ntwo" becomes "one two", "a\tb"
        // becomes "a b", and the absent "missing" field yields a trailing space.
        Index2TabDelimited.main( new String[] { index.getPath(), out.getPath(), "-", "note,name,missing" } );
        assertEquals( Arrays.asList( "one two\ta b\t ", "z\tx,y\t " ), lines( out ) );
    }

    @Test
    public void otherDelimiterAndEscapeChar() throws Exception
    {
        File out = new File( tmp.getRoot(), "out.txt" );
        Index2TabDelimited dumper = new Index2TabDelimited();
        IndexReader reader = IndexReader.open( FSDirectory.open( index ) );
        try {
            // With a comma delimiter and '_' escape, "x,y" becomes "x_y" and the newline becomes
            // '_', but the tab in "a\tb" is kept.
            dumper.setDelimiter( ',' );
            dumper.setEscapeChar( '_' );
            dumper.dumpIndex( out.getPath(), reader, new Index2TabDelimited.StaticFieldChooser( Arrays.asList( "name", "note" ) ) );
        }
        finally {
            // Sets the delimiter and escape char back to tab and space, the values the other
            // tests' expected output assumes.
            dumper.setDelimiter( '\t' );
            dumper.setEscapeChar( ' ' );
            reader.close();
        }
        assertEquals( Arrays.asList( "a\tb,one_two", "x_y,z" ), lines( out ) );
    }
}
