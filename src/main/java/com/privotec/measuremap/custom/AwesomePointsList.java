/*
 * Keeps map points in a circular doubly linked ring of AwesomePoint nodes, joined through their
 * own prev, next and index fields, and serves the ring as both a List and a Deque. header is the
 * last node and header.next the first, so appends splice in after header and move it forward.
 * Beside the ring, points holds each node's LatLng in the same order, and inserts and removals
 * edit it at the node's index and keep the indexes numbered 0 to size - 1, so the two stay
 * aligned. extract splits a run of points off into a new list, and serialization writes the nodes
 * and rebuilds the ring on read.
 */
package com.privotec.measuremap.custom;

import com.privotec.measuremap.model.AwesomePoint;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class AwesomePointsList extends AbstractSequentialList<AwesomePoint> implements List<AwesomePoint>, Deque<AwesomePoint>, Cloneable,
		Serializable {

	private static final long serialVersionUID = 876323262645176354L;
    private static final String TAG = "AwesomePointsList";

	/**
	 * The last node, so header.next is the first; null before the first add and after removing the
	 * only node, while clear leaves it linked to itself with size 0.
	 */
	private transient AwesomePoint header;
	private transient int size = 0;
	
	/**
	 * Coordinates in ring order, position i matching the node whose index is i; not transient, so
	 * default serialization writes it.
	 */
	private ArrayList<LatLng> points;
	
	public AwesomePointsList() {
		points = new ArrayList<LatLng>();
	}

	public AwesomePointsList(Collection<? extends AwesomePoint> c) {
		this();
		addAll(c);
	}

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    /**
     * Only the coordinate changes; the node at that position is left as it is.
     */
    public LatLng setPoint(int position, LatLng newPoint) {
        return points != null ? points.set(position, newPoint) : null;
    }

    /**
     * A position at or past the end gives null instead of throwing.
     */
    public LatLng getAsLatLng(int position) {
        return (points != null && (points.size() > position)) ? points.get(position) : null;
    }

	public AwesomePoint getFirst() {
		return size==0 ? null:header.next;
	}
	
	public AwesomePoint getLast() {
		return size==0 ? null:header;
	}
	
	/**
	 * Walks forward from the first node, numbering 0 to size - 1; removals find a node's
	 * coordinate by this index, so it must be current before any remove.
	 */
	public void updateIndexes(){
		if(header!=null){
			AwesomePoint temp = header.next;
			for(int i=0; i<size; i++){
				temp.index = i;
				temp = temp.next;
			}
		}
	}
			
	public AwesomePoint removeFirst() {
		return remove(header.next);
	}
	
	public AwesomePoint removeLast() {
		return remove(header);
	}
	
	public void addFirst(AwesomePoint e) {
		addBefore(e, getFirst());
	}
	
	public void addLast(AwesomePoint e) {
		add(e);
	}
	
	@Override
    public boolean contains(Object o) {
	    return indexOf(o) != -1;
    }
	
	public int size() {
		return size;
	}

	/**
	 * The new node goes between header and the first node and becomes header, e.g. with a single
	 * node A (A.next = A.prev = A), adding B links A and B both ways and gives B index 1.
	 */
	@Override
	public boolean add(AwesomePoint n) {
        points.add(n.getPosition());
		if(this.isEmpty()){
			header = n;
			n.prev=n;
			n.next=n;
		} 
		else {
			n.prev=header;
			n.next=header.next;
			header.next=n;
			n.next.prev=n;
			header = n;
		}
		n.index=size;
		size++;
		
		return true;
	}

	public boolean addAll(Collection<? extends AwesomePoint> c) {
		return addAll(size, c);
	}

	/**
	 * The new nodes are chained from predecessor and closed onto successor; header moves only when
	 * appending, so an insert in the middle keeps the last node.
	 */
	public boolean addAll(int index, Collection<? extends AwesomePoint> c) {
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
			+ size);
		Object[] a = c.toArray();
		int numNew = a.length;
		if (numNew == 0)
			return false;
		// Appending goes between the last point and the first; into an empty list the first new
		// point starts the ring.
		AwesomePoint successor;
		if (index == size)
			successor = size == 0 ? (AwesomePoint) a[0] : header.next;
		else
			successor = entry(index);
		AwesomePoint predecessor = size == 0 ? successor : successor.prev;
		for (int i = 0; i < numNew; i++) {
			AwesomePoint e = (AwesomePoint) a[i];
			e.prev = predecessor;
			predecessor.next = e;
			predecessor = e;
            // Coordinates go in at consecutive positions from index, in the same order as the
            // chained nodes.
            points.add(i + index, e.getPosition());
		}
		predecessor.next = successor;
		successor.prev = predecessor;
		if (index == size)
			header = predecessor;
		size += numNew;
		updateIndexes();
		return true;
	}

	/**
	 * Unlinks every node but header, which stays as a one-node ring; since emptiness is judged by
	 * size, the next add replaces it.
	 */
	public void clear() {
		if (header != null){
			AwesomePoint e = header.next;
			while (e != header) {
				AwesomePoint next = e.next;
				e.prev = null;
				e.next = null;
				e = next;
			}
			header.next = header.prev = header;
		}
		size = 0;
        points.clear();
	}
	
	/**
	 * Walks in order and returns the first node with that id, or null.
	 */
	public AwesomePoint getById(int pointId){
		AwesomePoint result = null;
		for (AwesomePoint point : this) {
			if(point.getId() == pointId){
				result = point;
				break;
			}
		}
		return result;
	}

	public AwesomePoint get(int index) {
		return entry(index);
	}
	
	/**
	 * points.set puts the new coordinate at index; addBefore inserts it again in front of e, and
	 * removing e, now at index + 1, takes out the extra copy. The replaced node is returned.
	 */
	public AwesomePoint set(int index, AwesomePoint newVal) {
		AwesomePoint e = entry(index);
		points.set(index, newVal.getPosition());
		// newVal takes e's node place: it goes in before e, then e comes out.
		addBefore(newVal, e);
		remove(e);
		return e;
	}

	/**
	 * Position size appends; any other position goes in front of the node found there by entry.
	 */
	public void add(int index, AwesomePoint element) {
		if (index == size)
			add(element);
		else
			addBefore(element, entry(index));
	}

	public AwesomePoint remove(int index) {
		return remove(entry(index));
	}

	// out-of-range indexes fall back to the first point
	private AwesomePoint entry(int index) {
		AwesomePoint e;
		if (index<0||index>=size) {
			e = getFirst();
		} else {
            e = header;
            // The first half is walked forward from header.next, which is index 0, the second
            // backward from header, which is index size - 1.
            if (index < (size >> 1)) {
                // With size 5, index 1 takes two steps forward from header (header.next, then its
                // next), and index 3 one step back from header at index 4.
                for (int i = 0; i <= index; i++)
                    e = e.next;
            } else {
                for (int i = size - 1; i > index; i--)
                    e = e.prev;
            }
        }
        return e;
	}

	/**
	 * Matches by equals, checking the last node first (giving size - 1) and then walking from the
	 * first node; null or an empty list gives -1.
	 */
	public int indexOf(Object o) {
        if(size!=0){
            int index = 0;
            if (o != null) {
                if(o.equals(header))
                    return size - 1;
                if(o.equals(header.next))
                    return index;
                for (AwesomePoint e = header.next; e != header; e = e.next) {
                    if (o.equals(e))
                        return index;
                    index++;
                }
            }
            return -1;
        }
        else return -1;
	}

	/**
	 * Walks backward from header, counting down from size - 1, so the last match by equals wins.
	 */
	public int lastIndexOf(Object o) {
		int index = size;
		if (o == null) {
			AwesomePoint e = header;
			for (int i = size - 1; i >= 0; i--) {
				index--;
				if (e == null)
					return index;
				e = e.prev;
			}
		} else {
			AwesomePoint e = header;
			for (int i = size - 1; i >= 0; i--) {
				index--;
				if (o.equals(e))
					return index;
				e = e.prev;
			}
		}
		return -1;
	}

	/**
	 * The Deque methods treat header.next as the first element and header as the last; peek and
	 * poll give null on an empty list.
	 */
	public AwesomePoint peek() {
		return size==0 ? null : getFirst();
	}

	public AwesomePoint element() {
		return getFirst();
	}

	public AwesomePoint poll() {
		return size==0 ? null : removeFirst();
	}

	public AwesomePoint remove() {
		return removeFirst();
	}

	public boolean offer(AwesomePoint e) {
		return add(e);
	}

	public boolean offerFirst(AwesomePoint e) {
		addFirst(e);
		return true;
	}

	public boolean offerLast(AwesomePoint e) {
		addLast(e);
		return true;
	}

	public AwesomePoint peekFirst() {
		return size==0 ? null: getFirst();
	}

	public AwesomePoint peekLast() {
		return size==0 ? null: getLast();
	}

	public AwesomePoint pollFirst() {
		return size==0 ? null : removeFirst();
	}

	public AwesomePoint pollLast() {
		return size==0 ? null : removeLast();
	}

	public void push(AwesomePoint e) {
		addFirst(e);
	}

	public AwesomePoint pop() {
		return removeFirst();
	}

	/**
	 * Delegates to the inherited remove(Object), which finds the first equal node through the list
	 * iterator.
	 */
	public boolean removeFirstOccurrence(Object o) {
		return remove(o);
	}

	/**
	 * Scans from the end with a list iterator and unlinks the first hit, which is the last
	 * occurrence.
	 */
	public boolean removeLastOccurrence(Object o) {
		if (o == null) {
			for (ListIterator<AwesomePoint> itr = listIterator(size); itr
					.hasPrevious();) {
				AwesomePoint e = itr.previous();
				if (e == null) {
					remove(e);
					return true;
				}
			}
		} else {
			for (ListIterator<AwesomePoint> itr = listIterator(size); itr
					.hasPrevious();) {
				AwesomePoint e = itr.previous();
				if (o.equals(e)) {
					remove(e);
					return true;
				}
			}
		}
		return false;
	}

	public ListIterator<AwesomePoint> listIterator(int index) {
		return new ListItr(index);
	}

	/**
	 * Cursor over the ring: next is the node the next call of next() returns, nextIndex its
	 * position; lastReturned starts at header, and set refuses while it is still header.
	 */
	private class ListItr implements ListIterator<AwesomePoint> {
		private AwesomePoint lastReturned = header;
		private AwesomePoint next;
		private int nextIndex;
	
		/**
		 * Positions below size / 2 walk forward from the first node, the rest back from position
		 * size, e.g. size 4 and index 3 steps back once, from the first node to header.
		 */
		ListItr(int index) {
			if (index < 0 || index > size)
				throw new IndexOutOfBoundsException("Index: " + index
					+ ", Size: " + size);
			if (index < (size >> 1)) {
				next = header.next;
				for (nextIndex = 0; nextIndex < index; nextIndex++)
					next = next.next;
			} else {
				// Position size is the first point again, as the list is circular.
				next = getFirst();
				for (nextIndex = size; nextIndex > index; nextIndex--)
					next = next.prev;
			}
		}
	
		public boolean hasNext() {
			return nextIndex != size;
		}
	
		/**
		 * The ring never ends in null, so nextIndex, not the links, decides when iteration stops.
		 */
		public AwesomePoint next() {
			if (nextIndex == size)
				throw new NoSuchElementException();
	
			lastReturned = next;
			next = next.next;
			nextIndex++;
			return lastReturned;
		}
	
		public boolean hasPrevious() {
			return nextIndex != 0;
		}
	
		public AwesomePoint previous() {
			if (nextIndex == 0)
				throw new NoSuchElementException();
	
			lastReturned = next = next.prev;
			nextIndex--;
			return lastReturned;
		}
	
		public int nextIndex() {
			return nextIndex;
		}
	
		public int previousIndex() {
			return nextIndex - 1;
		}
	
		public void remove() {
			// lastReturned.next is read first because removing the node can clear its links.
			AwesomePoint lastNext = lastReturned.next;
	
			try {
				AwesomePointsList.this.remove(lastReturned);
			} catch (NoSuchElementException e) {
				throw new IllegalStateException();
			}
	
			// After previous(), next is the removed node and moves on to its successor; after
			// next(), the node was behind the cursor, so only nextIndex drops.
			if (next == lastReturned)
				next = lastNext;
			else
				nextIndex--;
			lastReturned = header;
		}
	
		public void set(AwesomePoint e) {
			if (lastReturned == header)
				throw new IllegalStateException();
			lastReturned = e;
		}
	
		/**
		 * At the end the element is appended, otherwise it goes in front of next; either way the
		 * cursor moves past it.
		 */
		public void add(AwesomePoint e) {
			lastReturned = header;
			if (nextIndex == size)
				AwesomePointsList.this.add(e);
			else
				addBefore(e, next);
			nextIndex++;
		}
	}

	/**
	 * Starts a list iterator at position size and walks it backward.
	 */
	private class DescendingIterator implements Iterator{
		final ListItr itr = new ListItr(size());
		public boolean hasNext() {
			return itr.hasPrevious();
		}
		public AwesomePoint next() {
			return itr.previous();
		}
		public void remove() {
			itr.remove();
		}
	}
	
	/**
	 * The coordinate goes in at indexNode.index, then updateIndexes renumbers the nodes.
	 */
	public AwesomePoint addBefore(AwesomePoint newEntry, AwesomePoint indexNode){
		// On an empty list indexNode is never read, so addFirst may pass the null that getFirst
		// gives; the new node forms a one-node ring as header. Otherwise header is not changed
		// here, so inserting before the first node makes the new node header.next, the new first.
		if (this.isEmpty()){
            points.add(newEntry.getPosition());
			header = newEntry;
            newEntry.prev=newEntry;
            newEntry.next=newEntry;
        }
		else{
            points.add(indexNode.index, newEntry.getPosition());
			newEntry.next = indexNode;
			newEntry.prev = indexNode.prev;
			newEntry.prev.next = newEntry;
			newEntry.next.prev = newEntry;
		}
		size++;
		updateIndexes();
		return newEntry;
	}
	
	/**
	 * Locates the coordinate by the node's index, so indexes must be current.
	 */
	private AwesomePoint remove(AwesomePoint e) {
		return remove(e, e.index);
	}
	
	/**
	 * secIndex is the position in points to delete and can differ from e.index; removing header
	 * moves header to its predecessor, and a list of one ends with header null. Returns null when
	 * empty.
	 */
	private AwesomePoint remove(AwesomePoint e, int secIndex) {
		if (this.isEmpty())
			e = null;
		else{
            points.remove(secIndex);
			if (size==1)
				header = null;
			else{
				if(e.equals(header))
					header=e.prev; // cambia il riferimento a header perché eliminiamo l'ultimo elemento
				e.prev.next = e.next;
				e.next.prev = e.prev;
				e.prev = null;
				e.next = null;
			}
			size--;
			updateIndexes();
		}
		return e;
	}
	
	/**
	 * Metodo che serve per "tagliare" la lista in due parti dati due indici left e right.
	 * La sezione ottenuta parte da left e termina in right.
	 * I due indici possono determinare una parte iniziale, una parte centrale o finale della lista.
	 * @param left puntatore esterno sinistro
	 * @param right puntatore esterno destro
	 * @param keepCommon true if left point and right point have to be added to new list
	 * @return the extracted list
	 */
	public AwesomePointsList extract(int left, int right, boolean keepCommon){
		AwesomePointsList newList;
		if(left>right)
            throw new IllegalArgumentException("Start index cannot be higher than end");

        // realSize keeps the size from before the loop, during which each remove lowers size.
        int realSize = size;
		// lista residua vuota
		if(right-left == realSize){
			// When right - left equals size, every node moves to a new list and this one is
			// cleared.
			newList = new AwesomePointsList(this);
			this.clear();
		}
		else{
			AwesomePoint temp = this.get(left);
			newList = new AwesomePointsList();

            for(int i = left; i<right+1; i++){
				// The successor is read before temp is removed, since removal clears temp's links.
				AwesomePoint next = temp.next;
                if(i<=right) {
                    // temp.index now holds its slot in the new list, so its current position in
                    // points is passed to remove explicitly: earlier removals shifted it to left,
                    // or to left + 1 when the left point stays.
                    temp.index=i-left;
                    if(!keepCommon) {
                        this.remove(temp, left); //rimuove temp da this
                    } else {
                        // With keepCommon the end nodes stay here and deep clones of them go to
                        // the new list; only the nodes between them are removed.
                        if(i == left) {
                            temp = temp.deepClone();
                        } else if(i == right) {
                            temp = temp.deepClone();
                        } else {
                            this.remove(temp, left + 1);
                        }
                    }
                    newList.add(temp); // aggiungo temp a newList
                }
                temp = next;
			}
			//aggiorno size
			this.size = realSize - (right-left) + (keepCommon ? 1 : -1);

            // Renumbers this list and rebuilds points, since the loop wrote new-list positions
            // into the index of end nodes that stay here.
            this.updatePointsList();
		}

        return newList;
	}

	/**
	 * Rebuilds the coordinates list and the point indexes from the points in this list.
	 */
	public void updatePointsList(){
        // A null points is replaced by a new list instead of failing.
        if (points != null) {
            points.clear();
        } else {
            points = new ArrayList<LatLng>();
        }

        int i = 0;
		for(AwesomePoint ap : this){
		    ap.index = i;
            points.add(ap.getPosition());
            i++;
		}
	}
	
	public Iterator<AwesomePoint> descendingIterator() {
		return new DescendingIterator();
	}

	public Object clone() {
		AwesomePointsList clone;
		try {
			// super.clone copies fields shallowly, so without the resets below the copy would
			// share header and points.
			clone = (AwesomePointsList) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		// The points are the list's nodes, so the clone gets copies of them and its own coordinates.
		clone.header = null;
		clone.points = new ArrayList<LatLng>();
		clone.size = 0;
		for (AwesomePoint e : this)
			clone.add(e.deepClone());
		return clone;
	}

	public Object[] toArray() {
		Object[] result = new Object[size];
		AwesomePoint e = getFirst();
		for (int i = 0; i < size; i++) {
			result[i] = e;
			e = e.next;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] contents) {
        if((size == 0) || (header == null)) {
            return contents;
        }

		int s = size;
		T[] result = contents;
		if (result.length < s) {
            result = (T[]) Array.newInstance(result.getClass()
					.getComponentType(), s);
		}
		AwesomePoint e = header.next;
		for (int i = 0; i < s; i++) {
			result[i] = (T) e;
			e = e.next;
		}
		if (result.length > s)
			result[s] = null;

		return result;
	}

	/**
	 * header and size are transient, so after the default fields (points) the count and then each
	 * node are written in order.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
	
		s.writeInt(size);
	
		AwesomePoint e = getFirst();
		for (int i = 0; i < size; i++) {
			s.writeObject(e);
			e = e.next;
		}
	}

	private void readObject(ObjectInputStream s) throws IOException,
		ClassNotFoundException {
		
		s.defaultReadObject();

		// The local size shadows the field, which reads back as 0 with header null, so addLast
		// rebuilds the ring from empty.
		int size = s.readInt();

		// points came back with defaultReadObject; addLast puts each coordinate in again with its node.
		points.clear();
	
		for (int i = 0; i < size; i++)
			addLast((AwesomePoint) s.readObject());
	}

}
