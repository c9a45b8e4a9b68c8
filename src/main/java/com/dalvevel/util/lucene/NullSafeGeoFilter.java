/*
 * A Lucene filter that keeps documents lying within a given number of miles of a fixed point,
 * reading latitude and longitude from stored fields named by a GeoHashCache. getDocIdSet wraps the
 * starting filter's set, and for each candidate match loads the stored document, rejects it if it
 * can't be loaded or either field is empty, and otherwise computes the distance with
 * DistanceUtils. Each match records its distance under its id plus a running base offset, in the
 * inherited distances store.
 */
package com.dalvevel.util.lucene;

import com.dalvevel.util.common.StringUtil;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredDocIdSet;
import org.apache.lucene.spatial.tier.DistanceUtils;

/**
 * Distance filter that does a null check on the latitude and longitude
 * fields and rejects documents where either is missing.
 */
public class NullSafeGeoFilter extends WhereDistanceFilter {
	private static final long serialVersionUID = 1L;

	private double lat;
	private double lng;

	public static class LatLong {
		public final double lat_;
		public final double lng_;

		public LatLong(double lat, double lng) {
			lat_ = lat;
			lng_ = lng;
		}
	}

	/**
	 * The filter reads only latField_ and lngField_ from the cache; geoHashField is used only in
	 * equals and hashCode.
	 */
	private GeoHashCache cache_;
	private String geoHashField;

	public static class GeoHashCache {
		public IndexReader reader_;
		public String latField_;
		public String lngField_;

		public GeoHashCache() {
		}

		public GeoHashCache(String latField, String lngField, String idField, IndexReader reader) throws IOException {
			reader_ = reader;
			latField_ = latField;
			lngField_ = lngField;
		}
	}

	public static class NullAwareGeoHashCache extends GeoHashCache {

		public NullAwareGeoHashCache(String latField, String lngField, String idField, IndexReader reader)
				throws IOException {
			super(latField, lngField, idField, reader);
		}
	}

	public NullSafeGeoFilter(Filter startingFilter, double lat, double lng, double miles, GeoHashCache cache,
			String geoHashField) {
		super(startingFilter, miles);

		// The cache is required because match reads the field names from it.
		if (cache == null) {
			throw new IllegalStateException("NullsafeGeoFilter isn't really null safe! Needs a non-null cache");
		}

		this.lat = lat;
		this.lng = lng;
		this.cache_ = cache;
		this.geoHashField = geoHashField;
	}

	@Override
	public DocIdSet getDocIdSet(IndexReader reader) throws IOException {

		// Each call claims the next block of ids: with segments of 100 and 50 documents, the
		// second call uses base 100, so its doc 3 is stored as 103; this matches index-wide ids
		// only when segments come in order.
		final int docBase = nextDocBase;
		nextDocBase += reader.maxDoc();

		return new FilteredDocIdSet(startingFilter.getDocIdSet(reader)) {

			@Override
			public boolean match(int doc) {
				Document d;
				try {
					// Documents are loaded from the reader passed in, by their segment-local id;
					// any load failure rejects the document.
					d = reader.document(doc);
				}
				catch (Exception e1) {
					return false;
				}

				String sLat = d.get(cache_.latField_);

				if (StringUtil.isEmpty(sLat)) {
					return false;
				}

				// Stored values use 'm' in place of the minus sign.
				sLat = sLat.replace('m', '-');

				String sLng = d.get(cache_.lngField_);

				if (StringUtil.isEmpty(sLng)) {
					return false;
				}

				sLng = sLng.replace('m', '-');

				// A value that isn't numeric after the 'm' replacement throws
				// NumberFormatException out of match, unlike a load failure, which just rejects
				// the document.
				double d1 = DistanceUtils.getInstance().getDistanceMi(lat, lng, Double.parseDouble(sLat),
						Double.parseDouble(sLng));
				// The comparison is strict, so a document exactly at the radius is excluded.
				if (d1 < distance) {
					distances.put(doc + docBase, d1);
					return true;
				}
				else {
					return false;
				}
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof NullSafeGeoFilter))
			return false;

		NullSafeGeoFilter other = (NullSafeGeoFilter) o;
		// cache_ is not compared, so filters that differ only in their cache are equal; hashCode
		// uses the same fields, which keeps the two consistent.
		if (startingFilter.equals(other.startingFilter) && distance == other.distance && lat == other.lat
				&& lng == other.lng && geoHashField.equals(other.geoHashField)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = Double.valueOf(distance).hashCode();
		h ^= startingFilter.hashCode();
		h ^= Double.valueOf(lat).hashCode();
		h ^= Double.valueOf(lng).hashCode();
		h ^= geoHashField.hashCode();
		return h;
	}
}// end class NullSafeGeoFilter
