/*
 * Chooses New Game, Hard and Paradise Lost, checking the two list screens along the way. It then
 * checks that the level has loaded and that the player stands on its spawn point.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 5: New Game asks the difficulty, then the mission, and starts its level at its spawn point. */
public class NewGameTest {
    @Test
    public void aChosenMissionLoadsItsLevelWithThePlayerAtTheSpawnPoint() {
        Phone.start();
        Phone.mainMenu();

        Phone.choose("New Game");
        assertEquals(Arrays.asList("Super Easy", "Easy", "Normal", "Hard", "Very Hard"), Phone.items());
        Phone.choose("Hard");
        // Hard is item 3 of the difficulty list (Super Easy 0, Easy 1, Normal 2), and that is the
        // value stored.
        assertEquals(3, ((Number) Phone.game("m_gameDifficulty")).intValue());
        assertEquals(Arrays.asList("Derelict", "Malfunction", "Paradise Lost", "Aten's Curse"), Phone.items());
        Phone.choose("Paradise Lost");

        // The result of this wait is not asserted; the next line does the check, so a timeout
        // fails there with the class name that was found.
        Phone.await(5000, () -> Phone.current().getClass().getName().equals("GameCanvas"));
        assertEquals("GameCanvas", Phone.current().getClass().getName());
        Object level = Phone.game("m_level");
        assertEquals(2, Phone.num(level, "levelId"));
        assertEquals(30, Phone.num(level, "spawnX"));
        assertEquals(190, Phone.num(level, "spawnY"));
        // The player's position must equal the level's spawn, (30, 190).
        assertEquals(30, Phone.num(Phone.player(), "posX"));
        assertEquals(190, Phone.num(Phone.player(), "posY"));
    }
}
