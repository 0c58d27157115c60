/*
 * An ArrayList of geometries with helpers that filter by runtime type and find items by id through
 * linear scans. Each typed view is a new list built on every call, so the counts cost a full pass
 * and changes to a returned list do not touch this one.
 */
package com.privotec.measuremap.custom;

import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;

import java.util.ArrayList;

/**
 * Every polygon (holes and buffers included) and spot of the session, with views by type.
 */
public class AwesomeGeometriesList extends ArrayList<AwesomeGeometry> {

    public ArrayList<AwesomePolygon> getPolygons() {
        ArrayList<AwesomePolygon> polygons = new ArrayList<>();
        for (AwesomeGeometry g : this) {
            if (g instanceof AwesomePolygon) {
                polygons.add((AwesomePolygon) g);
            }
        }
        return polygons;
    }

    public ArrayList<Spot> getSpots() {
        ArrayList<Spot> spots = new ArrayList<>();
        for (AwesomeGeometry g : this) {
            if (g instanceof Spot) {
                spots.add((Spot) g);
            }
        }
        return spots;
    }

    public int getPolygonsCount() {
        // Builds the whole filtered list just to count it.
        return getPolygons().size();
    }

    public int getSpotsCount() {
        return getSpots().size();
    }

    /**
     * The geometry with that id, or null.
     */
    public AwesomeGeometry getGeometry(int id) {
        for (AwesomeGeometry g : this) {
            // Null entries are skipped, and when ids repeat the first match in list order wins.
            if (g != null && g.getId() == id) {
                return g;
            }
        }
        return null;
    }

    public AwesomePolygon getPolygon(int id) {
        // Searches polygons only, so a spot with the same id is never returned.
        for (AwesomePolygon p : getPolygons()) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }
}
