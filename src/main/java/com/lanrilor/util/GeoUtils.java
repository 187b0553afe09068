/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the spherical law of cosines. The angle is converted to degrees of arc, then to
 * meters through nautical miles, statute miles and kilometres.
 */
package com.lanrilor.util;

public class GeoUtils
{
	public static double PI = 3.141592653589793;
	public static double MILES_PER_NAUTICAL_MILE = 1.1515;
	public static double KM_PER_MILE = 1.609344;
	public static int METERS_PER_KM = 1000;
	public static int NAUTICAL_MILES_PER_DEGREE = 60;
	/**
	 * This function calculates the distance in meters between two lat long coordinates.
	 */
	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2)
	{
		double theta = lon1-lon2;
		lat1 = degreesToRadians(lat1);
		lat2 = degreesToRadians(lat2);				
		double dist = Math.sin(lat1)*Math.sin(lat2) + Math.cos(lat1)*Math.cos(lat2)*Math.cos(degreesToRadians(theta));
		dist = Math.acos(dist);
		dist = radiansToDegrees(dist);
		// One degree of arc gives 60 × 1.1515 × 1.609344 × 1000 ≈ 111,190 meters.
		dist = dist * NAUTICAL_MILES_PER_DEGREE * MILES_PER_NAUTICAL_MILE * KM_PER_MILE * METERS_PER_KM;
		// Rounding can push the cosine slightly past 1, making acos NaN; NaN > 0 is false, so that
		// case returns 0, as do identical points.
		return (dist > 0) ? dist : 0;
	}
	
	public static double radiansToDegrees(double radians)
	{
		return (radians * 180) / PI;
	}
	
	
	public static double degreesToRadians(double degrees) 
	{
		return (degrees * PI) / 180;
	}
}
