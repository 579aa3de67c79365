// Stand-in for the app's PHP backend (app_php/mob_*.php), its picture folders and the chart QR
// service, none of which can be had here: a small HTTP server on 127.0.0.1:80 doing the
// backend's work on an in-memory store filled from stubs/seed.json. stubs/hosts points the
// code's host names here.
package name.zalrilin.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	static final String SEED = "stubs/seed.json";
	static final String[] KINDS = {"flyers", "coupons", "catalogues", "menus"};
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

	private static Backend running;

	/** The store: the seed's lists, changed by each request. */
	JSONObject db;
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	final String hash;
	/** How many backend requests (app_php) arrived, to tell whether the app sent one. */
	public int requests;

	/** Starts the server once per JVM (a later call hands back the running one). */
	public static synchronized Backend start() throws IOException, JSONException {
		if (running != null) return running;
		Backend backend = new Backend();
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			throw new IOException("127.0.0.1:80 is taken: another backend stand-in runs already", e);
		}
		server.createContext("/", backend::handle);
		server.start();
		running = backend;
		return backend;
	}

	Backend() throws IOException, JSONException {
		hash = md5("APP_SECRET_PLACEHOLDER");
		reset();
	}

	/** Drops every change: the store is the seed again. */
	public synchronized void reset() throws IOException, JSONException {
		db = new JSONObject(new String(Files.readAllBytes(new File(SEED).toPath()), StandardCharsets.UTF_8));
		uploads.clear();
	}

	/** The store, for a check of what the server keeps. */
	public synchronized JSONObject store() {
		return db;
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "application/json";
		int status = 200;
		try {
			synchronized (this) {
				if (path.startsWith("/app_php/")) {
					requests++;
					Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					if (!hash.equals(form.get("hash_app"))) {
						status = 403;
						body = code("9999").toString().getBytes(StandardCharsets.UTF_8);
					} else {
						body = api(path.substring(9), form).toString().getBytes(StandardCharsets.UTF_8);
					}
				} else if (path.equals("/chart")) {
					Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
					String[] size = q.get("chs").split("x");
					body = qr(q.get("chl"), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
					type = "image/png";
				} else {
					// Any path nobody uploaded gets a placeholder picture with status 200, where a
					// web server answers a missing file with 404.
					body = uploads.containsKey(path) ? uploads.get(path) : placeholder(path);
					type = uploads.containsKey(path) ? "image/jpeg" : "image/png";
				}
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	JSONObject api(String page, Map<String, String> f) throws Exception {
		switch (page) {
			case "mob_login.php": {
				JSONObject u = userByEmail(f.get("app_email"));
				if (u == null || !u.getString("password").equals(f.get("app_password"))) return code("2120");
				if (!u.getBoolean("active")) return code("2121");
				JSONObject r = code(u.optBoolean("first_login") ? "2122" : "2123").put("id", u.getString("id")).put("type", u.getString("type"));
				u.put("first_login", false);
				return r;
			}
			case "mob_register.php": {
				JSONObject u = userByEmail(f.get("app_email"));
				if (u != null) return code(u.getBoolean("active") ? "0122" : "0121");
				JSONObject n = new JSONObject().put("id", nextId("users")).put("email", f.get("app_email"))
						.put("password", f.get("app_password")).put("type", f.get("app_type")).put("active", false)
						.put("first_login", true).put("fb", "null").put("image", "0").put("bcard", "0");
				db.getJSONArray("users").put(n);
				return code("0123");
			}
			case "mob_user_info.php": {
				JSONObject u = user(f.get("app_id"));
				if (u == null) return code("4102");
				JSONObject r = brief(u);
				for (String k : new String[] {"email", "address", "phone", "mobile", "web", "skype", "wifipass"}) r.put(k, u.optString(k));
				return r.put("id_user", u.getString("id"));
			}
			case "mob_edit_userprofile.php": {
				JSONObject u = user(f.get("app_id"));
				String[] fields = u.getString("type").equals("0")
						? new String[] {"name", "surname", "job", "at"} : new String[] {"company", "sector", "wifipass", "vat"};
				String[] rest = {"address", "", "city", "country", "mobile", "phone", "web", "skype"};
				if ("set".equals(f.get("app_action"))) {
					JSONArray data = new JSONArray(f.get("app_data"));
					for (int i = 0; i < 12; i++) {
						String key = i < 4 ? fields[i] : rest[i - 4];
						if (!key.isEmpty()) u.put(key, data.getString(i));
					}
					return code("1000");
				}
				JSONObject r = new JSONObject().put("image", u.getString("image"));
				for (String k : fields) r.put(k, u.optString(k));
				for (String k : rest) if (!k.isEmpty()) r.put(k, u.optString(k));
				return r;
			}
			case "mob_edit_userimage.php": {
				uploads.put("/upload/" + f.get("app_id") + "/profile_small.jpg", Base64.getMimeDecoder().decode(f.get("app_image")));
				user(f.get("app_id")).put("image", "1");
				return code("1000");
			}
			case "mob_user_view_check.php":
				return code(views(f.get("app_id"), f.get("app_target")) ? "3101" : "3102");
			case "mob_view.php": {
				String viewer = f.get("app_id"), viewed = f.get("app_view");
				if (viewer.equals(viewed) || user(viewed) == null || views(viewer, viewed)) return code("4610");
				db.getJSONArray("views").put(new JSONArray().put(viewer).put(viewed));
				update(viewer, 1, viewed);
				update(viewed, 2, viewer);
				return code("4609");
			}
			case "mob_unview.php": {
				int i = viewIndex(f.get("app_id"), f.get("app_unview"));
				if (i < 0) return code("4610");
				db.getJSONArray("views").remove(i);
				return code("4609");
			}
			case "mob_viewers.php":
			case "mob_viewings.php": {
				String id = f.get("app_id");
				boolean viewersOf = page.equals("mob_viewers.php");
				if ("no".equals(f.get("app_me")) && user(id).optBoolean("hide_lists")) return code("4103");
				JSONArray ids = new JSONArray();
				JSONArray views = db.getJSONArray("views");
				for (int i = 0; i < views.length(); i++) {
					JSONArray v = views.getJSONArray(i);
					if (v.getString(viewersOf ? 1 : 0).equals(id)) ids.put(brief(user(v.getString(viewersOf ? 0 : 1))));
				}
				return ids.length() == 0 ? code("4102") : code("4101").put("ids", ids);
			}
			case "mob_search.php": {
				JSONArray ids = new JSONArray();
				JSONArray users = db.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject u = users.getJSONObject(i);
					if (u.getBoolean("active") && !u.getString("id").equals(f.get("app_uid"))
							&& name(u).toLowerCase().contains(f.get("app_query").toLowerCase())) ids.put(brief(u));
				}
				return new JSONObject().put("ids", ids);
			}
			case "mob_get_updates.php": {
				JSONArray ups = new JSONArray();
				JSONArray all = db.getJSONArray("updates");
				for (int i = all.length() - 1; i >= 0; i--) {
					JSONObject up = all.getJSONObject(i);
					if (up.getString("user").equals(f.get("app_id")))
						ups.put(new JSONObject().put("type", up.getString("type")).put("target_id", up.getString("target")).put("date", up.getString("date")));
				}
				return new JSONObject().put("updates", ups);
			}
			case "mob_get_flyers.php": return items("flyers", f.get("app_uid"), false);
			case "mob_get_personal_flyers.php": return items("flyers", f.get("app_uid"), true);
			case "mob_get_coupons.php": return items("coupons", f.get("app_uid"), false);
			case "mob_get_catalogues.php": return items("catalogues", f.get("app_uid"), false);
			case "mob_get_menus.php": return items("menus", f.get("app_uid"), false);
			case "mob_flyer_info.php": return item("flyers", find("flyers", f.get("app_id")));
			case "mob_coupon_info.php": return item("coupons", find("coupons", f.get("app_id")));
			case "mob_catalogue_info.php": return item("catalogues", find("catalogues", f.get("app_id")));
			case "mob_menu_info.php": return item("menus", find("menus", f.get("app_id")));
			case "mob_get_bcards.php": {
				JSONArray cards = new JSONArray();
				JSONArray all = db.getJSONArray("cards");
				for (int i = 0; i < all.length(); i++) {
					JSONArray c = all.getJSONArray(i);
					if (c.getString(0).equals(f.get("app_uid"))) {
						JSONObject u = user(c.getString(1));
						cards.put(new JSONObject().put("id_user", u.getString("id")).put("bcard", u.getString("bcard"))
								.put("name", name(u)).put("email", u.optString("email")).put("sector", sector(u)).put("image", u.getString("image")));
					}
				}
				return new JSONObject().put("bcards", cards);
			}
			case "mob_take_item.php": {
				String kind = f.get("app_type").toLowerCase() + "s";
				JSONObject it = find(kind, f.get("app_item"));
				if (it == null || holds(it, f.get("app_target"))) return code("1001");
				it.getJSONArray("holders").put(f.get("app_target"));
				update(f.get("app_target"), kind.equals("flyers") ? 5 : kind.equals("menus") ? 8 : 6, it.getString("id"));
				return code("1000");
			}
			case "mob_convalidate_coupon.php": {
				JSONObject c = find("coupons", f.get("app_id"));
				if (c == null || !holds(c, f.get("app_target"))) return code("1001");
				if (!c.getString("from").equals(f.get("app_owner"))) return code("1003");
				if (c.getBoolean("used")) return code("1002");
				c.put("used", true);
				return code("1000");
			}
			case "mob_mess_get_inbox.php": {
				JSONArray out = new JSONArray();
				JSONArray inbox = db.getJSONArray("inbox");
				for (int i = inbox.length() - 1; i >= 0; i--) {
					JSONObject e = inbox.getJSONObject(i);
					if (!e.getString("user").equals(f.get("app_id"))) continue;
					JSONObject m = find("messages", e.getString("message"));
					out.put(new JSONObject().put("id_message", m.getString("id")).put("checked", e.getBoolean("checked") ? "1" : "0")
							.put("from", name(user(m.getString("from")))).put("subject", m.getString("subject"))
							.put("text", m.getString("text")).put("date", m.getString("date")));
				}
				return new JSONObject().put("messages", out);
			}
			case "mob_mess_get_outbox.php": {
				JSONArray out = new JSONArray();
				JSONArray all = db.getJSONArray("messages");
				for (int i = all.length() - 1; i >= 0; i--) {
					JSONObject m = all.getJSONObject(i);
					if (!m.getString("from").equals(f.get("app_id")) || m.optBoolean("deleted")) continue;
					StringBuilder to = new StringBuilder();
					for (int t = 0; t < m.getJSONArray("to").length(); t++)
						to.append(t > 0 ? ", " : "").append(name(user(m.getJSONArray("to").getString(t))));
					out.put(new JSONObject().put("id_message", m.getString("id")).put("to", to).put("subject", m.getString("subject"))
							.put("text", m.getString("text")).put("date", m.getString("date")));
				}
				return out.length() == 0 ? code("4102") : code("4101").put("messages", out);
			}
			case "mob_mess_send.php": {
				JSONArray to = new JSONArray(f.get("app_targets"));
				if (to.length() == 0 || f.get("app_subject").isEmpty() || f.get("app_message").isEmpty()) return code("4608");
				for (int t = 0; t < to.length(); t++) if (user(to.getString(t)) == null) return code("4608");
				String id = nextId("messages");
				db.getJSONArray("messages").put(new JSONObject().put("id", id).put("from", f.get("app_id")).put("to", to)
						.put("subject", f.get("app_subject")).put("text", f.get("app_message")).put("date", now()));
				for (int t = 0; t < to.length(); t++)
					db.getJSONArray("inbox").put(new JSONObject().put("message", id).put("user", to.getString(t)).put("checked", false));
				return code("4609");
			}
			case "mob_mess_set_check.php":
			case "mob_mess_delete_in.php": {
				JSONArray inbox = db.getJSONArray("inbox");
				for (int i = 0; i < inbox.length(); i++) {
					JSONObject e = inbox.getJSONObject(i);
					if (e.getString("message").equals(f.get("app_m_id")) && e.getString("user").equals(f.get("app_u_id"))) {
						if (page.equals("mob_mess_set_check.php")) e.put("checked", true);
						else inbox.remove(i);
						return code("1000");
					}
				}
				return code("1001");
			}
			case "mob_mess_delete_out.php": {
				JSONObject m = find("messages", f.get("app_m_id"));
				if (m == null) return code("1001");
				m.put("deleted", true);
				return code("1000");
			}
			case "mob_send_bcard.php": {
				JSONArray to = new JSONArray(f.get("app_targets"));
				for (int t = 0; t < to.length(); t++) {
					if (!hasCard(to.getString(t), f.get("app_id"))) db.getJSONArray("cards").put(new JSONArray().put(to.getString(t)).put(f.get("app_id")));
					update(to.getString(t), 4, f.get("app_id"));
				}
				return code("1000");
			}
			case "mob_send_bcard_email.php": {
				if (!EMAIL.matcher(f.get("app_to")).matches()) return code("1025");
				db.getJSONArray("mails").put(new JSONObject().put("from", f.get("app_id")).put("to", f.get("app_to")));
				return code("1024");
			}
			case "mob_get_online_users.php": {
				double lon = Double.parseDouble(f.get("app_long")), lat = Double.parseDouble(f.get("app_lat"));
				db.getJSONObject("positions").put(f.get("app_id"), new JSONArray().put(lat).put(lon));
				JSONArray near = new JSONArray();
				JSONObject pos = db.getJSONObject("positions");
				for (java.util.Iterator<String> ids = pos.keys(); ids.hasNext();) {
					String id = ids.next();
					JSONArray p = pos.getJSONArray(id);
					if (!id.equals(f.get("app_id")) && Math.abs(p.getDouble(0) - lat) < 0.01 && Math.abs(p.getDouble(1) - lon) < 0.01) {
						JSONObject u = user(id);
						near.put(new JSONObject().put("id_user", id).put("name", name(u)).put("image", u.getString("image")));
					}
				}
				return new JSONObject().put("users", near);
			}
			case "mob_gcm_register.php":
				db.getJSONObject("push").put(f.get("app_id"), f.get("app_regid"));
				return code("1000");
			case "mob_gcm_unregister.php":
				if (f.get("app_regid").equals(db.getJSONObject("push").optString(f.get("app_id")))) db.getJSONObject("push").remove(f.get("app_id"));
				return code("1000");
		}
		return code("404");
	}

	// ---- the store ----

	JSONObject code(String code) throws JSONException {
		return new JSONObject().put("code", code);
	}

	JSONObject find(String list, String id) throws JSONException {
		JSONArray all = db.getJSONArray(list);
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
		return null;
	}

	JSONObject user(String id) throws JSONException {
		return id == null ? null : find("users", id);
	}

	JSONObject userByEmail(String email) throws JSONException {
		JSONArray users = db.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) return users.getJSONObject(i);
		return null;
	}

	String nextId(String list) throws JSONException {
		int max = 0;
		JSONArray all = db.getJSONArray(list);
		for (int i = 0; i < all.length(); i++) max = Math.max(max, Integer.parseInt(all.getJSONObject(i).getString("id")));
		return String.valueOf(max + 1);
	}

	static String name(JSONObject u) throws JSONException {
		return u.getString("type").equals("0") ? (u.optString("name") + " " + u.optString("surname")).trim() : u.optString("company");
	}

	static String sector(JSONObject u) throws JSONException {
		return u.getString("type").equals("0") ? u.optString("job") : u.optString("sector");
	}

	JSONObject brief(JSONObject u) throws JSONException {
		return new JSONObject().put("id", u.getString("id")).put("fb", u.getString("fb")).put("type", u.getString("type"))
				.put("name", name(u)).put("sector", sector(u)).put("city", u.optString("city")).put("country", u.optString("country"))
				.put("image", u.getString("image")).put("bcard", u.getString("bcard"));
	}

	int viewIndex(String viewer, String viewed) throws JSONException {
		JSONArray views = db.getJSONArray("views");
		for (int i = 0; i < views.length(); i++)
			if (views.getJSONArray(i).getString(0).equals(viewer) && views.getJSONArray(i).getString(1).equals(viewed)) return i;
		return -1;
	}

	boolean views(String viewer, String viewed) throws JSONException {
		return viewIndex(viewer, viewed) >= 0;
	}

	boolean hasCard(String holder, String owner) throws JSONException {
		JSONArray cards = db.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++)
			if (cards.getJSONArray(i).getString(0).equals(holder) && cards.getJSONArray(i).getString(1).equals(owner)) return true;
		return false;
	}

	boolean holds(JSONObject item, String user) throws JSONException {
		JSONArray holders = item.getJSONArray("holders");
		for (int i = 0; i < holders.length(); i++) if (holders.getString(i).equals(user)) return true;
		return false;
	}

	void update(String user, int type, String target) throws JSONException {
		db.getJSONArray("updates").put(new JSONObject().put("user", user).put("type", String.valueOf(type)).put("target", target).put("date", now()));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The items a user holds, and those the user publishes (only those with personal). */
	JSONObject items(String kind, String uid, boolean personal) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray all = db.getJSONArray(kind);
		for (int i = 0; i < all.length(); i++) {
			JSONObject it = all.getJSONObject(i);
			if (it.getString("from").equals(uid) || (!personal && holds(it, uid))) out.put(item(kind, it));
		}
		return new JSONObject().put(kind, out);
	}

	JSONObject item(String kind, JSONObject it) throws JSONException {
		if (it == null) return code("1001");
		String key = "id_" + kind.substring(0, kind.length() - 1);
		JSONObject r = new JSONObject().put(key, it.getString("id")).put("from", it.getString("from")).put("title", it.getString("title"))
				.put("date", it.getString("date")).put("user_name", name(user(it.getString("from"))));
		if (kind.equals("flyers")) r.put("path", "upload/" + it.getString("from") + "/flyers/" + it.getString("id") + "/image.jpg");
		if (it.has("pages")) r.put("pages", it.getString("pages"));
		return r;
	}

	// ---- pictures ----

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A plain picture for a path nobody uploaded: one colour a kind, card-shaped or page-shaped. */
	static byte[] placeholder(String path) throws IOException {
		boolean card = path.contains("bcard");
		boolean page = path.contains("/flyers/") || path.contains("/menus/") || path.contains("/catalogues/") || path.contains("/coupons/");
		BufferedImage image = new BufferedImage(card ? 350 : page ? 210 : 100, card ? 200 : page ? 297 : 100, BufferedImage.TYPE_INT_RGB);
		Color color = card ? new Color(250, 245, 225) : page ? new Color(255, 250, 240) : new Color(120, 150, 200);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		return png(image);
	}

	static byte[] qr(String text, int width, int height) throws WriterException, IOException {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++) image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
		return png(image);
	}

	static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
