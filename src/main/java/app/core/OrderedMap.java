/*
 * Keeps key-value pairs in insertion order as a doubly linked list of Node entries, finding keys
 * by a linear scan from head. Each iterator handed out by iterator() is recorded in a weak map,
 * and remove notifies every recorded iterator before unlinking the node, so an iteration in
 * progress can step past the removed entry; iterators nobody references any more drop out of that
 * map on their own. Node key and value are final, so a key's value changes only by removing and
 * re-adding it.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class OrderedMap<K, V> implements Iterable<Map.Entry<K, V>> {

    public Node<K, V> head;
    public Node<K, V> tail;

    public WeakHashMap<RemovalListener<K, V>, Boolean> iterators
        = new WeakHashMap<RemovalListener<K, V>, Boolean>();

    /**
     * Number of linked nodes, raised by addLast and lowered by remove.
     */
    public int size = 0;

    protected Node<K, V> findNode(K key) {
        Node<K, V> runner = this.head;
        while (runner != null && !runner.key.equals(key)) {
            runner = runner.next;
        }
        return runner;
    }

    /**
     * Returns the existing value without replacing it, or null after appending a new entry at the
     * tail; a stored null value therefore looks the same as an absent key.
     */
    public V putIfAbsent(K key, V value) {
        V oldValue;
        Node<K, V> currNode = findNode(key);
        if (currNode != null) {
            oldValue = currNode.value;
        } else {
            oldValue = null;
            addLast(key, value);
        }
        return oldValue;
    }

    protected final Node<K, V> addLast(K key, V value) {
        Node<K, V> node = new Node<K, V>(key, value);
        ++this.size;
        // attach the node to the tail
        if (this.tail == null) {
            // An empty list has no tail, so the new node becomes both head and tail.
            this.tail = this.head = node;
        } else {
            this.tail.next = node;
            node.prev = this.tail;
            this.tail = node;
        }
        return node;
    }

    public V remove(K key) {
        V oldValue;
        Node<K, V> node = findNode(key);
        if (node == null) {
            oldValue = null;
        } else {
            --this.size;
            // notify iterators before deletion
            if (!this.iterators.isEmpty()) {
                // Listeners run while the node still holds its prev and next links, which they
                // need to move their position off it.
                for (RemovalListener<K, V> it : this.iterators.keySet()) {
                    it.onRemove(node);
                }
            }
            // remove the node, keeping the chain intact
            if (node.prev != null) {
                node.prev.next = node.next;
            } else {
                this.head = node.next;
            }
            if (node.next != null) {
                node.next.prev = node.prev;
            } else {
                this.tail = node.prev;
            }
            node.prev = node.next = null;
            oldValue = node.value;
        }
        return oldValue;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The iterator is bounded by the current tail, so entries appended after this call are not
        // visited.
        AscendingIterator<K, V> it = new AscendingIterator<K, V>(this.head, this.tail);
        this.iterators.put(it, false);
        return it;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other == this) {
            result = true;
        } else if (!(other instanceof OrderedMap)) {
            result = false;
        } else {
            OrderedMap<K, V> map = (OrderedMap<K, V>) other;
            // Sizes are compared first so the pairwise walk runs only for equal lengths; entries
            // must then match in the same order, key and value alike.
            if (this.size != map.size) {
                result = false;
            } else {
                Iterator<Map.Entry<K, V>>
                    thisIt  =     iterator(),
                    otherIt = map.iterator();
                while (thisIt.hasNext() && otherIt.hasNext()) {
                    Map.Entry<K, V>
                        thisObj  = thisIt.next(),
                        otherObj = otherIt.next();
                    if ((thisObj == null && otherObj != null)
                            || (thisObj != null && !thisObj.equals(otherObj))) {
                        return false;
                    }
                }
                result = (!thisIt.hasNext() && !otherIt.hasNext());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            builder.append(it.next().toString());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

    static final class AscendingIterator<K, V> extends BaseIterator<K, V> {

        AscendingIterator(Node<K, V> first, Node<K, V> last) {
            super(first, last);
        }

        @Override
        final Node<K, V> step(Node<K, V> node) {
            return node.next;
        }

        @Override
        final Node<K, V> stepReverse(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Walks prev links, so it should be built with the later node as first and the earlier node as
     * last; removal of the end bound moves that bound along next links.
     */
    public static final class DescendingIterator<K, V> extends BaseIterator<K, V> {

        public DescendingIterator(Node<K, V> first, Node<K, V> last) {
            super(first, last);
        }

        @Override
        final Node<K, V> step(Node<K, V> node) {
            return node.prev;
        }

        @Override
        final Node<K, V> stepReverse(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Walks live from the map's head instead of a fixed range, so entries appended during
     * iteration are visited; it hears of removals only if it is added to the map's iterators.
     */
    public final class ForwardIterator implements Iterator, RemovalListener<K, V> {

        private OrderedMap<K, V> map;
        private Node<K, V> current;
        private boolean first;

        private ForwardIterator() {
            this.map   = OrderedMap.this;
            this.first = true;
        }

        public ForwardIterator(byte unused) {
            this();
        }

        @Override
        public final Object next() {
            Node<K, V> result;
            if (this.first) {
                this.first  = false;
                result = this.map.head;
            } else {
                // Past the last node, next returns null instead of throwing.
                result = this.current != null ? this.current.next : null;
            }
            this.current = result;
            return result;
        }

        @Override
        public final void onRemove(Node<K, V> node) {
            // Steps back to the predecessor so the following next() returns the removed node's
            // successor; if the head was removed, first is set again so iteration restarts at the
            // new head.
            if (node == this.current) {
                this.current = this.current.prev;
                this.first = this.current == null;
            }
        }

        @Override
        public final boolean hasNext() {
            return (this.first)
                ? this.map.head != null 
                : (this.current != null && this.current.next != null);
        }
    }

    /**
     * Covers the nodes from next through end inclusive in the direction given by step; onRemove
     * keeps both bounds off removed nodes.
     */
    static abstract class BaseIterator<K, V> implements Iterator, RemovalListener<K, V> {

        private Node<K, V> next;
        private Node<K, V> end;

        BaseIterator(Node<K, V> first, Node<K, V> last) {
            this.end = last;
            this.next = first;
        }

        abstract Node<K, V> step(Node<K, V> node);
        abstract Node<K, V> stepReverse(Node<K, V> node);

        @Override
        public boolean hasNext() {
            return this.next != null;
        }

        @Override
        public Object next() {
            Node<K, V> result = this.next;
            // Advances unless the returned node was the end: with entries a, b and end b, calls
            // return a, then b, after which next is null and hasNext is false.
            this.next = this.next != this.end && this.end != null
                ? step(this.next)
                : null;
            return result;
        }

        @Override
        public final void onRemove(Node<K, V> node) {
            // The only remaining node in range is being removed, so the range becomes empty.
            if (this.end == node && node == this.next) {
                this.next = this.end = null;
            }
            // The end moves one step back so iteration stops at the node before the removed one.
            if (this.end == node) {
                this.end = stepReverse(this.end);
            }
            // Checked after end is updated; e.g. with next b and end c, removing b moves next to
            // c.
            if (this.next == node) {
                this.next = (this.next != this.end && this.end != null)
                    ? step(this.next)
                    : null;
            }
        }
    }

    interface RemovalListener<K, V> {
        public void onRemove(Node<K, V> node);
    }

    /**
     * Serves both as the list link and as the Map.Entry handed out by iterators; setValue is
     * refused.
     */
    public static final class Node<K, V> implements Map.Entry<K, V> {

        public Node<K, V> prev;
        Node<K, V> next;

        final K key;
        final V value;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public final K getKey() {
            return this.key;
        }

        @Override
        public final V getValue() {
            return this.value;
        }

        @Override
        public final V setValue(V newValue) {
            throw new UnsupportedOperationException(
                "An entry modification is not supported");
        }

        @Override
        public final boolean equals(Object other) {
            boolean result = true;
            if (other != this) {
                if (!(other instanceof Node)) {
                    result = false;
                } else {
                    @SuppressWarnings("unchecked")
                    Node<K, V> entry = (Node<K, V>) other;
                    result = this.key.equals(entry.key)
                          && this.value.equals(entry.value);
                }
            }
            return result;
        }

        @Override
        public final String toString() {
            return this.key + "=" + this.value;
        }
    }
}
