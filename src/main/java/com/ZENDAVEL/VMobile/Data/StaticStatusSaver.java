/*
 * Keeps one process-wide list of NVRs, each with an ordered list of addresses to try, so a failed
 * connection can switch to the next address. sharedSaver lazily creates the single instance.
 * accessNVR registers an NVR the first time it is seen, identified by its IP ignoring case and its
 * port; accessFail and getAccessAddr look the NVR up by the same IP and port and delegate to its
 * AddressTable, returning null when it is not registered. deleteNVR drops the entry, so a later
 * accessNVR rebuilds its address list.
 */
package com.ZENDAVEL.VMobile.Data;

import android.util.Log;

import java.util.ArrayList;

public class StaticStatusSaver {
    
    private static StaticStatusSaver saver = null;
    
    private ArrayList<AddressTable> savedNVRList;
    
    public StaticStatusSaver()
    {
        savedNVRList = new ArrayList<AddressTable>();
    }
    
    public static StaticStatusSaver sharedSaver()
    {
        if(saver == null)
            saver = new StaticStatusSaver();
        return saver;
    }
    
    /**
     * Returns false and keeps the existing table when the IP and port are already registered, so
     * addresses in the new NVRInfo are not picked up until deleteNVR is called.
     */
    public boolean accessNVR(NVRInfo nvrinfo)
    {
        for(AddressTable address : savedNVRList)
        {
            // find match return false
            if(address.isEqual(nvrinfo.getIPAddr(), nvrinfo.getPort()))
                return false;
        }
        // cannot find add it;
        AddressTable table = new AddressTable(nvrinfo);
        savedNVRList.add(table);
        return true;
    }

    public boolean deleteNVR(NVRInfo nvrinfo)
    {
        for(AddressTable address : savedNVRList)
        {
            // find match
            if(address.isEqual(nvrinfo.getIPAddr(), nvrinfo.getPort()))
            {
                // The return right after the removal keeps the for-each iterator from advancing
                // over the changed list, which would throw ConcurrentModificationException.
                savedNVRList.remove(address);
                return true;
            }
        }
        return false;
    }    
    
    public String accessFail(String nvrIP,int nvrPort,String Addr){
        
        for(AddressTable address : savedNVRList)
        {
            // find match
            if(address.isEqual(nvrIP, nvrPort))
            {
                return address.accessFail(Addr);
            }
        }
        return null;
    }

    public String getAccessAddr(String nvrIP,int nvrPort){
        
        for(AddressTable address : savedNVRList)
        {
            // find match
            if(address.isEqual(nvrIP, nvrPort))
            {
                return address.getAccessAddr();
            }
        }
        return null;
    }

    class AddressTable {
        private final String TAG = "AddrDebug";
        private String[] ipString;
        private NVRInfo mInfo;
        /**
         * Index into ipString of the address currently in use; it starts at 0, the NVR's own IP.
         */
        private int accessIPIndex = 0;
        /**
         * Candidate order is the NVR's IP, then the MyCloudNAS address, the DDNS name when DDNS is
         * enabled, the external IP and the local IP. An alternate is skipped when it equals the
         * NVR's IP ignoring case; the MyCloudNAS, external and local ones are also skipped when
         * null or empty.
         */
        public AddressTable(NVRInfo nvrinfo)
        {
            mInfo = nvrinfo;
            ArrayList<String> ipList = new ArrayList<String>();
            ipList.add(nvrinfo.getIPAddr());
            if(nvrinfo.getMyCloudNASAddress()!=null && !nvrinfo.getMyCloudNASAddress().equalsIgnoreCase("") && !nvrinfo.getIPAddr().equalsIgnoreCase(nvrinfo.getMyCloudNASAddress()))
            {
                ipList.add(nvrinfo.getMyCloudNASAddress());
            }
            if(nvrinfo.isDDNSEnable() && !nvrinfo.getIPAddr().equalsIgnoreCase(nvrinfo.getDDNS()))
            {
                ipList.add(nvrinfo.getDDNS());
            }
            if(nvrinfo.getExternalIPAddress()!=null && !nvrinfo.getExternalIPAddress().equalsIgnoreCase("") && !nvrinfo.getIPAddr().equalsIgnoreCase(nvrinfo.getExternalIPAddress()))
            {
                ipList.add(nvrinfo.getExternalIPAddress());
            }
            if(nvrinfo.getLocalIPAddress()!=null && !nvrinfo.getLocalIPAddress().equalsIgnoreCase("") && !nvrinfo.getIPAddr().equalsIgnoreCase(nvrinfo.getLocalIPAddress()))
            {
                ipList.add(nvrinfo.getLocalIPAddress());
            }
            ipString = new String[ipList.size()];
            for(int i = 0;i<ipList.size();i++)
            {
                ipString[i] = ipList.get(i);
            }
            ipList.clear();
        }
        
        public boolean isEqual(String nvrIP,int nvrPort)
        {
            if(mInfo.getIPAddr()!=null && mInfo.getIPAddr().equalsIgnoreCase(nvrIP) && mInfo.getPort() == nvrPort)
                return true;
            return false;
        }
        
        /**
         * Makes the first remaining address that differs from the failed one current and returns
         * it; entries before it, which are null or equal to the failed one, are set to null and
         * never offered again. Example with a, b, c: accessFail("a") nulls a and returns b,
         * accessFail("b") nulls b and returns c, and accessFail("c") nulls c and returns null,
         * leaving the index at 2.
         */
        public String accessFail(String accessIP){
            String result = null;
            for(int i = 0;i<ipString.length;i++)
            {
                if(ipString[i]!=null && !ipString[i].equalsIgnoreCase(accessIP))
                {
                    accessIPIndex = i;
                    Log.e(TAG, "should change ip:" + ipString[accessIPIndex]);
                    result = ipString[i];
                    break;
                }
                ipString[i] = null;
            }
            return result;
        }
        
        /**
         * Once every entry has been nulled this returns null.
         */
        public String getAccessAddr(){      
            return accessIPIndex < ipString.length?ipString[accessIPIndex]:null;
        }
    }
}
