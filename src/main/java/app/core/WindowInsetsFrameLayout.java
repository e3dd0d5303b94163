/*
 * Sizes a frame layout from width, height and minimum-width values kept separately for portrait
 * and landscape, picking portrait when the screen is narrower than it is tall. Under an at-most
 * constraint, a set dimension or fraction becomes an exact size, less the decor padding and capped
 * by the parent. A minimum width is enforced only by a second measure pass. The lazy getters hand
 * out the TypedValue objects that onMeasure reads, and an optional listener hears attach and
 * detach.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class WindowInsetsFrameLayout extends FrameLayout {
   private TypedValue portraitWidth;
   private TypedValue landscapeWidth;
   private TypedValue portraitHeight;
   private TypedValue landscapeHeight;
   /**
    * Padding subtracted from every target size: left and right from widths, top and bottom from
    * heights.
    */
   private final Rect decorPadding;
   private TypedValue portraitMinWidth;
   private TypedValue landscapeMinWidth;
   private WindowInsetsFrameLayout.AttachListener attachListener;

   public WindowInsetsFrameLayout(Context context) {
      this(context, (AttributeSet)null);
   }

   public WindowInsetsFrameLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public WindowInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.decorPadding = new Rect();
   }

   public void applyInsets(Rect insets) {
      // The insets are passed straight to the framework's fitSystemWindows.
      this.fitSystemWindows(insets);
   }

   public void setAttachListener(WindowInsetsFrameLayout.AttachListener listener) {
      this.attachListener = listener;
   }

   public void setDecorPadding(int left, int top, int right, int bottom) {
      this.decorPadding.set(left, top, right, bottom);
      // A layout is requested only when SizeUtils.shouldRelayout allows it for this view.
      if(SizeUtils.shouldRelayout(this)) {
         this.requestLayout();
      }

   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      boolean handled = false;
      DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
      boolean portrait = metrics.widthPixels < metrics.heightPixels;
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      // The constant is MeasureSpec.AT_MOST, so targets apply only when the parent gives an upper
      // bound; exact or unspecified specs pass through unchanged.
      if(widthMode == -2147483648) {
         TypedValue wTarget = portrait?this.portraitWidth:this.landscapeWidth;
         // Type 0 is TYPE_NULL, 5 is TYPE_DIMENSION and 6 is TYPE_FRACTION. Any other type leaves
         // the size at 0, and the target is ignored.
         if(wTarget != null && wTarget.type != 0) {
            int width = 0;
            if(wTarget.type == 5) {
               width = (int)wTarget.getDimension(metrics);
            } else if(wTarget.type == 6) {
               // Both base values are the screen width, so a plain or parent-relative fraction
               // gives the same pixels; for example, 50% of 1080 is 540.
               width = (int)wTarget.getFraction((float)metrics.widthPixels, (float)metrics.widthPixels);
            }

            if(width > 0) {
               // For example, a target of 600 with 16 padding on each side gives 568, and a parent
               // limit of 500 makes it 500.
               int actualWidth = Math.min(width - (this.decorPadding.left + this.decorPadding.right), MeasureSpec.getSize(widthMeasureSpec));
               // The constant is MeasureSpec.EXACTLY, so the child measure uses exactly this
               // width.
               widthMeasureSpec = MeasureSpec.makeMeasureSpec(actualWidth, 1073741824);
               // Only a fixed width sets this flag, and it stops the minimum-width pass below.
               handled = true;
            }
         }
      }

      if(heightMode == -2147483648) {
         TypedValue hTarget = portrait?this.portraitHeight:this.landscapeHeight;
         if(hTarget != null && hTarget.type != 0) {
            int width = 0;
            if(hTarget.type == 5) {
               width = (int)hTarget.getDimension(metrics);
            } else if(hTarget.type == 6) {
               width = (int)hTarget.getFraction((float)metrics.heightPixels, (float)metrics.heightPixels);
            }

            if(width > 0) {
               // Height follows the width rules but uses the screen height and the top and bottom
               // padding.
               int actualHeight = Math.min(width - (this.decorPadding.top + this.decorPadding.bottom), MeasureSpec.getSize(heightMeasureSpec));
               heightMeasureSpec = MeasureSpec.makeMeasureSpec(actualHeight, 1073741824);
            }
         }
      }

      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      boolean relayout = false;
      int width = this.getMeasuredWidth();
      // A fixed width spec is prepared from the first pass, so the second pass keeps the height
      // spec and changes only the width.
      int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, 1073741824);
      if(!handled && widthMode == -2147483648) {
         TypedValue wTarget = portrait?this.portraitMinWidth:this.landscapeMinWidth;
         if(wTarget != null && wTarget.type != 0) {
            int minWidth = 0;
            if(wTarget.type == 5) {
               minWidth = (int)wTarget.getDimension(metrics);
            } else if(wTarget.type == 6) {
               minWidth = (int)wTarget.getFraction((float)metrics.widthPixels, (float)metrics.widthPixels);
            }

            if(minWidth > 0) {
               // Padding is taken off only a positive minimum, so a missing or zero value stays 0
               // and never triggers.
               minWidth -= this.decorPadding.left + this.decorPadding.right;
            }

            // For example, a measured 300 against a minimum of 400 − 32 = 368 forces a second pass
            // at exactly 368.
            if(width < minWidth) {
               newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(minWidth, 1073741824);
               relayout = true;
            }
         }
      }

      if(relayout) {
         super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
      }

   }

   /**
    * Each getter returns one lazily made, mutable instance for the caller to fill. A new
    * TypedValue has type 0, so onMeasure ignores it until a type is set.
    */
   public TypedValue getLandscapeMinWidth() {
      if(this.landscapeMinWidth == null) {
         this.landscapeMinWidth = new TypedValue();
      }

      return this.landscapeMinWidth;
   }

   public TypedValue getPortraitMinWidth() {
      if(this.portraitMinWidth == null) {
         this.portraitMinWidth = new TypedValue();
      }

      return this.portraitMinWidth;
   }

   public TypedValue getLandscapeWidth() {
      if(this.landscapeWidth == null) {
         this.landscapeWidth = new TypedValue();
      }

      return this.landscapeWidth;
   }

   public TypedValue getPortraitWidth() {
      if(this.portraitWidth == null) {
         this.portraitWidth = new TypedValue();
      }

      return this.portraitWidth;
   }

   public TypedValue getPortraitHeight() {
      if(this.portraitHeight == null) {
         this.portraitHeight = new TypedValue();
      }

      return this.portraitHeight;
   }

   public TypedValue getLandscapeHeight() {
      if(this.landscapeHeight == null) {
         this.landscapeHeight = new TypedValue();
      }

      return this.landscapeHeight;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The listener is optional, and with none set the attach and detach events only reach the
      // superclass.
      if(this.attachListener != null) {
         this.attachListener.onAttached();
      }

   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if(this.attachListener != null) {
         this.attachListener.onDetachedFromWindow();
      }

   }

   public interface AttachListener {
      void onAttached();

      void onDetachedFromWindow();
   }
}
