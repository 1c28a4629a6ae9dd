package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's PluginManager: plugins by name, enabling and disabling them, and their listeners. */
public class PluginManager {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final Map<Listener, Plugin> listeners = new ConcurrentHashMap<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getDescription().getName(), plugin); }

    public void enablePlugin(Plugin plugin) {
        enabled.add(plugin);
        plugin.onEnable();
    }

    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        plugin.onDisable();
        Bukkit.getServer().getScheduler().cancelTasks(plugin);
        listeners.values().removeIf(owner -> owner == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    /** Hands the event to each @EventHandler method that takes it. */
    public void callEvent(Object event) {
        for (Listener listener : listeners.keySet()) {
            for (Method method : listener.getClass().getMethods()) {
                // Priority and ignoreCancelled are not honoured here, unlike Bukkit, which calls
                // handlers by priority and skips cancelled events for ignoreCancelled ones.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        new IllegalStateException("Could not pass event to " + listener.getClass().getName(), e).printStackTrace();
                    }
                }
            }
        }
    }
}
