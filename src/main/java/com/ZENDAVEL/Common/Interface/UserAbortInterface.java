/*
 * Lets a worker be asked whether its user has requested that it stop.
 */
package com.ZENDAVEL.Common.Interface;

public interface UserAbortInterface {

	public boolean isUserAborted();
}
