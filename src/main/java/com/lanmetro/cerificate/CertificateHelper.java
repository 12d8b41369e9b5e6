/*
 * Keeps a per-server map of accepted certificates. The map is loaded from the database on first
 * use and reloaded after each save. A presented certificate counts as accepted when its Base64
 * public key, subject and issuer all equal the stored ones; validity dates are stored but not
 * compared.
 */
package com.lanmetro.cerificate;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Certificates the user accepted, per NVR (server id = the NVR's save-file name). They live in the
 * "cert_db" database through CertificateController and are kept in memory once loaded.
 */
public class CertificateHelper {
	private static final String TAG = "CertificateHelper";
	/**
	 * Application context where there is one, so the static field does not hold an activity; null
	 * until a context is given.
	 */
	private static Context mContext = null;
	private static final Map<String, SslCertification> mCertifications = new HashMap<String, SslCertification>();
	private static boolean mLoaded = false;

	public static void setContext(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	public static void loadCertificateFromDB(Context context) {
		setContext(context);
		if (mContext == null) {
			return;
		}
		ArrayList<SslCertification> list = new CertificateController(mContext).getCertificationListFromDB();
		synchronized (mCertifications) {
			// Clear and refill happen under one lock, so a concurrent lookup never sees a
			// half-filled map; for two rows with the same server uid, the later one wins.
			mCertifications.clear();
			if (list != null) {
				for (SslCertification cert : list) {
					mCertifications.put(cert.getServerUid(), cert);
				}
			}
			mLoaded = true;
		}
	}

	public static SslCertification getCertification(String serverId) {
		if (serverId == null) {
			return null;
		}
		// With no context yet, loadCertificateFromDB returns early, mLoaded stays false and the
		// lookup answers null.
		if (!mLoaded) {
			loadCertificateFromDB(mContext);
		}
		synchronized (mCertifications) {
			return mCertifications.get(serverId);
		}
	}

	/** True when cert is the one stored for serverId. */
	public static boolean isAcceptedCertification(String serverId, X509Certificate cert) {
		SslCertification stored = getCertification(serverId);
		if (stored == null || cert == null) {
			return false;
		}
		SslCertification given = toCertification(serverId, cert);
		return stored.getPublicKey().equals(given.getPublicKey())
				&& stored.getSubjectDN().equals(given.getSubjectDN())
				&& stored.getIssuerDN().equals(given.getIssuerDN());
	}

	/** Stores cert as the accepted certificate of serverId, replacing an earlier one. */
	public static boolean saveCertification(String serverId, X509Certificate cert, Context context) {
		setContext(context);
		if (serverId == null || cert == null || mContext == null) {
			return false;
		}
		// An identical certificate is already stored, so nothing is written and the save counts as
		// success.
		if (isAcceptedCertification(serverId, cert)) {
			return true;
		}
		CertificateController controller = new CertificateController(mContext);
		SslCertification old = getCertification(serverId);
		SslCertification certification = toCertification(serverId, cert);
		// An earlier row is replaced through update with deleteOldCert true; otherwise a new row
		// is inserted.
		boolean result = (old != null) ? controller.updateCertificateToDB(old.getId(), certification, true)
				: controller.newCertificateToDB(certification);
		// Rebuilding the map picks up the new row's id for a later update or removal.
		loadCertificateFromDB(mContext);
		Log.i(TAG, "Certificate saved for " + serverId + ": " + result);
		return result;
	}

	public static boolean removeCertification(String serverId, Context context) {
		setContext(context);
		SslCertification old = getCertification(serverId);
		if (old == null || mContext == null) {
			return false;
		}
		boolean result = new CertificateController(mContext).deleteCertificationFromDB(old.getId());
		synchronized (mCertifications) {
			mCertifications.remove(serverId);
		}
		return result;
	}

	private static SslCertification toCertification(String serverId, X509Certificate cert) {
		SslCertification certification = new SslCertification();
		certification.setServerUid(serverId);
		certification.setIssuerDN(cert.getIssuerX500Principal().getName());
		certification.setSubjectDN(cert.getSubjectX500Principal().getName());
		certification.setNotAfter(String.valueOf(cert.getNotAfter().getTime()));
		certification.setNotBefore(String.valueOf(cert.getNotBefore().getTime()));
		// NO_WRAP keeps the encoded key on one line, so stored and fresh strings compare exactly.
		certification.setPublicKey(Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP));
		return certification;
	}
}
