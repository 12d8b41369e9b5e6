package com.lanmetro.util;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for one NVR's https connections: a certificate the platform trusts, or the one the user
 * accepted for that NVR (sslCertificate true: it is stored now), or the one stored for it earlier.
 * Any other certificate fails with a CertificateException whose message starts with
 * "java.security.cert.CertificateException:", which DetectServerPortTask reads as "ask the user".
 */
public class HttpRequestSSLUtil implements X509TrustManager {
	private final Context mContext;
	private final String mServerId;
	private final boolean mSSLCertificate;
	private X509TrustManager mPlatformTrustManager = null;

	public HttpRequestSSLUtil(Context context, String serverId, boolean sslCertificate) {
		mContext = context;
		mServerId = serverId;
		mSSLCertificate = sslCertificate;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					mPlatformTrustManager = (X509TrustManager) tm;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (mPlatformTrustManager == null) {
			throw new CertificateException("No platform trust");
		}
		mPlatformTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException platformError = null;
		try {
			if (mPlatformTrustManager == null) {
				throw new CertificateException("No platform trust");
			}
			mPlatformTrustManager.checkServerTrusted(chain, authType);
			return;
		} catch (CertificateException e) {
			platformError = e;
		}
		X509Certificate cert = (chain != null && chain.length > 0) ? chain[0] : null;
		if (cert != null) {
			if (mSSLCertificate) {
				CertificateHelper.saveCertification(mServerId, cert, mContext);
				return;
			}
			if (CertificateHelper.isAcceptedCertification(mServerId, cert)) {
				return;
			}
		}
		throw new CertificateException(new CertificateException("Untrusted certificate", platformError));
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mPlatformTrustManager != null ? mPlatformTrustManager.getAcceptedIssuers() : new X509Certificate[0];
	}
}
