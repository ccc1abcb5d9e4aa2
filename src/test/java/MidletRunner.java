import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs each @Test method of a class on a freshly started game in MicroEmulator. The class is loaded
 * through the MIDlet's class loader so that it shares the game's classes; that loader drops the
 * annotations, so the methods are found here and called there by name.
 */
public class MidletRunner extends Runner {
    private final Class<?> testClass;
    private final List<Description> tests = new ArrayList<Description>();

    public MidletRunner(Class<?> testClass) {
        this.testClass = testClass;
        for (Method method : testClass.getMethods()) {
            if (method.isAnnotationPresent(Test.class)) {
                tests.add(Description.createTestDescription(testClass, method.getName()));
            }
        }
    }

    public Description getDescription() {
        Description suite = Description.createSuiteDescription(testClass);
        for (Description test : tests) {
            suite.addChild(test);
        }
        return suite;
    }

    public void run(RunNotifier notifier) {
        for (Description test : tests) {
            notifier.fireTestStarted(test);
            try {
                Object game = start();
                MIDletClassLoader loader = (MIDletClassLoader) game.getClass().getClassLoader();
                loader.addClassURL(testClass.getName());
                Class<?> loaded = loader.loadClass(testClass.getName());
                loaded.getMethod(test.getMethodName()).invoke(loaded.newInstance());
            } catch (InvocationTargetException e) {
                notifier.fireTestFailure(new Failure(test, e.getCause()));
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            notifier.fireTestFinished(test);
        }
    }

    // Starts the game as the phone does, destroying the one before, and waits for its first screen.
    private static Object start() throws InterruptedException {
        Headless.main(new String[] {"--quiet", "--rms", "memory", "Screen"});
        Object game = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        return game;
    }
}
