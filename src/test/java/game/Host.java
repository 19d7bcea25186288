package game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game once per JVM inside MicroEmulator and reaches its classes through the MIDlet's
 * class loader, which is the one that can read the game's resources.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    private static MIDlet midlet;

    /** The game's classes, and the tests' data files beside them as the MIDlet's resources. */
    static synchronized MIDlet midlet() throws Exception {
        if (midlet == null) {
            Thread boot = new Thread(() -> org.microemu.app.Main.main(new String[] {
                "--rms", "memory", "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "game.Stargate"}));
            boot.setDaemon(true);
            boot.start();
            await("the MIDlet starts", 60000, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.Stargate"));
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Class<?> type(String name) throws Exception {
        return midlet().getClass().getClassLoader().loadClass("game." + name);
    }

    /** A dotted path of fields from a class of the game's (static) or from an object. */
    static Object get(Object from, String path) throws Exception {
        Object value = resolve(from);
        for (String name : path.split("\\.")) {
            value = field(value, name).get(value instanceof Class ? null : value);
        }
        return value;
    }

    static int number(Object from, String path) throws Exception {
        return ((Number) get(from, path)).intValue();
    }

    static void set(Object from, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? resolve(from) : get(from, path.substring(0, dot));
        field(owner, path.substring(dot + 1)).set(owner instanceof Class ? null : owner, value);
    }

    /** A class's name stands for the class of the game's; anything else for itself. */
    private static Object resolve(Object from) throws Exception {
        return from instanceof String ? type((String) from) : from;
    }

    private static Class<?> classOf(Object owner) {
        return owner instanceof Class ? (Class<?>) owner : owner.getClass();
    }

    private static Field field(Object owner, String name) throws Exception {
        for (Class<?> c = classOf(owner); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the game's on the host's event thread, as the game's own events run. */
    static Object call(Object from, String method, Object... args) throws Exception {
        return onEventThread(() -> invoke(from, method, args));
    }

    static Object invoke(Object from, String method, Object... args) throws Exception {
        Object target = resolve(from);
        for (Class<?> c = classOf(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object onEventThread(Callable<Object> work) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        display().callSerially(() -> {
            try {
                done.complete(work.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            return done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new AssertionError("the game threw", e.getCause());
        }
    }

    static DisplayAccess access() throws Exception {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    static Display display() throws Exception {
        return access().getDisplay();
    }

    static Displayable current() throws Exception {
        return access().getCurrent();
    }

    static void press(int key) throws Exception {
        access().keyPressed(key);
        Thread.sleep(60);
        access().keyReleased(key);
        Thread.sleep(60);
    }

    static void hold(int key, long ms) throws Exception {
        access().keyPressed(key);
        Thread.sleep(ms);
        access().keyReleased(key);
    }

    static int state() throws Exception {
        return number("GameManager", "mode");
    }

    /** What a player's select on the current list (or OK on a form) does. */
    static void choose(int index) throws Exception {
        call(midlet(), "handleCommand", index);
    }

    /** Waits for the state and for the host to show the screen that the game set for it. */
    static void awaitState(int state) throws Exception {
        await("state " + state, 20000, () -> state() == state && current() == (state == 0 || state == 8 || state == 9
            ? get("GameManager", "currentCanvas")
            : get(midlet(), "menuList") != null ? get(midlet(), "menuList") : get(midlet(), "infoForm")));
    }

    static Object create(String name) throws Exception {
        Constructor<?> constructor = type(name).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Chooses a mission as a player does: New Game, a difficulty, a mission. */
    static void chooseMission(int difficulty, int mission) throws Exception {
        toMainMenu();
        choose(0);
        awaitState(7);
        choose(difficulty);
        awaitState(20);
        choose(mission);
    }

    /** Chooses a mission and waits until it plays. */
    static void startMission(int difficulty, int mission) throws Exception {
        chooseMission(difficulty, mission);
        awaitState(0);
        await("the mission is playing", 20000, () -> !Boolean.TRUE.equals(get("GameManager", "currentCanvas.loading"))
            && get("GameManager", "level") != null && get("GameManager", "sprites.active").equals(Boolean.TRUE)
            && get("GameManager", "loadingGame").equals(Boolean.FALSE)
            && ((Number) invoke("GameManager", "getPausedTime")).longValue() > 0);
    }

    /** Ends and releases a running mission, as the start left things, and shows the main menu. */
    static void toMainMenu() throws Exception {
        midlet();
        await("the splash to end", 60000, () -> current() != null && !type("SplashCanvas").isInstance(current()));
        if (state() != 2 || invoke("GameManager", "getCanvas") != null) {
            onEventThread(() -> {
                if (invoke("GameManager", "getGameScreen") != null) {
                    invoke("GameManager", "shutdown");
                    invoke("GameManager", "releaseScreen");
                    invoke("GameManager", "setPaused", false);
                }
                return invoke(midlet(), "showScreen", 2, 0);
            });
        }
        awaitState(2);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private Host() {
    }
}
