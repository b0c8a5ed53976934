/*
 * Resource ID constant for the recyclerViewStyle theme attribute.
 */
package androidx.recyclerview;

public final class R$attr {
    public static final int recyclerViewStyle = 0x7f040222;
}
