// Stand-in for the console framework's in-app purchase service (package tv.zalvetra), which is
// not available here. MainWrapperActivity only binds it before launching the game and calls
// nothing on it, so this plain service only accepts the binding. It sells nothing.
package tv.zalvetra.console.service.iap;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class IapService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
