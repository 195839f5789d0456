// Stands in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), which is not on Maven
// Central. Billing stand-in: there is no Alipay here, so pay() answers with a failed payment
// (resultStatus 4000) unless a test's own call to setNextPaid(true) has marked the next payment
// as made.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static boolean nextPaid;

	public PayTask(Activity activity) {
	}

	/** Runs the payment of orderInfo and returns the Alipay-style result string. */
	public String pay(String orderInfo) {
		// Answers at once with no Alipay screen; the real pay() blocks until the user finishes
		// paying.
		if (takeNextPaid()) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={4000};memo={支付宝不可用，未付款};result={}";
	}

	/** For tests only: the next pay() reports the payment as made (once). */
	public static synchronized void setNextPaid(boolean paid) {
		nextPaid = paid;
	}

	private static synchronized boolean takeNextPaid() {
		boolean paid = nextPaid;
		nextPaid = false;
		return paid;
	}
}
