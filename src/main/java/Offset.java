/**
 * Mutable pair of short x and y offsets, both starting at zero.
 */
public final class Offset {
	public short offsetX;
	public short offsetY;

	public Offset() {
		offsetX = 0;
		offsetY = 0;
	}
}
