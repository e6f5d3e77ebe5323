// Replacement server: whether the user has a car parking, for the parking reminder.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonObject;

final class ReminderRoutes {

	static void register() {
		PangoServer.route("isCarParking", ReminderRoutes::isCarParking);
	}

	/** GET {base}/isCarParking: true while any of the user's cars has an active session. */
	static Reply isCarParking(Request request) {
		JsonObject result = new JsonObject();
		result.addProperty("isCarParking", !request.user().sessions.isEmpty());
		JsonObject answer = new JsonObject();
		answer.add("isCarParkingResult", result);
		return Reply.json(answer);
	}
}
