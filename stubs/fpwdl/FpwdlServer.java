// Stand-in for the fpwdl image server, which can't be had here. It answers the calls the program
// makes (login, datasets, structure, item archives) and the site pages it opens, from a data file of
// users and datasets, keeps each dataset's structure in memory and stores uploads in a folder.
// Start: FpwdlServer <port> <data.json> <uploads folder>
package fpwdl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FpwdlServer {
    private static final Pattern API_CALL = Pattern.compile("/api/v1/(structure|items/archive)/(\\d+)");
    private static final Pattern DATASET_PAGE = Pattern.compile("/datasets/(\\d+)(/upload)?");
    private static final Pattern ENTRY = Pattern.compile("(\\d+)/(original|preview)");

    private final JSONObject data;
    private final File uploads;
    private final Map<String, String> tokens = new HashMap<>();
    /** dataset id to {biopsy: {id, glomerulus: {glom: {id, items: {file: {id, name}}}}}} */
    private final Map<Integer, JSONObject> trees = new HashMap<>();
    private int nextId = 1;

    private interface ItemVisitor {
        void visit(String biopsy, String glom, JSONObject items, String item);
    }

    private FpwdlServer(File data, File uploads) throws IOException {
        this.data = new JSONObject(Files.readString(data.toPath()));
        this.uploads = uploads;
    }

    public static HttpServer start(int port, File data, File uploads) throws IOException {
        FpwdlServer stub = new FpwdlServer(data, uploads);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/", stub::api);
        server.createContext("/", stub::site);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("fpwdl stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    private static JSONObject status(int status, String message) {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json", body.toString());
    }

    private JSONObject dataset(int id) {
        for (Object ds : data.getJSONArray("datasets")) {
            if (((JSONObject) ds).getInt("id") == id) {
                return (JSONObject) ds;
            }
        }
        return null;
    }

    private File stored(int dataset, String biopsy, String glom, String item) {
        return new File(uploads, dataset + "/" + biopsy + "/" + glom + "/" + item);
    }

    private static void forEachItem(JSONObject tree, ItemVisitor visitor) {
        for (String b : tree.keySet()) {
            JSONObject gloms = tree.getJSONObject(b).getJSONObject("glomerulus");
            for (String g : gloms.keySet()) {
                JSONObject items = gloms.getJSONObject(g).getJSONObject("items");
                for (String i : items.keySet().toArray(new String[0])) {
                    visitor.visit(b, g, items, i);
                }
            }
        }
    }

    /** The named child of parent, made with a fresh id and an empty childKey object when new. */
    private JSONObject child(JSONObject parent, String name, String childKey) {
        if (!parent.has(name)) {
            parent.put(name, new JSONObject().put("id", nextId++).put(childKey, new JSONObject()));
        }
        return parent.getJSONObject(name);
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/api/v1/login") && method.equals("POST")) {
            login(ex, new String(body, StandardCharsets.UTF_8));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) {
            reply(ex, 401, status(401, "Not logged in"));
            return;
        }
        if (path.equals("/api/v1/datasets") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("datasets")) {
                JSONObject ds = (JSONObject) o;
                if (ds.getString("owner").equals(user)) {
                    list.put(new JSONObject().put("id", ds.getInt("id")).put("name", ds.getString("name"))
                            .put("created", ds.getString("created")).put("description", ds.getString("description")));
                }
            }
            reply(ex, 200, status(200, "Found " + list.length() + " datasets").put("datasets", list));
            return;
        }
        Matcher m = API_CALL.matcher(path);
        JSONObject ds = m.matches() ? dataset(Integer.parseInt(m.group(2))) : null;
        if (ds == null || !ds.getString("owner").equals(user)) {
            reply(ex, 404, status(404, "No such dataset or call: " + method + " " + path));
            return;
        }
        int id = ds.getInt("id");
        String call = m.group(1) + " " + method;
        if (call.equals("structure POST")) {
            postStructure(ex, id, new String(body, StandardCharsets.UTF_8));
        } else if (call.equals("structure DELETE")) {
            deleteStructure(ex, id);
        } else if (call.equals("items/archive POST")) {
            postArchive(ex, id, body);
        } else {
            reply(ex, 405, status(405, "Method not allowed: " + method + " " + path));
        }
    }

    private void login(HttpExchange ex, String body) throws IOException {
        JSONObject req;
        try {
            req = new JSONObject(body);
        } catch (JSONException e) {
            req = new JSONObject();
        }
        String username = req.optString("username");
        String password = req.optString("password");
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            if (!username.isEmpty() && !password.isEmpty()
                    && u.getString("username").equals(username) && u.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, username);
                reply(ex, 200, status(200, "Logged in as " + username).put("token", token));
                return;
            }
        }
        reply(ex, 401, status(401, "Wrong username or password"));
    }

    /** Merges the posted structure by name into a copy of the stored tree, kept only when all of it fits. */
    private void postStructure(HttpExchange ex, int id, String body) throws IOException {
        JSONObject tree = new JSONObject(trees.getOrDefault(id, new JSONObject()).toString());
        try {
            JSONObject posted = new JSONObject(body);
            for (String b : posted.keySet()) {
                JSONObject gloms = posted.getJSONObject(b).getJSONObject("glomerulus");
                JSONObject storedGloms = child(tree, b, "glomerulus").getJSONObject("glomerulus");
                for (String g : gloms.keySet()) {
                    JSONObject items = gloms.getJSONObject(g).getJSONObject("items");
                    JSONObject storedItems = child(storedGloms, g, "items").getJSONObject("items");
                    for (String i : items.keySet()) {
                        String name = items.getJSONObject(i).getString("name");
                        if (!storedItems.has(i)) {
                            storedItems.put(i, new JSONObject().put("id", nextId++).put("name", name));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            reply(ex, 200, status(400, "Bad structure: " + e.getMessage()));
            return;
        }
        trees.put(id, tree);
        reply(ex, 200, status(200, "Structure stored").put("structure", tree));
    }

    /** Removes the items whose original never arrived, then the glomeruli and biopsies left empty. */
    private void deleteStructure(HttpExchange ex, int id) throws IOException {
        JSONObject tree = trees.getOrDefault(id, new JSONObject());
        int[] removed = {0};
        forEachItem(tree, (b, g, items, i) -> {
            if (!stored(id, b, g, i).isFile()) {
                items.remove(i);
                removed[0]++;
            }
        });
        for (String b : tree.keySet().toArray(new String[0])) {
            JSONObject gloms = tree.getJSONObject(b).getJSONObject("glomerulus");
            for (String g : gloms.keySet().toArray(new String[0])) {
                if (gloms.getJSONObject(g).getJSONObject("items").isEmpty()) {
                    gloms.remove(g);
                    removed[0]++;
                }
            }
            if (gloms.isEmpty()) {
                tree.remove(b);
                removed[0]++;
            }
        }
        reply(ex, 200, status(200, "Removed " + removed[0] + " pending entries"));
    }

    /** Checks every entry of the gzip'd tar before storing any of them. */
    private void postArchive(HttpExchange ex, int id, byte[] body) throws IOException {
        JSONObject tree = trees.getOrDefault(id, new JSONObject());
        Map<File, byte[]> files = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GzipCompressorInputStream(new ByteArrayInputStream(body)))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                Matcher m = ENTRY.matcher(entry.getName());
                if (!m.matches()) {
                    reply(ex, 200, status(400, "Unexpected archive entry " + entry.getName()));
                    return;
                }
                int itemId = Integer.parseInt(m.group(1));
                File[] target = {null};
                forEachItem(tree, (b, g, items, i) -> {
                    if (items.getJSONObject(i).getInt("id") == itemId) {
                        target[0] = stored(id, b, g, i);
                    }
                });
                if (target[0] == null) {
                    reply(ex, 200, status(400, "Item " + itemId + " is not in dataset " + id));
                    return;
                }
                String suffix = m.group(2).equals("preview") ? ".preview.jpg" : "";
                files.put(new File(target[0].getPath() + suffix), tar.readAllBytes());
            }
        } catch (IOException e) {
            reply(ex, 200, status(400, "Not a gzip'd tar archive: " + e.getMessage()));
            return;
        }
        for (Map.Entry<File, byte[]> file : files.entrySet()) {
            file.getKey().getParentFile().mkdirs();
            Files.write(file.getKey().toPath(), file.getValue());
        }
        reply(ex, 200, status(200, "Stored " + files.size() + " files"));
    }

    private synchronized void site(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = DATASET_PAGE.matcher(path);
        StringBuilder page = new StringBuilder();
        if (path.equals("/instructions")) {
            page.append("Lay the dataset folder out as biopsy/glomerulus/image files (jpg, jpeg, png, tif, tiff),"
                    + " pick it in the program with a dataset and upload it.\n");
        } else if (path.equals("/datasets/create")) {
            page.append("Create a dataset: the datasets of this stand-in come from its data file.\n");
        } else if (path.equals("/datasets")) {
            for (Object o : data.getJSONArray("datasets")) {
                JSONObject ds = (JSONObject) o;
                page.append(ds.getInt("id")).append(": ").append(ds.getString("name")).append('\n');
            }
        } else if (m.matches() && dataset(Integer.parseInt(m.group(1))) != null) {
            int id = Integer.parseInt(m.group(1));
            page.append("Dataset ").append(id).append(": ").append(dataset(id).getString("name")).append('\n');
            forEachItem(trees.getOrDefault(id, new JSONObject()), (b, g, items, i) -> {
                File original = stored(id, b, g, i);
                File preview = new File(original.getPath() + ".preview.jpg");
                page.append(b).append('/').append(g).append('/').append(i).append(": ")
                        .append(original.isFile() ? original.length() + " bytes, preview " + preview.length() + " bytes" : "pending")
                        .append('\n');
            });
        } else {
            send(ex, 404, "text/plain", "Not found: " + path + "\n");
            return;
        }
        send(ex, 200, "text/plain; charset=utf-8", page.toString());
    }
}
