/*
 * Exports every live document of a Lucene index as one line of a delimited text file, one column
 * per chosen field. dumpIndex asks a FieldNameChooser for the column list, either the index's
 * indexed fields or a fixed list, then walks document numbers and hands each document to dumpDoc.
 * The delimiter and escape character are static, so setting them on any instance changes every
 * dump. main opens the index, picks the chooser from the argument count and closes the reader
 * afterwards.
 */
package com.dalvevel.util.lucene;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Write the contents of a Lucene index into tab delimited ASCII
 *
 */

public class Index2TabDelimited
{

    protected static Character delimiter = '\t';
    protected static Character escapeChar = ' ';
    
    public Index2TabDelimited()
    {
    }
    
    public void setDelimiter(Character d)
    {
      delimiter = d;
    }
    
    public void setEscapeChar(Character d)
    {
      escapeChar = d;
    }
    
    protected void dumpDoc(Document doc, BufferedWriter writer, Collection<String> fieldNames) throws IOException
    {
      StringBuilder sb = new StringBuilder();

      for (String fieldName : fieldNames)
      {
        String f = doc.get(fieldName);

        // give a valid string, regardless of if its null or not...
        if (StringUtils.isEmpty(f))
        {
          // Missing and empty values become one space, so fields a,b with b absent give the row
          // "x\t ".
          f = " ";
        }
        else
        {
          // The configured delimiter and newlines become the escape character so a value cannot
          // break the row apart.
          f = f.replace(delimiter, escapeChar);
          f = f.replace('\n', escapeChar);
        }
        // Every value, including the last, gets a delimiter here; the one after the final field is
        // cut just below.
        sb.append(f + delimiter);
      }

      // drop the trailing delimiter
      sb.setLength(sb.length() - 1);

      writer.write(sb.toString());
      writer.newLine();
    }
    
    /**
     * Writes the names one per line, not as a delimited header row, and dumpIndex does not call
     * it.
     */
    public void dumpFields(Collection<String> fieldNames, BufferedWriter writer) throws IOException
    {
      for (String fieldName : fieldNames)
      {
        writer.write(fieldName);
        writer.newLine();
      }
    }
    
    public static interface FieldNameChooser
    {
      public Collection<String> chooseFieldNames(IndexReader reader);
    }
    
    public static class IndexedFieldChooser implements FieldNameChooser
    {
      public Collection<String> chooseFieldNames(IndexReader reader)
      {
        return reader.getFieldNames(IndexReader.FieldOption.INDEXED);
      }
    }
    
    public static class StaticFieldChooser implements FieldNameChooser
    {
      Collection<String> fieldNames_;
      
      public StaticFieldChooser(Collection<String> f)
      {
        fieldNames_ = f;
      }
      
      public Collection<String> chooseFieldNames(IndexReader reader)
      {
        // Returns the given collection itself, so its iteration order sets the column order.
        return fieldNames_;
      }
    }

    public void dumpIndex(String output, IndexReader reader, FieldNameChooser policy) throws IOException
    {
      BufferedWriter writer = null;
      
      try
      {
        Collection<String> fields = policy.chooseFieldNames(reader);
        
        // FileWriter truncates an existing output file and encodes with the platform default
        // charset.
        writer = new BufferedWriter(new FileWriter(new File(output)));
        
        // maxDoc also counts deleted documents, which are skipped.
        int maxDoc = reader.maxDoc();
        
        for (int i = 0; i < maxDoc; i++)
        {
          if (reader.isDeleted(i))
          {
            continue;
          }
          Document doc = reader.document(i);
          dumpDoc(doc, writer, fields);
        }
      }
      finally
      {
        // Closing flushes the buffered rows; it runs even when reading a document throws.
        if (writer != null)
        {
          writer.close();
        }
      }
    }
    
    protected static Collection<String> splitFieldNames(String input)
    {
      // Only the whole string is trimmed, so "a, b" yields the names "a" and " b".
      input = input.trim();
      String[] ss = input.split(",");
      return Arrays.asList(ss);
    }
    public static void main(String[] args) throws CorruptIndexException, IOException
    {
        String indexDir = args[0];
        String outputFile = args[1];
        
        FieldNameChooser chooser = null;
        
        // Exactly four arguments means the fourth is a comma-separated field list; any other count
        // dumps all indexed fields.
        if (args.length == 4)
        {
          chooser = new StaticFieldChooser(splitFieldNames(args[3]));
          
        }
        else
        {
          chooser = new IndexedFieldChooser();
        }
        
        IndexReader reader = null;
        
        try {
          reader = IndexReader.open(new NIOFSDirectory(new File(indexDir)));
          Index2TabDelimited dumper = new Index2TabDelimited();
          
          dumper.dumpIndex(outputFile, reader, chooser);           
        }
        finally {
          if (reader != null) {
              reader.close();
          }
        }
    }
}
