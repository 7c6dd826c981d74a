/*
 * Handles the confirm button of a logo choice dialog on MainActivity and reads the selection from
 * a NumberPicker. Values 0 and 1 store a fixed logo from values with its label from labels, and
 * clear any custom logo preview. Higher values hand over to the folder picker. The dialog is
 * dismissed on both paths.
 */
package app.callbacks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

import androidx.appcompat.app.AlertDialog;

import com.shawnlin.numberpicker.NumberPicker;

/**
 * FolderChoiceClickListener — ロゴ選択ダイアログの決定ボタン押下後の処理。
 */
public final class FolderChoiceClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final NumberPicker picker;
    /**
     * values and labels are indexed by the same picker value, so they must stay in the same order.
     * Only indexes 0 and 1 are read.
     */
    public final String[] values;
    public final String[] labels;
    public final AlertDialog dialog;
    public final View anchor;

    public FolderChoiceClickListener(NumberPicker picker, View anchor, AlertDialog dialog,
                               MainActivity activity, String[] values, String[] labels) {
        this.activity   = activity;
        this.picker     = picker;
        this.values     = values;
        this.labels     = labels;
        this.dialog     = dialog;
        this.anchor     = anchor;
    }

    @Override
    public final void onClick(View v) {
        if (picker.getValue() < 2) {
            activity.contentsManager.setInsertedLogo(values[picker.getValue()]);
            ((TextView) activity.findViewById(R.id.textLogo)).setText(labels[picker.getValue()]);
            ((ImageView) activity.findViewById(R.id.logoPreviewImage)).setImageBitmap(null);
            activity.customLogoBitmap = null;
            activity.findViewById(R.id.logoPreviewImage).setVisibility(View.GONE);
            dialog.dismiss();
        } else {
            // logoSelectMode を立ててからフォルダピッカーを開く
            activity.logoSelectMode = true;
            // anchor is passed through unchanged as the View argument of onClickOpenFolderPicker.
            activity.onClickOpenFolderPicker(anchor);
            dialog.dismiss();
        }
    }
}
