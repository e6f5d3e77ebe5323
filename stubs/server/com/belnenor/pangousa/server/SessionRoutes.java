// Replacement server: parking sessions on the map (start message, start, stop, spaces, validation codes, valet get-my-car, promotions).
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Account;
import com.belnenor.pangousa.server.PangoServer.Fail;
import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A session per car: Account.sessions holds the active ones (car_no -> the CarStatus answered),
 * {@link #finished} the stopped ones. The charge is the zone's hourly "rate" times the minutes
 * parked (begun minutes; a pre-timed parking ends at its end_time), less the minutes its
 * validation codes made free. Times are epoch seconds.
 */
public final class SessionRoutes {

	public static final int ERR_UNKNOWN_CAR = 230, ERR_UNKNOWN_ZONE = 231, ERR_CAR_NOT_PARKED = 232,
			ERR_CAR_ALREADY_PARKED = 233, ERR_UNKNOWN_SPACE = 234, ERR_DURATION = 235, ERR_UNKNOWN_CODE = 236, ERR_USED_CODE = 237;

	/** Spaces by number range in a city (each in a zone, with its own parking type); validation codes by zone (free minutes); promotions (credit). */
	static final String DATA = """
	{"spaces": [
		{"city": 1, "zone": 104, "from": 100, "to": 199, "parkingType": "ON_STREET"},
		{"city": 1, "zone": 104, "from": 200, "to": 299, "parkingType": "PRETIME", "parkingLimit": 60, "parkingLimitMin": 15, "parkingLimitStep": 15}],
	"validations": {"101": {"BOOKS30": 30, "CAFE60": 60}, "103": {"MOVIE120": 120}},
	"promotions": {"WELCOME5": 5.0, "SPRING10": 10.0}}
	""";

	/**
	 * Finished sessions by account e-mail (lower case), oldest first: each the CarStatus answered
	 * by the stop (parked false, start_time, end_time, parkingTime "H:MM:SS", actual_charge, location).
	 */
	public static final Map<String, List<JsonObject>> finished = new LinkedHashMap<>();
	/** Promotion codes each account (e-mail) has used. */
	static final Map<String, Set<String>> promotionsUsed = new LinkedHashMap<>();
	static JsonObject data;

	static void register() {
		PangoServer.route("getStartParkingMessageWithSpace", SessionRoutes::startMessage);
		PangoServer.route("startParkingWithTimeSpace", SessionRoutes::start);
		PangoServer.route("stopParkingWithSpace", SessionRoutes::stop);
		PangoServer.route("checkParkingLocation", SessionRoutes::checkSpace);
		PangoServer.route("validate", SessionRoutes::validate);
		PangoServer.route("ValetGetMyCar", SessionRoutes::valetGetMyCar);
		PangoServer.route("sendPromotion", SessionRoutes::promotion);
	}

	static void reset() {
		data = JsonParser.parseString(DATA).getAsJsonObject();
		finished.clear();
		promotionsUsed.clear();
	}

	/** PUT {base}/getStartParkingMessageWithSpace: what starting would do, with <vehicle> and <zone> for the app to fill in. */
	static Reply startMessage(Request request) {
		JsonObject place = place(request.user(), request.json());
		String message = "Park <vehicle> in <zone>, " + place.get("cityName").getAsString() + " at " + money(request.user(), place.get("rate").getAsDouble()) + " an hour";
		int minutes = place.get("minutes").getAsInt();
		if (minutes > 0)
			message += " for " + minutes + " minutes, at most " + money(request.user(), place.get("rate").getAsDouble() * minutes / 60);
		return Reply.text(message + ".");
	}

	/** PUT {base}/startParkingWithTimeSpace: opens the car's session and answers it. */
	static Reply start(Request request) {
		JsonObject body = request.json();
		return Reply.json(open(request.user(), body.get("carNo").getAsString(), place(request.user(), body)));
	}

	/** Opens a session for the car at the place (as place() gives it): also how a valet or a gate starts one. */
	public static JsonObject open(Account account, String carNo, JsonObject place) {
		long now = System.currentTimeMillis() / 1000;
		JsonObject session = car(account, carNo).deepCopy();
		JsonObject location = new JsonObject();
		for (String key : new String[] { "cityId", "cityName", "zoneId", "zoneName", "space_number" })
			location.add(key, place.get(key));
		session.add("location", location);
		session.addProperty("parked", true);
		session.add("parkingType", place.get("parkingType"));
		session.addProperty("start_time", now);
		session.addProperty("end_time", place.get("minutes").getAsInt() > 0 ? now + 60L * place.get("minutes").getAsInt() : 0);
		session.addProperty("lastModifiedTime", now);
		session.addProperty("parkingTime", "0");
		session.addProperty("actual_charge", 0);
		session.addProperty("convenienceFee", 0);
		session.addProperty("validation_enabled", data.getAsJsonObject("validations").has(place.get("zoneId").getAsString()));
		session.addProperty("validationCode", "");
		session.addProperty("validatedMinutes", 0);
		session.add("usedValidationCodes", new JsonArray());
		session.addProperty("get_my_car_request_sent", false);
		session.add("rate", place.get("rate"));
		account.sessions.put(carNo, session);
		return session;
	}

	/** PUT {base}/stopParkingWithSpace: closes the car's session with its charge, taken from the balance. */
	static Reply stop(Request request) {
		Account account = request.user();
		String carNo = request.json().get("carNo").getAsString();
		JsonObject session = account.sessions.remove(carNo);
		if (session == null)
			throw new Fail(ERR_CAR_NOT_PARKED, "The vehicle " + carNo + " is not parked.");
		long start = session.get("start_time").getAsLong(), end = System.currentTimeMillis() / 1000;
		if (session.get("end_time").getAsLong() > 0)
			end = Math.min(end, session.get("end_time").getAsLong());
		long seconds = Math.max(0, end - start), minutes = Math.max(0, (seconds + 59) / 60 - session.get("validatedMinutes").getAsLong());
		double charge = Math.round(session.get("rate").getAsDouble() * minutes / 60 * 100) / 100.0;
		double balance = Math.round((account.user.get("balance").getAsDouble() - charge) * 100) / 100.0;
		account.user.addProperty("balance", balance);
		session.addProperty("parked", false);
		session.addProperty("end_time", end);
		session.addProperty("lastModifiedTime", end);
		session.addProperty("parkingTime", String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
		session.addProperty("actual_charge", charge);
		session.addProperty("balance", balance);
		finished.computeIfAbsent(email(account), e -> new ArrayList<>()).add(session);
		return Reply.json(session);
	}

	/** PUT {base}/checkParkingLocation: the space as a zone (its parking type and limits). */
	static Reply checkSpace(Request request) {
		JsonObject body = request.json();
		JsonObject city = city(body.get("cityId").getAsInt());
		JsonObject space = space(city, body.get("space").getAsString());
		JsonObject zone = zone(city, space.get("zone").getAsInt()).deepCopy();
		zone.addProperty("name", zone.get("name").getAsString() + ", space " + body.get("space").getAsString());
		for (Map.Entry<String, JsonElement> own : space.entrySet())
			zone.add(own.getKey(), own.getValue());
		zone.addProperty("isSpace", true);
		return Reply.json(zone);
	}

	/** GET {base}/parking/validate?carId=..&code=..: a merchant's code makes minutes of the car's session free. */
	static Reply validate(Request request) {
		String carNo = request.query.getOrDefault("carId", ""), code = request.query.getOrDefault("code", "").trim().toUpperCase(Locale.US);
		JsonObject session = request.user().sessions.get(carNo);
		if (session == null)
			throw new Fail(ERR_CAR_NOT_PARKED, "The vehicle " + carNo + " is not parked.");
		JsonObject codes = data.getAsJsonObject("validations").getAsJsonObject(session.getAsJsonObject("location").get("zoneId").getAsString());
		if (codes == null || !codes.has(code))
			throw new Fail(ERR_UNKNOWN_CODE, "The validation code " + code + " is not valid in " + session.getAsJsonObject("location").get("zoneName").getAsString() + ".");
		if (session.getAsJsonArray("usedValidationCodes").contains(new JsonPrimitive(code)))
			throw new Fail(ERR_USED_CODE, "The validation code " + code + " was already used for this parking.");
		session.getAsJsonArray("usedValidationCodes").add(code);
		session.addProperty("validationCode", code);
		session.addProperty("validatedMinutes", session.get("validatedMinutes").getAsInt() + codes.get(code).getAsInt());
		return Reply.text("Validation code " + code + " accepted: " + codes.get(code).getAsInt() + " minutes of this parking are free.");
	}

	/** GET {base}/ValetGetMyCar?car=..&time=..: asks the valet to bring the car in that many minutes. */
	static Reply valetGetMyCar(Request request) {
		String carNo = request.query.getOrDefault("car", "");
		JsonObject session = request.user().sessions.get(carNo);
		if (session == null || session.get("parkingType").getAsInt() != 2)
			throw new Fail(ERR_CAR_NOT_PARKED, "The vehicle " + carNo + " is not parked with a valet.");
		session.addProperty("get_my_car_request_sent", true);
		session.addProperty("get_my_car_minutes", (int) request.number("time"));
		return Reply.json(session);
	}

	/** POST {base}/sendPromotion: a known code, once per account, adds its credit to the balance. */
	static Reply promotion(Request request) {
		Account account = request.user();
		String code = request.json().get("code").getAsString().trim().toUpperCase(Locale.US);
		JsonObject promotions = data.getAsJsonObject("promotions");
		if (!promotions.has(code))
			throw new Fail(ERR_UNKNOWN_CODE, "The promotion code " + code + " is not valid.");
		if (!promotionsUsed.computeIfAbsent(email(account), e -> new HashSet<>()).add(code))
			throw new Fail(ERR_USED_CODE, "You have already used the promotion code " + code + ".");
		double credit = promotions.get(code).getAsDouble();
		account.user.addProperty("balance", account.user.get("balance").getAsDouble() + credit);
		return Reply.text("Promotion code " + code + " accepted: " + money(account, credit) + " was added to your balance.");
	}

	/**
	 * Where a parking body (carNo, cityId, zoneId or space, Duration) would park: the location keys,
	 * parkingType (int), rate and minutes (pre-timed, else 0); refuses an unknown car, place or time
	 * and a car already parked.
	 */
	public static JsonObject place(Account account, JsonObject body) {
		String carNo = body.get("carNo").getAsString(), spaceNo = body.get("space").getAsString();
		car(account, carNo);
		if (account.sessions.containsKey(carNo))
			throw new Fail(ERR_CAR_ALREADY_PARKED, "The vehicle " + carNo + " is already parked.");
		JsonObject city = city(body.get("cityId").getAsInt()), space = null, zone;
		if (!spaceNo.isEmpty() && !spaceNo.equals("0")) {
			space = space(city, spaceNo);
			zone = zone(city, space.get("zone").getAsInt());
		} else
			zone = zone(city, body.get("zoneId").getAsInt());
		JsonObject rules = space != null ? space : zone;
		String type = rules.get("parkingType").getAsString();
		int minutes = 0;
		if (type.equals("PRETIME")) {
			int limit = rules.get("parkingLimit").getAsInt(), least = rules.get("parkingLimitMin").getAsInt();
			minutes = body.get("Duration").getAsInt() == 0 ? limit : body.get("Duration").getAsInt();
			if (minutes < least || minutes > limit)
				throw new Fail(ERR_DURATION, "Choose between " + least + " and " + limit + " minutes in " + zone.get("name").getAsString() + ".");
		}
		int[] zoneTypes = { 0, 1, 2, 4 }, spaceTypes = { 6, 6, 6, 5 };
		int index = List.of("ON_STREET", "OFF_STREET", "VALET", "PRETIME").indexOf(type);
		JsonObject place = new JsonObject();
		place.add("cityId", city.get("id"));
		place.add("cityName", city.get("name"));
		place.add("zoneId", zone.get("code"));
		place.add("zoneName", zone.get("name"));
		place.addProperty("space_number", space != null ? spaceNo : "");
		place.addProperty("parkingType", index < 0 ? 0 : space != null ? spaceTypes[index] : zoneTypes[index]);
		place.add("rate", zone.get("rate"));
		place.addProperty("minutes", minutes);
		return place;
	}

	static JsonObject car(Account account, String carNo) {
		for (JsonElement car : account.user.getAsJsonArray("carsStatus"))
			if (car.getAsJsonObject().get("car_no").getAsString().equals(carNo))
				return car.getAsJsonObject();
		throw new Fail(ERR_UNKNOWN_CAR, "The vehicle " + carNo + " is not on your account.");
	}

	static JsonObject city(int id) {
		for (JsonElement city : PangoServer.cities)
			if (city.getAsJsonObject().get("id").getAsInt() == id)
				return city.getAsJsonObject();
		throw new Fail(ERR_UNKNOWN_ZONE, "Choose a city first.");
	}

	static JsonObject zone(JsonObject city, int code) {
		for (JsonElement zone : city.getAsJsonArray("zones"))
			if (zone.getAsJsonObject().get("code").getAsInt() == code)
				return zone.getAsJsonObject();
		throw new Fail(ERR_UNKNOWN_ZONE, "Zone " + code + " is not in " + city.get("name").getAsString() + ".");
	}

	static JsonObject space(JsonObject city, String number) {
		for (JsonElement space : data.getAsJsonArray("spaces")) {
			JsonObject range = space.getAsJsonObject();
			if (range.get("city").getAsInt() == city.get("id").getAsInt() && number.matches("\\d{1,9}")
					&& Integer.parseInt(number) >= range.get("from").getAsInt() && Integer.parseInt(number) <= range.get("to").getAsInt())
				return range;
		}
		throw new Fail(ERR_UNKNOWN_SPACE, "Space " + number + " is not a parking space in " + city.get("name").getAsString() + ".");
	}

	static String email(Account account) {
		return account.user.get("email").getAsString().toLowerCase(Locale.US);
	}

	static String money(Account account, double amount) {
		return account.user.getAsJsonObject("sysInformation").get("currencySymbol").getAsString() + String.format(Locale.US, "%.2f", amount);
	}
}
