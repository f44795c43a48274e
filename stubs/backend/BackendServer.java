// A stand-in for the app's backend server: a small in-memory HTTP server answering the driver app's REST calls.
package backend;

/*
 * Contract: the app's own calls and models; the paths are those of velvilia.com.velvilia.util.Constants
 * plus the literal paths Login, Api/Driver/GetMessages, Api/Driver/SendMessage and
 * Api/Driver/DriversTermsAndConditions (paths are matched case-insensitively, as are parameter names).
 * State lives in memory, seeded from data.json (trip/message dates there may be relative: "+45m", "-2h", "-1d").
 *
 * Decisions on the points the app leaves open:
 * - Unprotected paths: Login, Register, VehicleTypes, Cities, Languages, DriversTermsAndConditions.
 *   Everything else needs a valid bearer token, else 401.
 * - Failure replies carry data null, or an explanatory text where the model's data is a String (CommonModel).
 * - deviceId is stored at login but never enforced; codes 102/103 are sent only when a test asks (failNext).
 *   No push delivery: tripPush gives the data the server pushes about a trip, for a test to hand to the app's
 *   GCM service as GCM would.
 * - A suspended driver can log in (suspended:true) and go off duty; IsOnDuty always answers success with the
 *   duty flag (suspension is reported by Profile.suspended). Suspending does not change the duty flag.
 * - Active trip = driverId is me and state Enroute/Arrived/On Trip. Accepting an immediate trip makes it
 *   Enroute, a reservation Accepted. Lists ignore duty and vehicle type (isOwnVehicleType = same type id).
 * - Lists are newest first by creationDate (then id); AcceptedReservations by reservationDate ascending.
 * - Trip codes: 10 unknown trip / not the driver's / cancelled. Accept: 11 suspended, 13 off duty,
 *   12 taken by or assigned to another driver (or no longer pending), 16 already has an active trip.
 *   Decline: 13 trip already accepted by me (use cancel). Enroute: 14 another trip already active, 11 wrong
 *   state, 12 not a reservation. Arrived/OnTrip/PassengerNotShow: 12 wrong state. Cancel: 11 completed; a cancelled trip stays
 *   cancelled (does not go back to the pool). Completed: 11 not On Trip, 12 Rate not 1..5, 13 Bill not a number >= 0.
 *   Repeating a transition that already happened (same driver) answers success (Volley may resend).
 * - ActiveTripDetail also serves a trip merely assigned to me (Pending); 11 if it is cancelled in any way. There
 *   an accepted reservation reads "Enroute": the trip screen offers the en-route step to an "enroute" reservation.
 * - ChangePassword: 12 wrong old password, 13 empty new one; only the new password works afterwards; tokens stay.
 * - Register: 17 e-mail already registered, 18 phone already registered, 22 licence number already registered,
 *   23 car plate already registered, 19 invalid company code, 20 unknown vehicle type, 21 unknown city.
 *   The new driver (off duty, not suspended) can log in at once.
 * - Messages: each driver has one conversation with dispatch (no broadcasts). type 1 = written by the driver
 *   (idUserSender null), 2 = from dispatch. SendMessage: 13 empty text, 12 suspended.
 * - ProfileImage: the first file part of the multipart body is the photo, kept with the driver; 10 if none.
 * - UpdateLocation: 10 (data = text) if Latitude/Longitude are not numbers; 0,0 (the app's value before a fix)
 *   counts as no position, so trips show no distance. Logout: 11 with an active trip.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    public static final String PENDING = "Pending", ACCEPTED = "Accepted", ENROUTE = "Enroute", ARRIVED = "Arrived",
            ON_TRIP = "On Trip", COMPLETED = "Completed", CANCELLED_BY_DRIVER = "Cancelled by driver",
            NO_SHOW = "Cancelled - Passenger no show", CANCELLED = "Cancelled";
    private static final List<String> STATES = List.of(PENDING, ACCEPTED, ENROUTE, ARRIVED, ON_TRIP, COMPLETED,
            CANCELLED_BY_DRIVER, NO_SHOW, CANCELLED);
    private static final Set<String> ACTIVE = Set.of(ENROUTE, ARRIVED, ON_TRIP);
    private static final int TOKEN_SECONDS = 86400;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String DENIED = "{\"message\":\"Authorization has been denied for this request.\"}";
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern RELATIVE = Pattern.compile("([+-])(\\d+)([mhd])");
    private static final Gson IN = new Gson();
    private static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Set<String> OPEN = Set.of("login", "api/driver/register", "api/vehicletypes", "api/cities",
            "api/languages", "api/driver/driverstermsandconditions");

    // ---- state -------------------------------------------------------------------------------------------

    static class Named { int id; String name; }
    static class Passenger { int id; String name, phone; }
    static class Location { int id; String address; double geoLatitude, geoLongitude; }

    static class Driver {
        int id, idVehicleType;
        String idDisplay, firstName, lastName, email, phone, password, carPlate, city, companyCode, licenceNumber,
                languages, affiliatedBaseNumber, deviceId, notificationToken;
        transient byte[] photo;
        double latitude, longitude;
        boolean suspended, onDuty;
    }

    static class Trip {
        int id, idVehicleType;
        String idDisplay, reservationDate, creationDate, notes = "", requestorCompany = "", state = PENDING;
        boolean isReservation;
        double initialPrice;
        Passenger passenger;
        Location pickupLocation, dropoffLocation;
        Integer assignedDriverId, driverId, rate;
        Set<Integer> declinedBy = new HashSet<>();
        Double bill;
    }

    static class Msg {
        int id, driverId, type;
        String idUserSender, senderName, messageText, date;
    }

    static class Data {
        List<Driver> drivers = new ArrayList<>();
        List<Trip> trips = new ArrayList<>();
        List<Msg> messages = new ArrayList<>();
        List<Named> vehicleTypes = new ArrayList<>(), languages = new ArrayList<>();
        List<String> cities = new ArrayList<>(), companyCodes = new ArrayList<>();
        String termsHtml = "";
    }

    static class Token { int driverId; long issuedMillis; }

    /** Snapshot of a trip, for tests. */
    public record TripView(String state, Integer driverId, Integer assignedDriverId, Double bill, Integer rate) { }

    /** Snapshot of a driver, for tests. */
    public record DriverView(String password, boolean onDuty, double latitude, double longitude, byte[] photo,
                             String deviceId, String notificationToken) { }

    private final Data data;
    private final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    private final Map<Integer, Trip> trips = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Function<Call, Reply>> routes = new HashMap<>();
    private final Map<String, Integer> failNext = new HashMap<>();
    private final Set<String> emptyNext = new HashSet<>();
    private HttpServer http;

    private record Reply(int status, String type, byte[] body) { }

    private static final class Call {
        final Map<String, String> params = new HashMap<>();
        byte[] file;
        Driver me;
        String token;

        String p(String name) { return params.get(name.toLowerCase()); }
    }

    // ---- lifecycle -----------------------------------------------------------------------------------------

    public static BackendServer start(Path dataFile, int port) throws IOException {
        BackendServer s = new BackendServer(IN.fromJson(Files.readString(dataFile), Data.class));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    private BackendServer(Data d) {
        data = d;
        for (Driver v : d.drivers) {
            drivers.put(v.id, v);
        }
        for (Trip t : d.trips) {
            t.creationDate = when(t.creationDate);
            t.reservationDate = t.reservationDate == null ? t.creationDate : when(t.reservationDate);
            if (t.idDisplay == null) t.idDisplay = "T-" + t.id;
            if (t.declinedBy == null) t.declinedBy = new HashSet<>();
            trips.put(t.id, t);
        }
        for (Msg m : d.messages) m.date = when(m.date);

        routes.put("login", this::login);
        routes.put("api/driver/driverstermsandconditions", c -> ok(data.termsHtml));
        routes.put("api/vehicletypes", c -> env(true, 0, OUT.toJsonTree(data.vehicleTypes)));
        routes.put("api/cities", c -> env(true, 0, OUT.toJsonTree(data.cities)));
        routes.put("api/languages", c -> env(true, 0, OUT.toJsonTree(data.languages)));
        routes.put("api/driver/register", this::register);
        routes.put("api/driver/isonduty", c -> env(true, 0, new JsonPrimitive(c.me.onDuty)));
        routes.put("api/driver/profile", c -> env(true, 0, driverJson(c.me)));
        routes.put("api/driver/duty", this::duty);
        routes.put("api/driver/logout", this::logout);
        routes.put("api/driver/updatelocation", this::updateLocation);
        routes.put("api/driver/changepassword", this::changePassword);
        routes.put("api/driver/profileimage", this::profileImage);
        routes.put("api/driver/checkforactivetrip", c -> {
            Trip t = activeTrip(c.me);
            return env(true, 0, t == null ? JsonNull.INSTANCE : tripJson(t, c.me, true));
        });
        routes.put("api/driver/activetripdetail", this::activeTripDetail);
        routes.put("api/driver/availabletrips", c -> list(c, t -> PENDING.equals(t.state) && !t.isReservation
                && t.assignedDriverId == null && !t.declinedBy.contains(c.me.id), newestFirst()));
        routes.put("api/driver/assignedtrips", c -> list(c, t -> PENDING.equals(t.state)
                && Objects.equals(t.assignedDriverId, c.me.id), newestFirst()));
        routes.put("api/driver/reservations", c -> list(c, t -> PENDING.equals(t.state) && t.isReservation
                && t.assignedDriverId == null && !t.declinedBy.contains(c.me.id), newestFirst()));
        routes.put("api/driver/acceptedreservations", c -> list(c, t -> t.isReservation && mine(t, c.me)
                && ACCEPTED.equals(t.state), Comparator.comparing((Trip t) -> t.reservationDate)));
        routes.put("api/driver/triphistory", c -> list(c, t -> mine(t, c.me)
                && (COMPLETED.equals(t.state) || cancelled(t)), newestFirst()));
        routes.put("api/trip/accept", this::accept);
        routes.put("api/trip/decline", this::decline);
        routes.put("api/trip/enroute", c -> {
            Trip t = trip(c), a = activeTrip(c.me);
            if (t != null && a != null && a != t && mine(t, c.me) && ACCEPTED.equals(t.state)) {
                return fail(14, "Driver already has another active trip");
            }
            if (t != null && mine(t, c.me) && !t.state.equals(ENROUTE) && !t.state.equals(ACCEPTED) && !cancelled(t)) {
                return t.isReservation ? fail(11, "Trip is not in 'Accepted' status") : fail(12, "Trip is not a reservation");
            }
            return step(c, ACCEPTED, ENROUTE);
        });
        routes.put("api/trip/arrived", c -> step(c, ENROUTE, ARRIVED));
        routes.put("api/trip/ontrip", c -> step(c, ARRIVED, ON_TRIP));
        routes.put("api/trip/passengernotshow", c -> step(c, ARRIVED, NO_SHOW));
        routes.put("api/trip/cancel", this::cancel);
        routes.put("api/trip/completed", this::completed);
        routes.put("api/driver/getmessages", this::getMessages);
        routes.put("api/driver/sendmessage", this::sendMessage);
    }

    // ---- HTTP ----------------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = dispatch(ex);
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("message", "An error has occurred: " + e);
            r = json(500, o);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").toLowerCase();
        Call c = new Call();
        c.file = parseBody(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes(), c.params);

        Function<Call, Reply> route = routes.get(path);
        if (route == null) {
            JsonObject o = new JsonObject();
            o.addProperty("message", "No HTTP resource was found that matches the request URI.");
            return json(404, o);
        }
        if (!OPEN.contains(path)) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            c.token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
            Token t = c.token == null ? null : tokens.get(c.token);
            if (t == null || System.currentTimeMillis() > t.issuedMillis + TOKEN_SECONDS * 1000L
                    || (c.me = drivers.get(t.driverId)) == null) {
                return new Reply(401, JSON, DENIED.getBytes(UTF_8));
            }
        }
        if (emptyNext.remove(path)) return new Reply(200, JSON, new byte[0]);
        Integer code = failNext.remove(path);
        return code != null ? fail(code) : route.apply(c);
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            into.put(URLDecoder.decode(kv[0], UTF_8).toLowerCase(), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
    }

    /** Reads form or multipart parameters into params; returns the uploaded file's bytes, if any. */
    private static byte[] parseBody(String type, byte[] body, Map<String, String> params) {
        if (type != null && type.toLowerCase().startsWith("multipart/")) return parseMultipart(type, body, params);
        parseForm(new String(body, UTF_8).trim(), params);
        return null;
    }

    private static byte[] parseMultipart(String type, byte[] body, Map<String, String> params) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return null;
        byte[] file = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
            boolean isFile = head.contains("filename=")
                    || head.toLowerCase().matches("(?s).*content-type:\\s*(image|application)/.*");
            if (isFile) {
                if (file == null) file = content.getBytes(ISO_8859_1);
            } else if (name.find()) {
                params.put(name.group(1).toLowerCase(), new String(content.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return file;
    }

    private static Reply json(int status, JsonElement e) {
        return new Reply(status, JSON, OUT.toJson(e).getBytes(UTF_8));
    }

    private static Reply env(boolean success, int code, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("responseCode", code);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return json(200, o);
    }

    private static Reply ok(String text) { return env(true, 0, text == null ? null : new JsonPrimitive(text)); }

    private static Reply ok() { return ok(null); }

    private static Reply fail(int code) { return env(false, code, null); }

    private static Reply fail(int code, String text) { return env(false, code, new JsonPrimitive(text)); }

    // ---- endpoints -----------------------------------------------------------------------------------------

    private Reply login(Call c) {
        String grant = c.p("grant_type");
        if (grant != null && !grant.equals("password")) {
            return json(400, oauthError("unsupported_grant_type", "The authorization grant type is not supported."));
        }
        Driver d = byEmail(c.p("username"));
        if (d == null || !d.password.equals(c.p("password"))) {
            return json(400, oauthError("invalid_grant", "The user name or password is incorrect."));
        }
        d.deviceId = c.p("deviceId");
        d.notificationToken = c.p("notificationToken");
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        Token t = new Token();
        t.driverId = d.id;
        t.issuedMillis = System.currentTimeMillis();
        tokens.put(token, t);
        Trip active = activeTrip(d);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("suspended", d.suspended);
        o.addProperty("onduty", d.onDuty);
        o.addProperty("activeTrip", active == null ? "-1" : String.valueOf(active.id));
        return json(200, o);
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    private Reply register(Call c) {
        String first = trim(c.p("Firstname")), last = trim(c.p("Lastname")), email = trim(c.p("Email")),
                phone = trim(c.p("Phone")), password = trim(c.p("Password")), code = trim(c.p("CompanyCode")),
                licence = trim(c.p("LicenceNumber")), plate = trim(c.p("CarPlate"));
        if (byEmail(email) != null) return fail(17, "E-mail already registered");
        if (drivers.values().stream().anyMatch(d -> phone.equals(d.phone))) return fail(18, "Phone already registered");
        if (drivers.values().stream().anyMatch(d -> licence.equalsIgnoreCase(d.licenceNumber))) return fail(22, "Licence number already registered");
        if (drivers.values().stream().anyMatch(d -> plate.equalsIgnoreCase(d.carPlate))) return fail(23, "Car plate already registered");
        if (data.companyCodes.stream().noneMatch(code::equalsIgnoreCase)) return fail(19, "Invalid company code");
        Integer type = intParam(c, "VehicleType");
        if (type == null || vehicleTypeName(type) == null) return fail(20, "Unknown vehicle type");
        String city = data.cities.stream().filter(trim(c.p("WorkingCity"))::equalsIgnoreCase).findFirst().orElse(null);
        if (city == null) return fail(21, "Unknown city");

        Driver d = new Driver();
        d.id = drivers.keySet().stream().max(Integer::compare).orElse(0) + 1;
        d.idDisplay = String.format("D-%03d", d.id);
        d.firstName = first;
        d.lastName = last;
        d.email = email;
        d.phone = phone;
        d.password = password;
        d.companyCode = code;
        d.idVehicleType = type;
        d.city = city;
        d.carPlate = plate;
        d.licenceNumber = licence;
        d.languages = trim(c.p("Languages"));
        d.affiliatedBaseNumber = trim(c.p("affiliatedBaseNumber"));
        d.deviceId = c.p("deviceId");
        drivers.put(d.id, d);
        return ok("Driver registered");
    }

    private Reply duty(Call c) {
        String v = c.p("OnDuty");
        if (v == null) return fail(10);
        boolean on = v.equalsIgnoreCase("true") || v.equals("1");
        if (on && c.me.suspended) return fail(11);
        if (!on && activeTrip(c.me) != null) return fail(12);
        c.me.onDuty = on;
        return env(true, 0, driverJson(c.me));
    }

    private Reply logout(Call c) {
        if (activeTrip(c.me) != null) return fail(11, "Driver can't logout with an active trip");
        tokens.remove(c.token);
        return ok();
    }

    private Reply updateLocation(Call c) {
        Double lat = doubleParam(c, "Latitude"), lng = doubleParam(c, "Longitude");
        if (lat == null || lng == null) return fail(10, "Invalid Latitude/Longitude");
        c.me.latitude = lat;
        c.me.longitude = lng;
        return ok();
    }

    private Reply changePassword(Call c) {
        if (!c.me.password.equals(c.p("oldPassword"))) return fail(12, "Wrong current password");
        String pw = trim(c.p("newPassword"));
        if (pw.isEmpty()) return fail(13, "Empty new password");
        c.me.password = pw;
        return ok();
    }

    private Reply profileImage(Call c) {
        if (c.file == null || c.file.length == 0) return fail(10, "No image received");
        c.me.photo = c.file;
        return ok();
    }

    private Reply activeTripDetail(Call c) {
        Integer id = intParam(c, "TripId");
        Trip t = id == null ? null : trips.get(id);
        if (t == null || !(mine(t, c.me) || Objects.equals(t.assignedDriverId, c.me.id))) return fail(10);
        if (cancelled(t)) return fail(11);
        JsonObject o = tripJson(t, c.me, true);
        if (t.isReservation && ACCEPTED.equals(t.state)) o.addProperty("statusName", ENROUTE);
        return env(true, 0, o);
    }

    private Reply list(Call c, Predicate<Trip> filter, Comparator<Trip> order) {
        Integer count = intParam(c, "Count"), offset = intParam(c, "Offset");
        List<Trip> all = trips.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
        int from = Math.min(all.size(), Math.max(0, offset == null ? 0 : offset));
        int to = Math.min(all.size(), from + Math.max(0, count == null ? 20 : count));
        JsonArray a = new JsonArray();
        for (Trip t : all.subList(from, to)) a.add(tripJson(t, c.me, false));
        return env(true, 0, a);
    }

    private Reply accept(Call c) {
        Trip t = trip(c);
        Driver d = c.me;
        if (t == null) return fail(10, "Trip not found");
        if (mine(t, d) && (ACCEPTED.equals(t.state) || ACTIVE.contains(t.state))) return ok();
        if (cancelled(t)) return fail(10, "Trip cancelled");
        if (d.suspended) return fail(11, "Driver suspended");
        if (!d.onDuty) return fail(13, "Driver off duty");
        if (!PENDING.equals(t.state) || (t.assignedDriverId != null && t.assignedDriverId != d.id)) {
            return fail(12, "Trip already taken");
        }
        if (!t.isReservation && activeTrip(d) != null) return fail(16, "Driver already has an active trip");
        t.driverId = d.id;
        t.assignedDriverId = d.id;
        t.declinedBy.remove(d.id);
        t.state = t.isReservation ? ACCEPTED : ENROUTE;
        return ok();
    }

    private Reply decline(Call c) {
        Trip t = trip(c);
        if (t == null || cancelled(t)) return fail(10, "Trip not found or cancelled");
        if (mine(t, c.me)) return fail(13, "Trip already accepted; cancel it instead");
        t.declinedBy.add(c.me.id);
        if (Objects.equals(t.assignedDriverId, c.me.id)) t.assignedDriverId = null;
        return ok();
    }

    /** A state change of one of my trips; repeating a done change succeeds, a wrong state is 12. */
    private Reply step(Call c, String from, String to) {
        Trip t = trip(c);
        if (t == null || !mine(t, c.me)) return fail(10, "Trip not found");
        if (t.state.equals(to)) return ok();
        if (cancelled(t)) return fail(10, "Trip cancelled");
        if (!t.state.equals(from)) return fail(12, "Trip is not in '" + from + "' status");
        t.state = to;
        return ok();
    }

    private Reply cancel(Call c) {
        Trip t = trip(c);
        if (t == null || !(mine(t, c.me) || Objects.equals(t.assignedDriverId, c.me.id))) return fail(10, "Trip not found");
        if (mine(t, c.me) && CANCELLED_BY_DRIVER.equals(t.state)) return ok();
        if (cancelled(t)) return fail(10, "Trip cancelled");
        if (COMPLETED.equals(t.state)) return fail(11, "Cannot cancel completed trips");
        t.state = CANCELLED_BY_DRIVER;
        t.driverId = c.me.id;
        return ok();
    }

    private Reply completed(Call c) {
        Trip t = trip(c);
        if (t == null || !mine(t, c.me)) return fail(10, "Trip not found");
        if (COMPLETED.equals(t.state)) return ok();
        if (!ON_TRIP.equals(t.state)) return fail(11, "Trip not in 'on trip' status");
        Integer rate = intParam(c, "Rate");
        if (rate == null || rate < 1 || rate > 5) return fail(12, "Invalid rate (1-5)");
        Double bill = doubleParam(c, "Bill");
        if (bill == null || bill < 0) return fail(13, "Invalid bill");
        t.state = COMPLETED;
        t.bill = bill;
        t.rate = rate;
        return ok();
    }

    private Reply getMessages(Call c) {
        List<Msg> mine = data.messages.stream().filter(m -> m.driverId == c.me.id).collect(Collectors.toList());
        Integer count = intParam(c, "Count"), offset = intParam(c, "Offset");
        int end = Math.max(0, mine.size() - Math.max(0, offset == null ? 0 : offset));
        int start = Math.max(0, end - Math.max(0, count == null ? 20 : count));
        JsonArray a = new JsonArray();
        for (Msg m : mine.subList(start, end)) a.add(messageJson(m));
        return env(true, 0, a);
    }

    private Reply sendMessage(Call c) {
        String text = trim(c.p("Message"));
        if (text.isEmpty()) return fail(13);
        if (c.me.suspended) return fail(12);
        Msg m = addMessage(c.me.id, null, c.me.firstName + " " + c.me.lastName, text, 1);
        return env(true, 0, messageJson(m));
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    private Driver byEmail(String email) {
        return email == null ? null
                : drivers.values().stream().filter(d -> email.trim().equalsIgnoreCase(d.email)).findFirst().orElse(null);
    }

    private Trip trip(Call c) {
        Integer id = intParam(c, "IdTrip");
        return id == null ? null : trips.get(id);
    }

    private Trip activeTrip(Driver d) {
        return trips.values().stream().filter(t -> mine(t, d) && ACTIVE.contains(t.state)).findFirst().orElse(null);
    }

    private static boolean mine(Trip t, Driver d) { return Objects.equals(t.driverId, d.id); }

    private static boolean cancelled(Trip t) { return t.state.startsWith(CANCELLED); }

    private static Comparator<Trip> newestFirst() {
        return Comparator.comparing((Trip t) -> t.creationDate).thenComparingInt(t -> t.id).reversed();
    }

    private String vehicleTypeName(int id) {
        return data.vehicleTypes.stream().filter(v -> v.id == id).map(v -> v.name).findFirst().orElse(null);
    }

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    private static Double doubleParam(Call c, String name) {
        try {
            return Double.valueOf(c.p(name).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer intParam(Call c, String name) {
        Double d = doubleParam(c, name);
        return d == null ? null : d.intValue();
    }

    private static String now() { return LocalDateTime.now().format(FMT); }

    /** A data-file date: absolute yyyy-MM-dd'T'HH:mm:ss, or relative to now like "+45m", "-2h", "+1d". */
    private static String when(String v) {
        if (v == null || v.isEmpty()) return now();
        Matcher m = RELATIVE.matcher(v.trim());
        if (!m.matches()) return LocalDateTime.parse(v.trim()).format(FMT);
        long n = Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
        LocalDateTime t = LocalDateTime.now();
        t = switch (m.group(3)) {
            case "m" -> t.plusMinutes(n);
            case "h" -> t.plusHours(n);
            default -> t.plusDays(n);
        };
        return t.format(FMT);
    }

    private JsonObject driverJson(Driver d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("idDisplay", d.idDisplay);
        o.addProperty("firstName", d.firstName);
        o.addProperty("lastName", d.lastName);
        o.addProperty("email", d.email);
        o.addProperty("phone", d.phone);
        o.addProperty("idVehicleType", d.idVehicleType);
        o.addProperty("vehicleTypeName", vehicleTypeName(d.idVehicleType));
        o.addProperty("latitude", d.latitude);
        o.addProperty("longitude", d.longitude);
        o.addProperty("carPlate", d.carPlate);
        o.addProperty("city", d.city);
        o.addProperty("suspended", d.suspended);
        o.addProperty("statusDisplay", d.suspended ? "Suspended" : d.onDuty ? "On duty" : "Off duty");
        return o;
    }

    /** A trip in the AccReservation shape (lists) or the ActiveTripDetailData shape (detail). */
    private JsonObject tripJson(Trip t, Driver me, boolean detail) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("idDisplay", t.idDisplay);
        o.addProperty("isReservation", t.isReservation);
        o.addProperty("reservationDate", t.reservationDate);
        o.addProperty("creationDate", t.creationDate);
        o.addProperty("initialPrice", t.initialPrice);
        o.addProperty("notes", t.notes == null ? "" : t.notes);
        o.addProperty("statusName", t.state);
        o.addProperty("requestorCompany", t.requestorCompany == null ? "" : t.requestorCompany);
        o.add("passenger", OUT.toJsonTree(t.passenger));
        o.add("pickupLocation", OUT.toJsonTree(t.pickupLocation));
        o.add("dropoffLocation", t.dropoffLocation == null ? JsonNull.INSTANCE : OUT.toJsonTree(t.dropoffLocation));
        if (detail) {
            o.addProperty("statusCode", STATES.indexOf(t.state));
            o.addProperty("idDriver", t.driverId == null ? 0 : t.driverId);
            o.addProperty("idPassenger", t.passenger == null ? 0 : t.passenger.id);
        } else {
            o.addProperty("isOwnVehicleType", t.idVehicleType == me.idVehicleType);
            double miles = 0;
            if ((me.latitude != 0 || me.longitude != 0) && t.pickupLocation != null) {
                double la1 = Math.toRadians(me.latitude), la2 = Math.toRadians(t.pickupLocation.geoLatitude);
                double dLa = la2 - la1, dLo = Math.toRadians(t.pickupLocation.geoLongitude - me.longitude);
                double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
                miles = 2 * 3958.8 * Math.asin(Math.sqrt(h));
            }
            o.addProperty("distanceToPickupLocation", Math.round(miles * 10) / 10.0);
            o.addProperty("timeToPickupLocation", (int) Math.ceil(miles / 20 * 60)); // at 20 mph
        }
        return o;
    }

    private JsonObject messageJson(Msg m) {
        Driver d = drivers.get(m.driverId);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(m.id));
        o.addProperty("driverId", String.valueOf(m.driverId));
        o.addProperty("idDriver", String.valueOf(m.driverId));
        o.addProperty("idDriverSender", m.idUserSender == null ? String.valueOf(m.driverId) : null);
        o.addProperty("idUserSender", m.idUserSender);
        o.addProperty("senderName", m.senderName);
        o.addProperty("driverName", d == null ? "" : d.firstName + " " + d.lastName);
        o.addProperty("driverOnDuty", d != null && d.onDuty);
        o.addProperty("messageText", m.messageText);
        o.addProperty("date", m.date);
        o.addProperty("dateDisplay", m.date);
        o.addProperty("type", m.type);
        return o;
    }

    private Msg addMessage(int driverId, String idUserSender, String senderName, String text, int type) {
        Msg m = new Msg();
        m.id = data.messages.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        m.driverId = driverId;
        m.idUserSender = idUserSender;
        m.senderName = senderName;
        m.messageText = text;
        m.date = now();
        m.type = type;
        data.messages.add(m);
        return m;
    }

    // ---- admin API for tests (same JVM) ----------------------------------------------------------------------

    /**
     * Adds a Pending trip of vehicle type 1 and returns its id. time = creation time of an immediate trip, or pickup time of a
     * reservation (created now); null means now. assignedDriverId null = open to every driver.
     */
    public synchronized int addTrip(boolean isReservation, LocalDateTime time, Integer assignedDriverId) {
        Trip t = new Trip();
        t.id = trips.keySet().stream().max(Integer::compare).orElse(100) + 1;
        t.idDisplay = "T-" + t.id;
        t.isReservation = isReservation;
        String at = (time == null ? LocalDateTime.now() : time).format(FMT);
        t.reservationDate = at;
        t.creationDate = isReservation ? now() : at;
        t.initialPrice = 20;
        t.requestorCompany = "City Dispatch";
        t.idVehicleType = 1;
        t.assignedDriverId = assignedDriverId;
        t.passenger = new Passenger();
        t.passenger.id = 500 + t.id;
        t.passenger.name = "Passenger " + t.id;
        t.passenger.phone = "+1555000" + t.id;
        t.pickupLocation = new Location();
        t.pickupLocation.id = 2 * t.id;
        t.pickupLocation.address = t.id + " Rizal Street, Davao";
        t.pickupLocation.geoLatitude = 7.07;
        t.pickupLocation.geoLongitude = 125.61;
        t.dropoffLocation = new Location();
        t.dropoffLocation.id = 2 * t.id + 1;
        t.dropoffLocation.address = "Francisco Bangoy Airport, Davao";
        t.dropoffLocation.geoLatitude = 7.13;
        t.dropoffLocation.geoLongitude = 125.65;
        trips.put(t.id, t);
        return t.id;
    }

    /**
     * The data of the push the server sends about a trip (GCM data, keys as the app reads them); type "3" a new
     * offer, "4" taken by another driver, "5"-"7" cancelled.
     */
    public synchronized Map<String, String> tripPush(int tripId, String notificationType, String title, String message) {
        Trip t = trips.get(tripId);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("notification_type", notificationType);
        m.put("title", title);
        m.put("message", message);
        m.put("trip_id", String.valueOf(t.id));
        m.put("trip_id_display", t.idDisplay);
        m.put("creation_date", t.creationDate);
        m.put("reservation_date", t.reservationDate);
        m.put("status_name", t.state);
        m.put("is_reservation", String.valueOf(t.isReservation));
        m.put("vehicle_type", vehicleTypeName(t.idVehicleType));
        m.put("pickup_location_address", t.pickupLocation.address);
        m.put("pickup_location_lat", String.valueOf(t.pickupLocation.geoLatitude));
        m.put("pickup_location_lng", String.valueOf(t.pickupLocation.geoLongitude));
        m.put("dropof_location_address", t.dropoffLocation == null ? "" : t.dropoffLocation.address);
        m.put("dropof_location_lat", t.dropoffLocation == null ? "" : String.valueOf(t.dropoffLocation.geoLatitude));
        m.put("dropof_location_lng", t.dropoffLocation == null ? "" : String.valueOf(t.dropoffLocation.geoLongitude));
        m.put("passenger_name", t.passenger.name);
        m.put("passenger_phone", t.passenger.phone);
        m.put("notes", t.notes == null ? "" : t.notes);
        m.put("requestorCompany", t.requestorCompany == null ? "" : t.requestorCompany);
        m.put("initial_price", String.valueOf(t.initialPrice));
        return m;
    }

    /** A snapshot of the trip, or null if unknown. */
    public synchronized TripView trip(int id) {
        Trip t = trips.get(id);
        return t == null ? null : new TripView(t.state, t.driverId, t.assignedDriverId, t.bill, t.rate);
    }

    /** Dispatch cancels the trip: state "Cancelled". */
    public synchronized void cancelTripByDispatch(int tripId) {
        trips.get(tripId).state = CANCELLED;
    }

    public synchronized void setSuspended(int driverId, boolean suspended) {
        drivers.get(driverId).suspended = suspended;
    }

    /** A message from dispatch to the driver; returns its id. */
    public synchronized int postMessage(int driverId, String senderName, String text) {
        return addMessage(driverId, "1", senderName, text, 2).id;
    }

    /** The next call of the path (e.g. "Api/Driver/IsOnDuty") fails with this responseCode (102, 103: no other way). */
    public synchronized void failNext(String path, int responseCode) {
        failNext.put(path.toLowerCase(), responseCode);
    }

    /** The next call of the path answers 200 with an empty body, which the app parses to a null model. */
    public synchronized void emptyNext(String path) {
        emptyNext.add(path.toLowerCase());
    }

    /** Every token of the driver now answers 401. */
    public synchronized void expireTokens(int driverId) {
        tokens.values().stream().filter(t -> t.driverId == driverId).forEach(t -> t.issuedMillis = 0);
    }

    /** A snapshot of the driver, or null if unknown. */
    public synchronized DriverView driver(int id) {
        Driver d = drivers.get(id);
        return d == null ? null : new DriverView(d.password, d.onDuty, d.latitude, d.longitude, d.photo, d.deviceId, d.notificationToken);
    }

    public synchronized DriverView driverByEmail(String email) {
        Driver d = byEmail(email);
        return d == null ? null : driver(d.id);
    }
}
