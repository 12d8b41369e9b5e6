/*
 * Keeps PTZ permission strings per NVR in one lazily created shared instance, looked up by IP
 * address. setNVRPTZAuthentication replaces the string of the first entry whose IP matches, or
 * appends a new entry if none matches. getPTZAuthentication answers false for an NVR that was
 * never registered.
 */
package com.ZENDAVEL.VMobile.Data;

import java.util.ArrayList;

public class PTZAuthenticationManager {
	private static PTZAuthenticationManager manager = null;
	private ArrayList<NVRInfoPTZExtension> ptzExtensionList = new ArrayList<>();	
	
	public static PTZAuthenticationManager sharedManager() {
		if(manager == null)
		{
			manager = new PTZAuthenticationManager();			
		}
		
		return manager;
	}
	
	public void setNVRPTZAuthentication(NVRInfo nvrInfo, String permission)
	{
		for(NVRInfoPTZExtension ex: ptzExtensionList)
		{
			if(ex.isThisNVR(nvrInfo.getIPAddr(), nvrInfo.getUserName()))
			{
				ex.setPermission(permission);
				// Returning after the first match means this method never adds a second entry for
				// the same IP.
				return;
			}
		}	
		
		NVRInfoPTZExtension extension = new NVRInfoPTZExtension(nvrInfo, permission);
		ptzExtensionList.add(extension);
	}
	
	public boolean getPTZAuthentication(NVRInfo nvrInfo, int chIdx)
	{		
		for(NVRInfoPTZExtension ex: ptzExtensionList)
		{
			if(ex.isThisNVR(nvrInfo.getIPAddr(), nvrInfo.getUserName()))
			{				
				return ex.getPTZAuthentication(chIdx);
			}
		}
			
		return false;
	}
	
	private class NVRInfoPTZExtension
	{		
		private NVRInfo mNVR;
		private String mPermission = "";
		
		public NVRInfoPTZExtension(NVRInfo nvrInfo , String permisson)
		{
			// Keeps the caller's NVRInfo reference itself, so the IP address is read from it at
			// each lookup.
			mNVR = nvrInfo;
			setPermission(permisson);
		}
		
		public void setPermission(String permisson)        
		{
			mPermission = permisson;            
		}     
		
		// Each character of the permission string is one channel; '1' grants PTZ control
		public boolean getPTZAuthentication(int chIdx)
		{
			if(chIdx < 0)
				return false;
			
			if(chIdx >= mPermission.length())
				return false;
			
			// For permission "1010", channels 0 and 2 are allowed and 1 and 3 are refused; channel
			// 4 lies past the end of the string and is refused too.
			char ch = mPermission.charAt(chIdx);
			
			return ch == '1';
		}
		
		// Matches on the IP address only; the login name is not compared
		public boolean isThisNVR(String nvrIP,  String loginName)
		{			
			String nvrIPAddr = mNVR.getIPAddr();
			
			// The comparison ignores letter case.
			if(nvrIPAddr.equalsIgnoreCase(nvrIP))
				return true;
			else
				return false;		                        
		}
	}
}
