/*
 * Exposes one static int identifier under this package's resource-ID class.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    /**
     * Not final, so code can reassign this value at runtime.
     */
    public static int view_tree_lifecycle_owner = 2131230901;
}
