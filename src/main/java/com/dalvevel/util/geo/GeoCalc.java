package com.dalvevel.util.geo;

/**
 * Distance calculations between longitude/latitude coordinates.
 *
 */
public class GeoCalc 
{
    public static final double EARTH_RADIUS = 3963.19;
    /**
     * Multipliers applied to a result in miles; for example, KILOMETERS turns 10 miles into 16.09.
     */
    public static final double MILES = 1.0;
    public static final double METERS = 1609.344;
    public static final double KILOMETERS = 1.609344;
    public static final double FEET = 5280.0;
    public static final double YARDS = 1760.0;
    public static final double MILES_PER_DEGREE_LATITUDE = 69.17;
    public static final double MILES_PER_DEGREE_LONGITUDE = 52.99;                    
    /**
     * Degrees per radian, so dividing by it converts degrees to radians.
     */
    private static final double TORADIANS = 57.29577950;

    /**
     * Flat-plane distance that uses one fixed miles-per-degree for longitude at every latitude.
     */
    public static double getDistanceRough
    (
        double x1,  // lng 1
        double y1,  // lat 1
        double x2,  // lng 2
        double y2,  // lat 2
        double uom  // see statics
    )
    {
        if ( x1 == x2 && y1 == y2 ) 
        {
            return 0;
        }
        
        double xdiff = MILES_PER_DEGREE_LATITUDE * (y2 - y1);
        double ydiff = MILES_PER_DEGREE_LONGITUDE * (x2 - x1);
                
        double dst = Math.sqrt( Math.pow(xdiff, 2) + Math.pow(ydiff,2) );
                               
        return dst * uom;
    }

    /**
     * Scales longitude degrees by the cosine of the first point's latitude; at latitude 60, one
     * degree counts as about 34.6 miles.
     */
    public static double getDistanceApproximate
    (
        double x1,  // lng 1
        double y1,  // lat 1
        double x2,  // lng 2
        double y2,  // lat 2
        double uom  // see statics
    )
    {
        if ( x1 == x2 && y1 == y2 ) 
        {
            return 0;
        }
        
        double xdiff = MILES_PER_DEGREE_LATITUDE * (y2 - y1);
        double ydiff = MILES_PER_DEGREE_LATITUDE * (x2 - x1) * Math.cos( y1 / TORADIANS );
        
        double dst = Math.sqrt( Math.pow(xdiff, 2) + Math.pow(ydiff,2) );

        return dst * uom;
    }
    
    /**
     * Spherical law of cosines on EARTH_RADIUS; the result is in miles times uom.
     */
    public static double getDistanceAccurate
    (
        double lng1,  // lng 1
        double lat1,  // lat 1
        double lng2,  // lng 2
        double lat2,  // lat 2
        double uom    // see statics
    )
    {
        double latRad1 = lat1 / TORADIANS;
        double latRad2 = lat2 / TORADIANS;
        double lngRad1 = lng1 / TORADIANS;
        double lngRad2 = lng2 / TORADIANS;
        
        // Identical points return 0 before acos, whose argument could otherwise round just above 1
        // and give NaN.
        if ( lng1 == lng2 && lat1 == lat2 ) 
        {
            return 0;
        }
        
        double res = Math.acos( Math.sin(latRad1) * Math.sin(latRad2) 
                         + Math.cos(latRad1) * Math.cos(latRad2) * Math.cos(lngRad2 - lngRad1)
                        );
        
        return EARTH_RADIUS * res * uom;
    }
    
    /**
     * Converts a latitude into miles per degree of longitude (east to west).
     * This is approximation of the true response, but good enough for query resolution.
     */    
    public static double getMilesPerDegreeLongitude(double latitude) {
      return 69.17071438211407 * Math.cos(Math.toRadians(latitude));
    }    

    /**
     * Computes the lat/lon Minimum Bounding Rectangle (MBR) from a lat/lon and a radius.
     * <p>
     * The Cartesian plane (MBR) approximation may be pretty good if there is no proximity
     * to the poles.
     * <p>
     * NOTE: all calculation is done in miles!!! IF YOU WANT KILOMETERS THEN PASS IN KM!
     * <p>
     * Polar areas are considerations ignored. Most areas will be higher distance than specified, but
     * the cartesian plane saves cost in more exact matching.
     */
    public static double[] getSearchMBR(double distance, double uom, double longitude, double latitude)
    {
        // Longitude degrees shrink toward the poles, and near 90 this divisor nears 0, so the box
        // widens without bound.
        double milesPerDegLon = getMilesPerDegreeLongitude(latitude);

        // convert units to degrees
        double distanceLon = distance / uom / milesPerDegLon;
        // distance / uom turns the input back into miles; 10 km with KILOMETERS is 6.21 miles,
        // about 0.09 degrees of latitude.
        double distanceLat = distance / uom / MILES_PER_DEGREE_LATITUDE;

        // The order is min latitude, min longitude, max latitude, max longitude.
        double[] mbr = new double[4];
        mbr[0] = latitude - distanceLat;
        mbr[1] = longitude - distanceLon;
        mbr[2] = latitude + distanceLat;
        mbr[3] = longitude + distanceLon;

        return mbr;
    }
    
    public static double milesToDegrees( double radiusMi )
    {
    	// For example, 69.17 miles gives exactly 1 degree; longitude shrinkage is ignored.
    	return radiusMi != 0 ? radiusMi / MILES_PER_DEGREE_LATITUDE : 0;
    }

}
