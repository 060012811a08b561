// Stand-in for the Play Store's install referrer client, with no store service behind it. With no
// store set up it answers SERVICE_UNAVAILABLE; whoever plays the store sets `store`, and then it
// answers OK with those details. The answer comes later, on the main looper, as the service's does.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallReferrerClient {
    /** The referrer, click and install times that the Play Store holds for this install; null: no store. */
    public static ReferrerDetails store;

    private ReferrerDetails details;

    /**
     * Only OK and SERVICE_UNAVAILABLE exist here. The library also defines codes such as
     * FEATURE_NOT_SUPPORTED and DEVELOPER_ERROR.
     */
    public interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        public InstallReferrerClient build() { return new InstallReferrerClient(); }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        ReferrerDetails answer = store;
        new Handler(Looper.getMainLooper()).post(() -> {
            details = answer;
            listener.onInstallReferrerSetupFinished(
                    answer != null ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
        });
    }

    public ReferrerDetails getInstallReferrer() {
        if (details == null) throw new IllegalStateException("Not connected to the store");
        return details;
    }

    public void endConnection() { details = null; }
}
