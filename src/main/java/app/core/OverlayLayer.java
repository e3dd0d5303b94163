/*
 * Draws map overlay elements (markers, lines, polygons, circles, a position icon and raster tiles)
 * onto a canvas. Subclasses supply the projection from world coordinates to screen pixels.
 * initRenderData must run for each element before draw, because draw casts the stored renderData
 * back to the matching holder. draw sorts items by zIndex when needsSort is set and culls elements
 * against the padded view bounds. Missing tiles are requested from tileLoader, whose completion
 * calls onTilesLoaded and notifies the listener.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class OverlayLayer extends ViewLayer implements TileLoader2.TileLoadListener {
 /**
  * Supplies the factory for paints and paths and the painter used for the position icon.
  */
 private final ChartStyle context;
 /**
  * A null value means tiles are drawn unscaled. Otherwise draw scales the canvas and widens the
  * tile range to match.
  */
 public Float tileScale;
 /**
  * Cache of loaded tiles keyed by column, row and zoom. draw grows it when the visible area needs
  * more room.
  */
 public TrackedObject tileCache;
 public ArrayList<Layer> tileSources;
 public SubscriptionGroup tileLoader;
 /**
  * Tiles are drawn only at zoom 2 or higher.
  */
 public int zoomLevel;
 /**
  * Zero disables tile drawing.
  */
 public int tileSize;
 public TileItem tileItem;

 public float viewWidth;
 public float viewHeight;
 public int pendingCount;

 private PixelBuffer defaultIcon;
 /**
  * Created lazily on the first draw with a limit of 100.
  */
 public LabelRenderer markerRenderer;
 /**
  * Gates whether a finished tile load notifies the listener.
  */
 public boolean needsRedraw;

 public abstract ScaledCoordinate getViewCenter();
 public abstract float radiusToPixels(float meters);
 public abstract BoundingBox createProjection(float targetDensity, float screenHeight, float padding);
 public abstract void projectToScreen(double worldY, double worldX, PointF2 screenY);
 public abstract PointSource createPathData(List<ScaledCoordinate> points);

 /**
  * Produces the current screen position of each vertex of a line or polygon. It is read on every
  * draw, so paths follow projection changes.
  */
 public abstract class PointSource {
  private OverlayLayer owner = OverlayLayer.this;

  public abstract int size();
  public abstract void getPoint(int index, PointF2 screenY);
 }

 static final class LineDrawable {
  public CanvasPaint paint;
  public PathBuilder path;
  public PointSource source;
 }

 /**
  * bounds holds the latitude/longitude extent of the points, used to skip polygons outside the
  * view.
  */
 static final class PolygonDrawable {
  public CanvasPaint fill;
  public BoundingBox bounds;
  public CanvasPaint stroke;
  public PointSource source;
  public PathBuilder path;
 }

 static final class CircleDrawable {
  public CanvasPaint fill;
  public CanvasPaint stroke;
 }

 /**
  * Reused as the output of every projection call in draw, so each result must be read before the
  * next call.
  */
 private PointF2 scratchPoint;
 /**
  * Count of constructed instances not yet finalized, changed under the class lock.
  */
 private static int liveCount = 0;
 private final float density;
 /**
  * Set by callers after adding elements or changing zIndex; the next draw re-sorts items.
  */
 public boolean needsSort;
 private ZOrderComparator zComparator;
 public List<Element> items;

 public OverlayLayer(BaseClient host, ChartStyle context, float density) {
  super(context);
  synchronized (OverlayLayer.class) {
   ++liveCount;
  }
  this.context = context;
  this.density = density;
  this.tileSize = 0;
  this.pendingCount = 0;
  this.items = new ArrayList<>();
  this.scratchPoint = new PointF2();
  this.needsSort = false;
  this.zComparator = new ZOrderComparator();
  this.needsRedraw = true;
  this.tileSources = new ArrayList<>();
  this.tileCache = new TrackedObject();
  // The loader receives this layer as its listener, which is how onTilesLoaded gets called.
  this.tileLoader = new SubscriptionGroup(host, context.factory, this.tileCache, this.tileSources, this);

 }

 @Override
 protected void finalize() throws Throwable {
  super.finalize();
  synchronized (OverlayLayer.class) {
   --liveCount;
  }
 }

 /** Creates the paints, paths and bounds an element needs for drawing. */
 public final void initRenderData(Element item) {
  // Each element type stores a different holder in renderData, which draw later casts back. Tile
  // and any other type get none.
  switch (item.type) {
   case Marker: {
    Element marker = (MarkerItem) item;
    // Marker bounds start empty; draw fills them with the on-screen label rectangle or zeroes them
    // again.
    Bounds bounds = new Bounds();
    bounds.bottom = 0.0F;
    bounds.top = 0.0F;
    bounds.right = 0.0F;
    bounds.left = 0.0F;
    marker.renderData = bounds;
    break;
   }
   case Line: {
    LineElement line = (LineElement) item;
    LineDrawable drawable = new LineDrawable();
    drawable.paint = this.context.factory.createLoader();
    // Width is in density-independent units, so a width of 2 at density 3 becomes a 6-pixel
    // stroke.
    drawable.paint.setStrokeWidth(line.width * this.density);
    drawable.paint.setColor(line.color);
    drawable.paint.setStyle(CanvasPaint.PaintStyle.STROKE);
    drawable.source = this.createPathData(line.points);
    drawable.path = this.context.factory.createPath();
    line.renderData = drawable;
    break;
   }
   case Polygon: {
    PolygonItem polygon = (PolygonItem) item;
    PolygonDrawable drawable = new PolygonDrawable();
    // A stroke paint exists only for a positive width, and draw skips the outline when it is null.
    if (polygon.strokeWidth > 0.0F) {
     drawable.stroke = this.context.factory.createLoader();
     drawable.stroke.setStrokeWidth(polygon.strokeWidth * this.density);
     drawable.stroke.setColor(polygon.strokeColor);
     drawable.stroke.setStyle(CanvasPaint.PaintStyle.STROKE);
    } else {
     drawable.stroke = null;
    }
    drawable.fill = this.context.factory.createLoader();
    drawable.fill.setColor(polygon.fillColor);
    drawable.fill.setStyle(CanvasPaint.PaintStyle.FILL);
    drawable.source = this.createPathData(polygon.points);
    drawable.path = this.context.factory.createPath();
    drawable.bounds = new BoundingBox();
    // The bounds are computed once from all points, so they are only rebuilt when this method runs
    // again.
    for (ScaledCoordinate point : polygon.points) {
     drawable.bounds.include(point.latitude, point.longitude);
    }
    polygon.renderData = drawable;
    break;
   }
   case Circle: {
    CircleItem circle = (CircleItem) item;
    CircleDrawable drawable = new CircleDrawable();
    if (circle.strokeWidth > 0.0F) {
     drawable.stroke = this.context.factory.createLoader();
     drawable.stroke.setStrokeWidth(circle.strokeWidth * this.density);
     drawable.stroke.setColor(circle.strokeColor);
     drawable.stroke.setStyle(CanvasPaint.PaintStyle.STROKE);
    } else {
     drawable.stroke = null;
    }
    drawable.fill = this.context.factory.createLoader();
    drawable.fill.setColor(circle.fillColor);
    drawable.fill.setStyle(CanvasPaint.PaintStyle.FILL);
    circle.renderData = drawable;
    break;
   }
   case Position: {
    PositionElement position = (PositionElement) item;
    CanvasPaint paint = this.context.factory.createLoader();
    paint.clearPaint();
    paint.setAlpha(position.alpha);
    position.renderData = paint;
    break;
   }
   default:
    break;
  }
 }

 @Override
 public final void resize(float width, float height) {
  viewWidth = width;
  viewHeight = height;
 }

 @Override
 public final void onRefresh(boolean needsRedraw) {
  // Notifies the weakly held listener only when a redraw is requested and the listener is still
  // alive.
  if (needsRedraw) {
   Listener current = listener.get();
   if (current != null) {
    current.onChanged();
   }
  }
 }

 @Override
 public final void onTilesLoaded() {
  if (this.needsRedraw) {
   Listener current = listener.get();
   if (current != null) {
    current.onChanged();
   }
  }
 }


 /**
  * Ascending zIndex order, so higher values draw later and end up on top. Collections.sort is
  * stable, so equal zIndex values keep their list order.
  */
 static final class ZOrderComparator
  implements Comparator {

  @Override
  public final int compare(Object a, Object b) {
   Element first = (Element)a;
   Element second = (Element)b;
   return Float.compare(first.zIndex, second.zIndex);
  }
 }


 @Override
 public final void draw(DrawTarget canvas) {
  // The view rectangle is padded by round(25 × density) pixels, for example 50 at density 2, so
  // items near the edge are not culled.
  BoundingBox viewBounds = this.createProjection(this.viewWidth, this.viewHeight, (float)Math.round(25.0F * this.density));

  if (this.needsSort) {
   Collections.sort(items, zComparator);
   this.needsSort = false;
  }

  if (this.markerRenderer == null) {
   this.markerRenderer = new LabelRenderer(this.context, 100, this.density);
  }

  if (this.defaultIcon == null) {
   this.defaultIcon = this.context.getPainter(205);
  }

  // Counts markers actually drawn this frame. Once 100 are drawn, the rest are skipped.
  int drawnMarkers = 0;
  for (Element item : this.items) {
   if (item.visible) {
    switch (item.type) {

     case Marker: {
      MarkerItem marker = (MarkerItem)item;
      Bounds bounds = (Bounds)marker.renderData;
      boolean drawn;
      // A skipped marker gets zero bounds, so its previous screen rectangle no longer applies.
      if (drawnMarkers >= 100) {
       bounds.bottom = 0.0F;
       bounds.top = 0.0F;
       bounds.right = 0.0F;
       bounds.left = 0.0F;
       drawn = false;
      } else if (!viewBounds.contains(marker.latitude, marker.longitude)) {
       bounds.bottom = 0.0F;
       bounds.top = 0.0F;
       bounds.right = 0.0F;
       bounds.left = 0.0F;
       drawn = false;
      } else {
       // The label's bottom centre sits on the point. For a point (100,200) and a 40×30 label, the
       // label spans left 80, top 170, right 120, bottom 200.
       this.projectToScreen(marker.latitude, marker.longitude, this.scratchPoint);
       PixelBuffer label = this.markerRenderer.getLabel(marker);
       if (label.isValid()) {
        canvas.drawImage(label, this.scratchPoint.x - label.getWidth() / 2.0F, this.scratchPoint.y - label.getHeight(), (CanvasPaint) null);
       }

       // The bounds are recorded even when the label is invalid and was not drawn.
       float left = this.scratchPoint.x - label.getWidth() / 2.0F;
       float top = this.scratchPoint.y - label.getHeight();
       float right = label.getWidth() / 2.0F + this.scratchPoint.x;
       float bottom = this.scratchPoint.y;
       bounds.left = left;
       bounds.top = top;
       bounds.right = right;
       bounds.bottom = bottom;
       drawn = true;
      }

      if (drawn) {
       ++drawnMarkers;
      }
      continue;
     }

     case Line: {
      LineDrawable drawable = (LineDrawable)((LineElement)item).renderData;
      boolean first = true;
      // The path is rebuilt from freshly projected points every frame, with a moveTo at the first
      // vertex and a lineTo at each later one.
      drawable.path.reset();

      for (int index = 0; index < drawable.source.size(); ++index) {
       drawable.source.getPoint(index, this.scratchPoint);
       if (first) {
        drawable.path.moveTo(this.scratchPoint.x, this.scratchPoint.y);
       } else {
        drawable.path.lineTo(this.scratchPoint.x, this.scratchPoint.y);
       }

       first = false;
      }

      canvas.drawPath(drawable.path, drawable.paint);
      continue;
     }

     case Polygon: {
      PolygonDrawable drawable = (PolygonDrawable)((PolygonItem)item).renderData;
      // Polygons whose stored bounds do not meet the padded view are neither rebuilt nor drawn.
      if (BoundingBox.intersects(viewBounds, drawable.bounds)) {
       boolean first = true;
       drawable.path.reset();

       for (int index = 0; index < drawable.source.size(); ++index) {
        drawable.source.getPoint(index, this.scratchPoint);
        if (first) {
         drawable.path.moveTo(this.scratchPoint.x, this.scratchPoint.y);
        } else {
         drawable.path.lineTo(this.scratchPoint.x, this.scratchPoint.y);
        }

        first = false;
       }

       // The fill is drawn before the stroke so the outline stays visible on top.
       canvas.drawPath(drawable.path, drawable.fill);
       if (drawable.stroke != null) {
        canvas.drawPath(drawable.path, drawable.stroke);
       }
      }
      continue;
     }

     case Circle: {
      CircleItem circle = (CircleItem)item;
      this.projectToScreen(circle.latitude, circle.longitude, this.scratchPoint);
      CircleDrawable drawable = (CircleDrawable)circle.renderData;
      // Latitude is converted with the same divisor used below for the tile centre.
      float radiusPixels = this.radiusToPixels(circle.radius);
      double latitude = circle.latitude;
      // Stretch the radius by 1 / cos(latitude)
      float diameter = (float)(1.0D / Math.cos(!Double.isNaN(latitude) ? latitude / 3.437746770785E8D : Double.NaN)) * radiusPixels * 2.0F;
      canvas.drawCircle(this.scratchPoint.x, this.scratchPoint.y, diameter / 2.0F, drawable.fill);
      if (drawable.stroke != null) {
       canvas.drawCircle(this.scratchPoint.x, this.scratchPoint.y, diameter / 2.0F, drawable.stroke);
      }
      continue;
     }

     case Position: {
      PositionElement position = (PositionElement)item;
      CanvasPaint paint = (CanvasPaint)position.renderData;
      // lowerBound and upperBound are passed as the world y and x of the position icon.
      this.projectToScreen(position.lowerBound, position.upperBound, this.scratchPoint);
      canvas.save();
      canvas.translate(this.scratchPoint.x, this.scratchPoint.y);
      // Heading rotation is applied only when the value is not NaN. save and restore keep the
      // translate and rotate from leaking into later items.
      if (!Double.isNaN(position.value)) {
       canvas.rotate((float)position.value);
      }

      // The icon is drawn centred on the translated origin.
      canvas.drawImage(this.defaultIcon, -this.defaultIcon.getWidth() / 2.0F, -this.defaultIcon.getHeight() / 2.0F, paint);
      canvas.restore();
      continue;
     }

     case Tile:
      // Tiles need at least one source and a nonzero tile size.
      if (this.tileSources.size() > 0 && this.tileSize != 0) {
       int zoom = this.zoomLevel;
       float width = this.viewWidth;
       float height = this.viewHeight;
       Float scale = this.tileScale;
       if (zoom >= 2) {
        ScaledCoordinate center = this.getViewCenter();
        // Start the tile workers on first use
        if (!this.tileLoader.active) {
         SubscriptionGroup loader = this.tileLoader;
         int workerTileSize = this.tileSize;
         float workerDensity = this.density;
         for (int n = 0; n < 2; n++) {
          TileLoader2 worker = new TileLoader2(loader.app, loader.source, loader.profileInfo, loader.requests, loader.listener, loader.pendingSamples, workerDensity);
          loader.subscribers.add(worker);
         }
         Iterator<TileLoader2> iterator = loader.subscribers.iterator();
         while (iterator.hasNext()) {
          iterator.next().tileSize = workerTileSize;
         }
         loader.active = true;
        }

        this.tileLoader.pruneUnmarked();
        double latitude = center.latitude;
        double longitude = center.longitude;
        MercatorProjection projection = new MercatorProjection(this.tileSize);
        // pixelsPerRadian = tileSize / 2π × 2^zoom. With tileSize 256 at zoom 3 this is about
        // 325.95, so the full 2π circle spans 2048 pixels, or 8 tiles.
        double pixelsPerRadianAtZoomZero = projection.tileSize / 6.283185307179586D;
        projection.pixelsPerRadian = Math.pow(2.0D, (float)zoom) * pixelsPerRadianAtZoomZero;
        projection.offsetX = ((!Double.isNaN(longitude) ? longitude / 3.437746770785E8D : Double.NaN) + Math.PI) * projection.pixelsPerRadian;
        projection.offsetY = MercatorProjection.latitudeToY(!Double.isNaN(latitude) ? latitude / 3.437746770785E8D : Double.NaN, projection.pixelsPerRadian);
        // The tile range runs from the tile holding the centre's world pixel to the one a view
        // width or height further on. For example, offsetX 1000 with tileSize 256 and width 600
        // gives columns 3 through 6.
        int firstColumn = (int)((0.0D + projection.offsetX) / projection.tileSize);
        int row = (int)((0.0D + projection.offsetY) / projection.tileSize);
        int lastColumn = (int)((width + projection.offsetX) / projection.tileSize);
        int lastRow = (int)((height + projection.offsetY) / projection.tileSize);
        // The cache must hold twice the visible tile count. For 4 columns × 3 rows it needs 24
        // entries and is resized to 29, and the old pool is evicted first.
        if (this.tileCache.capacity < (lastColumn - firstColumn + 1) * (lastRow - row + 1) << 1) {
         int capacity = ((lastColumn - firstColumn + 1) * (lastRow - row + 1) << 1) + 5;
         TrackedObject cache = this.tileCache;
         if (cache.pool != null) {
          cache.pool.evictAll();
         }
         cache.capacity = capacity;
         cache.pool = cache.new ItemPool(cache.capacity);
        }

        // The top-left corner of the first tile is projected to the screen and becomes the canvas
        // origin, so each tile is drawn at a multiple of tileSize.
        double topLatitude = MercatorProjection.yToLatitude(row, zoom);
        double leftLongitude = firstColumn * 2.0D * Math.PI / (1 << zoom) - Math.PI;
        this.projectToScreen(topLatitude, !Double.isNaN(leftLongitude) ? leftLongitude * 3.437746770785E8D : Double.NaN, this.scratchPoint);
        canvas.save();
        canvas.translate(this.scratchPoint.x, this.scratchPoint.y);
        // Dividing the view size by the scale widens the range. For example, scale 0.5 covers
        // twice as many pixels in each direction.
        if (scale != null) {
         lastColumn = (int)((width / scale.floatValue() + projection.offsetX) / projection.tileSize);
         lastRow = (int)((height / scale.floatValue() + projection.offsetY) / projection.tileSize);
         canvas.scale(scale.floatValue(), scale.floatValue());
        }

        int y = 0;
        for (; row <= lastRow; ++row) {
         int x = 0;

         for (int column = firstColumn; column <= lastColumn; ++column) {
          TrackedObject cache = this.tileCache;
          long key = TrackedObject.packKey(column, row, zoom);
          MarkerStyle tile;
          if (cache.pool != null) {
           tile = (MarkerStyle)cache.pool.get(key);
          } else {
           tile = null;
          }
          // A cached tile with a null bitmap is left blank and is not requested again. Only keys
          // missing from the cache are requested.
          if (tile != null) {
           if (tile.bitmap != null) {
            canvas.drawImage(tile.bitmap, (float)x, (float)y, (CanvasPaint)null);
           }
          } else {
           this.tileLoader.addRequest(column, row, zoom);
          }

          x += this.tileSize;
         }

         y = this.tileSize + y;
        }

        canvas.restore();
       }
      }
      continue;
     default:
      continue;
    }
   }
  }
 }

}
