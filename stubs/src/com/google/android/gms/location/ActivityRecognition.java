// Stand-in for Google Play services activity recognition (a device): keeps the requested PendingIntents; deliver() sends them a result.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class ActivityRecognition {

    public static final Api<?> API = new Api<Object>("ActivityRecognition.API");

    private static final List<PendingIntent> callbackIntents = new ArrayList<PendingIntent>();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                PendingIntent callbackIntent) {
            // The client and detectionIntervalMillis are ignored: nothing is sent until deliver()
            // is called, whereas the real API sends results about once per interval.
            if (!callbackIntents.contains(callbackIntent)) {
                callbackIntents.add(callbackIntent);
            }
            return new PendingResult<Status>(new Status(0));
        }

        @Override
        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            callbackIntents.remove(callbackIntent);
            return new PendingResult<Status>(new Status(0));
        }
    };

    private ActivityRecognition() {
    }

    /** Sends the result, as extras, to every PendingIntent that asked for updates; false when none did. */
    public static boolean deliver(Context context, ActivityRecognitionResult result) {
        Intent fillIn = new Intent();
        result.putInto(fillIn);
        for (PendingIntent callbackIntent : new ArrayList<PendingIntent>(callbackIntents)) {
            try {
                callbackIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                callbackIntents.remove(callbackIntent);
            }
        }
        return !callbackIntents.isEmpty();
    }
}
