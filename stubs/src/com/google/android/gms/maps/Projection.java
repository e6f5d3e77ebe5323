// Stand-in for Google Play services maps' projection: Web Mercator around the camera target, no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    /** tileSize is the pixel size of the whole world at zoom 0. */
    Projection(CameraPosition camera, int width, int height, double tileSize) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        worldSize = tileSize * Math.pow(2, camera.zoom);
    }

    /** The world y of a latitude, 0 at the top and 1 at the bottom of the world. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (camera.target.longitude + 180) / 360 + (point.x - width / 2.0) / worldSize;
        double y = mercatorY(camera.target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        return new VisibleRegion(farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
