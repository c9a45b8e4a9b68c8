/*
 * Builds a map from source id to scored neighbors out of a Lucene index of neighbor records, or
 * turns such a map into plain text. With two arguments, each live document's source, target,
 * ordinality, coordinates and similarity are parsed into a DocScore and appended to the list kept
 * under its source id, and the finished map is written with Java object serialization. With three
 * arguments, a map written that way is read back and each entry becomes one text line. The
 * serialized file is the only thing the two modes share.
 */
package com.dalvevel.util.lucene;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Reads a nearest neighbor index into a map from source id to the list of
 * its scored neighbors and serializes that map to a file.
 */
public class NearestNeighborReader {
	/**
	 * One neighbor of a source: target id, ordinal, coordinates and similarity; it is Serializable
	 * because lists of these are written inside the serialized map.
	 */
	public static class DocScore implements Comparable<DocScore>, Serializable {
		private static final long serialVersionUID = -9049657705238126123L;
		public final int otherId_;
		public final int ordinal_;
		public final double score_;
		public final double lat_;
		public final double lng_;

		public DocScore(int id, int ord, double lt, double lg, double s) {
			otherId_ = id;
			ordinal_ = ord;
			lat_ = lt;
			lng_ = lg;
			score_ = s;
		}

		// We'll do the reverse compare here, meaning
		// BIGGER gets put ahead.
		public int compareTo(DocScore o) {
			// Only the sign of the difference is kept, so higher scores sort first: this 0.5
			// against other 0.8 gives signum(80000 - 50000) = 1, placing this after other.
			return (int) Math.signum((o.score_ * 100000) - (score_ * 100000));
		}
	}

	/**
	 * args[0] names the index directory and args[1] the output file; a document that fails to
	 * parse is counted and reported, and the run continues.
	 */
	private static void bigMain(String[] args) throws CorruptIndexException, IOException {
		String indexName = args[0];
		String outputName = args[1];

		// key - our id, value - list of other ids and their scores
		TLongObjectHashMap<ArrayList<DocScore>> rawCache = new TLongObjectHashMap<ArrayList<DocScore>>();

		IndexReader reader = IndexReader.open(new NIOFSDirectory(new File(indexName)));
		// maxDoc counts deleted slots too, hence the isDeleted check in the loop.
		long max = reader.maxDoc();

		int src;
		int target;
		int ordinality;
		double lat, lng;
		double similarity;

		int badcount = 0;

		String doclat = "doclat";
		String doclng = "doclng";
		String docsim = "similarity";
		for (int i = 0; i < max; i++) {
			// Progress output: a '+' every 10000 documents and a line break every 900000; document
			// 0 triggers both.
			if (i % 10000 == 0) {
				System.out.print("+");
			}
			if (i % 900000 == 0) {
				System.out.println("+");
			}
			if (reader.isDeleted(i)) {
				continue;
			}

			// Reset for each document so the error message shows only this document's values, with
			// 0 for any not yet parsed.
			src = 0;
			target = 0;
			ordinality = 0;
			lat = 0;
			lng = 0;
			similarity = 0;

			try {

				Document doc = reader.document(i);

				// A missing or non-numeric field makes parseInt or parseDouble throw, which sends
				// the document to the catch block.
				src = Integer.parseInt(doc.get("source"));
				target = Integer.parseInt(doc.get("target"));
				ordinality = Integer.parseInt(doc.get("ordinality"));
				doclat = doc.get("latitude_range");
				lat = Double.parseDouble(doclat);
				doclng = doc.get("longitude_range");
				lng = Double.parseDouble(doclng);
				docsim = doc.get("similarity");
				similarity = Double.parseDouble(docsim);

				DocScore sp = new DocScore(target, ordinality, lat, lng, similarity);
				// Lists are created on first use per source; a repeated target is appended again,
				// so entries keep index order and duplicates.
				ArrayList<DocScore> tmp = rawCache.get(src);
				if (tmp == null) {
					tmp = new ArrayList<DocScore>();
					rawCache.put(src, tmp);
				}
				tmp.add(sp);

			}
			catch (Exception e) {
				badcount = badcount + 1;
				System.out.println(e.getMessage());
				System.out.println("doc: " + i + " target: " + target + " ordinality: " + ordinality + " lat: " + lat
						+ " lng: " + lng + " doclat: " + doclat + " doclng: " + doclng);
			}
		}

		System.out.println("found " + badcount + " bad lines.");
		reader.close();

		serializeCache(rawCache, outputName, max);

	}

	/**
	 * In three-argument mode args[0] is ignored: args[1] is the serialized map and args[2] the
	 * text output.
	 */
	public static void main(String[] args) throws CorruptIndexException, IOException, ClassNotFoundException {
		if (args == null || !(args.length == 2 || args.length == 3)) {
			System.out
					.println("Usage: NearestNeighborReader <index> <bin file> <optional: deserialize file - if this exists then deserialze>");
			return;
		}

		if (args.length == 3) {
			// we should do a special deserialize here...
			specialDeserialize(args[1], args[2]);
		}
		else {
			bigMain(args);
		}

	}

	/**
	 * Errors are printed, not thrown; the finally block flushes and closes the writer, so lines
	 * already written are kept.
	 */
	public static void specialDeserialize(String datfile, String outputfile) {
		System.out.println("--- specialDeserialize start ---");

		BufferedWriter bw = null;
		try {
			// deserialize into this class for simplicity
			TLongObjectHashMap<ArrayList<NearestNeighborReader.DocScore>> docscores = deSerializeCache(datfile);
			// A null or empty map prints a notice and creates no output file.
			if (docscores == null || docscores.isEmpty()) {
				System.out.println("  * File is empty!");
			}
			else {
				TLongObjectIterator<ArrayList<NearestNeighborReader.DocScore>> it = docscores.iterator();
				bw = new BufferedWriter(new FileWriter(outputfile));
				while (it.hasNext()) {
					it.advance();
					// key = source id
					// each "value" contains a list of other id's and their score
					StringBuilder sb = new StringBuilder();
					// For source 7 with neighbors (12, ordinal 1) and (30, ordinal 2), the line is
					// "7 12 1 30 2"; scores and coordinates are dropped.
					long src = it.key();
					sb.append("" + src);

					ArrayList<NearestNeighborReader.DocScore> scores = it.value();
					for (NearestNeighborReader.DocScore d : scores) {
						long target = d.otherId_;
						int ordinal = d.ordinal_;
						sb.append(" " + target + " " + ordinal);
					}

					// write it out.
					bw.write(sb.toString());
					bw.newLine();
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		finally {
			try {
				if (bw != null) {
					bw.flush();
					bw.close();
					bw = null;
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		System.out.println("--- specialDeserialize end ---");
	}

	public static void serializeCache(TLongObjectHashMap<ArrayList<DocScore>> cache, String fileName, long maxIdx)
			throws IOException {
		// The whole map is written as one object, and the stream is closed even if writing fails.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fileName));
		try {
			oos.writeObject(cache);
		}
		finally {
			oos.close();
		}
	}

	public static TLongObjectHashMap<ArrayList<DocScore>> deSerializeCache(String fileName) throws IOException,
			ClassNotFoundException {
		ObjectInputStream ois = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(fileName);
			BufferedInputStream buf = new BufferedInputStream(fis);
			ois = new ObjectInputStream(buf);
			Object o = ois.readObject();

			// Only the map class is checked at runtime; the element types are not checked until
			// the lists are read.
			return (TLongObjectHashMap<ArrayList<DocScore>>) o;
		}
		finally {
			// Closing ois also closes the buffered and file streams beneath it; fis is closed
			// directly only when the ObjectInputStream was never created.
			if (ois != null)
				ois.close();
			else if (fis != null)
				fis.close();
		}
	}
}
