// Replacement server: cities and zones, nearest the asked position first.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class MapRoutes {

	static void register() {
		PangoServer.route("citiesOnly", MapRoutes::cities);
		PangoServer.route("zonesOnly", MapRoutes::zones);
	}

	/** GET {base}/citiesOnly?&lat=..&lng=..: the cities without their zones; the nearest is the default one. */
	static Reply cities(Request request) {
		request.user();
		JsonArray answer = new JsonArray();
		for (JsonObject city : nearest(PangoServer.cities, "Latitude", "Longitude", request)) {
			JsonObject copy = city.deepCopy();
			copy.remove("zones");
			copy.addProperty("isDeafult", answer.size() == 0 ? 1 : 0);
			answer.add(copy);
		}
		return Reply.json(answer);
	}

	/** GET {base}/zonesOnly?&lat=..&lng=..&city=..: the asked city's zones, nearest first. */
	static Reply zones(Request request) {
		request.user();
		JsonArray answer = new JsonArray();
		for (JsonElement city : PangoServer.cities)
			if (city.getAsJsonObject().get("id").getAsString().equals(request.query.get("city")))
				for (JsonObject zone : nearest(city.getAsJsonObject().getAsJsonArray("zones"), "latitude", "longtitude", request))
					answer.add(zone.deepCopy());
		return Reply.json(answer);
	}

	/** The places sorted by distance from the request's lat and lng. */
	static List<JsonObject> nearest(JsonArray places, String latKey, String lngKey, Request request) {
		double lat = request.number("lat"), lng = request.number("lng"), cos = Math.cos(Math.toRadians(lat));
		List<JsonObject> sorted = new ArrayList<>();
		for (JsonElement place : places)
			sorted.add(place.getAsJsonObject());
		sorted.sort(Comparator.comparingDouble(place -> Math.pow(place.get(latKey).getAsDouble() - lat, 2)
				+ Math.pow((place.get(lngKey).getAsDouble() - lng) * cos, 2)));
		return sorted;
	}
}
