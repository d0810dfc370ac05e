/*
 * Stand-in for Google's Drive API v3 and OAuth token server, serving only the calls that
 * GoogleDriveFileUploader makes; state in memory. Sign-in stand-in: the JWT's signature is not checked.
 * Start: java stubs/DriveStub.java [port]   (on 127.0.0.1, port 8080 if none given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStub {

    static class Entry {
        String id, name, mimeType, parent;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // email address -> role
        Map<String, String> permissions = new HashMap<>();
    }

    final HttpServer server;
    final List<Entry> entries = new ArrayList<>();
    final Map<String, Entry> uploads = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    int requests;
    private int lastId;

    DriveStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String ...args) throws IOException {
        DriveStub stub = new DriveStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("DriveStub on http://127.0.0.1:"+stub.server.getAddress().getPort()+"/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        requests++;
        String method = ex.getRequestMethod()+" "+ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        if( "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        Entry upload = uploads.get(query.get("upload_id"));
        if( method.equals("POST /token") ) {
            Map<String, String> params = form(text);
            String[] jwt = params.getOrDefault("assertion", "").split("\\.");
            // Only the grant type and the three-part shape are checked; unlike Google's token
            // server, which rejects a wrong audience or an expired assertion, the claims are not
            // checked either.
            if( !"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(params.get("grant_type")) || jwt.length != 3 ) {
                send(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            System.out.println("token issued to "+field(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8), "iss"));
            // Issued tokens stay valid for the stub's whole life whatever expires_in says, unlike
            // Google's tokens, which stop working after that time.
            send(ex, 200, "{\"access_token\":\""+token+"\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        } else if( method.equals("POST /batch/drive/v3") ) {
            batch(ex, text);
        } else if( !signedIn(ex.getRequestHeaders().getFirst("Authorization")) ) {
            send(ex, 401, error(401, "Invalid Credentials"));
        } else if( method.equals("GET /drive/v3/files") ) {
            StringBuilder json = new StringBuilder();
            // Only pageSize is honoured; a q search parameter is ignored and entries are listed in
            // creation order, unlike Drive, which returns only files matching q.
            int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
            for( int i = 0; i < entries.size() && i < pageSize; i++ ) {
                json.append(i > 0 ? "," : "").append("{\"id\":\""+entries.get(i).id+"\",\"name\":\""+entries.get(i).name+"\"}");
            }
            send(ex, 200, "{\"files\":["+json+"]}");
        } else if( method.equals("POST /drive/v3/files") ) {
            send(ex, 200, add(entry(text)));
        } else if( method.equals("POST /upload/drive/v3/files") ) {
            Entry entry = entry(text);
            entry.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            uploads.put(entry.id, entry);
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:"+server.getAddress().getPort()
                    +"/upload/drive/v3/files?uploadType=resumable&upload_id="+entry.id);
            send(ex, 200, null);
        } else if( method.equals("PUT /upload/drive/v3/files") && upload != null ) {
            // The body is appended whatever start offset Content-Range gives, and only the total
            // after the slash is read, unlike Drive, which places the bytes at the stated offset.
            upload.bytes.write(body);
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            if( upload.bytes.size() < Long.parseLong(range.substring(range.indexOf('/') + 1)) ) {
                ex.getResponseHeaders().set("Range", "bytes=0-"+(upload.bytes.size() - 1));
                send(ex, 308, null);
            } else {
                uploads.remove(upload.id);
                System.out.println("upload finished: "+upload.id+" "+upload.bytes.size()+" bytes, "+upload.mimeType);
                send(ex, 200, add(upload));
            }
        } else {
            send(ex, 404, error(404, "Not Found"));
        }
    }

    private void batch(HttpExchange ex, String text) throws IOException {
        String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        StringBuilder answer = new StringBuilder();
        for( String part : text.split("--"+Pattern.quote(boundary)) ) {
            // part headers, then the embedded request's line and headers, then its JSON body
            String[] sections = part.split("\r?\n\r?\n", 3);
            if( sections.length < 3 ) {
                continue;
            }
            Matcher contentId = Pattern.compile("(?i)Content-ID:\\s*<?([^>\\s]+)").matcher(sections[0]);
            Matcher auth = Pattern.compile("(?im)^Authorization:\\s*(.*?)\\s*$").matcher(sections[1]);
            Matcher permission = Pattern.compile("POST \\S*/drive/v3/files/([^/]+)/permissions\\S* [^\r\n]*").matcher(sections[1]);
            String email = field(sections[2], "emailAddress");
            String role = field(sections[2], "role");
            String id = permission.lookingAt() ? permission.group(1) : null;
            Entry entry = entries.stream().filter(e -> e.id.equals(id)).findFirst().orElse(null);
            String status = "200 OK";
            String result = "{\"id\":\""+UUID.randomUUID()+"\"}";
            if( !auth.find() || !signedIn(auth.group(1)) ) {
                status = "401 Unauthorized";
                result = error(401, "Invalid Credentials");
            } else if( entry == null ) {
                status = "404 Not Found";
                result = error(404, "File not found");
            } else if( email == null || !email.contains("@") ) {
                status = "400 Bad Request";
                result = error(400, "Invalid email address");
                System.out.println("permission refused: "+email+" on "+entry.id);
            } else {
                entry.permissions.put(email, role);
                System.out.println("permission granted: "+role+" to "+email+" on "+entry.id);
            }
            answer.append("--"+boundary+"\r\nContent-Type: application/http\r\nContent-ID: <response-"+(contentId.find() ? contentId.group(1) : "")
                    +">\r\n\r\nHTTP/1.1 "+status+"\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
                    +result.getBytes(StandardCharsets.UTF_8).length+"\r\n\r\n"+result+"\r\n");
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary="+boundary);
        send(ex, 200, answer+"--"+boundary+"--\r\n");
    }

    private Entry entry(String json) {
        Entry entry = new Entry();
        entry.id = "file"+(++lastId);
        entry.name = field(json, "name");
        entry.mimeType = field(json, "mimeType");
        Matcher parent = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(json);
        entry.parent = parent.find() ? parent.group(1) : null;
        return entry;
    }

    private String add(Entry entry) {
        entries.add(entry);
        System.out.println("created: "+entry.id+" name="+entry.name+" parent="+entry.parent);
        return "{\"id\":\""+entry.id+"\"}";
    }

    private boolean signedIn(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\""+name+"\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for( String pair : text == null || text.isEmpty() ? new String[0] : text.split("&") ) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":"+code+",\"message\":\""+message+"\"}}";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().putIfAbsent("Content-Type", List.of("application/json; charset=UTF-8"));
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
