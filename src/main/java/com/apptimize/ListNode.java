/*
 * Provides an immutable singly linked list, with fromList converting a List into a chain of nodes.
 */
package com.apptimize;

import java.util.List;

/**
 * A simple implementation of an immutable linked list.
 */
public class ListNode<E> {
    private final E value;

    private final ListNode<E> next;

    public ListNode(E value, ListNode<E> next) {
        this.value = value;
        this.next = next;
    }

    /**
     * Recursion depth equals the list size, and an empty list yields null. For example, [a, b]
     * becomes node(a, node(b, null)).
     */
    private static <E> ListNode<E> buildNodes(final List<E> list, final int index) {
        if (index == list.size()) {
            return null;
        }
        return new ListNode<E>(list.get(index), buildNodes(list, index + 1));
    }

    public static <E> ListNode<E> fromList(final List<E> list) {
        return buildNodes(list, 0);
    }

    public E getValue() {
        return this.value;
    }

    public ListNode<E> getNext() {
        return this.next;
    }
}
