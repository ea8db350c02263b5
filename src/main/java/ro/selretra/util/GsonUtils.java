/*
 * Builds one Gson when the class loads and hands that same instance out through get(); the three
 * date and time adapters come from isoAdapter, which writes a value's toString() and reads it back
 * with the parse method it is given.
 */
package ro.selretra.util;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Function;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * The project's Gson: fields marked {@link ExcludeGson} are skipped both ways, and LocalDate,
 * LocalDateTime and Duration travel as ISO strings ("2024-02-29", "2024-02-29T10:15:30", "PT2H").
 */
public final class GsonUtils {

	private static final Gson GSON = new GsonBuilder()
			.setExclusionStrategies(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes field) {
					// The rule is checked per field, so an annotated field is left out of both
					// toJson and fromJson, and on reading it keeps the value the new instance was
					// created with.
					return field.getAnnotation(ExcludeGson.class) != null;
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					// No whole class is excluded; exclusion works only through the field
					// annotation.
					return false;
				}
			})
			.registerTypeAdapter(LocalDate.class, isoAdapter(LocalDate::parse))
			.registerTypeAdapter(LocalDateTime.class, isoAdapter(LocalDateTime::parse))
			.registerTypeAdapter(Duration.class, isoAdapter(Duration::parse))
			.create();

	private GsonUtils() {
	}

	/**
	 * Gson is thread-safe, so one shared instance is returned.
	 */
	public static Gson get() {
		return GSON;
	}

	/**
	 * nullSafe() writes a Java null as JSON null and reads JSON null back as null without calling
	 * write or read, which is why neither of them checks for null.
	 */
	private static <T> TypeAdapter<T> isoAdapter(Function<String, T> parser) {
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				out.value(value.toString());
			}

			@Override
			public T read(JsonReader in) throws IOException {
				// A string that is not in ISO form makes the parser throw DateTimeParseException;
				// e.g. "PT2H" reads as a Duration of two hours.
				return parser.apply(in.nextString());
			}
		}.nullSafe();
	}
}
