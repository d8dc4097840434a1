/**
 * Plain holder for one enemy or civilian actor's state. It has no behaviour of its own.
 */
public final class Actor 
{

	
	
	/**
	 * Stays null until something assigns a sheet; the constructor does not load one.
	 */
	public TileSheet sprite		= null;

	//
	//	state
	public long		nextFrameTime;
	public long		positionY;
	public long		timer;
	public int		stepDivisor;
	public short	hitPoints;
	public short	x;
	public short	y;
	public short	speed;
	public short	direction;
	public byte		frame;
	public byte		state;
	public byte		team;
	//
	//	flags
	public byte	onGround	= 0;
	public byte	facing		= 0;

	//
	//	state info...
	public byte	jumpTimer;
	public byte	hitTimer;
	public byte	invulnerable;
	public byte attackTimer;
	public byte combo;
	public byte ammo;
	public byte score;
	public byte coins;
	public byte keys;
	
	public short	animSpeed;

	
	
	/**
	 * Each actor owns its own stats node, created with the actor and tagged in the constructor.
	 */
	public Node 	stats		= new Node();
	
	
	public Actor()
	{
		// Tags the attached stats node with kind 2.
		this.stats.kind	= 2;
	}

	
	
}
