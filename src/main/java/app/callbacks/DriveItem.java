package app.callbacks;

import android.net.Uri;

// Google Drive の項目情報。
public final class DriveItem {
    public final String id;
    public final String title;
    public final String mimeType;
    public final boolean hasThumbnail;
    public Uri thumbnailUri;
    public final boolean shared;

    /**
     * The thumbnail URI is set only when hasThumbnail is true. Otherwise it stays null, even if a
     * thumbnail link was passed.
     */
    public DriveItem(String id, String title, String mimeType, boolean hasThumbnail, Uri thumbnailLink, boolean shared) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.hasThumbnail = hasThumbnail;
        if (hasThumbnail) {
            this.thumbnailUri = thumbnailLink;
        }
        this.shared = shared;
    }
}
