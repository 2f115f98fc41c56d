// Stand-in for the host platform (kd.bos): calls the extensions registered for an extension point,
// found with java.util.ServiceLoader (META-INF/services/<the extension interface>).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Predicate;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /**
     * The scene is ignored here; the platform finds extensions by scene, this stub by interface
     * alone.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene, Predicate<T> filter) {
        PluginProxy<T> proxy = new PluginProxy<>(defaultPlugin);
        for (T plugin : ServiceLoader.load(type)) {
            if (filter == null || filter.test(plugin)) {
                proxy.plugins.add(plugin);
            }
        }
        return proxy;
    }

    /** Calls the registered extensions, or the default one when none is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty() && defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }

    /** Calls the default extension, then the registered ones. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
