package com.ZENDAVEL.android.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import android.util.Base64;

import com.ZENDAVEL.Common.Function.StrFunc;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.VMobile.Data.PreDefine;
import com.lanmetro.util.HttpRequestSSLUtil;

/**
 * HTTP helpers shared by the service threads and the data-service tasks.
 * The request URLs of the callers carry no port: the client made here uses the NVR's port as the
 * default port of both http and https.
 */
public class AndroidUtil {

    private static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public static HttpClient getNewHttpClient(int port) {
        return getNewHttpClient(null, port);
    }

    /**
     * @param saveFileName the NVR whose accepted certificate is trusted over https (may be null)
     */
    public static HttpClient getNewHttpClient(String saveFileName, int port) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, PreDefine.DEFAULT_SEND_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, PreDefine.DEFAULT_RECV_TIMEOUT);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
        try {
            SSLSocketFactory sslFactory = new SSLSocketFactory(getSSLContext(saveFileName).getSocketFactory());
            sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            registry.register(new Scheme("https", sslFactory, port));
        } catch (Exception e) {
            e.printStackTrace();
        }
        DefaultHttpClient client = new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
        // HttpRoute turns a URL without a port into port 80/443 before the scheme is asked: give it the port here.
        final int defaultPort = port;
        client.setRoutePlanner(new org.apache.http.impl.conn.DefaultHttpRoutePlanner(registry) {
            @Override
            public org.apache.http.conn.routing.HttpRoute determineRoute(org.apache.http.HttpHost target, org.apache.http.HttpRequest request,
                    org.apache.http.protocol.HttpContext context) throws org.apache.http.HttpException {
                if (target != null && target.getPort() < 0)
                    target = new org.apache.http.HttpHost(target.getHostName(), defaultPort, target.getSchemeName());
                return super.determineRoute(target, request, context);
            }
        });
        return client;
    }

    public static HttpURLConnection getHttpURLConnection(String saveFileName, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLContext(saveFileName).getSocketFactory());
            } catch (Exception e) {
                throw new IOException(e);
            }
            ((HttpsURLConnection) connection).setHostnameVerifier(ALLOW_ALL_HOSTNAMES);
        }
        connection.setConnectTimeout(PreDefine.DEFAULT_SEND_TIMEOUT);
        connection.setReadTimeout(PreDefine.DEFAULT_RECV_TIMEOUT);
        return connection;
    }

    private static SSLContext getSSLContext(String saveFileName) throws Exception {
        boolean sslCertificate = false;
        if (saveFileName != null) {
            for (QNNVRInformation nvr : QNNVRDataService.sharedInstance().getSavedNVRSet()) {
                if (saveFileName.equals(nvr.getSaveFileName()))
                    sslCertificate = nvr.isSSLcertificate();
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new HttpRequestSSLUtil(
                QNNVRDataService.sharedInstance().getContext(), saveFileName, sslCertificate) }, new SecureRandom());
        return context;
    }

    /** The whole value of an Authorization header: "Basic " and the encoded user:password. */
    public static String getB64Auth(String user, String password) {
        String source = user + ":" + password;
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
    }

    /** Eight binary digits of the byte's low eight bits, most significant first. */
    public static String get8bitBinary(int value) {
        String bits = Integer.toBinaryString(value & 0xFF);
        return "00000000".substring(bits.length()) + bits;
    }

    /** The decimal port in the string, or -1 where there is none. */
    public static int getPortValue(String str) {
        return StrFunc.toInt(str, -1);
    }
}
