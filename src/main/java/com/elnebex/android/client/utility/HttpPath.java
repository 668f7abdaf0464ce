/*
 * Parses a slash-separated remote path of the form user, device, mount point and optional file
 * path, and turns it back into an https URI with an optional query string. Every constructor call
 * runs init, which checks the whole string against PATTERN, fills the username, device,
 * mountPoint, filePath, name and path fields, and throws IllegalArgumentException when the string
 * does not match. The static buildPath factories assemble such strings from the stored username or
 * device name plus a SyncType, so each of them ends in the same parsing. Query parameters added
 * with addParam stay on this instance and are used only by constructURI.
 */
package com.elnebex.android.client.utility;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.exception.JottaUrlFormatException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpPath implements Path {
		

	private static final String NAME_VALUE_SEPARATOR = "=";




	private static final int ONE = 1;

	private static final String PARAMETER_SEPARATOR = "&";

	private static final String SLASH = "/";

	private String contextPath;


	private String username;



	private String device;
	private String mountPoint;
	
	private String path;
	private String name;
	private String filePath;
	/**
	 * Needs a first segment of 4 to 32 word characters or hyphens followed by at least three more
	 * segments, so it only matches paths that reach below the mount point.
	 */
	private static Pattern PATH_MATCH = Pattern.compile(SLASH + "(\\w|_|-){4,32}"+SLASH+".+"+SLASH+".+"+SLASH+".+");

	private static final long serialVersionUID = 1L;

	/**
	 * Set by validate on each call; parsing uses its own local matcher, so this field only shows
	 * up in toDetailedString.
	 */
	private Matcher matcher;
	private boolean isEmailAsUsername = false;
	private String emailUsername;
	
	/**
	 * Unicode, UTF-8 charset name
	 */
	private static final String UNICODE = "UTF-8";

	/**
	 * Groups: 1 = user (plain name or e-mail), 6 = e-mail domain ending,
	 * 9 = device, 10 = mount point, 11 = remaining file path.
	 */
	public static final Pattern PATTERN = Pattern.compile("/((([_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,}))|(\\w|_|-){4,32}($?|/))|)($|/.+?)($|/.+?)($|/.+$?)");

	/**
	 * Query parameters added through addParam; when the list is empty, constructURI sends no query
	 * at all.
	 */
	private List<NameValuePair> nameValuePairs;



	public String getEmailUsername() {
		return emailUsername;
	}

	public void setEmailUsername(String emailUsername) {
		this.emailUsername = emailUsername;
	}

	/**
	 * The fixed service prefix is removed first so that full URLs and bare paths parse the same
	 * way; an input that fails PATTERN throws IllegalArgumentException from init.
	 */
	public HttpPath(String uri) {
		nameValuePairs = new ArrayList<NameValuePair>();
		if (uri.contains("https://jfs.elnebex.com/jfs")) {
			uri = uri.replace("https://jfs.elnebex.com/jfs","");
		}
		init(uri);
	}

	public boolean isEmailAsUsername() {
		return isEmailAsUsername;
	}

	public void setEmailAsUsername(boolean emailAsUsername) {
		isEmailAsUsername = emailAsUsername;
	}

	public void addParam(BasicNameValuePair basicNameValuePair) {
		nameValuePairs.add(basicNameValuePair);
	}

	/**
	 * Gives a path holding only the user, so device, mountPoint and filePath stay null and isRoot
	 * returns true.
	 */
	public static HttpPath buildPathUsername(String username) {
		return new HttpPath(SLASH+username);
	}
	public static HttpPath buildPath() {
		String username = SettingManager.getInstance().getUsername();
			return new HttpPath(SLASH+username);
	}

	public static HttpPath buildPath(String device) {
		String username = SettingManager.getInstance().getUsername();

			return new HttpPath(SLASH+username+SLASH+device);

	}

	public static HttpPath buildPath(String device, String mountPoint) {
		String username = SettingManager.getInstance().getUsername();
		return new HttpPath(SLASH+username+SLASH+device+SLASH+mountPoint);
	}

	/**
	 * folderPath is joined as is; any slashes inside it fall into group 11 and so into filePath.
	 */
	public static HttpPath buildPath(String device, String mountPoint, String folderPath) {
		String username = SettingManager.getInstance().getUsername();
		return new HttpPath(SLASH+username+SLASH+device+SLASH+mountPoint+SLASH+folderPath);
	}

	/**
	 * Constructs and returns the corresponding {@link URI} instance.
	 * 
	 * @return the path as a URI
	 */
	public URI constructURI() {
		URI uri = null;
		String query = null;
		try {
			StringBuilder uriPath = new StringBuilder();
			uriPath.append(SLASH);
			// The username is appended without encoding.
			uriPath.append(username);
			// Each segment is UTF-8 form-encoded and the '+' that URLEncoder emits for a space is
			// swapped for %20, so 'Camera uploads' becomes 'Camera%20uploads'.
			if (device != null) {
				uriPath.append(SLASH);
				uriPath.append(URLEncoder.encode(device, UNICODE).replaceAll("[+]", "%20"));
			}

			if (mountPoint != null) {
				uriPath.append(SLASH);
				uriPath.append(URLEncoder.encode(mountPoint, UNICODE).replaceAll("[+]", "%20"));
			}

			if (filePath != null) {
				uriPath.append(SLASH);
				// The leading slash of filePath is dropped and the rest is encoded in one piece,
				// so inner slashes turn into %2F: '/Audio/a b.mp3' becomes 'Audio%2Fa%20b.mp3'.
				uriPath.append(URLEncoder.encode(filePath.replaceFirst(SLASH, ""), UNICODE).replaceAll("[+]", "%20"));
			}
			// Port -1 leaves the port out; the query is the encoded parameter list, or null when
			// none were added, and there is no fragment.
			uri = URIUtils.createURI("https",
					"jfs.elnebex.com",
					-1,
					"/jfs"+uriPath.toString(),
					(nameValuePairs.size()>0?format(nameValuePairs, UNICODE):query),
					null);
		} catch (URISyntaxException e) {
			// Both failures are rethrown as JottaUrlFormatException with the original exception
			// kept as the cause.
			throw new JottaUrlFormatException(e);
		} catch (UnsupportedEncodingException ee) {
			throw new JottaUrlFormatException(ee);
		}
		JottaLog.ee("-------------------Uri res->"+uri.toString());
		return uri;
	}




	/**
	 * Joins parameters as name=value pairs separated by '&', each side form-encoded; a null value
	 * gives an empty value, so [(a,1),(b,null)] yields 'a=1&b='. An empty list gives an empty
	 * string.
	 */
	public static String format (final List<? extends NameValuePair> parameters,
								 final String encoding) {
		final StringBuilder result = new StringBuilder();
		for (final NameValuePair parameter: parameters) {
			final String encodedName = encode(parameter.getName(), encoding);
			final String value = parameter.getValue();
			final String encodedValue = value != null ? encode(value, encoding) : "";
			if (result.length() > 0)
				result.append(PARAMETER_SEPARATOR);
			result.append(encodedName);
			result.append(NAME_VALUE_SEPARATOR);
			result.append(encodedValue);
		}
		return result.toString();
	}


	private static String encode (final String content, final String encoding) {
		try {
			// A null encoding falls back to ISO-8859-1; an unknown charset name turns into
			// IllegalArgumentException.
			return URLEncoder.encode(content, encoding != null ? encoding : "ISO-8859-1");
		} catch (UnsupportedEncodingException problem) {
			throw new IllegalArgumentException(problem);
		}
	}

	/**
	 * Picks the mount point from the item's SyncType, and the device name from settings.
	 */
	public static HttpPath buildPath(AbstractFileItemInfo fileItemInfo) {
		HttpPath httpPath;
		String device = SettingManager.getInstance().getDeviceName();
		String path = fileItemInfo.getFilePath();
		SyncType type = fileItemInfo.syncType;
		if(SyncType.IMAGE.equals(type) || SyncType.VIDEO.equals(type)){
			String mountPoint = "Camera uploads";
			// Images and videos keep only the base name under 'Camera uploads':
			// '/sdcard/DCIM/a.jpg' gives 'a.jpg'. With no slash, lastIndexOf returns -1 and the
			// whole path is kept.
			String fileName = path.substring(path.lastIndexOf(SLASH)+1);
			httpPath = buildPath(device, mountPoint, fileName);
		} else if (SyncType.AUDIO.equals(type)) {
			String mountPoint = "Media";
			// Audio goes under 'Media', with the capitalized short name placed directly before the
			// local path and no separator added here.
			String filePath = StringUtil.capitalize(type.getShortName())+path;
			httpPath = buildPath(device, mountPoint, filePath);
		} else if (SyncType.UPLOADS.equals(type)) {
			// For uploads the item must be a SingleFileUploadFileItemInfo or the cast throws
			// ClassCastException; its base path must itself be a full user/device/mount path,
			// because it goes straight to the constructor.
			SingleFileUploadFileItemInfo singleFileUploadFileItemInfo = (SingleFileUploadFileItemInfo) fileItemInfo;
			String fileName = path.substring(path.lastIndexOf(SLASH)+1);
			String filePath = singleFileUploadFileItemInfo.getUploadBasePath() + SLASH + fileName;
			httpPath = new HttpPath(filePath);
		} else {
			// Any other type uses its capitalized short name as the mount point and keeps the full
			// local path below it.
			String mountPoint = StringUtil.capitalize(type.getShortName());
			httpPath = buildPath(device, mountPoint, path);
		}
		return httpPath;
	}
	public static HttpPath buildPath(SyncType type){
		String device = SettingManager.getInstance().getDeviceName();
		return buildPath(device, type);
	}
	/**
	 * CAMERA_UPLOADS maps to the mount point alone, media types to a folder under 'Media', and
	 * every other type to a mount point named after the type.
	 */
	public static HttpPath buildPath(String device, SyncType type){
		HttpPath httpPath;
		if(type == SyncType.CAMERA_UPLOADS) {
			String mountPoint = "Camera uploads";
			httpPath = buildPath(device, mountPoint);
		} else if(type.isMediaType){
			String mountPoint = "Media";
			httpPath = buildPath(device, mountPoint, StringUtil.capitalize(type.getShortName()));
		} else {
			String mountPoint = StringUtil.capitalize(type.getShortName());
			httpPath = buildPath(device, mountPoint);

		}
		return httpPath;
	}

	/**
	 * Reparses the stored path, so the copy starts with an empty parameter list; HTTP_NULL tokens,
	 * which path never holds, are absent from the copy too.
	 */
	public HttpPath copyWithoutParams() {
        JottaLog.w("---------------------->"+ path);
        return new HttpPath(path);
	}

	public boolean validate(String uri) {
		matcher = PATTERN.matcher(uri);
		return matcher.matches();
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * Fields are only set here, never cleared, so init relies on running once, from the
	 * constructor.
	 */
	private void init(String uri) {
        JottaLog.w("HttpPath:init() uri>" + uri);
		if(!validate(uri)) {
			throw new IllegalArgumentException("uri decode error! uri:" + uri);
		}
		Matcher matcher = PATTERN.matcher(uri);
		while (matcher.find()) {
			String unameStr = matcher.group(1);
            if (!hasStr(unameStr)) {
                throw new IllegalArgumentException("login decode error");
            }
			username = trimStartSlash(unameStr);
			// A non-empty group 6 means the user part matched the e-mail alternative, so the same
			// value is also kept as emailUsername.
			String emailDomain = matcher.group(6);
			if (hasStr(emailDomain)) {
				isEmailAsUsername = true;
				emailUsername = username;
			}
            
			String dev = matcher.group(9);
			if (hasStr(dev)) {
				// name is overwritten by each later part that is present, so it ends as the last
				// segment: device, then mount point, then the last file token.
				device = name = trimStartSlash(dev);
            }

			String mp = matcher.group(10);
			if (hasStr(mp)) {
				mountPoint = name = trimStartSlash(mp);
            }
			StringBuilder sb = new StringBuilder(SLASH).append(username).append(SLASH).append(device).append(SLASH).append(mountPoint);
			// For '/alice/Phone/Media/Audio/a.mp3' this gives username 'alice', device 'Phone',
			// mountPoint 'Media', filePath '/Audio/a.mp3', name 'a.mp3', and the same string as
			// path.
			String realPath = matcher.group(11);
			if (hasStr(realPath)) {
				filePath = realPath;
				String rawPath = trimStartSlash(realPath);
				StringTokenizer st = new StringTokenizer(rawPath, SLASH);
				while (st.hasMoreElements()) {
					String pathToken = st.nextToken();
					// Tokens equal to HTTP_NULL are left out of path, and a trailing HTTP_NULL
					// token does not replace name.
					if(!isHttpNull(pathToken)) {
						if (!st.hasMoreElements()) { //the last one is the "name"
							name = pathToken;
							sb.append(SLASH).append((name));
						} else {
							sb.append(SLASH).append(pathToken);
						}
					}
				}
			}
			path = sb.toString();
		}
	}

	/**
	 * Compares the trimmed text with the HTTP_NULL marker; null input returns false.
	 */
	public static boolean isHttpNull(String str) {
		return null != str && str.trim().equals(HTTP_NULL);
	}
	public static final String HTTP_NULL = "$JFS_NULL$";


	/**
	 * Whitespace-only text counts as absent.
	 */
	private boolean hasStr(String s) {
		return null != s && s.trim().length() > 0;
	}
	private String trimStartSlash(String str) {
		// Removes one leading slash only.
		if (str.startsWith(SLASH)) {
			str = str.substring(1);
		}
		return str;
	}


	private String decode(String str)  {

		try {
			str = str.replaceAll("\\+", "%2B");
			return URLDecoder.decode(str, UNICODE);
		} catch (UnsupportedEncodingException e) {
			JottaLog.e("UnsupportedEncodingException:", e);
			throw new IllegalArgumentException(UNICODE + " not supported");
		}
	}
	
	@Override
	public String getDevice() {
		return device;
	}

	@Override
	public String getMountPoint() {
		return mountPoint;
	}


	@Override
	public String getName() {
		return name;	
	}

	/**
	 * Paths with no file part, or whose user part holds characters outside word characters and
	 * hyphen, such as an e-mail address, fail PATH_MATCH and give null; otherwise the last segment
	 * is cut off and the rest is reparsed.
	 */
	@Override
	public Path getParent() {
		if (path == null)
			return null;

		Matcher m = PATH_MATCH.matcher(path);
		if (m.matches())
			return new HttpPath(path.substring(0, path.lastIndexOf("/")));

		return null;
	}

	@Override
	public Path getRoot() {
		// The root is rebuilt from the parsed parts and returned as a PathImpl rather than an
		// HttpPath, so it carries no query parameters.
		return new PathImpl("/" + getUsername() + SLASH + getDevice() + SLASH + getMountPoint());
	}


	@Override
	public String getUsername() {
		return username;
	}


	@Override
	public boolean isRoot()	{
		// True when the parsed string had nothing after the mount point.
		return filePath == null;
	}

	@Override
	public Long getDeleted() {
		// A parsed path carries no counts, so these three getters return null.
		return null;
	}

	@Override
	public Long getPathCount() {
		return null;
	}

	@Override
	public Long getFileCount() {
		return null;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		return "HttpPath>"+path;
	}
    
	public String toDetailedString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("HttpPath");
		sb.append("{matcher=").append(matcher);
		sb.append(", isEmailAsUsername=").append(isEmailAsUsername);
		sb.append(", emailUsername='").append(emailUsername).append('\'');
		sb.append(", contextPath='").append(contextPath).append('\'');
		sb.append(", username='").append(username).append('\'');
		sb.append(", device='").append(device).append('\'');
		sb.append(", mountPoint='").append(mountPoint).append('\'');
		sb.append(", path='").append(path).append('\'');
		sb.append(", name='").append(name).append('\'');
		sb.append(", filePath='").append(filePath).append('\'');
		sb.append(", nameValuePairs=").append(nameValuePairs);
		sb.append('}');
		return sb.toString();
	}
}
