/*
 * Forwards metric records to a remote metrics service through one bound connection, and queues
 * them while no connection is held. logMetric wraps its arguments in a task. runOrQueue runs that
 * task at once when a service handle is set, and otherwise queues it and asks for a bind.
 * onServiceConnected stores the handle and drains the queue in the order the metrics were logged.
 * A bind can only start after init has supplied a context, and the connecting flag keeps repeated
 * calls from issuing a second bind while one is pending.
 */
package tv.zalvetra.console.api.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedList;

import tv.zalvetra.console.internal.IMetricsService;

public class OuyaMetrics implements ServiceConnection {
    /**
     * Created eagerly with the private constructor, so every caller of getInstance shares one
     * connection, one context and one queue.
     */
    private static final OuyaMetrics sInstance = new OuyaMetrics();
    private IMetricsService metricsService;
    private Context context;
    /**
     * True from bindService until the connection arrives, the service disconnects or shutdown
     * runs, so a burst of logMetric calls issues one bind, not one per metric.
     */
    private boolean connecting;

    /**
     * Holds tasks logged while no handle was set. shutdown does not clear it, so those tasks run
     * after the next successful init and connection.
     */
    private LinkedList<Runnable> pendingMetrics = new LinkedList<>();

    public static OuyaMetrics getInstance() {
        return sInstance;
    }

    private OuyaMetrics() {
    }

    public void init(Context context) {
        this.context = context;
        bindMetricsService();
    }

    public void shutdown() {
        if (context != null) {
            context.unbindService(this);
        }
        // unbindService does not call onServiceDisconnected, so the handle is dropped here and
        // later metrics queue until the next init.
        metricsService = null;
        connecting = false;
        context = null;
    }

    public void logMetric(String message, String category, Bundle meta) {
        runOrQueue(new MetricTask(message, category, meta));
    }

    private void bindMetricsService() {
        // With no context (before init or after shutdown) nothing is bound, and queued tasks wait
        // until init is called.
        if (!connecting && context != null) {
            connecting = true;
            Intent intent = new Intent();
            intent.setClassName("tv.zalvetra", "tv.zalvetra.console.service.metrics.MetricsService");
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void runOrQueue(Runnable task) {
        if (metricsService == null) {
            pendingMetrics.add(task);
            bindMetricsService();
        } else {
            task.run();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        metricsService = IMetricsService.MetricsServiceStub.asInterface(service);
        connecting = false;

        // pop takes from the head, so metrics reach the service in the order logMetric received
        // them, each using the handle set just above.
        while (!pendingMetrics.isEmpty()) {
            Runnable r = pendingMetrics.pop();
            r.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        metricsService = null;
        connecting = false;
    }

    private class MetricTask implements Runnable {
        private String metricMessage;
        private String metricCategory;
        private Bundle metricMeta;

        public MetricTask(String metricMessage, String metricCategory, Bundle metricMeta) {
            this.metricMessage = metricMessage;
            this.metricCategory = metricCategory;
            this.metricMeta = metricMeta;
        }

        @Override
        public void run() {
            // A task that runs without a handle is dropped with a warning, not queued again.
            if (metricsService != null) {
                try {
                    metricsService.logMetric(metricMessage, metricCategory, metricMeta);
                } catch (RemoteException e) {
                    Log.e("OuyaMetrics", "Unable to log metric", e);
                }
            } else {
                Log.w("OuyaMetrics", "Ignoring metric due to disconnected service.");
            }
        }
    }
}
