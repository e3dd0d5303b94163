/*
 * Holds the state of a Mercator view: pixelsPerRadian sets the scale, and offsetX and offsetY
 * place the view origin in world pixels, with tileSize pixels covering 2π radians at zoom 1.
 * setCenter changes zoom while keeping the world point under a screen position fixed. fitToBounds
 * picks the scale and offsets that show a bounding box. The static helpers convert between tiles,
 * pixel rows and latitudes.
 */
package app.core;

public final class MercatorProjection {

  public double pixelsPerRadian;
  public double offsetX;
  public double offsetY;
  public double tileSize;
  
   public MercatorProjection() {
    this(512);
  }

  public MercatorProjection(int tileSize) {
    this.tileSize = tileSize;
    this.offsetX  = 0;
    this.offsetY  = 0;
    
    // Starts at a zoom factor of 2^20, so 2π radians of longitude span tileSize × 1,048,576
    // pixels.
    pixelsPerRadian = this.tileSize / (Math.PI * 2) * (1 << 20);
  }
 
  public final void setCenter(double pixelsPerRadian, float w2, float h2) {
    // Converts screen point (w2, h2) to longitude and latitude at the old scale before the new
    // zoom replaces it, then solves the offsets so that point maps back to (w2, h2).
    double l1 = (w2 + offsetX) / this.pixelsPerRadian - Math.PI;
    double l2 = 2 * Math.atan(Math.exp(Math.PI + (h2 + offsetY) / -this.pixelsPerRadian)) - Math.PI / 2;
    
    this.pixelsPerRadian = this.tileSize / (Math.PI * 2) * pixelsPerRadian;
    
    offsetX = (l1 + Math.PI) * this.pixelsPerRadian - w2;
    offsetY = latitudeToY(l2, this.pixelsPerRadian)  - h2;
  }
  
  public final double fitToBounds(BoundingBox bbox, float borderSize,
      float mapViewWidth, float mapViewHeight, double minZoom, double maxZoom) {
    // bounding box coordinates are divided by 3.437746770785E08 to get radians
    double l1 = (bbox.maxLatitude / 2) + (bbox.minLatitude / 2);
    double l2 = (bbox.maxLongitude / 2) + (bbox.minLongitude / 2);
    
    // The latitude span is stretched by 1/cos of the centre latitude, and the smaller of the
    // vertical and horizontal scales wins, so the whole box fits inside the view less a border on
    // each side.
    double pixelsVertical = mapViewHeight - 2 * borderSize;
    double stretch = 1 / Math.cos(Double.isNaN(l1) ? Double.NaN : l1 / 3.437746770785E08);
    double radiansVertical = (bbox.maxLatitude - bbox.minLatitude);
    radiansVertical = Double.isNaN(radiansVertical) ? Double.NaN : radiansVertical / 3.437746770785E08;

    double verticalSize = pixelsVertical / (radiansVertical * stretch);

    double pixelsHorizontal = mapViewWidth - 2 * borderSize;
    double radiansHorizontal = (bbox.maxLongitude - bbox.minLongitude);
    radiansHorizontal = Double.isNaN(radiansHorizontal) ? Double.NaN : radiansHorizontal / 3.437746770785E08;

    double horizontalSize = pixelsHorizontal / radiansHorizontal;

    pixelsPerRadian = verticalSize < horizontalSize ? verticalSize: horizontalSize;
    pixelsPerRadian = Math.min(Math.max(pixelsPerRadian, this.tileSize / (Math.PI * 2) * minZoom),
                               this.tileSize / (Math.PI * 2) * maxZoom);

    offsetX = ((Double.isNaN(l2) ? Double.NaN : l2 / 3.437746770785E08) + Math.PI) * pixelsPerRadian - mapViewWidth / 2;
    
    offsetY = latitudeToY(Double.isNaN(l1) ? Double.NaN : l1 / 3.437746770785E08, pixelsPerRadian) - mapViewHeight / 2;
    
    // Returns the zoom factor of the clamped scale: a scale of tileSize/(2π) × 8 returns 8.
    return (pixelsPerRadian * 2 * Math.PI) / this.tileSize;
  }
  
  public static BoundingBox tileBounds(int tileX, int tileY, int zoomLevel) {
    return new BoundingBox(
        yToLatitude(tileY + 1, zoomLevel),
        (Double.isNaN(((double) tileX) * 2 * Math.PI / (1 << zoomLevel) - Math.PI) ? Double.NaN: ((((double) tileX) * 2 * Math.PI / (1 << zoomLevel) - Math.PI) * 3.437746770785E08)),
        yToLatitude(tileY,zoomLevel) + 1,
        (Double.isNaN(((double) (tileX + 1)) * 2 * Math.PI / (1 << zoomLevel) - Math.PI) ? Double.NaN: ((((double) (tileX + 1)) * 2 * Math.PI / (1 << zoomLevel) - Math.PI) * 3.437746770785E08)) + 1);
  }
  
  public static double yToLatitude(int pixelY, int zoomLevel) {
    // Inverse Mercator for row pixelY on a grid 2^zoomLevel units tall: row 0 is the top edge, and
    // row 2^(zoomLevel-1) is the equator, which gives 0.
    double latitude = (2 * Math.atan(Math.exp(Math.PI
        + pixelY * -2.0 * Math.PI / (1 << zoomLevel))) - Math.PI / 2);

    return (Double.isNaN(latitude) ? Double.NaN: (3.437746770785E08 * latitude));
  }

  /**
   * Converts the given latitude value to a vertical pixel coordinate as used
   * by the mercator projection.
   *
   * @param latitude latitude value in radians to convert.
   * @param pixelsPerRadian scaling factor.
   * @return absolute vertical pixel coordinate.
   */
  public static double latitudeToY(double latitude, double pixelsPerRadian) {
    double sinLatitude = Math.sin(latitude);

    // Clamping sin keeps the log finite at the poles, where it would otherwise reach ±infinity.
    sinLatitude = Math.min(Math.max(sinLatitude, -0.9999), 0.9999);

    return (Math.PI - 0.5 * Math.log((1 + sinLatitude) / (1 - sinLatitude)))
        * pixelsPerRadian;
  }

}
