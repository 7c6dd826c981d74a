/*
 * Describes one content item and derives its playback settings from tokens in its file name. The
 * constructor parses those tokens into clamped fields and leaves -1 or an empty string where a
 * token is absent. For a downloaded video it then replaces displaySec with the file's own
 * duration. rotationOr and scaleModeOr fall back to a caller's default for unset values. For web
 * pages, saveArchive writes an archive whose path SaveWebCallback stores in savedPath, and
 * renewExpiry uses savedPath and expiry to decide when that archive must be refreshed.
 */
package app.callbacks;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public final class CachedContent {

    public final String driveFileId;
    public final String label;
    public final String fileName;
    public final String mimeType;
    public boolean downloaded;
    public boolean isVideo;
    public int displaySec;
    public int fadeInSeconds;
    public int fadeOutSeconds;
    public int rotation;
    public String scaleMode;
    public int reloadMinutes;
    public int pageWidth;
    public int pageHeight;
    public String savedPath;
    public Calendar expiry;

    public CachedContent(Context context, String driveFileId, String label, String filename, String mime, boolean downloaded) {
        this.driveFileId = driveFileId;
        this.label = label;
        this.fileName = filename;
        this.mimeType = mime;
        this.downloaded = downloaded;
        // A value of -1, or an empty scaleMode, marks a setting that no token supplied. rotationOr
        // and scaleModeOr test for the allowed values, and renewExpiry and saveArchive treat a
        // reloadMinutes of 0 or less as unset.
        this.displaySec = -1;
        this.fadeInSeconds = -1;
        this.fadeOutSeconds = -1;
        this.rotation = -1;
        this.scaleMode = "";
        this.reloadMinutes = -1;
        this.pageWidth = -1;
        this.pageHeight = -1;
        // parameters are encoded as "_"-separated tokens before the file extension
        String[] splitFileName = filename.split("\\.");
        // The tokens come from the second-to-last dot segment, so the name must contain at least
        // one dot. Example: "lobby_d15_i2_r90.jpg" yields the tokens lobby, d15, i2 and r90,
        // giving displaySec 15, fadeInSeconds 2 and rotation 90; lobby matches no pattern and is
        // skipped. Each matches call tests the whole token, and a repeated token overwrites the
        // earlier value.
        String[] paramList = splitFileName[splitFileName.length - 2].split("_");
        for (String param: paramList) {
            if (param.matches("d[0-9]+")) {
                // d0 becomes 1 and d100000 becomes 86400, which keeps the display time between one
                // second and one day.
                this.displaySec = Math.max(1, Integer.parseInt(param.replace("d", "")));
                this.displaySec = Math.min(this.displaySec, 86400);
            } else if (param.matches("i[0-9]+")) {
                this.fadeInSeconds = Integer.parseInt(param.replace("i", ""));
                // fadeInSeconds and fadeOutSeconds are capped at 10 but have no lower bound, apart from a
                // digits-only match.
                this.fadeInSeconds = Math.min(this.fadeInSeconds, 10);
            } else if (param.matches("o[0-9]+")) {
                this.fadeOutSeconds = Integer.parseInt(param.replace("o", ""));
                this.fadeOutSeconds = Math.min(this.fadeOutSeconds, 10);
            } else if (param.matches("r(0|90|180|270)")) {
                this.rotation = Integer.parseInt(param.replace("r", ""));
            } else if (param.matches("s[fc]")) {
                this.scaleMode = param.replace("s", "");
            } else if (param.matches("wr[0-9]+")) {
                // Reload minutes are clamped to 1..1440, and page width and height to 1..9999.
                this.reloadMinutes = Math.max(1, Integer.parseInt(param.replace("wr", "")));
                this.reloadMinutes = Math.min(this.reloadMinutes, 1440);
            } else if (param.matches("ww[0-9]+")) {
                this.pageWidth = Math.max(1, Integer.parseInt(param.replace("ww", "")));
                this.pageWidth = Math.min(this.pageWidth, 9999);
            } else if (param.matches("wh[0-9]+")) {
                this.pageHeight = Math.max(1, Integer.parseInt(param.replace("wh", "")));
                this.pageHeight = Math.min(this.pageHeight, 9999);
            }
        }
        // This runs after the token loop, so for a downloaded video the measured duration
        // overrides any d token.
        if (mime.startsWith("video/")) {
            this.isVideo = true;
            if (downloaded) {
                readVideoDuration(context);
            }
        } else {
            this.isVideo = false;
        }
    }

    public final boolean renewExpiry(int defaultMinutes) {
        Calendar calendar = Calendar.getInstance();
        boolean expired = false;
        Calendar previousExpiry = this.expiry;
        // With no previous expiry or no saved archive path, the content counts as expired;
        // otherwise it expires only once the current time is past expiry.
        if (previousExpiry != null && this.savedPath != null) {
            expired = calendar.after(previousExpiry);
        } else {
            expired = true;
        }
        if (expired) {
            this.savedPath = null;
            // The wr value, when set, overrides defaultMinutes. Example: with wr5 the expiry is now plus
            // 300000 ms.
            long expiryMillis = (this.reloadMinutes > 0 ? reloadMinutes : defaultMinutes) * 60000L + calendar.getTimeInMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(expiryMillis);
            this.expiry = cal;
        }
        return expired;
    }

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

    public final void saveArchive(Context context, WebView webView, int defaultMinutes) {
        SaveWebCallback callback = new SaveWebCallback(this);
        int reloadMinutes = this.reloadMinutes;
        if (reloadMinutes <= 0) {
            reloadMinutes = defaultMinutes;
        }
        // The archive name starts with a millisecond timestamp two minutes per unit of reloadMinutes
        // ahead. Example: reloadMinutes 5 gives now plus 600000.
        String archivePath = context.getCacheDir().getAbsolutePath() + File.separator + (Calendar.getInstance().getTimeInMillis() + (reloadMinutes * 120000L)) + "." + this.fileName + ".mht";
        // With autoname false the path is used as given, and SaveWebCallback receives that path,
        // or null if saving failed.
        webView.saveWebArchive(archivePath, false, callback);
        Log.i("saving web view", archivePath);
    }

    public final void readVideoDuration(Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The stream is closed and the retriever released on every path.
        try (FileInputStream inputStream = context.openFileInput(this.fileName)) {
            retriever.setDataSource(inputStream.getFD());
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Example: 12300 ms gives ceil(12.3) = 13 seconds. A missing or non-numeric duration
            // leaves displaySec unchanged; a null from extractMetadata throws inside the try and
            // is swallowed.
            if (durationText.matches("[0-9]+")) {
                int durationMillis = Integer.parseInt(durationText);
                if (durationMillis > 0) {
                    this.displaySec = (int)Math.ceil((float)durationMillis / 1000.0F);
                }
            }
        } catch (Exception ignore) {
        }
        try {
            retriever.release();
        } catch (Exception ignore) {
        }
    }
}
