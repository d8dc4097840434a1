// Simple rectangle for collision detection
public final class Rect {
    // Topmost/leftmost point
    public short x;
    public short y;

    // Width/height extents
    public short width;
    public short height;

    // Default constructor
    public Rect() {
        // Empty rectangle, no initialization performed
    }

    // Create a rectangle with initial values
    public Rect(short x, short y, short width, short height) {
        this.x = x;
        this.y = y;

        this.width = width;
        this.height = height;
    }

    // Perform AABB intersection with the current rectangle
    public final boolean overlaps(short x, short y, short width, short height) {
        // Check X-axis
        if (x + width <= this.x) {
            return false;
        }

        if (this.x + this.width <= x) {
            return false;
        }

        // Check Y-axis
        if (y + height <= this.y) {
            return false;
        }

        if (this.y + this.height <= y) {
            return false;
        }

        return true;
    }

    // Indicate if a point exists within this rectangle
    public final boolean contains(short pointX, short pointY) {
        // Check X-axis
        if (pointX > this.x && pointX < this.x + this.width) {
            // Check Y-axis
            if (pointY > this.y && pointY < this.y + this.height) {
                return true;
            }
        }

        return false;
    }
}
