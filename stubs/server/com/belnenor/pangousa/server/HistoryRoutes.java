// Replacement server: the parking history, from the sessions the server holds.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Account;
import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

final class HistoryRoutes {

	static void register() {
		PangoServer.route("getParkingHistoryWithActiveSessions", HistoryRoutes::history);
	}

	/**
	 * GET {base}/getParkingHistoryWithActiveSessions: the user's active sessions first, then the
	 * finished ones, newest first, each as a ParkingHistory. An active session's parkingTime is the
	 * seconds parked so far.
	 */
	static Reply history(Request request) {
		Account account = request.user();
		JsonArray answer = new JsonArray();
		long now = System.currentTimeMillis() / 1000;
		for (JsonObject session : account.sessions.values()) {
			JsonObject entry = entry(session);
			entry.addProperty("parkingTime", String.valueOf(Math.max(0, now - session.get("start_time").getAsLong())));
			answer.add(entry);
		}
		List<JsonObject> finished = SessionRoutes.finished.getOrDefault(SessionRoutes.email(account), List.of());
		for (int i = finished.size() - 1; i >= 0; i--)
			answer.add(entry(finished.get(i)));
		return Reply.json(answer);
	}

	/** The session (a CarStatus) under ParkingHistory's names. */
	static JsonObject entry(JsonObject session) {
		JsonObject entry = new JsonObject();
		for (String key : new String[] { "car_no", "nickName", "currencySymbol", "parkingTime", "start_time", "end_time",
				"parkingType", "location", "actual_charge", "convenienceFee", "parked" })
			if (session.has(key))
				entry.add(key, session.get(key).deepCopy());
		entry.add("isParking", session.get("parked"));
		entry.add("lastModified", session.get("lastModifiedTime"));
		entry.add("validationCodeEnabled", session.get("validation_enabled"));
		entry.add("valetRequestSent", session.get("get_my_car_request_sent"));
		return entry;
	}
}
