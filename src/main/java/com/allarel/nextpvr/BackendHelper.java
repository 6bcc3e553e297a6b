/*
 * Keeps the one shared connection to the backend HTTP service: the base URL, the session id won at
 * login, and the device id and profile strings that other classes read when building requests.
 * connect() does a two-step handshake. It first calls initiate to get a temporary sid and a salt,
 * then calls login with an MD5 digest built from the PIN and salt, and stores the sid only after
 * login reports ok. Each public request goes through doBackendRequest, which appends that sid.
 * connect and the public request method lock the same field, so a request waits while a connect is
 * running.
 */
package com.allarel.nextpvr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BackendHelper {

	/**
	 * Created eagerly. The constructor is private, so getInstance is the only way to reach this
	 * object.
	 */
	private static BackendHelper singleton = new BackendHelper();
	private String baseUrl;
	private String deviceIdentifier;
    /**
     * Null means not authenticated. isConnected tests it, disconnect and connect clear it, and
     * every public request and stream URL appends it.
     */
    private String sid = null;
    /**
     * Monitor shared by connect and the public doBackendRequest, so a request cannot run while
     * connect is rewriting baseUrl and sid.
     */
    private String startupLock = "lock";
    /**
     * Appended directly after the uid value in the transcode initiate URI, so a non-empty value
     * must begin with its own "&" to form a new query parameter.
     */
    private String profile = "";

    private BackendHelper() {

    }

    public static BackendHelper getInstance() {
        return singleton;
    }

    public boolean isConnected() {
        return sid != null;
    }

    /**
     * Only forgets the sid locally. No request is sent to the backend.
     */
    public void disconnect() {
        sid = null;
    }

	/**
	 * Returns true only when both responses contain the ok marker. Any exception, whether network
	 * or XML, is printed and gives false, and because sid is cleared first, a failed attempt
	 * leaves the helper disconnected.
	 */
	public boolean connect(String serverHostname, int port, String pin) {

        synchronized (startupLock) {
            baseUrl = "http://" + serverHostname + ":" + port;
            sid = null;

            try {
                // Get sid and salt to authenticate
                String initURL = "/services/service?method=session.initiate&ver=1.0&device=android";
                String result = this.doBackendRequest(initURL, false);

                // A plain substring test on the raw XML, so the status attribute must appear in
                // exactly this form.
                if (!result.contains("<rsp stat=\"ok\">"))
                    return false;

                InputSource inStream = new InputSource(new StringReader(result));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Never resolve external entities from the server response
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = db.parse(inStream);
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                String tempSid = xpath.evaluate("/rsp/sid", doc);
                String salt = xpath.evaluate("/rsp/salt", doc);
                String hash = "";

                // PINs shorter than 10 characters are treated as clear text and hashed first. For
                // example "1234" becomes its 32-character hex digest, while a value of 10 or more
                // characters is assumed to be a digest already and is only lowercased.
                if (pin.length() < 10) // clear text pin is < 10 digits long
                    pin = md5(pin).toUpperCase();

                pin = pin.toLowerCase();
                // The login digest is lowercase hex MD5 of ":" + hashed PIN + ":" + salt.
                hash = md5(":" + pin + ":" + salt);

                // Try and authenticate
                String loginURL = "/services/service?method=session.login&sid=" + tempSid + "&md5=" + hash;
                result = this.doBackendRequest(loginURL, false);

                if (!result.contains("<rsp stat=\"ok\">"))
                    return false;

                // Stash the SID if we authenticated
                sid = tempSid;
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

	/**
	 * Produces lowercase hex with two characters per byte, so an MD5 result is 32 characters.
	 * Returns "" if the MD5 algorithm is unavailable. The bytes come from the platform default
	 * charset.
	 */
	private static final String md5(final String s) {

		try {
            // Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte b : messageDigest) {
				// Masking with 0xFF maps negative bytes to 0–255, so byte -1 gives "ff". The
				// padding loop turns a value of 10 into "0a" so that every byte takes two
				// characters.
				String h = Integer.toHexString(0xFF & b);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
		}
		return "";
	}

    /**
     * The method string must be a path with a query string that already contains "?", because the
     * sid is added with "&".
     */
    public String doBackendRequest(String method) throws Exception {
        synchronized (startupLock) {
            return doBackendRequest(method, true);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Throws if the connection fails or getInputStream rejects an HTTP error status. Response
     * lines are joined with no separator, so line breaks are dropped, and the body is decoded with
     * the default charset.
     */
    private String doBackendRequest(String method, Boolean appendSid) throws Exception {

        String url = baseUrl + method;

        if (appendSid)
            url = url + "&sid=" + sid;

        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String line;
        try {
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // Closed in finally so the stream is released even if reading fails partway.
            rd.close();
        }
        return sb.toString();
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getSid() {
        return sid;
    }
}
