/*
 * Keeps a singly linked list of Node entries sorted by ascending amount and draws them in that
 * order, sending each node by kind to the player, the enemy manager or the effects manager. Kinds
 * other than 0, 1 and 2 are skipped. drawAll empties the list, so every frame must insert its
 * nodes again.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawQueue {
	public Node head;

	public DrawQueue() {
		head = null;
	}

	public final void insert(Node n) {
		if (this.head == null) {
			n.next = null;
			this.head = n;
			return;
		}
		Node scan = this.head;
		Node prev = null;
		// >= puts a new node after nodes with the same amount, so equal keys keep insertion
		// order.
		while ((scan != null) && (n.amount >= scan.amount)) {
			prev = scan;
			scan = scan.next;
		}
		// Three cases: the scan ran off the end (append after prev), it stopped at the head (new
		// head), or the node is spliced between prev and scan.
		if (scan == null) {
			prev.next = n;
			n.next = null;
		} else if (prev == null) {
			n.next = scan;
			this.head = n;
		} else {
			n.next = scan;
			prev.next = n;
		}
	}

	public final void clear() {
		this.head = null;
	}

	public final void drawAll(Graphics g) {
		Node current = this.head;
		while (current != null) {
			switch (current.kind) {
			case 0:
				Game.m_playerCharacter.render(g);
				break;
			case 2:
				Game.m_enemyManager.drawActor(g, current.level);
				break;
			case 1:
				Game.m_effectsManager.draw(g, current.level);
				break;
			}
			current = current.next;
		}
		// Only head is cleared; the old next links stay until the next insert overwrites them.
		head = null;
	}
}
