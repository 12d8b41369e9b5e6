/*
 * Callback that receives a flag, width, height and buffer size and returns a boolean.
 */
package com.ZENDAVEL.Common.Interface;

public interface BroadcastNotifyInterface {

	public boolean onBroadcastNotify(int flag, int width, int height, int bufSize);
}
