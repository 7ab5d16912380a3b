package com.cylevel.youchat.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Renders a location snapshot on the device, without map tiles: a plain map-coloured area with
 * grid lines every 0.01 degree around the position and, if set, the marker drawn with its bottom
 * tip at the centre. Returns null when no size is set.
 */
public class TileMapRenderer {

    /** Pixels per degree of the snapshot. */
    private static final double PIXELS_PER_DEGREE = 10000;

    private double latitude;
    private double longitude;
    private int width;
    private int height;
    private boolean showMarker;
    private Drawable marker;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMarker(boolean showMarker, Drawable marker) {
        this.showMarker = showMarker;
        this.marker = marker;
    }

    public Bitmap renderMap() {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(232, 236, 224));

        Paint grid = new Paint();
        grid.setColor(Color.rgb(200, 206, 190));
        grid.setStrokeWidth(1f);
        double step = 0.01 * PIXELS_PER_DEGREE;
        // Grid lines fall on whole hundredths of a degree, so they move with the position.
        double left = longitude * PIXELS_PER_DEGREE - width / 2.0;
        double top = -latitude * PIXELS_PER_DEGREE - height / 2.0;
        float offsetX = (float) (Math.ceil(left / step) * step - left);
        float offsetY = (float) (Math.ceil(top / step) * step - top);
        for (float x = offsetX; x < width; x += (float) step) {
            canvas.drawLine(x, 0, x, height, grid);
        }
        for (float y = offsetY; y < height; y += (float) step) {
            canvas.drawLine(0, y, width, y, grid);
        }

        if (showMarker && marker != null) {
            int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : Math.min(width, height) / 4;
            int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : w;
            marker.setBounds(width / 2 - w / 2, height / 2 - h, width / 2 + w / 2, height / 2);
            marker.draw(canvas);
        }
        return bitmap;
    }
}
