/*
 * Checks that the point list keeps its nodes, both walk directions, each point's index field and
 * the getPoints coordinate list in step through appends, inserts at either end, removals,
 * replacement, collection adds, serialisation, cloning and range extraction. Each test builds
 * fresh points with points(), fills a list with list() or a constructor, changes it, and then
 * calls assertHolds, the one place where that agreement is checked in full. The After hook runs
 * after every test so that the next test's App can set Parse up again.
 */
package com.privotec.measuremap.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseTestReset;
import com.privotec.measuremap.model.AwesomePoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The polygon's point list: its nodes, their links both ways, their indexes and the coordinates
 * list must always agree.
 */
@RunWith(RobolectricTestRunner.class)
public class AwesomePointsListTest {

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    /**
     * Each call makes new point objects, so a test that reuses an array after a change can ask for
     * a fresh one; point i is built from i = 0, 1, 2 and so on.
     */
    private static AwesomePoint[] points(int count) {
        AwesomePoint[] ps = new AwesomePoint[count];
        for (int i = 0; i < count; i++) {
            ps[i] = new AwesomePoint(null, i + 1, i, i, 1); // a known altitude, so no lookup
        }
        return ps;
    }

    /**
     * Adds one point at a time through add, so the starting list comes from plain appends and not
     * from the collection constructor, which is tested separately.
     */
    private static AwesomePointsList list(AwesomePoint... ps) {
        AwesomePointsList list = new AwesomePointsList();
        for (AwesomePoint p : ps) {
            list.add(p);
        }
        return list;
    }

    /** Forward and backward walks, indexes and coordinates all give the expected points. */
    private static void assertHolds(AwesomePointsList list, AwesomePoint... expected) {
        // ArrayList's constructor walks the list's own iterator, so the forward links must give
        // exactly the expected order.
        assertEquals(Arrays.asList(expected), new ArrayList<>(list));
        List<AwesomePoint> backward = new ArrayList<>();
        // descendingIterator yields the points from last to first, and inserting each at position
        // 0 rebuilds the forward order, so a broken backward link shows up as a missing or
        // misplaced point.
        for (Iterator<AwesomePoint> it = list.descendingIterator(); it.hasNext(); ) {
            backward.add(0, it.next());
        }
        assertEquals(Arrays.asList(expected), backward);
        List<LatLng> positions = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            // The stored index must equal the position, so the third expected point must carry
            // index 2.
            assertEquals(i, expected[i].index);
            positions.add(expected[i].getPosition());
        }
        // A coordinate list left out of step after an edit fails here even when the nodes
        // themselves are right.
        assertEquals(positions, list.getPoints());
    }

    @Test
    public void endsAddAndRemoveTheirOwnPoint() {
        AwesomePoint[] p = points(7);
        AwesomePointsList list = list(p[0], p[1], p[2]);
        list.addLast(p[3]);
        list.add(4, p[4]);
        list.addFirst(p[5]);
        // After addFirst the list holds six points, so listIterator(6) stands past the end and its
        // add appends p[6]; add(4, ...) two lines up also appended, because the list then held
        // four.
        list.listIterator(6).add(p[6]);
        assertHolds(list, p[5], p[0], p[1], p[2], p[3], p[4], p[6]);
        assertSame(p[6], list.get(6));
        // A new listIterator(6) now stands between p[4] and p[6], so previous returns p[4].
        assertSame(p[4], list.listIterator(6).previous());

        assertSame(p[6], list.removeLast());
        assertSame(p[4], list.removeLast());
        assertSame(p[3], list.pollLast());
        // poll takes from the head, which is p[5], the point addFirst put there.
        assertSame(p[5], list.poll());
        assertHolds(list, p[0], p[1], p[2]);
        assertTrue(list.removeLastOccurrence(p[2]));
        assertHolds(list, p[0], p[1]);
        // On an empty list the call must return false and not throw.
        assertFalse(new AwesomePointsList().removeLastOccurrence(p[2]));
    }

    @Test
    public void collectionsGoInWholeAndInOrder() {
        AwesomePoint[] p = points(5);
        AwesomePointsList list = new AwesomePointsList(Arrays.asList(p[0], p[1]));
        list.addAll(Arrays.asList(p[2], p[3]));
        assertHolds(list, p[0], p[1], p[2], p[3]);
        // Inserting at index 1 puts p[4] between p[0] and p[1], and every later point's index
        // grows by one.
        list.addAll(1, Arrays.asList(p[4]));
        assertHolds(list, p[0], p[4], p[1], p[2], p[3]);
    }

    @Test
    public void setPutsTheNewPointInItsPlace() {
        AwesomePoint[] p = points(4);
        AwesomePointsList list = list(p[0], p[1], p[2]);
        // set returns the point it replaced, and the new point must take over index 2 and that
        // coordinate slot.
        assertSame(p[2], list.set(2, p[3]));
        assertSame(p[3], list.get(2));
        assertHolds(list, p[0], p[1], p[3]);
    }

    @Test
    public void emptyAndSinglePointListsAnswerTruly() throws Exception {
        AwesomePoint[] p = points(2);
        AwesomePointsList empty = new AwesomePointsList();
        assertFalse(empty.contains(p[0]));
        assertEquals(0, empty.toArray().length);
        assertEquals(-1, list(p[0]).indexOf(p[1]));

        // An empty list that is written and read back by Java serialisation must still take
        // addFirst with working links, index and coordinates, not just report a size of zero.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(empty);
        AwesomePointsList read = (AwesomePointsList) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        read.addFirst(p[1]);
        assertHolds(read, p[1]);
    }

    @Test
    public void cloneHasItsOwnPointsAndLeavesTheOriginal() {
        AwesomePoint[] p = points(3);
        AwesomePointsList list = list(p[0], p[1], p[2]);
        AwesomePointsList copy = (AwesomePointsList) list.clone();
        assertHolds(list, p[0], p[1], p[2]);
        assertEquals(list.getPoints(), copy.getPoints());
        // The two lists are equal but are not the same object, so the copy's coordinate list is
        // its own.
        assertNotSame(list.getPoints(), copy.getPoints());
        // Removing from the copy must leave the original's nodes, indexes and positions as they
        // were.
        copy.removeFirst();
        assertHolds(list, p[0], p[1], p[2]);
        assertEquals(0, ((AwesomePointsList) new AwesomePointsList().clone()).size());
    }

    @Test
    public void extractMovesTheRangeWithOrWithoutItsEnds() {
        AwesomePoint[] p = points(5);
        AwesomePointsList list = list(p);
        // With false, indexes 1 to 3 inclusive leave the list and go to cut, so five points split
        // into p[0], p[4] with indexes 0 and 1, and p[1], p[2], p[3] with indexes 0 to 2.
        AwesomePointsList cut = list.extract(1, 3, false);
        assertHolds(list, p[0], p[4]);
        assertHolds(cut, p[1], p[2], p[3]);

        // Fresh points are needed because the first extract rewrote the index fields of these
        // objects.
        p = points(5);
        list = list(p);
        // With true, the ends p[1] and p[3] also stay in the list, and only the inner p[2] leaves
        // it, so the list keeps four points while cut holds all three.
        cut = list.extract(1, 3, true);
        assertHolds(list, p[0], p[1], p[3], p[4]);
        // cut is checked by its positions and not by assertHolds, because a shared point has one
        // index field and the list above already needs p[1] to be 1 and p[3] to be 2.
        assertArrayEquals(new LatLng[]{p[1].getPosition(), p[2].getPosition(), p[3].getPosition()},
                cut.getPoints().toArray());
        assertSame(p[2], cut.get(1));
    }
}
