/*
 * Receives the result of the WebView.saveWebArchive call started by CachedContent.saveArchive. A
 * non-null path becomes the owner's savedPath, while null, meaning the save failed, sets the
 * owner's expiry to now so that renewExpiry treats the archive as due.
 */
package app.callbacks;

import android.util.Log;
import android.webkit.ValueCallback;

import java.util.Calendar;

public final class SaveWebCallback implements ValueCallback {

    public final CachedContent owner;

    public SaveWebCallback(CachedContent cachedContent) {
        this.owner = cachedContent;
    }

    @Override
    public final void onReceiveValue(Object o) {
        String str = (String) o;
        CachedContent cachedContent = this.owner;
        if (str != null) {
            cachedContent.savedPath = str;
            Log.i("saved web view", str);
            return;
        }
        cachedContent.expiry = Calendar.getInstance();
        Log.i("not saved web view", "null");
    }
}
