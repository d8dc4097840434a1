/*
 * Runs one Derelict game through movement, damage and a wave fought by Phone.play. It then covers
 * blocking by the crate, emptying and reloading the ammo, and three pickups dropped by reflection.
 * It ends with the star key's sound toggle, and the enemy manager's limits are compared between
 * Normal and a new Very Hard game. Each step depends on the state the one before left behind, such
 * as the cleared wave and the reloaded ammo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: moving, collision, shooting, reloading, enemies, pickups, the sound key, difficulty. */
public class PlayTest {
    @Test
    public void playingTheGame() {
        Phone.start();
        Phone.mainMenu();
        Phone.newGame("Normal", "Derelict");
        Phone.awaitPlay();
        Object p = Phone.player();
        assertTrue("the right key moves the player", Phone.rightKeyMoves());

        Object enemies = Phone.game("m_enemyManager");
        assertTrue("enemies spawn", Phone.await(15000, () -> Phone.nearestEnemy() != null));
        // Damage shows as health dropping below 50.
        assertTrue("an enemy's hit hurts", Phone.await(30000, () -> Phone.num(p, "health") < 50));

        int ammo = Phone.num(p, "ammo");
        Object script = Phone.game("m_scriptRunner");
        // toGate is false, so the player only fights until the script's stage leaves -2.
        boolean killed = Phone.play(150000, false, () -> Phone.num(script, "stage") != -2);
        assertTrue("shots kill the wave: " + Phone.where(), killed);
        // The score is kept in the shotsFired field.
        assertTrue("the score rose", Phone.num(p, "shotsFired") >= 2000);
        assertTrue("shots spend ammo", Phone.num(p, "ammo") < ammo);

        // the crate at x 220..260, y 170..200 stops a player walking right at y 185
        Phone.await(15000, () -> {
            // walkTo moves along the lane at y 150 while more than 3 px off in x, then up or down
            // to y 185; the wait stops once both axes are within 3 px.
            Phone.walkTo(100, 185);
            return Math.abs(Phone.num(p, "posX") - 100) <= 3 && Math.abs(Phone.num(p, "posY") - 185) <= 3;
        });
        Phone.releaseAll();
        Phone.hold(Phone.RIGHT, true);
        Phone.sleep(4500);
        Phone.hold(Phone.RIGHT, false);
        int stopped = Phone.num(p, "posX");
        // The crate's left edge is x 220, so after 4.5 s of holding right the player must stop
        // between 201 and 220.
        assertTrue("stopped at the crate: " + stopped, stopped > 200 && stopped <= 220);

        assertTrue(Phone.await(20000, () -> {
            Phone.key(Phone.FIRE);
            return Phone.num(p, "ammo") == 0;
        }));
        // One more shot with no ammo left brings up the Reloading message, and the ammo returns to
        // 100.
        Phone.key(Phone.FIRE);
        assertTrue(Phone.await(1000, () -> "Reloading...".equals(Phone.get(Phone.current(), "message"))));
        assertTrue("the ammo comes back", Phone.await(3000, () -> Phone.num(p, "ammo") == 100));

        // Runs until no enemy is left, so none are near the pickups.
        assertTrue(Phone.play(20000, false, () -> Phone.nearestEnemy() == null));
        Phone.sleep(1000);
        Object objects = Phone.game("m_effectsManager");
        int health = Phone.num(p, "health");
        pickUp(objects, 4);
        // A health pickup adds 5 up to a cap of 50: for example, 47 becomes 50, not 52.
        assertTrue("health pickup", Phone.await(2000, () -> Phone.num(p, "health") == Math.min(50, health + 5)));
        pickUp(objects, 11);
        assertTrue("ammo pickup", Phone.await(2000, () -> Phone.num(p, "ammo") == 200));
        int score = Phone.num(p, "shotsFired");
        pickUp(objects, 6);
        // Type 6 adds 3000 to the score.
        assertTrue("score pickup", Phone.await(2000, () -> Phone.num(p, "shotsFired") == score + 3000));

        boolean sound = (Boolean) Phone.game("m_fSoundOn");
        // Each press of the star key flips the sound flag, so two presses restore it.
        Phone.key(Phone.STAR);
        assertTrue(Phone.await(1000, () -> Phone.game("m_fSoundOn").equals(!sound)));
        Phone.key(Phone.STAR);
        assertTrue(Phone.await(1000, () -> Phone.game("m_fSoundOn").equals(sound)));

        // a harder difficulty allows more enemies at once and spawns them sooner
        int cap = Phone.num(enemies, "maxActive");
        // Normal's limits are read before the game ends, because End Game and a new game replace
        // the enemy manager.
        int interval = Phone.num(enemies, "spawnInterval");
        Phone.command("Pause");
        Phone.choose("End Game");
        Phone.newGame("Very Hard", "Derelict");
        Phone.awaitPlay();
        Object harder = Phone.game("m_enemyManager");
        assertTrue(Phone.num(harder, "maxActive") > cap);
        assertTrue(Phone.num(harder, "spawnInterval") < interval);
    }

    /** Drops an object of the given type where the player stands, as the game spawns pickups. */
    private static void pickUp(Object objects, int type) {
        Object p = Phone.player();
        // Phone.call matches by name and argument count only, so the argument types must be
        // exactly byte, byte, byte, short, short and a null last argument.
        Phone.call(objects, "spawn", (byte) 1, (byte) 1, (byte) type, (short) Phone.num(p, "posX"),
                (short) Phone.num(p, "posY"), null);
    }
}
