/*
 * Turns server XML responses into the app's list items and settings. parseInputStream builds a DOM
 * Document with the shared builder, and parseXmlData then picks a page reader by the root
 * element's name: home, device, mount point, search result, or, for any other root, folder. Each
 * page reader walks its elements and hands single nodes to helpers for devices, mount points,
 * folders and files, which build server paths by joining the page's path text with folder and item
 * names. Other public methods read single-purpose responses: file counts, login token pairs, link
 * sets and restore rows. Every timestamp goes through one shared SimpleDateFormat, which keeps
 * internal state, so one instance should not be used by several threads at once.
 */
package com.elnebex.android.client.communicate;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.FileState;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.data.MountPointInfo;
import com.elnebex.android.client.data.SharedFolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.data.WebSiteLinks;
import com.elnebex.android.client.exception.JottaXmlParseException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JottaXmlParser {
	/**
	 * Tag and attribute names compared against DOM node names; the comparisons are case-sensitive
	 * except for abspath in folder nodes and currentRevision in restore rows, which use
	 * equalsIgnoreCase.
	 */
	private static final String XML_MOUNTPOINT_NODE_NAME = "mountPoint",
			XML_FOLDER_PARENT_NODE_NAME = "folders",
			XML_FOLDER_NODE_NAME = "folder", 
			XML_ATTR_ELM_NAME = "name",
			XML_NODE_PUBLIC_URI_NAME = "publicURI",
			XML_MP_NAME_NODE_NAME = "name",
			XML_MP_DELETED_NODE_NAME = "deleted",
			XML_NODE_PATH_NAME = "path",
			XML_DEVICE_NODE_NAME = "device",
			XML_DEVICE_PAGE_MP_NODE_NAME = "mountPoint",
			XML_ABSPATH_NODE_NAME="abspath",
			XML_FILE_NODE_NAME ="file",
			XML_SHARED_FOLDER_UUID_ATR_NAME = "foldershareUUID",
			XML_SHARED_FOLDER_REAL_PATH_ATR_NAME = "realPath",
			XML_SHARED_FOLDER_CONTEXT_TYPE_ATR_NAME = "contextType",
			XML_SEARCHRESULT_NODE_NAME ="searchresult";
	public static final String XML_USER_NODE_NAME = "user";
	/**
	 * Created once in the constructor and reused by every parseInputStream call.
	 */
	private DocumentBuilder builder;
	/**
	 * Parses every deleted and modified timestamp read by the file and folder helpers.
	 */
	private SimpleDateFormat sdf8601UTC;
	/**
	 * Any Throwable raised while building the factory, builder or formatter is logged and
	 * swallowed, so construction itself never throws.
	 */
	public JottaXmlParser() {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities in server responses
			try {
				// Failures to switch these two features off are caught on their own, so a factory
				// that lacks them still produces a builder.
				builderFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				JottaLog.ex(e);
			}
			builder = builderFactory.newDocumentBuilder();
			sdf8601UTC = Configuration.getISO8601UTC();
		} catch (Throwable e) {
			JottaLog.ex(e);
		}
	}
	public Document parseInputStream(InputStream input) throws SAXException,
			IOException {
		// Throws SAXException when the stream is not well-formed XML; the Document is what every
		// other public method here takes as input.
		return builder.parse(input);
	}

	public List<UploadListItem> parseXmlData(Document doc)
			throws SAXException, IOException {
		// Passes listDeleted as false, so deleted folders and files are left out of mount point
		// and folder pages.
		return parseXmlData(doc, false);
	}

	public List<UploadListItem> parseXmlData(Document doc, boolean listDeleted)
			throws SAXException {
		// The root element's name decides the page type; for example a root named mountPoint goes
		// to getDataFromMountPointPage, and an unrecognised root such as folder falls to the
		// default folder reader.
		String rootNode = doc.getDocumentElement().getNodeName();
		List<UploadListItem> data = null;
		switch (rootNode) {
		case XML_USER_NODE_NAME:
			data = getDataFromHomePage(doc);
			break;

		case XML_DEVICE_NODE_NAME:
			data = getDataFromDevicePage(doc);
			break;

		case XML_MOUNTPOINT_NODE_NAME:
			data = getDataFromMountPointPage(doc, listDeleted);
			break;
			
		case XML_SEARCHRESULT_NODE_NAME:
			data = getDataFromSearchResultPage(doc);
			break;
		default:
			data = getDataFromFolderPage(doc, listDeleted);
			break;
		}
		return data;
	}

	/*
	 * ------------ Home page ------------
	 */
	private ArrayList<UploadListItem> getDataFromHomePage(Document doc) {
		// Reads three totals into SettingManager as a side effect before listing devices; each
		// element must exist with a text child, or item(0) yields null and the chained calls
		// throw, and non-numeric text throws NumberFormatException.
		ArrayList<UploadListItem> data = new ArrayList<UploadListItem>();
		NodeList nodes;

		// Capacity
		Node node = doc.getElementsByTagName("capacity").item(0);
		SettingManager.getInstance().setServerCapacity(
				Long.parseLong(node.getChildNodes().item(0).getNodeValue()));

		// max-mobile-devices
		node = doc.getElementsByTagName("max-mobile-devices").item(0);
		SettingManager.getInstance().setMaxDevices(
				Long.parseLong(node.getChildNodes().item(0).getNodeValue()));

		// usage
		node = doc.getElementsByTagName("usage").item(0);
		long usage = Long.parseLong(node.getChildNodes().item(0).getNodeValue());
		SettingManager.getInstance().setServerUsage(usage);

		// get devices
		nodes = doc.getElementsByTagName(XML_DEVICE_NODE_NAME);
		// Devices for which getInfoFromDeviceNode returns null are skipped rather than added.
		for (int i = 0; i < nodes.getLength(); i++) {
			DeviceInfo info = getInfoFromDeviceNode(nodes.item(i));
			if (info != null) {
				data.add(info);
			}
		}
		return data;
	}

	private ArrayList<UploadListItem> getDataFromDevicePage(Document doc) {
		ArrayList<UploadListItem> data = new ArrayList<UploadListItem>();
		NodeList nodes;

		/* Get the user name and device name and build a full path*/
		Node rNode = doc.getDocumentElement();
		// Only direct children of the root are checked, so name elements nested inside mountPoint
		// entries cannot overwrite the device name; if either child is missing its empty default
		// gives paths like "//phone/Photos".
		String deviceName = "", userName = "";
		nodes = rNode.getChildNodes();
		Node tmpNode;
		for (int i = 0; i < nodes.getLength(); i++) {
			tmpNode = nodes.item(i);
			if (tmpNode.getNodeName().equals(XML_MP_NAME_NODE_NAME)) {
				deviceName = tmpNode.getChildNodes().item(0).getNodeValue();
			}
			if (tmpNode.getNodeName().equals(XML_USER_NODE_NAME)) {
				userName = tmpNode.getChildNodes().item(0).getNodeValue();
			}
		}
		// Every mountPoint element in the document is read, in document order.
		nodes = doc.getElementsByTagName(XML_DEVICE_PAGE_MP_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node mpNode = nodes.item(i);
			MountPointInfo info = getInfoFromMountPointNode(mpNode,userName,deviceName);
			if (info != null) {
				data.add(info);
			}
		}
		return data;
	}

	/**
	 * Builds serverPath as "/" + user + "/" + device + "/" + title, so user "ann", device "phone"
	 * and mount point "Photos" give "/ann/phone/Photos". A deleted child discards the whole entry
	 * and returns null, whether it appears before or after the name.
	 */
	private MountPointInfo getInfoFromMountPointNode(Node mpNode,String userName, String deviceName) {
		MountPointInfo info = new MountPointInfo();
		NodeList nodes = mpNode.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equals(XML_MP_NAME_NODE_NAME)) {
				info.title = node.getChildNodes().item(0).getNodeValue();
				// fill in path
				info.serverPath = "/" + userName + "/" + deviceName
				+ "/" + info.title;
			}
			if (node.getNodeName().equals(XML_MP_DELETED_NODE_NAME)) {
				info = null;
				break;
			}
		}
		return info;
	}

	/*
	 * ------------ Search result and mount point pages ------------
	 */

	private ArrayList<UploadListItem> getDataFromSearchResultPage(Document doc) {
		// Search results keep only files in state COMPLETED with no deleted date; no current path
		// is passed, so serverPath is set only by what the file node itself carries.
		ArrayList<UploadListItem> data = new ArrayList<UploadListItem>();
		NodeList nodes = doc.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node fileNode = nodes.item(i);
			AbstractFileItemInfo info = getInfoFromFileNode(fileNode, null);
			if (info != null && FileState.COMPLETED.equals(info.state) && info.deleted ==null) {
				data.add(info);
			}
		}
		return data;
	}
	
	/**
	 * The first name element in document order gives the mount point name and the first path
	 * element gives the current path; both must exist with text, or the chained item(0) calls
	 * throw. Only folder elements whose parent is named folders become rows. Files then get
	 * currentPath + "/" + folderName as their base, so path "/ann/phone" and name "Photos" place
	 * files under "/ann/phone/Photos".
	 */
	private ArrayList<UploadListItem> getDataFromMountPointPage(Document doc,
			boolean listDeleted) {
		NodeList nodes, nodes1;
		String folderName = "", currentPath = "";
		// Get the folder name
		nodes = doc.getElementsByTagName(XML_MP_NAME_NODE_NAME);
		if (nodes != null) {
			nodes1 = nodes.item(0).getChildNodes();
			folderName = nodes1.item(0).getNodeValue();
		}
		// Get the current folder
		nodes = doc.getElementsByTagName(XML_NODE_PATH_NAME);
		if (nodes != null) {
			nodes1 = nodes.item(0).getChildNodes();
			currentPath = nodes1.item(0).getNodeValue();
		}
		ArrayList<UploadListItem> data = new ArrayList<UploadListItem>();
		// handle folders
		nodes = doc.getElementsByTagName(XML_FOLDER_NODE_NAME);

		if (nodes.getLength() != 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node folderNode = nodes.item(i);
				Node parentToFolder = folderNode.getParentNode();
				String parentToFolderName = parentToFolder.getNodeName();
				if (parentToFolderName.equals(XML_FOLDER_PARENT_NODE_NAME)) {
					FolderInfo info = getInfoFromFolderNode(currentPath,
							folderName, folderNode);
					if (info != null) {
						// A folder with a parsed deleted time is listed only when the caller asked
						// for deleted items.
						if (info.deletedTime == null || listDeleted) {
							data.add(info);
						}
					}

				}
			}
		}
		// Handle files

		data.addAll(getFileRows(doc, currentPath + "/" + folderName,
				listDeleted));
		return data;
	}

	/*
	 * ----------- Folder page -----------
	 */
	private ArrayList<UploadListItem> getDataFromFolderPage(Document doc,
			boolean listDeleted) {
		// On folder pages the first folder element in document order is taken as the page's own
		// folder, and its name attribute supplies folderName; the other folder elements are its
		// subfolders.
		NodeList nodes, nodes1;
		String folderName = "", currentPath = "";

		// Get the current folder
		nodes = doc.getElementsByTagName(XML_NODE_PATH_NAME);
		if (nodes != null) {
			nodes1 = nodes.item(0).getChildNodes();
			currentPath = nodes1.item(0).getNodeValue();
		}
		ArrayList<UploadListItem> data = new ArrayList<UploadListItem>();
		// handle folders
		nodes = doc.getElementsByTagName(XML_FOLDER_NODE_NAME);
		if (nodes.getLength() > 0) {
			Node folderNode = nodes.item(0);
			NamedNodeMap atr = folderNode.getAttributes();
			if (atr == null) {
				// Parsing stops with JottaXmlParseException when the page's own folder element has
				// no attribute map.
				throw new JottaXmlParseException("Could not parse name atr.");
			}
			for (int aa = 0; aa < atr.getLength(); aa++) {
				Node tn = atr.item(aa);
				if (tn.getNodeName().equals(XML_ATTR_ELM_NAME)) {
					folderName = tn.getNodeValue();
				}
			}
		}

		// At least two folder elements are needed for any subfolder, since a lone one is the
		// page's own folder; the parent-name check below also keeps the page's own folder out of
		// the rows.
		if (nodes.getLength() > 1) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node folderNode = nodes.item(i);
				Node parentToFolder = folderNode.getParentNode();
				String parentToFolderName = parentToFolder.getNodeName();
				if (parentToFolderName.equals(XML_FOLDER_PARENT_NODE_NAME)) {
					FolderInfo info = getInfoFromFolderNode(currentPath,
							folderName, folderNode);
					if (info != null) {
						if (info.deletedTime == null || listDeleted) {
							data.add(info);
						}
					}

				}
			}
		}
		// Handle files
		data.addAll(getFileRows(doc, currentPath + "/" + folderName,
				listDeleted));
		return data;
	}

	/*
	 * ------- Get all completed file rows regardless of path
	 */

	public ArrayList<AbstractFileItemInfo> getAllCompletedFileRows(Document doc) {
		// Unlike the search page reader, this keeps deleted files as long as their state is
		// COMPLETED.
		ArrayList<AbstractFileItemInfo> data = new ArrayList<AbstractFileItemInfo>();
		NodeList nodes = doc.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node fileNode = nodes.item(i);
			AbstractFileItemInfo info = getInfoFromFileNode(fileNode, null);
			if (info != null && FileState.COMPLETED.equals(info.state)) {
				data.add(info);
			}
		}
		return data;
	}

	/**
	 * Keeps only files whose revision state is COMPLETED; a file with no state element keeps state
	 * null and is dropped. Deleted files, those with a non-null deleted date, are kept only when
	 * listDeleted is true.
	 */
	private ArrayList<AbstractFileItemInfo> getFileRows(Document doc,
			String currentPath, boolean listDeleted) {
		ArrayList<AbstractFileItemInfo> data = new ArrayList<AbstractFileItemInfo>();
		NodeList nodes = doc.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node fileNode = nodes.item(i);
			AbstractFileItemInfo info = getInfoFromFileNode(fileNode,
					currentPath);
			if (info != null) {
				if (info.state != null && info.state.equals(FileState.COMPLETED)) {
					if (listDeleted) {
						data.add(info);
					} else {
						if (info.deleted == null) {
							data.add(info);
						}
					}
				} 
			}
		}
		return data;
	}

	/**
	 * Fills a FileItemInfo from the name and deleted attributes and from child elements. Any of
	 * the four revision element names supplies size, number, state, modified, mime and md5, and a
	 * later revision element overwrites values from an earlier one. When the caller passes a path
	 * and the node has no path child, localPath and serverPath are built from that caller path
	 * instead.
	 */
	private AbstractFileItemInfo getInfoFromFileNode(Node fileNode,
			String currentPathEncoded) {
		FileItemInfo info = new FileItemInfo();
		String fileName = "";
		// Get the file item attributes
		NamedNodeMap atr = fileNode.getAttributes();
		for (int aa = 0; aa < atr.getLength(); aa++) {
			Attr tn = (Attr) atr.item(aa);
			if (tn.getName().equals(XML_ATTR_ELM_NAME)) {
				fileName = tn.getValue();
				info.title = fileName;
			}
			if (tn.getName().equals("deleted")) {
				String xmlDeleteTimeValue = tn.getValue();
				try {
					// An unparseable deleted value is logged and leaves deleted null, so the file
					// is then treated as not deleted by every filter in this class.
					info.deleted = sdf8601UTC.parse(xmlDeleteTimeValue);
				} catch (ParseException e) {
					JottaLog.ex(e);
				}
			}
		}
		// Get the file info
		NodeList fileInfo = fileNode.getChildNodes();
		Node tn;
		// The "noPath" marker records that no path child was seen; the fallback at the end of the
		// method checks for it.
		String path = "noPath";
		for (int i = 0; i < fileInfo.getLength(); i++) {
			tn = fileInfo.item(i);
			String nodeName = tn.getNodeName();

			if ((nodeName.equals("currentRevision")
					|| nodeName.equals("latestRevision")
					|| nodeName.equals("seeOtherRevision") || nodeName.equals("foundRevision"))) {
				NodeList revisionInfos = tn.getChildNodes();
				for (int j = 0; j < revisionInfos.getLength(); j++) {
					Node tnC = revisionInfos.item(j);
					if (tnC.getNodeName().equals("size")) {
						info.fileSize = Long.parseLong(tnC.getChildNodes()
								.item(0).getNodeValue());
					} else if (tnC.getNodeName().equals(
							"number")) {
						info.currentRevionsNumber = Integer.parseInt(tnC
								.getChildNodes().item(0).getNodeValue());
					} else if (tnC.getNodeName().equals(
							"state")) {
						String fn = tnC.getChildNodes().item(0).getNodeValue();
						// valueOf throws IllegalArgumentException when the text is not exactly the
						// name of a FileState constant.
						info.state = FileState.valueOf(fn);
					} else if (tnC.getNodeName().equals("modified")) {
						String ds = tnC.getChildNodes().item(0).getNodeValue();
						try {
							// Stored as epoch milliseconds; a bad date is logged and leaves
							// modifiedDate at its previous value.
							info.modifiedDate = sdf8601UTC.parse(ds).getTime();
						} catch (ParseException e) {
							JottaLog.ex(e);
						}
					} else if (tnC.getNodeName().equals("mime")) {
						info.mimeType = tnC.getChildNodes().item(0).getNodeValue();
					} else if (tnC.getNodeName().equals("md5")) {
						info.md5 = tnC.getChildNodes().item(0).getNodeValue();
					} else if (tnC.getNodeName().equals("size")) {
						info.fileSize = Long.parseLong(tnC.getChildNodes()
								.item(0).getNodeValue());
					}
				}
			}
			if (nodeName.equals(XML_NODE_PATH_NAME)) {
				path = tn.getChildNodes().item(0).getNodeValue();
				// Drops the first character and adds a trailing slash: "/ann/phone/Photos" with
				// file "a.jpg" becomes "ann/phone/Photos/" and then "ann/phone/Photos/a.jpg" after
				// the fixed base.
				path = path.substring(1, path.length()) + "/";
				info.localPath = "https://jfs.elnebex.com/jfs/" + path
						+ fileName;
			}
			if (nodeName.equals(XML_NODE_PUBLIC_URI_NAME)) {
				info.publicKey = tn.getChildNodes().item(0).getNodeValue();
			}
			if (nodeName.equals(XML_ABSPATH_NODE_NAME)) {
				// The abspath text already starts with a slash, so it is joined to the base with
				// no separator and then followed by "/" and the file name.
				info.absPath = "https://jfs.elnebex.com/jfs"
						+ tn.getChildNodes().item(0).getNodeValue() + "/"
						+ fileName;
			}
		}
		// The file type is derived from the name alone, and syncType is copied from that type, so
		// both depend on the name attribute being read first.
		info.type = Utility.filterFile(fileName);
		info.syncType = info.type.syncType;
		// With caller path "/ann/phone/Photos" and file "a.jpg", serverPath becomes
		// "/ann/phone/Photos/a.jpg" and localPath gets the same suffix after the base.
		if (currentPathEncoded != null) {
			if (path.equals("noPath")) {
				info.localPath = "https://jfs.elnebex.com/jfs"
						+ currentPathEncoded + "/" + fileName;
				info.serverPath = currentPathEncoded + "/" + fileName;
			}
		}
		return info;
	}

	// -------------- CLPage restore data fetching ----------------------------
	public ArrayList<AbstractFileItemInfo> getFileRestoreRows(Document doc) {
		// Restore rows use the stricter reader below, and files it rejects arrive as null and are
		// skipped.
		ArrayList<AbstractFileItemInfo> data = new ArrayList<AbstractFileItemInfo>();
		NodeList nodes = doc.getElementsByTagName(XML_FILE_NODE_NAME);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node fileNode = nodes.item(i);

			AbstractFileItemInfo info = getInfoFromFileNodeCL(fileNode);
			if (info != null) {
				data.add(info);
			}
		}
		return data;
	}

	/**
	 * Returns null as soon as a deleted attribute is seen, and also when no currentRevision child
	 * is present, matched ignoring case. Only currentRevision is read, not the other revision
	 * names, and no serverPath is set. Type and syncType are filled only for accepted files.
	 */
	private AbstractFileItemInfo getInfoFromFileNodeCL(Node fileNode) {
		FileItemInfo info = new FileItemInfo();
		String fileName = "";
		// Get the file item attributes
		NamedNodeMap atr = fileNode.getAttributes();
		for (int aa = 0; aa < atr.getLength(); aa++) {
			Attr tn = (Attr) atr.item(aa);
			if (tn.getName().equals(XML_ATTR_ELM_NAME)) {
				fileName = tn.getValue();
				info.title = fileName;
			}
			if (tn.getName().equals("deleted")) {
				return null;
			}
		}
		// Get the file info
		NodeList fileInfo = fileNode.getChildNodes();
		Node tn;
		boolean found = false;
		for (int i = 0; i < fileInfo.getLength(); i++) {
			tn = fileInfo.item(i);
			String nodeName = tn.getNodeName();
			if (nodeName.equalsIgnoreCase("currentRevision")) {
				found = true;
				NodeList revisionInfos = tn.getChildNodes();
				for (int j = 0; j < revisionInfos.getLength(); j++) {
					Node tnC = revisionInfos.item(j);
					if (tnC.getNodeName().equals("size")) {
						info.fileSize = Long.parseLong(tnC.getChildNodes()
								.item(0).getNodeValue());
					} else if (tnC.getNodeName().equals(
							"number")) {
						info.currentRevionsNumber = Integer.parseInt(tnC
								.getChildNodes().item(0).getNodeValue());
					} else if (tnC.getNodeName().equals(
							"state")) {
						String fn = tnC.getChildNodes().item(0).getNodeValue();
						info.state = FileState.valueOf(fn);
					} else if (tnC.getNodeName().equals("modified")) {
						String ds = tnC.getChildNodes().item(0).getNodeValue();
						try {
							info.modifiedDate = sdf8601UTC.parse(ds).getTime();
						} catch (ParseException e) {
							JottaLog.ex(e);
						}
					} else if (tnC.getNodeName().equals("mime")) {
						info.mimeType = tnC.getChildNodes().item(0).getNodeValue();
					} else if (tnC.getNodeName().equals("md5")) {
						info.md5 = tnC.getChildNodes().item(0).getNodeValue();
					} else if (tnC.getNodeName().equals("size")) {
						info.fileSize = Long.parseLong(tnC.getChildNodes()
								.item(0).getNodeValue());
					}
				}
			} else if (nodeName.equals(XML_NODE_PATH_NAME)) {
				String path = tn.getChildNodes().item(0).getNodeValue();
				// Same transform as in getInfoFromFileNode: leading character removed, slash and
				// file name appended.
				path = path.substring(1, path.length()) + "/";
				info.localPath = "https://jfs.elnebex.com/jfs/" + path
						+ fileName;
			}
		}
		if (found) {
			info.type = Utility.filterFile(fileName);
			info.syncType = info.type.syncType;
		} else {
			info = null;
		}
		return info;
	}

	/**
	 * A folder counts as shared only when both the foldershareUUID and contextType attributes are
	 * present; it then becomes a SharedFolderInfo whose serverPath is realPath when given.
	 * Otherwise serverPath is currentPath/folderName/title, so "/ann/phone", "Photos" and "Trips"
	 * give "/ann/phone/Photos/Trips". Title and deletedTime are set directly only on plain
	 * folders.
	 */
	private FolderInfo getInfoFromFolderNode(String currentPath,
			String folderName, Node folderNode) {
		String contextType = null;
		String foldershareUUID = null;
		String title = null;
		String sharedFolderRealPath = null;
		Date deletedTime = null;
		FolderInfo info = new FolderInfo();
		NamedNodeMap atr = folderNode.getAttributes();
		for (int aa = 0; aa < atr.getLength(); aa++) {
			Attr tn = (Attr) atr.item(aa);
			if (XML_ATTR_ELM_NAME.equals(tn.getName())) {
				title = tn.getValue();
			} else if (XML_SHARED_FOLDER_CONTEXT_TYPE_ATR_NAME.equals(tn
					.getName())) {
				contextType = tn.getValue();
			} else if (XML_SHARED_FOLDER_UUID_ATR_NAME.equals(tn.getName())) {
				foldershareUUID = tn.getValue();
			} else if (XML_SHARED_FOLDER_REAL_PATH_ATR_NAME.equals(tn
					.getName())) {
				sharedFolderRealPath = tn.getValue();
			} else if ("deleted".equals(tn.getName())) {
				String xmlDeleteTimeValue = tn.getValue();
				try {
					// An unparseable deleted value is logged and leaves deletedTime null, so the
					// folder is listed as not deleted.
					deletedTime = sdf8601UTC.parse(xmlDeleteTimeValue);
				} catch (ParseException e) {
					JottaLog.ex(e);
				}
			}

		}
		NodeList nl = folderNode.getChildNodes();
		Node tn;
		for (int i = 0; i < nl.getLength(); i++) {
			tn = nl.item(i);
			String nodeName = tn.getNodeName();
			// absPath is filled on the FolderInfo created above, so it is lost when the folder
			// turns out to be shared and is replaced by a new SharedFolderInfo.
			if (XML_ABSPATH_NODE_NAME.equalsIgnoreCase(nodeName)) {
				info.absPath = "https://jfs.elnebex.com/jfs"
						+ tn.getChildNodes().item(0).getNodeValue() + "/"
						+ title;
			}
		}
		if (foldershareUUID != null && contextType != null) {
			SharedFolderInfo sharedInfo = new SharedFolderInfo(title,
					foldershareUUID,
					SharedFolderInfo.ContextType.valueOf(contextType
							.toUpperCase()));
			info = sharedInfo;
			if (sharedFolderRealPath != null) {
				sharedInfo.sharedFolderRealPath = sharedFolderRealPath;
				sharedInfo.serverPath = sharedFolderRealPath;
			} else {
				sharedInfo.serverPath = currentPath + "/" + folderName + "/"
						+ title;
			}
		} else {
			info.title = title;
			info.deletedTime = deletedTime;
			info.serverPath = currentPath + "/" + folderName + "/" + title;
		}
		return info;
	}

	// Home page
	public DeviceInfo getInfoFromDeviceNode(Node deviceNode) {
		DeviceInfo info = new DeviceInfo();
		NodeList nodes = deviceNode.getChildNodes();
		String deviceName = "";
		String deviceType = "";
		String deviceSid = "";
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equals("name")) {
				deviceName = node.getChildNodes().item(0).getNodeValue();
			} else if (node.getNodeName().equals("type")) {
				deviceType = node.getChildNodes().item(0).getNodeValue();
			} else if (node.getNodeName().equals("sid")) {
				deviceSid = node.getChildNodes().item(0).getNodeValue();
			}
		}
		if (deviceName.equals("Jotta") && deviceType.equals("JOTTA")) {
			info = null;
		} else {
			info.title = deviceName;
			info.setTypeOfDevice(deviceType);
			info.sid = deviceSid;
		}
		return info;
	}

	/**
	 * Reads the first fileCount, totalSizeNonDeleted and lastChanged elements as plain long
	 * numbers; lastChanged is not run through the ISO date formatter. Each element must exist with
	 * numeric text, or the calls throw.
	 */
	public MountPointCountResult getFileCount(Document doc) {
		long count = 0, totalSizeNonDeleted = 0l, lastModifiedLong = -1l;

		// fileCount
		Node node = doc.getElementsByTagName("fileCount").item(0);
		count = Long.parseLong(node.getChildNodes().item(0).getNodeValue());

		// totalSizeNonDeleted
		node = doc.getElementsByTagName("totalSizeNonDeleted").item(0);
		totalSizeNonDeleted = Long.parseLong(node.getChildNodes().item(0)
				.getNodeValue());
		// lastChanged
		node = doc.getElementsByTagName("lastChanged").item(0);
		lastModifiedLong = Long.parseLong(node.getChildNodes().item(0)
				.getNodeValue());
		MountPointCountResult result = new MountPointCountResult(count,
				totalSizeNonDeleted, lastModifiedLong);

		return result;
	}

	/**
	 * Returns a two-element array holding the username at index 0 and the auth token at index 1;
	 * both elements must be present.
	 */
	public String[] parseTokenResponseXml(Document document) {
		String[] result = new String[2];

		Node node = document.getElementsByTagName("username").item(0);
		String username = node.getChildNodes().item(0).getNodeValue();

		node = document.getElementsByTagName("authToken").item(0);
		String token = node.getChildNodes().item(0).getNodeValue();

		result[0] = username;
		result[1] = token;

		return result;
	}

	/**
	 * Each link goes through getTextElmString, so a missing element leaves that field as an empty
	 * string instead of failing the whole response.
	 */
	public WebSiteLinks parseWebSiteLinksResponseXml(Document document) {
		WebSiteLinks links = new WebSiteLinks();

		links.facebookLink = getTextElmString(document, "facebookLink");
		links.faqLink = getTextElmString(document, "faqLink");
		links.supportLink = getTextElmString(document, "supportLink");
		links.homePageLink = getTextElmString(document, "homePageLink");
		links.upgradeLink = getTextElmString(document, "upgradeLink");
		links.downloadWinLink = getTextElmString(document, "downloadWinLink");
		links.downloadMacLink = getTextElmString(document, "downloadMacLink");
		links.forumLink = getTextElmString(document, "forumLink");

		return links;
	}

	/**
	 * Any exception, including one from an element with no text child, is swallowed, and the
	 * method returns "".
	 */
	private String getTextElmString(Document doc, String tag) {
		Node node;
		String val = "";

		try {
			node = doc.getElementsByTagName(tag).item(0);
			val = node.getChildNodes().item(0).getNodeValue();
		} catch (Exception e) {
			// a missing element leaves the empty string
		}
		return val;
	}
}
