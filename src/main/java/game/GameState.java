package game;

class GameState {
    public String name;
    public byte level;

    int x;
    boolean active;

    public GameState() {
        name = "";
        level = 0;
        x = 0;
        active = false;
    }

    /**
     * Restores the same values the constructor sets.
     */
    public final void reset() {
        name = "";
        level = 0;
        x = 0;
        active = false;
    }
}
