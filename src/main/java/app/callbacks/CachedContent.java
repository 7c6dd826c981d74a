package app.callbacks;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

/**
 * A playlist item whose display options are encoded in its file name.
 */
public final class CachedContent {

    public final String baseName;
    public final String label;
    public final String fileName;
    public final String mimeType;
    public boolean preload;
    public boolean isVideo;
    public int displaySec;
    public int interval;
    public int offset;
    public int rotation;
    public String scaleMode;
    public int widthLimit;
    public int screenWidth;
    public int screenHeight;
    public String savedPath;
    public Calendar expiry;

    public CachedContent(Context context, String bName, String label, String filename, String mime, boolean preloadable) {
        this.baseName = bName;
        this.label = label;
        this.fileName = filename;
        this.mimeType = mime;
        this.preload = preloadable;
        this.displaySec = -1;
        this.interval = -1;
        this.offset = -1;
        this.rotation = -1;
        this.scaleMode = "";
        this.widthLimit = -1;
        this.screenWidth = -1;
        this.screenHeight = -1;
        // parameters are encoded as "_"-separated tokens before the file extension
        String[] splitFileName = filename.split("\\.");
        // The file name must contain at least one dot, or this index is out of range. Example:
        // "a_d15_r90.png" gives tokens a, d15 and r90.
        String[] paramList = splitFileName[splitFileName.length - 2].split("_");
        for (String param: paramList) {
            if (param.matches("d[0-9]+")) {
                // The display time is clamped to between 1 and 86400 seconds. An out-of-int run of
                // digits makes parseInt throw.
                this.displaySec = Math.max(1, Integer.parseInt(param.replace("d", "")));
                this.displaySec = Math.min(this.displaySec, 86400);
            } else if (param.matches("i[0-9]+")) {
                this.interval = Integer.parseInt(param.replace("i", ""));
                // Interval and offset are capped at 10 but have no lower bound, apart from a
                // digits-only match.
                this.interval = Math.min(this.interval, 10);
            } else if (param.matches("o[0-9]+")) {
                this.offset = Integer.parseInt(param.replace("o", ""));
                this.offset = Math.min(this.offset, 10);
            } else if (param.matches("r(0|90|180|270)")) {
                this.rotation = Integer.parseInt(param.replace("r", ""));
            } else if (param.matches("s[fc]")) {
                this.scaleMode = param.replace("s", "");
            } else if (param.matches("wr[0-9]+")) {
                this.widthLimit = Math.max(1, Integer.parseInt(param.replace("wr", "")));
                this.widthLimit = Math.min(this.widthLimit, 1440);
            } else if (param.matches("ww[0-9]+")) {
                this.screenWidth = Math.max(1, Integer.parseInt(param.replace("ww", "")));
                this.screenWidth = Math.min(this.screenWidth, 9999);
            } else if (param.matches("wh[0-9]+")) {
                this.screenHeight = Math.max(1, Integer.parseInt(param.replace("wh", "")));
                this.screenHeight = Math.min(this.screenHeight, 9999);
            }
        }
        if (mime.startsWith("video/")) {
            this.isVideo = true;
            if (preloadable) {
                readVideoDuration(context);
            }
        } else {
            this.isVideo = false;
        }
    }

    /**
     * Returns true, and starts a new window, when nothing is saved yet or the previous window has
     * passed. The saved path is cleared then.
     */
    public final boolean renewExpiry(int limit) {
        Calendar calendar = Calendar.getInstance();
        boolean rc = false;
        Calendar calendar2 = this.expiry;
        if (calendar2 != null && this.savedPath != null) {
            rc = calendar.after(calendar2);
        } else {
            rc = true;
        }
        if (rc) {
            this.savedPath = null;
            // The wr value, when set, overrides limit. Example: with wr5 the expiry is now plus
            // 300000 ms.
            long mills = (this.widthLimit > 0 ? widthLimit : limit) * 60000L + calendar.getTimeInMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mills);
            this.expiry = cal;
        }
        return rc;
    }

    /**
     * Returns the file's rotation only when it was one of the four allowed angles. Otherwise it
     * returns the caller's default.
     */
    public final int rotationOr(int r) {
        switch (this.rotation) {
            case 0, 90, 180, 270 -> {
                return this.rotation;
            }
        }
        return r;
    }

    public final String scaleModeOr(String s) {
        if (this.scaleMode.equals("f") || this.scaleMode.equals("c")) {
            return this.scaleMode;
        }
        return s;
    }

    public final void saveArchive(Context context, WebView webView, int i) {
        SaveWebCallback callback = new SaveWebCallback(this);
        int avail = this.widthLimit;
        if (avail <= 0) {
            avail = i;
        }
        // The archive name starts with a millisecond timestamp two minutes per unit of avail
        // ahead. Example: avail 5 gives now plus 600000.
        String jsonpath = context.getCacheDir().getAbsolutePath() + File.separator + (Calendar.getInstance().getTimeInMillis() + (avail * 120000L)) + "." + this.fileName + ".mht";
        webView.saveWebArchive(jsonpath, false, callback);
        Log.i("saving web view", jsonpath);
    }

    public final void readVideoDuration(Context context) {
        MediaMetadataRetriever mDMR = new MediaMetadataRetriever();
        // The stream is closed and the retriever released on every path.
        try (FileInputStream inputStream = context.openFileInput(this.fileName)) {
            mDMR.setDataSource(inputStream.getFD());
            // Key 9 is METADATA_KEY_DURATION, in milliseconds. A null result throws here, and the
            // catch keeps the d token or -1.
            String mDur = mDMR.extractMetadata(9);
            if (mDur.matches("[0-9]+")) {
                int mMiliSec = Integer.parseInt(mDur);
                if (mMiliSec > 0) {
                    // Rounds up, so 1500 ms gives 2 seconds.
                    this.displaySec = (int)Math.ceil((float)mMiliSec / 1000.0F);
                }
            }
        } catch (Exception ignore) {
        }
        try {
            mDMR.release();
        } catch (Exception ignore) {
        }
    }
}
