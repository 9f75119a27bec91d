/*
 * Callback with the pager position of a newly selected carousel page.
 */
package co.pritavio.androidcore.view.custom.carousel;

public interface OnCarouselViewChanged {

    void onViewChanged(int position);
}
