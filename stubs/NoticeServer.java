// Stand-in for the notice deployment that NoticePollWorker polls, JDK only:
// java stubs/NoticeServer.java PORT FILE (PORT 0: a free one; it prints its address).
// GET / answers FILE, the notice JSON, read anew each time; GET /NAME the file NAME beside it
// (such as the image that imageUrl names); a missing file, 404.

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NoticeServer {
    public static void main(String[] args) throws Exception {
        Path notice = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = name.isEmpty() ? notice : notice.resolveSibling(Paths.get(name).getFileName());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            String type = name.isEmpty() ? "application/json" : Files.probeContentType(file);
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Notice server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
