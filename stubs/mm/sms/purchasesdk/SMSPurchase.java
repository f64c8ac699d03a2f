package mm.sms.purchasesdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the SMS billing SDK: it sends no SMS and bills nothing. Every order is answered unpaid
 * (UNPAID) through the listener; only a test's own call to answer() gives another code.
 */
public class SMSPurchase {
	public static final int UNPAID = -1;
	private static final SMSPurchase instance = new SMSPurchase();
	private int answer = UNPAID;
	/** The pay code of the last order. */
	public String lastPaycode;

	public static SMSPurchase getInstance() {
		return instance;
	}

	public void setAppInfo(String appId, String appKey, int type) {
	}

	public void smsOrder(Context context, String paycode, OnSMSPurchaseListener listener) {
		lastPaycode = paycode;
		listener.onBillingFinish(answer, new HashMap<String, String>());
	}

	/** For tests only: the code that the next orders are answered with. */
	public void answer(int code) {
		answer = code;
	}
}
