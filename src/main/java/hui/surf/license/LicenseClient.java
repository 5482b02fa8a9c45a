/*
 * Sends a login or an activation as a UTF-8 form POST and turns the issued license, a server
 * refusal, a network failure or an unreadable reply into a LicenseResponse for the caller. Both
 * public methods differ only in the path they hand to post. Each call builds and closes its own
 * HTTP client, so no connection state is kept between requests.
 */
package hui.surf.license;

import hui.surf.app.ShaperApp;
import hui.surf.editor.VersionInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Talks to the license server: a login ({@code POST <base>/sessions}) or an activation
 * ({@code POST <base>/activations}) sends the credentials and this system's fingerprint, and the
 * server answers 200 with a signed license file, or 401/403 with {@code {"error": "..."}}.
 */
public class LicenseClient {

	/** The license service's home page, opened by Licensing > Learn More. */
	public static String rootPath = ShaperApp.settings.getBaseUrl();

	/**
	 * The same ten seconds (10 * 1000 ms) bounds connecting, waiting for a connection from the
	 * pool and each socket read.
	 */
	private static final int TIMEOUT_MILLIS = 10 * 1000;

	public LicenseResponse login(String username, String password, String fingerprint) {
		return post("/sessions", username, password, fingerprint);
	}

	public LicenseResponse activate(String username, String password, String fingerprint) {
		return post("/activations", username, password, fingerprint);
	}

	/**
	 * Never returns null; a license that does not verify counts as a failure.
	 */
	private LicenseResponse post(String path, String username, String password, String fingerprint) {
		// The path is joined to the configured base by the settings, so a login goes to the base
		// followed by "/sessions".
		String url = ShaperApp.settings.buildUrl(path);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("username", username));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("fingerprint", fingerprint));
		// The client version is sent along with the credentials and the fingerprint.
		form.add(new BasicNameValuePair("version", VersionInfo.getVersion()));

		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
				.setConnectionRequestTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build();

		// Both the client and the response are closed when the block ends, whether it returns or
		// throws.
		try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
				CloseableHttpResponse response = client.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			// A reply with no entity reads as an empty body.
			String body = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			ShaperApp.logger.info("License server " + url + " answered " + status);
			if (status == HttpStatus.SC_OK) {
				License license = License.parse(body);
				// A 200 reply still counts as a failure when its signature does not check against
				// the application key, so the caller never gets an unverified license.
				if (!license.isSigned()) {
					return new LicenseResponse("The license from the server could not be verified.");
				}
				return new LicenseResponse(license);
			}
			// Every status other than 200 ends here, not only 401 or 403.
			return new LicenseResponse(readError(body, status));
		} catch (IOException e) {
			// Refused connections, timeouts and read failures all give one general message, and
			// the details go only to the log.
			ShaperApp.logger.warning("Unable to reach the license server at " + url + ": " + e);
			return new LicenseResponse("Unable to reach the license server.");
		} catch (org.json.simple.parser.ParseException e) {
			// Reached when a 200 body is not a license file as License.parse expects it.
			ShaperApp.logger.warning("Unreadable license from " + url + ": " + e);
			return new LicenseResponse("The license server sent an unreadable license.");
		}
	}

	/**
	 * Uses the server's "error" field when the body is a JSON object that has one; an empty body
	 * or, for example, an HTML page sent with status 500 gives "The license server answered 500.".
	 */
	private static String readError(String body, int status) {
		Object parsed = JSONValue.parse(body);
		if (parsed instanceof JSONObject && ((JSONObject) parsed).get("error") != null) {
			return String.valueOf(((JSONObject) parsed).get("error"));
		}
		return "The license server answered " + status + ".";
	}
}
