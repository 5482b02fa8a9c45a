package hui.surf.license;

import hui.surf.app.ShaperApp;
import hui.surf.crypto.CryptoUtil;
import hui.surf.machine.LicenseType;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A license as issued by the license server. The file holds
 * <pre>
 *   {"license": "&lt;base64 license JSON&gt;", "signature": "&lt;base64 SHA256withRSA of those bytes&gt;"}
 * </pre>
 * and the license JSON holds username, plan, system, features (feature codes), machine_type,
 * expires and refresh_by (epoch seconds) and the fingerprint of the system it was issued for.
 */
public class License {

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private final String text;
	private final boolean signed;
	private final boolean onThisSystem;

	private final String username;
	private final String plan;
	private final String system;
	private final Set<String> features = new HashSet<String>();
	private final String machineType;
	private final long expires;
	private final long refreshBy;

	/**
	 * Reads a license file's content and checks its signature against the application's public key.
	 *
	 * @throws ParseException
	 *             the text is not a license
	 */
	public static License parse(String text) throws ParseException {
		JSONObject file = parseObject(text);
		Object body = file.get("license");
		Object signature = file.get("signature");
		// A missing field or a non-string value fails parsing here, before any signature check.
		if (!(body instanceof String) || !(signature instanceof String)) {
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN);
		}
		byte[] content;
		byte[] signatureBytes;
		// The Base64 decoder rejects bad input with IllegalArgumentException; rethrowing it as
		// ParseException gives callers one failure type.
		try {
			content = Base64.getDecoder().decode((String) body);
			signatureBytes = Base64.getDecoder().decode((String) signature);
		} catch (IllegalArgumentException e) {
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, e);
		}
		// Verification runs on the decoded bytes exactly as received, not on re-serialized JSON. A
		// failed check does not stop parsing: it only sets signed, so callers must check isSigned.
		boolean verified = verify(content, signatureBytes);
		JSONObject fields = parseObject(new String(content, StandardCharsets.UTF_8));
		return new License(text, verified, fields);
	}

	private static JSONObject parseObject(String json) throws ParseException {
		Object parsed = new JSONParser().parse(json);
		if (!(parsed instanceof JSONObject)) {
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, parsed);
		}
		return (JSONObject) parsed;
	}

	private static boolean verify(byte[] content, byte[] signatureBytes) {
		try {
			PublicKey key = CryptoUtil.loadPublicKey();
			Signature check = Signature.getInstance(SIGNATURE_ALGORITHM);
			check.initVerify(key);
			check.update(content);
			return check.verify(signatureBytes);
		} catch (Exception e) {
			ShaperApp.logger.warning("License signature cannot be verified: " + e);
			return false;
		}
	}

	/**
	 * A field that is present but not a string makes these casts throw ClassCastException.
	 */
	private License(String text, boolean signed, JSONObject fields) {
		this.text = text;
		this.signed = signed;
		this.username = (String) fields.get("username");
		this.plan = (String) fields.get("plan");
		this.system = (String) fields.get("system");
		this.machineType = (String) fields.get("machine_type");
		this.expires = seconds(fields.get("expires"));
		this.refreshBy = seconds(fields.get("refresh_by"));
		Object codes = fields.get("features");
		if (codes instanceof JSONArray) {
			for (Object code : (JSONArray) codes) {
				// Codes are stored as text, so a numeric code 7 matches hasFeature("7").
				features.add(String.valueOf(code));
			}
		}
		this.onThisSystem = SystemIdentifier.isFingerprint((String) fields.get("fingerprint"));
	}

	private static long seconds(Object value) {
		// A missing or non-numeric time becomes 0 (the epoch), so isCurrent and isValid return
		// false.
		return (value instanceof Number) ? ((Number) value).longValue() : 0L;
	}

	/**
	 * The file content exactly as issued, for storing.
	 */
	public String getText() {
		return text;
	}

	/**
	 * True if the signature was made with the license server's key.
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * True if the license was issued for this computer.
	 */
	public boolean isOnThisSystem() {
		return onThisSystem;
	}

	public boolean hasFeature(String code) {
		return features.contains(code);
	}

	public String getPlan() {
		return plan;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * The machine or system name; may be null.
	 */
	public String getSystem() {
		return system;
	}

	/**
	 * True while the subscription runs.
	 */
	public boolean isCurrent() {
		// Seconds to milliseconds: expires 1700000000 compares against 1700000000000.
		return System.currentTimeMillis() < expires * 1000L;
	}

	/**
	 * E.g. "Expired 2024-05-01", or "Expires 2026-05-01" while current.
	 */
	public String describeExpiry() {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(expires * 1000L));
		return (isCurrent() ? "Expires " : "Expired ") + date;
	}

	/**
	 * True if the license is signed, issued for this computer and refreshed in time.
	 */
	public boolean isValid() {
		// The refresh deadline is separate from expires, so a current subscription is still
		// invalid once refresh_by passes.
		return signed && onThisSystem && System.currentTimeMillis() < refreshBy * 1000L;
	}

	/**
	 * The machine the license covers; NONMACHINE when it names none or an unknown one.
	 */
	public LicenseType getMachineType() {
		// The default stays when the field is absent or LicenseType.parse rejects it.
		LicenseType type = LicenseType.NONMACHINE;
		if (machineType != null) {
			try {
				type = LicenseType.parse(machineType);
			} catch (IllegalArgumentException e) {
				ShaperApp.logger.warning("Unknown machine type in license: " + machineType);
			}
		}
		return type;
	}
}
