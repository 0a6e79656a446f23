/*
 * Holds fixed integer arrays of attribute identifiers, one array per group; textAttrs repeats the
 * first entry of themeAttrs, and each array's order is the order of its entries.
 */
package app.attrs;

public abstract class AttrIds {
    public static final int[] themeAttrs = new int[]{16843173, 16843551, 16844359, 2130903083, 2130903222};
    public static final int[] dialogAttrs = new int[]{2130903195, 2130903196, 2130903197, 2130903198, 2130903199, 2130903200, 2130903201};
    public static final int[] layoutAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903193, 2130903202, 2130903203, 2130903204, 2130903407};
    public static final int[] viewAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] textAttrs = new int[]{16843173, 16844052};
}
