/*
 * Builds a token stream for any field that splits text with Lucene's standard tokenizer, applies
 * the standard filter, and lower-cases each token without stemming it, so words keep their full
 * form.
 */
package com.dalvevel.commons.feed.citysearch.search;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Splits text into lower-cased words without stemming them.
 */
public class NoStemAnalyzer extends Analyzer
{
    public TokenStream tokenStream( String fieldName, Reader reader )
    {
        TokenStream result = new StandardTokenizer( Version.LUCENE_30, reader );
        result = new StandardFilter( result );
        return new LowerCaseFilter( result );
    }
}
