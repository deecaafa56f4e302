/*
 * Turns server JSON into model objects by reflection. The two instance parsers read whole answers
 * from text and reject those missing what callers rely on, while the static helpers read an Ad, a
 * MediaConfig or a beacon map from an already parsed JSONObject. Every path goes through read,
 * which dispatches on the declared Java type and recurses into readObject for classes. readObject
 * gathers every AdResource met inside an Ad and hands the list to that Ad once its fields are set.
 */
package com.elvovia.ad.internal;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.Beacon;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.exception.AdErrorException;
import com.elvovia.ad.internal.media_config.MediaConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the server's JSON (internal/PROTOCOL.md) into the model classes. Each public field that
 * is neither static nor transient is read from the key of the same name: numbers, booleans and
 * strings as they are, enums by constant name, lists from arrays, maps and classes from objects,
 * and an Object field as the raw JSON value. A missing or null key keeps the field's default.
 */
public class ResponseParser {

    /**
     * An action is always required. SHOW_NEW_AD also needs the ad itself, and SHOW_CACHED_AD needs
     * the adId of a stored ad; any other action passes with only action set.
     */
    public AdCheckResult parseAdCheckResponse(String text) throws JSONException, AdErrorException {
        AdCheckResult result = parse(AdCheckResult.class, text);
        // && binds tighter than ||, so each line is a separate failing case.
        if (result.action == null
                || result.action == AdCheckResult.Action.SHOW_NEW_AD && result.ad == null
                || result.action == AdCheckResult.Action.SHOW_CACHED_AD && result.adId == null) {
            throw new AdErrorException(AdErrorCode.NETWORK_RESPONSE_ERROR,
                    "ad check answer without its action, ad or adId", null);
        }
        return result;
    }

    /**
     * mediaConfig is the only required part of a sync answer; commands, ads and beacons may stay
     * null.
     */
    public SyncInfo parseSyncResponse(String text) throws JSONException, AdErrorException {
        SyncInfo syncInfo = parse(SyncInfo.class, text);
        if (syncInfo.mediaConfig == null) {
            throw new AdErrorException(AdErrorCode.NETWORK_RESPONSE_ERROR,
                    "sync answer without mediaConfig", null);
        }
        return syncInfo;
    }

    public static Ad parseAd(JSONObject json) throws JSONException {
        return (Ad) read(Ad.class, json, null);
    }

    public static MediaConfig parseMediaConfig(JSONObject json) throws JSONException {
        return (MediaConfig) read(MediaConfig.class, json, null);
    }

    /**
     * Borrows the declared generic type of SyncInfo.beacons, so this map is read exactly as inside
     * a full sync answer. Renaming that field ends in the IllegalStateException below.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Beacon>> parseBeacons(JSONObject json) throws JSONException {
        try {
            return (Map<String, List<Beacon>>) read(
                    SyncInfo.class.getField("beacons").getGenericType(), json, null);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns an unknown enum constant into a response error. Malformed text still throws
     * JSONException from the JSONObject constructor.
     */
    private static <T> T parse(Class<T> type, String text) throws JSONException, AdErrorException {
        try {
            return type.cast(read(type, new JSONObject(text), null));
        } catch (IllegalArgumentException e) {
            // Enum.valueOf: a constant this library does not know.
            throw new AdErrorException(AdErrorCode.NETWORK_RESPONSE_ERROR, e.getMessage(), e);
        }
    }

    /** resources collects the AdResources of the ad being read (null outside an ad). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    private static Object read(Type type, Object json, @Nullable List<AdResource> resources)
            throws JSONException {
        // JSON null becomes Java null at any depth, so a null list element or map value stays null
        // instead of failing a cast.
        if (json == JSONObject.NULL) {
            return null;
        }
        // A Map keeps string keys and reads values with the second type argument; every other
        // generic type is read as a list from a JSON array with the first argument.
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Type[] args = p.getActualTypeArguments();
            if (p.getRawType() == Map.class) {
                JSONObject object = cast(JSONObject.class, json);
                Map<String, Object> map = new HashMap<>();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, read(args[1], object.get(key), resources));
                }
                return map;
            }
            JSONArray array = cast(JSONArray.class, json);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(read(args[0], array.get(i), resources));
            }
            return list;
        }
        // Past this point the type must be a plain class; a wildcard or type variable in a field
        // type fails this cast.
        Class<?> c = (Class<?>) type;
        // Whatever Number the JSON holds is narrowed, so 2.9 read into an int field gives 2.
        if (c == int.class || c == Integer.class) {
            return cast(Number.class, json).intValue();
        }
        if (c == long.class || c == Long.class) {
            return cast(Number.class, json).longValue();
        }
        if (c == double.class || c == Double.class) {
            return cast(Number.class, json).doubleValue();
        }
        if (c == boolean.class || c == Boolean.class) {
            return cast(Boolean.class, json);
        }
        if (c == String.class) {
            return cast(String.class, json);
        }
        // An Object field keeps the raw value, such as a String or a JSONObject, for its user to
        // interpret.
        if (c == Object.class) {
            return json;
        }
        // Constants match by exact name; an unknown or differently cased name throws
        // IllegalArgumentException.
        if (c.isEnum()) {
            return Enum.valueOf((Class) c, cast(String.class, json));
        }
        // Every remaining class needs a JSON object, so a scalar in its place fails with
        // JSONException.
        return readObject(c, cast(JSONObject.class, json), resources);
    }

    private static Object readObject(Class<?> type, JSONObject json,
                                     @Nullable List<AdResource> resources) throws JSONException {
        // Each Ad starts its own list, so resources of one ad never mix with another's in a list
        // of ads. Outside any Ad the list is null and nothing is collected.
        if (type == Ad.class) {
            resources = new ArrayList<>();
        }
        Object object;
        try {
            // A no-argument constructor is required, private or not; a class without one ends in
            // IllegalStateException.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
            // getFields returns only public fields, inherited ones included, so non-public fields
            // are never filled.
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                // Skipping transient fields keeps auxResources and json out of the mapping. A
                // missing or null key leaves whatever the constructor set.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !json.isNull(field.getName())) {
                    field.set(object, read(field.getGenericType(), json.get(field.getName()), resources));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Records every AdResource inside the current ad at any depth, movieResource and
        // imageResource included.
        if (object instanceof AdResource && resources != null) {
            resources.add((AdResource) object);
        }
        if (object instanceof Ad) {
            Ad ad = (Ad) object;
            // Removes the very object read into movieResource, so auxResources lists every other
            // file; without a movie nothing is removed.
            resources.remove(ad.movieResource);
            ad.auxResources = resources;
            // Re-serialised from the parsed object, so key order and spacing may differ from the
            // received text.
            ad.json = json.toString();
        }
        if (object instanceof MediaConfig) {
            ((MediaConfig) object).json = json.toString();
        }
        return object;
    }

    /**
     * A wrong shape anywhere in the tree surfaces as a JSONException naming the expected type and
     * the value found.
     */
    private static <T> T cast(Class<T> type, Object json) throws JSONException {
        if (!type.isInstance(json)) {
            throw new JSONException("expected " + type.getSimpleName() + ", got " + json);
        }
        return type.cast(json);
    }
}
