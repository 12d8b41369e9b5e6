/*
 * Stores and reads SSL certificate records in the "cert_db" database through
 * SSLCertificateDatabaseManager, turning cursor rows into SslCertification objects and objects
 * back into ContentValues. Each public method is synchronized on the controller and opens its own
 * manager, closing it before it returns, so no connection is kept between calls. Failures are
 * logged rather than thrown and reach the caller as null, an empty or partial list, or false.
 */
package com.lanmetro.cerificate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.sqldatabase.SSLCertificateDatabaseManager;

import java.util.ArrayList;

public class CertificateController {
	/**
	 * Name and version are fixed by the constructor and passed to every manager this class opens.
	 */
	private int databaseVersion = 1;
	private String databaseName = "";
	private Context context = null;

	public CertificateController(Context context) {
        this.context = context;
        databaseName = "cert_db";
        databaseVersion = 1;
    }

	/**
	 * Returns null when the query gives no cursor, an empty list when it has no rows, and the rows
	 * read so far if an exception stops the loop.
	 */
	public synchronized ArrayList<SslCertification> getCertificationListFromDB() {
		ArrayList<SslCertification> certificationList = null;
		SSLCertificateDatabaseManager certListDBManager = new SSLCertificateDatabaseManager(context, databaseName, null, databaseVersion);
		Cursor cursor = certListDBManager.query();

		try {
			if (cursor != null) {
				certificationList = new ArrayList<SslCertification>();

				// Each column is read only if the cursor has it, so a missing column leaves an
				// empty string in that field.
				if (cursor.moveToFirst()) {
					do {
						String ID = "";
						if (cursor.getColumnIndex("_id") != -1) {
							ID = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
						}

						String Uid = "";
						if (cursor.getColumnIndex("server_uid") != -1) {
							Uid = cursor.getString(cursor.getColumnIndex("server_uid"));
						}

						String iDN = "";
						if (cursor.getColumnIndex("issuer_dn") != -1) {
							iDN = cursor.getString(cursor.getColumnIndex("issuer_dn"));
						}

						String nA = "";
						if (cursor.getColumnIndex("not_after") != -1) {
							nA = cursor.getString(cursor.getColumnIndex("not_after"));
						}

						String nB = "";
						if (cursor.getColumnIndex("not_before") != -1) {
							nB = cursor.getString(cursor.getColumnIndex("not_before"));
						}

						String sDN = "";
						if (cursor.getColumnIndex("subject_dn") != -1) {
							sDN = cursor.getString(cursor.getColumnIndex("subject_dn"));
						}

						String pK = "";
						if (cursor.getColumnIndex("public_key") != -1) {
							pK = cursor.getString(cursor.getColumnIndex("public_key"));
						}

						SslCertification cert = new SslCertification();
						cert.setId(ID);
						cert.setServerUid(Uid);
						cert.setIssuerDN(iDN);
						cert.setNotAfter(nA);
						cert.setNotBefore(nB);
						cert.setSubjectDN(sDN);
						cert.setPublicKey(pK);

						certificationList.add(cert);
						// The do-while ends once moveToNext moves past the last row, so each row
						// is added once.
						cursor.moveToNext();

					} while (!cursor.isAfterLast());
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		certListDBManager.close();

		return certificationList;
	}

	/**
	 * Returns null for a null or empty serverID, when the query finds no row, or when the first
	 * row's server_uid does not equal serverID.
	 */
	public synchronized SslCertification getCertificationFromDB(String serverID) {
		SslCertification cert = null;
		if (null != serverID && !serverID.equals("")) {
			SSLCertificateDatabaseManager certListDBManager = new SSLCertificateDatabaseManager(context, databaseName, null, databaseVersion);
			Cursor cursor = certListDBManager.query(serverID);
			try {
				if (cursor != null) {

					if (cursor.moveToFirst()) {

						String Uid = "";
						if (cursor.getColumnIndex("server_uid") != -1) {
							// server_uid is read as an int and turned back into text, so a stored
							// 42 becomes "42" and matches the serverID "42"; only the first row is
							// checked.
							Uid = String.valueOf(cursor.getInt(cursor.getColumnIndex("server_uid")));
						}

						// Only accept the row when it belongs to the requested server
						if (Uid.equals(serverID)) {

							String ID = "";
							if (cursor.getColumnIndex("_id") != -1) {
								ID = cursor.getString(cursor.getColumnIndex("_id"));
							}

							String iDN = "";
							if (cursor.getColumnIndex("issuer_dn") != -1) {
								iDN = cursor.getString(cursor.getColumnIndex("issuer_dn"));
							}

							String nA = "";
							if (cursor.getColumnIndex("not_after") != -1) {
								nA = cursor.getString(cursor.getColumnIndex("not_after"));
							}

							String nB = "";
							if (cursor.getColumnIndex("not_before") != -1) {
								nB = cursor.getString(cursor.getColumnIndex("not_before"));
							}

							String sDN = "";
							if (cursor.getColumnIndex("subject_dn") != -1) {
								sDN = cursor.getString(cursor.getColumnIndex("subject_dn"));
							}

							String pK = "";
							if (cursor.getColumnIndex("public_key") != -1) {
								pK = cursor.getString(cursor.getColumnIndex("public_key"));
							}

							cert = new SslCertification();
							cert.setId(ID);
							cert.setServerUid(Uid);
							cert.setIssuerDN(iDN);
							cert.setNotAfter(nA);
							cert.setNotBefore(nB);
							cert.setSubjectDN(sDN);
							cert.setPublicKey(pK);
						}
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
			} finally {
				if(cursor!=null){
					cursor.close();
				}
			}
			certListDBManager.close();
		}
		return cert;
	}

	/**
	 * Returns true whenever opening, deleting and closing complete without an exception; it does
	 * not tell whether a row with this id was there.
	 */
	public synchronized boolean deleteCertificationFromDB(String id) {
		boolean flag = false;
		try {
			SSLCertificateDatabaseManager certListDBManager = new SSLCertificateDatabaseManager(context, databaseName, null, databaseVersion);
			certListDBManager.delete(id);
			certListDBManager.close();
			flag = true;
		} catch (Exception e) {
			DebugLog.log(e);
			flag = false;
		}

		return flag;
	}

	/**
	 * Writes every field of certification except its id into the row keyed by oldId, passing
	 * deleteOldCert on to the manager; returns false without touching the database when oldId is
	 * null or empty or certification is null, and false on any exception.
	 */
	public synchronized boolean updateCertificateToDB(String oldId, SslCertification certification, boolean deleteOldCert) {
		boolean result = false;
		if (oldId != null && !oldId.equals("") && certification != null) {
			try {
				ContentValues values = new ContentValues();
				String serverUID = certification.getServerUid();
				// A null getter result is stored as-is, since ContentValues accepts null values.
				values.put("server_uid", serverUID);

				String issuerDN = certification.getIssuerDN();
				values.put("issuer_dn", issuerDN);

				String notAfter = certification.getNotAfter();
				values.put("not_after", notAfter);

				String notBefore = certification.getNotBefore();
				values.put("not_before", notBefore);

				String subjectDN = certification.getSubjectDN();
				values.put("subject_dn", subjectDN);

				String publicKey = certification.getPublicKey();
				values.put("public_key", publicKey);

				SSLCertificateDatabaseManager sslCertificateDatabaseManager = new SSLCertificateDatabaseManager(context, databaseName, null, databaseVersion);
				sslCertificateDatabaseManager.update(values, oldId, deleteOldCert);
				sslCertificateDatabaseManager.close();
				result = true;
			} catch (Exception e) {
				DebugLog.log(e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Inserts a new row from the same six fields that updateCertificateToDB writes; the
	 * certification's id is not written.
	 */
	public synchronized boolean newCertificateToDB(SslCertification certification) {
		boolean result = false;
		if (certification != null) {
			try {
				ContentValues values = new ContentValues();
				String serverUID = certification.getServerUid();
				values.put("server_uid", serverUID);

				String issuerDN = certification.getIssuerDN();
				values.put("issuer_dn", issuerDN);

				String notAfter = certification.getNotAfter();
				values.put("not_after", notAfter);

				String notBefore = certification.getNotBefore();
				values.put("not_before", notBefore);

				String subjectDN = certification.getSubjectDN();
				values.put("subject_dn", subjectDN);

				String publicKey = certification.getPublicKey();
				values.put("public_key", publicKey);

				SSLCertificateDatabaseManager sslCertificateDatabaseManager = new SSLCertificateDatabaseManager(context, databaseName, null, databaseVersion);
				// Returns true once insert and close return without an exception, and false
				// otherwise or when certification is null.
				sslCertificateDatabaseManager.insert(values);
				sslCertificateDatabaseManager.close();
				result = true;
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		return result;
	}
}
