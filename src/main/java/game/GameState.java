/*
 * Holds a string, a byte, an int and a flag, which the constructor and reset both return to empty
 * defaults.
 */
package game;

class GameState {
    public String text;
    public byte type;

    int x;
    boolean active;

    public GameState() {
        text = "";
        type = 0;
        x = 0;
        active = false;
    }

    public final void reset() {
        text = "";
        type = 0;
        x = 0;
        active = false;
    }
}
