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

	/** Countries with a rough outline (lat, lng pairs) that a position is chosen by, and the states asked for with vehicles. */
	static final String DATA = """
	{"countries": [
		{"CountryName": "United States", "CountryPrefix": "+1", "outline": [49.0, -124.7, 49.0, -67.0, 44.8, -66.9, 41.0, -70.0,
			35.2, -75.5, 30.5, -81.3, 25.0, -80.0, 24.5, -81.8, 29.7, -85.0, 30.3, -88.0, 29.0, -89.2, 29.5, -94.0, 25.9, -97.1,
			26.4, -99.1, 29.8, -101.4, 29.0, -103.2, 31.75, -106.5, 31.3, -108.2, 31.3, -111.1, 32.5, -114.8, 32.55, -117.1,
			34.0, -120.6, 40.4, -124.5]},
		{"CountryName": "Mexico", "CountryPrefix": "+52", "outline": [32.55, -117.1, 32.5, -114.8, 31.3, -111.1, 31.3, -108.2,
			31.75, -106.5, 29.0, -103.2, 29.8, -101.4, 26.4, -99.1, 25.9, -97.1, 18.2, -94.0, 21.3, -89.6,
			21.6, -86.7, 18.5, -87.3, 17.8, -89.1, 14.5, -92.2, 16.0, -98.0, 18.0, -103.0, 20.5, -105.5, 22.9, -109.9]},
		{"CountryName": "United Kingdom", "CountryPrefix": "+44", "outline": [49.9, -8.2, 49.9, 1.8, 58.7, 1.8, 58.7, -8.2]},
		{"CountryName": "Israel", "CountryPrefix": "+972", "outline": [29.5, 34.2, 29.5, 35.9, 33.3, 35.9, 33.3, 34.2]},
		{"CountryName": "Brazil", "CountryPrefix": "+55", "outline": [-33.7, -73.9, -33.7, -34.8, 5.3, -34.8, 5.3, -73.9]}],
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

	/** GET {MOBYDOM}/getCountriesWithGPS?lat=..&lng=..: the countries; the default is the one the position lies in, else the shipped default prefix's. */
	static Reply countries(Request request) {
		JsonArray countries = JsonParser.parseString(DATA).getAsJsonObject().getAsJsonArray("countries");
		JsonObject chosen = null;
		for (JsonElement element : countries)
			if (chosen == null && inside(element.getAsJsonObject().getAsJsonArray("outline"), request.number("lat"), request.number("lng")))
				chosen = element.getAsJsonObject();
		String prefix = PangoServer.data.getAsJsonObject("sysInformation").get("defaultCountryPrefix").getAsString();
		JsonArray list = new JsonArray();
		for (JsonElement element : countries) {
			JsonObject country = element.getAsJsonObject();
			boolean isDefault = chosen != null ? country == chosen : country.get("CountryPrefix").getAsString().equals(prefix);
			country.remove("outline");
			country.addProperty("isDefault", isDefault);
			list.add(country);
		}
		JsonObject answer = new JsonObject();
		answer.add("GetCountriesPrefixesWithGPSResult", list);
		return Reply.json(answer);
	}

	/** Whether the position lies inside the outline: a ray from it crosses the outline's edges an odd number of times. */
	static boolean inside(JsonArray outline, double lat, double lng) {
		boolean in = false;
		for (int i = 0, j = outline.size() - 2; i < outline.size(); j = i, i += 2) {
			double latI = outline.get(i).getAsDouble(), lngI = outline.get(i + 1).getAsDouble();
			double latJ = outline.get(j).getAsDouble(), lngJ = outline.get(j + 1).getAsDouble();
			if ((latI > lat) != (latJ > lat) && lng < (lngJ - lngI) * (lat - latI) / (latJ - latI) + lngI)
				in = !in;
		}
		return in;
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
