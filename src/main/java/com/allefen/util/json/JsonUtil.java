package com.allefen.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonUtil {

    // NaN and Infinity are written too: a zero ideal threshold gives them in the error rate.
    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * One shared Gson, which is safe to use across threads.
     */
    public static Gson getGson() {
        return gson;
    }
}
