//Stand-in for the exercise server's upload end: java stubs/UploadServer.java PORT DIR
//listens on 127.0.0.1:PORT and stores each request's body as DIR/<request path>.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;

public class UploadServer {
	public static void main(String[] args) throws IOException {
		final File dir = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(dir, exchange.getRequestURI().getPath());
				file.getParentFile().mkdirs();
				Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
	}
}
