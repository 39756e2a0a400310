/*
 * Stand-in for the app's API server, for runs and tests on this machine. It speaks the app's
 * protocol (a POST of an EncodedValue to base + path, a ServerResponse back with the HTTP status
 * equal to its code), keeps everything the app sends in memory and answers from that state and
 * from a directory of contacts loaded at start. Nothing is canned and nothing is persisted.
 */
package apistandin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.reflect.TypeToken;
import com.quavelia.everybody.api.auth.CallerVerifyConfig;
import com.quavelia.everybody.api.auth.DeviceInfo;
import com.quavelia.everybody.api.auth.LookupResponse;
import com.quavelia.everybody.api.auth.MobileResponse;
import com.quavelia.everybody.api.auth.RegistrationRequest;
import com.quavelia.everybody.api.auth.ServerRequest;
import com.quavelia.everybody.api.auth.TimestampResponse;
import com.quavelia.everybody.api.auth.TokenCountry;
import com.quavelia.everybody.api.auth.TokenResponse;
import com.quavelia.everybody.api.auth.VerificationRequest;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.ContactList;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.api.geo.GeoContactsRequest;
import com.quavelia.everybody.api.geo.GeoSearchRequest;
import com.quavelia.everybody.api.people.ContactData;
import com.quavelia.everybody.api.people.SyncRequest;
import com.quavelia.everybody.api.requests.ContactRequest;
import com.quavelia.everybody.api.requests.ContactsResult;
import com.quavelia.everybody.background.ContactRegistration;
import com.quavelia.everybody.data.AuthRequest;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.data.TimestampRecord;
import com.quavelia.everybody.model.report.MsisdnListRequest;
import com.quavelia.everybody.request.mobile.MobileRequest;
import com.quavelia.everybody.sync.MiscUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiStandIn {

    /**
     * What the stand-in keeps for one token. account() hands out copies.
     */
    public static class Account {
        public String uuid;
        public String tst;
        public String mobile;
        public String name;
        public String fbName;
        public String fbId;
        public String fbKey;
    }

    /**
     * Ends a request early with the given reply.
     */
    private static class Refusal extends RuntimeException {
        final ServerResponse reply;

        Refusal(ServerResponse reply) {
            super(reply.message);
            this.reply = reply;
        }
    }

    private interface Endpoint {
        ServerResponse answer(EncodedValue request);
    }

    private static final Gson gson = buildGson();

    // Settings; change them before the app sends its first request.
    public volatile int minPlatform = 0;
    public volatile String updateUrl;
    public volatile List<String> verifyCallers = new ArrayList<>();
    public volatile int waitTime = 30;
    public volatile int maxRegistrations = 5;

    // State, guarded by this object's lock.
    private final Map<String, Contact> directory = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Integer> registrations = new HashMap<>();
    private final Map<String, Integer> spamReports = new HashMap<>();
    private final Set<String> verifiedMobiles = new HashSet<>();
    private final Set<String> deletedTokens = new HashSet<>();
    private long lastTst = System.currentTimeMillis();

    private final Map<String, Endpoint> endpoints = Map.of(
            "ssi", this::ssi, "rsi", this::rsi, "upr", this::upr, "rct", this::rct,
            "cid", this::cid, "src", this::src, "sct", this::sct, "spm", this::spm,
            "dla", this::dla, "vcv", this::vcv);

    private HttpServer server;
    private ExecutorService executor;

    /**
     * The request classes fill token, country and tst from the app's preferences in their field
     * initialisers. So that only what was sent is seen, Gson makes them without running a
     * constructor, as it already does for classes that have no no-argument constructor.
     */
    private static Gson buildGson() {
        GsonBuilder builder = new GsonBuilder();
        List<Class<? extends AuthRequest>> requestTypes = List.of(ServerRequest.class,
                RegistrationRequest.class, VerificationRequest.class, ContactRequest.class,
                GeoSearchRequest.class, SyncRequest.class, MsisdnListRequest.class, MobileRequest.class);
        for (Class<?> type : requestTypes) {
            builder.registerTypeAdapter(type, (InstanceCreator<Object>) t -> allocate(type));
        }
        return builder.create();
    }

    private static Object allocate(Class<?> type) {
        try {
            return UnsafeAllocator.INSTANCE.newInstance(type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts serving on 127.0.0.1; port 0 picks a free port and a null file gives an empty
     * directory.
     */
    public static ApiStandIn start(int port, String directoryFile) throws IOException {
        ApiStandIn standIn = new ApiStandIn();
        if (directoryFile != null) {
            List<Contact> entries = gson.fromJson(Files.readString(Path.of(directoryFile)),
                    new TypeToken<List<Contact>>() {
                    }.getType());
            for (Contact entry : entries) {
                standIn.directory.put(entry.mobile, entry);
            }
        }
        standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.executor = Executors.newCachedThreadPool();
        standIn.server.setExecutor(standIn.executor);
        standIn.server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    //region Reading the state
    public synchronized int registrations(String uuid) {
        return registrations.getOrDefault(uuid, 0);
    }

    /**
     * A copy of what is stored for the token, or null when it is not (or no longer) in use.
     */
    public synchronized Account account(String token) {
        Account account = accounts.get(token);
        return account == null ? null : gson.fromJson(gson.toJson(account), Account.class);
    }

    public synchronized Set<String> tokens() {
        return new HashSet<>(accounts.keySet());
    }

    public synchronized String directoryName(String mobile) {
        Contact entry = directory.get(mobile);
        return entry == null ? null : entry.bigName;
    }

    public synchronized int spamReports(String mobile) {
        return spamReports.getOrDefault(mobile, 0);
    }

    public synchronized Set<String> verifiedMobiles() {
        return new HashSet<>(verifiedMobiles);
    }

    public synchronized Set<String> deletedTokens() {
        return new HashSet<>(deletedTokens);
    }
    //endregion

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ServerResponse reply = answer(exchange.getRequestURI().getPath().substring(1), body);
            byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.code, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /**
     * Requests are answered one at a time, so each endpoint sees and leaves a consistent state.
     * A request that fails to parse or lacks what its endpoint reads gets 400.
     */
    private synchronized ServerResponse answer(String path, String body) {
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null)
            return error(404, "Not found", null, null);
        try {
            EncodedValue request = gson.fromJson(body, EncodedValue.class);
            if (request == null || request.encoded == null)
                return error(400, "Bad request", null, null);
            return endpoint.answer(request);
        } catch (Refusal r) {
            return r.reply;
        } catch (RuntimeException e) {
            System.err.println("API stand-in: bad " + path + " request: " + e);
            return error(400, "Bad request", null, null);
        }
    }

    //region Endpoints
    private ServerResponse ssi(EncodedValue request) {
        DeviceInfo info = gson.fromJson(request.encoded, DeviceInfo.class);
        String token = ContactRegistration.scramble(info.uuid);
        int count = registrations.getOrDefault(info.uuid, 0);
        if (count >= maxRegistrations)
            return error(406, "Too many registrations", "true", null);
        registrations.put(info.uuid, count + 1);
        Account account = accounts.computeIfAbsent(token, t -> new Account());
        account.uuid = info.uuid;
        account.tst = newTst();
        TimestampResponse reply = new TimestampResponse();
        reply.timestamp = account.tst;
        return checkPlatform(info.platform, ok(reply));
    }

    /**
     * Signs the verified number in: the account moves to a new token and the old one stops
     * working.
     */
    private ServerResponse rsi(EncodedValue request) {
        RegistrationRequest registration = gson.fromJson(request.encoded, RegistrationRequest.class);
        Account account = authorise(registration);
        accounts.remove(registration.token);
        String token = UUID.randomUUID().toString().replace("-", "");
        accounts.put(token, account);
        account.tst = newTst();
        account.mobile = registration.mobile;
        account.fbName = registration.fbName;
        account.fbKey = registration.fbKey;
        setName(registration.mobile, registration.bigName);
        TokenResponse reply = new TokenResponse();
        reply.token = token;
        reply.timestamp = account.tst;
        return checkPlatform(registration.platform, ok(reply));
    }

    private ServerResponse upr(EncodedValue request) {
        VerificationRequest update = gson.fromJson(request.encoded, VerificationRequest.class);
        Account account = authorise(update);
        LookupResponse reply = new LookupResponse();
        reply.timestamp = account.tst;
        if ("mobile_update".equals(update.action)) {
            account.mobile = update.mobile;
            reply.content = new CallerVerifyConfig();
            reply.content.verifyCallers = new ArrayList<>(verifyCallers);
            reply.content.waitTime = update.verify ? waitTime : 0;
        } else if ("profile_update".equals(update.action)) {
            account.name = update.name;
            account.fbName = update.fbName;
            account.fbId = update.fbId;
            setName(account.mobile, update.name);
        } else {
            return error(400, "Unknown action", null, null);
        }
        return ok(reply);
    }

    /**
     * Recreates the tst of a known token; this request carries no tst of its own.
     */
    private ServerResponse rct(EncodedValue request) {
        TokenCountry tokenCountry = gson.fromJson(request.encoded, TokenCountry.class);
        Account account = accounts.get(tokenCountry.token);
        if (account == null)
            return error(403, "true", null, null);
        account.tst = newTst();
        MobileResponse reply = new MobileResponse();
        reply.timestamp = account.tst;
        reply.mobile = account.mobile;
        return ok(reply);
    }

    private ServerResponse cid(EncodedValue request) {
        ContactRequest lookup = gson.fromJson(request.encoded, ContactRequest.class);
        Account account = authorise(lookup);
        ContactsResult reply = new ContactsResult();
        reply.timestamp = account.tst;
        reply.content = new ContactList();
        reply.content.contacts = new ArrayList<>();
        Contact entry = directory.get(lookup.msisdn);
        if (entry != null)
            reply.content.contacts.add(withReports(entry));
        return ok(reply);
    }

    /**
     * Every search word has to start a word of bigName or smallName. With lat and lon given,
     * entries with a position come first, nearest first.
     */
    private ServerResponse src(EncodedValue request) {
        GeoSearchRequest search = gson.fromJson(request.encoded, GeoSearchRequest.class);
        Account account = authorise(search);
        List<String> words = words(search.searchString);
        ArrayList<Contact> found = new ArrayList<>();
        for (Contact entry : directory.values()) {
            List<String> names = words(entry.bigName + " " + entry.smallName);
            if (words.stream().allMatch(w -> names.stream().anyMatch(n -> n.startsWith(w))))
                found.add(withReports(entry));
        }
        Double lat = number(search.lat);
        Double lon = number(search.lon);
        if (lat != null && lon != null) {
            found.sort(Comparator.comparingDouble(c -> c.position == null ? Double.POSITIVE_INFINITY
                    : distanceKm(lat, lon, c.position.latitude, c.position.longitude)));
        }
        GeoContactsRequest reply = new GeoContactsRequest();
        reply.timestamp = account.tst;
        reply.content = new ContactList();
        reply.content.contacts = found;
        return ok(reply);
    }

    /**
     * The contacts travel as JSON in label b and the checksum is the MD5 of exactly that text.
     */
    private ServerResponse sct(EncodedValue request) {
        SyncRequest sync = gson.fromJson(request.encoded, SyncRequest.class);
        Account account = authorise(sync);
        if (request.label == null || !MiscUtils.md5(request.label).equals(sync.checksum))
            return error(400, "Bad checksum", null, null);
        if ("add".equals(sync.action)) {
            List<ContactData> people = gson.fromJson(request.label, new TypeToken<List<ContactData>>() {
            }.getType());
            for (ContactData person : people) {
                for (PhoneEntry entry : person.details) {
                    if ("phone".equalsIgnoreCase(entry.type) || "mobile".equalsIgnoreCase(entry.type))
                        setName(entry.value, person.fullName);
                }
            }
        }
        return ok(timestamp(account.tst));
    }

    private ServerResponse spm(EncodedValue request) {
        MsisdnListRequest report = gson.fromJson(request.encoded, MsisdnListRequest.class);
        Account account = authorise(report);
        for (String number : report.msisdnList) {
            spamReports.merge(number, 1, Integer::sum);
        }
        return ok(timestamp(account.tst));
    }

    private ServerResponse dla(EncodedValue request) {
        ServerRequest delete = gson.fromJson(request.encoded, ServerRequest.class);
        authorise(delete);
        accounts.remove(delete.token);
        deletedTokens.add(delete.token);
        return ok(timestamp(null));
    }

    private ServerResponse vcv(EncodedValue request) {
        MobileRequest verified = gson.fromJson(request.encoded, MobileRequest.class);
        Account account = authorise(verified);
        verifiedMobiles.add(verified.mobile);
        return ok(timestamp(account.tst));
    }
    //endregion

    //region Helpers
    /**
     * The account of the request's token when the request carries that token's current tst;
     * anything else is refused with 403 "true", which makes the app start over.
     */
    private Account authorise(AuthRequest request) {
        Account account = request.token == null ? null : accounts.get(request.token);
        if (account == null || !account.tst.equals(request.timestamp))
            throw new Refusal(error(403, "true", null, null));
        return account;
    }

    /**
     * An outdated platform still gets its request carried out: the app shows the update popup
     * for 426 and then reads the reply as usual.
     */
    private ServerResponse checkPlatform(String platform, ServerResponse reply) {
        Double number = number(platform);
        if ((number == null ? 0 : number) < minPlatform) {
            reply.code = 426;
            reply.message = "Update required";
            reply.kind = updateUrl;
        }
        return reply;
    }

    /**
     * Names the number in the directory, adding an entry (status 1: neither an address-book
     * contact nor an unknown caller) when the number has none. Nothing happens without a number.
     */
    private void setName(String mobile, String name) {
        if (mobile == null)
            return;
        Contact entry = directory.computeIfAbsent(mobile, m -> {
            Contact c = new Contact();
            c.mobile = m;
            c.status = 1;
            return c;
        });
        entry.bigName = name;
    }

    /**
     * A copy of the entry whose type also counts the spam reports received for its number.
     */
    private Contact withReports(Contact entry) {
        Contact copy = gson.fromJson(gson.toJson(entry), Contact.class);
        copy.type = entry.type + spamReports.getOrDefault(entry.mobile, 0);
        return copy;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty())
                    words.add(word);
            }
        }
        return words;
    }

    /**
     * The number in the text, or null when there is none.
     */
    private static Double number(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /**
     * Each tst is new and larger than the last, so an earlier one never matches again.
     */
    private String newTst() {
        lastTst = Math.max(lastTst + 1, System.currentTimeMillis());
        return String.valueOf(lastTst);
    }

    private static TimestampRecord timestamp(String tst) {
        TimestampRecord record = new TimestampRecord();
        record.timestamp = tst;
        return record;
    }

    private static ServerResponse ok(Object reply) {
        ServerResponse response = new ServerResponse();
        response.code = 200;
        response.response = gson.toJson(reply);
        return response;
    }

    private static ServerResponse error(int code, String message, String detail, String kind) {
        ServerResponse response = new ServerResponse();
        response.code = code;
        response.message = message;
        response.detail = detail;
        response.kind = kind;
        return response;
    }
    //endregion

    /**
     * Options: --port N, --directory FILE, --min-platform N, --update-url URL,
     * --verify-callers A,B, --wait-time S, --max-registrations N.
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        Set<String> known = Set.of("--port", "--directory", "--min-platform", "--update-url",
                "--verify-callers", "--wait-time", "--max-registrations");
        for (int i = 0; i < args.length; i += 2) {
            if (!known.contains(args[i]) || i + 1 == args.length)
                throw new IllegalArgumentException("Usage: ApiStandIn [--port N] [--directory FILE] "
                        + "[--min-platform N] [--update-url URL] [--verify-callers A,B] [--wait-time S] "
                        + "[--max-registrations N]");
            options.put(args[i], args[i + 1]);
        }
        ApiStandIn standIn = start(Integer.parseInt(options.getOrDefault("--port", "0")), options.get("--directory"));
        standIn.minPlatform = Integer.parseInt(options.getOrDefault("--min-platform", "0"));
        standIn.updateUrl = options.get("--update-url");
        if (options.containsKey("--verify-callers"))
            standIn.verifyCallers = new ArrayList<>(Arrays.asList(options.get("--verify-callers").split(",")));
        standIn.waitTime = Integer.parseInt(options.getOrDefault("--wait-time", "30"));
        standIn.maxRegistrations = Integer.parseInt(options.getOrDefault("--max-registrations", "5"));
        System.out.println("API stand-in on " + standIn.baseUrl());
    }
}
