import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless mode, as the emulator loads
 * it, and acts only through the host's own calls (keys and command dispatch). Game's state is
 * read by reflection through the MIDlet's class loader.
 */
final class Phone {
    /**
     * Codes as the emulator's display takes them. The arrows map to keysDown slots 0 to 3 in hold,
     * and 42 is the '*' key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

    static MIDlet midlet;
    /** Each message or hint shown while playing, with the player's x when it first showed. */
    static final java.util.Map<String, Integer> seen = new java.util.LinkedHashMap<>();

    static void start(String... options) {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // Test classes join the app classpath, and the last argument names the MIDlet class to
        // run.
        args.addAll(Arrays.asList("--appclasspath", "target/classes" + java.io.File.pathSeparator + "target/test-classes", "Stargate"));
        // Kept so a restart waits for a new Stargate instance and does not settle on the old one.
        MIDlet before = midlet;
        Headless.main(args.toArray(new String[0]));
        await(10000, () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Stargate") && current() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static String title() {
        Displayable d = current();
        return d == null || d.getTitle() == null ? d.getClass().getSimpleName() : d.getTitle();
    }

    static String formText() {
        // Expects a Form whose first item is a StringItem, as Help and Credits are.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    // ---- reading the game's state

    static Class<?> type(String name) {
        try {
            // Classes must come from the MIDlet's own loader. Loaded through another loader they
            // could be separate copies whose statics are not the running game's.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object game(String field) {
        // Game's fields are static, so they are read with a null target.
        return get(type("Game"), null, field);
    }

    static Object get(Object target, String field) {
        return target instanceof Class ? get((Class<?>) target, null, field) : get(target.getClass(), target, field);
    }

    private static Object get(Class<?> c, Object target, String field) {
        try {
            // getDeclaredField looks only at the class itself, so inherited fields fail here.
            // Unlike get, call searches superclasses.
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String field, Object value) {
        try {
            Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(field);
            f.setAccessible(true);
            f.set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object make(String className) {
        try {
            return type(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String field) {
        // Any numeric field is narrowed or widened to int.
        return ((Number) get(target, field)).intValue();
    }

    static int state() {
        return ((Number) game("m_displayState")).intValue();
    }

    static long gameTime() {
        return (Long) call(type("Game"), "getElapsedMillis");
    }

    static Object player() {
        return game("m_playerCharacter");
    }

    static Object call(Object target, String method, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins. Overloads with equal
                // counts are not told apart, and invoke will not narrow arguments, so callers pass
                // exact types.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** The strings the current canvas draws in one paint. */
    static List<String> screenText() {
        List<String> texts = new ArrayList<>();
        javax.microedition.lcdui.Graphics g = new javax.microedition.lcdui.Graphics() {
            // Only text passed to drawString is collected, in call order.
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }

            public javax.microedition.lcdui.Font getFont() {
                return javax.microedition.lcdui.Font.getDefaultFont();
            }
        };
        call(current(), "paint", g);
        return texts;
    }

    // ---- acting as the phone does

    static void key(int code) {
        // Press and release at once, as a tap.
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Acts on the current screen as a person would: after it has settled, then waits for the next. */
    static void command(String label) {
        sleep(200);
        Displayable d = current();
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                // Up to 2 s for the screen to change. A command that keeps the same screen just
                // costs the timeout.
                await(2000, () -> current() != d);
                sleep(200);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + title());
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object c : (Vector<?>) call(current(), "getCommands")) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    static List<String> items() {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    static void choose(String item) {
        sleep(200);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        int index = items().indexOf(item);
        if (index < 0) {
            throw new AssertionError("no item " + item + " in " + items());
        }
        // Selecting the item and then sending SELECT_COMMAND is how an implicit List reports a
        // choice.
        list.setSelectedIndex(index, true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        await(2000, () -> current() != list);
        sleep(200);
    }

    static boolean await(long millis, BooleanSupplier condition) {
        // Checks at least once. With a zero timeout it is a single check, so await(0, c) reads a
        // condition without letting its exceptions escape.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // state still being built
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Skips the splash screens with the fire key, one at a time, until the main menu shows. */
    static void mainMenu() {
        if (!await(30000, () -> {
            Displayable d = current();
            // One fire press per splash, then a wait until the index moves or the splash finishes,
            // so a single splash is never pressed twice.
            if (d.getClass().getName().equals("SplashCanvas") && !(Boolean) get(d, "finished")) {
                int index = num(d, "splashIndex");
                key(FIRE);
                await(2000, () -> num(d, "splashIndex") != index || (Boolean) get(d, "finished"));
            }
            return isMainMenu();
        })) {
            throw new AssertionError("no main menu: " + title());
        }
    }

    /** Waits through a mission's opening cutscenes until play holds for 300 ms. */
    static void awaitPlay() {
        // Not checked. A mission that never reaches state 8 only costs the wait.
        await(5000, () -> state() == 8);
        int[] line = {-1};
        if (!await(30000, () -> {
            if (state() == 22) {
                // a tick that raced the menu's hide event may open the pause menu at once
                choose("Continue");
            }
            int at = line[0];
            // Takes the script's line while state is 0 and mode is 0, otherwise -1. Two equal
            // readings 300 ms apart count as play that has settled.
            line[0] = state() == 0 && num(player(), "mode") == 0 ? num(game("m_scriptRunner"), "lineIndex") : -1;
            sleep(300);
            return line[0] != -1 && line[0] == at;
        })) {
            throw new AssertionError("no play: state " + state());
        }
    }

    static boolean isMainMenu() {
        return current() instanceof javax.microedition.lcdui.List && items().get(0).equals("New Game");
    }

    /** From the main menu: New Game, a difficulty, a mission; waits until its play begins. */
    static void newGame(String difficulty, String mission) {
        choose("New Game");
        choose(difficulty);
        choose(mission);
        // Tests read m_level as soon as this returns, so both the canvas and the level are
        // awaited.
        if (!await(10000, () -> current().getClass().getSimpleName().equals("GameCanvas") && game("m_level") != null)) {
            throw new AssertionError("no game: " + title());
        }
    }

    // ---- a player using only the arrow keys and fire

    /**
     * Holds or lets go of an arrow key until the game agrees: the game drops keys on its own
     * (resetInput) and ignores releases outside play.
     */
    static void hold(int code, boolean down) {
        if (current().getClass().getName().equals("GameCanvas")
                && ((boolean[]) get(player(), "keysDown"))[-1 - code] != down) {
            if (down) {
                display().keyPressed(code);
            } else {
                display().keyReleased(code);
            }
        }
    }

    /** Holds the right key for half a second: whether the player moved. */
    static boolean rightKeyMoves() {
        int x = num(player(), "posX");
        hold(RIGHT, true);
        sleep(500);
        hold(RIGHT, false);
        return num(player(), "posX") > x;
    }

    static void releaseAll() {
        for (int code : new int[] {UP, DOWN, LEFT, RIGHT}) {
            hold(code, false);
        }
    }

    /** The nearest live enemy (not a civilian, not dying), or null. */
    static Object nearestEnemy() {
        Object best = null;
        int px = num(player(), "posX");
        for (Object a : (Object[]) get(game("m_enemyManager"), "actors")) {
            if (a != null && num(a, "onGround") != 0 && num(a, "onGround") != 2 && num(a, "team") != 2
                    && (best == null || Math.abs(num(a, "x") - px) < Math.abs(num(best, "x") - px))) {
                best = a;
            }
        }
        return best;
    }

    /** Where the player and the live enemies stand, for failure messages. */
    static String where() {
        StringBuilder b = new StringBuilder("player " + num(player(), "posX") + "," + num(player(), "posY"));
        for (Object a : (Object[]) get(game("m_enemyManager"), "actors")) {
            if (a != null && num(a, "onGround") != 0) {
                b.append("; enemy ").append(num(a, "x")).append(',').append(num(a, "y")).append(" team ")
                        .append(num(a, "team")).append(" hp ").append(num(a, "hitPoints"));
            }
        }
        return b.toString();
    }

    /** The gate's touch object, or null. */
    static Object gate() {
        for (Object o : (Object[]) get(game("m_effectsManager"), "objects")) {
            if (o != null && num(o, "state") != 0 && num(o, "flags") == 15) {
                return o;
            }
        }
        return null;
    }

    /** Walks toward (x, y) along the lane at y 150, which the shipped levels keep clear. */
    static void walkTo(int x, int y) {
        Object p = player();
        int dx = x - num(p, "posX");
        // Away from the target x it first goes to y 150, then along it. Within 3 px of x it heads
        // for the real y. From (50,185) to (300,200): up to 150, right to 300, down to 200.
        // Vertical moves come first, so no diagonal is held.
        int laneY = Math.abs(dx) > 3 ? 150 : y;
        int dy = laneY - num(p, "posY");
        boolean vertical = Math.abs(dy) > 3;
        hold(UP, vertical && dy < 0);
        hold(DOWN, vertical && dy > 0);
        hold(LEFT, !vertical && dx < -3);
        hold(RIGHT, !vertical && dx > 3);
    }

    static boolean play(long millis, BooleanSupplier done) {
        return play(millis, true, done);
    }

    /**
     * Plays until done holds or time runs out: lines up with the nearest enemy and fires (walking
     * closer when it is far), and otherwise (with toGate) walks into the gate and waits there.
     */
    static boolean play(long millis, boolean toGate, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        long nextShot = 0;
        // shots that a crate stops do no harm: after eight of them try a lane 10 px above or below
        Object target = null;
        int targetHealth = 0, shots = 0, lane = 0;
        try {
            while (System.currentTimeMillis() < end) {
                // A single check that treats an exception from half-built state as not done.
                if (await(0, done)) {
                    return true;
                }
                try {
                    for (String text : new String[] {(String) get(current(), "message"), (String) get(current(), "hint")}) {
                        if (text != null && !seen.containsKey(text)) {
                            seen.put(text, num(player(), "posX"));
                        }
                    }
                    // Keys are dropped outside play, so none stays held into a cutscene or menu.
                    if (state() != 0 || num(player(), "mode") != 0) {
                        releaseAll();
                    } else {
                        Object enemy = nearestEnemy();
                        Object gate = gate();
                        int px = num(player(), "posX"), py = num(player(), "posY");
                        // An enemy within 120 px is fought first. A farther one is fought only
                        // when there is no gate or the gate is not wanted.
                        if (enemy != null && (Math.abs(num(enemy, "x") - px) < 120 || gate == null || !toGate)) {
                            // A new target, or a change in its hit points, means shots are
                            // landing, so the miss count restarts.
                            if (enemy != target || num(enemy, "hitPoints") != targetHealth) {
                                target = enemy;
                                targetHealth = num(enemy, "hitPoints");
                                shots = 0;
                            } else if (shots >= 8) {
                                // After each eight misses the offset goes 0, -10, 10, -10 and so
                                // on.
                                lane = lane == 0 ? -10 : -lane;
                                shots = 0;
                            }
                            int dx = num(enemy, "x") - px, dy = num(enemy, "y") + lane - py;
                            // Within 100 px on x the player stays put and only lines up on y,
                            // within 4 px.
                            hold(LEFT, dx < -100);
                            hold(RIGHT, dx > 100);
                            hold(UP, dy < -4);
                            hold(DOWN, dy > 4);
                            // Fires only when within 12 px of the target row, at most once every
                            // 150 ms.
                            if (Math.abs(dy) < 12 && System.currentTimeMillis() > nextShot) {
                                key(FIRE);
                                shots++;
                                nextShot = System.currentTimeMillis() + 150;
                            }
                        } else if (gate != null && toGate) {
                            walkTo(num(gate, "x"), num(gate, "y") + 8);
                        } else {
                            releaseAll();
                        }
                    }
                } catch (RuntimeException e) {
                    // A read failing mid-update drops all keys and retries on the next tick.
                    releaseAll();
                }
                sleep(40);
            }
            // One last check, so a condition met on the final tick still counts.
            return await(0, done);
        } finally {
            // Keys are released even when done returns early or an assertion throws.
            releaseAll();
        }
    }
}
