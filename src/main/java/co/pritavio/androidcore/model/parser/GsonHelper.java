/*
 * Holds one Gson with a factory for the abstract Component type and for collections of it. Reading
 * a Component buffers the JSON tree, looks up its "key" lower-cased in TYPES and parses the tree
 * as that class. Anything that is not an object, or has no known key, gives null, and such nulls
 * are removed from Component collections after the delegate reads them. Writing dispatches on the
 * value's runtime class.
 */
package co.pritavio.androidcore.model.parser;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.model.component.Carousel;
import co.pritavio.androidcore.model.component.ChildrenCollection;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.model.component.Hero;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.LinkCollection;
import co.pritavio.androidcore.model.component.Markdown;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.model.component.Video;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The app's single Gson. A Component is read into the subclass its "key" names (any case);
 * unknown keys read as null and are dropped from component lists. Components are written with
 * their runtime class's fields, key included, so they read back.
 */
public class GsonHelper {

    private static final String TAG = GsonHelper.class.getName();
    /**
     * Keys are stored lower-case; incoming keys are lower-cased with Locale.ROOT first, so
     * "PageLink" finds PageLink. Several keys may share one class, as the link kinds do.
     */
    private static final Map<String, Class<? extends Component>> TYPES = new HashMap<>();

    static {
        TYPES.put("image", Image.class);
        TYPES.put("link", Link.class);
        TYPES.put("email", Link.class);
        TYPES.put("file", Link.class);
        TYPES.put("phone", Link.class);
        TYPES.put("pagelink", PageLink.class);
        TYPES.put("markdown", Markdown.class);
        TYPES.put("carousel", Carousel.class);
        TYPES.put("hero", Hero.class);
        TYPES.put("childrencollection", ChildrenCollection.class);
        TYPES.put("componentcollection", ComponentCollection.class);
        TYPES.put("linkcollection", LinkCollection.class);
        TYPES.put("video", Video.class);
    }

    private static GsonHelper mInstance;
    /**
     * The factory puts every value declared as Component or as a Collection of Component, at any
     * depth, through the custom adapters.
     */
    private final Gson mGson = new GsonBuilder().registerTypeAdapterFactory(new ComponentAdapterFactory()).create();

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized GsonHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GsonHelper();
        }
        return mInstance;
    }

    public <T> T getObjectFromJson(String json, Class<T> classOfT) {
        return getObjectFromJson(json, (Type) classOfT);
    }

    /**
     * Null for null, blank or unparsable json.
     */
    public <T> T getObjectFromJson(String json, Type type) {
        // Whitespace-only input such as "  " returns null without calling Gson.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return mGson.fromJson(json, type);
        } catch (JsonParseException e) {
            Log.e(TAG, "unable to parse json: " + e.getMessage());
            return null;
        }
    }

    public String getJsonFromObject(Object object, Type type) {
        return mGson.toJson(object, type);
    }

    private static class ComponentAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // Exact match only. A subclass such as Image gets Gson's normal reflective adapter,
            // which is what lets ComponentAdapter reparse a tree as a subclass without calling
            // itself again.
            if (type.getRawType() == Component.class) {
                return (TypeAdapter<T>) new ComponentAdapter(gson);
            }
            // Matches types like List<Component>. A raw Collection, or one of a subtype or
            // wildcard such as List<Image>, falls through to Gson's default handling.
            if (Collection.class.isAssignableFrom(type.getRawType())
                    && type.getType() instanceof ParameterizedType
                    && ((ParameterizedType) type.getType()).getActualTypeArguments()[0] == Component.class) {
                // getDelegateAdapter skips this factory, so the delegate is Gson's normal
                // collection adapter, and that adapter uses ComponentAdapter for each element.
                final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter out, T value) throws IOException {
                        delegate.write(out, value);
                    }

                    @Override
                    public T read(JsonReader in) throws IOException {
                        T components = delegate.read(in);
                        // The delegate gives null for a JSON null. Otherwise entries with unknown
                        // keys come back null and are removed, so [image, unknown, video] yields
                        // two items.
                        if (components != null) {
                            ((Collection<?>) components).removeIf(Objects::isNull);
                        }
                        return components;
                    }
                };
            }
            // Null tells Gson that this factory does not handle the type.
            return null;
        }
    }

    private static class ComponentAdapter extends TypeAdapter<Component> {
        private final Gson mGson;

        ComponentAdapter(Gson gson) {
            mGson = gson;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void write(JsonWriter out, Component value) throws IOException {
            // Null writes a JSON null. Otherwise the adapter for the runtime class writes that
            // subclass's fields, key included, so reading the output back selects the same class.
            if (value == null) {
                out.nullValue();
            } else {
                ((TypeAdapter<Component>) mGson.getAdapter(value.getClass())).write(out, value);
            }
        }

        @Override
        public Component read(JsonReader in) throws IOException {
            // Reads the whole value as a tree first, because "key" can appear anywhere in the
            // object and the tree is then parsed again as the chosen class.
            JsonElement json = mGson.getAdapter(JsonElement.class).read(in);
            if (!json.isJsonObject()) {
                return null;
            }
            JsonElement key = json.getAsJsonObject().get("key");
            // A missing key, or one that is an object, array or JSON null, gives no type. A
            // numeric key is looked up by its string form.
            Class<? extends Component> type = key == null || !key.isJsonPrimitive()
                    ? null : TYPES.get(key.getAsString().toLowerCase(Locale.ROOT));
            // An unknown type gives null, which a Component collection then drops; a single
            // Component field just stays null.
            return type == null ? null : mGson.fromJson(json, type);
        }
    }
}
