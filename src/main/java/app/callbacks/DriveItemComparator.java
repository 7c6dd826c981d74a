package app.callbacks;

import java.util.Comparator;

/**
 * Order of the Drive folder picker: folders and folder shortcuts first, then the other items,
 * each group by title ignoring case.
 */
public final class DriveItemComparator implements Comparator<DriveItem> {
    public final int kind;

    public DriveItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(DriveItem a, DriveItem b) {
        boolean folderA = isFolder(a);
        boolean folderB = isFolder(b);
        if (folderA != folderB) {
            return folderA ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title);
    }

    // The picker lists shortcuts only when they point at a folder, so both MIME types are folders.
    private static boolean isFolder(DriveItem item) {
        return "application/vnd.google-apps.folder".equals(item.mimeType)
                || "application/vnd.google-apps.shortcut".equals(item.mimeType);
    }
}
