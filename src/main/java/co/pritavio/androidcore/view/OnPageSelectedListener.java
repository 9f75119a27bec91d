package co.pritavio.androidcore.view;

import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;

/**
 * Implemented by the host activity; fragments report page changes and navigation requests to it.
 */
public interface OnPageSelectedListener {

    void onPageResumed(Page page, String tag);

    void onMenuSelected(Menu menu, Page fromPage);

    void onPageSelected(Page page);

    void onPageSelected(Page page, Page fromPage);

    void onPageSelected(Page page, Message fromMessage);
}
