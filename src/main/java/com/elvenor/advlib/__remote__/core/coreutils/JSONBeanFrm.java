/*
 * Maps objects to org.json values and back by reflection over public instance fields. marshal
 * walks the fields from beanFields, names each with keyOf and converts its value with toJSON,
 * which recurses into nested beans, maps, collections and arrays. unMarshal does the reverse
 * through fromJSON, which picks a conversion from the field's declared generic type. Nested
 * objects that don't extend this class are filled from the same field list, but by plain field
 * names rather than JBeanAttr keys. Neither marshal nor unMarshal throws: a field that fails is
 * printed and skipped.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bean that turns into JSON and back through its public fields. A field's key is the name given
 * by JBeanAttr, else the field's own name.
 */
public class JSONBeanFrm {

    /**
     * Kept at runtime so that keyOf can read it through reflection; without RUNTIME retention
     * every field would fall back to its Java name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JBeanAttr {
        String fieldname();
    }

    /**
     * Shared immutable defaults for bean fields; unMarshal replaces such a field with a new map or
     * list instead of adding to it, so this class never writes into them.
     */
    public static final Map EMPTYMAP = Collections.EMPTY_MAP;
    public static final List EMPTYLIST = Collections.EMPTY_LIST;

    public JSONObject marshal() {
        JSONObject json = new JSONObject();
        for (Field field : beanFields(getClass())) {
            try {
                Object value = toJSON(field.get(this));
                // toJSON returns null only for a null field value, so null fields are left out of
                // the JSON rather than stored as JSONObject.NULL.
                if (value != null) {
                    json.put(keyOf(field), value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Sets each field whose key the JSON holds; absent keys leave their fields as they were, and a
     * field that can't be converted is skipped.
     */
    public void unMarshal(JSONObject json) {
        for (Field field : beanFields(getClass())) {
            String key = keyOf(field);
            // Skipping absent keys keeps the field initialisers, such as empty-string defaults, so
            // a partial JSON overwrites only the keys it names.
            if (!json.has(key)) {
                continue;
            }
            try {
                field.set(this, fromJSON(json.get(key), field.getGenericType()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static List<Field> beanFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // getFields returns only public fields, inherited ones included; static and transient
        // fields are dropped, which keeps transient runtime state out of the JSON.
        for (Field field : type.getFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
                // Turns off reflective access checks for the later get and set calls on this
                // field.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String keyOf(Field field) {
        JBeanAttr attr = field.getAnnotation(JBeanAttr.class);
        return attr != null ? attr.fieldname() : field.getName();
    }

    /**
     * Recursion stops at any value that is not a bean, map, collection or array, such as a String
     * or Integer, which is returned unchanged for org.json to store. Map keys become strings
     * through String.valueOf, so a key 15 becomes "15".
     */
    public static Object toJSON(Object value) {
        if (value instanceof JSONBeanFrm) {
            return ((JSONBeanFrm) value).marshal();
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // putOpt skips a null value, so map entries whose values convert to null are
                    // dropped.
                    json.putOpt(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return json;
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSON(item));
            }
            return array;
        } else if (value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJSON(Array.get(value, i)));
            }
            return array;
        }
        return value;
    }

    /**
     * Converts a value of org.json into the given (generic) type: beans and plain objects by their
     * public fields, maps and lists item by item, numbers and booleans also from strings.
     */
    public static Object fromJSON(Object value, Type type) throws Exception {
        // Both Java null and JSONObject.NULL give null, so for a primitive field the later
        // field.set throws and unMarshal prints the error and skips that field.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // For a raw type such as Map.class, args stays empty, so map values and list items below
        // fall back to Object.
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        // Only Class and ParameterizedType are handled; any other Type, such as a type variable,
        // fails this cast.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (raw == String.class) {
            return String.valueOf(value);
        } else if (raw == int.class || raw == Integer.class) {
            // Strings are parsed, so "42" gives 42; a number with a fraction is truncated by
            // intValue, so 3.9 gives 3.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        } else if (raw == long.class || raw == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        } else if (raw == double.class || raw == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        } else if (raw == float.class || raw == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        } else if (raw == boolean.class || raw == Boolean.class) {
            // Any string other than "true" (case ignored) gives false, so "1" becomes false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        } else if (Map.class.isAssignableFrom(raw) && value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // For Map<String, List<String>>, args[1] is List<String>, so {"0":["u"]} gives a
                // map from "0" to a list holding "u".
                map.put(key, fromJSON(json.get(key), args.length == 2 ? args[1] : Object.class));
            }
            return map;
        } else if (List.class.isAssignableFrom(raw) && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.get(i), args.length == 1 ? args[0] : Object.class));
            }
            return list;
        } else if (raw == Object.class) {
            // When the declared type is Object, JSON objects and arrays become a LinkedHashMap and
            // an ArrayList, keeping their key and item order; scalars come back as org.json stored
            // them.
            return value instanceof JSONObject || value instanceof JSONArray
                    ? fromJSON(value, value instanceof JSONObject ? Map.class : List.class) : value;
        } else if (value instanceof JSONObject) {
            // The target class needs a no-argument constructor, which may be private; without one
            // getDeclaredConstructor throws and the exception goes to the caller.
            Constructor<?> ctor = raw.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            if (bean instanceof JSONBeanFrm) {
                ((JSONBeanFrm) bean).unMarshal((JSONObject) value);
            } else {
                JSONObject json = (JSONObject) value;
                for (Field field : beanFields(raw)) {
                    // Plain classes are matched by field name only, and any JBeanAttr on their
                    // fields is ignored.
                    if (json.has(field.getName())) {
                        field.set(bean, fromJSON(json.get(field.getName()), field.getGenericType()));
                    }
                }
            }
            return bean;
        }
        // Any other value must already be of the target type, such as a JSONArray for a JSONArray
        // field; otherwise the cast throws, as it does for a JSONArray going into a Set field.
        return raw.cast(value);
    }
}
