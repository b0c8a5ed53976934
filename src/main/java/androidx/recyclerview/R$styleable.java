/*
 * Holds the attribute ID arrays used to read styled attributes, plus index constants that give
 * each attribute's position in the RecyclerView array. Each array lists its IDs in ascending
 * order, with the smaller platform IDs before the app's own, as styled-attribute lookups expect.
 * The index constants are meant to be used with the array of the same prefix.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] ColorStateListItem = {
            16843173,
            16843551,
            16844359,
            2130968621,
            2130968999
    };
    public static final int[] FontFamily = {
            2130968927,
            2130968928,
            2130968929,
            2130968930,
            2130968931,
            2130968932,
            2130968933
    };
    public static final int[] FontFamilyFont = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968925,
            2130968934,
            2130968935,
            2130968936,
            2130969288
    };
    public static final int[] GradientColor = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    public static final int[] GradientColorItem = {
            16843173,
            16844052
    };
    /**
     * Twelve IDs in this array; the RecyclerView_* constants below cover every index from 0 to 11
     * exactly once.
     */
    public static final int[] RecyclerView = {
            16842948,
            16842987,
            16842993,
            2130968918,
            2130968919,
            2130968920,
            2130968921,
            2130968922,
            2130969003,
            2130969125,
            2130969168,
            2130969174
    };
    /**
     * Each value is a position in the RecyclerView array, not a resource ID. For example,
     * RecyclerView_android_orientation is 0, the first entry, and RecyclerView_spanCount is 0x0a,
     * that is 10, the eleventh entry. Reordering the array without updating these constants would
     * read the wrong attributes.
     */
    public static final int RecyclerView_android_clipToPadding = 0x00000001;
    public static final int RecyclerView_android_descendantFocusability = 0x00000002;
    public static final int RecyclerView_android_orientation = 0x00000000;
    public static final int RecyclerView_fastScrollEnabled = 0x00000003;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
    public static final int RecyclerView_layoutManager = 0x00000008;
    public static final int RecyclerView_reverseLayout = 0x00000009;
    public static final int RecyclerView_spanCount = 0x0000000a;
    public static final int RecyclerView_stackFromEnd = 0x0000000b;
}
