/*
 * Fetches a server name and per-channel names from an NVR's getparam.cgi endpoint on a background
 * thread, then writes them back into the NVRInfo. doInBackground builds the URL from the SSL flag
 * and from an address found in StaticStatusSaver, falling back to the raw IP. It sends a GET with
 * an Authorization header and collects every line after the server_name line into names.
 * onPostExecute runs after the background work and copies names into the channels by index. It
 * then sets serverName and passes the NVRInfo to the ChannelNameInterface callback.
 */
package com.ZENDAVEL.VMobile.Service;

import android.os.AsyncTask;

import com.ZENDAVEL.VMobile.Data.NVRInfo;
import com.ZENDAVEL.VMobile.Data.StaticStatusSaver;
import com.ZENDAVEL.android.util.AndroidUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetChannelNameTask extends AsyncTask<String, Void, Void> {

    private NVRInfo mNVRInfo = null;
    private ChannelNameInterface delegate = null;
    /**
     * Filled by doInBackground and read by onPostExecute; AsyncTask runs the second only after the
     * first has finished.
     */
    private ArrayList<String> names = new ArrayList<String>();
    /**
     * Starts as the NVR's current name, so a failed or empty response writes the same name back.
     */
    private String serverName = "";

    public GetChannelNameTask(NVRInfo info, ChannelNameInterface callback) {
        super();
        this.mNVRInfo = info;
        this.delegate = callback;
        this.serverName = info.getServerName();
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpClient hc = AndroidUtil.getNewHttpClient(mNVRInfo.getPort());
        String httphead;
        if (mNVRInfo.getUseSSL() == true)
            httphead = "https";
        else
            httphead = "http";

        String addr = StaticStatusSaver.sharedSaver().getAccessAddr(mNVRInfo.getIPAddr(), mNVRInfo.getPort());
        if (addr == null)
            addr = mNVRInfo.getIPAddr();

        String url = httphead+"://"+addr+"/cgi-bin/getparam.cgi";
        // The finished URL must match this pattern before any request is sent.
        String pattern="^((http[s]?):\\/)?\\/?([^:\\/\\s]+)((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)(.*)?(#[\\w\\-]+)?$";
        url=url+"?server_name=&channel_names=";
        // On no match nothing is fetched, but onPostExecute still runs. It keeps the server name and
        // calls the delegate.
        if(!url.matches(pattern))
            return null;

        HttpGet httpget;
        httpget = new HttpGet(url);
        httpget.setHeader("Authorization", AndroidUtil.getB64Auth(mNVRInfo.getUserName(), mNVRInfo.getPassword()));

        HttpContext localContext = new BasicHttpContext();
        try {
            HttpResponse response = hc.execute(httpget, localContext);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();

                // parse server name and channel names
                BufferedReader br = new BufferedReader(new InputStreamReader(instream));
                boolean isBegan = false;
                String line;
                try {
                while((line = br.readLine())!=null)
                {
                    // Lines before server_name are skipped. After it every line, blank ones
                    // included, adds one entry, so the order of lines sets the channel index.
                    if(line.startsWith("server_name"))
                    {
                        isBegan = true;
                        // Takes the text after the first '='. With no '=', indexOf gives -1 and
                        // the whole line is kept.
                        serverName = line.substring(line.indexOf("=")+1);
                        continue;
                    }
                    if(isBegan)
                    {
                        String name = "";
                        // An empty value becomes "". For example "c=A" has length 3, which is
                        // more than 1+1, so "A" is kept. A non-empty line with no '=' is kept
                        // whole.
                        if(line.length() > line.indexOf("=")+1)
                            name = line.substring(line.indexOf("=")+1);
                        names.add(name);
                    }
                }
                } finally {
                    // Closed in finally so the response stream is released even when reading
                    // throws.
                    br.close();
                }
            }
        } catch (ClientProtocolException e) {
            // Each failure returns early, but names and serverName gathered before it stay and are
            // still applied in onPostExecute.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // With no delegate nothing at all is written into the NVRInfo, including the server name.
        if (delegate != null) {
            for(int i = 0; i < names.size(); i++) {
                mNVRInfo.setChannelName(i,names.get(i));
            }
            mNVRInfo.setServerName(serverName);
            delegate.updateChannelName(mNVRInfo);
        }
    }

    /**
     * Callback that receives the NVRInfo after its channel and server names have been updated.
     */
    public static interface ChannelNameInterface {

        public void updateChannelName(NVRInfo info);
    }
}
