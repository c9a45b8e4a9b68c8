/*
 * Checks GeoCalc's three distance formulas against the known Los Angeles to New York distance and
 * a short hop inside Los Angeles, where the rough and approximate formulas must stay close to the
 * accurate one. It also checks the search rectangle and the conversion from miles to degrees. All
 * distance calls take longitude before latitude.
 */
package com.dalvevel.util.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoCalcTest
{
    // Los Angeles and New York: about 2445 miles, 3935 km on the great circle.
    private static final double LA_LNG = -118.2437, LA_LAT = 34.0522;
    private static final double NY_LNG = -74.0060, NY_LAT = 40.7128;

    @Test
    public void accurateDistanceBetweenCities()
    {
        // The tolerances are 10 miles and 15 kilometres on distances of about 2445 and 3935.
        assertEquals( 2445, GeoCalc.getDistanceAccurate( LA_LNG, LA_LAT, NY_LNG, NY_LAT, GeoCalc.MILES ), 10 );
        assertEquals( 3935, GeoCalc.getDistanceAccurate( LA_LNG, LA_LAT, NY_LNG, NY_LAT, GeoCalc.KILOMETERS ), 15 );
        assertEquals( 0, GeoCalc.getDistanceAccurate( LA_LNG, LA_LAT, LA_LNG, LA_LAT, GeoCalc.MILES ), 0 );
    }

    @Test
    public void roughAndApproximateNearAccurateForShortHop()
    {
        double accurate = GeoCalc.getDistanceAccurate( LA_LNG, LA_LAT, -118.15, 34.10, GeoCalc.MILES );
        assertEquals( accurate, GeoCalc.getDistanceApproximate( LA_LNG, LA_LAT, -118.15, 34.10, GeoCalc.MILES ), 0.1 );
        // The rough formula may be off by 0.6 miles on this hop, while the approximate one may be
        // off by only 0.1.
        assertEquals( accurate, GeoCalc.getDistanceRough( LA_LNG, LA_LAT, -118.15, 34.10, GeoCalc.MILES ), 0.6 );
        assertEquals( 0, GeoCalc.getDistanceApproximate( LA_LNG, LA_LAT, LA_LNG, LA_LAT, GeoCalc.MILES ), 0 );
        assertEquals( 0, GeoCalc.getDistanceRough( LA_LNG, LA_LAT, LA_LNG, LA_LAT, GeoCalc.MILES ), 0 );
    }

    @Test
    public void searchRectangleAndDegrees()
    {
        // The expected rectangle spans ±1 around the 0 in entries 0 and 2, and
        // ±69.17/69.17071438211407 around the 10 in entries 1 and 3.
        double[] mbr = GeoCalc.getSearchMBR( 69.17, GeoCalc.MILES, 10, 0 );
        assertArrayEquals( new double[] { -1, 10 - 69.17 / 69.17071438211407, 1, 10 + 69.17 / 69.17071438211407 }, mbr, 1e-9 );
        // Converting 69.17 miles gives 1 degree to within 1e-12, so this conversion uses 69.17
        // miles per degree.
        assertEquals( 1, GeoCalc.milesToDegrees( 69.17 ), 1e-12 );
        assertEquals( 0, GeoCalc.milesToDegrees( 0 ), 0 );
    }
}
