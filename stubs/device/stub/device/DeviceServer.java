// Stand-in for the meters on the local network (a Mirubox's own access point, a WiBeee and a
// three-phase box): answers the paths the app requests, keeps what it is told (the network to
// join, its password, the server, the phase sequence) and answers with it. Its identity and the
// networks it sees come from its data file. Run: DeviceServer <port> <data file>
package stub.device;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceServer {

    private final JSONObject state;
    private final HttpServer server;
    private boolean scanned;

    private DeviceServer(JSONObject state, int port) throws IOException {
        this.state = state;
        // This listens only on the loopback address, so only programs on this machine can reach
        // it, unlike the meters it stands in for, which are reached over the local network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DeviceServer start(int port, String dataJson) throws IOException {
        try {
            return new DeviceServer(new JSONObject(dataJson), port);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 1 ? args[1] : "stubs/device/device.json";
        DeviceServer device = start(Integer.parseInt(args.length > 0 ? args[0] : "8081"), new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("Device stand-in at " + device.host());
    }

    /** The address the app's device settings take: 127.0.0.1:port. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the device holds now, as the data file's form. */
    public synchronized JSONObject state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), readBody(exchange.getRequestBody()));
            }
        } catch (JSONException e) {
            reply = null;
        }
        byte[] bytes = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String answer(String path, Map<String, String> query, String body) throws JSONException {
        String id = state.getString("id");
        JSONArray networks = state.getJSONArray("networks");
        JSONObject wifi = state.getJSONObject("wifi");
        switch (path) {
            case "/gainspan/system/prov/ap_list": {
                StringBuilder xml = new StringBuilder("<ap_list>");
                for (int i = 0; i < networks.length(); i++) {
                    JSONObject n = networks.getJSONObject(i);
                    xml.append("<ap><ssid>").append(escape(n.getString("ssid"))).append("</ssid><channel>").append(n.get("channel"))
                            .append("</channel><security>").append(n.getString("security")).append("</security><rssi>")
                            .append(n.get("rssi")).append("</rssi></ap>");
                }
                return xml.append("</ap_list>").toString();
            }
            case "/gainspan/system/config/network": {
                if (tag(body, "mode") != null) {
                    wifi.put("mode", tag(body, "mode"));
                    return "<status>ok</status>";
                }
                String ssid = tag(body, "ssid");
                if (ssid == null || network(ssid) == null) return "<status>error</status>";
                wifi.put("ssid", ssid).put("key", tag(body, "password")).put("channel", tag(body, "channel")).put("security", tag(body, "security"));
                return "<status>ok</status>";
            }
            case "/services/user/devices.xml":
                return "<devices><id>" + id + "</id></devices>";
            case "/services/user/values.xml": {
                if (id.equals(query.get("id"))) {
                    return "<values>" + textVariable("ssid", wifi.getString("ssid")) + textVariable("securKey", wifi.getString("key"))
                            + textVariable("keyEnc", wifi.getString("security")) + "</values>";
                }
                String var = query.get("var") == null ? "" : query.get("var");
                String[] names = {"model", "macAddr", "phasesSequence", "pact"};
                String[] keys = {"model", "mac", "phases_sequence", "pact"};
                for (int i = 0; i < names.length; i++) {
                    if (var.equals(id + "." + names[i])) {
                        return "<values><variable><id>" + var + "</id><value>" + state.get(keys[i]) + "</value></variable></values>";
                    }
                }
                return null;
            }
            case "/scan.cgi":
                if (query.containsKey("scan")) scanned = true;
                return query.containsKey("getAllBss") && !scanned ? "Fail" : "Success";
            case "/scanallresults.xml": {
                StringBuilder xml = new StringBuilder("<response>");
                for (int i = 0; i < networks.length(); i++) {
                    JSONObject n = networks.getJSONObject(i);
                    xml.append("<bss><name>").append(escape(n.getString("ssid"))).append("</name><channel>").append(n.get("channel"))
                            .append("</channel><privacy>").append(n.get("privacy")).append("</privacy><strength>")
                            .append(n.get("strength")).append("</strength></bss>");
                }
                return xml.append("</response>").toString();
            }
            case "/config_value":
                if (query.containsKey("phases_sequence")) state.put("phases_sequence", query.get("phases_sequence"));
                if (query.containsKey("name")) state.put("dhcp", query.get("dhcp"));
                if (query.containsKey("ssid")) wifi.put("pending_ssid", query.get("ssid")).put("pending_security", query.get("security"));
                if (query.containsKey("pass")) wifi.put("pending_key", query.get("pass"));
                if ("true".equals(query.get("reset"))) {
                    // A reset applies the network it was told to join
                    wifi.put("ssid", wifi.optString("pending_ssid", wifi.getString("ssid")))
                            .put("key", wifi.optString("pending_key", ""))
                            .put("security", wifi.optString("pending_security", wifi.getString("security")));
                }
                return "OK";
            case "/configura_server":
                state.put("server", query.get("URLServidor") + ":" + query.get("portServidor"));
                return "OK";
        }
        return null;
    }

    private JSONObject network(String ssid) throws JSONException {
        JSONArray networks = state.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            if (networks.getJSONObject(i).getString("ssid").equals(ssid)) return networks.getJSONObject(i);
        }
        return null;
    }

    private static String textVariable(String name, String value) {
        return "<variable><id><text>" + name + "</text></id><value><text>" + escape(value) + "</text></value></variable>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
