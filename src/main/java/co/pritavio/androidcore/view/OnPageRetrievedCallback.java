/*
 * Reports the result of an asynchronous page lookup: the page or a failure.
 */
package co.pritavio.androidcore.view;

import co.pritavio.androidcore.model.Page;

public interface OnPageRetrievedCallback {

    void onPageRetrieved(Page page);

    void onPageRetrieveFailed();
}
