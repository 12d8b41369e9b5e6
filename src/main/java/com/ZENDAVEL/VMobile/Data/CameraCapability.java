/*
 * Holds one stream's id, four-character codec code and resolution value, and turns the codec code
 * into a display name for the encoder.
 */
package com.ZENDAVEL.VMobile.Data;

public class CameraCapability {
	
	private int mStreamId;
	private String mFourCc;
	private int mResolution;
	
	
	public CameraCapability( int id, String fcc, int res )
	{
		mStreamId = id;
		mFourCc = fcc;
		mResolution = res;
	}
	
	
	public void setStreamId(int id)
	{
		this.mStreamId = id;
	}
	
	
	public int getStreamId()
	{
		return this.mStreamId;
	}
	
	
	public void setFourCc(String fcc)
	{
		this.mFourCc = fcc;
	}
	
	
	public String getFourCc()
	{
		return this.mFourCc;
	}
	
	
	public String getEncoder()
	{
		// The match ignores case, so "Q264" and "q264" both give "H.264"; a null code, or any code
		// other than the three listed, gives an empty string.
		String encoder = "";
		if( mFourCc == null )
		{
			encoder = "";
		}else if( mFourCc.toLowerCase().equals("q264") ){
			encoder = "H.264";
		}else if( mFourCc.toLowerCase().equals("qmp4") ){
			encoder = "MPEG-4";
		}else if( mFourCc.toLowerCase().equals("qivg") ){
            encoder = "M-JPEG";
        }else
		{
			encoder = "";
		}
		
		return encoder;
	}
	
	
	public void setResolution(int res)
	{
		this.mResolution = res;
	}
	
	
	public int getResolution()
	{
		return this.mResolution;
	}

}
