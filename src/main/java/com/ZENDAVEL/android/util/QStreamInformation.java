/*
 * One stream's id, codec code and resolution code; codes 1 to 4 have names, and any other,
 * including the default 10, reads "Large".
 */
package com.ZENDAVEL.android.util;

public class QStreamInformation {
	public int id;
	public String FCC;
	//Default High Resolution
	public int Resolution	= 0x0a;
	public String getResolution(){
		switch (Resolution) {
		case 1:
			return "QSIF";
		case 2:
			return "SIF";
		case 3:
			return "VGA";
		case 4:
			return "4VGA";
		default:
			return "Large";
		}
	}
	
}
