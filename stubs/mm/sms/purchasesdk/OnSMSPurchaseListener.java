package mm.sms.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for the SMS billing SDK's listener.
 */
public interface OnSMSPurchaseListener {

	void onBillingFinish(int code, HashMap arg1);

	void onInitFinish(int code);
}
