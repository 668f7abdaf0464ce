/*
 * Stand-in for the cloud store's servers (see CloudServer): the file system under /jfs. Pages are
 * /user, /user/device, /user/device/mount point[/folders...][/file], answered in the XML the app
 * parses; the built-in device "Jotta" also has the virtual Latest and Trash.
 */
package cloudserver;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class Jfs {

    static Http.Response handle(CloudServer s, Http.Request r, String path) throws IOException {
        String user = s.tokenUser(r);
        if (user == null) {
            return Http.Response.status(401);
        }
        String[] seg = path.split("/");
        if (seg.length < 2 || !seg[1].equals(user)) {
            return Http.Response.status(403);
        }
        if (r.method.equals("POST")) {
            return post(s, r, path, seg);
        }
        String mode = r.query.get("mode");
        if (seg.length == 2) {
            return r.query.containsKey("search") ? search(s, user, r.query.get("search")) : userPage(s, user);
        }
        CloudServer.Device device = s.state.devices.getOrDefault(user, java.util.Collections.emptyMap()).get(seg[2]);
        if (device == null) {
            return Http.Response.status(404);
        }
        if (seg.length == 3) {
            return devicePage(s, user, device);
        }
        if (seg[2].equals("Jotta") && seg.length == 4 && seg[3].equals("Latest")) {
            return latest(s, user, r);
        }
        if (seg[2].equals("Jotta") && seg.length == 4 && seg[3].equals("Trash")) {
            return trash(s, user);
        }
        if ("count".equals(mode)) {
            return count(s, path);
        }
        if ("androidRestoreList".equals(mode)) {
            return restoreList(s, path);
        }
        CloudServer.Entry e = s.state.entries.get(path);
        if (r.query.containsKey("jwchecksum")) {
            return uploadCheck(s, user, path, e, r.query.get("jwchecksum"));
        }
        if (e == null) {
            return Http.Response.status(404);
        }
        if (!e.folder) {
            if ("bin".equals(mode) || "thumb".equals(mode)) {
                return new Http.Response(200, e.mime, Files.readAllBytes(s.blob(e.md5).toPath()));
            }
            if ("enableShare".equals(mode)) {
                if (e.publicURI == null) {
                    e.publicURI = s.newSecret().substring(0, 10);
                    s.save();
                }
            }
            return Http.Response.xml(fileXml(path, e, true, false));
        }
        if (e.deleted != null) {
            return Http.Response.status(404);
        }
        return Http.Response.xml(folderPage(s, path, seg.length == 4 ? "mountPoint" : "folder"));
    }

    /**
     * Is this content at path already? 200 with the file when it is (marked deleted when in the
     * trash), 303 with the file that has it elsewhere, 404 when the user has it nowhere.
     */
    private static Http.Response uploadCheck(CloudServer s, String user, String path, CloudServer.Entry e, String md5) {
        if (e != null && !e.folder && md5.equals(e.md5)) {
            return Http.Response.xml(fileXml(path, e, true, false));
        }
        for (String p : files(s, user)) {
            if (md5.equals(s.state.entries.get(p).md5)) {
                return new Http.Response(303, "application/xml; charset=utf-8",
                        fileXml(p, s.state.entries.get(p), true, false).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return Http.Response.status(404);
    }

    /**
     * The raw multipart upload: the file part becomes the file's new revision. 400 when the mount
     * point is missing, 423 when the account is locked, 507 when it is full.
     */
    static Http.Response upload(CloudServer s, Http.Request r, String path) throws IOException {
        String user = s.tokenUser(r);
        String[] seg = path.split("/");
        if (user == null || !seg[1].equals(user)) {
            return Http.Response.status(401);
        }
        CloudServer.Account a = s.account(user);
        if (a.locked) {
            return Http.Response.status(423);
        }
        if (seg.length < 5 || s.state.entries.get("/" + seg[1] + "/" + seg[2] + "/" + seg[3]) == null) {
            return Http.Response.status(400);
        }
        String boundary = r.header("Content-Type").replaceFirst(".*boundary=", "");
        String body = new String(r.body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int fileHead = body.indexOf("name=\"file\"");
        int start = body.indexOf("\r\n\r\n", fileHead) + 4;
        int end = body.lastIndexOf("\r\n--" + boundary + "--");
        if (fileHead < 0 || end < start) {
            return Http.Response.status(400);
        }
        byte[] data = java.util.Arrays.copyOfRange(r.body, start, end);
        if (a.capacity >= 0 && usage(s, user) + data.length > a.capacity) {
            return Http.Response.status(507);
        }
        long modified = System.currentTimeMillis();
        try {
            modified = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.ENGLISH).parse(r.header("JModified")).getTime();
        } catch (Exception ignored) {
            // the upload time stands
        }
        CloudServer.Entry e = s.putFile(path, data, modified);
        if (!e.md5.equals(r.header("JMd5")) || data.length != Long.parseLong(r.header("JSize"))) {
            e.state = "INCOMPLETE";
            s.save();
        }
        return Http.Response.status(201).header("JUploadedStatus", e.state).header("JUploadedSize", Long.toString(data.length));
    }

    static Http.Response post(CloudServer s, Http.Request r, String path, String[] seg) throws IOException {
        Map<String, String> form = r.form();
        if (seg.length == 3) {
            String cid = Keys.decrypt(form.get("cid"));
            if (cid == null) {
                return Http.Response.status(400);
            }
            CloudServer.Device d = s.ensureDevice(seg[1], seg[2], form.getOrDefault("type", "android").toUpperCase());
            d.cid = cid;
            if (d.type.equals("ANDROID")) {
                s.folder(path + "/Camera uploads");
            }
            s.save();
            return Http.Response.xml(deviceXml(d));
        }
        if (r.query.containsKey("cpr")) {
            CloudServer.Entry from = s.state.entries.get(r.query.get("cpr"));
            if (from == null || from.folder) {
                return Http.Response.status(404);
            }
            byte[] data = Files.readAllBytes(s.blob(from.md5).toPath());
            s.putFile(path, data, from.modified);
            return Http.Response.status(201);
        }
        boolean dir = r.query.containsKey("dlDir") || r.query.containsKey("rmDir") || r.query.containsKey("rsDir");
        CloudServer.Entry e = s.state.entries.get(path);
        if (r.query.isEmpty() && seg.length == 4) {
            s.folder(path);
            s.save();
            return Http.Response.status(201);
        }
        if (e == null || e.folder != dir) {
            return Http.Response.status(404);
        }
        List<String> affected = new ArrayList<>();
        affected.add(path);
        if (dir) {
            affected.addAll(s.state.entries.subMap(path + "/", path + "/" + Character.MAX_VALUE).keySet());
        }
        long now = System.currentTimeMillis();
        for (String p : affected) {
            if (r.query.containsKey("dl") || r.query.containsKey("dlDir")) {
                s.state.entries.get(p).deleted = now;
            } else if (r.query.containsKey("rs") || r.query.containsKey("rsDir")) {
                s.state.entries.get(p).deleted = null;
            } else if (r.query.containsKey("rm") || r.query.containsKey("rmDir")) {
                s.state.entries.remove(p);
            } else {
                return Http.Response.status(400);
            }
        }
        s.save();
        return Http.Response.status(200);
    }

    static long usage(CloudServer s, String user) {
        long usage = 0;
        for (Map.Entry<String, CloudServer.Entry> e : s.state.entries.subMap("/" + user + "/", "/" + user + "/" + Character.MAX_VALUE).entrySet()) {
            if (!e.getValue().folder && e.getValue().deleted == null) {
                usage += e.getValue().size;
            }
        }
        return usage;
    }

    private static Http.Response userPage(CloudServer s, String user) {
        CloudServer.Account a = s.account(user);
        StringBuilder xml = new StringBuilder("<user><username>").append(CloudServer.esc(user)).append("</username>")
                .append("<capacity>").append(a.capacity).append("</capacity>")
                .append("<max-mobile-devices>").append(a.maxDevices).append("</max-mobile-devices>")
                .append("<usage>").append(usage(s, user)).append("</usage><devices>");
        for (CloudServer.Device d : s.state.devices.get(user).values()) {
            xml.append(deviceXml(d));
        }
        return Http.Response.xml(xml.append("</devices></user>").toString());
    }

    static String deviceXml(CloudServer.Device d) {
        return "<device><name>" + CloudServer.esc(d.name) + "</name><type>" + d.type + "</type><sid>" + d.sid + "</sid></device>";
    }

    private static Http.Response devicePage(CloudServer s, String user, CloudServer.Device d) {
        StringBuilder xml = new StringBuilder("<device><name>").append(CloudServer.esc(d.name)).append("</name><user>")
                .append(CloudServer.esc(user)).append("</user><mountPoints>");
        List<String> names = new ArrayList<>();
        for (String p : s.children("/" + user + "/" + d.name)) {
            if (s.state.entries.get(p).deleted == null) {
                names.add(p.substring(p.lastIndexOf('/') + 1));
            }
        }
        if (d.type.equals("JOTTA")) {
            names.add("Trash");
            names.add("Latest");
        }
        for (String name : names) {
            xml.append("<mountPoint><name>").append(CloudServer.esc(name)).append("</name></mountPoint>");
        }
        return Http.Response.xml(xml.append("</mountPoints></device>").toString());
    }

    private static String folderPage(CloudServer s, String path, String root) {
        String parent = path.substring(0, path.lastIndexOf('/'));
        String name = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder xml = new StringBuilder("<").append(root);
        xml.append(root.equals("folder") ? " name=\"" + CloudServer.esc(name) + "\">" : "><name>" + CloudServer.esc(name) + "</name>");
        xml.append("<path>").append(CloudServer.esc(parent)).append("</path><folders>");
        StringBuilder files = new StringBuilder("<files>");
        for (String child : s.children(path)) {
            CloudServer.Entry c = s.state.entries.get(child);
            if (c.deleted != null) {
                continue;
            }
            if (c.folder) {
                xml.append("<folder name=\"").append(CloudServer.esc(child.substring(child.lastIndexOf('/') + 1))).append("\"/>");
            } else {
                files.append(fileXml(child, c, false, false));
            }
        }
        return xml.append("</folders>").append(files).append("</files></").append(root).append('>').toString();
    }

    /** A file element; with path, the file's folder as &lt;path&gt;; with abspath, as &lt;abspath&gt;. */
    static String fileXml(String path, CloudServer.Entry e, boolean withPath, boolean withAbspath) {
        String parent = CloudServer.esc(path.substring(0, path.lastIndexOf('/')));
        StringBuilder xml = new StringBuilder("<file name=\"").append(CloudServer.esc(path.substring(path.lastIndexOf('/') + 1))).append('"');
        if (e.deleted != null) {
            xml.append(" deleted=\"").append(CloudServer.date(e.deleted)).append('"');
        }
        xml.append('>');
        if (withPath) {
            xml.append("<path>").append(parent).append("</path>");
        }
        if (withAbspath) {
            xml.append("<abspath>").append(parent).append("</abspath>");
        }
        if (e.publicURI != null) {
            xml.append("<publicURI>").append(e.publicURI).append("</publicURI>");
        }
        return xml.append("<currentRevision><number>").append(e.revision).append("</number><state>").append(e.state)
                .append("</state><created>").append(CloudServer.date(e.created)).append("</created><modified>")
                .append(CloudServer.date(e.modified)).append("</modified><mime>").append(e.mime).append("</mime><md5>")
                .append(e.md5).append("</md5><size>").append(e.size).append("</size></currentRevision></file>").toString();
    }

    private static List<String> files(CloudServer s, String user) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, CloudServer.Entry> e : s.state.entries.subMap("/" + user + "/", "/" + user + "/" + Character.MAX_VALUE).entrySet()) {
            if (!e.getValue().folder && e.getValue().deleted == null) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private static Http.Response latest(CloudServer s, String user, Http.Request r) {
        List<String> paths = files(s, user);
        paths.sort(Comparator.comparingLong((String p) -> s.state.entries.get(p).updated).reversed());
        int max = Integer.parseInt(r.query.getOrDefault("max", "25"));
        StringBuilder xml = new StringBuilder("<folder name=\"Latest\"><path>/").append(CloudServer.esc(user)).append("/Jotta</path><files>");
        for (String p : paths.subList(0, Math.min(max, paths.size()))) {
            xml.append(fileXml(p, s.state.entries.get(p), true, false));
        }
        return Http.Response.xml(xml.append("</files></folder>").toString());
    }

    private static Http.Response search(CloudServer s, String user, String query) {
        StringBuilder xml = new StringBuilder("<searchresult><files>");
        for (String p : files(s, user)) {
            if (p.substring(p.lastIndexOf('/') + 1).toLowerCase().contains(query.toLowerCase())) {
                xml.append(fileXml(p, s.state.entries.get(p), true, false));
            }
        }
        return Http.Response.xml(xml.append("</files></searchresult>").toString());
    }

    private static Http.Response trash(CloudServer s, String user) {
        StringBuilder folders = new StringBuilder("<folder name=\"Trash\"><path>/").append(CloudServer.esc(user)).append("/Jotta</path><folders>");
        StringBuilder files = new StringBuilder("<files>");
        for (Map.Entry<String, CloudServer.Entry> e : s.state.entries.subMap("/" + user + "/", "/" + user + "/" + Character.MAX_VALUE).entrySet()) {
            String p = e.getKey();
            String parent = p.substring(0, p.lastIndexOf('/'));
            CloudServer.Entry parentEntry = s.state.entries.get(parent);
            if (e.getValue().deleted == null || (parentEntry != null && parentEntry.deleted != null)) {
                continue;
            }
            if (e.getValue().folder) {
                folders.append("<folder name=\"").append(CloudServer.esc(p.substring(p.lastIndexOf('/') + 1))).append("\" deleted=\"")
                        .append(CloudServer.date(e.getValue().deleted)).append("\"><abspath>").append(CloudServer.esc(parent)).append("</abspath></folder>");
            } else {
                files.append(fileXml(p, e.getValue(), false, true));
            }
        }
        return Http.Response.xml(folders.append("</folders>").append(files).append("</files></folder>").toString());
    }

    private static Http.Response count(CloudServer s, String path) {
        if (s.state.entries.get(path) == null) {
            return Http.Response.status(404);
        }
        long count = 0, size = 0, last = 0;
        for (Map.Entry<String, CloudServer.Entry> e : s.state.entries.subMap(path + "/", path + "/" + Character.MAX_VALUE).entrySet()) {
            if (!e.getValue().folder && e.getValue().deleted == null) {
                count++;
                size += e.getValue().size;
                last = Math.max(last, e.getValue().updated);
            }
        }
        return Http.Response.xml("<count><fileCount>" + count + "</fileCount><totalSizeNonDeleted>" + size
                + "</totalSizeNonDeleted><lastChanged>" + last + "</lastChanged></count>");
    }

    private static Http.Response restoreList(CloudServer s, String path) {
        StringBuilder rows = new StringBuilder();
        long count = 0, size = 0;
        for (Map.Entry<String, CloudServer.Entry> e : s.state.entries.subMap(path + "/", path + "/" + Character.MAX_VALUE).entrySet()) {
            CloudServer.Entry f = e.getValue();
            if (!f.folder && f.deleted == null) {
                count++;
                size += f.size;
                rows.append("<file name=\"").append(CloudServer.esc(e.getKey())).append("\" size=\"").append(f.size)
                        .append("\" md5=\"").append(f.md5).append("\" mime=\"").append(f.mime).append("\"/>");
            }
        }
        return Http.Response.xml("<files totalFiles=\"" + count + "\" totalSizeInBytes=\"" + size + "\">" + rows + "</files>");
    }
}
