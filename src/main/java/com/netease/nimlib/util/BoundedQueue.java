/*
 * Keeps at most capacity objects in insertion order as a singly linked list, dropping the oldest
 * when full. add evicts through removeFirst before calling append, so size never exceeds capacity,
 * and toList copies the values from head to tail.
 */
package com.netease.nimlib.util;

import java.util.ArrayList;
import java.util.List;

public class BoundedQueue {
    private Node head;
    private Node tail;
    private int size = 0;
    /**
     * Set once in the constructor and must be positive.
     */
    private final int capacity;

    public BoundedQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity invalid");
        }
        this.capacity = capacity;
    }

    private void append(Object value) {
        // An empty queue rebuilds both head and tail, so a stale tail left behind by the last
        // removeFirst is never linked to.
        if (size == 0) {
            head = new Node();
            head.value = value;
            tail = head;
            size++;
        } else if (size > 0) {
            Node node = new Node();
            node.value = value;
            tail.next = node;
            tail = node;
            size++;
        }
    }

    public Object removeFirst() {
        if (size == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        Node cur = head;
        head = head.next;
        size--;
        return cur.value;
    }

    public void add(Object value) {
        // With capacity 3 holding A, B, C, adding D removes A and leaves B, C, D.
        if (size() == capacity) {
            removeFirst(); // 去除最老元素
        }
        append(value);
    }

    public void clear() {
        while (size() != 0) {
            removeFirst();
        }
    }

    public int size() {
        return size;
    }

    public List toList() {
        List ret = new ArrayList(size());
        Node curNode = head;
        while (curNode != null) {
            ret.add(curNode.value);
            curNode = curNode.next;
        }
        return ret;
    }

    class Node {
        Object value;
        Node next;
    }
}
