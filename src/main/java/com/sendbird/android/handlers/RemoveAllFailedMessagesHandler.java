/*
 * A one-method callback that reports only a SendBirdException and no other result.
 */
package com.sendbird.android.handlers;

import com.sendbird.android.SendBirdException;

public interface RemoveAllFailedMessagesHandler {
    void onResult(SendBirdException e);
}
