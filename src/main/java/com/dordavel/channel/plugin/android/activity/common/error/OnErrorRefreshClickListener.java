/*
 * Callback an ErrorView calls on each click of its refresh button.
 */
package com.dordavel.channel.plugin.android.activity.common.error;

public interface OnErrorRefreshClickListener {
    void onRefreshClick();
}
