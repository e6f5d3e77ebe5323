// Replacement server: the account's services, password, vehicles, drivers, settings, prepaid top-up and the payment page.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Account;
import com.belnenor.pangousa.server.PangoServer.Fail;
import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Each endpoint changes the account named by the Basic credentials and answers the full user. */
final class ProfileRoutes {

	public static final int ERR_REFUSED = 110, ERR_NOT_FOUND = 111, ERR_PARKED = 112;

	/** Payment page forms handed out and not yet saved: session token -> account. */
	private static final Map<String, Account> pages = new HashMap<>();
	/** Prepaid payments already confirmed, by payment id. */
	private static final Set<String> payments = new HashSet<>();

	static void register() {
		PangoServer.route("updateAdditionalServices", ProfileRoutes::additionalServices);
		PangoServer.route("passwordChange", ProfileRoutes::passwordChange);
		PangoServer.route("addVehicle", ProfileRoutes::addVehicle);
		PangoServer.route("updateVehicleWithPermit", ProfileRoutes::updateVehicle);
		PangoServer.route("deleteVehicle", ProfileRoutes::deleteVehicle);
		PangoServer.route("addDriver", ProfileRoutes::addDriver);
		PangoServer.route("UpdateDriver", ProfileRoutes::updateDriver);
		PangoServer.route("deleteDriver", ProfileRoutes::deleteDriver);
		PangoServer.route("setSettings", ProfileRoutes::setSettings);
		PangoServer.route("sendPayPalConfirmation", ProfileRoutes::prepaid);
		PangoServer.route("payment", ProfileRoutes::paymentPage);
		PangoServer.route("paymentSave", ProfileRoutes::paymentSave);
	}

	static void reset() {
		pages.clear();
		payments.clear();
	}

	private static String text(JsonObject body, String name) {
		return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString().trim() : "";
	}

	/** The account, when its user is the contact person who may change vehicles and drivers. */
	private static Account contact(Request request) {
		Account account = request.user();
		if (!account.user.get("isContactPerson").getAsBoolean())
			throw new Fail(ERR_REFUSED, "Only the account's contact person may change this");
		return account;
	}

	/** The element of the user's list whose key field equals value, or null. */
	private static JsonObject find(Account account, String list, String value, String... key) {
		for (JsonElement element : account.user.getAsJsonArray(list)) {
			StringBuilder id = new StringBuilder();
			for (String field : key)
				id.append(text(element.getAsJsonObject(), field));
			if (id.toString().equalsIgnoreCase(value))
				return element.getAsJsonObject();
		}
		return null;
	}

	/** PUT {base}/updateAdditionalServices {reminderService: 1|0}. */
	static Reply additionalServices(Request request) {
		Account account = request.user();
		account.user.addProperty("hasReminderService", request.json().get("reminderService").getAsInt() == 1 ? 1 : 0);
		return Reply.json(account.answer());
	}

	/** PUT {base}/passwordChange {newPassword, oldPassword}: the old password must be the account's. */
	static Reply passwordChange(Request request) {
		Account account = request.user();
		JsonObject body = request.json();
		if (!account.password.equals(text(body, "oldPassword")))
			throw new Fail(PangoServer.ERR_LOGIN, "The current password is wrong");
		if (text(body, "newPassword").isEmpty())
			throw new Fail(ERR_REFUSED, "The new password is empty");
		account.password = text(body, "newPassword");
		return Reply.json(account.answer());
	}

	/** The car number the user holds: the plate, with ",STATE" where a state is given. */
	private static String carNo(String plate, String state) {
		return plate.toUpperCase() + (state.isEmpty() ? "" : "," + state.toUpperCase());
	}

	/** PUT {base}/addVehicle {State, Vehicle, NickName}. */
	static Reply addVehicle(Request request) {
		Account account = contact(request);
		JsonObject body = request.json();
		if (text(body, "Vehicle").isEmpty())
			throw new Fail(ERR_REFUSED, "The license plate is empty");
		String carNo = carNo(text(body, "Vehicle"), text(body, "State"));
		if (find(account, "carsStatus", carNo, "car_no") != null)
			throw new Fail(ERR_REFUSED, "The vehicle " + carNo + " is already on the account");
		JsonObject car = new JsonObject();
		car.addProperty("car_no", carNo);
		car.addProperty("nickName", text(body, "NickName"));
		car.add("currencySymbol", account.user.getAsJsonObject("sysInformation").get("currencySymbol"));
		car.addProperty("parked", false);
		car.add("location", new JsonObject());
		account.user.getAsJsonArray("carsStatus").add(car);
		return Reply.json(account.answer());
	}

	/** The user's car of this number; refused when there is none or it is parked now. */
	private static JsonObject idleCar(Account account, String carNo) {
		JsonObject car = find(account, "carsStatus", carNo, "car_no");
		if (car == null)
			throw new Fail(ERR_NOT_FOUND, "No vehicle " + carNo + " on the account");
		if (account.sessions.containsKey(car.get("car_no").getAsString()))
			throw new Fail(ERR_PARKED, "The vehicle " + carNo + " is parked now");
		return car;
	}

	/** PUT {base}/updateVehicleWithPermit {newVehicle, NickName, oldVehicle, oldState, newState, reminderService, permitID}. */
	static Reply updateVehicle(Request request) {
		Account account = contact(request);
		JsonObject body = request.json();
		JsonObject car = idleCar(account, carNo(text(body, "oldVehicle"), text(body, "oldState")));
		if (text(body, "newVehicle").isEmpty())
			throw new Fail(ERR_REFUSED, "The license plate is empty");
		String carNo = carNo(text(body, "newVehicle"), text(body, "newState"));
		JsonObject other = find(account, "carsStatus", carNo, "car_no");
		if (other != null && other != car)
			throw new Fail(ERR_REFUSED, "The vehicle " + carNo + " is already on the account");
		int permitId = body.has("permitID") ? body.get("permitID").getAsInt() : 0;
		JsonObject permit = find(account, "permits", String.valueOf(permitId), "permit_id");
		if (permitId != 0 && permit == null)
			throw new Fail(ERR_NOT_FOUND, "No permit " + permitId + " on the account");
		car.addProperty("car_no", carNo);
		car.addProperty("nickName", text(body, "NickName"));
		car.addProperty("hasReminderService", body.has("reminderService") ? body.get("reminderService").getAsInt() : 0);
		if (permit != null)
			car.add("permit", permit.deepCopy());
		else
			car.remove("permit");
		return Reply.json(account.answer());
	}

	/** PUT {base}/deleteVehicle {Vehicle}: the full car number. */
	static Reply deleteVehicle(Request request) {
		Account account = contact(request);
		account.user.getAsJsonArray("carsStatus").remove(idleCar(account, text(request.json(), "Vehicle")));
		return Reply.json(account.answer());
	}

	/** Splits a full number into the prefix of a country the server knows and the phone. */
	private static JsonObject driver(String number, JsonObject body) {
		String prefix = "";
		for (JsonElement country : JsonParser.parseString(RegistrationRoutes.DATA).getAsJsonObject().getAsJsonArray("countries")) {
			String known = country.getAsJsonObject().get("CountryPrefix").getAsString();
			if (number.startsWith(known) && known.length() > prefix.length())
				prefix = known;
		}
		if (prefix.isEmpty() || number.length() == prefix.length() || text(body, "FirstName").isEmpty() || text(body, "LastName").isEmpty())
			throw new Fail(ERR_REFUSED, "A driver needs a first and a last name and a phone number with its country prefix");
		JsonObject driver = new JsonObject();
		driver.addProperty("firstName", text(body, "FirstName"));
		driver.addProperty("lastName", text(body, "LastName"));
		driver.addProperty("phone", number.substring(prefix.length()));
		driver.addProperty("prefix", prefix);
		return driver;
	}

	private static JsonObject knownDriver(Account account, String number) {
		JsonObject driver = find(account, "driverInformation", number, "prefix", "phone");
		if (driver == null)
			throw new Fail(ERR_NOT_FOUND, "No driver with the phone number " + number);
		return driver;
	}

	/** PUT {base}/addDriver {phone (prefix and number), email, FirstName, LastName}. */
	static Reply addDriver(Request request) {
		Account account = contact(request);
		JsonObject body = request.json();
		JsonObject driver = driver(text(body, "phone"), body);
		if (find(account, "driverInformation", text(body, "phone"), "prefix", "phone") != null)
			throw new Fail(ERR_REFUSED, "A driver with the phone number " + text(body, "phone") + " is already on the account");
		account.user.getAsJsonArray("driverInformation").add(driver);
		return Reply.json(account.answer());
	}

	/** PUT {base}/UpdateDriver {old_phone, new_phone, email, FirstName, LastName}. */
	static Reply updateDriver(Request request) {
		Account account = contact(request);
		JsonObject body = request.json();
		JsonObject driver = knownDriver(account, text(body, "old_phone"));
		JsonObject other = find(account, "driverInformation", text(body, "new_phone"), "prefix", "phone");
		if (other != null && other != driver)
			throw new Fail(ERR_REFUSED, "A driver with the phone number " + text(body, "new_phone") + " is already on the account");
		for (Map.Entry<String, JsonElement> field : driver(text(body, "new_phone"), body).entrySet())
			driver.add(field.getKey(), field.getValue());
		return Reply.json(account.answer());
	}

	/** PUT {base}/deleteDriver {Phone (prefix and number)}. */
	static Reply deleteDriver(Request request) {
		Account account = contact(request);
		account.user.getAsJsonArray("driverInformation").remove(knownDriver(account, text(request.json(), "Phone")));
		return Reply.json(account.answer());
	}

	/** POST {base}/setSettings {settings: [{k, v}]}: each setting sent replaces the one of its key. */
	static Reply setSettings(Request request) {
		Account account = request.user();
		JsonArray settings = account.user.getAsJsonArray("settings");
		for (JsonElement element : request.json().getAsJsonArray("settings")) {
			JsonObject setting = element.getAsJsonObject();
			JsonObject held = find(account, "settings", text(setting, "k"), "k");
			if (held != null)
				settings.remove(held);
			JsonObject kept = new JsonObject();
			kept.addProperty("k", text(setting, "k"));
			kept.addProperty("v", "1".equals(text(setting, "v")) ? "1" : "0");
			settings.add(kept);
		}
		return Reply.json(account.answer());
	}

	/** PUT {base}/sendPayPalConfirmation {paymentId, amount, isURBS}: a payment within the limits credits the balance, once. */
	static Reply prepaid(Request request) {
		Account account = request.user();
		JsonObject body = request.json();
		JsonObject sysInfo = account.user.getAsJsonObject("sysInformation");
		double amount = body.get("amount").getAsDouble();
		if (text(body, "paymentId").isEmpty() || amount < sysInfo.get("minPrepaidAmount").getAsDouble()
				|| amount > sysInfo.get("maxPrepaidAmount").getAsDouble())
			throw new Fail(ERR_REFUSED, "The payment is not within the prepaid limits");
		if (payments.add(text(body, "paymentId")))
			account.user.addProperty("balance", Math.round((account.user.get("balance").getAsDouble() + amount) * 100) / 100.0);
		return Reply.json(account.answer());
	}

	private static String html(String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment details</title></head><body>" + body + "</body></html>";
	}

	/** GET paymentURL?baseURL=..&mode=0 (the Authorization header names the account): the card form. */
	static Reply paymentPage(Request request) {
		Account account = request.user();
		String session = UUID.randomUUID().toString();
		pages.put(session, account);
		String card = account.user.has("last_4_digits") ? "**** " + text(account.user, "last_4_digits") + ", until " + text(account.user, "expiry_date") : "none";
		return new Reply(200, "text/html; charset=utf-8", html("<h3>Payment details</h3><p>Card on file: " + card + "</p>"
				+ "<form method=\"post\" action=\"paymentSave\"><input type=\"hidden\" name=\"session\" value=\"" + session + "\">"
				+ "<p>Card number <input name=\"cardNumber\" inputmode=\"numeric\"></p><p>Expiry (MM/YY) <input name=\"expiry\"></p>"
				+ "<p><input type=\"submit\" value=\"Save\"></p></form>"));
	}

	/** POST paymentSave (the form): keeps a valid card and sends the page on to the app's result link. */
	static Reply paymentSave(Request request) {
		Map<String, String> form = new HashMap<>();
		for (String pair : request.body.split("&"))
			if (pair.contains("="))
				form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		Account account = pages.get(form.getOrDefault("session", ""));
		String number = form.getOrDefault("cardNumber", "").replaceAll("[ -]", ""), expiry = form.getOrDefault("expiry", "").trim();
		String message;
		boolean saved = false;
		if (account == null)
			message = "The page has expired. Please open the payment details again.";
		else if (!luhn(number))
			message = "The card number is not valid.";
		else if (!expiry.matches("(0[1-9]|1[0-2])/\\d\\d")
				|| YearMonth.parse(expiry, DateTimeFormatter.ofPattern("MM/yy")).isBefore(YearMonth.now()))
			message = "The expiry date is not valid.";
		else {
			pages.remove(form.get("session"));
			account.user.addProperty("last_4_digits", number.substring(number.length() - 4));
			account.user.addProperty("expiry_date", expiry);
			message = "Your payment details were saved.";
			saved = true;
		}
		String link = "http://mypango?DetailsSaveSuccess=" + (saved ? 1 : 0) + "&message=" + URLEncoder.encode(message, StandardCharsets.UTF_8);
		return new Reply(200, "text/html; charset=utf-8", html("<p>" + message + "</p><p><a id=\"result\" href=\"" + link + "\">Continue</a></p>"
				+ "<script>location.href = document.getElementById('result').href;</script>"));
	}

	/** A card number: 12 to 19 digits passing the Luhn check. */
	private static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
		}
		return sum % 10 == 0;
	}
}
