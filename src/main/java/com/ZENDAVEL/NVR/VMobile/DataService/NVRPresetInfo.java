/*
 * Serializable record of one preset's number, name and validity flag.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import java.io.Serializable;

public class NVRPresetInfo implements Serializable {
	/**
	 * Fixed so serialized instances keep the same class identity across builds with a compatible
	 * field layout.
	 */
	private static final long serialVersionUID = -9059483408553326801L;
	
	private int mNum = 0;
	private String mName = null;
	private boolean mValid = false;

	public NVRPresetInfo( int num, String name, boolean valid )
	{
		mNum = num;
		mName = name;
		mValid = valid;
	}
	
	/**
	 * Clears only the name; the number and validity stay, and getName returns null afterwards.
	 */
	public void 	release()						
	{
		mName = null;
	}
	
	public void		setNum(int num)					{	mNum = num;		}
	public int		getNum()						{	return mNum;	}
	
	public void		setName( String name )			{	mName = name;	}
	public String 	getName()						{	return mName;	}
	
	public void		setValid( boolean valid )		{	mValid = valid;	}
	public boolean	isValid()						{	return mValid;	}
}
