/*
 * Serves an HTTP login, user and group API from users fixed at construction, keeping issued tokens
 * in memory. handle drops everything before "/v2/", so any base path works. A login returns a
 * random token, and every other call, unknown ones included, needs that exact token in the
 * Authorization header. Group changes edit the stored user's JSON array in place, and each answer
 * strips the password through view.
 */
package stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the NCIIMS identity service (sign-in; setting "nciims", ros.CNciims), plain HTTP on a
 * loopback port. It knows the users it is started with, "name:password:group;group"; the base
 * address is any path ending in "/" (e.g. http://127.0.0.1:8911/ims/), the calls follow it:
 * POST v2/login, GET v2/users/me, DELETE v2/logout, GET v2/users?filter=, GET v2/groups,
 * PUT and DELETE v2/users/{id}/groups/{gid} (ids are the names).
 */
public class CNciimsStub {

	public final HttpServer server;
	final Map<String, JSONObject> users = new ConcurrentHashMap<>(); // name -> {id, username, password, groups}
	final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user name

	public CNciimsStub(int port, String... users) throws Exception {
		for (String u : users) {
			String[] f = u.split(":", 3);
			JSONArray groups = new JSONArray();
			for (String g : f.length > 2 && !f[2].isEmpty() ? f[2].split(";") : new String[0]) {
				groups.put(group(g));
			}
			this.users.put(f[0], new JSONObject().put("id", f[0]).put("username", f[0]).put("password", f[1]).put("groups", groups));
		}
		server = CStub.http(port);
		server.createContext("/", this::handle);
		CStub.started(server, "NCIIMS stand-in");
	}

	static JSONObject group(String name) {
		return new JSONObject().put("id", name).put("name", name).put("description", name);
	}

	JSONObject success(Object o) {
		return new JSONObject().put("success", o);
	}

	void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String call = ex.getRequestMethod() + " " + path.substring(path.indexOf("/v2/") + 1);
		if (call.equals("POST v2/login")) {
			JSONObject in = CStub.body(ex);
			JSONObject u = users.get(in.optString("username"));
			if (u == null || !u.getString("password").equals(in.optString("password"))) {
				CStub.json(ex, 401, new JSONObject().put("error", "invalid credentials"));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, u.getString("username"));
			CStub.json(ex, 200, success(new JSONObject().put("token", token)));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		JSONObject me = auth == null || !tokens.containsKey(auth) ? null : users.get(tokens.get(auth));
		if (me == null) {
			CStub.json(ex, 401, new JSONObject().put("error", "bad token"));
			return;
		}
		String[] p = call.split("/");
		if (call.equals("GET v2/users/me")) {
			CStub.json(ex, 200, success(view(me)));
		} else if (call.equals("DELETE v2/logout")) {
			tokens.remove(auth);
			CStub.json(ex, 200, success(new JSONObject()));
		} else if (call.equals("GET v2/users")) {
			String filter = ex.getRequestURI().getQuery() == null ? "all" : ex.getRequestURI().getQuery().replaceFirst("^filter=", "");
			JSONArray list = new JSONArray();
			for (JSONObject u : users.values()) {
				if (filter.equals("all") || u.getString("username").contains(filter)) {
					list.put(view(u));
				}
			}
			CStub.json(ex, 200, success(new JSONObject().put("users", list)));
		} else if (call.equals("GET v2/groups")) {
			Map<String, JSONObject> groups = new java.util.TreeMap<>();
			for (JSONObject u : users.values()) {
				for (Object g : u.getJSONArray("groups")) {
					groups.put(((JSONObject) g).getString("name"), (JSONObject) g);
				}
			}
			CStub.json(ex, 200, success(new JSONObject().put("groups", new JSONArray(groups.values()))));
		} else if (p.length == 5 && p[1].equals("users") && p[3].equals("groups") && users.containsKey(p[2])
				&& (p[0].equals("PUT v2") || p[0].equals("DELETE v2"))) {
			JSONArray groups = users.get(p[2]).getJSONArray("groups");
			for (int i = groups.length() - 1; i >= 0; i--) {
				if (groups.getJSONObject(i).getString("id").equals(p[4])) {
					groups.remove(i);
				}
			}
			if (p[0].startsWith("PUT")) {
				groups.put(group(p[4]));
			}
			CStub.json(ex, 200, success(view(users.get(p[2]))));
		} else {
			CStub.json(ex, 404, new JSONObject().put("error", "no such call: " + call));
		}
	}

	// a user without the password
	static JSONObject view(JSONObject u) {
		JSONObject v = new JSONObject(u.toString());
		v.remove("password");
		return v;
	}

	/** args: port, then users as name:password:group;group */
	public static void main(String[] args) throws Exception {
		new CNciimsStub(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
	}
}
