package com.brideza.consermobile

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class ServiceListActivityOnRefreshListener(
    private val activity: ServiceListActivity,
    private val swipeRefreshLayout: SwipeRefreshLayout
) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        activity.reloadServiceList(false) {
            activity.runOnceADay(false) {
                // The spinner stops only after both the reload and the daily run have finished. The
                // daily run may end on a storage thread, so the spinner is stopped on the UI thread.
                activity.runOnUiThread { swipeRefreshLayout.isRefreshing = false }
            }
        }
    }
}
