/*
 * An alert-style dialog whose text, icon, buttons, list and views all live in a shared ByteReader.
 * Builder.create copies DialogParams into that reader, and onCreate later reads it to inflate the
 * layout, hide empty panels, wire the buttons, set up scroll indicators and bind the list adapter.
 * create has to fill customView, listView and adapter before the dialog is shown, because onCreate
 * reads them only once. Key presses go to the content scroll view first. Builder also carries two
 * static hash-spreading helpers that the dialog code never calls.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.valrinia.pro.R;

public final class HashMix extends AppCompatDialog implements DialogInterface {
    /**
     * Shared state for Builder.create, setTitle, onCreate and the key handlers; it is made with
     * the dialog's own context and window.
     */
    final ByteReader reader;

    protected HashMix(Context context, int themeResId) {
        // The theme is resolved before the superclass is built, so an unset id already falls back
        // to alertDialogTheme when the window is created.
        super(context, resolveThemeId(context, themeResId));
        this.reader = new ByteReader(getContext(), this, getWindow());
    }

    // Ids below 0x01000000 are treated as unset and replaced by the theme's alertDialogTheme.
    static int resolveThemeId(Context context, int themeResId) {
        // The shift is unsigned, so 0 or 0x00FFFFFF gives 0 and is replaced, while 0x7F0E0001
        // gives 0x7F and is kept; a negative id gives 128 or more and is kept too.
        if ((themeResId >>> 24 <= 0 ? 1 : null) != null) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
            themeResId = typedValue.resourceId;
        }
        return themeResId;
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        ByteReader byteReader = this.reader;
        // The title is stored even before onCreate, because onCreate reads it from the reader;
        // titleView exists only after onCreate, so the live view is updated only then.
        byteReader.title = charSequence;
        if (byteReader.titleView != null) {
            byteReader.titleView.setText(charSequence);
        }
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ByteReader byteReader = this.reader;
        // The content view must be set first, since every findViewById call below searches the
        // inflated layout.
        byteReader.dialog.setContentView(byteReader.layoutResId);
        Window window = byteReader.window;
        View parentPanel = window.findViewById(R.id.parentPanel);
        View topPanel = parentPanel.findViewById(R.id.topPanel);
        View contentPanel = parentPanel.findViewById(R.id.contentPanel);
        View buttonPanel = parentPanel.findViewById(R.id.buttonPanel);
        ViewGroup customPanel = (ViewGroup) parentPanel.findViewById(R.id.customPanel);
        // 131072 is the platform's FLAG_ALT_FOCUSABLE_IM window flag, set here in both the flags
        // and the mask.
        window.setFlags(131072, 131072);
        // 8 is View.GONE. The custom panel is hidden and never shown again here, so hasCustomPanel
        // below ends up false.
        customPanel.setVisibility(8);
        View customTopPanel = customPanel.findViewById(R.id.topPanel);
        View customContentPanel = customPanel.findViewById(R.id.contentPanel);
        View customButtonPanel = customPanel.findViewById(R.id.buttonPanel);
        // Title, content and buttons are laid out in the groups returned here, whichever of the
        // two candidate panels ensureGroup picks.
        ViewGroup topGroup = ByteReader.ensureGroup(customTopPanel, topPanel);
        ViewGroup contentGroup = ByteReader.ensureGroup(customContentPanel, contentPanel);
        ViewGroup buttonGroup = ByteReader.ensureGroup(customButtonPanel, buttonPanel);
        byteReader.contentScroll = (NestedScrollView) window.findViewById(R.id.scrollView);
        byteReader.contentScroll.setFocusable(false);
        byteReader.contentScroll.setNestedScrollingEnabled(false);
        // 16908299 is the platform message id. The message view is always taken out of the scroll
        // view: with a list, the list takes the scroll view's exact index at full size (-1 is
        // MATCH_PARENT); without one, the whole content group is hidden.
        byteReader.message = (TextView) contentGroup.findViewById(16908299);
        if (byteReader.message != null) {
            byteReader.message.setVisibility(8);
            byteReader.contentScroll.removeView(byteReader.message);
            if (byteReader.listView != null) {
                ViewGroup scrollParent = (ViewGroup) byteReader.contentScroll.getParent();
                int indexOfChild = scrollParent.indexOfChild(byteReader.contentScroll);
                scrollParent.removeViewAt(indexOfChild);
                scrollParent.addView(byteReader.listView, indexOfChild, new ViewGroup.LayoutParams(-1, -1));
            } else {
                contentGroup.setVisibility(8);
            }
        }
        // 16908313, 16908314 and 16908315 are the platform button1, button2 and button3 ids. All
        // three share one click listener from the reader.
        byteReader.positiveButton = (Button) buttonGroup.findViewById(16908313);
        byteReader.positiveButton.setOnClickListener(byteReader.buttonClickListener);
        // One bit per visible button: 1 for positive, 2 for neutral, 4 for negative. If it stays 0
        // the button panel is hidden, and centering below applies only when exactly one bit is
        // set.
        int whichButtons;
        if (TextUtils.isEmpty(null)) {
            byteReader.positiveButton.setVisibility(8);
            whichButtons = 0;
        } else {
            byteReader.positiveButton.setText(null);
            byteReader.positiveButton.setVisibility(0);
            whichButtons = 1;
        }
        byteReader.neutralButton = (Button) buttonGroup.findViewById(16908314);
        byteReader.neutralButton.setOnClickListener(byteReader.buttonClickListener);
        if (TextUtils.isEmpty(null)) {
            byteReader.neutralButton.setVisibility(8);
        } else {
            byteReader.neutralButton.setText(null);
            byteReader.neutralButton.setVisibility(0);
            whichButtons |= 2;
        }
        byteReader.negativeButton = (Button) buttonGroup.findViewById(16908315);
        byteReader.negativeButton.setOnClickListener(byteReader.buttonClickListener);
        if (TextUtils.isEmpty(null)) {
            byteReader.negativeButton.setVisibility(8);
        } else {
            byteReader.negativeButton.setText(null);
            byteReader.negativeButton.setVisibility(0);
            whichButtons |= 4;
        }
        Context context = byteReader.context;
        TypedValue typedValue = new TypedValue();
        // When the theme's alertDialogCenterButtons is non-zero, a lone visible button gets
        // gravity 1 (CENTER_HORIZONTAL) and weight 0.5. A value of 3 (positive plus neutral)
        // matches no branch, so nothing is changed.
        context.getTheme().resolveAttribute(R.attr.alertDialogCenterButtons, typedValue, true);
        if ((typedValue.data != 0 ? 1 : null) != null) {
            View view;
            LinearLayout.LayoutParams layoutParams;
            if (whichButtons == 1) {
                view = byteReader.positiveButton;
                layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.gravity = 1;
                layoutParams.weight = 0.5f;
                view.setLayoutParams(layoutParams);
            } else if (whichButtons == 2) {
                view = byteReader.neutralButton;
                layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.gravity = 1;
                layoutParams.weight = 0.5f;
                view.setLayoutParams(layoutParams);
            } else if (whichButtons == 4) {
                view = byteReader.negativeButton;
                layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.gravity = 1;
                layoutParams.weight = 0.5f;
                view.setLayoutParams(layoutParams);
            }
        }
        // 8 hides the whole button bar when no button bit was set.
        if ((whichButtons != 0 ? 1 : null) == null) {
            buttonGroup.setVisibility(8);
        }
        // A custom title view goes in at index 0 of the top group, full width and wrap height (-1,
        // -2), and replaces the standard title template.
        if (byteReader.customView != null) {
            ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(-1, -2);
            topGroup.addView(byteReader.customView, 0, titleParams);
            window.findViewById(R.id.title_template).setVisibility(8);
        } else {
            // 16908294 is the platform icon id. The title template shows only when the title is
            // non-empty and showTitle is set; otherwise the template, the icon and the whole top
            // group are hidden.
            byteReader.iconView = (ImageView) window.findViewById(16908294);
            if ((TextUtils.isEmpty(byteReader.title) ? null : 1) != null && byteReader.showTitle) {
                byteReader.titleView = (TextView) window.findViewById(R.id.alertTitle);
                byteReader.titleView.setText(byteReader.title);
                if (byteReader.icon != null) {
                    byteReader.iconView.setImageDrawable(byteReader.icon);
                } else {
                    // With no icon, the title takes over the icon's padding before the icon is
                    // hidden, so the text sits where the icon would have started.
                    byteReader.titleView.setPadding(byteReader.iconView.getPaddingLeft(), byteReader.iconView.getPaddingTop(), byteReader.iconView.getPaddingRight(), byteReader.iconView.getPaddingBottom());
                    byteReader.iconView.setVisibility(8);
                }
            } else {
                window.findViewById(R.id.title_template).setVisibility(8);
                byteReader.iconView.setVisibility(8);
                topGroup.setVisibility(8);
            }
        }
        // These flags are read only after every panel's visibility is final; spacers, divider,
        // list decor and scroll indicators all depend on them.
        boolean hasCustomPanel = customPanel != null && customPanel.getVisibility() != 8;
        boolean hasTitle = topGroup != null && topGroup.getVisibility() != 8;
        boolean hasButtons = buttonGroup != null && buttonGroup.getVisibility() != 8;
        if (!hasButtons && contentGroup != null) {
            View spacer = contentGroup.findViewById(R.id.textSpacerNoButtons);
            if (spacer != null) {
                spacer.setVisibility(0);
            }
        }
        if (hasTitle) {
            if (byteReader.contentScroll != null) {
                byteReader.contentScroll.setClipToPadding(true);
            }
            View divider;
            // The title divider is looked up only when a list is present, so a plain message never
            // shows it.
            if (byteReader.listView != null) {
                divider = topGroup.findViewById(R.id.titleDividerNoCustom);
            } else {
                divider = null;
            }
            if (divider != null) {
                divider.setVisibility(0);
            }
        } else if (contentGroup != null) {
            View spacer = contentGroup.findViewById(R.id.textSpacerNoTitle);
            if (spacer != null) {
                spacer.setVisibility(0);
            }
        }
        // The title and button flags are passed on so the list can adjust its own edges.
        if (byteReader.listView instanceof ByteReader.DecorListView) {
            ((ByteReader.DecorListView) byteReader.listView).setHasDecor(hasTitle, hasButtons);
        }
        if (!hasCustomPanel) {
            ViewGroup scrollable;
            if (byteReader.listView != null) {
                scrollable = byteReader.listView;
            } else {
                scrollable = byteReader.contentScroll;
            }
            if (scrollable != null) {
                // bit 0: indicator above (title shown), bit 1: indicator below (buttons shown)
                int indicators = (hasButtons ? 2 : 0) | (hasTitle ? 1 : 0);
                View indicatorUp = window.findViewById(R.id.scrollIndicatorUp);
                View indicatorDown = window.findViewById(R.id.scrollIndicatorDown);
                // On API 23 and up, the platform draws the indicators on the scrollable view using
                // the mask 3, which covers both bits, and the layout's own indicator views are
                // always removed.
                if (Build.VERSION.SDK_INT >= 23) {
                    ViewSupport.setScrollIndicators(scrollable, indicators, 3);
                    if (indicatorUp != null) {
                        contentGroup.removeView(indicatorUp);
                    }
                    if (indicatorDown != null) {
                        contentGroup.removeView(indicatorDown);
                    }
                } else {
                    // Before API 23, only the indicator views the flags call for are kept. For
                    // example, a title with no buttons gives 1, so the down indicator is removed
                    // and the up one kept.
                    if (indicatorUp != null && (indicators & 1) == 0) {
                        contentGroup.removeView(indicatorUp);
                        indicatorUp = null;
                    }
                    if (indicatorDown != null && (indicators & 2) == 0) {
                        contentGroup.removeView(indicatorDown);
                        indicatorDown = null;
                    }
                    if (!(indicatorUp == null && indicatorDown == null)) {
                        if (byteReader.listView != null) {
                            // A list tracks the kept indicators through a scroll listener, with an
                            // initial update posted to the list's queue so it runs after onCreate
                            // returns. A plain scroll view removes whatever indicators remain.
                            byteReader.listView.setOnScrollListener(new ByteReader.ListScrollListener(byteReader, indicatorUp, indicatorDown));
                            byteReader.listView.post(new ByteReader.ListIndicatorUpdater(byteReader, indicatorUp, indicatorDown));
                        } else {
                            if (indicatorUp != null) {
                                contentGroup.removeView(indicatorUp);
                            }
                            if (indicatorDown != null) {
                                contentGroup.removeView(indicatorDown);
                            }
                        }
                    }
                }
            }
        }
        ListView listView = byteReader.listView;
        // The adapter is bound last, once the list is in its final place. A selectedIndex of -1 or
        // lower means no checked item; otherwise that row is checked and scrolled into view.
        if (!(listView == null || byteReader.adapter == null)) {
            listView.setAdapter(byteReader.adapter);
            int selectedIndex = byteReader.selectedIndex;
            if (selectedIndex > -1) {
                listView.setItemChecked(selectedIndex, true);
                listView.setSelection(selectedIndex);
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // When the content scroll view consumes the key, such as a scrolling key, the dialog's
        // default handling is skipped; with no scroll view, keys go straight to the superclass.
        if ((this.reader.contentScroll != null && this.reader.contentScroll.executeKeyEvent(keyEvent) ? 1 : null) != null) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Key-up follows the same rule as key-down, so a scroll view that consumed the down event
        // also gets the up event.
        if ((this.reader.contentScroll != null && this.reader.contentScroll.executeKeyEvent(keyEvent) ? 1 : null) != null) {
            return true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Collects settings in params; create turns them into a dialog and its reader.
     */
    public static final class Builder {
        public ByteReader.DialogParams params;
        private int theme;

        public Builder(Context context) {
            // Passes 0 so the theme attribute is used; the private constructor resolves again,
            // which leaves any id at or above 0x01000000 unchanged.
            this(context, HashMix.resolveThemeId(context, 0));
        }

        private Builder(Context context, int theme) {
            // Wrapping the caller's context in the resolved theme means both the list inflation in
            // create and the dialog itself use the dialog theme.
            params = new ByteReader.DialogParams(new ContextThemeWrapper(context, HashMix.resolveThemeId(context, theme)));
            this.theme = theme;
        }

        public final HashMix create() {
            HashMix dialog = new HashMix(params.context, theme);
            ByteReader.DialogParams dialogParams = params;
            ByteReader byteReader = dialog.reader;
            // A custom title view wins outright: when it is set, the title and icon in params are
            // not copied.
            if (dialogParams.customView != null) {
                byteReader.customView = dialogParams.customView;
            } else {
                if (dialogParams.title != null) {
                    CharSequence title = byteReader.title = dialogParams.title;
                    if (byteReader.titleView != null) {
                        byteReader.titleView.setText(title);
                    }
                }
                if (dialogParams.icon != null) {
                    Drawable icon = dialogParams.icon;
                    byteReader.icon = icon;
                    // A drawable icon clears iconId in the reader, and a view that already exists
                    // is shown with it, or hidden when it is null.
                    byteReader.iconId = 0;
                    if (byteReader.iconView != null) {
                        if (icon != null) {
                            byteReader.iconView.setVisibility(0);
                            byteReader.iconView.setImageDrawable(icon);
                        } else {
                            byteReader.iconView.setVisibility(8);
                        }
                    }
                }
            }
            // The list is built only when an adapter is given. The inflated root of listLayout
            // must be a DecorListView or the cast throws, and checkedItem becomes the
            // selectedIndex that onCreate applies.
            if (dialogParams.adapter != null) {
                ByteReader.DecorListView listView = (ByteReader.DecorListView) dialogParams.inflater.inflate(byteReader.listLayout, null);
                int itemLayout = byteReader.listItemLayout;
                byteReader.adapter = dialogParams.adapter != null ? dialogParams.adapter : new ByteReader.ItemAdapter(dialogParams.context, itemLayout, null);
                byteReader.selectedIndex = dialogParams.checkedItem;
                // Item clicks are routed through the params and reader only when an
                // onClickListener is set, so without one the rows ignore taps.
                if (dialogParams.onClickListener != null) {
                    listView.setOnItemClickListener(new ByteReader.DialogParams.ItemClickListener(dialogParams, byteReader));
                }
                byteReader.listView = listView;
            }
            // A cancelable dialog is also canceled by a touch outside it. The cancel and dismiss
            // listeners are always reset to null.
            dialog.setCancelable(params.cancelable);
            if (params.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            if (params.onKeyListener != null) {
                dialog.setOnKeyListener(params.onKeyListener);
            }
            return dialog;
        }

        /**
         * Leaves params null and theme 0, so params must be assigned before create, which reads
         * params.context.
         */
        public Builder() {
        }

        /**
         * Null hashes as 0. The shifts fold high bits into low ones: a hash of 0x00100000 (only
         * bit 20 set) mixes to 0x00100101 and returns 0x00112113, so its low bits are no longer
         * zero.
         */
        public static int spreadHash(Object value) {
            int hashCode;
            if (value != null) {
                hashCode = value.hashCode();
            } else {
                hashCode = 0;
            }
            int mixed = hashCode ^ (hashCode >>> 20 ^ hashCode >>> 12);
            return mixed >>> 4 ^ (mixed >>> 7 ^ mixed);
        }

        /**
         * The seed is XORed in before the same mixing, so seed 0 gives exactly what spreadHash
         * gives, and a different seed moves an equal hashCode to another result.
         */
        public static int seededSpreadHash(int seed, Object value) {
            int hashCode = (value != null ? value.hashCode() : 0) ^ seed;
            int mixed = hashCode ^ (hashCode >>> 20 ^ hashCode >>> 12);
            return mixed >>> 4 ^ (mixed >>> 7 ^ mixed);
        }
    }
}
