package com.dalvevel.util.lucene;

import java.io.File;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

/**
 * Writes an index of one segment a row, so filters meet segment-local doc ids: one document a
 * row, each non-null value stored and indexed as one term under the name at its position.
 */
class TestIndex
{
    static File write( File dir, String[] names, String[]... rows ) throws Exception
    {
        // true creates the index afresh, and KeywordAnalyzer keeps each value as a single term.
        IndexWriter writer = new IndexWriter( FSDirectory.open( dir ), new KeywordAnalyzer(), true,
                IndexWriter.MaxFieldLength.UNLIMITED );
        for ( String[] row : rows ) {
            Document doc = new Document();
            for ( int i = 0; i < names.length; i++ ) {
                // A null value leaves the field out of the document entirely.
                if ( row[i] != null ) {
                    doc.add( new Field( names[i], row[i], Field.Store.YES, Field.Index.NOT_ANALYZED ) );
                }
            }
            writer.addDocument( doc );
            // Committing after each document gives every row its own segment.
            writer.commit();
        }
        writer.close();
        return dir;
    }

    static void delete( File dir, int doc ) throws Exception
    {
        // false opens the reader writable, which deleteDocument needs. Closing commits the
        // deletion.
        IndexReader reader = IndexReader.open( FSDirectory.open( dir ), false );
        // Rows are added in order, so doc equals the row's position.
        reader.deleteDocument( doc );
        reader.close();
    }
}
