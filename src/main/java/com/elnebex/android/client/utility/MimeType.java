/*
 * Maps file extensions to MIME codes, each with a display name and a family derived from its code.
 * A static block fills a lowercase extension table from every supported constant once, at class
 * load, and fromExtentions reads that table; constants marked unsupported keep their extensions
 * but are left out of it. Several constants share one code, so a code does not identify a single
 * constant.
 */
package com.elnebex.android.client.utility;

import java.util.HashMap;

/**
* List of mime types
*
*/
public enum MimeType {

	// 6 types Content types (text, image, audio, video, application, multipart)

	// APPLICATIONS (VND, XML, JSON, etc)
	APPLICATION_DTD("application/xml-dtd", "Document Type Definition", "dtd"),
	APPLICATION_JAVASCRIPT("application/javascript", "JavaScript", "js"),
	APPLICATION_JSON("application/json", "JavaScript Object Notation"),
	/**
	 * Returned by getDefault; it has no extensions, so lookups never produce it, while exe, dll,
	 * bat and m4p map to their own constants that share this code.
	 */
	APPLICATION_OCTET_STREAM("application/octet-stream", "Arbitary byte stream"),
	APPLICATION_EXE("application/octet-stream", "Executable File","exe"),
	APPLICATION_DLL("application/octet-stream", "Dynamic Link Library","dll"),
	APPLICATION_BAT("application/octet-stream", "Batch File","bat"),
	APPLICATION_PDF("application/pdf", "Portable Document Format", "pdf"),
	/**
	 * Newer Office extensions such as docx, xlsx and pptx are grouped with the older types in
	 * these three constants.
	 */
	APPLICATION_MSWORD("application/msword", "Word Document", "doc", "dot", "docx"),
	APPLICATION_RTF("application/rtf", "Rich Text Document", "rtf"),
	APPLICATION_VND_MS_EXCEL("application/vnd.ms-excel", "Excel Document", "xla", "xlc", "xlm", "xls", "xlt", "xlw", "xlsx"),
	APPLICATION_VND_MS_POWERPOINT("application/vnd.ms-powerpoint", "PowerPoint Document", "pot", "potx", "pps", "ppsx", "ppt", "pptx"),
	APPLICATION_X_IWORK_NUMBERS("application/x-iwork-numbers-sffnumbers", "Apple Numbers", "numbers"),
	APPLICATION_X_IWORK_PAGES("application/x-iwork-pages-sffpages", "Apple Pages", "pages"),
	APPLICATION_X_IWORK_KEYNOTE("application/x-iwork-keynote-sffkey", "Apple Keynote", "key"),
	APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT("application/vnd.oasis.opendocument.text", "Open Office Text Document", "odt"),
	APPLICATION_VND_OASIS_OPENDOCUMENT_PRESENTATION_TEMPLATE("application/vnd.oasis.opendocument.presentation", "Open Office Presentation", "odp"),
	APPLICATION_VND_OASIS_OPENDOCUMENT_SPREADSHEET_TEMPLATE("application/vnd.oasis.opendocument.spreadsheet", "Open Office Spreadsheet", "ods"),
	APPLICATION_XHTML("application/xhtml+xml", "Extensible Hypertext Markup Language", "xhtml"),
	APPLICATION_ZIP("application/zip", "ZIP", "zip"),

	// AUDIO
	AUDIO_AC3("audio/ac3", "AC3 Audio)", "ac3"),
	AUDIO_M4P("application/octet-stream", "M4P Audio)", "m4p"),

	AUDIO_MPEG("audio/mpeg", "MPEG Audio (MP3)", "mp3", "mp2", "mpga"),
	AUDIO_REALAUDIO("audio/vnd.rn-realaudio", "RealAudio", "ram"),
	AUDIO_WMA("audio/x-ms-wma", "Windows Media Audio", "wma"),
	AUDIO_X_AIFF("audio/x-aiff", "AIFF Audio", "aif", "aifc", "aiff"),
	AUDIO_3GPP("audio/3gpp", "MPEG-4 Audio", "3ga"),
	/**
	 * This supported constant owns 'm4a' in the lookup; AUDIO_M4A below has the same code and
	 * extension but is unsupported.
	 */
	AUDIO_MP4_LATM("audio/mp4-latm", "M4A Audio","m4a"),

	// MULTIPART
	MULTIPART_ALTERNATIVE("multipart/alternative", "MIME E-mail"),
	MULTIPART_FORM_DATA("multipart/form-data", "MIME Webform"),
	MULTIPART_MIXED("multipart/mixed", "MIME E-mail"),
	MULTIPART_RELATED("multipart/related", "MIME E-mail"),

	// TEXT
	TEXT_CSS("text/css", "Cascading Style Sheet", "css"),
	TEXT_HTML("text/html", "Hypertext Markup Language", "htm", "html"),
	TEXT_JAVASCRIPT("text/javascript", "JavaScript"),
	TEXT_PLAIN("text/plain", "Textual data", "txt"),
	TEXT_XML("text/xml", "Extensible Markup Language", "xml"),

	// VIDEO
	VIDEO_MP4("video/mp4", "MP4 Video", "mp4"),
	VIDEO_MPEG("video/mpeg", "MPEG Video", "mpg", "mpeg"),
	VIDEO_QUICKTIME("video/quicktime", "Quicktime Video", "qt", "mov"),
	VIDEO_WMV("video/x-ms-wmv", "Windows Video", "wmv"),
	VIDEO_X_MSVIDEO("video/x-msvideo", "Windows Video", "avi"),
	VIDEO_3GPP("video/3gpp", "MPEG-4 Video", "3gp"),

	// IMAGES
	IMAGE_GIF("image/gif", "Graphics Interchange Format", "gif"),
	/**
	 * Every listed spelling maps here, so 'jfif' and 'jpe' also resolve to IMAGE_JPEG.
	 */
	IMAGE_JPEG("image/jpeg", "JPEG", "jpg", "jpeg", "jpe", "jif", "jfif", "jfi"),
	IMAGE_PNG("image/png", "Portable Network Graphics", "png"),
	IMAGE_TIFF("image/tiff", "Tagged Image File Format", "tiff", "tif"),
	IMAGE_X_NIKON_NEF("image/x-nikon-nef", "Nikon RAW", "nef"),
	IMAGE_VND_MICROSOFT_ICON("image/vnd.microsoft.icon", "Icon Image File Format", "ico"),
	IMAGE_X_CANON_CR2("image/x-canon-cr2", "Canon RAW", "cr2"),
	IMAGE_X_ADOBE_DNG("image/x-adobe-dng", "Adobe RAW", "dng"),
	IMAGE_X_RAW("image/x-raw", "Canon RAW", "crw"),
	IMAGE_X_SONY_RAW("image/x-sony-raw", "Sony RAW", "arw"),
	IMAGE_X_PEF("image/x-pef", "Pentax", "pef"),

	// Unsupported types, kept out of the extension lookup
	AUDIO_M4A("audio/mp4-latm","M4A Audio",false,"m4a"),
	/**
	 * Marked unsupported, so '3gp' resolves to VIDEO_3GPP instead.
	 */
	VIDEO_3GP("video/3gpp","MPEG-4 Video",false,"3gp")
	;

// ------------------------------
// Class members

	private static HashMap<String, MimeType> extensionLookUpTable = new HashMap<String, MimeType>();

	static{
		// Extensions are stored lowercase; if two supported constants shared one, the later
		// constant in declaration order would win, since put replaces the earlier entry. Constants
		// built without extensions get an empty varargs array and add nothing.
		for(MimeType type : values()){
			if(type.isSupported() && type.getExtenstions()!=null){
				for(String extension : type.getExtenstions()){
					extensionLookUpTable.put(extension.toLowerCase(), type);
				}
			}
		}
	}
// ------------------------------
// Instance members

	private String   code;
	private String   name;
	private MimeTypeFamily family;
	private String[] extenstions;
	private boolean supported;

// ------------------------------
// Initialization

	private MimeType(String code, String name, String... extenstions) {
		// The short form marks the constant supported.
		this(code, name, true, extenstions);
	}

	private MimeType(String code, String name, boolean supported, String... extenstions) {
		this.code        = code;
		this.name        = name;
		this.family 	= MimeTypeFamily.fromString(code);
		this.extenstions = extenstions;
		this.supported = supported;
	}

// ------------------------------
// Utility methods

	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	public MimeTypeFamily getFamily() {
		return family;
	}
	
	/**
	 * Returns the stored array itself, so callers must not modify it, as changes would be seen by
	 * every later reader of this constant.
	 */
	public String[] getExtenstions() {
		return extenstions;
	}

	public boolean isSupported(){
		return supported;
	}
	
	public static MimeType getDefault()	{
		return APPLICATION_OCTET_STREAM;
	}


	/**
	 * Expects the extension without a dot and ignores case: 'JPG' gives IMAGE_JPEG, '.jpg' gives
	 * null, and any unknown or unsupported extension also gives null. A null argument throws
	 * NullPointerException.
	 */
	public static MimeType fromExtentions(String extension){
		return extensionLookUpTable.get(extension.toLowerCase());
	}
}
