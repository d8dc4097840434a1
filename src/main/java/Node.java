/**
 * Mutable record holding a kind, an amount and a level, chained through next.
 */
public final class Node
{
	
	public byte 	kind;
	public short amount	= 0;
	public byte level;
	public Node next;
	
}
