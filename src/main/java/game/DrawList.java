/*
 * Keeps a singly linked list of ListNode draw requests ordered by y, then renders them in that
 * order in one pass. Each node's index picks one of three GameManager subsystems to draw it, and
 * count is passed on as an item number. drawAll empties the list when done, so nodes must be
 * inserted again every frame.
 */
package game;

import javax.microedition.lcdui.Graphics;

class DrawList {
    public ListNode head;

    public DrawList() {
        this.head = null;
    }

    // Inserts the node so that the list stays ordered by ascending y
    public final void insertSorted(final ListNode listNode) {
        if (this.head == null) {
            listNode.next = null;
            this.head = listNode;
            return;
        }
        ListNode current = this.head;
        ListNode previous = null;
        // The loop stops at the first node whose y is not smaller, so a new node goes before nodes
        // with an equal y. For example, inserting y 10 into 5, 10 gives 5, 10(new), 10.
        for (; current != null && listNode.y > current.y; current = current.next) {
            previous = current;
        }
        if (current == null) {
            previous.next = listNode;
            listNode.next = null;
        }
        else if (previous == null) {
            listNode.next = current;
            this.head = listNode;
        }
        else {
            listNode.next = current;
            previous.next = listNode;
        }
    }

    public final void clear() {
        this.head = null;
    }

    public final void drawAll(final Graphics graphics) {
        ListNode listNode = this.head;
        while (listNode != null) {
            // Index 0 draws the shared sprites, 1 a pickup and 2 an actor. Any other index is
            // skipped without drawing.
            switch (listNode.index) {
                case 0: {
                    GameManager.sprites.draw(graphics);
                    break;
                }
                case 1: {
                    GameManager.pickupManager.drawPickup(graphics, listNode.count);
                    break;
                }
                case 2: {
                    GameManager.map.renderActor(graphics, listNode.count);
                    break;
                }
            }
            listNode = listNode.next;
        }
        // Only head is cleared; nodes keep stale next links, but every branch of insertSorted
        // overwrites next when a node is inserted again.
        this.head = null;
    }
}
