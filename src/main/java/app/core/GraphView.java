/*
 * Horizontally scrollable chart view that also zooms by pinch or animation. Touches feed a
 * GestureDetector (down, scroll, fling, long press) and a ScaleGestureDetector. While moving, the
 * child MapDrawerViews are only shifted or scaled through their translation and scale properties;
 * onLayout later folds that temporary offset into scrollX and places each child at its overlay's
 * pixel range. The GraphPresenter given to setController owns the overlays, zoom factor and scroll
 * positions and gets SessionEvent notices on its timeline; setController must run before layout,
 * since onLayout always dereferences controller.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import app.core.Chart.SessionEvent;

public class GraphView extends ViewGroup {
  public GraphPresenter controller;
  
  /**
   * One child per presenter overlay, in the same order as controller.overlays; the first child's
   * translation is read as the scroll pending since the last layout.
   */
  List<MapDrawerView> pageViews;
  
  private GestureDetector gestureDetector;
  
  private ScaleGestureDetector scaleDetector;
  
  /**
   * busy is set by a pinch or zoom animation and cleared by the next layout; scrolling and
   * flinging track a drag or fling so its stop event is posted once.
   */
  private boolean busy, scrolling, flinging;
  
  /**
   * Reset to 0 when a fling starts; computeScroll scrolls by the scroller's x minus this value.
   */
  private int lastScrollX; // screen scroll pos
  
  private double scrollX; // content scroll pos
  
  private OverScroller scroller;
  
  boolean needsLayout; // forces the overlays to be re-positioned on the next layout
  
  /**
   * Total scrollable pixel width from onLayout; scrollContent keeps scrollX within 0 and
   * contentWidth minus the view width.
   */
  private double contentWidth;
  
  public GraphView(final Context context) {
    super(context);
    init();
  }
  
  public GraphView(final Context context, final AttributeSet attributes) {
    super(context, attributes);
    init();
  }
  
  public GraphView(final Context context, final AttributeSet attributes, final int defStyle) {
    super(context, attributes, defStyle);
    init();
  }
  
  private void init() {
    pageViews = new ArrayList<MapDrawerView>();
    gestureDetector = new GestureDetector(getContext(), new GestureListener());
    scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    scroller = new OverScroller(getContext());
  }
  
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(final MotionEvent e) {
    // Both detectors receive every event: the scale detector here, the gesture detector first in
    // the next expression.
    final boolean scaled = scaleDetector.onTouchEvent(e);
    boolean res = gestureDetector.onTouchEvent(e) || scaled;
    // A drag ends on ACTION_UP only when no pinch or fling took over; a fling posts its stop from
    // computeScroll instead.
    if (!busy && !scaleDetector.isInProgress() && scrolling
        && !flinging && e.getAction() == MotionEvent.ACTION_UP) {
      scrolling = flinging = false;
      controller.timeline.post(SessionEvent.GraphStoppedMoving);
    }
    return res || super.onTouchEvent(e);
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!isHardwareAccelerated()) { // without hardware acceleration each drawer gets its own layer
      for (final MapDrawerView view : pageViews) {
        final ClippedView drawer = (ClippedView)view.drawer;
        // Every attach without hardware acceleration gives each drawer a fresh PathRenderer sized
        // to the drawer.
        drawer.pathRenderer = new PathRenderer(drawer.host);
        drawer.pathRenderer.setSize(drawer.width, drawer.height);
      }
    }
  }
  
  public void setController(GraphPresenter c) {
    // Children are rebuilt from scratch, one per overlay, keeping pageViews parallel to
    // controller.overlays.
    pageViews.clear();
    removeAllViews();
    controller = c;
    for (final ViewLayer altLayer : controller.overlays) {
      final MapDrawerView overlay = new MapDrawerView(getContext());
      overlay.setDrawer(new ClippedView(controller.dataModel, altLayer));
      pageViews.add(overlay);
      addView(overlay);
    }
  }
  
  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    // Content width is recomputed only on changed bounds, a forced relayout, or right after a zoom
    // (busy), which is cleared here.
    if (changed || needsLayout || busy) {
      busy = false;
      final GraphPresenter c = controller;
      final float width = r - l;
      double fullWidth = 0.0;
      // With zero width or no session state, fullWidth stays 0.
      if (width > 0.0F && c.timeline != null && c.timeline.sessionState != null) {
        // width of one unit depends on the timeline mode
        double unitWidth;
        // Axis value 20 picks dimension 602, any other 603; a missing dimension makes the unit 0,
        // so fullWidth equals the view width.
        if (c.timeline.axis == 20) {
          final Number unit = c.dataModel.getScaledDimension(602);
          unitWidth = (unit == null ? 0.0F : unit.floatValue());
        } else {
          final Number unit = c.dataModel.getScaledDimension(603);
          unitWidth = (unit == null ? 0.0F : unit.floatValue());
        }
        final double zoomedUnit = c.zoomFactor * unitWidth;
        final SessionState series = c.timeline.sessionState;
        // Series span from its base (a NaN base counts as 0) times the zoomed unit, plus one view
        // width; x 50, base 10, unit 4, zoom 2, width 300 gives 40 * 8 + 300 = 620.
        fullWidth = ((series.chart.axis == 20 ? series.getX() : series.getY())
            - (series.chart.axis == 20
                ? Double.isNaN(series.baseX) ? 0.0 : series.baseX
                : Double.isNaN(series.baseY) ? 0.0 : series.baseY)) * zoomedUnit + width;
      }
      contentWidth = fullWidth;
      controller.pendingOffset = contentWidth;
      applyViewport();
      controller.adjustScrollPosition();
    }
    final GraphPresenter c = controller;
    final boolean re;
    // Overlays are re-spread only when a scroll position exists and the first overlay doesn't
    // already start at its rounded value.
    if (Double.isNaN(c.scrollPosition)) {
      re = false;
    } else if (Math.round(c.scrollPosition) == c.overlays.get(0).viewOffset) {
      re = false;
    } else {
      // spread the overlays over three visible ranges, starting at the origin
      long start = Math.round(c.scrollPosition);
      final int count = c.overlays.size();
      // Three visible ranges are split among the overlays, rounded up on a remainder: visibleRange
      // 500 and 7 overlays give 1500 / 7 = 214, and 1500 % 7 = 2, so step 215.
      long step = Math.round(c.visibleRange * 3.0) / count;
      if (c.visibleRange * 3.0 % count > 0.0)
        step += 1L;
      for (final NestedLayerGroup overlay : c.overlays) {
        final double pos = start;
        overlay.viewOffset = pos;
        // viewScale holds the overlay's right edge here; onLayout uses it as the child's right
        // bound.
        overlay.viewScale = pos + step;
        start += step;
      }
      c.updateViewportRange();
      re = true;
    }
    if (re || needsLayout || changed) {
      // update all columns:
      //  extrapolate positions and camera adjustment
      final float dt = pageViews.size() > 0 ?
          -pageViews.get(0).getTranslationX() : 0;
      scrollX += dt; // new content pos
      lastScrollX += dt; // new screen pos
      for (final MapDrawerView view : pageViews) {
        view.clearAnimation();
        view.setScaleX(1);
        view.setTranslationX(0);
      }
      for (final MapDrawerView view : pageViews) {
        final NestedLayerGroup overylay = (NestedLayerGroup)((ClippedView)view.drawer).inner;
        // Children are placed at overlay range minus scrollX: viewOffset 600, viewScale 815,
        // scrollX 500 gives left 100, right 315.
        view.layout((int)Math.round(overylay.viewOffset - scrollX),
            t, (int)Math.round(overylay.viewScale - scrollX), b);
        if (view.drawer != null)
          view.drawer.invalidate2();
      }
    }
    needsLayout = false;
  }
  
  private void relayoutIfFarScrolled() {
    // Past 1000 px of drift a layout is requested, so the translation is committed to real child
    // positions.
    final float estimateTranslation = pageViews.size() > 0 ? -pageViews.get(0).getTranslationX() : 0.f;
    if (Math.abs(estimateTranslation) > 1000.f) // re-layout the tiles when scrolled far off
      requestLayout();
  }
  
  /**
   * Double.MAX_VALUE marks no scroll position; otherwise the children are shifted by the gap
   * between the presenter's position and scrollX until the next layout commits it.
   */
  public final void applyViewport() {
    controller.updateMaxScroll();
    controller.scrollController.invalidate2();
    if (controller.maxScrollPosition != Double.MAX_VALUE) {
      // minor, temporary update to camera
      final float dx = (float)(controller.maxScrollPosition - scrollX);
      for (final MapDrawerView view : pageViews)
        view.setTranslationX(-dx);
      relayoutIfFarScrolled();
      if (controller.adjustScrollPosition())
        requestLayout();
    }
  }
  
  /**
   * scrollDist is the total distance since the last layout. Example: scrollX 100, contentWidth
   * 620, width 300 gives maxDx 320; a distance of 250 would reach 350, so the translation is
   * clamped to -220 and newPos to 320.
   */
  private void scrollContent(float scrollDist) {
    double newPos = scrollX + scrollDist;
    double maxDx = contentWidth - getWidth();
    if (newPos < 0) { // undo over-scrolling
      float dx = (float)-scrollX;
      for (final MapDrawerView view : pageViews)
        view.setTranslationX(-dx);
      newPos = maxDx = 0;
    } else if (newPos > maxDx) {
      float dx = (float)(maxDx - scrollX);
      for (final MapDrawerView view : pageViews)
        view.setTranslationX(-dx);
      newPos = maxDx;
    } else {
      for (final MapDrawerView view : pageViews)
        view.setTranslationX(-scrollDist);
    }
    controller.maxScrollPosition = newPos;
    if (controller.timeline != null) {
      // scrolling updates the view model too
      final FieldBindings revLayout = controller.layoutMetrics;
      // Pixels of the visible centre are converted back to timeline units by adding offsetY and
      // dividing by scale.
      final double pos = (controller.maxScrollPosition + controller.visibleRange / 2F
          + revLayout.offsetY) / revLayout.scale;
      controller.timeline.position = pos;
      controller.timeline.post(SessionEvent.GraphMoving);
    }
    controller.refreshIfDirty();
    controller.scrollController.invalidate2();
    if (controller.adjustScrollPosition())
      requestLayout();
  }
  
  final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      final boolean res = !busy;
      if (res) {
        scrolling = true;
        flinging = false; // cancel an ongoing scroll animation
        scroller.forceFinished(true);
        GraphView.this.postInvalidateOnAnimation();
        relayoutIfFarScrolled();
        controller.timeline.post(SessionEvent.GraphStartedMoving);
      }
      return res;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
        float dx, float dy) {
      final boolean res = !busy && !scaleDetector.isInProgress();
      if (res) {
        // Adding the current translation turns the detector's incremental dx into the total
        // distance scrollContent expects, so the new translation becomes the old one minus dx.
        final float gap = pageViews.size() > 0 ?
            -pageViews.get(0).getTranslationX() : 0;
        scrollContent(dx + gap);
      }
      return res;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
        float velocityX, float velocityY) {
      final boolean res = !busy && !scaleDetector.isInProgress();
      if (res) {
        flinging = true;
        scrolling = false;
        lastScrollX = 0;
        final float gap = pageViews.size() > 0 ?
            -pageViews.get(0).getTranslationX() : 0;
        // The fling starts at the pending offset, with bounds chosen so scrollX plus x stays
        // between 0 and contentWidth; bounds are clamped to the int range before casting and the
        // velocity is negated.
        final int curX = Math.round(gap);
        final double minX = 0 - scrollX;
        final double maxX = contentWidth - scrollX;
        scroller.fling(curX, 0, (int)-velocityX, 0,
            (int)Math.max(Math.min(Math.round(minX), Integer.MAX_VALUE), Integer.MIN_VALUE),
            (int)Math.max(Math.min(Math.round(maxX), Integer.MAX_VALUE), Integer.MIN_VALUE),
            0, 0);
        GraphView.this.postInvalidateOnAnimation();
      }
      return res;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
      final GraphPresenter c = controller;
      // The first long press marks the presenter dirty and selects the visible pixel range in
      // timeline units; a long press while dirty only refreshes if needed.
      if (!c.needsRefresh) {
        if (!c.needsRefresh) {
          c.needsRefresh = true;
          if (c.timeline != null) {
            // select the currently visible range
            c.layoutMetrics.updateScale(c.timeline.sessionState);
            final FieldBindings metrics = c.layoutMetrics;
            final double from = (c.maxScrollPosition + metrics.offsetY) / metrics.scale;
            c.setViewportBounds(from, (c.maxScrollPosition + c.visibleRange + metrics.offsetY) / metrics.scale);
          }
          c.refresh();
        }
      } else {
        c.refreshIfDirty();
      }
    }
  }
  
  @Override
  public void computeScroll() {
    // Each animation frame scrolls to the scroller's position and schedules another; after a fling
    // finishes, GraphStoppedMoving is posted once.
    if (scroller.computeScrollOffset()) {
      final int x = scroller.getCurrX();
      scrollContent(x - lastScrollX);
      this.postInvalidateOnAnimation();
    } else if (flinging && !scrolling) {
      flinging = false;
      controller.timeline.post(SessionEvent.GraphStoppedMoving);
    }
  }
  
  final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    private float zoomStart, dxStart;
    
    private float getZoomScale(ScaleGestureDetector d) {
      // Current horizontal span over the span at pinch start, clamped so the total zoom stays
      // between 1/16 and 1024: zoomFactor 2 allows 1/32 to 512, so a span going from 100 to 300
      // gives 3.
      final float dz = d.getCurrentSpanX() / zoomStart;
      return Math.max((float)(1D / 16D / controller.zoomFactor),
          Math.min((float)(1024D / controller.zoomFactor), dz));
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
      final boolean res = !busy;
      if (res) {
        // busy blocks scrolling, flinging and further zooms until the layout requested by
        // onScaleEnd; dxStart keeps the pending offset so it scales with the content.
        busy = true;
        zoomStart = d.getCurrentSpanX();
        dxStart = pageViews.size() > 0 ?
            -pageViews.get(0).getTranslationX() : 0;
        controller.timeline.post(SessionEvent.GraphStartedMoving);
      }
      return res;
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector d) {
      final float dz = getZoomScale(d);
      for (final MapDrawerView view : pageViews) {
        view.setTranslationX(0);
        // Translation is cleared first, then the view is scaled about the parent's centre in child
        // coordinates and the pre-pinch offset is scaled by dz.
        view.setPivotX(getWidth() * .5F - view.getLeft());
        view.setScaleX(dz);
        view.setTranslationX(-dxStart * dz);
      }
      return true;
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
      final float dz = getZoomScale(d);
      for (final MapDrawerView view : pageViews) {
        view.setTranslationX(0);
        view.setPivotX(getWidth() * .5F - view.getLeft());
        view.setScaleX(dz);
        view.setTranslationX(-dxStart * dz);
      }
      // The preview scale is committed by multiplying zoomFactor and scrollX by dz; the forced
      // layout then recomputes the width and resets the transforms.
      controller.zoomFactor *= dz;
      scrollX *= dz;
      needsLayout = true;
      requestLayout();
      controller.timeline.post(SessionEvent.GraphStoppedMoving);
    }
  }
  
  /**
   * Plays a 200 ms scale animation about the view centre on every child; only the first gets the
   * listener, so zoom and scroll are updated once. Ignored while busy.
   */
  public final void animateZoom(final double dz) {
    if (!busy) {
      busy = true;
      boolean listened = true;
      for (final MapDrawerView view : pageViews) {
        final Animation animation = new ScaleAnimation(1, (float)dz, 1, 1,
            getWidth() * .5F - view.getLeft(), 0);
        animation.setDuration(200L);
        animation.setFillAfter(false);
        if (listened) {
          listened = false;
          animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
              controller.zoomFactor *= dz;
              final float dx = pageViews.size() > 0 ?
                  -pageViews.get(0).getTranslationX() : 0;
              // The total offset scrollX plus dx is scaled by dz while dx stays a translation:
              // scrollX 100, dx 20, dz 2 gives 120 * 2 - 20 = 220.
              scrollX = (dx + scrollX) * dz - dx;
              needsLayout = true;
              requestLayout();
            }
            @Override
            public void onAnimationRepeat(Animation a) {
              // no op
            }
            @Override
            public void onAnimationStart(Animation a) {
              // no op
            }
          });
        }
        view.startAnimation(animation);
      }
    }
  }
  
}
