// Stand-in for Google Play services' activity recognition result: travels in an intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {

    private static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPES";
    private static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCES";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
    }

    /** The result the intent carries, or null when it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        // The real class carries its result as one parcelled extra, with times, so an intent from
        // real Play services gives null here.
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        if (types == null || confidences == null) {
            return null;
        }
        List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    void putInto(Intent intent) {
        int[] types = new int[probableActivities.size()];
        int[] confidences = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = probableActivities.get(i).getType();
            confidences[i] = probableActivities.get(i).getConfidence();
        }
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_CONFIDENCES, confidences);
    }
}
