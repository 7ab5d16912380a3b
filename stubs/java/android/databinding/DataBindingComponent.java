/*
 * Stand-in for android.databinding.DataBindingComponent, which the data-binding compiler generates
 * into each app (not served). This app's binding adapters are all static, so the component has
 * nothing to supply.
 */
package android.databinding;

public interface DataBindingComponent {
}
