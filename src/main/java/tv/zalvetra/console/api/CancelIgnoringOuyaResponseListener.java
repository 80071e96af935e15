package tv.zalvetra.console.api;

import android.os.Bundle;

/**
 * Response listener for calls that cannot be cancelled: it hears only success or failure.
 */
public abstract class CancelIgnoringOuyaResponseListener<T> {
    public abstract void onSuccess(T result);

    /**
     * optionalData may be null; InstallState passes null for the failures it reports itself.
     */
    public abstract void onFailure(int errorCode, String errorMessage, Bundle optionalData);
}
