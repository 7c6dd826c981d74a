package jp.alroria.cloudsignagepro;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Subclassing captures Map<String, Object>, so Gson can read the full generic type at runtime.
 */
class MapTypeToken extends TypeToken<Map<String, Object>> {
    public MapTypeToken() {}
}
