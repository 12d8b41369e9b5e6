/*
 * Holds one media frame's header fields and bytes, with no check between dwFrameSize and
 * FrameData.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

public class MediaFrameHeader {
	
	public int dwWidth;
	public int dwHeight;
	public String szOSD;
	public String szFCC;
	public long   llTime;
	public int dwReserved;
	public int dwFlags;
	public int dwFrameSize;
	public byte[] FrameData;
}
