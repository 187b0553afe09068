package androidx.databinding;

/**
 * The component the data-binding runtime hands to every binding. The card bindings use only
 * static binding adapters, so it names no adapter instances.
 */
public interface DataBindingComponent {
}
