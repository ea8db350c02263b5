/*
 * Parses JSON text into an instance of the class given at construction, using the shared Gson
 * settings from GsonUtils.
 */
package ro.selretra.exporters;

import ro.selretra.util.GsonUtils;

public class JsonImporter<R> implements IImporter<R,String> {
    private Class<R> clazz;

    public JsonImporter(Class<R> clazz) {
        this.clazz = clazz;
    }

    @Override
    public R deserialize(String importable) {
        return GsonUtils.get().fromJson(importable, clazz);
    }
}
