/*
 * Holds public, non-final int arrays of attribute ids, one array per component group: banner,
 * indicator, tab, pager, dialog, text and icon.
 */
package cn.m4399.operate;

public final class R$styleable {
    /**
     * Every array is sorted in ascending order, which Android's obtainStyledAttributes requires of
     * an attribute set.
     */
    public static int[] bannerAttrs = {16843173, 16843551, 16844359, 2130968621, 2130969253};
    public static int[] indicatorAttrs = {2130969149, 2130969661};
    public static int[] tabAttrs = {16842931, 2130969263, 2130969264, 2130969265, 2130969314, 2130969324, 2130969325};
    public static int[] pagerAttrs = {2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054};
    public static int[] dialogAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969046, 2130969055, 2130969056, 2130969057, 2130969855};
    public static int[] textAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] iconAttrs = {16843173, 16844052};
}
