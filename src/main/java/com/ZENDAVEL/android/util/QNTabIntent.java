package com.ZENDAVEL.android.util;

import android.content.Context;
import android.content.Intent;

/**
 * Intent tagged with the id of a tab, so back and profile-name events can be reported to a listener with that id.
 */
public class QNTabIntent extends Intent {
	/**
	 * Tab ids start at 1, so the default tabId 0 matches no tab.
	 */
	public static final int TAB_PROFILE		= 0x01;
	public static final int TAB_SERVER		= 0x02;
	public static final int TAB_EMAP		= 0x03;
	public static final int TAB_PROFILE_EDIT= 0x04;
	public static final int TAB_SERVER_EDIT	= 0x05;
	
	public int tabId 							= 0;
	/**
	 * With no delegate, notifyBack does nothing and notifyEditingProfileName returns false.
	 */
	public backBehaviorListener	delegate		= null;

	public QNTabIntent(Context packageContext, Class<?> cls) {
		super(packageContext, cls);
	}

	public interface backBehaviorListener {
		void notifyBackClick(int tabId);
		void notifyAddNewServer();
		boolean notifyEditingProfileNameClick(int tabId, String field);
	}
	
	public void notifyBack(){
		if(delegate != null) {
    		delegate.notifyBackClick(tabId);
    	}    
	}
	
	public boolean notifyEditingProfileName(String field){
		if(delegate != null) {
    		return delegate.notifyEditingProfileNameClick(tabId, field);
    	}else
    		return false;
	}

}
