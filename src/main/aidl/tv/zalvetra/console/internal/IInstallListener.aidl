package tv.zalvetra.console.internal;

import android.os.Bundle;

interface IInstallListener {
    void onSuccess(String status);
    void onFailure(int errorCode, String errorMessage, in Bundle optionalData);
}
