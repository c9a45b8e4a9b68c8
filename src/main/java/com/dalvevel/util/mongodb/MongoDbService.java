/*
 * Wraps one MongoDB Java driver client behind insert, update, remove, find, sorted-find,
 * geospatial and index helpers, each addressed by database name and collection name. Call
 * setMongoHost and then init before anything else, because init builds the shared Mongo client
 * that every operation reaches through getCollection and getDB. Map-based overloads wrap their
 * arguments in BasicDBObject and hand off to the DBObject overloads. Most operations catch any
 * exception, log it and return nothing, an empty list or an empty map, so callers cannot tell a
 * failure from an empty result.
 */
package com.dalvevel.util.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoOptions;
import com.dalvevel.util.geo.GeoCalc;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MongoDbService {

	public enum Sort {ASC, DESC};
	private static final Log LOG = LogFactory.getLog(MongoDbService.class);
	/**
	 * Set only by init; it stays null if init was never called or the host could not be resolved,
	 * and then getCollection throws a NullPointerException that most callers catch and log.
	 */
	public Mongo mongo;
	private String mongoHost;
	/**
	 * Static, so every instance shares one options object and init on any instance overwrites the
	 * values for all of them.
	 */
	private static MongoOptions mongoOptions = new MongoOptions();
	/**
	 * No setter is shown, so init always applies 5.
	 */
	private int mongoConnectionsPerHost = 5;

	public static final String DB_ADS_SYSTEM = "ads_system";
	public static final String DB_ADS_CONTENT = "ads_content";

	public void setMongoHost(String mongoHost) {
		this.mongoHost = mongoHost;
	}

	Mongo mongo() {
		return mongo;
	}
	
	/**
	 * Fills the shared options, then opens the client; the MongoOptions times are in milliseconds,
	 * so a connect may take 3 seconds while waiting for a pooled connection or a socket read gives
	 * up after 1 second.
	 */
	public void init () {
		mongoOptions.autoConnectRetry = true;
		mongoOptions.connectTimeout = 3000;
		mongoOptions.maxWaitTime = 1000;
		mongoOptions.socketTimeout = 1000;
		mongoOptions.connectionsPerHost = mongoConnectionsPerHost;
		try {
			this.mongo = new Mongo(mongoHost, mongoOptions);
		} catch (UnknownHostException e) {
			// The failure is only logged, and mongo keeps its previous value.
			LOG.error("cannot connect: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	public void upsert (Map<String, Object> oldObject, Map<String, Object> newObject, boolean insertIfNotExist, boolean updateMulti, String dbName, String collectionName) {
		// The cast is needed because BasicDBObject is both a Map and a DBObject, so without it the
		// call would be ambiguous between the two overloads; the DBObject cast picks the
		// driver-facing overload.
		upsert((DBObject) new BasicDBObject(oldObject), new BasicDBObject(newObject), insertIfNotExist, updateMulti, dbName, collectionName);
	}

	/**
	 * Does the same as the six-argument update, except that failures are logged as warnings rather
	 * than errors.
	 */
	public void upsert (DBObject oldObject, DBObject newObject, boolean insertIfNotExist, boolean updateMulti, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.update(oldObject, newObject, insertIfNotExist, updateMulti);
		} catch (Exception e) {
			LOG.warn("cannot upsert: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	public void update (Map<String, Object> oldObject, Map<String, Object> newObject, String dbName, String collectionName) {
		update((DBObject) new BasicDBObject(oldObject), new BasicDBObject(newObject), dbName, collectionName);
	}
	
	/**
	 * Uses the driver's two-argument update, which changes only the first matching document and
	 * never inserts.
	 */
	public void update (DBObject oldObject, DBObject newObject, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.update(oldObject, newObject);
		} catch (Exception e) {
			LOG.error("cannot update: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	public void update (Map<String, Object> criteria, Map<String, Object> objectNew, boolean upsert, boolean multi, String dbName, String collectionName) {
		update((DBObject) new BasicDBObject(criteria), new BasicDBObject(objectNew), upsert, multi, dbName, collectionName);
	}
	
	/**
	 * upsert inserts newObject when nothing matches criteria; multi applies the change to every
	 * match rather than just the first.
	 */
	public void update (DBObject criteria, DBObject objectNew, boolean upsert, boolean multi, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.update(criteria, objectNew, upsert, multi);
		} catch (Exception e) {
			LOG.error("cannot update: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	public void save (Map<String, Object> map, String dbName, String collectionName) {
		save ((DBObject) new BasicDBObject(map), dbName, collectionName);
	}

	public void save (DBObject doc, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.insert(doc);
		} catch (Exception e) {
			LOG.error("cannot save: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	/**
	 * Converts every map first and then inserts them all in one driver call; a null list fails in
	 * the loop and is only logged.
	 */
	public void saveMulti (List<Map<String, Object>> maps, String dbName, String collectionName) {
		try {
			List<DBObject> docs = new ArrayList<DBObject>();

			for (Map<String, Object> map : maps) {
				docs.add(new BasicDBObject(map));
			}

			DBCollection coll = getCollection(dbName, collectionName);
			coll.insert(docs);
		} catch (Exception e) {
			LOG.error("cannot saveMulti: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	/**
	 * Not wrapped in a try, so a null client or a bad name throws straight to the caller.
	 */
	public DBCollection getCollection(String dbName, String collectionName) {
		return getDB(dbName, mongo()).getCollection(collectionName);
	}

	public void remove (Map<String, Object> map, String dbName, String collectionName) {
		remove((DBObject) new BasicDBObject(map), dbName, collectionName);
	}

	public void remove (DBObject doc, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.remove(doc);
			coll = null;
		} catch (Exception e) {
			LOG.error("cannot remove: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	/**
	 * Reads the whole cursor into memory, turning each document into a Map; no match or an error
	 * gives an empty list.
	 */
	public List<Map<String, Object>> find (Map<String, Object> map, String dbName, String collectionName) {
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();
		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = coll.find(doc);
			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
			coll = null;
		} catch (Exception e) {
			LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
		return resultSet;
	}
	
	public List<Map<String, Object>> find5 (Map<String, Object> map, String dbName, String collectionName, String objectId) {
		// Reads up to six matches and leaves out the document whose _id equals objectId.
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> newResultSet = new ArrayList<Map<String, Object>>();
		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = coll.find(doc);
			if (cursor != null) {
				// Six matches are read so that five can remain after the excluded document is
				// dropped; if objectId is not among them, all six are returned.
				cursor.limit(6);
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
			coll = null;
		} catch (Exception e) {
			LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
		// This filter runs outside the try, after the query's errors have already been handled.
		for(Map<String, Object> resultMap : resultSet){
			String resultId = resultMap.get("_id").toString();
			if(!resultId.equals(objectId)){
				newResultSet.add(resultMap);
			}
		}
		return newResultSet;
	}

	/**
	 * A null map gives an empty query that matches every document, and limit 0 means no limit.
	 */
	public List<Map<String, Object>> findAndSort (Map<String, Object> map, int limit, String sortField, Sort sortOrder, String dbName, String collectionName) {
		BasicDBObject orderBy = new BasicDBObject();
		// Any value other than ASC, including null, sorts descending; for example, Sort.DESC on
		// "price" produces the sort document {price: -1}.
		int sort = (sortOrder == Sort.ASC) ? 1 : -1;

		orderBy.put(sortField, sort);

		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();
		try {
			BasicDBObject doc = null;

			if (map != null) {
				doc = new BasicDBObject(map);
			} else {
				doc = new BasicDBObject();
			}
			DBCollection coll = getCollection(dbName, collectionName);

			DBCursor cursor = null;

			if (limit == 0) {
				cursor = coll.find(doc).sort(orderBy);
			} else {
				cursor = coll.find(doc).sort(orderBy).limit(limit);
			}

			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
			coll = null;
		} catch (Exception e) {
			LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
		return resultSet;
	}

	public List<Map<String, Object>> findAndSort(String sortField, Sort sortOrder, String dbName, String collectionName) {
		return findAndSort(null, 0, sortField, sortOrder, dbName, collectionName);
	}

	public List<Map<String, Object>> findAndSort(int limit, String sortField, Sort sortOrder, String dbName, String collectionName) {
		return findAndSort(null, limit, sortField, sortOrder, dbName, collectionName);
	}

	public List<Map<String, Object>> find (String dbName, String collectionName) {
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();
		try {
			BasicDBObject doc = new BasicDBObject();
			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = coll.find(doc);
			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
			coll = null;
		} catch (Exception e) {
			LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
		return resultSet;
	}
	
	/**
	 * Removes and returns the first match as a Map; when nothing matched or the call failed, it
	 * returns a new empty map.
	 */
	public Map<String, Object> findAndRemove (Map<String, Object> map, String dbName, String collectionName) {
		DBObject removedDBObject = null;
		
		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);
			removedDBObject = coll.findAndRemove(doc);
		} catch (Exception e) {
			LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
		if (removedDBObject != null) {
			return removedDBObject.toMap();	
		}
		return new HashMap<String, Object>();
	}

	/**
	 * fields is a projection; when it is null, the whole document is returned.
	 */
	public Map<String, Object> findOne (Map<String, Object> map, Map<String, Object> fields, String dbName, String collectionName) {
		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);
			DBObject object = null;
			if (fields == null) {
				 object = coll.findOne(doc);
			} else {
				BasicDBObject docFields = new BasicDBObject(fields);
				 object = coll.findOne(doc, docFields);
			}
			if (object != null) {
				return object.toMap();	
			}
			// Reached only when nothing matched, because a found document returns from inside the
			// try.
			coll = null;
		} catch (Exception e) {
			LOG.error("cannot findOne: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Find closest locations within a circle around the given point. Supports additional query filters.
	 * @param maxDistance in miles
	 * @param locPropertName name of the location property, e.g. loc
	 * @param limit <=0: unlimited, >0: limit
	 * @param otherQueryFilters additional filtering. Null is allowed.
	 */
	public List<Map<String, Object>> findClosest(double lat, double lng, double maxDistance, String locPropertName, int limit, Map<String, Object> otherQueryFilters, String dbName, String collectionName) {
		// Builds the query {locPropertName: {$within: {$center: [[lat, lng], radius]}}}, so stored
		// points must use the same lat-then-lng order as this center.
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();
		try {
			
			HashMap<String, Object> query = new HashMap<String, Object>();

			BasicDBList centerObject  = new BasicDBList();
			List<Double> loc = new ArrayList<Double>();
			loc.add(lat);
			loc.add(lng);

			// $center takes its radius in the same flat coordinate units as the stored points, so
			// the mile distance is converted to degrees first.
			double degreesRadius = GeoCalc.milesToDegrees(maxDistance);

			centerObject.add(loc);
			centerObject.add(degreesRadius);

			Map<String,Object> centerLocObject = new HashMap<String, Object>();
			centerLocObject.put("$center", centerObject);

			Map<String,Object> withinLocObject = new HashMap<String,Object>();
			withinLocObject.put("$within", centerLocObject);

			query.put(locPropertName, withinLocObject);

			if (otherQueryFilters != null) {
				// These filters are added after the geo condition, so a filter keyed by
				// locPropertName replaces it.
				query.putAll(otherQueryFilters);
			}

			BasicDBObject doc = new BasicDBObject(query);
			DBCollection coll = getCollection(dbName, collectionName);
		
			DBCursor cursor = null;

			if (limit <= 0) {
				cursor = coll.find(doc);
			} else {
				cursor = coll.find(doc).limit(limit);
			}

			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
		} catch (Exception e) {
			LOG.error("Cannot findClosest: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		} 
		return resultSet;
	}

	public Map<String, Object> findClosestOne(double lat, double lng, double maxDistance, String locPropertName, Map<String, Object> otherQueryFilters, String dbName, String collectionName) {
		// $within does not sort by distance, so the single result is some point inside the circle,
		// not necessarily the nearest.
		List<Map<String, Object>> results = findClosest(lat, lng, maxDistance, locPropertName, 1, otherQueryFilters, dbName, collectionName);
		if (results.size() > 0) {
			return results.get(0);
		} else {
			return new HashMap<String, Object>();
		}

	}

	public void remove (String dbName, String collectionName) {
		// Removes all documents; the collection itself stays.
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.remove(new BasicDBObject());
			coll = null;
		} catch (Exception e) {
			LOG.error("cannot drop collection: " + collectionName,e);
		}
	}

	/**
	 * Creates the collection with empty options, only when it is missing, so calling this again
	 * leaves an existing collection untouched.
	 */
	public void addCollection (String dbName, String collectionName) {

		try {
			if (!getDB(dbName, mongo()).collectionExists(collectionName)) {
				getDB(dbName, mongo()).createCollection(collectionName, new BasicDBObject());
			}
		} catch (Exception e) {
			LOG.error("cannot create collection: " + collectionName,e);
		}
	}

	/**
	 * The index field is fixed at "loc", so findClosest can use this index only when it is called
	 * with "loc" as locPropertName; exceptions here are not caught.
	 */
	public void ensure2DIndex(String dbName, String collectionName) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loc", "2d");

		BasicDBObject doc = new BasicDBObject(map);
		DBCollection coll = getCollection(dbName, collectionName);
		coll.ensureIndex(doc);
		coll = null;
	}

	/**
	 * Builds an ascending single-field index on "keywords"; like ensure2DIndex, it lets exceptions
	 * reach the caller.
	 */
	public void ensureKeywordIndex(String dbName, String collectionName) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("keywords", 1);

		BasicDBObject doc = new BasicDBObject(map);
		DBCollection coll = getCollection(dbName, collectionName);
		coll.ensureIndex(doc);
		coll = null;
	}

	/**
	 * The client is passed in rather than read from the field, but every caller shown passes
	 * mongo(), so a null client fails here.
	 */
	private DB getDB (String dbName, Mongo mongo) {
		return mongo.getDB(dbName);
	}
}
