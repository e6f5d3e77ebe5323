/*
 * Turns a garages XML stream into a list of garage models. parse walks the garage elements,
 * readValues flattens each garage's children, including those nested in address and garagePlaces,
 * into one name-to-text map, and readGarage builds the address, places and garage from that map.
 * Because the map is flat, a nested element with the same name as a garage-level one overwrites
 * whichever was read first.
 */
package com.belnenor.pangousa.parsers;

import android.util.Xml;

import com.belnenor.pangousa.models.BestParkingGarage;
import com.belnenor.pangousa.models.GarageAddress;
import com.belnenor.pangousa.models.GaragePlaces;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the BestParking garages XML, named after the garage model's fields:
 * <pre>
 * &lt;garages&gt;
 *   &lt;garage&gt;
 *     &lt;name/&gt; &lt;imgURL/&gt; &lt;detailsURL/&gt; &lt;totalRate/&gt; &lt;latitude/&gt; &lt;longitude/&gt;
 *     &lt;address&gt;&lt;street/&gt;&lt;city/&gt;&lt;/address&gt;
 *     &lt;garagePlaces&gt;&lt;capacity/&gt;&lt;available/&gt;&lt;spaces/&gt;&lt;/garagePlaces&gt;
 *   &lt;/garage&gt;
 * &lt;/garages&gt;
 * </pre>
 * A missing element is passed to the models as null; any other element holds text only.
 */
public class BestParkingXmlParser {

	/**
	 * Stops at the root's end tag, so an empty garages element gives an empty list. Each round
	 * starts on a garage start tag, and readValues leaves the parser on that garage's end tag,
	 * ready for the next nextTag.
	 */
	public ArrayList<BestParkingGarage> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces off, require matches plain element names against a null namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		// Skips the declaration and whitespace; text before the root makes it throw.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "garages");
		ArrayList<BestParkingGarage> garages = new ArrayList<BestParkingGarage>();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			// Any other element at this level throws and ends the whole parse.
			parser.require(XmlPullParser.START_TAG, null, "garage");
			// A fresh map for each garage, so no value carries over to the next one.
			garages.add(readGarage(readValues(parser, new HashMap<String, String>())));
		}
		return garages;
	}

	/**
	 * Collects the text of each child element by name; address and garagePlaces are read into the
	 * same map.
	 */
	private HashMap<String, String> readValues(XmlPullParser parser, HashMap<String, String> values)
			throws XmlPullParserException, IOException {
		// Ends on the current element's end tag; text that isn't whitespace between children makes
		// nextTag throw.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			// The nested element's children go into the same map, and the call returns on its end
			// tag.
			if (name.equals("address") || name.equals("garagePlaces"))
				readValues(parser, values);
			else
				values.put(name, parser.nextText().trim());
		}
		return values;
	}

	private BestParkingGarage readGarage(HashMap<String, String> v) {
		GarageAddress address = new GarageAddress();
		// The setters run only for values that are present, so a missing street or city keeps
		// GarageAddress's own default.
		if (v.get("street") != null)
			address.setStreet(v.get("street"));
		if (v.get("city") != null)
			address.setCity(v.get("city"));
		// These values are passed as read, null when their element is missing.
		GaragePlaces places = new GaragePlaces(v.get("capacity"), v.get("available"), v.get("spaces"));
		return new BestParkingGarage(v.get("name"), v.get("imgURL"), v.get("detailsURL"), address, v.get("latitude"),
				v.get("longitude"), v.get("totalRate"), places);
	}
}
