package stubserver;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.OperatorIntersects;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the GIS and SgtService servers that can't be had here: one HTTP server on
 * 127.0.0.1 serving the made-up data in stubs/data. ArcGIS map services answer
 * /arcgis/rest/services/{name}/MapServer?f=json (service info), .../tile/{level}/{row}/{col} and
 * .../{layer}/query; SgtService answers POST /SgtService.asmx/getddfw and getdkinfo.
 */
public class GisServer {
    /**
     * Under a MapServer only the service info, tile paths and layer 0 queries are answered; ArcGIS
     * Server also serves layer descriptions, export and other operations, which get a 404 or an
     * error here.
     */
    private static final Pattern SERVICE = Pattern.compile("/arcgis/rest/services/(\\w+)/MapServer(?:/(tile/\\d+/\\d+/\\d+|\\d+/query))?");
    private static final Pattern EQUALS = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^']|'')*)'");
    private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s*\\(\\s*('(?:[^']|'')*'(?:\\s*,\\s*'(?:[^']|'')*')*)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'");

    /** Every request answered, as "METHOD path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File data;
    private final HttpServer server;

    public GisServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        requests.add(exchange.getRequestMethod() + " " + path);
        Matcher service = SERVICE.matcher(path);
        if (path.equals("/SgtService.asmx/getddfw")) {
            String orgCode = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .optString("ORGCODE");
            JSONArray points = new JSONArray(read("getddfw.json"));
            JSONArray found = new JSONArray();
            for (int i = 0; i < points.length(); i++) {
                if (orgCode.equals(points.getJSONObject(i).getString("oRGCODE"))) {
                    found.put(points.getJSONObject(i));
                }
            }
            json(exchange, new JSONObject().put("code", 0).put("data", found));
        } else if (path.equals("/SgtService.asmx/getdkinfo")) {
            json(exchange, new JSONObject().put("code", 0).put("data", new JSONArray(read("getdkinfo.json"))));
        } else if (!service.matches() || !new File(data, service.group(1) + ".json").isFile()) {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        } else if (service.group(2) == null) {
            json(exchange, new JSONObject(read(service.group(1) + ".json")));
        } else if (service.group(2).startsWith("tile/")) {
            byte[] tile = Files.readAllBytes(new File(data, "tile.png").toPath());
            // Every level, row and column gets the same tile.png, unlike a real tiled service,
            // whose tiles differ by position.
            answer(exchange, 200, "image/png", tile, "\"" + Integer.toHexString(Arrays.hashCode(tile)) + "\"");
        } else if (!service.group(2).equals("0/query")) {
            json(exchange, error("Invalid layer"));
        } else {
            json(exchange, query(service.group(1), params(exchange.getRequestURI().getRawQuery())));
        }
    }

    /** Features of a layer that meet the where clause and intersect the geometry. */
    private JSONObject query(String layer, Map<String, String> params) throws Exception {
        String where = params.get("where");
        String field = null;
        List<String> values = new ArrayList<String>();
        // Only two where forms are understood, field = 'literal' and field IN ('a', 'b'), with ''
        // as an escaped quote; any other SQL, which ArcGIS Server accepts, gives the error answer.
        Matcher equals = where == null ? null : EQUALS.matcher(where.trim());
        Matcher in = where == null ? null : IN.matcher(where.trim());
        if (where == null) {
            // no where clause: the geometry alone selects
        } else if (equals.matches()) {
            field = equals.group(1);
            values.add(equals.group(2).replace("''", "'"));
        } else if (in.matches()) {
            field = in.group(1);
            for (Matcher literal = LITERAL.matcher(in.group(2)); literal.find();) {
                values.add(literal.group(1).replace("''", "'"));
            }
        } else {
            return error("Invalid where clause");
        }
        // Any spatialRel in the request is never read: a geometry filter always means
        // intersection, whatever relation the request names.
        Geometry filter = params.containsKey("geometry")
                ? OperatorImportFromJson.local().execute(Geometry.Type.Unknown, params.get("geometry")).getGeometry()
                : null;
        String outFields = params.containsKey("outFields") ? params.get("outFields") : "*";
        List<String> fields = Arrays.asList(outFields.split("\\s*,\\s*"));
        // Parameters such as outSR are ignored, so geometry comes back in the layer file's own
        // spatial reference.
        boolean returnGeometry = !"false".equals(params.get("returnGeometry"));

        JSONObject source = new JSONObject(read(layer + ".json"));
        JSONArray features = source.getJSONArray("features");
        JSONArray found = new JSONArray();
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject attributes = feature.getJSONObject("attributes");
            if (field != null && !values.contains(attributes.optString(field, null))) {
                continue;
            }
            if (filter != null && !OperatorIntersects.local().execute(filter, OperatorImportFromJson.local()
                    .execute(Geometry.Type.Unknown, feature.getJSONObject("geometry").toString()).getGeometry(), null, null)) {
                continue;
            }
            JSONObject kept = new JSONObject();
            for (java.util.Iterator<String> names = attributes.keys(); names.hasNext();) {
                String name = names.next();
                if (fields.contains("*") || fields.contains(name)) {
                    kept.put(name, attributes.get(name));
                }
            }
            JSONObject result = new JSONObject().put("attributes", kept);
            if (returnGeometry) {
                result.put("geometry", feature.getJSONObject("geometry"));
            }
            found.put(result);
        }
        return new JSONObject().put("geometryType", source.getString("geometryType"))
                .put("spatialReference", source.getJSONObject("spatialReference")).put("features", found);
    }

    private static JSONObject error(String detail) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", 400)
                .put("message", "Unable to complete operation.").put("details", new JSONArray().put(detail)));
    }

    private static Map<String, String> params(String rawQuery) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        answer(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body, String etag) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
