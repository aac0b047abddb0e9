package com.jalnevo.eventlistener;

/**
 * Told when the user pulls the scroll view past its top far enough to refresh.
 */
public interface OnOverScrollRefreshListener {
    void onRefresh();
}
