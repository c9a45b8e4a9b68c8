/*
 * Keeps one process-wide map from index directory path to IndexSearcher, opening a searcher over
 * NIOFSDirectory when the inherited SynchronizedMap calls createObject for a path.
 */
package com.dalvevel.util.lucene;

import com.dalvevel.util.common.SynchronizedMap;

import java.io.File;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.NIOFSDirectory;

public class SynchronizedSearcherMap extends SynchronizedMap<IndexSearcher> {
	private static SynchronizedSearcherMap instance_ = new SynchronizedSearcherMap();

	protected IndexSearcher createObject(String key) throws Exception {
		IndexSearcher searcher = new IndexSearcher(new NIOFSDirectory(new File(key)));
		map_.put(key, searcher);
		return searcher;
	}

	public static SynchronizedSearcherMap instance() {
		return instance_;
	}
}
