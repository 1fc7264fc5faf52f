// Stand-in for the app's web service (Connect's site and PhotoUploadService's upload site), which
// can't be had here: a small HTTPS server on this machine that keeps the accounts, their computers and
// the jobs in memory and stores each uploaded page as a file in a folder.
// Start it from the project's folder: java stubs/server/webservice/WebServiceStub.java <port> <pages folder>
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStub implements HttpHandler {
	// The protocol constants that the app's MCrypt decrypts with: placeholders, no real secret.
	private static final String KEY = "KEY_PLACEHOLDER!";
	private static final String IV = "IV_PLACEHOLDER!!";

	private final File pages;
	private final Map<String, String> accounts = new HashMap<>();
	// user -> (computer name -> computer password), in the order added
	private final Map<String, Map<String, String>> computers = new HashMap<>();
	// job id -> computer name
	private final Map<String, String> jobs = new HashMap<>();

	public WebServiceStub(File pages) {
		this.pages = pages;
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = https(Integer.parseInt(args[0]));
		server.createContext("/", new WebServiceStub(new File(args[1])));
		server.start();
		System.out.println("Web service stand-in on https://localhost:" + server.getAddress().getPort() + "/instantphotocopy");
	}

	/** An HTTPS server on this machine with the certificate for localhost in stubs/localhost.p12. */
	public static HttpsServer https(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.setExecutor(Executors.newCachedThreadPool());
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath();
		page = page.substring(page.lastIndexOf('/') + 1);
		// ISO-8859-1 keeps every byte of an uploaded file as one char.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = type != null && type.startsWith("multipart/form-data")
				? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : urlencoded(body);
		String answer;
		try {
			answer = answer(page, form);
		} catch (Exception e) {
			answer = "error " + e;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(page.endsWith(".php") ? 200 : 404, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String answer(String page, Map<String, String> form) throws Exception {
		String user = form.get("username"), password = form.get("password"), computer = form.get("machine_name");
		Map<String, String> owned = computers.getOrDefault(user, new LinkedHashMap<>());
		switch (page) {
		case "new_user.php":
			return accounts.putIfAbsent(user, password) == null ? "success" : "duplicate";
		case "user_signin.php":
			return password != null && password.equals(accounts.get(user)) ? "success" : "failure";
		case "user_add_machine.php":
			computers.put(user, owned);
			return owned.putIfAbsent(computer, password) == null ? "success" : "duplicate";
		case "user_delete_machine.php":
			return owned.remove(computer) != null ? "success" : "failure";
		case "list_machines.php":
			if (password == null || !password.equals(accounts.get(user))) {
				return "failure";
			}
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, String> entry : owned.entrySet()) {
				list.append(list.length() > 0 ? "|" : "").append(entry.getKey()).append(':').append(encrypt(entry.getValue()));
			}
			return list.toString();
		case "new_job.php":
			if (!isComputer(computer, password)) {
				return "failure";
			}
			jobs.put(form.get("job_id"), computer);
			return "success";
		case "new_page.php":
			String job = form.get("job_id");
			if (!isComputer(computer, password) || !computer.equals(jobs.get(job))) {
				return "failure";
			}
			File folder = new File(pages, job);
			folder.mkdirs();
			Files.write(new File(folder, form.get("page_number") + "_" + form.get("filename")).toPath(),
					form.get("fileToUpload").getBytes(StandardCharsets.ISO_8859_1));
			return "page " + form.get("page_number") + " of job " + job + " stored\n";
		default:
			return "unknown";
		}
	}

	private boolean isComputer(String name, String password) {
		for (Map<String, String> owned : computers.values()) {
			if (password != null && password.equals(owned.get(name))) {
				return true;
			}
		}
		return false;
	}

	private static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static Map<String, String> urlencoded(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Each part's name and value; a file part also gives its file name as "filename". */
	private static Map<String, String> multipart(String body, String boundary) {
		Map<String, String> form = new HashMap<>();
		for (String part : body.split("--" + boundary)) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String value = part.substring(headersEnd + 4, part.lastIndexOf("\r\n"));
			form.put(attribute(headers, "name"), value);
			if (headers.contains("filename=")) {
				// The app writes the file name in UTF-8.
				form.put("filename", new String(attribute(headers, "filename").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String attribute(String headers, String name) {
		int start = headers.indexOf(" " + name + "=\"") + name.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}
}
