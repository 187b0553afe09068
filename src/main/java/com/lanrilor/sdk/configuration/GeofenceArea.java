package com.lanrilor.sdk.configuration;

import com.lanrilor.util.ObjectUtils;

/**
* 
* A geofencing area defined by a center and a radius
*/

public class GeofenceArea
{
	/**
	 * name of the geofencing area
	 */
	private String name = "";

	/**
	 * radius of specified area
	 */
	private int radius = 0;

	/**
	 * unique id of the specified geofencing area
	 */
	private String uniqueId = "";

	/**
	 * x coordinate of the center
	 */
	private double centerX = 0;

	/**
	 * y coordinate of the center
	 */
	private double centerY = 0;

    /**
    * constructor
    */
	public GeofenceArea()
	{

	}

        /**
    *  GeofenceArea constructor 
    *  @param name Name of the area
    * @param radius radius of the specified
    * @param uniqueId uniqueId of the area
    * @param centerX x coordinate of the center
    * @param centerY y coordinate of the center    */
	public GeofenceArea(String name, int radius, String uniqueId, double centerX, double centerY)
	{
		// Values are kept as given; null name or id is allowed.
		this.name = name;
		this.radius = radius;
		this.uniqueId = uniqueId;
		this.centerX = centerX;
		this.centerY = centerY;
	}

    /**
    * formats the given coordinates as a pair string
    * @param centerX x coordinate of the center
    * @param centerY y coordinate of the center
    * @return the string "(x,y)"
    */
	public String toPairString(int centerX, int centerY)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		builder.append(centerX);
		builder.append(",");
		builder.append(centerY);
		builder.append(")");
		return builder.toString();
	}

    /**
     * returns the name of the specific area
     * @return  String name
     */
	 public String getName()
     {
     	return name;
     }

	/**
	 * returns the radius of area
	 * @return radius
	 */
	 public int getRadius()
     {
     	return radius;
     }
 
	 /**
	 * returns the uniqueId of specified area
	 * @return uniqueId
	 */
	 public String getUniqueId()
     {
     	return uniqueId;
     }
 
	 /**
	  * returns the centerX position
	  * @return centerX
	  */
	 public double getCenterX()
     {
     	return centerX;
     }
 
	 /**
	  * @return centerY coordinate
	  */
 	  public double getCenterY()
      {
      	return centerY;
      }
	  
	  	/*
	  	 * (non-Javadoc)
	  	 * @see java.lang.Object#equals(java.lang.Object)
	  	 */
	  	  @Override
	    public boolean equals(Object o) {
	      if (this == o) return true;
	      if (o == null || getClass() != o.getClass()) return false;
	      GeofenceArea that = (GeofenceArea) o;
	      // Doubles go through ObjectUtils.equal; hashCode uses the same five fields, so the two
	      // stay consistent.
	      return radius == that.radius &&
	              ObjectUtils.equal(centerX,that.centerX) &&
	              ObjectUtils.equal(centerY,that.centerY) &&
	              ObjectUtils.equal(name, that.name) &&
	              ObjectUtils.equal(uniqueId, that.uniqueId);
	    }
	  	/*
	  	 * sets the name of the area
	  	 */
	  	 public void setName(String name) {
		  		this.name= name;
		  	 }

	  	 /*
	  	  * sets the radius of the area
	  	  */
	  	 public void setRadius(int radius) {
			  		this.radius= radius;
			  	 }
	  	  /*
	  	   * (non-Javadoc)
	  	   * @see java.lang.Object#hashCode()
	  	   */
	  	  @Override
	    public int hashCode() {
	        return ObjectUtils.hash(name, radius, uniqueId, centerX,centerY );
	    }
	  	  /*
	  	   * sets the unique id of the area
	  	   */
	  	  public void setUniqueId(String uniqueId) {
			  		this.uniqueId= uniqueId;
			  	 }
	  	  /*
	  	   * sets the x coordinate of the center
	  	   */
	  	  public void setCenterX(double centerX) {
			  		this.centerX= centerX;
			  	 }
	  	/*
		 * sets the y coordinate of the center
		 */
	  	 public void setCenterY(double centerY) {
		  		this.centerY= centerY;
		  	 }
	  	 
	  	  	/**
	  	  	 * return the string representation for object
	  	  	 */
	  	    @Override
	  	     public  String toString()
	  	     {
	  	          StringBuilder builder = new StringBuilder();
	  	          builder.append("(Name: ");
	  	          builder.append(name);
	  	          builder.append(", Radius: ");
	  	          builder.append(radius);
	  	          builder.append(", UniqueID: ");
	  	          builder.append(uniqueId);
	  	          builder.append(", Location: ");
	  	          builder.append("(");
	  	          builder.append(centerX);
	  	          builder.append(",");
	  	          builder.append(centerY);
	  	          builder.append(")");
	  	          builder.append( " )" );
	  	 		  return builder.toString();
	  	     }
}
