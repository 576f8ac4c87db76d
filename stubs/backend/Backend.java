/*
 * Stand-in for the vehicle admin app's backend, which is not part of this repository: a small
 * HTTP server (the JDK's com.sun.net.httpserver) that answers every URL in CONSTANTS from state it
 * keeps in memory, seeded at start, and changes that state as the app asks. Every reply is HTTP
 * 200 with the JSON body the app reads: "status", "message" and "result". The OTPs that the real
 * service mails are printed on the console.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    public static final int PORT = 8095;
    private static HttpServer server;
    private static Backend current;

    final List<JSONObject> users = new ArrayList<>();
    final Map<String, String> passwords = new HashMap<>();
    final List<JSONObject> vehicles = new ArrayList<>();
    public final List<JSONObject> bookings = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, String> otps = new HashMap<>();
    final Set<String> otpVerified = new HashSet<>();
    /** The OTP issued last, as printed on the console. */
    public String lastOtp;
    private final Random random = new Random();
    private int imageCount;

    /** Starts the server on the port once per JVM; every call gives it freshly seeded state. */
    public static synchronized Backend start(int port) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", exchange -> current.handle(exchange));
            server.start();
        }
        current = new Backend();
        return current;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Stub backend listening on http://localhost:" + port + "/ (admin@vaapp.test / admin123)");
    }

    Backend() throws Exception {
        String today = LocalDate.now().toString();
        user("U1001", "Admin", "admin@vaapp.test", "admin123", "9000000001", "Active", 1, "Admin", null);
        user("U1002", "Dev Dealer", "dealer@vaapp.test", "dealer123", "9000000002", "Active", 3, "Dealer", "Active");
        user("U1003", "Ina Dealer", "inactive@vaapp.test", "dealer123", "9000000003", "Active", 3, "Dealer", "Inactive");
        user("U1004", "Ravi Kumar", "ravi@vaapp.test", "ravi123", "9876500001", "Active", 4, "Customer", null);
        user("U1005", "Meena Rao", "meena@vaapp.test", "meena123", "9876500002", "Inactive", 4, "Customer", null);
        vehicle(1, "Innova", "KA01AB1234", "12 per km", "MUV with AC", 7, true, "Suresh", "9800000001", Color.RED);
        vehicle(2, "Swift Dzire", "KA02CD5678", "9 per km", "Sedan", 4, true, null, null, Color.GREEN);
        vehicle(3, null, "KA03EF9012", "15 per km", "Tempo traveller", 12, false, "Prakash", "9800000003", Color.BLUE);
        booking(1, 1, "U1004", today, "Confirm", null, "");
        booking(2, 2, "U1005", LocalDate.now().minusDays(3).toString(), "Complete", "Smooth ride", "4");
        booking(3, 3, "U1004", LocalDate.now().minusDays(5).toString(), "Cancel", null, "");
        booking(4, 2, "U1004", today, "Confirm", null, "");
    }

    private void user(String number, String name, String email, String password, String mobile, String status,
                      int roleId, String roleName, String dealerStatus) throws JSONException {
        JSONObject user = new JSONObject().put("userNumber", number).put("userName", name).put("email", email)
                .put("mobileNumber", mobile).put("status", status)
                .put("role", new JSONObject().put("roleId", roleId).put("roleName", roleName));
        if (dealerStatus != null) {
            user.put("dealerStatus", dealerStatus);
        }
        users.add(user);
        passwords.put(number, password);
    }

    private void vehicle(int id, String name, String number, String rate, String description, int seats,
                         boolean active, String owner, String mobile, Color color) throws Exception {
        String imageName = "vehicle" + id;
        vehicles.add(new JSONObject().put("vehicleId", id).put("vehicleName", nullable(name)).put("vehicleNumber", number)
                .put("rateCard", rate).put("description", description).put("seatingCapacity", seats)
                .put("activeStatus", active).put("carOwner", nullable(owner)).put("mobile", nullable(mobile))
                .put("imageName", imageName));
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        images.put(imageName, png.toByteArray());
    }

    private void booking(int id, int vehicleId, String userNumber, String date, String status, String feedBack,
                         String stars) throws JSONException {
        bookings.add(new JSONObject().put("bookingId", id).put("vehicleId", vehicleId).put("userNumber", userNumber)
                .put("pickAddress", "MG Road").put("dropAddress", "Airport").put("bookingDate", date)
                .put("fromDate", date).put("toDate", date).put("pickupTime", "09:00").put("dropTime", "11:00")
                .put("status", status).put("feedBack", nullable(feedBack)).put("noOfStars", stars));
    }

    private static Object nullable(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.matches("/vehicle/[^/]+/image")) {
                byte[] image = images.get(path.split("/")[2]);
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject reply = answer(path, request);
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject reply(int status, String message, Object result) throws JSONException {
        return new JSONObject().put("status", status).put("message", message).put("result", nullable(result));
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        if (path.startsWith("/vehicle/status/")) {
            String[] parts = path.split("/");
            JSONObject vehicle = find(vehicles, "vehicleId", parts[3]);
            if (vehicle == null) {
                return reply(404, "Vehicle not found", null);
            }
            vehicle.put("activeStatus", Boolean.parseBoolean(parts[4]));
            return reply(200, "Vehicle status changed", null);
        }
        switch (path) {
            case "/user/login": {
                JSONObject user = find(users, "email", request.optString("email"));
                if (user == null || !passwords.get(user.getString("userNumber")).equals(request.optString("password"))) {
                    return reply(401, "Invalid email or password", null);
                }
                return reply(200, "Login successful", user);
            }
            case "/user/forgotPassword": {
                JSONObject user = find(users, "email", request.optString("email"));
                if (user == null) {
                    return reply(404, "Email is not registered", null);
                }
                issueOtp(user.getString("userNumber"));
                return reply(200, "OTP sent to your email", user.getString("userNumber"));
            }
            case "/user/resendOtp": {
                String userNumber = request.optString("userNumber");
                if (!passwords.containsKey(userNumber)) {
                    return reply(404, "User not found", null);
                }
                issueOtp(userNumber);
                return reply(200, "OTP sent again", null);
            }
            case "/user/verifyOtp": {
                String userNumber = request.optString("userNumber");
                String otp = otps.get(userNumber);
                if (otp == null || !otp.equals(request.optString("otp"))) {
                    return reply(400, "Invalid OTP", null);
                }
                otpVerified.add(userNumber);
                return reply(200, "OTP verified", null);
            }
            case "/user/resetPassword": {
                String userNumber = request.optString("userNumber");
                if (!otpVerified.remove(userNumber)) {
                    return reply(400, "Please verify the OTP first", null);
                }
                otps.remove(userNumber);
                passwords.put(userNumber, request.getString("password"));
                return reply(200, "Password reset successfully", null);
            }
            case "/user/changePassword": {
                String userNumber = request.optString("userNumber");
                if (!request.optString("password").equals(passwords.get(userNumber))) {
                    return reply(400, "Old password is incorrect", null);
                }
                passwords.put(userNumber, request.getString("newPassword"));
                return reply(200, "Password changed successfully", null);
            }
            case "/user/list": {
                JSONArray result = new JSONArray();
                for (JSONObject user : users) {
                    if (user.getJSONObject("role").getInt("roleId") > request.getInt("roleId")) {
                        result.put(user);
                    }
                }
                return reply(200, "Users", result);
            }
            case "/vehicle/list":
                return reply(200, "Vehicles", new JSONArray(vehicles));
            case "/vehicle/update": {
                JSONObject vehicle = find(vehicles, "vehicleId", request.optString("vehicleId"));
                if (vehicle == null) {
                    return reply(404, "Vehicle not found", null);
                }
                for (String key : new String[]{"vehicleName", "vehicleNumber", "rateCard", "description", "seatingCapacity", "carOwner", "mobile"}) {
                    if (request.has(key)) {
                        vehicle.put(key, request.get(key));
                    }
                }
                return reply(200, "Vehicle updated successfully", vehicle);
            }
            case "/vehicle/addImage": {
                JSONObject vehicle = find(vehicles, "vehicleId", request.optString("vehicleId"));
                if (vehicle == null) {
                    return reply(404, "Vehicle not found", null);
                }
                String imageName = "upload" + (++imageCount);
                images.put(imageName, Base64.getDecoder().decode(request.getString("image")));
                vehicle.put("imageName", imageName);
                return reply(200, "Image uploaded successfully", imageName);
            }
            case "/booking/list": {
                List<JSONObject> sorted = new ArrayList<>(bookings);
                String key = request.optString("orderBy", "bookingId");
                int direction = "DESC".equalsIgnoreCase(request.optString("orderType")) ? -1 : 1;
                sorted.sort((a, b) -> direction * compare(a.opt(key), b.opt(key)));
                return reply(200, "Bookings", bookingsOut(sorted, null));
            }
            case "/booking/today":
                return reply(200, "Today's bookings", bookingsOut(bookings, LocalDate.now().toString()));
            case "/booking/status": {
                JSONObject booking = find(bookings, "bookingId", request.optString("bookingId"));
                if (booking == null) {
                    return reply(404, "Booking not found", null);
                }
                booking.put("status", request.getString("status"));
                return reply(200, "Booking status changed", null);
            }
            case "/booking/feedback": {
                JSONArray result = new JSONArray();
                for (JSONObject booking : bookings) {
                    if (!booking.isNull("feedBack")) {
                        result.put(new JSONObject(find(vehicles, "vehicleId", booking.getString("vehicleId")).toString())
                                .put("bookingId", booking.get("bookingId")).put("feedBack", booking.get("feedBack"))
                                .put("noOfStars", booking.get("noOfStars")));
                    }
                }
                return reply(200, "Feedback", result);
            }
            default:
                return reply(404, "Unknown request " + path, null);
        }
    }

    private void issueOtp(String userNumber) {
        lastOtp = String.format("%06d", random.nextInt(1000000));
        otps.put(userNumber, lastOtp);
        otpVerified.remove(userNumber);
        System.out.println("OTP for user " + userNumber + ": " + lastOtp);
    }

    /** Bookings with their vehicle and user objects, only those booked on the given date if any. */
    private JSONArray bookingsOut(List<JSONObject> list, String date) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject booking : list) {
            if (date == null || date.equals(booking.getString("bookingDate"))) {
                result.put(new JSONObject(booking.toString())
                        .put("vehicle", find(vehicles, "vehicleId", booking.getString("vehicleId")))
                        .put("user", find(users, "userNumber", booking.getString("userNumber"))));
            }
        }
        return result;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) throws JSONException {
        for (JSONObject item : list) {
            if (item.getString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
