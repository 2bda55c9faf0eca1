/*
 * Constant int arrays of attribute ids, one per kind of element named. Each array is in ascending
 * order; keep that order when editing, since Android's styled-attribute lookup expects sorted ids.
 * Several arrays share entries, so an id added to one may need adding to its related arrays.
 */
package app.styleables;

/**
 * Styleable attribute id arrays.
 */
public abstract class StyleableIds {

    /**
     * All six entries also appear in insetsAttrs and insetsAttrsAlt.
     */
    public static final int[] layoutAttrs = {
            16843247,
            16843248,
            16843249,
            2130903166,
            2130903366,
            2130903367
    };

    /**
     * Twelve ids, the first six consecutive.
     */
    public static final int[] dialogAttrs = {
            16843250,
            16843251,
            16843252,
            16843253,
            16843254,
            16843255,
            2130903159,
            2130903160,
            2130903161,
            2130903165,
            2130903279,
            2130903297
    };

    /**
     * Its single entry is also the last entry of toolbarAttrs.
     */
    public static final int[] colorAttrs = {
            2130903435
    };

    /**
     * Differs from toolbarSubsetAttrs only by its final entry, which is the one id in colorAttrs.
     */
    public static final int[] toolbarAttrs = {
            16842930,
            16843256,
            2130903193,
            2130903194,
            2130903435
    };

    /**
     * The first four entries of toolbarAttrs, in the same order.
     */
    public static final int[] toolbarSubsetAttrs = {
            16842930,
            16843256,
            2130903193,
            2130903194
    };

    /**
     * The largest array at thirty-six entries.
     */
    public static final int[] viewAttrs = {
            16842754,
            16842765,
            16842766,
            16842994,
            16843233,
            16843238,
            16843240,
            16843241,
            16843242,
            16843243,
            16843244,
            16843245,
            16843246,
            16843491,
            16844124,
            16844129,
            2130903083,
            2130903085,
            2130903156,
            2130903157,
            2130903191,
            2130903192,
            2130903218,
            2130903225,
            2130903226,
            2130903237,
            2130903239,
            2130903243,
            2130903282,
            2130903292,
            2130903329,
            2130903333,
            2130903340,
            2130903365,
            2130903399,
            2130903438
    };

    public static final int[] switchAttrs = {
            16843239,
            2130903235,
            2130903283
    };

    /**
     * Two pairs of consecutive ids.
     */
    public static final int[] textAttrs = {
            16843039,
            16843040,
            2130903270,
            2130903271
    };

    /**
     * Shares its first entry with viewAttrs.
     */
    public static final int[] imageAttrs = {
            16842994,
            16843062,
            2130903078,
            2130903274,
            2130903326,
            2130903336,
            2130903434
    };

    /**
     * The six ids of layoutAttrs plus four more, merged in ascending order.
     */
    public static final int[] insetsAttrs = {
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130903166,
            2130903366,
            2130903367,
            2130903374,
            2130903375
    };

    /**
     * Holds exactly the same ten ids in the same order as insetsAttrs; an edit to one should be
     * made to both.
     */
    public static final int[] insetsAttrsAlt = {
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130903166,
            2130903366,
            2130903367,
            2130903374,
            2130903375
    };
}
