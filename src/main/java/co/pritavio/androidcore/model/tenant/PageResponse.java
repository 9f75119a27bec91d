/*
 * Wrapper whose only content is the Page carried in a response.
 */
package co.pritavio.androidcore.model.tenant;

import co.pritavio.androidcore.model.Page;

public class PageResponse {
    public Page page;
}
