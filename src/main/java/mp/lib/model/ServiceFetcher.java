/*
 * Starts a service fetch and sets the callback that receives its result.
 */
package mp.lib.model;

import android.content.Context;

public interface ServiceFetcher {
    void fetch(Context context, String serviceId, String appSecret, String action);

    void setCallback(ServiceFetcherImpl.Callback callback);
}
