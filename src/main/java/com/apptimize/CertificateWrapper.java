package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** Report data of a signing certificate that did not match: its subject, issuer and serial. */
final class CertificateWrapper extends HashMap<String, Object>
{
	CertificateWrapper(final X509Certificate certificate)
	{
		put("subject", certificate.getSubjectX500Principal().getName());
		put("issuer", certificate.getIssuerX500Principal().getName());
		put("serial", certificate.getSerialNumber().toString(16));
	}
}
