/*
 * Binds a list of `DriveItem` objects to rows of `dialog_drive_item`. Each row shows its position
 * number, its title, a background and clickability chosen from the MIME type, and an icon or
 * thumbnail loaded with Glide. Folders and shortcuts are always clickable. Other files are
 * clickable only when images are allowed and their MIME type starts with `image/`. The thumbnail
 * is loaded after the MIME-based icon, so it replaces that icon whenever an item has one.
 */
package app.callbacks;

import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.alroria.cloudsignagepro.R;

// Drive 項目一覧のアダプター。
public final class DriveItemAdapter extends ArrayAdapter {
    public final LayoutInflater inflater;
    /**
     * Every element must be a `DriveItem`, because `getItem` and `getView` cast each one.
     */
    public final ArrayList items;
    /**
     * When this is false, image files also get the disabled card and cannot be clicked.
     */
    public final boolean imagesAllowed;

    public DriveItemAdapter(AppCompatActivity activity, ArrayList items, boolean imagesAllowed) {
        super(activity, 0, items);
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        this.items = items;
        this.imagesAllowed = imagesAllowed;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return (DriveItem) items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the row position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is reused. Every branch below sets the background, the clickability and
        // the image again, so nothing from the previous item remains.
        if (view == null) {
            view = this.inflater.inflate(R.layout.dialog_drive_item, parent, false);
        }

        ((TextView) view.findViewById(R.id.positionView)).setText(String.valueOf(position));
        ((TextView) view.findViewById(R.id.contentTitleView)).setText(((DriveItem) this.items.get(position)).title);

        // Folder detection is an exact match on the Drive folder MIME type. Shared folders get the
        // default-folder icon and other folders get the plain folder icon.
        if (((DriveItem) this.items.get(position)).mimeType.equals("application/vnd.google-apps.folder")) {
            view.findViewById(R.id.listItemLayout).setBackgroundResource(R.drawable.bg_card_drive);
            if (((DriveItem) this.items.get(position)).shared) {
                Glide.with(parent).load(ResourcesCompat.getDrawable(parent.getResources(), R.drawable.driveitem_default_folder, (Resources.Theme) null)).into((ImageView) view.findViewById(R.id.driveItemImageView));
            } else {
                Glide.with(parent).load(ResourcesCompat.getDrawable(parent.getResources(), R.drawable.driveitem_folder, (Resources.Theme) null)).into((ImageView) view.findViewById(R.id.driveItemImageView));
            }
            view.findViewById(R.id.listItemLayout).setClickable(true);
        } else if (((DriveItem) this.items.get(position)).mimeType.equals("application/vnd.google-apps.shortcut")) {
            view.findViewById(R.id.listItemLayout).setBackgroundResource(R.drawable.bg_card_drive);
            Glide.with(parent).load(ResourcesCompat.getDrawable(parent.getResources(), R.drawable.driveitem_shortcut, (Resources.Theme) null)).into((ImageView) view.findViewById(R.id.driveItemImageView));
            view.findViewById(R.id.listItemLayout).setClickable(true);
        } else {
            // For example, `image/png` with images allowed gets the normal card and is clickable.
            // `video/mp4`, or any image when images are not allowed, gets the disabled card and
            // cannot be clicked.
            if (this.imagesAllowed && ((DriveItem) this.items.get(position)).mimeType.startsWith("image/")) {
                view.findViewById(R.id.listItemLayout).setBackgroundResource(R.drawable.bg_card_drive);
                view.findViewById(R.id.listItemLayout).setClickable(true);
            } else {
                view.findViewById(R.id.listItemLayout).setBackgroundResource(R.drawable.bg_card_disabled);
                view.findViewById(R.id.listItemLayout).setClickable(false);
            }
            // URL files get a fixed icon. Other non-folder files show no image, unless a thumbnail
            // is loaded below, so a recycled view keeps nothing of its last item.
            if (((DriveItem) this.items.get(position)).mimeType.equals("text/x-url")) {
                Glide.with(parent).load(ResourcesCompat.getDrawable(parent.getResources(), R.drawable.driveitem_url, (Resources.Theme) null)).into((ImageView) view.findViewById(R.id.driveItemImageView));
            } else {
                Glide.with(parent).clear((ImageView) view.findViewById(R.id.driveItemImageView));
            }
        }

        // The check is on `hasThumbnail` because `thumbnailUri` stays null when it is false. Since
        // this runs last, a folder or shortcut that has a thumbnail shows the thumbnail instead of
        // its icon.
        if (((DriveItem) this.items.get(position)).hasThumbnail) {
            // サムネイル URI を直接読み込んで表示する
            Uri thumbnailUri = ((DriveItem) this.items.get(position)).thumbnailUri;
            Glide.with(parent).load(thumbnailUri).into((ImageView) view.findViewById(R.id.driveItemImageView));
        }

        return view;
    }
}
