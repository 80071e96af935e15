package tv.zalvetra.console.internal;

/**
 * A way to bring the framework package onto the device, asked by FrameworkInstallerService.
 */
public interface IInstallMethod {
    boolean isAvailable();

    /** The versionCode this method would install. */
    int getAvailableVersion();

    /**
     * The outcome is reported only through the listener, never by return or throw.
     */
    void install(IInstallResultListener listener);
}
