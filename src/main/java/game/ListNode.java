/*
 * Singly linked node with an index, a count and a y field starting at zero.
 */
package game;

class ListNode {
    public byte index;
    public short y = 0;
    public byte count;
    ListNode next;
}
