package ro.selretra.exporters;

import com.google.gson.Gson;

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
        final Gson gson = GsonUtils.get();

        return gson.toJson(exportable);
    }
}
