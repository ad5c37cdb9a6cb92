/*
 * Signs and sends REST requests for one profile of a configuration. The constructor reads the
 * profile's tenancy, user, fingerprint, optional endpoint and key file, loads the PEM private key
 * and opens one system-configured HTTP client. A PKCS#1 key is first wrapped into PKCS#8 DER.
 * getResponse resolves the URI through getURI and builds a signing string from the date, request
 * target and host, adding digest, type and length for a file body. It signs that string with
 * SHA256withRSA and puts the result in the authorization header before executing. The client is
 * shared by all calls until close.
 */
package oracle.dbtools.oci;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.http.entity.DynamicInputStreamWrapper;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;

/**
 * Sends OCI REST requests signed with a profile's API key (HTTP signature, rsa-sha256, keyId
 * "tenancy/user/fingerprint"). Requests go to https://host unless the profile has an "endpoint"
 * value (scheme://host[:port]), which then receives every request of the profile.
 */
public class OCIRESTClient {

	/**
	 * The US locale keeps day and month names in English whatever the default locale, and
	 * getResponse only formats UTC times, so the literal GMT is accurate.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	private final String m_profile;
	private final String m_tenancy;
	/**
	 * Built once in the constructor and sent unchanged as the keyId of every authorization header.
	 */
	private final String m_keyId;
	private final String m_endpoint;
	private final PrivateKey m_key;
	private final CloseableHttpClient m_client;

	/**
	 * Throws IOException when key_file is absent or the file can't be read, and
	 * GeneralSecurityException when the key can't be parsed; no other property is checked here.
	 */
	OCIRESTClient(String profile, OCIProfiles profiles) throws IOException, GeneralSecurityException {
		m_profile = profile;
		m_tenancy = profiles.getProperty(profile, "tenancy");
		m_keyId = m_tenancy + "/" + profiles.getProperty(profile, "user") + "/" + profiles.getProperty(profile, "fingerprint");
		m_endpoint = profiles.getProperty(profile, "endpoint");
		String keyFile = profiles.getProperty(profile, "key_file");
		if (keyFile == null) {
			throw new IOException("Profile " + profile + " has no key_file");
		}
		// A relative path that doesn't name an existing file from the working directory is retried
		// against the config file's directory. For example, key_file keys/api.pem with config
		// /u/cfg/config becomes /u/cfg/keys/api.pem.
		File f = new File(OCIProfiles.expandHome(keyFile));
		if (!f.isAbsolute() && profiles.getConfigFile() != null && !f.isFile()) {
			f = new File(profiles.getConfigFile().getAbsoluteFile().getParentFile(), keyFile);
		}
		m_key = readKey(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII));
		// createSystem builds the client from the JVM's system properties, such as proxy settings.
		m_client = HttpClients.createSystem();
	}

	public String getProfile() {
		return m_profile;
	}

	public String getTenancyId() {
		return m_tenancy;
	}

	/**
	 * Reads an unencrypted RSA key in PEM form, PKCS#8 ("PRIVATE KEY") or PKCS#1 ("RSA PRIVATE
	 * KEY").
	 */
	static PrivateKey readKey(String pem) throws GeneralSecurityException {
		// Any PEM containing ENCRYPTED is refused before decoding, whether in a header line or in
		// the block name, since its body would not be a plain key.
		if (pem.contains("ENCRYPTED")) {
			throw new GeneralSecurityException("Encrypted private keys are not supported");
		}
		boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
		// Strips every -----BEGIN/END ...----- marker and all whitespace so that only the base64
		// body reaches the decoder.
		String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(body);
		if (pkcs1) {
			// KeyFactory reads RSA private keys only as PKCS#8, so a PKCS#1 body must be wrapped
			// first.
			der = pkcs1ToPkcs8(der);
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	/**
	 * Places the PKCS#1 bytes in an OCTET STRING (tag 0x04), then puts version, algorithm
	 * identifier and that octet inside an outer SEQUENCE (tag 0x30), each element with a length
	 * from derLength.
	 */
	private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
		// PrivateKeyInfo ::= SEQUENCE { version 0, AlgorithmIdentifier rsaEncryption, OCTET STRING key }
		byte[] algorithm = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };
		byte[] version = { 0x02, 0x01, 0x00 };
		// For a 1191-byte key this is 04 82 04 A7 followed by the key, 1195 bytes in all.
		byte[] octet = concat(new byte[] { 0x04 }, derLength(pkcs1.length), pkcs1);
		byte[] content = concat(version, algorithm, octet);
		// Content is 3 + 15 + octet bytes; for that key 1213, so the result starts 30 82 04 BD.
		return concat(new byte[] { 0x30 }, derLength(content.length), content);
	}

	/**
	 * DER definite length: one byte below 128, otherwise 0x81, 0x82 or 0x83 followed by that many
	 * big-endian bytes. For example, 200 gives 81 C8 and 1191 gives 82 04 A7.
	 */
	private static byte[] derLength(int len) {
		if (len < 0x80) {
			return new byte[] { (byte) len };
		} else if (len < 0x100) {
			return new byte[] { (byte) 0x81, (byte) len };
		} else if (len < 0x10000) {
			return new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
		}
		return new byte[] { (byte) 0x83, (byte) (len >> 16), (byte) (len >> 8), (byte) len };
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] out = new byte[n];
		int i = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, i, p.length);
			i += p.length;
		}
		return out;
	}

	/**
	 * The URI a request is sent to.
	 */
	public URI getURI(OCIRequest request) {
		String base = m_endpoint != null && !m_endpoint.isEmpty() ? m_endpoint : "https://" + request.getHost();
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		// URI.create throws IllegalArgumentException on characters not allowed in a URI, so
		// targets must arrive already encoded.
		return URI.create(base + request.getTarget());
	}

	/**
	 * Signs and sends the request; the caller closes the response.
	 */
	public CloseableHttpResponse getResponse(OCIRequest request) throws IOException, GeneralSecurityException {
		URI uri = getURI(request);
		BasicClassicHttpRequest http = new BasicClassicHttpRequest(request.getMethod().toUpperCase(), uri);
		String date = ZonedDateTime.now(ZoneOffset.UTC).format(DATE);
		// The signed host stays the request's host even when an endpoint sends the connection
		// elsewhere; the URI's host is used only when the request has none.
		String host = request.getHost() != null ? request.getHost() : uri.getHost();
		http.setHeader("date", date);
		http.setHeader("host", host);
		// Lines are joined by newlines with none at the end, and their order must match the
		// headers list sent in the authorization header.
		StringBuilder signing = new StringBuilder()
				.append("date: ").append(date).append('\n')
				.append("(request-target): ").append(request.getMethod().toLowerCase()).append(' ').append(request.getTarget()).append('\n')
				.append("host: ").append(host);
		String headers = "date (request-target) host";
		ContentType contentType = request.getContentType() != null ? ContentType.parse(request.getContentType()) : ContentType.APPLICATION_OCTET_STREAM;
		HttpEntity entity = null;
		if (request.getBodyFile() != null) {
			File body = request.getBodyFile();
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// The whole file is read into memory to hash it, and FileEntity reads it again when
			// sending, so the file must not change between the two reads.
			String sha256 = Base64.getEncoder().encodeToString(sha.digest(Files.readAllBytes(body.toPath())));
			http.setHeader("x-content-sha256", sha256);
			// Type and length are signed only for a file body; File.length() is also the length
			// FileEntity reports.
			signing.append('\n').append("x-content-sha256: ").append(sha256)
					.append('\n').append("content-type: ").append(contentType.toString())
					.append('\n').append("content-length: ").append(body.length());
			headers += " x-content-sha256 content-type content-length";
			entity = new FileEntity(body, contentType);
		} else if (request.getInputStream() != null) {
			// Streams are sent chunked: their length is not known up front (a DynamicInputStreamWrapper says so).
			long length = request.getInputStream() instanceof DynamicInputStreamWrapper ? ((DynamicInputStreamWrapper) request.getInputStream()).getContentLength() : -1;
			// Nothing about a stream body is added to the signing string: neither its digest, its
			// type nor its length.
			entity = new InputStreamEntity(request.getInputStream(), length, contentType);
		} else if (request.getContentType() != null) {
			// With no body, a given content type is still sent as a header but is not signed.
			http.setHeader("content-type", request.getContentType());
		}
		// Caller headers are applied last and are not signed; setHeader replaces any header of the
		// same name, including date or host.
		for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
			http.setHeader(e.getKey(), e.getValue());
		}
		// A fresh Signature per call means no signer state is shared between calls.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(m_key);
		signer.update(signing.toString().getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		http.setHeader("authorization", "Signature version=\"1\",keyId=\"" + m_keyId + "\",algorithm=\"rsa-sha256\",headers=\"" + headers
				+ "\",signature=\"" + signature + "\"");
		if (entity != null) {
			http.setEntity(entity);
		}
		return m_client.execute(http);
	}

	/**
	 * Closes the shared HTTP client; the instance can't send requests after this.
	 */
	public void close() throws IOException {
		m_client.close();
	}
}
