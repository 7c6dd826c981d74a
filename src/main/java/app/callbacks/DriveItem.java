package app.callbacks;

import android.net.Uri;

// Google Drive の項目情報。
public final class DriveItem {
    public final String id;
    public final String title;
    public final String mimeType;
    public final boolean hasImage;
    public Uri imageUri;
    public final boolean useDefaultIcon;

    /**
     * The image URI is set only when hasImage is true. Otherwise it stays null, even if a
     * thumbnail link was passed.
     */
    public DriveItem(String id, String title, String mimeType, boolean hasImage, Uri thumbnailLink, boolean useDefaultIcon) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.hasImage = hasImage;
        if (hasImage) {
            this.imageUri = thumbnailLink;
        }
        this.useDefaultIcon = useDefaultIcon;
    }
}
