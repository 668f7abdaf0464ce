/*
 * Stand-in for the cloud store's servers (see CloudServer): sign-in, accounts, the phone number
 * service (Opin), web links and one-time web tokens. A plain stand-in: codes go to the log.
 */
package cloudserver;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

class Accounts {

    private static final Gson GSON = new Gson();

    static Http.Response auth(CloudServer s, Http.Request r, String call) {
        Map<String, String> form = r.form();
        if (call.equals("register")) {
            String id = "client-" + s.newSecret().substring(0, 8);
            String secret = s.newSecret();
            s.state.clients.put(id, secret);
            s.save();
            return json(200, "client_id", id, "client_secret", secret);
        }
        if (!call.equals("token")) {
            return Http.Response.status(404);
        }
        String clientId = form.get("client_id");
        if (clientId == null || !form.get("client_secret").equals(s.state.clients.get(clientId))) {
            return Http.Response.status(401);
        }
        String user;
        if ("REFRESH_TOKEN".equals(form.get("grant_type"))) {
            user = s.state.refresh.get(form.get("refresh_token"));
            if (user == null) {
                return json(400, "error", "invalid_grant");
            }
        } else {
            CloudServer.Account account = s.findAccount(form.get("username"));
            if (account == null || !account.password.equals(form.get("password"))) {
                return json(401, "error", "invalid_grant");
            }
            if (account.twoStep) {
                String code = r.header("X-ElneBex-OTP");
                if (code == null) {
                    s.newCode(account.username);
                    s.save();
                    return Http.Response.status(401).header("X-ElneBex-OTP", "required");
                }
                if (!code.equals(s.lastCodeSentTo(account.username))) {
                    return json(401, "error", "invalid_code");
                }
            }
            user = account.username;
        }
        String access = s.newSecret();
        String refresh = s.newSecret();
        s.state.access.put(access, new String[]{user, Long.toString(System.currentTimeMillis() + CloudServer.TOKEN_SECONDS * 1000)});
        s.state.refresh.put(refresh, user);
        s.save();
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", access);
        token.put("refresh_token", refresh);
        token.put("expires_in", CloudServer.TOKEN_SECONDS);
        return Http.Response.json(200, GSON.toJson(token));
    }

    static Http.Response customer(CloudServer s, Http.Request r) {
        String user = s.tokenUser(r);
        if (user == null) {
            return Http.Response.status(401);
        }
        CloudServer.Account a = s.account(user);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("username", a.username);
        c.put("name", a.name);
        c.put("email", a.email);
        c.put("account_type", a.capacity < 0 ? "unlimited" : "limited");
        c.put("usage", Jfs.usage(s, user));
        c.put("quota", a.capacity);
        return Http.Response.json(200, GSON.toJson(c));
    }

    static Http.Response opin(CloudServer s, Http.Request r, String call) {
        String[] parts = call.split("/");
        Map<String, String> form = r.form();
        if (parts[0].equals("phone") && parts.length == 2 && r.method.equals("GET")) {
            if (!parts[1].matches("00[0-9]{8,15}")) {
                return json(400, "message", "invalid number", "x_id", "x-" + s.newSecret().substring(0, 6));
            }
            CloudServer.Account a = s.findAccount(parts[1]);
            return a == null ? Http.Response.status(404) : json(200, "username", a.username);
        }
        if (parts[0].equals("phone") && parts.length == 3) {
            String id = "v-" + s.newSecret().substring(0, 16);
            s.state.verifications.put(id, new String[]{parts[1], s.newCode(parts[1]), ""});
            s.save();
            return json(200, "verification_id", id);
        }
        if (parts[0].equals("verification") && parts.length == 2) {
            String[] v = s.state.verifications.get(parts[1]);
            if (v == null) {
                return Http.Response.status(404);
            }
            if (!v[1].equals(form.get("code"))) {
                return json(403, "message", "wrong code", "x_id", "x-" + s.newSecret().substring(0, 6));
            }
            v[2] = "verified";
            s.save();
            return Http.Response.status(200);
        }
        if (call.equals("signup")) {
            String[] v = s.state.verifications.get(form.get("verification_id"));
            if (v == null || !v[2].equals("verified")) {
                return json(403, "message", "number not verified", "x_id", "x-" + s.newSecret().substring(0, 6));
            }
            String email = form.get("email");
            if (s.findAccount(email) != null) {
                return json(409, "message", "e-mail in use", "x_id", "x-" + s.newSecret().substring(0, 6));
            }
            String username = email.substring(0, email.indexOf('@')).replaceAll("[^\\w-]", "");
            while (username.length() < 4 || s.account(username) != null) {
                username += s.newSecret().substring(0, 1);
            }
            s.addAccount(username, form.get("password"), email);
            CloudServer.Account a = s.account(username);
            a.name = form.get("name");
            a.phone = v[0];
            s.state.verifications.remove(form.get("verification_id"));
            s.save();
            return json(201, "username", username);
        }
        if (call.equals("password/forgot")) {
            CloudServer.Account a = s.findAccount(form.get("email"));
            if (a == null) {
                return Http.Response.status(404);
            }
            // No mail goes out: the reset is only written to the log, where the real service would
            // mail the account's address.
            CloudServer.log("password reset mail sent to " + a.email);
            return Http.Response.status(200);
        }
        return Http.Response.status(404);
    }

    static Http.Response links(CloudServer s, String user) {
        CloudServer.Account a = s.account(user);
        if (a == null) {
            return Http.Response.status(404);
        }
        StringBuilder xml = new StringBuilder("<links>");
        for (Map.Entry<String, String> link : a.links.entrySet()) {
            xml.append('<').append(link.getKey()).append('>').append(CloudServer.esc(link.getValue()))
                    .append("</").append(link.getKey()).append('>');
        }
        return Http.Response.xml(xml.append("</links>").toString());
    }

    static Http.Response webToken(CloudServer s, Http.Request r, String user) {
        if (!user.equals(s.tokenUser(r))) {
            return Http.Response.status(401);
        }
        String token = s.newSecret();
        return Http.Response.xml("<authTokenResponse><username>" + CloudServer.esc(user) + "</username><authToken>"
                + token + "</authToken></authTokenResponse>");
    }

    private static Http.Response json(int code, String... keysAndValues) {
        Map<String, String> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Http.Response.json(code, GSON.toJson(body));
    }
}
