package example.books;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the books server behind http://books.example, which can't be had: it serves the
 * books of a catalogue file as the &lt;item&gt; XML that the app parses.
 * GET /tasks/latest_book lists them newest file_date first; POST /tasks/search_book takes
 * "data=" and the request XML, and lists the books whose title holds its Uri-encoded keyword.
 * It listens on 127.0.0.1; the app reaches it through the JVM's http.proxyHost/http.proxyPort.
 */
public class BooksServer {
	public static final String CATALOGUE = "stubs/example/books/catalogue.xml";

	private static final Pattern ITEM = Pattern.compile("<item>.*?</item>", Pattern.DOTALL);
	private static final Pattern KEYWORD = Pattern.compile("<title><!\\[CDATA\\[(.*?)\\]\\]></title>", Pattern.DOTALL);

	private final List<String> mItems = new ArrayList<String>();
	private final HttpServer mServer;

	public BooksServer(String catalogue) throws IOException {
		Matcher m = ITEM.matcher(new String(Files.readAllBytes(Paths.get(catalogue)), StandardCharsets.UTF_8));
		while (m.find()) {
			mItems.add(m.group());
		}
		mItems.sort(Comparator.comparing((String item) -> field(item, "file_date")).reversed());
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/tasks/latest_book", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, mItems);
			}
		});
		mServer.createContext("/tasks/search_book", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, search(readBody(exchange)));
			}
		});
	}

	/** Starts serving and gives the port. */
	public int start() {
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private List<String> search(String body) {
		List<String> found = new ArrayList<String>();
		Matcher m = KEYWORD.matcher(body);
		if (!m.find()) {
			return found;
		}
		String keyword = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).trim();
		for (String item : mItems) {
			if (!keyword.isEmpty() && field(item, "title").contains(keyword)) {
				found.add(item);
			}
		}
		return found;
	}

	private static String field(String item, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(item);
		return m.find() ? m.group(1) : "";
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(out);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, List<String> items) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n" + String.join("\n", items) + "\n</root>\n")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
