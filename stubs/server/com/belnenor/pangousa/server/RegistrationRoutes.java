// Replacement server: sign-up (register, registerPhone with its SMS code, codeValidation), forgotPassword, countries, states and user details.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Account;
import com.belnenor.pangousa.server.PangoServer.Fail;
import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RegistrationRoutes {

	public static final int ERR_EMAIL_TAKEN = 102, ERR_WRONG_CODE = 103, ERR_NO_ACCOUNT = 104;

	/** The per-user server root a new account is given. */
	static final String BASE_URL = "http://users.parking-app.example/mobileapi/api";

	/** Countries with the position each is chosen by (nearest to the asked one), and the states asked for with vehicles. */
	static final String DATA = """
	{"countries": [
		{"CountryName": "United States", "CountryPrefix": "+1", "lat": 39.8, "lng": -98.6},
		{"CountryName": "Mexico", "CountryPrefix": "+52", "lat": 23.6, "lng": -102.6},
		{"CountryName": "United Kingdom", "CountryPrefix": "+44", "lat": 54.0, "lng": -2.0},
		{"CountryName": "Israel", "CountryPrefix": "+972", "lat": 31.4, "lng": 35.0},
		{"CountryName": "Brazil", "CountryPrefix": "+55", "lat": -14.2, "lng": -51.9}],
	"states": [
		{"StateName": "Arizona", "StateShortName": "AZ"}, {"StateName": "California", "StateShortName": "CA"},
		{"StateName": "Nevada", "StateShortName": "NV"}, {"StateName": "New York", "StateShortName": "NY"},
		{"StateName": "Oregon", "StateShortName": "OR"}, {"StateName": "Washington", "StateShortName": "WA"}]}
	""";

	/** SMS codes sent and not yet used: full number (prefix + phone) -> four-digit code. */
	public static final Map<String, String> codes = new LinkedHashMap<>();

	private static final SecureRandom RANDOM = new SecureRandom();
	private static int accountNumbers;

	static void register() {
		PangoServer.route("register", RegistrationRoutes::register);
		PangoServer.route("registerPhone", RegistrationRoutes::registerPhone);
		PangoServer.route("codeValidation", RegistrationRoutes::codeValidation);
		PangoServer.route("forgotPassword", RegistrationRoutes::forgotPassword);
		PangoServer.route("getCountriesWithGPS", RegistrationRoutes::countries);
		PangoServer.route("getStates", RegistrationRoutes::states);
		PangoServer.route("updateUserDetails", RegistrationRoutes::updateUserDetails);
	}

	static void reset() {
		codes.clear();
		accountNumbers = 200000;
	}

	/** PUT {MOBYDOM}/register: a new account from the Basic credentials; a taken e-mail is refused. */
	static Reply register(Request request) {
		String authorization = request.headers.getFirst("Authorization");
		String[] credentials = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
				: new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		if (credentials.length != 2 || credentials[0].isEmpty() || credentials[1].isEmpty())
			throw new Fail(PangoServer.ERR_LOGIN, "An e-mail and a password are needed to sign up");
		String email = credentials[0].toLowerCase();
		if (PangoServer.accounts.containsKey(email))
			throw new Fail(ERR_EMAIL_TAKEN, "An account with this e-mail already exists");
		JsonObject user = new JsonObject();
		user.addProperty("email", email);
		user.addProperty("first_name", "");
		user.addProperty("last_name", "");
		user.addProperty("account_num", String.valueOf(++accountNumbers));
		user.addProperty("phoneNumber", "");
		user.addProperty("prefix", "");
		user.addProperty("isContactPerson", true);
		user.addProperty("canPark", 1);
		user.addProperty("balance", 0.0);
		user.addProperty("hasReminderService", 0);
		user.add("reminderServicePrice", PangoServer.data.getAsJsonObject("sysInformation").get("reminderServicePrice"));
		user.addProperty("baseURL", BASE_URL);
		for (String list : new String[] {"carsStatus", "driverInformation", "permits", "settings"})
			user.add(list, new JsonArray());
		user.add("sysInformation", PangoServer.data.getAsJsonObject("sysInformation").deepCopy());
		Account account = new Account(credentials[1], user);
		PangoServer.accounts.put(email, account);
		return Reply.json(account.answer());
	}

	/** PUT {MOBYDOM}/registerPhone: sends (prints, as the SMS gateway's stand-in) a new four-digit code to the number. */
	static Reply registerPhone(Request request) {
		Account account = request.user();
		JsonObject body = request.json();
		String number = body.get("prefix").getAsString() + body.get("phoneNumber").getAsString();
		String code = String.format("%04d", RANDOM.nextInt(10000));
		codes.put(number, code);
		System.out.println("SMS to " + number + ": your verification code is " + code);
		return Reply.json(account.answer());
	}

	/** PUT {base}/codeValidation: only the code last sent to that number passes; the number becomes the user's. */
	static Reply codeValidation(Request request) {
		Account account = request.user();
		JsonObject body = request.json();
		String number = body.get("prefix").getAsString() + body.get("phone").getAsString();
		if (!body.get("code").getAsString().equals(codes.get(number)))
			throw new Fail(ERR_WRONG_CODE, "The verification code is wrong");
		codes.remove(number);
		account.user.add("phoneNumber", body.get("phone"));
		account.user.add("prefix", body.get("prefix"));
		return Reply.json(account.answer());
	}

	/** PUT {MOBYDOM}/forgotPassword: mails (prints, as the mail gateway's stand-in) the password of the named account. */
	static Reply forgotPassword(Request request) {
		String email = request.json().get("email").getAsString().toLowerCase();
		Account account = PangoServer.accounts.get(email);
		if (account == null)
			throw new Fail(ERR_NO_ACCOUNT, "No account with this e-mail");
		System.out.println("Mail to " + email + ": your password is " + account.password);
		JsonObject answer = new JsonObject();
		answer.addProperty("email", email);
		return Reply.json(answer);
	}

	/** GET {MOBYDOM}/getCountriesWithGPS?lat=..&lng=..: the countries; the default is the nearest one, or the shipped default prefix's without a fix. */
	static Reply countries(Request request) {
		JsonArray countries = JsonParser.parseString(DATA).getAsJsonObject().getAsJsonArray("countries");
		JsonObject chosen = request.number("lat") == 0 && request.number("lng") == 0 ? null
				: MapRoutes.nearest(countries, "lat", "lng", request).get(0);
		String prefix = PangoServer.data.getAsJsonObject("sysInformation").get("defaultCountryPrefix").getAsString();
		JsonArray list = new JsonArray();
		for (JsonElement element : countries) {
			JsonObject country = element.getAsJsonObject();
			boolean isDefault = chosen != null ? country == chosen : country.get("CountryPrefix").getAsString().equals(prefix);
			country.remove("lat");
			country.remove("lng");
			country.addProperty("isDefault", isDefault);
			list.add(country);
		}
		JsonObject answer = new JsonObject();
		answer.add("GetCountriesPrefixesWithGPSResult", list);
		return Reply.json(answer);
	}

	/** GET {base}/getStates: the states a vehicle may be registered in. */
	static Reply states(Request request) {
		request.user();
		return Reply.json(JsonParser.parseString(DATA).getAsJsonObject().get("states"));
	}

	/** PUT {base}/updateUserDetails: the user's first and last name (the e-mail names the account and stays). */
	static Reply updateUserDetails(Request request) {
		Account account = request.user();
		JsonObject body = request.json();
		account.user.add("first_name", body.get("FirstName"));
		account.user.add("last_name", body.get("LastName"));
		return Reply.json(account.answer());
	}
}
