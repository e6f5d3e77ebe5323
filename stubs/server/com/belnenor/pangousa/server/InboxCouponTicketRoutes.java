// Replacement server: the inbox, the coupons (with placeholder images) and the WPS garage tickets.
package com.belnenor.pangousa.server;

import com.belnenor.pangousa.server.PangoServer.Fail;
import com.belnenor.pangousa.server.PangoServer.Reply;
import com.belnenor.pangousa.server.PangoServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Inbox messages are held per account (e-mail -> [{title, text, date}], dates in epoch ms). A
 * ticket's "enteredMinutesAgo" sets its entry time at reset; its fee is each started hour at its
 * garage zone's rate.
 */
public final class InboxCouponTicketRoutes {

	/** Error-Code for a coupon that cannot be redeemed. */
	static final int ERR_COUPON = 260;

	static final String DATA = """
	{
	"inbox": {"driver@example.com": [
		{"title": "Welcome to Pango", "text": "Pay for your parking from the phone.", "date": 1714555800000},
		{"title": "Street cleaning", "text": "Union Square: no parking on Tuesday 8-10 am.", "date": 1714725000000},
		{"title": "New garage rate", "text": "Mission Garage is now $2.50 an hour.", "date": 1714748400000}]},
	"coupons": [
		{"image_id": 1, "LocationID": 11, "Title": "$2 off a car wash", "organizationName": "Bay Car Wash",
			"description": "Scan the code at the counter.", "RedemptionType": "BARCODEREDEEM", "color": "1E88E5"},
		{"image_id": 2, "LocationID": 12, "Title": "Free coffee", "organizationName": "Union Cafe",
			"description": "Show this code with your garage ticket.", "RedemptionType": "REVERSEQR", "color": "43A047"}],
	"tickets": {"001234567890": {"zone": 103, "enteredMinutesAgo": 150}, "20240501000042": {"zone": 103, "enteredMinutesAgo": 40}}
	}
	""";

	static JsonObject data;
	/** Ticket number -> {zone, entered (epoch ms), paid (amount, once paid)}. */
	public static final Map<String, JsonObject> tickets = new LinkedHashMap<>();
	/** Coupon image_id -> number of reported clicks. */
	public static final Map<Integer, Integer> clicks = new LinkedHashMap<>();
	/** "e-mail/image_id" of each redeemed coupon. */
	public static final Set<String> redeemed = new HashSet<>();

	static void register() {
		PangoServer.route("getInboxMessages", InboxCouponTicketRoutes::inbox);
		PangoServer.route("getCouponsList", InboxCouponTicketRoutes::coupons);
		PangoServer.route("couponImage", InboxCouponTicketRoutes::image);
		PangoServer.route("reportCouponClicked", InboxCouponTicketRoutes::click);
		PangoServer.route("RedeemCoupon", InboxCouponTicketRoutes::redeem);
		PangoServer.route("WPSGetCitiesAndZones", InboxCouponTicketRoutes::garages);
		PangoServer.route("getWPSTicketData", InboxCouponTicketRoutes::ticketData);
		PangoServer.route("postWPSTicketData", InboxCouponTicketRoutes::payTicket);
	}

	static void reset() {
		data = JsonParser.parseString(DATA).getAsJsonObject();
		tickets.clear();
		for (Map.Entry<String, JsonElement> ticket : data.getAsJsonObject("tickets").entrySet()) {
			JsonObject held = new JsonObject();
			held.add("zone", ticket.getValue().getAsJsonObject().get("zone"));
			held.addProperty("entered", System.currentTimeMillis() - ticket.getValue().getAsJsonObject().get("enteredMinutesAgo").getAsLong() * 60000);
			tickets.put(ticket.getKey(), held);
		}
		clicks.clear();
		redeemed.clear();
	}

	/** GET {base}/getInboxMessages: the user's messages grouped by day (UTC), newest first; each group dated by its newest message. */
	static Reply inbox(Request request) {
		String email = request.user().user.get("email").getAsString();
		List<JsonObject> messages = new ArrayList<>();
		JsonArray held = data.getAsJsonObject("inbox").getAsJsonArray(email);
		for (JsonElement message : held != null ? held : new JsonArray())
			messages.add(message.getAsJsonObject());
		messages.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
		JsonArray items = new JsonArray();
		JsonObject item = null;
		for (JsonObject message : messages) {
			long date = message.get("date").getAsLong();
			if (item == null || item.get("date").getAsLong() / 86400000 != date / 86400000) {
				item = new JsonObject();
				item.addProperty("date", date);
				item.add("messages", new JsonArray());
				items.add(item);
			}
			item.getAsJsonArray("messages").add(message.deepCopy());
		}
		return Reply.json(items);
	}

	/** GET {base}/getCouponsList: the coupons for the user, their images served by couponImage beside it. */
	static Reply coupons(Request request) {
		String userID = request.user().user.get("account_num").getAsString();
		String images = "http://" + request.host + request.path.substring(0, request.path.lastIndexOf('/')) + "/couponImage?id=";
		JsonArray answer = new JsonArray();
		for (JsonElement held : data.getAsJsonArray("coupons")) {
			JsonObject coupon = held.getAsJsonObject().deepCopy();
			String id = coupon.get("image_id").getAsString();
			coupon.addProperty("userID", userID);
			coupon.addProperty("small_image", images + id + "&size=small");
			coupon.addProperty("large_image", images + id + "&size=large");
			if (!"BARCODEREDEEM".equals(coupon.get("RedemptionType").getAsString()))
				coupon.addProperty("QR_Image", images + id + "&size=code");
			answer.add(coupon);
		}
		return Reply.json(answer);
	}

	/** GET {base}/couponImage?id=..&size=..: a plain PNG in the coupon's colour. */
	static Reply image(Request request) throws Exception {
		JsonObject coupon = coupon((int) request.number("id"));
		boolean large = "large".equals(request.query.get("size"));
		BufferedImage image = new BufferedImage(large ? 320 : 64, large ? 120 : 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(coupon.get("color").getAsString(), 16);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Reply.bytes("image/png", png.toByteArray());
	}

	/** POST {base}/reportCouponClicked {id, lat, lng}: counts the click. */
	static Reply click(Request request) {
		int id = request.json().get("id").getAsInt();
		coupon(id);
		clicks.merge(id, 1, Integer::sum);
		JsonObject answer = new JsonObject();
		answer.addProperty("clicks", clicks.get(id));
		return Reply.json(answer);
	}

	/** POST {base}/RedeemCoupon {imageID, userID, LocationID, lat, lng, CodeValue}: a barcode coupon redeems once for each user. */
	static Reply redeem(Request request) {
		JsonObject body = request.json();
		JsonObject coupon = coupon(body.get("imageID").getAsInt());
		if (!"BARCODEREDEEM".equals(coupon.get("RedemptionType").getAsString()) || !body.has("CodeValue")
				|| body.get("CodeValue").getAsString().isEmpty())
			throw new Fail(ERR_COUPON, "This coupon cannot be redeemed");
		if (!redeemed.add(request.user().user.get("email").getAsString() + "/" + coupon.get("image_id").getAsString()))
			throw new Fail(ERR_COUPON, "This coupon was already redeemed");
		JsonObject answer = new JsonObject();
		answer.addProperty("message", "Redeemed: " + coupon.get("Title").getAsString() + " at " + coupon.get("organizationName").getAsString());
		return Reply.json(answer);
	}

	/** GET {base}/WPSGetCitiesAndZones?&lat=..&lng=..: the cities that have garages (OFF_STREET zones), each with its garages, nearest first. */
	static Reply garages(Request request) {
		request.user();
		JsonArray answer = new JsonArray();
		for (JsonObject city : MapRoutes.nearest(PangoServer.cities, "Latitude", "Longitude", request)) {
			JsonArray zones = new JsonArray();
			for (JsonElement zone : city.getAsJsonArray("zones"))
				if ("OFF_STREET".equals(zone.getAsJsonObject().get("parkingType").getAsString()))
					zones.add(zone.deepCopy());
			if (zones.size() > 0) {
				JsonObject copy = city.deepCopy();
				copy.add("zones", zones);
				answer.add(copy);
			}
		}
		return Reply.json(answer);
	}

	/** POST {base}/getWPSTicketData {zone_id, ticketNumber}: {consulta}, the fee (cents) for each started hour since entry. */
	static Reply ticketData(Request request) {
		request.user();
		JsonObject body = request.json(), consulta = new JsonObject();
		String number = body.get("ticketNumber").getAsString();
		JsonObject ticket = tickets.get(number), zone = zone(body.get("zone_id").getAsInt());
		String refusal = refusal(ticket, zone);
		consulta.addProperty("ticketValido", refusal == null);
		consulta.addProperty("numeroTicket", number);
		if (refusal != null)
			consulta.addProperty("mensagemValidacao", refusal);
		else {
			consulta.addProperty("garagem", zone.get("name").getAsString());
			consulta.addProperty("tarifa", fee(ticket, zone));
			consulta.addProperty("dataDeEntrada", ticket.get("entered").getAsLong());
			consulta.addProperty("dataConsulta", System.currentTimeMillis());
		}
		JsonObject answer = new JsonObject();
		answer.add("consulta", consulta);
		return Reply.json(answer);
	}

	/** POST {base}/postWPSTicketData {zone_id, ticketNumber, amount}: {pagamento}; pays the ticket when the amount is its fee. */
	static Reply payTicket(Request request) {
		String currency = request.user().user.getAsJsonObject("sysInformation").get("currencySymbol").getAsString();
		JsonObject body = request.json(), pagamento = new JsonObject();
		String number = body.get("ticketNumber").getAsString();
		JsonObject ticket = tickets.get(number), zone = zone(body.get("zone_id").getAsInt());
		String refusal = refusal(ticket, zone);
		double amount = body.get("amount").getAsDouble();
		if (refusal == null && Math.round(amount * 100) != fee(ticket, zone))
			refusal = "The amount " + currency + amount + " is not the ticket's fee of " + currency + fee(ticket, zone) / 100.0;
		if (refusal == null) {
			ticket.addProperty("paid", amount);
			pagamento.addProperty("mensagem", "Paid " + currency + amount + " for ticket " + number + " at " + zone.get("name").getAsString() + ".");
		} else
			pagamento.addProperty("mensagem", refusal);
		pagamento.addProperty("ticketPago", refusal == null);
		JsonObject answer = new JsonObject();
		answer.add("pagamento", pagamento);
		return Reply.json(answer);
	}

	private static String refusal(JsonObject ticket, JsonObject zone) {
		if (ticket == null || zone == null)
			return "Unknown ticket";
		if (ticket.get("zone").getAsInt() != zone.get("code").getAsInt())
			return "This ticket is not from " + zone.get("name").getAsString();
		return ticket.has("paid") ? "This ticket was already paid" : null;
	}

	/** Cents: each started hour since entry at the zone's hourly rate. */
	private static int fee(JsonObject ticket, JsonObject zone) {
		long hours = Math.max(1, (System.currentTimeMillis() - ticket.get("entered").getAsLong() + 3599999) / 3600000);
		return (int) Math.round(hours * zone.get("rate").getAsDouble() * 100);
	}

	private static JsonObject zone(int code) {
		for (JsonElement city : PangoServer.cities)
			for (JsonElement zone : city.getAsJsonObject().getAsJsonArray("zones"))
				if (zone.getAsJsonObject().get("code").getAsInt() == code)
					return zone.getAsJsonObject();
		return null;
	}

	private static JsonObject coupon(int id) {
		for (JsonElement coupon : data.getAsJsonArray("coupons"))
			if (coupon.getAsJsonObject().get("image_id").getAsInt() == id)
				return coupon.getAsJsonObject();
		throw new Fail(ERR_COUPON, "Unknown coupon");
	}
}
