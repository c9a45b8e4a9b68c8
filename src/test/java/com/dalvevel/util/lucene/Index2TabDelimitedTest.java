package com.dalvevel.util.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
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
        index = tmp.newFolder( "index" );
        IndexWriter writer = new IndexWriter( FSDirectory.open( index ), new KeywordAnalyzer(), true,
                IndexWriter.MaxFieldLength.UNLIMITED );
        String[][] docs = { { "name", "a\tb", "note", "one\ntwo" }, { "name", "x,y", "note", "z" } };
        for ( String[] fields : docs ) {
            Document doc = new Document();
            for ( int i = 0; i < fields.length; i += 2 ) {
                doc.add( new Field( fields[i], fields[i + 1], Field.Store.YES, Field.Index.NOT_ANALYZED ) );
            }
            writer.addDocument( doc );
        }
        writer.close();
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
            assertEquals( 2, line.split( "\t" ).length );
        }
    }

    @Test
    public void dumpsFieldListEscapingDelimiterAndNewline() throws Exception
    {
        File out = new File( tmp.getRoot(), "out.txt" );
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
            dumper.setDelimiter( ',' );
            dumper.setEscapeChar( '_' );
            dumper.dumpIndex( out.getPath(), reader, new Index2TabDelimited.StaticFieldChooser( Arrays.asList( "name", "note" ) ) );
        }
        finally {
            dumper.setDelimiter( '\t' );
            dumper.setEscapeChar( ' ' );
            reader.close();
        }
        assertEquals( Arrays.asList( "a\tb,one_two", "x_y,z" ), lines( out ) );
    }
}
