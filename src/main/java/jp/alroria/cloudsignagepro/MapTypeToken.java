/*
 * Gson type token that captures Map<String, Object> for generic deserialization.
 */
package jp.alroria.cloudsignagepro;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class MapTypeToken extends TypeToken<Map<String, Object>> {
    public MapTypeToken() {
    }
}
