// Replacement server: account and push-registration endpoints.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonObject;

final class AccountRoutes {

	static void register() {
		PangoServer.route("login", AccountRoutes::login);
		PangoServer.route("RegisterOrUpdate", AccountRoutes::registerPushToken);
	}

	/** PUT {MOBYDOM}/login: the full user named by the Basic credentials. */
	static Reply login(Request request) {
		return Reply.json(request.user().answer());
	}

	/** POST push-registration: records the device's registration id. */
	static Reply registerPushToken(Request request) {
		JsonObject body = request.json();
		PangoServer.pushTokens.put(body.has("DeviceID") ? body.get("DeviceID").getAsString() : "", body.get("RegistrationUID").getAsString());
		return Reply.json(body);
	}
}
