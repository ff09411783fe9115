// Stands in for androidx.databinding.DataBindingComponent (data binding runtime, not served): the
// component passed to bindings; the project's layouts use no binding adapters, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
