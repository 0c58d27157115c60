// Stand-in for Google Play services maps: the plain view of the stand-in map. It draws a background for the map
// type and the map's tile overlays, ground overlays, polygons, polylines, markers, info window and my-location dot
// (straight lines for geodesic shapes), and turns taps, pans, pinches and long-press drags into map calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike the real map view, no base map is drawn (the map type picks only a flat colour), and of
 * the real gestures only tap, pan, pinch and long-press drag are handled, with no rotate, tilt or
 * double-tap zoom.
 */
final class MapSurface extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private Marker dragged;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                MapSurface.this.map.onTap(e.getX(), e.getY());
                return true;
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!scaler.isInProgress()) MapSurface.this.map.panBy(dx, dy);
                return true;
            }

            public void onLongPress(MotionEvent e) {
                dragged = MapSurface.this.map.startDrag(e.getX(), e.getY());
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                MapSurface.this.map.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (dragged != null) {
            boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            if (end || action == MotionEvent.ACTION_MOVE) map.drag(dragged, event.getX(), event.getY(), end);
            if (end) dragged = null;
            return true;
        }
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /** The screen box of a marker's icon, anchored at the middle of its bottom edge. */
    static Rect markerRect(GoogleMap map, Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(map.context()) : null;
        float density = map.density();
        int w = icon != null ? icon.getWidth() : Math.round(22 * density);
        int h = icon != null ? icon.getHeight() : Math.round(36 * density);
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    /** The topmost visible clickable polygon or polyline under the point, or null. */
    static Object shapeAt(GoogleMap map, float x, float y, Projection projection) {
        Object hit = null;
        float hitZ = 0f, tolerance = 8 * map.density();
        for (Object o : map.objects) {
            float z;
            if (o instanceof Polygon && ((Polygon) o).isClickable() && ((Polygon) o).isVisible()) {
                Polygon polygon = (Polygon) o;
                boolean inside = contains(polygon.getPoints(), x, y, projection);
                for (List<LatLng> hole : polygon.getHoles()) inside ^= contains(hole, x, y, projection);
                if (!inside) continue;
                z = polygon.getZIndex();
            } else if (o instanceof Polyline && ((Polyline) o).isClickable() && ((Polyline) o).isVisible()) {
                Polyline line = (Polyline) o;
                if (distance(line.getPoints(), x, y, projection) > line.getWidth() / 2 + tolerance) continue;
                z = line.getZIndex();
            } else {
                continue;
            }
            if (hit == null || z >= hitZ) {
                hit = o;
                hitZ = z;
            }
        }
        return hit;
    }

    private static boolean contains(List<LatLng> ring, float x, float y, Projection projection) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point a = projection.toScreenLocation(ring.get(i)), b = projection.toScreenLocation(ring.get(j));
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (float) (b.y - a.y) + a.x) inside = !inside;
        }
        return inside;
    }

    private static double distance(List<LatLng> line, float x, float y, Projection projection) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < line.size(); i++) {
            Point a = projection.toScreenLocation(line.get(i));
            Point b = i + 1 < line.size() ? projection.toScreenLocation(line.get(i + 1)) : a;
            double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len));
            best = Math.min(best, Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy)));
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.mapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_NONE ? 0xffebebeb : type == GoogleMap.MAP_TYPE_NORMAL ? 0xfff2efe9
                : type == GoogleMap.MAP_TYPE_TERRAIN ? 0xffe4e2d3 : 0xff3b4a36);
        Projection projection = map.getProjection();
        List<Object> shapes = new ArrayList<>(), markers = new ArrayList<>();
        for (Object o : map.objects) (o instanceof Marker ? markers : shapes).add(o);
        Comparator<Object> byZIndex = new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return Float.compare(zIndex(a), zIndex(b));
            }
        };
        Collections.sort(shapes, byZIndex);
        Collections.sort(markers, byZIndex);
        for (Object o : shapes) {
            if (o instanceof GroundOverlay && ((GroundOverlay) o).isVisible()) {
                GroundOverlay overlay = (GroundOverlay) o;
                Bitmap image = overlay.getImage().getBitmap(map.context());
                Point sw = projection.toScreenLocation(overlay.getBounds().southwest);
                Point ne = projection.toScreenLocation(overlay.getBounds().northeast);
                // Bearing and transparency of a ground overlay are not applied here, unlike the
                // real map.
                if (image != null) canvas.drawBitmap(image, null, new RectF(Math.min(sw.x, ne.x), Math.min(sw.y, ne.y),
                        Math.max(sw.x, ne.x), Math.max(sw.y, ne.y)), null);
            } else if (o instanceof TileOverlay && ((TileOverlay) o).isVisible()) {
                drawTiles(canvas, (TileOverlay) o, projection);
            } else if (o instanceof Polygon && ((Polygon) o).isVisible()) {
                Polygon polygon = (Polygon) o;
                Path path = path(polygon.getPoints(), projection, true);
                for (List<LatLng> hole : polygon.getHoles()) path.addPath(path(hole, projection, true));
                path.setFillType(Path.FillType.EVEN_ODD);
                draw(canvas, path, Paint.Style.FILL, polygon.getFillColor(), 0f);
                draw(canvas, path, Paint.Style.STROKE, polygon.getStrokeColor(), polygon.getStrokeWidth());
            } else if (o instanceof Polyline && ((Polyline) o).isVisible()) {
                Polyline line = (Polyline) o;
                // Stroke patterns, caps and joint types of the real Polyline are not drawn; each
                // line is one plain stroke.
                draw(canvas, path(line.getPoints(), projection, false), Paint.Style.STROKE, line.getColor(), line.getWidth());
            }
        }
        for (Object o : markers) {
            Marker marker = (Marker) o;
            if (!marker.isVisible()) continue;
            Rect box = markerRect(map, marker, projection);
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(map.context()) : null;
            paint.setColor(0xffea4335);
            paint.setAlpha(Math.round(255 * marker.getAlpha()));
            if (icon != null) {
                // Marker rotation and the flat setting are not applied; the icon is always drawn
                // upright and facing the screen.
                canvas.drawBitmap(icon, null, box, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // The default marker is a circle on a line, not the real map's pin image.
                canvas.drawCircle(box.exactCenterX(), box.top + box.width() / 2f, box.width() / 2f, paint);
                canvas.drawLine(box.exactCenterX(), box.top + box.width() / 2f, box.exactCenterX(), box.bottom, paint);
            }
        }
        paint.setAlpha(255);
        if (map.myLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff4285f4);
            canvas.drawCircle(p.x, p.y, 7 * map.density(), paint);
        }
        Marker shown = map.infoWindowMarker();
        if (shown != null && map.infoWindowImage != null) {
            Rect box = map.infoWindowRect(shown, projection);
            canvas.drawBitmap(map.infoWindowImage, box.left, box.top, null);
        }
    }

    private static float zIndex(Object o) {
        return o instanceof Marker ? ((Marker) o).getZIndex() : o instanceof Polygon ? ((Polygon) o).getZIndex()
                : o instanceof Polyline ? ((Polyline) o).getZIndex() : o instanceof GroundOverlay ? ((GroundOverlay) o).getZIndex()
                : o instanceof TileOverlay ? ((TileOverlay) o).getZIndex() : 0f;
    }

    /** The overlay's tiles that cover the view at the camera's whole zoom, in the Web Mercator tile grid. */
    private void drawTiles(Canvas canvas, TileOverlay overlay, Projection projection) {
        CameraPosition camera = map.getCameraPosition();
        int zoom = (int) camera.zoom, count = 1 << zoom;
        double size = Projection.worldSize(camera.zoom, map.density()) / count;
        double targetX = Projection.x(camera.target.longitude) * count, targetY = Projection.y(camera.target.latitude) * count;
        double bearing = Math.toRadians(camera.bearing), cos = Math.cos(bearing), sin = Math.sin(bearing);
        Point center = projection.toScreenLocation(camera.target);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) { // the view's corners in tiles
            double sx = (corner & 1) * getWidth() - center.x, sy = (corner >> 1) * getHeight() - center.y;
            double tx = targetX + (sx * cos - sy * sin) / size, ty = targetY + (sx * sin + sy * cos) / size;
            minX = Math.min(minX, tx);
            maxX = Math.max(maxX, tx);
            minY = Math.min(minY, ty);
            maxY = Math.max(maxY, ty);
        }
        canvas.save();
        canvas.rotate(-camera.bearing, center.x, center.y);
        for (int y = Math.max(0, (int) Math.floor(minY)); y <= Math.min(count - 1, (int) Math.floor(maxY)); y++) {
            for (int x = (int) Math.floor(minX); x <= (int) Math.floor(maxX); x++) {
                // Tiles are drawn with no fade-in and no overlay transparency, unlike the real
                // map.
                Bitmap tile = overlay.tile((x % count + count) % count, y, zoom);
                float left = (float) (center.x + (x - targetX) * size), top = (float) (center.y + (y - targetY) * size);
                if (tile != null) canvas.drawBitmap(tile, null, new RectF(left, top, left + (float) size, top + (float) size), null);
            }
        }
        canvas.restore();
    }

    private static Path path(List<LatLng> points, Projection projection, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (close && !points.isEmpty()) path.close();
        return path;
    }

    private void draw(Canvas canvas, Path path, Paint.Style style, int color, float width) {
        paint.setStyle(style);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        if (style == Paint.Style.FILL || width > 0) canvas.drawPath(path, paint);
    }
}
