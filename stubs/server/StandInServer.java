/*
 * Stand-in for the app's server and its photo service (../shared/API.md), which cannot be had here.
 * Sign-in against accounts.properties beside this file; a photo service that puts the uploaded
 * photo over each background colour (no matting) and tiles it on print paper; the uses of each
 * account; and a billing stand-in whose orders only markPaid, a test's own in-process call, pays.
 * Start: mvn -B compile exec:java -Dexec.mainClass=server.StandInServer -Dexec.classpathScope=compile
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {
    private static final String[] COLOURS = {"blue", "red", "white", "blue_gradual", "red_gradual", "gray_gradual"};
    private static final int[] RGB = {0x438EDB, 0xD9001B, 0xFFFFFF, 0x438EDB, 0xD9001B, 0x9E9E9E};
    /** Photo spec id to its pixel width and height. */
    private static final Map<String, int[]> SPECS = Map.of("1", new int[]{295, 413});
    /** Paper at 300 dpi: inch5 is 5 x 3.5 in, inch6 is 6 x 4 in. */
    private static final Map<String, int[]> PAPERS = Map.of("inch5", new int[]{1500, 1050}, "inch6", new int[]{1800, 1200});
    /** Pay specs: id, name, money in fen, uses bought. */
    private static final String[][] PAY_SPECS = {{"1", "10次", "990", "10"}, {"2", "30次", "1990", "30"}, {"3", "100次", "4990", "100"}};

    private final HttpServer http;
    private final Properties accounts = new Properties();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> uses = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /** Order number to {phone, pay spec id, payState}. */
    private final Map<String, String[]> orders = new HashMap<>();

    private static class Upload {
        final BufferedImage photo;
        final int[] size;
        final String colorId;

        Upload(BufferedImage photo, int[] size, String colorId) {
            this.photo = photo;
            this.size = size;
            this.colorId = colorId;
        }
    }

    public StandInServer(int port) throws IOException {
        // The path is relative, so the server must start from the project root; each property maps
        // a phone to its password.
        try (Reader reader = new InputStreamReader(new FileInputStream("stubs/server/accounts.properties"), StandardCharsets.UTF_8)) {
            accounts.load(reader);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new StandInServer(port).start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    public void start() {
        http.start();
    }

    /** Pays an order and gives its account the spec's uses. Only a test's own call does this. */
    public synchronized void markPaid(String outTradeNo) {
        String[] order = orders.get(outTradeNo);
        order[2] = "2";
        // Pay spec "1" adds 10 to the account's uses; an unknown order number makes order null and
        // throws from here.
        uses.merge(order[0], Integer.parseInt(paySpec(order[1])[3]), Integer::sum);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        // Returned image and page links reuse the Host the client called.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject reply = path.equals("/photo/arrange")
                        ? arrange(base, form.get("photo_key"), form.get("paper")) : api(parts[2], form, base);
                send(exchange, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".jpg")) {
                // /photo/KEY/COLOUR.jpg, /print/KEY/COLOUR.jpg, /layout/KEY/PAPER.jpg
                Upload upload = uploads.get(parts[2]);
                String name = parts[3].replace(".jpg", "");
                // A layout uses the colour chosen at upload, and a print always uses inch6 paper.
                BufferedImage image = parts[1].equals("layout") ? tile(photo(upload, upload.colorId), PAPERS.get(name))
                        : parts[1].equals("print") ? tile(photo(upload, name), PAPERS.get("inch6")) : photo(upload, name);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                send(exchange, "image/jpeg", jpeg.toByteArray());
            } else {
                // /pay/ORDER and /agreement/NAME: one-line pages
                String line = parts[1].equals("pay") ? "订单 " + parts[2] + " 待支付" : "协议 " + parts[2];
                send(exchange, "text/html; charset=utf-8", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            // Any bad request ends here as a bodyless 404: an unknown key leaves upload null, and
            // an unknown colour gives index -1.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private JSONObject api(String name, Map<String, String> form, String base) throws JSONException {
        switch (name) {
            case "login2": {
                String phone = form.get("phone");
                if (!form.get("password").equals(accounts.getProperty(phone))) {
                    return reply(400, "手机号或密码错误", null);
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, phone);
                JSONObject userInfo = new JSONObject().put("userCode", "U" + phone).put("userPhone", phone)
                        .put("userName", phone).put("userUrl", "").put("vipState", uses.getOrDefault(phone, 0) > 0 ? "1" : "0")
                        .put("vipTime", "").put("vipDay", "").put("gender", "").put("birthDay", "");
                return reply(200, "登录成功", new JSONObject().put("token", token).put("userInfo", userInfo));
            }
            case "photoMakePreview_New":
                return reply(200, "ok", preview(base, form).toString());
            case "getPaySpecs": {
                JSONArray specs = new JSONArray();
                for (String[] spec : PAY_SPECS) {
                    specs.put(new JSONObject().put("id", spec[0]).put("specsName", spec[1]).put("specsMoney", spec[2]));
                }
                return reply(200, "ok", specs);
            }
            case "getPayTypeList":
                return reply(200, "ok", new JSONArray()
                        .put(new JSONObject().put("payType", 1).put("configId", 11).put("configName", "微信H5支付"))
                        .put(new JSONObject().put("payType", 2).put("configId", 12).put("configName", "支付宝H5支付")));
        }
        String phone = tokens.get(form.get("tokenid"));
        if (phone == null) {
            return reply(401, "请先登录", null);
        }
        switch (name) {
            case "photoMakeTake_New":
                return useOnce(phone, take(base, form.get("photo_key")));
            case "photoArrange":
                return useOnce(phone, arrange(base, form.get("photo_key"), form.get("paper")));
            case "startPay": {
                if (paySpec(form.get("specsId")) == null) {
                    return reply(400, "未知的套餐", null);
                }
                // The order count is appended, so two orders in the same millisecond still get
                // different numbers.
                String outTradeNo = "ZJZ" + System.currentTimeMillis() + orders.size();
                orders.put(outTradeNo, new String[]{phone, form.get("specsId"), "1"});
                return reply(200, "ok", new JSONObject().put("out_trade_no", outTradeNo).put("ordersign", base + "/pay/" + outTradeNo));
            }
            case "queryOrder": {
                String[] order = orders.get(form.get("out_trade_no"));
                return order == null ? reply(400, "订单不存在", null) : reply(200, "ok", new JSONObject().put("payState", order[2]));
            }
        }
        return reply(404, "未知接口", null);
    }

    /** A made photo or layout takes one of the account's uses. */
    private JSONObject useOnce(String phone, JSONObject photoReply) throws JSONException {
        // With no uses left the reply is 358 even when the photo would fail, while a failed photo
        // with uses left costs none.
        if (uses.getOrDefault(phone, 0) <= 0) {
            return reply(358, "您的次数已用完，请充值后使用", null);
        }
        if ("0".equals(photoReply.getString("status"))) {
            uses.merge(phone, -1, Integer::sum);
        }
        return reply(200, "ok", photoReply.toString());
    }

    private JSONObject preview(String base, Map<String, String> form) throws JSONException {
        int[] size = SPECS.get(form.get("specId"));
        if (size == null) {
            return photoError("未知的证件照规格");
        }
        BufferedImage photo;
        try {
            photo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(form.get("imageBase64"))));
        } catch (IOException | IllegalArgumentException e) {
            photo = null;
        }
        if (photo == null) {
            return photoError("无法识别上传的照片");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        uploads.put(key, new Upload(photo, size, form.get("colorId")));
        return photoOk(new JSONObject().put("photo_key", key)
                .put("preview_urls", urls(base, "photo", key)).put("print_preview_urls", urls(base, "print", key)));
    }

    private JSONObject take(String base, String key) throws JSONException {
        if (!uploads.containsKey(key)) {
            return photoError("照片不存在");
        }
        return photoOk(new JSONObject().put("photo_key", key)
                .put("photo_urls", urls(base, "photo", key)).put("print_urls", urls(base, "print", key)));
    }

    private JSONObject arrange(String base, String key, String paper) throws JSONException {
        if (!uploads.containsKey(key)) {
            return photoError("照片不存在");
        }
        if (!PAPERS.containsKey(paper)) {
            return photoError("不支持的相纸");
        }
        return photoOk(new JSONObject().put("result", base + "/layout/" + key + "/" + paper + ".jpg"));
    }

    private static JSONObject urls(String base, String kind, String key) throws JSONException {
        JSONObject urls = new JSONObject();
        for (String colour : COLOURS) {
            urls.put(colour, base + "/" + kind + "/" + key + "/" + colour + ".jpg");
        }
        return urls;
    }

    /** The photo, scaled to 80% of the spec's size, at the bottom centre of the background. */
    private static BufferedImage photo(Upload upload, String colour) {
        int w = upload.size[0], h = upload.size[1];
        Color background = new Color(RGB[Arrays.asList(COLOURS).indexOf(colour)]);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(colour.endsWith("_gradual") ? new GradientPaint(0, 0, background, 0, h, Color.WHITE) : background);
        g.fillRect(0, 0, w, h);
        // A 200x260 upload on spec 295x413 gives scale min(1.18, 1.27) = 1.18 and 236x306 px,
        // drawn at x 29 and y 107.
        double scale = Math.min(w * 0.8 / upload.photo.getWidth(), h * 0.8 / upload.photo.getHeight());
        int pw = (int) (upload.photo.getWidth() * scale), ph = (int) (upload.photo.getHeight() * scale);
        g.drawImage(upload.photo, (w - pw) / 2, h - ph, pw, ph, null);
        g.dispose();
        return image;
    }

    /** As many copies of the photo as fit on the paper, 20 px apart. */
    private static BufferedImage tile(BufferedImage photo, int[] paper) {
        BufferedImage sheet = new BufferedImage(paper[0], paper[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, paper[0], paper[1]);
        // With a 295x413 photo, inch6 holds columns at x 20, 335, 650, 965 and 1280 and rows at y
        // 20 and 453, ten copies.
        for (int x = 20; x + photo.getWidth() <= paper[0]; x += photo.getWidth() + 20) {
            for (int y = 20; y + photo.getHeight() <= paper[1]; y += photo.getHeight() + 20) {
                g.drawImage(photo, x, y, null);
            }
        }
        g.dispose();
        return sheet;
    }

    private static String[] paySpec(String id) {
        for (String[] spec : PAY_SPECS) {
            if (spec[0].equals(id)) return spec;
        }
        return null;
    }

    private static JSONObject reply(int code, String message, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).putOpt("data", data);
    }

    private static JSONObject photoOk(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "0").put("data", data);
    }

    /** The service's error, its message in \\uXXXX escapes as the service sends it. */
    private static JSONObject photoError(String message) throws JSONException {
        StringBuilder escaped = new StringBuilder();
        for (char c : message.toCharArray()) {
            escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return new JSONObject().put("status", "1").put("errmsg", escaped.toString()).put("data", new JSONObject());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped, and only the value is URL-decoded.
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
