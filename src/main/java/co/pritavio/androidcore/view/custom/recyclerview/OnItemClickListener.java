/*
 * Per-item click callback; long clicks are ignored unless overridden.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

public interface OnItemClickListener<T> {

    void onItemClick(T item, int position);

    default void onLongItemClick(T item, int position) {
    }
}
