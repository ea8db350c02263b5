package ro.selretra.exporters;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import ro.selretra.util.GsonUtils;

/**
 * Serializes any object into JSON text with the project's Gson settings.
 */
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class JsonExporter<E> implements IExporter<String, E> {
    @Override
    public String serialize(E exportable) {
        return GsonUtils.get().toJson(exportable);
    }
}
