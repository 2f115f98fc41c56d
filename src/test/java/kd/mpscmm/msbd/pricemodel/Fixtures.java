package kd.mpscmm.msbd.pricemodel;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records the tests save in the stand-in's store, and the tests' extension registration. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Saves a record of the entity with the given field values (name, value pairs). */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {record})[0];
    }

    /** An entity object (bos_entityobject) whose primary key is its number. */
    public static DynamicObject entityObject(String number, String modelType) {
        // The id is set to the number, so a reference by number resolves. The name also equals the
        // number.
        return save("bos_entityobject", "id", number, "number", number, "name", number, "modeltype", modelType);
    }

    /** Runs the call with TestQuoteExt registered for java.util.ServiceLoader. */
    public static <T> T withQuoteExtension(Supplier<T> call) {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        URL services = Fixtures.class.getResource("/quote-ext/");
        // The previous loader is the parent, so other classes still resolve. Try-with-resources
        // closes the new loader after the call, and closing can throw the IOException caught
        // below.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {services}, original)) {
            thread.setContextClassLoader(loader);
            return call.get();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Restored even when the call throws, so later code sees the original loader.
            thread.setContextClassLoader(original);
        }
    }
}
