/*
 * Robolectric tests for AppInitializer's discovery from a metadata Bundle. Base records each
 * create call in the shared created list, and its subclasses differ only in their dependency
 * lists, so the list shows the creation order. The first test checks that a dependency is created
 * before its dependent, and only once, and that entries with any other value are skipped. The
 * second checks that a dependency cycle and an unloadable class name both end in
 * InitializationException.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * Static so that the initializers, which AppInitializer creates itself, can reach it.
     */
    static final List<String> created = new ArrayList<>();

    /** Records its creation under its class's simple name, which is also its result. */
    public static class Base implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add(getClass().getSimpleName());
            return getClass().getSimpleName();
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    public static class OnBase extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Base.class);
        }
    }

    public static class CycleA extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(CycleB.class);
        }
    }

    public static class CycleB extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(CycleA.class);
        }
    }

    /**
     * Builds metadata the way discover reads it: each key is a component class name, and the value
     * "app.startup" marks it as a startup entry.
     */
    private static Bundle startup(Class<?>... components) {
        Bundle metadata = new Bundle();
        for (Class<?> component : components) {
            metadata.putString(component.getName(), "app.startup");
        }
        return metadata;
    }

    @Test
    public void dependenciesFirstEachOnce() {
        Bundle metadata = startup(OnBase.class, Base.class);
        // This key's class does not exist, yet discover must not throw. This shows that only
        // entries with the startup value are loaded.
        metadata.putString("com.example.NotStartup", "something else");
        AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        initializer.discover(metadata);

        // OnBase is listed first, yet Base is created first because it is OnBase's dependency.
        // Base appears only once, although both entries reach it.
        assertEquals(Arrays.asList("Base", "OnBase"), created);
        // mInitialized maps each component class to the value its create returned.
        assertEquals("OnBase", initializer.mInitialized.get(OnBase.class));
        assertEquals("Base", initializer.mInitialized.get(Base.class));
    }

    @Test
    public void cycleAndMissingClassFail() {
        // Uses a fresh instance rather than the shared one from getInstance.
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        // CycleA needs CycleB, which needs CycleA again.
        assertThrows(InitializationException.class, () -> initializer.discover(startup(CycleA.class)));

        Bundle missing = new Bundle();
        // The startup value makes discover try to load this class, and that load fails.
        missing.putString("com.example.Missing", "app.startup");
        assertThrows(InitializationException.class,
                () -> new AppInitializer(RuntimeEnvironment.getApplication()).discover(missing));
    }
}
