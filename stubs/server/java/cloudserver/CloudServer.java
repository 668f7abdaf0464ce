/*
 * Stand-in for the cloud store's servers, which can't be had here: one HTTPS server on
 * 127.0.0.1:443 that answers for every host the app names (the JVM's hosts file points them at
 * it, its certificate lists them all). It keeps accounts, clients, tokens, devices, files with
 * their revisions, trash, share codes and links in a data folder, and does the work the app asks
 * for. Sign-in is plain: passwords are kept as given, and the SMS and one-time codes a real
 * service would send are written to its log instead.
 *
 * By hand: mvn -B test-compile exec:java -Dexec.mainClass=cloudserver.CloudServer
 *   -Dexec.classpathScope=test -Dexec.args="DATA_DIR [user:password:email ...] [--sync user DIR]"
 */
package cloudserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    static final String[] JOTTA_MOUNT_POINTS = {"Sync", "Archive", "SharedFolders", "Trash", "Latest"};
    static final long TOKEN_SECONDS = 3600;

    public static class Account {
        public String username, email, name, password, phone;
        public boolean twoStep, locked;
        public long capacity = -1;
        public long maxDevices = 3;
        public Map<String, String> links = new LinkedHashMap<>();
    }

    public static class Device {
        public String name, type, sid;
        /** The install id the app sent, decrypted with the key's private half. */
        public String cid;
    }

    /** A file or a folder, by its path /user/device/mount point/... */
    public static class Entry {
        public boolean folder;
        public String md5, mime, publicURI;
        public long size, created, modified, updated;
        public int revision;
        public String state = "COMPLETED";
        public Long deleted;
    }

    public static class State {
        Map<String, Account> accounts = new TreeMap<>();
        Map<String, String> clients = new TreeMap<>();
        /** access token: user, expiry (ms) */
        Map<String, String[]> access = new TreeMap<>();
        Map<String, String> refresh = new TreeMap<>();
        /** verification id: number, code, "verified" */
        Map<String, String[]> verifications = new TreeMap<>();
        /** user: device name: device */
        public Map<String, Map<String, Device>> devices = new TreeMap<>();
        public TreeMap<String, Entry> entries = new TreeMap<>();
    }

    private static CloudServer running;

    final File dir;
    State state;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> lastCodes = new LinkedHashMap<>();
    /** How long each file download waits before its answer, as over a slow network. */
    public volatile long downloadDelayMillis;
    /** "METHOD host/path {query}" of each request answered, oldest first. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private ServerSocket serverSocket;

    CloudServer(File dir) throws IOException {
        this.dir = dir;
        File file = new File(dir, "state.json");
        state = file.exists() ? gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class) : new State();
    }

    /**
     * Starts the server once for this JVM on the data folder given (later calls return it), on
     * cloudserver.address:cloudserver.port (127.0.0.1:443) with the key in cloudserver.keystore.
     */
    public static synchronized CloudServer start(File dataDir) throws Exception {
        if (running == null) {
            CloudServer server = new CloudServer(dataDir);
            server.listen();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = start(new File(args.length > 0 ? args[0] : "target/server/data"));
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--sync")) {
                server.putFolder(args[i + 1], new File(args[i + 2]));
                i += 2;
            } else {
                String[] a = args[i].split(":");
                server.addAccount(a[0], a[1], a[2]);
            }
        }
        log("serving " + server.dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("cloudserver.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("cloudserver.keystore", "target/server/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(
                Integer.getInteger("cloudserver.port", 443), 50,
                InetAddress.getByName(System.getProperty("cloudserver.address", "127.0.0.1")));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "cloudserver-connection").start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        log("accept failed: " + e);
                    }
                }
            }
        }, "cloudserver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Http.Request request = Http.read(s.getInputStream());
            if (request != null) {
                if ("bin".equals(request.query.get("mode")) && downloadDelayMillis > 0) {
                    try {
                        Thread.sleep(downloadDelayMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                Http.Response response;
                try {
                    response = handle(request);
                } catch (RuntimeException e) {
                    log("error on " + request.method + " " + request.path + ": " + e);
                    response = Http.Response.status(500);
                }
                requests.add(request.method + " " + request.host + request.path + " " + request.query);
                log(request.method + " " + request.host + request.path + " " + request.query + " -> " + response.code);
                Http.write(s.getOutputStream(), response);
            }
        } catch (IOException e) {
            log("connection: " + e);
        }
    }

    static void log(String line) {
        System.out.println("[cloudserver] " + line);
    }

    Http.Response handle(Http.Request r) throws IOException {
        // Every request, for every host and user, is answered under this one lock, one at a time,
        // whereas a real multi-user service answers requests in parallel.
        synchronized (this) {
            if (r.host.startsWith("api.cloudstore.")) {
                if (r.path.startsWith("/auth/v1/")) {
                    return Accounts.auth(this, r, r.path.substring("/auth/v1/".length()));
                } else if (r.path.equals("/account/v1/customer")) {
                    return Accounts.customer(this, r);
                } else if (r.path.startsWith("/opin/v1/")) {
                    return Accounts.opin(this, r, r.path.substring("/opin/v1/".length()));
                }
            } else if (r.host.equals("api.example") && r.path.startsWith("/rest/info/linksByUsername/")) {
                return Accounts.links(this, r.path.substring("/rest/info/linksByUsername/".length()));
            } else if (r.host.startsWith("jfs.") && r.path.matches("/rest/token/[^/]+/createToken")) {
                return Accounts.webToken(this, r, r.path.split("/")[3]);
            } else if (r.host.startsWith("up.") && r.method.equals("POST") && r.path.startsWith("/jfs/")) {
                return Jfs.upload(this, r, r.path.substring("/jfs".length()));
            } else if (r.host.startsWith("jfs.") && (r.path.equals("/jfs") || r.path.startsWith("/jfs/"))) {
                return Jfs.handle(this, r, r.path.substring("/jfs".length()));
            }
            return Http.Response.status(404);
        }
    }

    // ---------------------------------------------------------------- state

    synchronized void save() {
        try {
            dir.mkdirs();
            Files.write(new File(dir, "state.json").toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets everything: for a test that starts from nothing. */
    public synchronized void reset() {
        state = new State();
        lastCodes.clear();
        requests.clear();
        downloadDelayMillis = 0;
        save();
    }

    public synchronized void addAccount(String username, String password, String email) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.email = email;
        account.name = username;
        account.links.put("upgradeLink", "https://www.cloudstore.example/upgrade");
        account.links.put("supportLink", "https://www.cloudstore.example/support");
        state.accounts.put(username, account);
        ensureDevice(username, "Jotta", "JOTTA");
        for (String mp : JOTTA_MOUNT_POINTS) {
            if (!mp.equals("Trash") && !mp.equals("Latest")) {
                folder("/" + username + "/Jotta/" + mp);
            }
        }
        save();
    }

    /** What the server holds now, for a test to look at or change. */
    public synchronized State state() {
        return state;
    }

    public synchronized Account account(String username) {
        return state.accounts.get(username);
    }

    Account findAccount(String login) {
        for (Account a : state.accounts.values()) {
            if (login != null && (login.equals(a.username) || login.equalsIgnoreCase(a.email) || samePhone(login, a.phone))) {
                return a;
            }
        }
        return null;
    }

    static boolean samePhone(String a, String b) {
        return b != null && a.replaceFirst("^\\+", "00").equals(b.replaceFirst("^\\+", "00"));
    }

    Device ensureDevice(String user, String name, String type) {
        Map<String, Device> devices = state.devices.computeIfAbsent(user, u -> new TreeMap<>());
        Device device = devices.get(name);
        if (device == null) {
            device = new Device();
            device.name = name;
            device.type = type;
            device.sid = newSecret().substring(0, 12);
            devices.put(name, device);
        }
        return device;
    }

    Entry folder(String path) {
        Entry entry = state.entries.get(path);
        if (entry == null || !entry.folder) {
            entry = new Entry();
            entry.folder = true;
            entry.created = entry.modified = entry.updated = System.currentTimeMillis();
            state.entries.put(path, entry);
        }
        entry.deleted = null;
        return entry;
    }

    /** Stores bytes as the new revision of the file at path, making its device and folders. */
    public synchronized Entry putFile(String path, byte[] data, long modified) {
        String[] parts = path.split("/");
        ensureDevice(parts[1], parts[2], "WORKSTATION");
        String parent = "";
        for (int i = 1; i < parts.length - 1; i++) {
            parent += "/" + parts[i];
            if (i >= 3) {
                folder(parent);
            }
        }
        Entry entry = state.entries.get(path);
        if (entry == null || entry.folder) {
            entry = new Entry();
            entry.created = System.currentTimeMillis();
            state.entries.put(path, entry);
        }
        entry.md5 = storeBlob(data);
        entry.size = data.length;
        entry.mime = mime(parts[parts.length - 1]);
        entry.modified = modified;
        entry.updated = System.currentTimeMillis();
        entry.revision++;
        entry.state = "COMPLETED";
        entry.deleted = null;
        save();
        return entry;
    }

    /** Puts each file below local into the user's Sync folder, keeping its folders. */
    public synchronized void putFolder(String user, File local) throws IOException {
        putTree("/" + user + "/Jotta/Sync", local);
    }

    private void putTree(String path, File local) throws IOException {
        File[] children = local.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folder(path + "/" + child.getName());
                    putTree(path + "/" + child.getName(), child);
                } else {
                    putFile(path + "/" + child.getName(), Files.readAllBytes(child.toPath()), child.lastModified());
                }
            }
        }
    }

    String storeBlob(byte[] data) {
        String md5 = md5(data);
        File blob = blob(md5);
        if (!blob.exists()) {
            try {
                blob.getParentFile().mkdirs();
                Files.write(blob.toPath(), data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return md5;
    }

    /** The stored bytes of the file at path. */
    public synchronized File blobOf(String path) {
        return blob(state.entries.get(path).md5);
    }

    File blob(String md5) {
        return new File(new File(dir, "blobs"), md5);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    String newCode(String sentTo) {
        String code = String.format("%06d", random.nextInt(1000000));
        lastCodes.put(sentTo, code);
        log("code for " + sentTo + ": " + code);
        return code;
    }

    /** The last SMS or one-time code written to the log for this number or user. */
    public synchronized String lastCodeSentTo(String who) {
        return lastCodes.get(who);
    }

    /** The user the request's bearer token belongs to, or null when it is unknown or expired. */
    String tokenUser(Http.Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String[] token = state.access.get(auth.substring("Bearer ".length()));
        return token != null && Long.parseLong(token[1]) > System.currentTimeMillis() ? token[0] : null;
    }

    /** Lets every access token of the user run out, as time would. */
    public synchronized void expireAccessTokens(String user) {
        for (String[] token : state.access.values()) {
            if (token[0].equals(user)) {
                token[1] = "0";
            }
        }
        save();
    }

    /** Refuses the user's refresh tokens from now on, as after a password change elsewhere. */
    public synchronized void revokeRefreshTokens(String user) {
        state.refresh.values().removeIf(user::equals);
        save();
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    List<String> children(String path) {
        List<String> out = new ArrayList<>();
        String prefix = path + "/";
        for (String key : state.entries.subMap(prefix, prefix + Character.MAX_VALUE).keySet()) {
            if (key.indexOf('/', prefix.length()) < 0) {
                out.add(key);
            }
        }
        return out;
    }
}
