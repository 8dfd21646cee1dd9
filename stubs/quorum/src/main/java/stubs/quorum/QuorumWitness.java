/*
 * Plain stand-in for the quorum witness of synchronous replication (a server outside this program that both
 * arrays of a pool pair reach over HTTPS at https://host:${syncrep.quorum.port}/${syncrep.quorum.endpoint.suffix}/
 * ${syncrep.quorum.version}/...), for running the server on a machine without one. Written from QuorumService's
 * calls: arrays register with the witness's pass phrase and their RSA public key (POST arrays), get a token for a
 * JWT signed with their private key (POST token), keep their status alive (array/<id>), and sync replication
 * groups are registered (POST srgs) and updated only from the generation the caller read (srg/<id>, else 409).
 * TLS with the JVM's default key store (javax.net.ssl.*, as stubs/host-setup.sh lays it).
 */
package stubs.quorum;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;

public class QuorumWitness implements Runnable {

	private final ServerSocket serverSocket;
	private final String prefix;
	private final String passPhrase;
	private final ObjectMapper json = new ObjectMapper();
	private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
	private final Map<String, String> arrayStatus = new ConcurrentHashMap<>();
	private final Map<String, Long> arrayUpdated = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, Map<String, Object>> srgs = new HashMap<>();

	/** prefix: "/" + endpoint suffix + "/" + version + "/", e.g. /quorum/v1/ */
	public QuorumWitness(String host, int port, String prefix, String passPhrase) throws IOException {
		this.serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getByName(host));
		this.prefix = prefix;
		this.passPhrase = passPhrase;
	}

	/** Starts a witness on a daemon thread. */
	public static QuorumWitness start(String host, int port, String prefix, String passPhrase) throws IOException {
		QuorumWitness w = new QuorumWitness(host, port, prefix, passPhrase);
		Thread t = new Thread(w, "quorum-witness");
		t.setDaemon(true);
		t.start();
		return w;
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				Thread t = new Thread(() -> serve(s), "quorum-witness-request");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line; !(line = readLine(in)).isEmpty();) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			for (int n = 0; n < body.length;) {
				n += Math.max(0, in.read(body, n, body.length - n));
			}
			Object[] answer;
			try {
				answer = answer(request[0], request[1], headers, body);
			} catch (Exception e) {
				answer = new Object[] { 400, error(String.valueOf(e.getMessage())) };
			}
			byte[] out = (answer[1] instanceof String ? (String) answer[1] : json.writeValueAsString(answer[1])).getBytes(StandardCharsets.UTF_8);
			OutputStream o = socket.getOutputStream();
			o.write(("HTTP/1.1 " + answer[0] + " Q\r\nContent-Type: application/json\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			o.flush();
			o.write(out);
			o.flush();
		} catch (Exception e) {
			// the caller went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new IOException("end of stream");
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	private static Map<String, String> error(String message) {
		Map<String, String> m = new HashMap<>();
		m.put("error", message);
		return m;
	}

	/** Returns {status code, body (String as is, else as JSON)}. */
	@SuppressWarnings("unchecked")
	private Object[] answer(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
		if (!path.startsWith(prefix)) {
			return new Object[] { 404, error("no such resource " + path) };
		}
		String resource = path.substring(prefix.length());
		Map<String, Object> params = body.length == 0 ? new HashMap<>() : json.readValue(body, Map.class);
		if (resource.equals("arrays") && method.equals("POST")) {
			if (!passPhrase.equals(params.get("passPhrase"))) {
				return new Object[] { 400, error("Invalid pass phrase") };
			}
			String pem = new String(Base64.getDecoder().decode((String) params.get("rsaPublicKey")), StandardCharsets.US_ASCII);
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
			String id = (String) params.get("arrayID");
			keys.put(id, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
			arrayStatus.put(id, "Registered");
			arrayUpdated.put(id, System.currentTimeMillis());
			return new Object[] { 201, array(id) };
		}
		if (resource.equals("token") && method.equals("POST")) {
			Claims claims = Jwts.parser().setSigningKeyResolver(new SigningKeyResolverAdapter() {
				@Override
				public java.security.Key resolveSigningKey(JwsHeader header, Claims c) {
					PublicKey key = keys.get(String.valueOf(c.get("arrayID")));
					if (key == null) {
						throw new IllegalArgumentException("Array " + c.get("arrayID") + " is not registered");
					}
					return key;
				}
			}).parseClaimsJws(headers.get("subjecttoken")).getBody();
			String token = UUID.randomUUID().toString();
			tokens.put(token, String.valueOf(claims.get("arrayID")));
			return new Object[] { 200, token };
		}
		if (!tokens.containsKey(String.valueOf(headers.get("authorization")))) {
			return new Object[] { 401, error("Invalid authorization token") };
		}
		if (resource.startsWith("array/")) {
			String id = resource.substring("array/".length());
			if (!keys.containsKey(id)) {
				return new Object[] { 400, error("Array " + id + " is not registered") };
			}
			if (method.equals("PUT")) {
				arrayStatus.put(id, (String) params.get("status"));
				arrayUpdated.put(id, System.currentTimeMillis());
			} else if (method.equals("DELETE")) {
				Map<String, String> a = array(id);
				keys.remove(id);
				arrayStatus.remove(id);
				arrayUpdated.remove(id);
				return new Object[] { 200, a };
			}
			return new Object[] { 200, array(id) };
		}
		synchronized (srgs) {
			if (resource.equals("srgs") && method.equals("POST")) {
				String id = (String) params.get("srgID");
				if (srgs.containsKey(id)) {
					return new Object[] { 409, error("Syncrep group " + id + " is already registered") };
				}
				Map<String, Object> srg = new HashMap<>();
				srg.put("srgID", id);
				srg.put("arrayIDs", params.get("arrayIDs"));
				srg.put("ownerID", ((List<?>) params.get("arrayIDs")).get(0));
				srg.put("status", "");
				srg.put("genID", params.get("genID"));
				srgs.put(id, srg);
				return new Object[] { 201, srg(srg) };
			}
			if (resource.startsWith("srg/")) {
				String id = resource.substring("srg/".length());
				Map<String, Object> srg = srgs.get(id);
				if (srg == null) {
					return new Object[] { 400, error("Syncrep group " + id + " is not registered") };
				}
				if (method.equals("PUT")) {
					if (!String.valueOf(srg.get("genID")).equals(params.get("prevGenID"))) {
						return new Object[] { 409, error("Generation " + params.get("prevGenID") + " of syncrep group " + id
								+ " is not the current one (" + srg.get("genID") + ")") };
					}
					if (!((List<?>) srg.get("arrayIDs")).contains(params.get("ownerID"))) {
						return new Object[] { 400, error("Array " + params.get("ownerID") + " is not a member of " + id) };
					}
					srg.put("ownerID", params.get("ownerID"));
					srg.put("status", params.get("status"));
					srg.put("genID", params.get("genID"));
				} else if (method.equals("DELETE")) {
					srgs.remove(id);
				}
				return new Object[] { 200, srg(srg) };
			}
		}
		return new Object[] { 404, error("no such resource " + path) };
	}

	private Map<String, String> array(String id) {
		Map<String, String> a = new HashMap<>();
		a.put("arrayID", id);
		a.put("status", arrayStatus.get(id));
		a.put("timeElapsedMs", String.valueOf(System.currentTimeMillis() - arrayUpdated.get(id)));
		return a;
	}

	/** Values as strings: the callers read them as Map<String, String>. */
	private static Map<String, String> srg(Map<String, Object> srg) {
		Map<String, String> m = new HashMap<>();
		for (String k : new String[] { "srgID", "ownerID", "status", "genID" }) {
			m.put(k, String.valueOf(srg.get(k)));
		}
		return m;
	}

	/** java stubs.quorum.QuorumWitness <host> <port> <prefix> <pass phrase> (with the javax.net.ssl.* key store) */
	public static void main(String[] args) throws Exception {
		new QuorumWitness(args[0], Integer.parseInt(args[1]), args[2], args[3]).run();
	}
}
