package com.cylevel.youchat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members of this project's REST stand-in for the tests, made the way a user makes them: register
 * with an e-mail address, confirm with the code the stand-in lists at /test/codes, log in. Also a
 * plain XMPP client for a member, standing for another person's phone.
 */
public final class TestAccounts {

    private static final String API = "https://api.messenger.example";

    /** A logged-in member: the id is the XMPP user, the access token its password. */
    public static final class Member {
        public final String memberId;
        public final String accessToken;
        public final String email;
        public final String password;

        Member(String memberId, String accessToken, String email, String password) {
            this.memberId = memberId;
            this.accessToken = accessToken;
            this.email = email;
            this.password = password;
        }

        public String jid() {
            return memberId + "@youchat";
        }
    }

    private TestAccounts() {
    }

    /** Registers, confirms and logs in a new member with a unique e-mail address. */
    public static Member create() throws Exception {
        TestServers.start();
        String email = "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String password = "secret1";
        post("/v3/api/account/register", "email=" + enc(email) + "&password=" + password);
        String code = null;
        JSONArray codes = new JSONObject(get("/test/codes")).getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject item = codes.getJSONObject(i);
            if (email.equals(item.getString("to"))) code = item.getString("value");
        }
        post("/v3/api/account/confirm", "email=" + enc(email) + "&confirmationCode=" + code);
        JSONObject login = new JSONObject(post("/v3/api/account/login",
                "email=" + enc(email) + "&password=" + password));
        return new Member(login.getString("memberId"), login.getString("accessToken"), email, password);
    }

    /** Logs the member in on ejabberd with a client of its own. */
    public static XMPPTCPConnection connect(Member member) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("im.messenger.example")
                .setPort(5222)
                .setServiceName("youchat")
                .setResource("test")
                .setUsernameAndPassword(member.memberId, member.accessToken)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build());
        connection.connect();
        connection.login();
        return connection;
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    public static String get(String path) throws Exception {
        return exchange((HttpURLConnection) new URL(API + path).openConnection());
    }

    public static String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return exchange(connection);
    }

    /** A token for the member's login, as the member's phone gets it. */
    public static String token(Member member) throws Exception {
        return new JSONObject(post("/v2/api/account/auth", "memberId=" + enc(member.memberId)
                + "&accessToken=" + enc(member.accessToken))).getString("token");
    }

    /**
     * A file put on the media server by the member's phone, under the upload kind ("image",
     * "file") and sent as that form field: the server's answer.
     */
    public static JSONObject upload(Member member, String kind, String name, String type, byte[] content) throws Exception {
        okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("https://media.messenger.example/v1/media/upload/" + kind).header("Authorization", "Bearer " + token(member))
                .post(new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart(kind, name,
                        okhttp3.RequestBody.create(okhttp3.MediaType.parse(type), content)).build()).build()).execute();
        return new JSONObject(response.body().string());
    }

    private static String exchange(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        String text = body.toString("UTF-8");
        if (status >= 400) throw new IllegalStateException(connection.getURL() + ": " + status + " " + text);
        return text;
    }
}
