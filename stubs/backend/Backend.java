/*
 * Stands in for the app's backend, which this project can't have: it serves on this machine's
 * loopback only the calls that the trip and panic screens make, answering from the trips and
 * panics of a JSON data file and from the state those calls build up in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token in each query names the driver. A trip is offered to every driver until it is
 * assigned (its "asignado_a" in the data, or an accept) or withdrawn ("retirado": true in the
 * data), and no longer to a driver that ignored it. A panic is pending for every driver until its
 * "cupo" of accepting drivers is full, and no longer for one that accepted or rejected it.
 */
public class Backend {

	private final Map<Integer, JSONObject> viajes = new LinkedHashMap<>();
	private final Map<Integer, String> asignados = new HashMap<>();
	private final Map<Integer, Set<String>> ignorados = new HashMap<>();
	private final Map<Integer, JSONObject> panicos = new LinkedHashMap<>();
	/** Per panic, the drivers that joined it and their position. */
	private final Map<Integer, Map<String, String>> acudientes = new HashMap<>();
	private final Map<Integer, Set<String>> rechazos = new HashMap<>();
	private final HttpServer server;

	/** Starts on the given loopback port (0 picks a free one) with the data file at dataFile. */
	public static Backend start(int port, String dataFile) throws IOException, JSONException {
		Backend backend = new Backend(port, new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
		System.out.println("Backend at " + backend.url());
		return backend;
	}

	private Backend(int port, JSONObject data) throws IOException, JSONException {
		JSONArray v = data.getJSONArray("viajes");
		for (int i = 0; i < v.length(); i++) {
			JSONObject viaje = v.getJSONObject(i);
			viajes.put(viaje.getInt("id"), viaje);
			ignorados.put(viaje.getInt("id"), new HashSet<>());
			if (viaje.has("asignado_a")) {
				asignados.put(viaje.getInt("id"), viaje.getString("asignado_a"));
			}
		}
		JSONArray p = data.getJSONArray("panicos");
		for (int i = 0; i < p.length(); i++) {
			JSONObject panico = p.getJSONObject(i);
			panicos.put(panico.getInt("panico_id"), panico);
			acudientes.put(panico.getInt("panico_id"), new HashMap<>());
			rechazos.put(panico.getInt("panico_id"), new HashSet<>());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/** The trip with this id as the backend holds it, for the push that offers it. */
	public synchronized String viaje(int id) {
		return viajes.get(id).toString();
	}

	/** The panic with this id, for the push that announces it. */
	public synchronized String panico(int id) {
		return panicos.get(id).toString();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = form(body);
		String token = query.getOrDefault("token", "");
		String[] answer;
		try {
			switch (exchange.getRequestMethod() + " " + path) {
				case "GET /api/conductor/ofrecidos": answer = ofrecidos(token); break;
				case "POST /api/conductor/aceptar": answer = aceptarViaje(token, Integer.parseInt(form.get("viaje_id"))); break;
				case "POST /api/conductor/ignorar": answer = ignorar(token, Integer.parseInt(form.get("viaje_id"))); break;
				case "GET /api/panico/pendientes": answer = pendientes(token); break;
				case "POST /api/panico/aceptar": answer = aceptarPanico(token, Integer.parseInt(form.get("panico_id")), form.get("lat") + "," + form.get("lng")); break;
				case "POST /api/conductor/rechazar": answer = rechazar(token, Integer.parseInt(form.get("panico_id"))); break;
				default: answer = new String[] {"404", "No existe " + path};
			}
		} catch (RuntimeException | JSONException e) {
			answer = new String[] {"400", "Pedido incorrecto: " + e.getMessage()};
		}
		System.out.println("backend: " + exchange.getRequestMethod() + " " + path + " " + body + " -> " + answer[0]);
		byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length > 0 ? bytes.length : -1);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<>();
		if (text == null || text.isEmpty()) {
			return fields;
		}
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private boolean ofrecido(int id, String token) {
		JSONObject viaje = viajes.get(id);
		return viaje != null && !asignados.containsKey(id) && !viaje.optBoolean("retirado") && !ignorados.get(id).contains(token);
	}

	private String[] ofrecidos(String token) {
		JSONArray lista = new JSONArray();
		for (Map.Entry<Integer, JSONObject> e : viajes.entrySet()) {
			if (ofrecido(e.getKey(), token)) {
				lista.put(e.getValue());
			}
		}
		return new String[] {"200", lista.toString()};
	}

	private String[] aceptarViaje(String token, int id) {
		if (ofrecido(id, token)) {
			asignados.put(id, token);
			return new String[] {"200", String.valueOf(System.currentTimeMillis())};
		}
		if (asignados.containsKey(id) && !asignados.get(id).equals(token)) {
			return new String[] {"409", "El viaje fue asignado a otro chofer, usted no ha sido tomado en cuenta."};
		}
		if (viajes.containsKey(id) && viajes.get(id).optBoolean("retirado")) {
			return new String[] {"410", "La solicitud fue retirada por el pasajero."};
		}
		return new String[] {"404", "El viaje ya no se encuentra disponible."};
	}

	private String[] ignorar(String token, int id) {
		if (ignorados.containsKey(id)) {
			ignorados.get(id).add(token);
		}
		return new String[] {"200", ""};
	}

	private boolean pendiente(int id, String token) throws JSONException {
		Map<String, String> acudieron = acudientes.get(id);
		return acudieron.size() < panicos.get(id).getInt("cupo") && !acudieron.containsKey(token) && !rechazos.get(id).contains(token);
	}

	private String[] pendientes(String token) throws JSONException {
		JSONArray lista = new JSONArray();
		for (Map.Entry<Integer, JSONObject> e : panicos.entrySet()) {
			if (pendiente(e.getKey(), token)) {
				lista.put(new JSONObject(e.getValue().toString()).put("id", e.getKey()));
			}
		}
		return new String[] {"200", lista.toString()};
	}

	private String[] aceptarPanico(String token, int id, String posicion) throws JSONException {
		if (!panicos.containsKey(id)) {
			return new String[] {"404", "El panico ya no se encuentra disponible"};
		}
		Map<String, String> acudieron = acudientes.get(id);
		if (acudieron.size() >= panicos.get(id).getInt("cupo")) {
			return new String[] {"409", JSONObject.quote("panic-fill")};
		}
		acudieron.put(token, posicion);
		return new String[] {"200", ""};
	}

	private String[] rechazar(String token, int id) {
		if (rechazos.containsKey(id)) {
			rechazos.get(id).add(token);
		}
		return new String[] {"200", ""};
	}
}
