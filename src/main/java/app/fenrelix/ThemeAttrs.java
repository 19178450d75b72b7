/*
 * Holds two constant integer arrays: themeAttrs with three values and tintAttrs with one.
 */
package app.fenrelix;

public final class ThemeAttrs {
    public static final int[] themeAttrs = {2130968804, 2130968805, 2130968806};

    public static final int[] tintAttrs = {2130969848};
}
