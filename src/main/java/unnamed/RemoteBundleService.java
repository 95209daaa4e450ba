/*
 * Declares a remote Android service contract whose methods take strings, ints and Bundles and
 * return either an int or a Bundle, so callers read most results by key from a returned Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;

/**
 * Extending IInterface means implementations expose an IBinder through asBinder, so these methods
 * can be called across processes.
 */
public interface RemoteBundleService extends IInterface {

	public int checkVersion(final int flag, final String packageName, final String time);

	public Bundle requestItemsForVersion(final int flag, final String packageName, final String time, final String subscriptionId, final Bundle bundle);

	public Bundle requestPurchase(final String packageName, final String subscriptionId, final Bundle bundle);

	/**
	 * Takes the same arguments as requestPurchase plus a second Bundle.
	 */
	public Bundle requestPurchaseWithExtras(final String packageName, final String subscriptionId, final Bundle bundle, final Bundle bundle2);

	public Bundle queryHistory(final String subscription, final String flag, final Bundle bundle);

	public Bundle executeRequest(final String packageName, final String type, final Bundle bundle);

	public int checkSupport(final String subscription, final String flag);

	public Bundle queryPurchases(final String applicationThread, final String packageName, final String bundle);

	/**
	 * Takes the three strings of queryPurchases plus a Bundle.
	 */
	public Bundle queryPurchasesWithExtras(final String applicationThread, final String packageName, final String value, final Bundle bundle);

	public Bundle queryItemDetails(final String applicationContext, final String callbackContext, final String intent);

	public int consumePurchase(final String packageName, final String purchaseToken, final Bundle callback);
}
