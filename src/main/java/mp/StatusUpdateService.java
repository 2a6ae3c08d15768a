package mp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

import mp.lib.Log;
import mp.lib.model.PendingMessages;
import mp.lib.model.Purchase;

/**
 * Follows the messages left pending: asks the server for each one's status and stores the answer,
 * until none is pending or the tries run out.
 */
public class StatusUpdateService extends Service {
    static final int TRIES = 10;
    static final long INTERVAL = 60000L;

    public static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PendingMessages pending = new PendingMessages(StatusUpdateService.this);
                try {
                    for (int i = 0; i < TRIES; i++) {
                        pending.load();
                        for (Purchase purchase : pending.getMessages()) {
                            try {
                                purchase.updateStatus(StatusUpdateService.this);
                            } catch (IOException e) {
                                Log.warn("Status request failed", e);
                            }
                        }
                        pending.load();
                        if (pending.count() == 0) {
                            break;
                        }
                        Thread.sleep(INTERVAL);
                    }
                } catch (InterruptedException e) {
                    Log.debug(e);
                }
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }
}
