/*
 * Holds a kind, a position, a size, animation and movement bytes; new instances start visible,
 * with every number zero except state, which starts at one.
 */
package game;

class SpriteData {

    byte kind;

    // Position and size.
    short x;
    short y;
    short w;
    short h;

    byte frame;
    byte state;
    byte flags;
    byte direction;
    byte speed;

    byte extraA;
    byte extraB;
    byte extraC;

    boolean visible;

    /**
     * Initialize a new SpriteData object.
     */
    SpriteData() {
        kind = 0;
        x = 0;
        y = 0;
        w = 0;
        h = 0;
        frame = 0;
        state = 1;
        flags = 0;
        direction = 0;
        speed = 0;
        visible = true;
    }
}
