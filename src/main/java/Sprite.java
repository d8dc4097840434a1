/**
 * Mutable record for one drawable object; its own Node has kind 1, which DrawQueue.drawAll sends
 * to the effects manager.
 */
public final class Sprite {
	public TileSheet image;
	public long timeStamp;
	public short x;
	public short y;
	public short width;
	public short speed;
	public byte animFrame;
	public byte state;
	public byte direction;
	public byte flags;
	public short health;
	public byte type;
	public Node node;

	public Sprite() {
		image = null;
		timeStamp = 0L;
		speed = 0;
		state = 0;
		direction = 0;
		node = new Node();
		node.kind = 1;
	}
}
