package app.startup;

import android.content.Context;

import java.util.List;

/**
 * A startup component that AppInitializer creates once its dependencies are created.
 */
public interface Initializer<T> {
    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}
