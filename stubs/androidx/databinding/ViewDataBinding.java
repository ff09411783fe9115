// Stands in for androidx.databinding.ViewDataBinding (data binding runtime, not served): holds the root
// view, finds the bound views of a layout (mapBindings) and runs executeBindings on the main looper
// after requestRebind.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View mRoot;
    private boolean mPendingRebind;

    /**
     * The binding component is dropped here; androidx's class keeps it for the generated bindings.
     */
    protected ViewDataBinding(Object bindingComponent, View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Schedules one executePendingBindings on the main looper; further calls before it runs add nothing. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // Posts to a main-looper Handler, whereas androidx's class schedules the rebind on a
        // Choreographer frame where it can.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        });
    }

    /**
     * Walks the tree under root and returns the bound views by index: the root by the number ending its
     * "layout/..._N" tag, a view tagged "binding_N" at N, and a view whose id is a key of viewsWithIds at
     * that key's value. Slots whose view is absent stay null.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        SparseArray<View> found = new SparseArray<>();
        collect(root, true, viewsWithIds, found);
        int size = 0;
        if (viewsWithIds != null) {
            for (int i = 0; i < viewsWithIds.size(); i++) {
                size = Math.max(size, viewsWithIds.valueAt(i) + 1);
            }
        }
        for (int i = 0; i < found.size(); i++) {
            size = Math.max(size, found.keyAt(i) + 1);
        }
        // The array is sized from the indices found, whereas androidx's mapBindings is passed the
        // binding count; this version also ignores includes.
        Object[] bindings = new Object[size];
        for (int i = 0; i < found.size(); i++) {
            bindings[found.keyAt(i)] = found.valueAt(i);
        }
        return bindings;
    }

    private static void collect(View view, boolean isRoot, SparseIntArray viewsWithIds, SparseArray<View> found) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String text = (String) tag;
            if (isRoot && text.startsWith("layout")) {
                index = parseIndex(text, text.lastIndexOf('_') + 1);
            } else if (text.startsWith("binding_")) {
                index = parseIndex(text, "binding_".length());
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && found.get(index) == null) {
            found.put(index, view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), false, viewsWithIds, found);
            }
        }
    }

    private static int parseIndex(String text, int start) {
        try {
            return Integer.parseInt(text.substring(start));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** The included layouts of a binding (none in this project). */
    public static class IncludedLayouts {
    }
}
