// Stand-in for the console framework's metrics service (package tv.zalvetra), which is not
// available here. It keeps each metric it receives, in order, for its host to read.
package tv.zalvetra.console.service.metrics;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.internal.IMetricsService;

public class MetricsService extends Service {
    /** One received metric. */
    public static class Metric {
        public final String message;
        public final String category;
        public final Bundle meta;

        Metric(String message, String category, Bundle meta) {
            this.message = message;
            this.category = category;
            this.meta = meta;
        }
    }

    public final List<Metric> received = new ArrayList<>();

    private final IMetricsService.MetricsServiceStub binder = new IMetricsService.MetricsServiceStub() {
        @Override
        public void logMetric(String message, String category, Bundle meta) {
            synchronized (received) {
                received.add(new Metric(message, category, meta));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
