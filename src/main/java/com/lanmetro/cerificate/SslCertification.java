package com.lanmetro.cerificate;

/**
 * A certificate the user accepted for one NVR (server uid = the NVR's save-file name), as kept in
 * the "cert_db" database. All fields are text.
 */
public class SslCertification {
	private String Id = "";
	private String ServerUid = "";
	private String IssuerDN = "";
	private String NotAfter = "";
	private String NotBefore = "";
	private String SubjectDN = "";
	private String PublicKey = "";

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getServerUid() {
		return ServerUid;
	}

	public void setServerUid(String serverUid) {
		ServerUid = serverUid;
	}

	public String getIssuerDN() {
		return IssuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		IssuerDN = issuerDN;
	}

	public String getNotAfter() {
		return NotAfter;
	}

	public void setNotAfter(String notAfter) {
		NotAfter = notAfter;
	}

	public String getNotBefore() {
		return NotBefore;
	}

	public void setNotBefore(String notBefore) {
		NotBefore = notBefore;
	}

	public String getSubjectDN() {
		return SubjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		SubjectDN = subjectDN;
	}

	public String getPublicKey() {
		return PublicKey;
	}

	public void setPublicKey(String publicKey) {
		PublicKey = publicKey;
	}
}
