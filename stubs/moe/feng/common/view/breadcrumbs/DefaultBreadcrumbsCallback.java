/*
 * BreadcrumbsView never calls onNavigateBack or onNavigateNewLocation.
 */
package moe.feng.common.view.breadcrumbs;

import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem;

/**
 * Stand-in for the breadcrumbs library's callback (not served by any repository this build can
 * reach). BreadcrumbsView calls onItemClick when a crumb is tapped; the other two report moves
 * back to an earlier crumb and to a new one.
 */
public abstract class DefaultBreadcrumbsCallback<T extends BreadcrumbItem> {

    public abstract void onItemClick(BreadcrumbsView breadcrumbsView, int position);

    public abstract void onNavigateBack(T nextItem, int position);

    public abstract void onNavigateNewLocation(T newItem, int position);
}
