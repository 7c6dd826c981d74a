/*
 * Applies a choice made in a dialog to the host activity. The variant decides how the untyped
 * items, data and extra fields are cast: variants 0 and 1 read the index from a NumberPicker held
 * in data, and the default branch indexes String arrays by which. Variant 0 may sign out, and
 * variant 1 changes the display scale. The default branch either sets a fixed logo or opens a
 * folder picker.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;

/**
 * DialogItemClickListener — ダイアログで選択された項目を処理するコールバック。
 *
 * パラメータ:
 *   variant — 0=サインアウト選択, 1=表示スケール選択, それ以外=TvMainActivity のロゴ選択
 */
public final class DialogItemClickListener implements DialogInterface.OnClickListener {

    public final int variant;
    public final AppCompatActivity host;
    /**
     * If the stored type does not match the variant, the casts in onClick throw
     * ClassCastException.
     */
    public final Object items;
    public final Object data;
    public final Object extra;

    public DialogItemClickListener(AppCompatActivity host, Object items, Object data, Object extra, int variant) {
        this.variant = variant;
        this.host    = host;
        this.items   = items;
        this.data    = data;
        this.extra   = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // In variants 0 and 1 the selected index comes from the NumberPicker, and `which` is
        // ignored. The default variant uses `which` directly.
        switch (variant) {
            case 0: {
                MainActivity activity = (MainActivity) host;
                int idx = ((NumberPicker) data).getValue();
                // Only the item equal to "s" leads to sign-out, and extra must be the View that is
                // passed on to onClickSignOut.
                if (((ArrayList<?>) items).get(idx).equals("s")) activity.onClickSignOut((View) extra);
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) host;
                activity.contentsManager.setDefaultScale(((ArrayList<String>) items).get(((NumberPicker) data).getValue()));
                // The scale is stored before the schedule is rebuilt and applied, so the new
                // schedule uses the new scale.
                activity.contentsManager.buildSchedule();
                activity.contentsManager.applySchedule();
                TextView tv = activity.findViewById(R.id.textScale);
                // extra holds display labels in the same order as items, so the same picker index
                // picks the matching label.
                tv.setText(((String[]) extra)[((NumberPicker) data).getValue()]);
                break;
            }
            default: {
                TvMainActivity tvActivity = (TvMainActivity) host;
                // Example: which = 1 stores items[1] and shows data[1]. Any which of 2 or higher
                // opens the folder picker instead.
                if (which < 2) {
                    tvActivity.contentsManager.setInsertedLogo(((String[]) items)[which]);
                    ((TextView) tvActivity.findViewById(R.id.textLogo)).setText(((String[]) data)[which]);
                    ((ImageView) tvActivity.findViewById(R.id.logoPreviewImage)).setImageBitmap(null);
                    tvActivity.logoBitmap = null;
                    tvActivity.findViewById(R.id.logoPreviewImage).setVisibility(View.GONE);
                    dialog.dismiss();
                } else {
                    tvActivity.logoSelectMode = true;
                    tvActivity.onClickOpenFolderPicker((View) extra);
                    dialog.dismiss();
                }
                break;
            }
        }
    }
}
