/*
 * Holds a server response envelope of a code, a message and typed data, and parses it from JSON
 * with Gson. Each parse builds a new Gson whose Date deserializer tries a fixed list of formats in
 * order.
 */
package com.gartevan.stc8usartisp.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ApiResult<T> {
    public int code;
    public String message;
    public T data;

    /**
     * The formats are created on every call, so the SimpleDateFormat instances are never shared
     * between parses.
     */
    private static Gson getGsonInstance() {
        List<DateFormat> dateFormats = new ArrayList<>();
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        dateFormats.add(new SimpleDateFormat("MM/dd/yyyy", Locale.US));

        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        // Order matters: a date-only value fails the two date-time patterns and is
                        // taken by the third, and the slash pattern comes last.
                        for (DateFormat format : dateFormats) {
                            try {
                                return format.parse(json.getAsString());
                            } catch (Exception ignored) {
                            }
                        }
                        // Only reached after all four formats fail, so an unparseable date fails
                        // the whole parse.
                        throw new JsonParseException("无法解析日期: " + json.getAsString());
                    }
                })
                .create();
    }

    public static <T> ApiResult<T> fromJson(String json, Class<T> clazz) {
        // Builds the type ApiResult<clazz> so Gson fills data as clazz; generic data such as lists
        // needs the Type overload.
        Type type = TypeToken.getParameterized(ApiResult.class, clazz).getType();
        return getGsonInstance().fromJson(json, type);
    }

    public static <T> ApiResult<T> fromJson(String json, Type type) {
        return getGsonInstance().fromJson(json, type);
    }
}
