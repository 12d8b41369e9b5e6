/*
 * Describes one stream of a channel, with a numeric resolution code that getResolution turns into
 * a display label.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import java.io.Serializable;

public class QNNVRStreamInformation implements Serializable {

	private static final long serialVersionUID = 6736486480395841363L;
	public String FCC;
	public int id;
	public int Resolution = 10;
	
	public int getResolutionID()
	{
		return Resolution;
	}
	
	/**
	 * Codes 1–4 map to named sizes; any other code, including the default 10, yields "Full HD".
	 */
	public String getResolution()
	{
		String result = "Full HD";
		switch (Resolution)
		{
		case 1:
			result = "QCIF";
			break;
		case 2:
			result = "CIF";
			break;
		case 3:
			result = "VGA";
			break;
		case 4:
			result = "HD";
			break;
		default:
			break;
			
		}
		return result;
	}

	
}
