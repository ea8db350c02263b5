package ro.selretra.exporters;

import com.google.gson.Gson;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import ro.selretra.util.GsonUtils;

/**
 * The only constructor is private, so this class cannot be instantiated from outside with new.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class JsonExporter<E> implements IExporter<String, E> {
    @Override
    public String serialize(E exportable) {
        final Gson gson = GsonUtils.get();

        return gson.toJson(exportable);
    }
}
