/*
 * Holds one actor's position, animation timing and combat values as plain fields, set and read by
 * other classes. Each entity owns its own ListNode for drawing.
 */
package game;

class Entity {
    ListNode motion;
    SpriteSheet sheet;
    public long startTime;
    public long lastTime;
    public long elapsed;
    public int frameCount;
    public short health;
    public short x;
    public short y;
    public short targetX;
    public short targetY;
    public byte animFrame;
    public byte direction;
    public byte flags;
    public byte status;
    public byte ammo;
    public byte frameSpan;
    public byte team;
    public byte layer;
    public byte frameStart;
    public byte cooldown;
    public byte priority;
    public byte weight;
    public byte phase;
    public byte variant;
    public short frameDelay;

    public Entity() {
        this.sheet = null;
        this.status = 0;
        this.ammo = 0;
        this.motion = new ListNode();
        // Index 2 makes DrawList.drawAll pass this node to map.renderActor, using the node's count
        // as the actor number.
        this.motion.index = 2;
    }
}
