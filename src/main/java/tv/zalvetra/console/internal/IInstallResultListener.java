package tv.zalvetra.console.internal;

/**
 * Hears how an IInstallMethod's install went.
 */
public interface IInstallResultListener {
    /** didInstall is false while the outcome is still unknown, e.g. the system installer is open. */
    void onResult(boolean didInstall);

    /**
     * The bundled-APK method reports every failure with errorCode -1 and the exception text.
     */
    void onError(int errorCode, String errorMessage);
}
