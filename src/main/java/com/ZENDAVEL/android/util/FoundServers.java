/*
 * Single shared registry of discovered NVRs, keyed by MAC address compared without case. foundNVR
 * updates an entry already holding that MAC and returns false, or adds the new one and returns
 * true. getList drops incomplete entries before handing out the list itself.
 */
package com.ZENDAVEL.android.util;

import com.ZENDAVEL.VMobile.Data.NVRInfo;

import java.util.ArrayList;

public class FoundServers {
	static private FoundServers mlist = null;
	private ArrayList<NVRInfo> foundNVRList = new ArrayList<NVRInfo>();
	static public FoundServers List() {
		if (mlist == null)
			mlist = new FoundServers();
		
		return mlist;
	}
	private FoundServers(){}
	
	public boolean foundNVR(String MacAddr ,String IPAddr, String UserName, int port){
		NVRInfo info = new NVRInfo();
		info.setMacAddr(MacAddr);
		info.setIPAddr(IPAddr);
		info.setUserName(UserName);
		info.setPort(port);
		return foundNVR(info);
	}
		
	public boolean foundNVR(NVRInfo info) {
		synchronized (foundNVRList) {
			String MacAddr = info.getMacAddr();
			for (NVRInfo nvrInfo : foundNVRList) {
				if (nvrInfo.getMacAddr() != null
						&& nvrInfo.getMacAddr().equalsIgnoreCase(MacAddr)) {

					if (info.getUserName() != null)
						nvrInfo.setUserName(info.getUserName());
					if (info.getIPAddr() != null)
						nvrInfo.setIPAddr(info.getIPAddr());
					return false;
				}
			}

			// Entries without a MAC are not stored, yet the call still returns true.
			if (info.getMacAddr() != null && !info.getMacAddr().equalsIgnoreCase("")) {
				info.isAutoSearched = true;
				foundNVRList.add(info);
			}
			return true;
		}
	}
	
	public ArrayList<NVRInfo>  getList(){
		synchronized (foundNVRList) {
		boolean isRemove =true;
		while(isRemove){
			isRemove = false;
			for (NVRInfo nvr : foundNVRList) {
				if(nvr.getServerName()==null ||nvr.getIPAddr()==null)
				{
					// Removing inside the for-each loop would make its iterator throw
					// ConcurrentModificationException, so the scan restarts after each removal.
					foundNVRList.remove(nvr);
					isRemove = true;
					break;
				}
			}	
		}
		return foundNVRList;
		}
	}

	public void reset(){
		foundNVRList.clear();
	}
}
