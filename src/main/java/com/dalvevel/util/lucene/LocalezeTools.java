/*
 * Builds an analyzer that keeps the zip field as one unsplit token and sends every other field
 * through NoStemAnalyzer.
 */
package com.dalvevel.util.lucene;

import com.dalvevel.commons.feed.citysearch.search.NoStemAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Miscellaneous tools for use with Localeze web listings...
 *
 */
public class LocalezeTools {
	
	/**
	 * Read at each call, so changing it affects only analyzers built afterwards.
	 */
	public static String ZIP = "zip";
	
	public static Analyzer localezeAnalyzer()
	{
		PerFieldAnalyzerWrapper theWrapper = new PerFieldAnalyzerWrapper(new NoStemAnalyzer());
		theWrapper.addAnalyzer(ZIP, new KeywordAnalyzer());
		return theWrapper;
	}

}
