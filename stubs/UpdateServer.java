// A stand-in for the maker's update server, which can't be had here. JDK only:
//   java stubs/UpdateServer.java PORT DATADIR
// "?type=T&app=A&since=D" answers the lines of DATADIR/A/T whose date="..." is after D, joined by
// CRLF; a line without a date (VERCODE's number) is always sent, a missing file answers nothing.
// Any other path is served as a file under DATADIR.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    static final Pattern DATE = Pattern.compile("date=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getQuery();
            if (query != null)
                for (String p : query.split("&")) {
                    String[] kv = p.split("=", 2);
                    q.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            byte[] body = new byte[0];
            int code = 200;
            if (q.containsKey("type")) {
                Path f = dir.resolve(q.get("app")).resolve(q.get("type")).normalize();
                List<String> lines = new ArrayList<>();
                if (f.startsWith(dir) && Files.isRegularFile(f))
                    for (String line : Files.readAllLines(f)) {
                        Matcher m = DATE.matcher(line);
                        if (!line.isBlank() && (!m.find() || m.group(1).compareTo(q.getOrDefault("since", "")) > 0))
                            lines.add(line);
                    }
                body = String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8);
            } else {
                Path f = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                if (f.startsWith(dir) && Files.isRegularFile(f))
                    body = Files.readAllBytes(f);
                else
                    code = 404;
            }
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("UpdateServer on port " + args[0] + " serving " + dir);
    }
}
