// Stand-in for an outside payment (billing) service: it takes no money and answers unpaid; only a test's own call to setAnswerPaid(true) makes it answer paid.
package com.example.billing;

import android.os.Handler;
import android.os.Looper;

public class BillingService {

	public interface PaymentListener {
		/**
		 * paymentId identifies a paid payment; it is null when unpaid.
		 */
		void onPaymentResult(boolean paid, String paymentId);
	}

	private static boolean answerPaid;
	private static int lastPaymentId;

	/**
	 * For tests only: the app never calls this.
	 */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	/**
	 * Asks for a payment of amount; the answer comes later on the main thread, as a real
	 * service's would.
	 */
	public static void requestPayment(double amount, final PaymentListener listener) {
		final boolean paid = answerPaid && amount > 0;
		final String paymentId = paid ? "PAY-" + (++lastPaymentId) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPaymentResult(paid, paymentId);
			}
		});
	}
}
