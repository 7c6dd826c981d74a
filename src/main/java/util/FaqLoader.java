package util;

import android.util.Log;

import app.callbacks.FaqItem;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alroria.cloudsignagepro.MapTypeToken;

/**
 * Loads the news/FAQ rows shown on the settings screen. It runs on a worker thread
 * (TaskResultRunnable).
 */
public final class FaqLoader {

    private FaqLoader() {
    }

    // The feed is a JSON object {"items":[{"title":..,"url":..,"subtitle":..}, ...]}. Any error
    // gives an empty list, so the screen still shows its troubleshooting row.
    public static ArrayList<FaqItem> loadItems() {
        ArrayList<FaqItem> result = new ArrayList<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://app.vendor.example/news").openConnection();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                Map<String, Object> feed = new Gson().fromJson(reader, new MapTypeToken().getType());
                for (Object entry : (List<?>) feed.get("items")) {
                    Map<?, ?> item = (Map<?, ?>) entry;
                    FaqItem faqItem = new FaqItem();
                    faqItem.title = (String) item.get("title");
                    faqItem.url = (String) item.get("url");
                    faqItem.subtitle = (String) item.get("subtitle");
                    result.add(faqItem);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("FaqLoader", "loadItems", e);
            return new ArrayList<>();
        }
        return result;
    }
}
