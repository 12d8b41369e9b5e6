/*
 * Remembers which stream was chosen for one channel of one NVR, as a Serializable record keyed by
 * NVR address, channel index and channel name. All values are held as strings, and the stream
 * index starts at -1, meaning none chosen.
 */
package com.ZENDAVEL.VMobile.Data;

import java.io.Serializable;

public class StreamSelectionSaver implements Serializable
{
    private String nvrAddress   = "";
    private String chIdx        = "";
    private String chName       = "";
    private String streamIdex   = "-1";
    
    public void setNvrAddress(String addr)
    {
        this.nvrAddress = addr;
    }
    
    public void setChName(String name)
    {
        this.chName = name;
    }
    
    public void setChIdx(int idx)
    {
        this.chIdx = ""+idx;
    }
    
    public void setStreamIdex(int idx)
    {
        this.streamIdex = ""+idx;
    }
    
    public int getStreamIndex()
    {
        return Integer.parseInt(this.streamIdex);
    }
    
    /**
     * Joins the three keys with hyphens, e.g. channel 3 named Door gives "<address>-3-Door".
     */
    public String getCompareString()
    {
        return this.nvrAddress+"-"+this.chIdx+"-"+this.chName;
    }
    
    /**
     * The address is compared ignoring case, the name exactly and the index numerically; any
     * mismatch returns -1, the same value as an unset selection.
     */
    public int getSavedStreamIndex(String addr,String chName,int chIdx)
    {
        if(addr.equalsIgnoreCase(this.nvrAddress))
        {
            if(chName.equals(this.chName))
            {
                if(chIdx == Integer.parseInt(this.chIdx))
                {
                    return Integer.parseInt(this.streamIdex);
                }
            }
        }
        
        return -1;
    }

}
