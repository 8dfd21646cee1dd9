/*
 * Plain stand-in for the array's local command server (the root helper that CommandExecutor talks to
 * at ${cbce.server.host}:${cbce.server.port}), for running the server on a machine without it.
 * It speaks the same socket protocol and runs the named script from a stand-in script folder
 * (stubs/scripts) instead of the array's OS scripts.
 */
package stubs.cmdserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * One command per connection. Request: 4-byte big-endian length, then "<folder><script> <args>".
 * Reply: 4-byte exit status, 4-byte payload length, the script's standard output; then the
 * connection is closed (the client reads the payload up to end of stream).
 * The folder the client names is ignored: the script is looked up by its file name in scriptFolder
 * and run as "/bin/sh <script> <args>" through the shell, so the callers' quoting applies.
 * Exit status 103 (invalid script) when there is no such script, 100 when it runs longer than
 * the timeout.
 */
public class CommandServer implements Runnable {
	public static final int EXIT_TIMED_OUT = 100;
	public static final int EXIT_INVALID_SCRIPT = 103;

	private final ServerSocket serverSocket;
	private final File scriptFolder;
	private final File stateFolder;
	private final long timeoutSeconds;

	public CommandServer(String host, int port, File scriptFolder, File stateFolder, long timeoutSeconds) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
		this.scriptFolder = scriptFolder.getAbsoluteFile();
		this.stateFolder = stateFolder.getAbsoluteFile();
		this.timeoutSeconds = timeoutSeconds;
		this.stateFolder.mkdirs();
	}

	/**
	 * Starts a server on a daemon thread, e.g. from a test: start("127.0.0.1", 4560, new File("stubs/scripts")).
	 */
	public static CommandServer start(String host, int port, File scriptFolder) throws IOException {
		CommandServer server = new CommandServer(host, port, scriptFolder,
				new File(System.getProperty("java.io.tmpdir"), "cmdsrv-state-" + port), 600);
		Thread t = new Thread(server, "cmdserver-" + port);
		t.setDaemon(true);
		t.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "cmdserver-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("cmdserver: accept failed: " + e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] request = new byte[in.readInt()];
			in.readFully(request);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int exitStatus = execute(new String(request, StandardCharsets.UTF_8), output);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(exitStatus);
			out.writeInt(output.size());
			output.writeTo(out);
			out.flush();
		} catch (Exception e) {
			System.err.println("cmdserver: " + e);
		}
	}

	/**
	 * Runs one command and returns its exit status; its standard output goes to output.
	 */
	int execute(String command, ByteArrayOutputStream output) throws IOException, InterruptedException {
		int space = command.indexOf(' ');
		String path = space < 0 ? command : command.substring(0, space);
		// a '#' that starts a word is a record separator of the callers (setPermRoutes), not a shell comment
		String args = space < 0 ? "" : command.substring(space).replace(" #", " \\#");
		File script = new File(scriptFolder, path.substring(path.lastIndexOf('/') + 1));
		if (!script.isFile()) {
			System.err.println("cmdserver: no script for: " + path);
			return EXIT_INVALID_SCRIPT;
		}
		File out = File.createTempFile("cmdsrv", ".out");
		try {
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c",
					"/bin/sh '" + script.getPath().replace("'", "'\\''") + "'" + args);
			pb.environment().put("CMDSRV_STATE", stateFolder.getPath());
			// the stand-in OS commands (zfs) built beside the native stand-ins come first on the path
			pb.environment().put("PATH", new File(System.getProperty("jna.library.path", "target/native"))
					.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
			// the run's data folder (where the OS writes reports the server reads) and database
			for (String p : new String[] { "zebi.data.dir", "zebi.db.name" }) {
				if (System.getProperty(p) != null) {
					pb.environment().put(p.toUpperCase().replace('.', '_'), System.getProperty(p));
				}
			}
			// the address of the instance this server serves, which the scripts report as this host's
			pb.environment().put("CMDSRV_HOST", serverSocket.getInetAddress().getHostAddress());
			pb.redirectInput(new File("/dev/null"));
			pb.redirectOutput(out);
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process p = pb.start();
			if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return EXIT_TIMED_OUT;
			}
			output.write(Files.readAllBytes(out.toPath()));
			return p.exitValue();
		} finally {
			out.delete();
		}
	}

	/**
	 * Usage: CommandServer [port [scriptFolder [host [stateFolder]]]]; defaults 4560, stubs/scripts,
	 * 127.0.0.1, ${java.io.tmpdir}/cmdsrv-state-<port>.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4560;
		File folder = new File(args.length > 1 ? args[1] : "stubs/scripts");
		String host = args.length > 2 ? args[2] : "127.0.0.1";
		File state = args.length > 3 ? new File(args[3])
				: new File(System.getProperty("java.io.tmpdir"), "cmdsrv-state-" + port);
		CommandServer server = new CommandServer(host, port, folder, state, 600);
		System.err.println("cmdserver: listening on " + host + ":" + server.getPort() + ", scripts in " + server.scriptFolder);
		server.run();
	}
}
