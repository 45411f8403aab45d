// Stand-in for the app's REST API (the real one cannot be had here): a small HTTP server that
// computes every answer from its data file and from what earlier calls changed.
// Run: ApiServer <port> <data file>; the API is then at http://127.0.0.1:<port>/api/v2
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ApiServer {

    static final String PREFIX = "/api/v2";

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, Integer> tokens = new HashMap<>();
    private int nextId = 1000;

    private ApiServer(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** Starts on the port (0: any free one) with the data file's content. */
    public static ApiServer start(int port, String dataJson) throws IOException {
        try {
            return new ApiServer(new JSONObject(dataJson), port);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 1 ? args[1] : "stubs/api/data.json";
        ApiServer api = start(Integer.parseInt(args.length > 0 ? args[0] : "8080"), new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("API stand-in at " + api.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        final int code;
        final String body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body.toString();
        }
    }

    private static Reply error(int code, String message) {
        try {
            return new Reply(code, new JSONObject().put("message", message));
        } catch (JSONException e) {
            return new Reply(code, "{}");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(PREFIX.length()),
                        exchange.getRequestHeaders().getFirst("Authorization"), readBody(exchange.getRequestBody()));
            }
        } catch (Exception e) {
            reply = error(400, e.toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        String text = out.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private Reply route(String method, String path, String auth, JSONObject body) throws Exception {
        List<String> s = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) s.add(part);
        String first = s.isEmpty() ? "" : s.get(0);

        if (first.equals("login") && method.equals("POST")) return login(body);
        if (first.equals("register") && method.equals("POST")) return register(body);
        if (first.equals("countries")) return new Reply(200, data.getJSONArray("countries"));

        JSONObject user = tokens.containsKey(token(auth)) ? find("accounts", "id", tokens.get(token(auth))) : null;
        if (user == null) return error(401, "Not logged in");
        int userId = user.getInt("id");

        if (first.equals("device_types")) return new Reply(200, data.getJSONArray("device_types"));
        if (first.equals("appliance_types")) return new Reply(200, data.getJSONArray("appliance_types"));
        if (first.equals("me")) {
            if (method.equals("PUT")) {
                for (String key : new String[]{"name", "language", "country", "timezone"}) {
                    if (body.has(key)) user.put(key, body.get(key));
                }
            }
            return new Reply(200, publicUser(user));
        }
        if (first.equals("users") && s.size() == 3) {
            if (Integer.parseInt(s.get(1)) != userId) return error(403, "Another user");
            switch (s.get(2)) {
                case "building_groups":
                    return method.equals("POST") ? createGroup(userId, body) : new Reply(200, all("groups", "user_id", userId));
                case "buildings":
                    return new Reply(200, all("buildings", "user_id", userId));
                case "meters":
                    return registerMeter(userId, body);
            }
        }
        if (first.equals("building_groups") && s.size() >= 2) {
            JSONObject group = find("groups", "id", Integer.parseInt(s.get(1)));
            if (group == null || group.getInt("user_id") != userId) return error(404, "No such group");
            if (s.size() == 2) return changeGroup(method, group, body);
            Map<String, String> args = new HashMap<>();
            for (int i = 3; i + 1 < s.size(); i += 2) args.put(s.get(i), s.get(i + 1));
            return groupRoute(group, s.get(2), args);
        }
        if (first.equals("buildings") && s.size() >= 3) {
            JSONObject building = find("buildings", "id", Integer.parseInt(s.get(1)));
            if (building == null || building.getInt("user_id") != userId) return error(404, "No such building");
            if (s.get(2).equals("appliances")) return new Reply(200, all("appliances", "building_id", building.getInt("id")));
            if (!s.get(2).equals("meters")) return error(404, "No route " + path);
            if (s.size() == 3) return new Reply(200, all("meters", "building_id", building.getInt("id")));
            JSONObject meter = find("meters", "meter_id", Integer.parseInt(s.get(3)));
            if (meter == null || meter.getInt("building_id") != building.getInt("id")) return error(404, "No such meter");
            if (s.size() == 4) return new Reply(200, meterJson(meter));
            if (s.get(4).equals("update_firmware") && method.equals("POST")) return updateFirmware(meter);
            if (s.get(4).equals("channels") && s.size() == 7 && s.get(6).equals("last")) {
                return new Reply(200, channelLast(meter, Integer.parseInt(s.get(5))));
            }
        }
        if (first.equals("appliances") && s.size() == 2 && method.equals("PUT")) {
            JSONObject appliance = find("appliances", "id", Integer.parseInt(s.get(1)));
            JSONObject building = appliance == null ? null : find("buildings", "id", appliance.getInt("building_id"));
            if (building == null || building.getInt("user_id") != userId) return error(404, "No such appliance");
            for (String key : new String[]{"name", "type_id", "power"}) {
                if (body.has(key)) appliance.put(key, body.get(key));
            }
            return new Reply(200, appliance);
        }
        return error(404, "No route " + method + " " + path);
    }

    /** A text field of a request; "" when it is missing or null. */
    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key);
    }

    private static String token(String auth) {
        return auth != null && auth.startsWith("Token ") ? auth.substring(6) : "";
    }

    // ---------------------------------------------------------------- accounts

    private Reply login(JSONObject body) throws Exception {
        JSONObject user = find("accounts", "email", text(body, "email"));
        if (user == null || !user.getString("password").equals(text(body, "password"))) {
            return error(401, "No account with this email and password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getInt("id"));
        return new Reply(200, new JSONObject().put("token", token));
    }

    private Reply register(JSONObject body) throws Exception {
        String email = text(body, "email").trim();
        if (email.isEmpty() || text(body, "password").isEmpty()) return error(400, "Email and password are needed");
        if (find("accounts", "email", email) != null) return error(409, "This email already has an account");
        JSONObject user = new JSONObject().put("id", nextId++).put("email", email).put("password", body.getString("password"))
                .put("name", body.optString("name")).put("language", body.optString("language")).put("country", body.optString("country"))
                .put("timezone", body.optString("timezone")).put("account_id", body.optInt("account_id"))
                .put("commercial_check", body.optInt("commercial_check"));
        data.getJSONArray("accounts").put(user);
        return new Reply(201, publicUser(user));
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    // ---------------------------------------------------------------- groups

    private Reply createGroup(int userId, JSONObject body) throws Exception {
        if (text(body, "name").isEmpty()) return error(400, "A group needs a name");
        JSONObject group = new JSONObject().put("id", nextId++).put("user_id", userId).put("name", body.getString("name"))
                .put("buildings", ownBuildings(userId, body.optJSONArray("buildings")));
        data.getJSONArray("groups").put(group);
        return new Reply(201, group);
    }

    private Reply changeGroup(String method, JSONObject group, JSONObject body) throws Exception {
        if (method.equals("DELETE")) {
            remove("groups", group);
            return new Reply(200, new JSONObject());
        }
        if (!method.equals("PUT")) return new Reply(200, group);
        if (body.has("name")) group.put("name", body.getString("name"));
        if (body.has("buildings")) group.put("buildings", ownBuildings(group.getInt("user_id"), body.getJSONArray("buildings")));
        return new Reply(200, group);
    }

    /** Of the building ids given, those of the user's own buildings. */
    private JSONArray ownBuildings(int userId, JSONArray ids) throws JSONException {
        JSONArray own = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject building = find("buildings", "id", ids.getInt(i));
            if (building != null && building.getInt("user_id") == userId) own.put(ids.getInt(i));
        }
        return own;
    }

    private Reply groupRoute(JSONObject group, String route, Map<String, String> args) throws Exception {
        List<JSONObject> meters = groupMeters(group);
        JSONObject tariff = group.optJSONObject("tariff");
        double price = tariff == null ? 0 : tariff.optDouble("cost", 0);
        switch (route) {
            case "last":
                return new Reply(200, last(meters, -1));
            case "current_tariff_cost":
                if (tariff == null) return error(404, "The group has no tariff");
                return new Reply(200, tariff);
            case "distribution":
            case "distribution_energy_cost": {
                double kWh = Readings.energy(meters, time(args.get("start")), time(args.get("end")), Readings.CONSUMPTION) / 1000;
                return new Reply(200, new JSONObject().put("energy", kWh).put("cost", kWh * price));
            }
            case "data":
            case "energy_cost_me": {
                String unit = args.get("time_unit");
                double factor = (unit.equals("minutes") ? 1 : 0.001) * (route.equals("data") ? 1 : price);
                JSONArray points = new JSONArray();
                for (Map.Entry<String, double[]> bucket : Readings.buckets(meters, time(args.get("start")), time(args.get("end")), unit).entrySet()) {
                    points.put(new JSONObject().put("datetime", bucket.getKey()).put("value", bucket.getValue()[0] * factor));
                }
                return new Reply(200, points);
            }
            case "solar":
                return new Reply(200, Readings.solar(meters, time(args.get("start")), time(args.get("end")), args.get("time_unit")));
            case "tariff_advice":
                return new Reply(200, Readings.tariffAdvice(meters, tariff, price));
        }
        return error(404, "No route " + route);
    }

    private List<JSONObject> groupMeters(JSONObject group) throws JSONException {
        List<JSONObject> meters = new ArrayList<>();
        JSONArray buildings = group.optJSONArray("buildings");
        JSONArray all = data.getJSONArray("meters");
        for (int i = 0; i < all.length(); i++) {
            for (int j = 0; buildings != null && j < buildings.length(); j++) {
                if (all.getJSONObject(i).getInt("building_id") == buildings.getInt(j)) meters.add(all.getJSONObject(i));
            }
        }
        return meters;
    }

    /**
     * The newest reading of the meters (of one channel when channel is not -1): the net power
     * drawn from the grid, with direction -1 when it is sent out. -999 when no meter reports.
     */
    private static JSONObject last(List<JSONObject> meters, int channel) throws JSONException {
        long now = System.currentTimeMillis();
        double net = 0;
        double voltage = 0;
        boolean reporting = false;
        for (JSONObject meter : meters) {
            long t = Readings.newest(meter, now);
            if (t < 0) continue;
            reporting = true;
            voltage = Readings.of(meter).optDouble("voltage", 230);
            double consumption = Readings.power(meter, t, Readings.CONSUMPTION);
            double generation = Readings.power(meter, t, Readings.GENERATION);
            net += channel == -1 ? consumption - generation : isSolar(meter, channel) ? generation : consumption;
        }
        if (!reporting) {
            return new JSONObject().put("power", -999).put("direction", 1).put("voltage", 0).put("intensity", 0);
        }
        double power = Math.round(Math.abs(net) * 10) / 10.0;
        return new JSONObject().put("power", power).put("direction", net < 0 ? -1 : 1)
                .put("voltage", voltage).put("intensity", Math.round(power / voltage * 100) / 100.0);
    }

    private static boolean isSolar(JSONObject meter, int channel) throws JSONException {
        JSONArray channels = meter.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("channel_id") == channel) return channels.getJSONObject(i).optBoolean("direction");
        }
        return false;
    }

    // ---------------------------------------------------------------- meters

    private static JSONObject meterJson(JSONObject meter) throws JSONException {
        JSONObject copy = new JSONObject(meter.toString());
        copy.remove("readings");
        return copy;
    }

    private static JSONObject channelLast(JSONObject meter, int channel) throws JSONException {
        List<JSONObject> one = new ArrayList<>();
        one.add(meter);
        return last(one, channel);
    }

    /** Installs the pending firmware: its version is the dotted number that ends last_fw_url's file name. */
    private static Reply updateFirmware(JSONObject meter) throws JSONException {
        JSONObject info = meter.getJSONObject("meter");
        String url = info.optString("last_fw_url");
        if (url.isEmpty()) return error(409, "No pending firmware");
        String file = url.substring(url.lastIndexOf('/') + 1);
        info.put("fw", file.replaceAll("^.*?([0-9]+(\\.[0-9]+)+)\\.bin$", "$1")).put("last_fw_url", "").put("last_fw_md5", "");
        return new Reply(200, meterJson(meter));
    }

    /** Registers the meter that this code (or a WiBeee's MAC) names in the user's first building. */
    private Reply registerMeter(int userId, JSONObject body) throws JSONException {
        JSONObject code = find("codes", "code", body.optString("code").replace(":", "").toUpperCase(Locale.US));
        if (code == null) return error(404, "Unknown meter code");
        if (code.optBoolean("registered")) return error(409, "This meter is already registered");
        JSONArray buildings = all("buildings", "user_id", userId);
        JSONObject building = buildings.length() > 0 ? buildings.getJSONObject(0) : null;
        if (building == null) {
            building = new JSONObject().put("id", nextId++).put("user_id", userId).put("name", "Home");
            data.getJSONArray("buildings").put(building);
        }
        int id = nextId++;
        JSONObject meter = new JSONObject().put("meter_id", id).put("building_id", building.getInt("id"))
                .put("description", code.optString("description")).put("phase_system", code.optString("phase_system"))
                .put("meter", new JSONObject().put("id", id).put("sid", code.getString("code")).put("meter_type_id", code.getString("meter_type_id"))
                        .put("fw", code.optString("fw")).put("last_fw_url", "").put("last_fw_md5", "").put("is_mandatory", false))
                .put("channels", new JSONArray().put(new JSONObject().put("channel_id", 1).put("description", "General").put("main_connection", true)));
        data.getJSONArray("meters").put(meter);
        code.put("registered", true);
        return new Reply(201, meter);
    }

    // ---------------------------------------------------------------- data helpers

    private JSONObject find(String list, String key, Object value) throws JSONException {
        JSONArray array = data.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.getJSONObject(i).opt(key)).equals(String.valueOf(value))) return array.getJSONObject(i);
        }
        return null;
    }

    private JSONArray all(String list, String key, int value) throws JSONException {
        JSONArray array = data.getJSONArray(list);
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.optInt(key) == value) result.put(list.equals("meters") ? meterJson(item) : item);
        }
        return result;
    }

    private void remove(String list, JSONObject item) throws JSONException {
        JSONArray array = data.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i) == item) {
                array.remove(i);
                return;
            }
        }
    }

    /** A time in a path: "2024-03-01T23:00:00Z", in UTC. */
    static long time(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text).getTime();
    }
}
