package game;

class Entity {
    ListNode motion;
    SpriteSheet state;
    public long startTime;
    public long lastTime;
    public long elapsed;
    public int frameCount;
    public short width;
    public short x;
    public short y;
    public short height;
    public short speed;
    public byte animFrame;
    public byte direction;
    public byte flags;
    public byte hp;
    public byte ammo;
    public byte kind;
    public byte team;
    public byte layer;
    public byte alive;
    public byte cooldown;
    public byte priority;
    public byte weight;
    public byte phase;
    public byte variant;
    public short angle;

    public Entity() {
        this.state = null;
        this.hp = 0;
        this.ammo = 0;
        // Index 2 makes DrawList.drawAll render this entity through map.renderActor, so the entity
        // can be depth-sorted with pickups and the player.
        this.motion = new ListNode();
        this.motion.index = 2;
    }
}
