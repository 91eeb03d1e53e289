// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Finds @EventHandler methods and calls them by priority. Each event class has its own handlers,
 * as in Bukkit: a handler of a superclass event is not called for a subclass event.
 */
public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler spec) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        List<Handler> found = new ArrayList<>(handlers);
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                found.add(new Handler(plugin, listener, m, spec));
            }
        }
        // A stable sort keeps registration order within one priority.
        found.sort(Comparator.comparing(h -> h.spec().priority()));
        handlers.clear();
        handlers.addAll(found);
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0] != event.getClass()) {
                continue;
            }
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stand-in: drops the plugin's handlers when it is disabled. */
    public void unregister(JavaPlugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
