// Replacement server: BestParking garages (XML, with each garage's details page and photo) and parko line segments.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

final class GarageRoutes {

	/** The Basic credentials BestParking gives the app (Consts.BEST_PARKING_USER_NAME and _PASSWORD). */
	static final String BEST_PARKING_AUTH = "Basic "
			+ Base64.getEncoder().encodeToString("BEST_PARKING_USER:BEST_PARKING_PASSWORD".getBytes(StandardCharsets.UTF_8));
	static final String BASE = "http://garages.parking-app.example/garagesapi/";
	/** Garages farther than this from the asked position are left out. */
	static final double NEAR_METRES = 3000;

	/**
	 * Garages: hourly rate and daily maximum in dollars (a garage without an hourly rate has no
	 * total: N/A), capacity, free spaces, availability code (9 = unknown), whether it has a photo.
	 * Segments: a street stretch with the chance (0-100) of a free space along it.
	 */
	static final String DATA = """
	{"garages": [
		{"id": 1, "name": "Union Square Garage", "street": "333 Post St", "city": "San Francisco", "lat": 37.7880, "lng": -122.4075,
			"hourly": 4.5, "daily": 36, "capacity": 985, "spaces": 240, "available": 1, "photo": true},
		{"id": 2, "name": "Sutter Stockton Garage", "street": "444 Stockton St", "city": "San Francisco", "lat": 37.7899, "lng": -122.4068,
			"hourly": 4, "daily": 32, "capacity": 1865, "spaces": 60, "available": 1, "photo": true},
		{"id": 3, "name": "Civic Center Garage", "street": "355 McAllister St", "city": "San Francisco", "lat": 37.7805, "lng": -122.4178,
			"hourly": 3.5, "daily": 28, "capacity": 840, "spaces": 700, "available": 9, "photo": false},
		{"id": 4, "name": "Fifth & Mission Garage", "street": "833 Mission St", "city": "San Francisco", "lat": 37.7836, "lng": -122.4050,
			"capacity": 2585, "spaces": 900, "available": 1, "photo": true},
		{"id": 5, "name": "Lake Merritt Garage", "street": "1800 Harrison St", "city": "Oakland", "lat": 37.8080, "lng": -122.2640,
			"hourly": 2.5, "daily": 15, "capacity": 400, "spaces": 100, "available": 1, "photo": true}],
	"segments": [
		{"id": 11, "probability": 15, "coordinates": [[37.7885, -122.4066], [37.7882, -122.4082]]},
		{"id": 12, "probability": 50, "coordinates": [[37.7873, -122.4062], [37.7870, -122.4080]]},
		{"id": 13, "probability": 85, "coordinates": [[37.7889, -122.4083], [37.7880, -122.4082], [37.7871, -122.4080]]},
		{"id": 14, "probability": 40, "coordinates": [[37.7752, -122.4190], [37.7745, -122.4199]]},
		{"id": 21, "probability": 60, "coordinates": [[37.8030, -122.2600], [37.8040, -122.2580]]}]}
	""";

	static final JsonObject HELD = JsonParser.parseString(DATA).getAsJsonObject();

	static void register() {
		PangoServer.route("GetData", GarageRoutes::bestParking);
		PangoServer.route("garageDetails", GarageRoutes::details);
		PangoServer.route("garagePhoto", GarageRoutes::photo);
		PangoServer.route("segments", GarageRoutes::segments);
	}

	/**
	 * GET .../BestParking/GetData?lon=..&lat=..&arr=yyyy-MM-ddTHH:mm&dep=..&num=..: the garages near the
	 * position, nearest first, each with the total rate for parking from arr to dep.
	 */
	static Reply bestParking(Request request) {
		if (!BEST_PARKING_AUTH.equals(request.headers.getFirst("Authorization")))
			return new Reply(401, "text/plain; charset=utf-8", "Unauthorized");
		LocalDateTime arrival, departure;
		try {
			arrival = LocalDateTime.parse(request.query.get("arr"));
			departure = LocalDateTime.parse(request.query.get("dep"));
		} catch (RuntimeException e) {
			return new Reply(400, "text/plain; charset=utf-8", "arr and dep must be yyyy-MM-ddTHH:mm");
		}
		if (!departure.isAfter(arrival))
			return new Reply(400, "text/plain; charset=utf-8", "dep must be after arr");
		long hours = (Duration.between(arrival, departure).toMinutes() + 59) / 60;
		double lat = request.number("lat"), lng = request.number("lon");
		List<JsonObject> near = new ArrayList<>();
		for (JsonElement garage : HELD.getAsJsonArray("garages"))
			if (metres(garage.getAsJsonObject(), lat, lng) <= NEAR_METRES)
				near.add(garage.getAsJsonObject());
		near.sort(Comparator.comparingDouble(garage -> metres(garage, lat, lng)));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<garages>\n");
		for (JsonObject g : near.subList(0, (int) Math.min(near.size(), request.query.containsKey("num") ? request.number("num") : 50))) {
			String rate = "N/A";
			if (g.has("hourly")) {
				double daily = g.get("daily").getAsDouble();
				double total = hours / 24 * daily + Math.min(hours % 24 * g.get("hourly").getAsDouble(), daily);
				rate = BigDecimal.valueOf(total).stripTrailingZeros().toPlainString();
			}
			String id = g.get("id").getAsString();
			xml.append("  <garage>\n    <name>").append(escape(g.get("name").getAsString())).append("</name>")
					.append("<imgURL>").append(g.get("photo").getAsBoolean() ? BASE + "garagePhoto?id=" + id : "").append("</imgURL>")
					.append("<detailsURL>").append(BASE).append("garageDetails?id=").append(id).append("</detailsURL>")
					.append("<totalRate>").append(rate).append("</totalRate>")
					.append("<latitude>").append(g.get("lat").getAsString()).append("</latitude>")
					.append("<longitude>").append(g.get("lng").getAsString()).append("</longitude>\n    <address><street>")
					.append(escape(g.get("street").getAsString())).append("</street><city>").append(escape(g.get("city").getAsString()))
					.append("</city></address>\n    <garagePlaces><capacity>").append(g.get("capacity").getAsString())
					.append("</capacity><available>").append(g.get("available").getAsString()).append("</available><spaces>")
					.append(g.get("spaces").getAsString()).append("</spaces></garagePlaces>\n  </garage>\n");
		}
		return new Reply(200, "text/xml; charset=utf-8", xml.append("</garages>\n").toString());
	}

	/** GET .../garageDetails?id=..: the garage's page (address, places, rates). */
	static Reply details(Request request) {
		JsonObject g = garage(request);
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(g.get("name").getAsString())
				+ "</title></head><body><h1>" + escape(g.get("name").getAsString()) + "</h1><p>" + escape(g.get("street").getAsString())
				+ ", " + escape(g.get("city").getAsString()) + "</p><p>" + g.get("spaces").getAsInt() + " of " + g.get("capacity").getAsInt()
				+ " spaces free</p><p>" + (g.has("hourly") ? "$" + g.get("hourly").getAsString() + " per hour, at most $"
						+ g.get("daily").getAsString() + " a day" : "Rates on site") + "</p></body></html>";
		return new Reply(200, "text/html; charset=utf-8", html);
	}

	/** GET .../garagePhoto?id=..: a plain placeholder picture (PNG) for a garage that has a photo. */
	static Reply photo(Request request) throws Exception {
		JsonObject g = garage(request);
		if (!g.get("photo").getAsBoolean())
			return new Reply(404, "text/plain; charset=utf-8", "No photo");
		BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0x546E7A));
		graphics.fillRect(0, 0, 320, 200);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Reply.bytes("image/png", png.toByteArray());
	}

	/**
	 * GET .../viewport/segments?id=..&right-upper-corner=lat,lng&left-bottom-corner=lat,lng&probability=1&coordinates=1:
	 * the segments with a point inside the box, with probability and coordinates when asked.
	 */
	static Reply segments(Request request) {
		double[] ne, sw;
		try {
			ne = corner(request.query.get("right-upper-corner"));
			sw = corner(request.query.get("left-bottom-corner"));
		} catch (RuntimeException e) {
			return Reply.text("Please submit valid GET request");
		}
		JsonArray answer = new JsonArray();
		for (JsonElement element : HELD.getAsJsonArray("segments")) {
			JsonObject segment = element.getAsJsonObject();
			for (JsonElement point : segment.getAsJsonArray("coordinates")) {
				double lat = point.getAsJsonArray().get(0).getAsDouble(), lng = point.getAsJsonArray().get(1).getAsDouble();
				if (lat >= sw[0] && lat <= ne[0] && lng >= sw[1] && lng <= ne[1]) {
					JsonObject found = segment.deepCopy();
					if (!"1".equals(request.query.get("probability")))
						found.remove("probability");
					if (!"1".equals(request.query.get("coordinates")))
						found.remove("coordinates");
					answer.add(found);
					break;
				}
			}
		}
		return Reply.json(answer);
	}

	private static double[] corner(String latLng) {
		String[] parts = latLng.split(",");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	private static JsonObject garage(Request request) {
		for (JsonElement garage : HELD.getAsJsonArray("garages"))
			if (garage.getAsJsonObject().get("id").getAsString().equals(request.query.get("id")))
				return garage.getAsJsonObject();
		throw new PangoServer.Fail(404, "No such garage");
	}

	private static double metres(JsonObject garage, double lat, double lng) {
		double dLat = garage.get("lat").getAsDouble() - lat;
		double dLng = (garage.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
		return Math.sqrt(dLat * dLat + dLng * dLng) * 111195;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
