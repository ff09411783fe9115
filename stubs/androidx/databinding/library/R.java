// Stands in for the data binding runtime's resource class androidx.databinding.library.R: the view tag
// key under which a binding stores itself on its root (any application-range id works as a tag key).
package androidx.databinding.library;

public final class R {
    public static final class id {
        public static final int dataBinding = 0x7e0b0001;
    }
}
