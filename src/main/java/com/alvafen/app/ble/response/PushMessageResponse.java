/*
 * Marks a response that can also produce a push event of type T.
 */
package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.PushEvent;

public interface PushMessageResponse<T extends PushEvent> extends PushMessage {
}
