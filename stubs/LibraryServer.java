// A small stand-in for the program-library server that NetworkTask talks to, which can't be had.
// Run: java stubs/LibraryServer.java PORT PASSWORD
// The MIDlet's JVM reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
// so the URL in the code stays as it is; the URLs handed back are built from the request's own URL.
// State lives in the query (serialnumber, action, name); programs are kept in memory.
// Any other path answers with the request's body (for BASIC's http channels).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class LibraryServer {
    static final String PATH = "/servlet/BasicServer";
    static final Map<String, byte[]> programs = new TreeMap<>();
    static String password;
    static int serials;

    public static void main(String[] args) throws IOException {
        password = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LibraryServer::handle); // one thread: requests are handled in turn
        server.start();
    }

    static void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        URI u = x.getRequestURI();
        byte[] out = PATH.equals(u.getPath()) ? reply(x, u, body) : body;
        x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    // Bytes pass through as ISO-8859-1 chars, as the client's readLine reads them.
    static String enc(String s) { return URLEncoder.encode(s, ISO_8859_1); }

    static byte[] reply(HttpExchange x, URI u, byte[] body) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (u.getRawQuery() != null)
            for (String p : u.getRawQuery().split("&")) {
                int i = p.indexOf('=');
                q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), ISO_8859_1));
            }
        String ua = x.getRequestHeaders().getFirst("User-Agent");
        String id = ua.substring(ua.indexOf('(') + 1, ua.lastIndexOf(')'));
        String serial = q.getOrDefault("serialnumber", ""), action = q.getOrDefault("action", "");
        String name = q.getOrDefault("name", ""), text = new String(body, ISO_8859_1);
        if (serial.isEmpty()) {
            serial = String.valueOf(++serials);
            action = "new";
        }
        if (action.equals("name") && text.isBlank())
            action = "upload";
        String menu = u.getScheme() + "://" + u.getRawAuthority() + u.getRawPath() + "?serialnumber=" + enc(serial);
        String go = menu + "&action=", exit = go + "exit";
        byte[] program = null;
        String[] r; // action, primary label and URL, secondary label and URL, the action's own lines
        switch (action) {
            case "new" -> r = new String[] {"SERIALNUMBER", "Menu", menu, "Exit", exit,
                    serial, "Your serial number is " + serial};
            case "upload" -> r = new String[] {"EDIT", "Cancel", menu, "Next", go + "name",
                    "Program name", "", "32"};
            case "name" -> r = new String[] {"PASSWORD", "Cancel", menu, "Next",
                    go + "password&name=" + enc(text.trim()), "Password", "", "32"};
            case "password" -> r = text.equals(password)
                    ? new String[] {"UPLOAD", "Cancel", menu, "Send", go + "store&name=" + enc(name),
                            "Send the program as " + name}
                    : new String[] {"VIEW", "Menu", menu, "Exit", exit, "Upload", "Password refused"};
            case "store" -> {
                programs.put(name, body);
                r = new String[] {"VIEW", "Menu", menu, "Exit", exit, "Upload", name + " stored"};
            }
            case "download" -> {
                program = programs.get(name);
                r = program != null ? new String[] {"DOWNLOAD", "Menu", menu, "Exit", exit}
                        : new String[] {"VIEW", "Menu", menu, "Exit", exit, "Download",
                                name.isEmpty() ? "No program chosen" : "No program named " + name};
            }
            case "exit" -> r = new String[] {"EXIT", "Menu", menu, "Exit", exit};
            default -> { // the menu: a list of (name, parameter) pairs; none gives just the label
                StringBuilder list = new StringBuilder("Programs");
                programs.keySet().forEach(n -> list.append('\n').append(n).append('\n').append(enc(n)));
                r = new String[] {"LIST", "Upload", go + "upload", "Download", go + "download&name=", list.toString()};
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((id + "\n" + String.join("\n", r) + "\n").getBytes(ISO_8859_1));
        if (program != null)
            out.write(program);
        return out.toByteArray();
    }
}
