/*
 * Keeps one crumb's text for getSelectedItem to return.
 */
package moe.feng.common.view.breadcrumbs.model;

/**
 * Stand-in for the breadcrumbs library's item model (not served by any repository this build can
 * reach): one crumb holding the text it shows.
 */
public class BreadcrumbItem {

    private final String mSelectedItem;

    private BreadcrumbItem(String selectedItem) {
        mSelectedItem = selectedItem;
    }

    public static BreadcrumbItem createSimpleItem(String title) {
        return new BreadcrumbItem(title);
    }

    public String getSelectedItem() {
        return mSelectedItem;
    }
}
