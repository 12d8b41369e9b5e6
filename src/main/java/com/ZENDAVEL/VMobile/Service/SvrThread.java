/*
 * Base for NVR service threads that read text replies with one forward-moving cursor, mStrIndex.
 * isHttpPostSuccessful runs first, finding "200 OK" and placing the cursor at the start of the
 * next line. getKeyValue and getTagValue search only from the cursor and advance it past each
 * value found, so keys and tags must be requested in the order they appear in the reply.
 */
package com.ZENDAVEL.VMobile.Service;

import com.ZENDAVEL.Common.Thread.BaseThread;
import com.ZENDAVEL.VMobile.Data.NVRNodeInfo;

abstract public class SvrThread extends BaseThread
{
	protected	NVRNodeInfo	mNVRNodeInfo		= null;
	/**
	 * Shared search start for all three parsers; a failed status check leaves it at -1, which
	 * indexOf treats as 0.
	 */
	protected	int			mStrIndex			= 0;
	
	public SvrThread(NVRNodeInfo vVRNodeInfo)
	{
		setPriority(Thread.MIN_PRIORITY);		
		mNVRNodeInfo = vVRNodeInfo;
	}
	
	protected boolean	isHttpPostSuccessful(String vsResult)
	{
		final String	kstrHttpsSuccess	= "200 OK";
		
		mStrIndex = vsResult.indexOf(kstrHttpsSuccess);
		if(mStrIndex == -1)
			return false;
		else
			mStrIndex += kstrHttpsSuccess.length();

		int iInx = vsResult.indexOf("\n", mStrIndex);
		if(iInx != -1)
			mStrIndex = iInx + "\n".length();

		return true;
	}
	
	protected String	getKeyValue(String vsResult, String vsKey)
	{
		String	strTemp = vsKey + "=";
		String	strResult = null;
		int		istrLen = strTemp.length();
		int		istrBeg = vsResult.indexOf(strTemp, mStrIndex);
		if(istrBeg == -1)
			return strResult;
		else
			istrBeg += istrLen;
		
		// The value ends at the first carriage return after it, or else at a line feed; for
		// "A=1\r\n" this gives "1" and leaves the cursor on the line feed.
		int iInx = vsResult.indexOf("\r", istrBeg);
		if(iInx == -1)
			iInx = vsResult.indexOf("\n", istrBeg);
		if(iInx == -1)
			return strResult;
		
		try
		{
			strResult = vsResult.substring(istrBeg, iInx);
		}
		catch(IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			return null;
		}
		
		// An empty value reads as null and leaves the cursor where it was.
		if(strResult == null || strResult.length() == 0)
			strResult = null;
		else
			mStrIndex = iInx + 1;

		return strResult;
	}
	
	protected String	getTagValue(String strSource, String strObjTag)
	{
		String	strResult = null;
		
		if((strSource != null && strSource.length() > 0) && strObjTag != null && strObjTag.length() > 0)
		{
			String	strTemp	= "<" + strObjTag + ">";
			int		istrLen = strTemp.length();
			int		istrBeg = strSource.indexOf(strTemp, mStrIndex);
			if(istrBeg == -1)
				return strResult;
			else
				istrBeg += istrLen;
			
			strTemp = "</" + strObjTag + ">";
			int iInx = strSource.indexOf(strTemp, istrBeg);
			if(iInx == -1)
				return strResult;
			
			try
			{
				strResult = strSource.substring(istrBeg, iInx);
			}
			catch(IndexOutOfBoundsException e)
			{
				e.printStackTrace();
				return null;
			}
		
			if(strResult == null || strResult.length() == 0)
				strResult = null;
			else
				mStrIndex = iInx + 1;
		}
		
		return strResult;
	}
}
