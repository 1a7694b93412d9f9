package server;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for the taxi company's server, which the app reaches over its network API and which
 * can't be had here. It answers from the small data file server/company.json (company, city groups,
 * crew types with their tariffs, crews, addresses, stops, routes, road events, promo codes, clients)
 * and from the requests it gets: a preliminary cost is computed from the route and the crew type's
 * tariff, a created order is kept in memory and found by its id with its state, a promo code the
 * company does not know is refused, a client signs in with a random code sent by SMS (a listener) to
 * its phone. Calls are synchronous; the app's providers wrap them in Rx and
 * run them off the main thread.
 */
public final class CompanyServer {

    /** Answer code of a created order. */
    public static final int CODE_OK = 0;
    /** The route changed since the cost was shown (route transport). */
    public static final int CODE_ROUTE_CHANGED = 135;
    /** The client's own account lacks the funds for a cashless order. */
    public static final int CODE_NO_FUNDS = 140;
    /** The family account the client rides on lacks the funds. */
    public static final int CODE_NO_FAMILY_FUNDS = 122;
    /** The company refuses the order: the crew type is not served where the departure is. */
    public static final int CODE_REJECTED = 112;

    /** Ways to pay for an order. */
    public enum Payment { CASH, CASHLESS, BONUS }

    /** States of an order on the server. */
    public enum OrderState { SEARCHING, ACCEPTED, CANCELLED }

    private static final double EARTH_RADIUS_KM = 6371.0;
    /** An address farther than this from a map position does not name it. */
    private static final double GEOCODE_RADIUS_KM = 0.5;

    private static CompanyServer instance;

    private final Data data;
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Set<Long> busyCrews = new HashSet<>();
    private final Map<String, Set<String>> usedCodes = new LinkedHashMap<>();
    private long nextOrderId = 1;
    private final Map<String, String> sentCodes = new LinkedHashMap<>();
    private final Random random = new Random();
    private SmsListener smsListener;

    /** A server with its own state; the app uses the one instance. */
    CompanyServer(Data data) {
        this.data = data;
    }

    public static synchronized CompanyServer getInstance() {
        if (instance == null) {
            instance = new CompanyServer(load());
        }
        return instance;
    }

    static Data load() {
        InputStream in = CompanyServer.class.getResourceAsStream("/server/company.json");
        if (in == null) {
            throw new IllegalStateException("server/company.json is not on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Data.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- company and cities ----

    public Company company() {
        return data.company;
    }

    public List<VtmGroup> vtmGroups() {
        return Collections.unmodifiableList(data.vtmGroups);
    }

    public City city(long cityId) {
        for (VtmGroup group : data.vtmGroups) {
            for (City city : group.cities) {
                if (city.id == cityId) {
                    return city;
                }
            }
        }
        return null;
    }

    /** The city whose circle holds the point, or null outside every city. */
    public City cityAt(double latitude, double longitude) {
        for (VtmGroup group : data.vtmGroups) {
            for (City city : group.cities) {
                if (distanceKm(latitude, longitude, city.latitude, city.longitude) * 1000 <= city.radius) {
                    return city;
                }
            }
        }
        return null;
    }

    public String timeZone(long cityId) {
        City city = city(cityId);
        if (city == null) {
            throw new ServerException(404, "unknown city " + cityId);
        }
        return city.timeZone;
    }

    /** The company's news; fails as an unreachable server does while a test set them to null. */
    public List<News> news() {
        if (data.news == null) {
            throw new ServerException(503, "news unavailable");
        }
        return Collections.unmodifiableList(data.news);
    }

    /** For tests: the news the server lists from now on; null makes news() fail. */
    public void setNews(List<News> news) {
        data.news = news;
    }

    // ---- crew types and crews ----

    /** The crew types the company serves in the city, in the data file's order. */
    public List<CrewTypeData> crewTypes(long cityId) {
        List<CrewTypeData> result = new ArrayList<>();
        for (CrewTypeData type : data.crewTypes) {
            if (type.cities.contains(cityId)) {
                result.add(type);
            }
        }
        return result;
    }

    public CrewTypeData crewType(int crewTypeId) {
        for (CrewTypeData type : data.crewTypes) {
            if (type.id == crewTypeId) {
                return type;
            }
        }
        return null;
    }

    /** Free crews in the city; all types when crewTypeId is null. */
    public synchronized List<Crew> crews(long cityId, Integer crewTypeId) {
        List<Crew> result = new ArrayList<>();
        for (Crew crew : data.crews) {
            if (crew.cityId == cityId && !busyCrews.contains(crew.id)
                    && (crewTypeId == null || crew.crewTypeId == crewTypeId)) {
                result.add(crew);
            }
        }
        return result;
    }

    // ---- addresses ----

    /** The known address nearest to the position, if one lies within 500 m; null otherwise. */
    public Address geocode(double latitude, double longitude) {
        Address nearest = null;
        double best = GEOCODE_RADIUS_KM;
        for (Address address : data.addresses) {
            double d = distanceKm(latitude, longitude, address.latitude, address.longitude);
            if (d <= best) {
                best = d;
                nearest = address;
            }
        }
        return nearest;
    }

    /** The known addresses of the city. */
    public List<Address> addresses(long cityId) {
        List<Address> result = new ArrayList<>();
        for (Address address : data.addresses) {
            if (address.cityId == cityId) {
                result.add(address);
            }
        }
        return result;
    }

    public Address address(long addressId) {
        for (Address address : data.addresses) {
            if (address.id == addressId) {
                return address;
            }
        }
        return null;
    }

    // ---- route transport ----

    public List<RouteGroup> routeGroups() {
        return Collections.unmodifiableList(data.routeGroups);
    }

    public List<RouteAttribute> routeAttributes() {
        return Collections.unmodifiableList(data.routeAttributes);
    }

    public List<RouteData> routes(long cityId) {
        List<RouteData> result = new ArrayList<>();
        for (RouteData route : data.routes) {
            if (route.cityId == cityId) {
                result.add(route);
            }
        }
        return result;
    }

    public List<StopData> stops(long cityId) {
        List<StopData> result = new ArrayList<>();
        for (StopData stop : data.stops) {
            if (stop.cityId == cityId) {
                result.add(stop);
            }
        }
        return result;
    }

    /** The vehicles running on the given routes. */
    public List<Vehicle> transport(List<Long> routeIds) {
        List<Vehicle> result = new ArrayList<>();
        for (Vehicle vehicle : data.transport) {
            if (routeIds.contains(vehicle.routeId)) {
                result.add(vehicle);
            }
        }
        return result;
    }

    // ---- road events ----

    public List<RoadEventType> roadEventTypes() {
        return Collections.unmodifiableList(data.roadEventTypes);
    }

    /**
     * Keeps a road event a client reported at the point, in the city that holds it. An unknown type
     * name is refused (404), as is a point outside every city (400).
     */
    public synchronized RoadEventData reportRoadEvent(String typeName, double latitude, double longitude, String comment) {
        RoadEventType found = null;
        for (RoadEventType type : data.roadEventTypes) {
            if (type.name.equals(typeName)) {
                found = type;
            }
        }
        if (found == null) {
            throw new ServerException(404, "unknown road event type " + typeName);
        }
        City city = cityAt(latitude, longitude);
        if (city == null) {
            throw new ServerException(400, "the point is outside the company's cities");
        }
        RoadEventData event = new RoadEventData();
        for (RoadEventData known : data.roadEvents) {
            event.id = Math.max(event.id, known.id);
        }
        event.id++;
        event.typeId = found.id;
        event.cityId = city.id;
        event.latitude = latitude;
        event.longitude = longitude;
        event.comment = comment;
        data.roadEvents.add(event);
        return event;
    }

    public List<RoadEventData> roadEvents(long cityId) {
        List<RoadEventData> result = new ArrayList<>();
        for (RoadEventData event : data.roadEvents) {
            if (event.cityId == cityId) {
                result.add(event);
            }
        }
        return result;
    }

    // ---- clients ----

    /** The client the token belongs to; an unknown token is refused with code 401. */
    public Client client(String token) {
        if (token != null) {
            for (Client client : data.clients) {
                if (token.equals(client.token)) {
                    return client;
                }
            }
        }
        throw new ServerException(401, "not authorized");
    }

    /** Gets the sign-in codes the server sends by SMS, as the phone's SMS would hand them to the app. */
    public interface SmsListener {
        void onSms(String code);
    }

    /** The one listener the SMS go to; null drops them. */
    public synchronized void setSmsListener(SmsListener listener) {
        smsListener = listener;
    }

    /** Sends a new random code by SMS to a client's phone; an unknown phone is refused with code 404. */
    public synchronized void requestCode(String phone) {
        clientByPhone(phone);
        String code = String.format("%04d", random.nextInt(10000));
        sentCodes.put(phone, code);
        if (smsListener != null) {
            smsListener.onSms(code);
        }
    }

    /** The token of the phone's client for the code last sent to it; a wrong code is refused with 403. */
    public synchronized String signIn(String phone, String code) {
        if (!code.equals(sentCodes.get(phone))) {
            throw new ServerException(403, "Wrong code");
        }
        sentCodes.remove(phone);
        return clientByPhone(phone).token;
    }

    private Client clientByPhone(String phone) {
        for (Client client : data.clients) {
            if (client.phone.equals(phone)) {
                return client;
            }
        }
        throw new ServerException(404, "Unknown phone number");
    }

    /** The client's saved addresses, with the address each one names. */
    public List<SavedAddress> savedAddresses(String token) {
        Client client = client(token);
        List<SavedAddress> result = new ArrayList<>();
        for (SavedAddress saved : data.savedAddresses) {
            if (saved.clientId == client.id) {
                result.add(saved);
            }
        }
        return result;
    }

    public SavedAddress savedAddress(String token, long savedAddressId) {
        for (SavedAddress saved : savedAddresses(token)) {
            if (saved.id == savedAddressId) {
                return saved;
            }
        }
        throw new ServerException(404, "unknown address " + savedAddressId);
    }

    /**
     * Applies a promo or referral code to the client's bonus account. A code the company does not
     * know is refused (404), as is a code the client already used (409) and a referral code for a
     * client who may not use referral codes or has used one (403).
     */
    public synchronized PromoCode activateCode(String token, String code) {
        Client client = client(token);
        PromoCode found = null;
        for (PromoCode promo : data.promoCodes) {
            if (code != null && promo.code.equalsIgnoreCase(code.trim())) {
                found = promo;
            }
        }
        if (found == null) {
            throw new ServerException(404, "unknown promo code");
        }
        Set<String> used = usedCodes.computeIfAbsent(client.token, k -> new HashSet<>());
        if (used.contains(found.code)) {
            throw new ServerException(409, "promo code already applied");
        }
        if ("referral".equals(found.kind)) {
            if (!client.canUseReferralCodes || client.referralUsed) {
                throw new ServerException(403, "referral codes are not allowed");
            }
            client.referralUsed = true;
        } else if (!client.canUsePromoCodes) {
            throw new ServerException(403, "promo codes are not allowed");
        }
        used.add(found.code);
        client.bonus += found.bonus;
        return found;
    }

    // ---- cost and orders ----

    /**
     * The preliminary cost of a ride along the points (departure first) for the crew type: the
     * boarding price plus the price per km of the straight-line route, never below the tariff's
     * minimum, rounded to whole currency units.
     */
    public Cost preliminaryCost(int crewTypeId, List<double[]> points) {
        CrewTypeData type = crewType(crewTypeId);
        if (type == null) {
            throw new ServerException(404, "unknown crew type " + crewTypeId);
        }
        if (points == null || points.isEmpty()) {
            throw new ServerException(400, "no departure address");
        }
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            km += distanceKm(a[0], a[1], b[0], b[1]);
        }
        double cost = Math.max(type.tariff.minPrice, type.tariff.boarding + type.tariff.perKm * km);
        return new Cost(crewTypeId, Math.round(cost), km);
    }

    /**
     * Creates an order. The departure must lie in a city where the crew type is served (else 112).
     * A cashless order is paid from the client's balance, which must cover the cost (else 140, or
     * 122 for a family member riding on the family account); a bonus order takes what bonus covers.
     * The nearest free crew of the type in the city takes the order at once (ACCEPTED), otherwise
     * it waits (SEARCHING).
     */
    public synchronized OrderAnswer createOrder(String token, int crewTypeId, List<double[]> points, Payment payment) {
        Client client = client(token);
        Cost cost = preliminaryCost(crewTypeId, points);
        double[] departure = points.get(0);
        City city = cityAt(departure[0], departure[1]);
        if (city == null || !crewType(crewTypeId).cities.contains(city.id)) {
            return new OrderAnswer(CODE_REJECTED, "The crew type is not served at this address", null);
        }
        double paid = 0;
        if (payment == Payment.CASHLESS) {
            if (client.balance < cost.cost) {
                return new OrderAnswer(client.familyAccountForSimpleUser ? CODE_NO_FAMILY_FUNDS : CODE_NO_FUNDS,
                        "Not enough funds", null);
            }
            paid = cost.cost;
            client.balance -= paid;
        } else if (payment == Payment.BONUS) {
            paid = Math.min(client.bonus, cost.cost);
            client.bonus -= paid;
        }
        Order order = new Order(nextOrderId++, client.id, city.id, crewTypeId, points, cost.cost, payment, paid);
        orders.put(order.id, order);
        assignCrew(order);
        return new OrderAnswer(CODE_OK, null, order);
    }

    /** The order with the id, or null when the server has none. */
    public synchronized Order order(long orderId) {
        return orders.get(orderId);
    }

    /** The client's orders that are not cancelled, oldest first. */
    public synchronized List<Order> activeOrders(String token) {
        Client client = client(token);
        List<Order> result = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.clientId == client.id && order.state != OrderState.CANCELLED) {
                result.add(order);
            }
        }
        return result;
    }

    /**
     * Cancels a searching or accepted order: what was paid goes back, and a freed crew takes the
     * oldest order of its type waiting in its city.
     */
    public synchronized Order cancelOrder(String token, long orderId) {
        Client client = client(token);
        Order order = orders.get(orderId);
        if (order == null || order.clientId != client.id) {
            throw new ServerException(404, "unknown order " + orderId);
        }
        if (order.state == OrderState.CANCELLED) {
            return order;
        }
        order.state = OrderState.CANCELLED;
        if (order.payment == Payment.CASHLESS) {
            client.balance += order.paid;
        } else if (order.payment == Payment.BONUS) {
            client.bonus += order.paid;
        }
        if (order.crewId != null) {
            busyCrews.remove(order.crewId);
            order.crewId = null;
            for (Order waiting : orders.values()) {
                if (waiting.state == OrderState.SEARCHING && waiting.cityId == order.cityId
                        && waiting.crewTypeId == order.crewTypeId) {
                    assignCrew(waiting);
                    break;
                }
            }
        }
        return order;
    }

    private void assignCrew(Order order) {
        double[] departure = order.points.get(0);
        Crew nearest = null;
        double best = Double.MAX_VALUE;
        for (Crew crew : crews(order.cityId, order.crewTypeId)) {
            double d = distanceKm(departure[0], departure[1], crew.latitude, crew.longitude);
            if (d < best) {
                best = d;
                nearest = crew;
            }
        }
        if (nearest != null) {
            busyCrews.add(nearest.id);
            order.crewId = nearest.id;
            order.state = OrderState.ACCEPTED;
        } else {
            order.state = OrderState.SEARCHING;
        }
    }

    /** Great-circle distance in km. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---- answers and the data file's records ----

    /** A refused request: code and message, as the server's error answer carries them. */
    public static class ServerException extends RuntimeException {
        public final int code;

        public ServerException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Cost {
        public final int crewTypeId;
        public final long cost;
        public final double distanceKm;

        Cost(int crewTypeId, long cost, double distanceKm) {
            this.crewTypeId = crewTypeId;
            this.cost = cost;
            this.distanceKm = distanceKm;
        }
    }

    public static class OrderAnswer {
        public final int code;
        public final String message;
        public final Order order;

        OrderAnswer(int code, String message, Order order) {
            this.code = code;
            this.message = message;
            this.order = order;
        }
    }

    public static class Order {
        public final long id;
        public final long clientId;
        public final long cityId;
        public final int crewTypeId;
        public final List<double[]> points;
        public final long cost;
        public final Payment payment;
        final double paid;
        public OrderState state;
        public Long crewId;

        Order(long id, long clientId, long cityId, int crewTypeId, List<double[]> points, long cost, Payment payment, double paid) {
            this.id = id;
            this.clientId = clientId;
            this.cityId = cityId;
            this.crewTypeId = crewTypeId;
            this.points = new ArrayList<>(points);
            this.cost = cost;
            this.payment = payment;
            this.paid = paid;
        }
    }

    static class Data {
        Company company;
        List<VtmGroup> vtmGroups = new ArrayList<>();
        List<CrewTypeData> crewTypes = new ArrayList<>();
        List<Crew> crews = new ArrayList<>();
        List<Address> addresses = new ArrayList<>();
        List<StopData> stops = new ArrayList<>();
        List<RouteGroup> routeGroups = new ArrayList<>();
        List<RouteAttribute> routeAttributes = new ArrayList<>();
        List<RouteData> routes = new ArrayList<>();
        List<Vehicle> transport = new ArrayList<>();
        List<RoadEventType> roadEventTypes = new ArrayList<>();
        List<RoadEventData> roadEvents = new ArrayList<>();
        List<PromoCode> promoCodes = new ArrayList<>();
        List<Client> clients = new ArrayList<>();
        List<SavedAddress> savedAddresses = new ArrayList<>();
        List<News> news = new ArrayList<>();
    }

    public static class Company {
        public long id;
        public String name;
        public String phone;
        public long updated;
        public String workStatus;
    }

    public static class VtmGroup {
        public long id;
        public String name;
        public List<City> cities = new ArrayList<>();
    }

    public static class City {
        public long id;
        public String name;
        public double latitude;
        public double longitude;
        public double radius;
        public String timeZone;
    }

    public static class CrewTypeData {
        public int id;
        public String name;
        /** usual, bus, special, delivery or partner. */
        public String kind;
        public boolean hidden;
        public boolean superGroup;
        public boolean auction;
        public String agreementUrl;
        public List<Long> cities = new ArrayList<>();
        public Tariff tariff;
    }

    public static class Tariff {
        public double boarding;
        public double perKm;
        public double minPrice;
    }

    public static class Crew {
        public long id;
        public int crewTypeId;
        public long cityId;
        public double latitude;
        public double longitude;
        public String car;
        public String number;
    }

    public static class Address {
        public long id;
        public long cityId;
        public String name;
        public double latitude;
        public double longitude;
    }

    public static class StopData {
        public long id;
        public long cityId;
        public String name;
        public double latitude;
        public double longitude;
    }

    public static class RouteGroup {
        public long id;
        public String name;
    }

    public static class RouteAttribute {
        public long id;
        public String name;
    }

    public static class RouteData {
        public long id;
        public long cityId;
        public long groupId;
        public String number;
        public String name;
        public List<Long> stopIds = new ArrayList<>();
    }

    public static class Vehicle {
        public long id;
        public long routeId;
        public String number;
        public int stopIndex;
    }

    public static class RoadEventType {
        public long id;
        public String name;
    }

    public static class RoadEventData {
        public long id;
        public long typeId;
        public long cityId;
        public double latitude;
        public double longitude;
        public String comment;
    }

    public static class PromoCode {
        public String code;
        /** promo or referral. */
        public String kind;
        public double bonus;
    }

    public static class Client {
        public long id;
        public String token;
        public String phone;
        public long cityId;
        public double balance;
        public double bonus;
        public boolean canUsePromoCodes;
        public boolean canUseReferralCodes;
        public boolean referralUsed;
        public String refCodeForSharing;
        public String refCodeFromUsers;
        public boolean canRefillByCard;
        public boolean canViewBalance;
        public boolean useRouteTransport;
        public boolean familyAccountForSimpleUser;
        public boolean familyAccountUseBonus;
        public boolean uncreated;
        public boolean useBonus;
        public boolean useBonusLeft;
    }

    public static class SavedAddress {
        public long id;
        public long clientId;
        public long addressId;
        public String name;
        public int uses;
    }

    public static class News {
        public long id;
        public String title;
        public String text;
        public long date;
    }
}
