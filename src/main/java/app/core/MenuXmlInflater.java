/*
 * Inflates menu XML resources into CompatMenu instances by walking the pull-parser event stream.
 * inflate opens the resource, and parseMenu calls itself once for each nested menu element. Each
 * menu level has its own ItemBuilder, which keeps the group defaults and the current item's
 * attributes until the item's end tag makes it call addItem or addSubMenu. Action views and action
 * providers are created by reflection with the context as their single constructor argument.
 * android:onClick names become MenuItemClickHandler listeners that call the named method on the
 * unwrapped Activity. Menus that are not CompatMenu go to the framework inflater unchanged.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link MenuInflater} that inflates menu resources into {@link CompatMenu}
 * menus, with support for submenus, action views and action providers. Other
 * menus are passed on to the framework inflater.
 *
 * @see #inflate(int, Menu)
 */
public final class MenuXmlInflater extends MenuInflater {
    /**
     * Constructor arguments for reflectively created action views: only the inflating context.
     */
    final Object[] contextArgs;

    /**
     * The same array as contextArgs, so action providers receive the same single context argument.
     */
    final Object[] actionProviderArgs;

    /**
     * Constructor parameter types that match contextArgs, resolved by class name in the static
     * initializer.
     */
    static final Class<?>[] contextParamTypes;

    static final Class<?>[] actionProviderParamTypes;

    /**
     * XOR mask used by decodeString; initDecodeKey must set it before the static initializer
     * decodes anything.
     */
    private static long decodeKey;

    /**
     * Supplies the resources, styled attributes, class loader and onClick receiver used throughout
     * inflation.
     */
    Context context;

    /**
     * Receiver for onClick handlers, resolved lazily on first use and then reused for every item
     * this inflater creates.
     */
    Object clickTarget;

    /**
     * Constructs a menu inflater.
     *
     * @see Activity#getMenuInflater()
     */
    public MenuXmlInflater(Context context) {
        super(context);
        this.context = context;
        this.contextArgs = new Object[] {
                context
        };
        actionProviderArgs = contextArgs;
    }

    /**
     * Inflate a menu hierarchy from the specified XML resource. Throws
     * {@link InflateException} if there is an error.
     *
     * @param menuRes Resource ID for an XML layout resource to load (e.g.,
     *            <code>R.menu.main_activity</code>)
     * @param menu The Menu to inflate into. The items and submenus will be
     *            added to this Menu.
     */
    @Override
    public final void inflate(int menuRes, Menu menu) {
        // Only CompatMenu targets use the parsing below; any other menu is handled entirely by the
        // superclass.
        if (!(menu instanceof CompatMenu)) {
            super.inflate(menuRes, menu);
            return;
        }
        // Set to null first so that finally closes the parser only if getLayout actually returned
        // one.
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getLayout(menuRes);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            parseMenu(parser, attrs, menu);
        } catch (XmlPullParserException e) {
            // Both parse and I/O failures are rethrown as the unchecked InflateException, with the
            // cause kept.
            throw new InflateException("Error inflating menu XML", e);
        } catch (IOException e) {
            throw new InflateException("Error inflating menu XML", e);
        } finally {
            if (parser != null)
                parser.close();
        }
    }

    /**
     * Consumes events through the end tag of the current menu. A recursive call for a submenu
     * therefore returns only after that submenu's </menu>.
     */
    private void parseMenu(XmlPullParser parser, AttributeSet attrs, Menu menu)
            throws XmlPullParserException, IOException {
        // Each recursion level gets a new builder, so group defaults and item state set inside a
        // submenu never reach the parent menu's items.
        ItemBuilder itemBuilder = new ItemBuilder(menu);

        String tagName;
        // While this is set, a whole unrecognised element is skipped: nested start tags are
        // ignored until an end tag with the same name arrives.
        boolean lookingForEndOfUnknownTag = false;
        String unknownTagName = null;
        boolean reachedEndOfMenu = false;

        // This loop will skip to the menu start tag
        int eventType = parser.getEventType();
        // Skips prolog events such as the document start. The first start tag must be menu,
        // otherwise a RuntimeException is thrown. After the break, eventType holds the event that
        // follows <menu>.
        do {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (tagName.equals("menu")) {
                    // Go to next tag
                    eventType = parser.next();
                    break;
                } else {
                    throw new RuntimeException("Expecting menu, got " + tagName);
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        while (!reachedEndOfMenu) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Inside an unknown element, even known tags such as item or group are ignored
                    // at their start.
                    if (lookingForEndOfUnknownTag) {
                        break;
                    }

                    tagName = parser.getName();
                    if (tagName.equals("group")) {
                        itemBuilder.readGroupAttributes(attrs);
                    }
                    else if (tagName.equals("item")) {
                        itemBuilder.readItemAttributes(attrs);
                    }
                    else if (tagName.equals("menu")) {
                        // A menu start tag denotes a submenu for an item
                        SubMenu subMenu = itemBuilder.addSubMenu();

                        // Parse the submenu into returned SubMenu
                        parseMenu(parser, attrs, subMenu);
                    }
                    else {
                        lookingForEndOfUnknownTag = true;
                        unknownTagName = tagName;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // The matching end tag of the skipped element turns skip mode off again.
                    if (lookingForEndOfUnknownTag && tagName.equals(unknownTagName)) {
                        lookingForEndOfUnknownTag = false;
                        unknownTagName = null;
                    }
                    else if (tagName.equals("group")) {
                        // Restore the group defaults
                        itemBuilder.groupId = 0;
                        itemBuilder.categoryOrder = 0;
                        itemBuilder.itemOrder = 0;
                        itemBuilder.checkable = 0;
                        itemBuilder.groupVisible = true;
                        itemBuilder.groupEnabled = true;
                    }
                    else if (tagName.equals("item")) {
                        // Add the item if it hasn't been added (if the
                        // item was
                        // a submenu, it would have been added already)
                        if (!itemBuilder.itemAdded) {
                            if (null != itemBuilder.actionProvider) {
                                if (itemBuilder.actionProvider.hasSubMenu()) {
                                    itemBuilder.addSubMenu();
                                } else {
                                    itemBuilder.addItem();
                                }
                            } else {
                                itemBuilder.addItem();
                            }
                        }
                    }
                    else if (tagName.equals("menu")) {
                        // Go back to the original menu
                        reachedEndOfMenu = true;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // A document that ends before the closing </menu> is rejected.
                    throw new RuntimeException("Unexpected end of document");
                default:
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Removes ContextWrapper layers until it reaches an Activity or a context that is not a
     * wrapper, so onClick handlers are looked up on the Activity even when the inflater was given
     * a wrapping context. It returns the innermost context when no Activity is found.
     */
    final Object unwrapContext(Object cont) {

        while (!(cont instanceof Activity) && (cont instanceof ContextWrapper)) {
            cont = ((ContextWrapper)cont).getBaseContext();
        }

        return cont;
    }

    /**
     * The package-visible fields hold group defaults, which parseMenu resets at </group>. The
     * private fields hold the current item and are overwritten by each readItemAttributes call.
     * addItem and addSubMenu turn the current state into a menu entry.
     */
    final class ItemBuilder {
        private CharSequence contentDescription;

        private CharSequence tooltipText;

        private String onClickHandlerName;

        private String actionViewClass;

        ActionProvider2 actionProvider;

        /**
         * Set when the current item becomes an entry and cleared by readItemAttributes. The item
         * end tag uses it so that an item is never added twice.
         */
        boolean itemAdded;

        private char alphabeticShortcut;

        private char numericShortcut;

        int groupId;

        int categoryOrder;

        int itemOrder;

        /**
         * Group default for checkable behaviour; readItemAttributes uses it when an item has no
         * checkable attribute of its own.
         */
        int checkable;

        boolean groupVisible;

        private int itemId;

        boolean groupEnabled;

        private Menu menu;

        private int order;

        private CharSequence title;

        private CharSequence titleCondensed;

        private int iconRes;

        private int alphabeticModifiers;

        private int numericModifiers;

        private int checkableBehavior;

        private boolean checked;

        private boolean visible;

        private boolean enabled;

        private int showAsAction;

        private int actionViewRes;

        private ColorStateList iconTintList = null;

        private PorterDuff.Mode iconTintMode = null;

        private String actionProviderClass;

        public ItemBuilder(Menu menu) {

            this.menu = menu;

            groupId = 0;
            categoryOrder = 0;
            itemOrder = 0;
            checkable = 0;
            groupVisible = true;
            groupEnabled = true;
        }

        public final void readGroupAttributes(AttributeSet attrs) {
            // The numeric indices below are positions in the menuGroup styleable array, not
            // attribute ids.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    FileUtils2.MenuItemAttrs.menuGroup);
            groupId = a.getResourceId(1, 0);
            categoryOrder = a.getInt(3, 0);
            itemOrder = a.getInt(4, 0);
            checkable = a.getInt(5, 0);
            groupVisible = a.getBoolean(2, true);
            groupEnabled = a.getBoolean(0, true);
            a.recycle();
        }

        public final void readItemAttributes(AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    FileUtils2.MenuItemAttrs.menuItem);

            itemId = a.getResourceId(2, 0);
            // Category and order fall back to the enclosing group's values when the item does not
            // set them.
            int category = a.getInt(5, categoryOrder);
            int order = a.getInt(6, itemOrder);
            // Category supplies the high 16 bits and order the low 16. For example, category
            // 0x20000 and order 0x12345 give 0x22345, because only 0x2345 of the order survives
            // the mask.
            this.order = (category & 0xffff0000) | (order & 0x0000ffff);
            title = a.getText(7);
            titleCondensed = a.getText(8);
            iconRes = a.getResourceId(0, 0);
            String alphabeticShortcutString = a.getString(9);
            // Only the first character of the shortcut string is used; an absent attribute gives
            // '\0'.
            alphabeticShortcut = alphabeticShortcutString == null ? '\0'
                    : alphabeticShortcutString.charAt(0);
            // Modifier masks default to 4096, the Ctrl meta-state bit (KeyEvent.META_CTRL_ON).
            alphabeticModifiers = a.getInt(16, 4096);
            String numericShortcutString = a.getString(10);
            numericShortcut = numericShortcutString == null ? '\0'
                    : numericShortcutString.charAt(0);
            numericModifiers = a.getInt(20, 4096);
            // An item's own checkable attribute maps to 1 or 0. Without it the group's value is
            // used, and a group value of 2 or more later makes the item exclusively checkable.
            if (a.hasValue(11)) {
                checkableBehavior = a.getBoolean(11, false) ? 1
                        : 0;
            } else {
                checkableBehavior = checkable;
            }

            checked = a.getBoolean(3, false);
            // Visibility and enabled state fall back to the group's values, which default to true.
            visible = a.getBoolean(4, groupVisible);
            enabled = a.getBoolean(1, groupEnabled);
            // -1 marks showAsAction as unset; applyToItem only applies non-negative values.
            showAsAction = a.getInt(21, -1);
            onClickHandlerName = a.getString(12);
            actionViewRes = a.getResourceId(13, 0);
            actionViewClass = a.getString(15);
            actionProviderClass = a.getString(14);
            boolean hasActionProvider = actionProviderClass != null;
            // A provider is created only when neither an action view resource nor an action view
            // class is given, so an action view takes precedence. If instantiation fails,
            // actionProvider stays null.
            if (hasActionProvider && (actionViewRes == 0) && (actionViewClass == null)) {
                actionProvider = instantiate(actionProviderClass,
                        actionProviderParamTypes, actionProviderArgs);
            } else {
                actionProvider = null;
            }
            contentDescription = a.getText(17);
            tooltipText = a.getText(22);
            if (a.hasValue(19)) {
                // The previous mode is passed to parseTintMode as its fallback value.
                iconTintMode = TintModeParser.parseTintMode(a.getInt(19,
                        -1), iconTintMode);
            } else {
                iconTintMode = null;
            }
            if (a.hasValue(18)) {
                iconTintList = a.getColorStateList(18);
            } else {
                iconTintList = null;
            }
            a.recycle();

            // The new item's attributes are read but not yet added; its end tag or a nested menu
            // will add it.
            itemAdded = false;
        }

        /**
         * Copies the current item's attributes onto a newly created entry. addSubMenu also uses it
         * for the submenu's header item.
         */
        private void applyToItem(MenuItem item) {
            // Behaviour values 1 and 2 both make the item checkable.
            item.setChecked(checked).setVisible(visible).setEnabled(enabled)
                    .setCheckable(checkableBehavior >= 1).setTitleCondensed(
                            titleCondensed)
                    .setIcon(iconRes);
            if (showAsAction >= 0) {
                item.setShowAsAction(showAsAction);
            }
            if (onClickHandlerName != null) {
                // A restricted context cannot host onClick handlers, so inflation fails with an
                // IllegalStateException.
                if (context.isRestricted()) {
                    throw new IllegalStateException(
                            "The android:onClick attribute cannot "
                            + "be used within a restricted context");
                }

                // The click target is resolved once and reused for all items
                if (clickTarget == null) {
                    clickTarget = unwrapContext(context);
                }
                item.setOnMenuItemClickListener(
                        new MenuItemClickHandler(clickTarget, onClickHandlerName));
            }
            // Behaviour 2 or higher makes the item exclusively checkable. ExtendedMenuItem gets
            // flag bit 4 set, and ActionMenuItem gets setExclusiveCheckable; other item types get
            // nothing extra.
            if (checkableBehavior >= 2) {
                if (item instanceof ExtendedMenuItem) {
                    ExtendedMenuItem menuItem = (ExtendedMenuItem)item;
                    menuItem.flags = (menuItem.flags & ~4)
                            | 4;
                } else if (item instanceof ActionMenuItem) {
                    ActionMenuItem menuItem = (ActionMenuItem)item;
                    menuItem.setExclusiveCheckable(true);
                }
            }

            // When both an action view class and an action view resource are given, the class wins
            // and the resource is ignored.
            boolean actionViewSpecified = false;
            if (actionViewClass != null) {
                item.setActionView((View)instantiate(actionViewClass, contextParamTypes,
                        contextArgs));
                actionViewSpecified = true;
            }
            if (actionViewRes > 0) {
                if (!actionViewSpecified) {
                    item.setActionView(actionViewRes);
                }
            }
            if (actionProvider != null) {
                MenuItemHelper.setActionProvider(item, actionProvider);
            }

            // These four setters run for every item, including items whose values are null or
            // '\0'.
            MenuItemHelper.setContentDescription(item, contentDescription);
            MenuItemHelper.setTooltipText(item, tooltipText);
            MenuItemHelper.setAlphabeticShortcut2(item, alphabeticShortcut, alphabeticModifiers);
            MenuItemHelper.setNumericShortcut2(item, numericShortcut, numericModifiers);
            // Tint settings are applied only when readItemAttributes found them in the XML.
            if (iconTintMode != null) {
                MenuItemHelper.setIconTintMode2(item, iconTintMode);
            }
            if (iconTintList != null) {
                MenuItemHelper.setIconTintList2(item, iconTintList);
            }
        }

        public final void addItem() {
            // Set before the entry is created, so the item's end tag in parseMenu knows it has
            // already been added.
            itemAdded = true;
            MenuItem item = menu.add(groupId, itemId, order, title);
            applyToItem(item);
        }

        public final SubMenu addSubMenu() {
            itemAdded = true;
            // The submenu is returned so that parseMenu can recurse into it. Its header item
            // receives the current attributes.
            SubMenu subMenu = menu.addSubMenu(groupId, itemId, order, title);

            applyToItem(subMenu.getItem());
            return subMenu;
        }

        @SuppressWarnings("unchecked")
        private <T> T instantiate(String cName, Class<?>[] cSig, Object[] cArgs) {
            try {
                Object obj = null;
                Class<?> cl = context.getClassLoader().loadClass(cName);
                Constructor<?> constructor = cl.getConstructor(cSig);
                constructor.setAccessible(true);
                T result = (T)constructor.newInstance(cArgs);
                obj = result;
                return (T)obj;
            } catch (Exception e) {}
            return null;

        }

    }

    /**
     * Resolves the handler method when it is constructed, so a missing method surfaces as an
     * InflateException during inflation rather than at click time.
     */
    static final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
        /**
         * Handlers must be public methods that take exactly one MenuItem.
         */
        private static final Class<?>[] menuItemParamTypes = new Class[] {
                MenuItem.class
        };

        private Object receiver;

        private Method handlerMethod;

        public MenuItemClickHandler(Object realOwner, String methodName) {
            receiver = realOwner;
            final Class<?> cls = receiver.getClass();

            try {
                handlerMethod = cls.getMethod(methodName, menuItemParamTypes);
            } catch (Exception e) {
                InflateException ex = new InflateException(
                        "Couldn't resolve menu item onClick handler " + methodName + " in class "
                                + cls.getName());
                ex.initCause(e);
                throw ex;
            }
        }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            try {
                // A handler declared to return boolean supplies the listener's result. Any other
                // return type counts as handled (true). Reflection failures are rethrown as
                // RuntimeException.
                if (handlerMethod.getReturnType() == Boolean.TYPE) {
                    return (Boolean)handlerMethod.invoke(receiver, item);
                } else {
                    handlerMethod.invoke(receiver, item);
                    return true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    static {
        // initDecodeKey must run before decodeString. A class name that cannot be loaded makes
        // class initialisation fail with ExceptionInInitializerError. Action views and action
        // providers share the resulting constructor signature.
        initDecodeKey();
        try {
            contextParamTypes = new Class[] {
                    Class.forName(decodeString(new char[] {}).intern())
            };
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
        actionProviderParamTypes = contextParamTypes;
    }

    // The first char is the key; the remaining chars are the encoded text.
    private static String decodeString(char[] chars) {
        // Each encoded char at position i is XORed with i times the key char and with decodeKey;
        // the char cast keeps only the low 16 bits of the result.
        char searchKey = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            result[i - 1] = (char)(chars[i] ^ i * searchKey ^ decodeKey);
        }
        return new String(result);
    }

    static void initDecodeKey() {
        decodeKey = -2326473137335884166L;
    }

}
