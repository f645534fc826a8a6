package edu.stanford.aim.proxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The hosts of the tests: the archive stand-in (Orthanc) on a free loopback port, and the web
 * application in an embedded Jetty, with a configuration, logs and storage in a folder of
 * their own.
 */
public class Fixture {
	public static final String REPO = System.getProperty("user.dir");
	public static final String CT_STUDY = "2.25.30211.1";
	public static final String CT_SERIES = "2.25.30211.1.1";
	public static final String MR_STUDY = "2.25.30212.1";
	public static final String MR_SERIES = "2.25.30212.1.1";

	static {
		CookieHandler.setDefault(new CookieManager());
	}

	public final File dir;
	public final File config;
	public final int archivePort = freePort();
	public final int listenPort = freePort();
	public Server server = null;
	public WebAppContext webapp = null;
	public int lastStatus = 0;

	public Fixture() throws IOException {
		dir = Files.createTempDirectory("proxytest").toFile();
		config = new File(dir, "config");
		new File(config, "etc/server").mkdirs();
		new File(config, "etc/login").mkdirs();
		new File(dir, "logs").mkdirs();
		new File(dir, "storage").mkdirs();
		write(new File(config, "etc/proxy-config.properties"), "ListenAETitle=PROXYSERVER\nListenPort=" + listenPort
			+ "\nDicomServerAETitle=ACRDCM4CHEE\nDicomServerIP=127.0.0.1\nDicomServerPort=" + archivePort + "\n");
		write(new File(config, "etc/server/archive.properties"), "Type=Server\nDicomServerAETitle=ACRDCM4CHEE\n"
			+ "DicomServerIP=127.0.0.1\nDicomServerPort=" + archivePort + "\n");
		write(new File(config, "etc/server/local.properties"), "Type=Local\nDescription=Local storage\n");
		Files.copy(new File(REPO, "etc/login/demo.properties").toPath(), new File(config, "etc/login/demo.properties").toPath());
	}

	/** A new fixture with the archive stand-in and the web application started as asked. */
	public static Fixture started(boolean archive, boolean webApp) throws Exception {
		Fixture fixture = new Fixture();
		if (archive) {
			fixture.startArchive();
		}
		if (webApp) {
			fixture.startWebApp();
		}
		return fixture;
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void write(File file, String text) throws IOException {
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Starts the archive stand-in with its sample images, the proxy as its move destination. */
	public void startArchive() throws Exception {
		run(dir, "bash", REPO + "/stubs/archive/start-archive.sh", Integer.toString(archivePort),
			new File(dir, "archive").getPath(), Integer.toString(listenPort));
	}

	public File sample(String name) {
		return new File(dir, "archive/samples/" + name + ".dcm");
	}

	public void startWebApp() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		webapp = new WebAppContext(REPO + "/src/main/webapp", "/");
		webapp.setInitParameter("ConfigurationDir", config.getPath());
		webapp.setInitParameter("LogDir", new File(dir, "logs").getPath());
		webapp.setInitParameter("StorageDir", new File(dir, "storage").getPath());
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	public ServletContext context() {
		return webapp.getServletContext();
	}

	/** Stops what was started and removes the folder. */
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		File pid = new File(dir, "archive/archive.pid");
		if (pid.exists()) {
			run(dir, "kill", read(pid).trim());
		}
		run(dir, "rm", "-rf", dir.getPath());
	}

	/** The body of a GET on the web application; lastStatus holds the HTTP status. */
	public String get(String path) throws IOException {
		return new String(bytes(path), StandardCharsets.UTF_8);
	}

	public byte[] bytes(String path) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		lastStatus = connection.getResponseCode();
		try (InputStream in = lastStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return in == null ? new byte[0] : readAll(in);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Runs a command in a folder and returns its output; fails on a non-zero exit. */
	public static String run(File cwd, String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).start();
		String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + " failed:\n" + output);
		}
		return output;
	}

	/** Runs the main method of a class in a JVM of its own, in the folder given. */
	public static String runMain(File cwd, Class<?> type, String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = type.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		return run(cwd, command);
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
