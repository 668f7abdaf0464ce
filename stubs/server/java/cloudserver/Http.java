/*
 * Stand-in for the cloud store's servers (see CloudServer): the HTTP/1.1 layer over TLS. It reads
 * header lines ending in CRLF or a bare LF, as the app's raw uploader sends them, answers one
 * request per connection and closes it.
 */
package cloudserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Http {

    static class Request {
        String method;
        String host;
        /** The path, percent-decoded as a whole (so %2F is a slash). */
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            parsePairs(new String(body, StandardCharsets.UTF_8), form);
            return form;
        }
    }

    static class Response {
        final int code;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        static Response status(int code) {
            return new Response(code, null, new byte[0]);
        }

        static Response xml(String xml) {
            return new Response(200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(int code, String json) {
            return new Response(code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Request read(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        Request request = new Request();
        request.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        request.path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), "UTF-8");
        if (q >= 0) {
            parsePairs(target.substring(q + 1), request.query);
        }
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String host = request.header("Host");
        request.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String length = request.header("Content-Length");
        if ("chunked".equalsIgnoreCase(request.header("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).trim().split(";")[0], 16)) > 0) {
                body.write(readFully(in, size));
                readLine(in);
            }
            // After the zero-size chunk only one more line is read, so any trailer fields a client
            // sends there, which HTTP/1.1 allows, are left unread.
            readLine(in);
            request.body = body.toByteArray();
        } else if (length != null) {
            request.body = readFully(in, Integer.parseInt(length));
        }
        return request;
    }

    static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.code).append(' ').append(reason(response.code)).append("\r\n");
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 303: return "See Other";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            // Codes with no case here, such as the 423 and 507 sent for locked or full accounts,
            // go out with the phrase "Status", while HTTP names them "Locked" and "Insufficient
            // Storage".
            default: return "Status";
        }
    }

    static void parsePairs(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A line ending in LF, with a CR before it dropped; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int read = 0;
        while (read < size) {
            int n = in.read(data, read, size - read);
            if (n < 0) {
                throw new IOException("body cut short: " + read + " of " + size);
            }
            read += n;
        }
        return data;
    }
}
