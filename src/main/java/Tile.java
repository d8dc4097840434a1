/**
 * Plain data record for one level tile; the constructor sets facing to 1 and active to true, everything
 * else to zero.
 */
public final class Tile {
	public byte kind;
	public short maxHealth;
	public short width;
	public short height;
	public short speed;
	public byte state;
	public byte facing;
	public byte animFrame;
	public byte hitCount;
	public byte lives;
	/**
	 * Not set in the constructor, so Java's default leaves it at 0 like the other zero fields.
	 */
	public byte team;
	public boolean active;

	public Tile() {
		active = true;
		kind = 0;
		width = 0;
		height = 0;
		speed = 0;
		state = 0;
		facing = 1;
		animFrame = 0;
		maxHealth = 0;
		hitCount = 0;
		lives = 0;
	}
}
