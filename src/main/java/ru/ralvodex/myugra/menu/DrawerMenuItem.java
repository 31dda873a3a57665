/*
 * Holds one drawer menu entry: a tag, whether it is a section header or a selectable option, icon
 * and text resources, and the action it runs. The factory methods fill in the rest: headers get no
 * icon and no action, options carry either an Intent or fragment args but never both, and untagged
 * items get TAG_OTHER.
 */
package ru.ralvodex.myugra.menu;

import android.content.Intent;

public final class DrawerMenuItem {

    /**
     * Default tag, so items built by the factories never have a null tag and can be compared with
     * equals.
     */
    public static final String TAG_OTHER = "other";

    public String tag;

    public Type type;

    /**
     * 0 for headers, meaning no icon.
     */
    public int iconResId;

    public int textResId;

    /**
     * When set, DrawerMenuFragment starts this intent and ignores fragmentConstructorArgs.
     */
    public Intent intent;

    public FragmentConstructorArgs fragmentConstructorArgs;


    public DrawerMenuItem(String tag, Type type, int iconResId, int textResId, Intent intent, FragmentConstructorArgs fragmentConstructorArgs) {
        this.tag = tag;
        this.type = type;
        this.iconResId = iconResId;
        this.textResId = textResId;
        this.intent = intent;
        this.fragmentConstructorArgs = fragmentConstructorArgs;
    }

    public static DrawerMenuItem createHeader(int textResId) {
        return new DrawerMenuItem(TAG_OTHER, Type.HEADER, 0, textResId, null, null);
    }

    public static DrawerMenuItem createOption(int iconResId, int textResId, Intent intent) {
        return new DrawerMenuItem(TAG_OTHER, Type.OPTION, iconResId, textResId, intent, null);
    }

    public static DrawerMenuItem createOption(String tag, int iconResId, int textResId, Intent intent) {
        return new DrawerMenuItem(tag, Type.OPTION, iconResId, textResId, intent, null);
    }

    public static DrawerMenuItem createOption(int iconResId, int textResId, FragmentConstructorArgs fragmentConstructorArgs) {
        return new DrawerMenuItem(TAG_OTHER, Type.OPTION, iconResId, textResId, null, fragmentConstructorArgs);
    }

    public static DrawerMenuItem createOption(String tag, int iconResId, int textResId, FragmentConstructorArgs fragmentConstructorArgs) {
        return new DrawerMenuItem(tag, Type.OPTION, iconResId, textResId, null, fragmentConstructorArgs);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [tag=" + tag + ", type=" + type + ", iconResId=" + iconResId
                + ", textResId=" + textResId + ", intent=" + intent + ", fragmentConstructorArgs="
                + fragmentConstructorArgs + "]";
    }


    /**
     * HEADER rows have no icon or action; OPTION rows carry an intent or fragment args.
     */
    public enum Type {
        HEADER, OPTION;
    }
}
