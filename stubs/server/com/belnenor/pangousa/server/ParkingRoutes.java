// Replacement server: parking status from the sessions it holds.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonObject;

final class ParkingRoutes {

	static void register() {
		PangoServer.route("getParkingInfo", ParkingRoutes::parkingInfo);
	}

	/** GET {base}/getParkingInfo?&lat=..&lng=..: each of the user's cars with its session, and the balance. */
	static Reply parkingInfo(Request request) {
		JsonObject user = request.user().answer();
		JsonObject result = new JsonObject();
		result.add("carsStatus", user.get("carsStatus"));
		result.add("balance", user.get("balance"));
		JsonObject answer = new JsonObject();
		answer.add("getParkingInfoResult", result);
		return Reply.json(answer);
	}
}
