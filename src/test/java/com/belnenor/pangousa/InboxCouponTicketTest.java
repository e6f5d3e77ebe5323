/*
 * Drives the side menu's inbox, coupon list and ticket payment screens through the app, then
 * checks both the texts on screen and what the server recorded. Barcode input goes through the
 * real scanner activity. frame renders a code with ZXing into a bitmap. scan builds the scanner
 * from the intent the app started, feeds it frames and hands its result back to the app. Typed and
 * scanned ticket numbers both end in sendTicket, which picks the garage and presses send.
 * InboxCouponTicketRoutes keeps the click counts and ticket records that the tests read after each
 * flow.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.belnenor.pangousa.server.InboxCouponTicketRoutes;
import com.belnenor.pangousa.server.PangoServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The side menu's inbox, coupons and pay ticket, with codes scanned through the scanner screen. */
@RunWith(RobolectricTestRunner.class)
public class InboxCouponTicketTest {

	/**
	 * Turns a code into what the scanner would see on camera: each set cell of the ZXing matrix
	 * becomes an opaque black pixel, and every other pixel is opaque white.
	 */
	static Bitmap frame(BarcodeFormat format, String code) throws Exception {
		// 400 by 120 is only the size asked for; the bitmap below is sized from the matrix itself,
		// so the pixel loops never leave either of them.
		BitMatrix matrix = new MultiFormatWriter().encode(code, format, 400, 120);
		Bitmap frame = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				frame.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
		return frame;
	}

	/** The scanner screen the app started is handed camera frames until it decodes one; its result goes back to the app. */
	static void scan(Activity activity, Bitmap... frames) throws Exception {
		// Takes the app's pending request to open the scanner. Building the scanner from that same
		// intent keeps the extras the app put on it.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, started.intent).setup().get();
		// Frames are decoded in the order given. A frame the scanner passes over must leave it
		// running, so the next frame still gets its turn.
		for (Bitmap frame : frames)
			((BarcodeFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.sample)).decodeFrame(frame);
		// Fails here when no frame was decoded, before any result reaches the app.
		assertTrue(scanner.isFinishing());
		// receiveResult matches the result to the original request by its intent, so the app's
		// result handler gets the scanner's own result code and data.
		shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// Settled here so that callers can assert at once on what the app did with the code.
		AppHarness.settle();
	}

	/**
	 * Clicks a view by id in the dialog the harness returns as the one on top.
	 */
	static void tap(int id) {
		AppHarness.dialog().findViewById(id).performClick();
	}

	@Test
	public void inboxShowsTheServersMessagesUnderTheirDates() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.inbox);
		List<String> texts = AppHarness.texts(activity);
		// shortDate prints with the default locale and time zone, so the expected headers are
		// built at run time from epoch-millisecond instants rather than written as fixed text.
		String may3 = DateTimeFormat.shortDate().print(1714748400000L), may1 = DateTimeFormat.shortDate().print(1714555800000L);
		assertTrue(texts.toString(), texts.containsAll(List.of(may3, "New garage rate", "Street cleaning", may1, "Welcome to Pango")));
		// The later header comes first, and a message from the first group sits between its own
		// header and the next one.
		assertTrue(texts.indexOf(may3) < texts.indexOf("Street cleaning") && texts.indexOf("Street cleaning") < texts.indexOf(may1));
	}

	@Test
	public void emptyInboxIsShownAsSuch() throws Exception {
		// For this account the inbox shows the empty-state string in place of a list.
		MainActivity activity = AppHarness.start("prepaid@example.com");
		AppHarness.menu(activity, R.string.inbox);
		assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.inbox_empty)));
	}

	@Test
	public void couponsFlipAndABarcodeCouponRedeemsOnce() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.cupons);
		ListView coupons = (ListView) activity.findViewById(R.id.listView_coupons);
		// Tapping each of the first two cards flips it from its first child to its second, index
		// 1.
		for (int i = 0; i < 2; i++) {
			ViewFlipper card = (ViewFlipper) coupons.getChildAt(i).findViewById(R.id.viewFlipper);
			card.performClick();
			assertEquals(1, card.getDisplayedChild());
		}
		AppHarness.settle();
		// Each flip is reported once: coupon ids 1 and 2 each map to a single click.
		assertEquals(Map.of(1, 1, 2, 1), InboxCouponTicketRoutes.clicks);
		assertTrue(PangoServer.last.containsKey("couponImage"));

		// Only the first coupon has a visible redeem button; the second's is GONE. The same view
		// is reused for all three redeem attempts below.
		View redeem = coupons.getChildAt(0).findViewById(R.id.redeem);
		assertEquals(View.GONE, coupons.getChildAt(1).findViewById(R.id.redeem).getVisibility());
		redeem.performClick();
		// CODE_128 carries letters and the hyphen, and the decoded text is sent unchanged as
		// CodeValue.
		scan(activity, frame(BarcodeFormat.CODE_128, "BAYWASH-11"));
		assertEquals("BAYWASH-11", PangoServer.last.get("RedeemCoupon").json().get("CodeValue").getAsString());
		assertTrue(AppHarness.texts(activity).contains("Redeemed: $2 off a car wash at Bay Car Wash"));
		AppHarness.dialog().dismiss();

		redeem.performClick();
		// ITF encodes digits in pairs, so the number has an even length, ten digits here. The
		// coupon was already redeemed, so the server refuses it.
		scan(activity, frame(BarcodeFormat.ITF, "0011223344"));
		assertTrue(AppHarness.texts(activity).contains("This coupon was already redeemed"));
		AppHarness.dialog().dismiss();

		// The screen turns while the scanner is open; its result then reaches the new activity.
		redeem.performClick();
		// The request is kept before recreation because its request code is the only link between
		// the scanner's result and the new activity.
		IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
		activity = (MainActivity) AppHarness.recreate(activity);
		// Delivered straight to the recreated activity with RESULT_OK and the scanner's barcode
		// extra, in the form the scanner sends after a decode.
		shadowOf(activity).callOnActivityResult(scanner.requestCode, Activity.RESULT_OK,
				new Intent().putExtra(BarcodeScannerActivity.EXTRA_BARCODE, "BAYWASH-12"));
		AppHarness.settle();
		// The new activity still sends the redeem with the delivered code.
		assertEquals("BAYWASH-12", PangoServer.last.get("RedeemCoupon").json().get("CodeValue").getAsString());
		assertTrue(AppHarness.texts(activity).contains("This coupon was already redeemed"));
	}

	/** Chooses the garage, types the ticket number (both parts, if given) and sends it. */
	static void sendTicket(MainActivity activity, String... number) throws Exception {
		// The garage is always the first row of the zone list.
		activity.findViewById(R.id.zoneWPS).performClick();
		((ListView) AppHarness.dialog().findViewById(R.id.listview_zone)).performItemClick(null, 0, 0);
		// The first string goes to the first field and a second string to the second field. With
		// no strings, both fields keep what they hold, such as a scanned number.
		for (int i = 0; i < number.length; i++)
			((EditText) activity.findViewById(i == 0 ? R.id.ticket_num_text1 : R.id.ticket_num_text2)).setText(number[i]);
		activity.findViewById(R.id.send_btn).performClick();
		AppHarness.settle();
	}

	@Test
	public void typedTicketShowsItsFeeAndPaysOnce() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.pay_your_ticket);
		// Ten digits plus one is refused on the phone itself with a toast.
		sendTicket(activity, "0012345678", "9");
		assertEquals(activity.getString(R.string.fill_ticket), ShadowToast.getTextOfLatestToast());

		// With "90" the number reads 001234567890, and the fee dialog names the garage and the
		// amount.
		sendTicket(activity, "0012345678", "90");
		// Yields an empty string when no fee line exists, so the assertion message shows what was
		// found instead.
		String fee = AppHarness.texts(activity).stream().filter(t -> t.startsWith("Pay $")).findFirst().orElse("");
		assertTrue(fee, fee.startsWith("Pay $7.5 for the ticket of Mission Garage, entered at "));
		tap(R.id.dialog_ok_button);
		AppHarness.settle();
		assertTrue(AppHarness.texts(activity).containsAll(List.of("Ticket paid", "Paid $7.5 for ticket 001234567890 at Mission Garage.")));
		tap(R.id.dialog_ok_button);
		// The server stores the payment under the 12 digits of both fields joined.
		assertEquals(7.5, InboxCouponTicketRoutes.tickets.get("001234567890").get("paid").getAsDouble(), 0);

		// Sending the same number after payment brings the server's refusal.
		sendTicket(activity, "0012345678", "90");
		assertTrue(AppHarness.texts(activity).containsAll(List.of("Invalid ticket", "This ticket was already paid")));
	}

	@Test
	public void scannedTicketShowsItsFeeAndPays() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.pay_your_ticket);
		activity.findViewById(R.id.scan_btn).performClick();
		// The ticket scanner looks for ITF codes only: a QR code in view is passed over.
		scan(activity, frame(BarcodeFormat.QR_CODE, "99999999999999"), frame(BarcodeFormat.ITF, "20240501000042"));
		// The 14 scanned digits are split, and the first ten fill the first field.
		assertEquals("2024050100", ((EditText) activity.findViewById(R.id.ticket_num_text1)).getText().toString());
		// Sent with no typed parts, so the fields keep what the scan put there.
		sendTicket(activity);
		assertTrue(AppHarness.texts(activity).stream().anyMatch(t -> t.startsWith("Pay $2.5 for the ticket of Mission Garage")));
		tap(R.id.dialog_ok_button);
		AppHarness.settle();
		assertTrue(AppHarness.texts(activity).contains("Ticket paid"));
		// The payment is stored under all 14 digits, so the part of the scan past the first ten
		// also reached the server.
		assertEquals(2.5, InboxCouponTicketRoutes.tickets.get("20240501000042").get("paid").getAsDouble(), 0);
	}

	@Test
	public void scannedTicketTooShortIsLeftToComplete() throws Exception {
		MainActivity activity = AppHarness.start("driver@example.com");
		AppHarness.menu(activity, R.string.pay_your_ticket);
		activity.findViewById(R.id.scan_btn).performClick();
		// Eight digits fit in the first field and leave the second one empty.
		scan(activity, frame(BarcodeFormat.ITF, "20240501"));
		assertEquals("20240501", ((EditText) activity.findViewById(R.id.ticket_num_text1)).getText().toString());
		assertEquals("", ((EditText) activity.findViewById(R.id.ticket_num_text2)).getText().toString());
		sendTicket(activity);
		// The incomplete scanned number is refused with the same toast as a short typed one.
		assertEquals(activity.getString(R.string.fill_ticket), ShadowToast.getTextOfLatestToast());
	}
}
