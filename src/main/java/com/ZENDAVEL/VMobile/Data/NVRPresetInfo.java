/*
 * Plain holder for one preset: its number, an optional name and a flag saying whether the slot is
 * valid; release() clears only the name.
 */
package com.ZENDAVEL.VMobile.Data;

public class NVRPresetInfo {
	private int mNum = 0;
	private String mName = null;
	private boolean mValid = false;
	
	public NVRPresetInfo() {
		mNum = 0;
		mName = null;
		mValid = false;
	}
	
	public void release() {
		mName = null;
	}

	public void setNum(int num) {
		mNum = num;
	}
	
	public int getNum() {
		return mNum;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setValid(boolean valid) {
		mValid = valid;
	}
	
	public boolean isValid() {
		return mValid;
	}
}
