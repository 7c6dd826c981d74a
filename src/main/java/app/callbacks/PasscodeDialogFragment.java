/*
 * A full-screen PIN dialog that holds its input as five segments of five characters, each shown in
 * its own text view. `appendDigit` fills the segments in order and `deleteDigit` removes from the
 * last filled one. The OK button is enabled only while all 25 characters are present.
 * `onCreateDialog` must run before either method, because it sets the segments and the dialog they
 * update.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.alroria.cloudsignagepro.R;

public class PasscodeDialogFragment extends DialogFragment {
    /**
     * Kept so that `appendDigit` and `deleteDigit` can look up the pin views and buttons.
     */
    public Dialog dialog;
    public String segment1, segment2, segment3, segment4, segment5; // 5 文字ずつの入力区画

    public final void appendDigit(String digit) {
        // Once the fifth segment holds five characters, further digits are ignored, which caps the
        // passcode at 25. Each call must pass exactly one character, or a segment can overrun its
        // five.
        if (this.segment5.length() != 5) {
            if (this.segment4.length() == 5) {
                this.segment5 = this.segment5 + digit;
                ((TextView) dialog.findViewById(R.id.pinVieW5)).setText(this.segment5);
                // The 25th digit enables OK and moves D-pad focus from `button1` (down) and
                // `buttonDel` (right) to OK.
                if (this.segment5.length() == 5) {
                    // 全桁入力済みなので OK ボタンを有効にする
                    Button button = (Button) dialog.findViewById(R.id.buttonOK);
                    button.setEnabled(true);
                    // `getColor` with a theme argument exists only from API 23. Older devices use
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= 23) {
                        button.setTextColor(getResources().getColor(R.color.buttonEnabledText, getContext().getTheme()));
                    } else {
                        button.setTextColor(getResources().getColor(R.color.buttonEnabledText));
                    }
                    ((Button) dialog.findViewById(R.id.button1)).setNextFocusDownId(R.id.buttonOK);
                    ((Button) dialog.findViewById(R.id.buttonDel)).setNextFocusRightId(R.id.buttonOK);
                    return;
                }
                return;
            }
            // The digit goes to the first segment whose predecessor is full. Example: segments 1
            // and 2 are full and segment 3 is "12". Segment 4 is not full and segment 3 is not
            // full, but segment 2 is, so segment 3 becomes "123".
            if (this.segment3.length() == 5) {
                this.segment4 = this.segment4 + digit;
                ((TextView) dialog.findViewById(R.id.pinVieW4)).setText(this.segment4);
            } else if (this.segment2.length() == 5) {
                this.segment3 = this.segment3 + digit;
                ((TextView) dialog.findViewById(R.id.pinVieW3)).setText(this.segment3);
            } else if (this.segment1.length() == 5) {
                this.segment2 = this.segment2 + digit;
                ((TextView) dialog.findViewById(R.id.pinVieW2)).setText(this.segment2);
            } else {
                this.segment1 = this.segment1 + digit;
                ((TextView) dialog.findViewById(R.id.pinVieW1)).setText(this.segment1);
            }
        }
    }

    /**
     * Returns whatever has been typed so far, so the result is shorter than 25 characters until
     * every segment is full.
     */
    public final String getPasscode() {
        return this.segment1 + this.segment2 + this.segment3 + this.segment4 + this.segment5;
    }

    public final void deleteDigit() {
        if (this.segment1.length() == 0) {
            dismiss(); // 何も入力されていなければダイアログを閉じる
        } else if (this.segment1.length() != 0) {
            // The segment just before the first empty one loses its last character. Example:
            // segment 1 is "12345", segment 2 is "67" and the rest are empty. Segment 3 is the
            // first empty one, so segment 2 becomes "6".
            if (this.segment2.length() == 0) {
                this.segment1 = this.segment1.substring(0, this.segment1.length() - 1);
                ((TextView) dialog.findViewById(R.id.pinVieW1)).setText(this.segment1);
            } else if (this.segment3.length() == 0) {
                this.segment2 = this.segment2.substring(0, this.segment2.length() - 1);
                ((TextView) dialog.findViewById(R.id.pinVieW2)).setText(this.segment2);
            } else if (this.segment4.length() == 0) {
                this.segment3 = this.segment3.substring(0, this.segment3.length() - 1);
                ((TextView) dialog.findViewById(R.id.pinVieW3)).setText(this.segment3);
            } else if (this.segment5.length() == 0) {
                this.segment4 = this.segment4.substring(0, this.segment4.length() - 1);
                ((TextView) dialog.findViewById(R.id.pinVieW4)).setText(this.segment4);
            } else {
                this.segment5 = this.segment5.substring(0, this.segment5.length() - 1);
                ((TextView) dialog.findViewById(R.id.pinVieW5)).setText(this.segment5);
                // A length of 4 here means the 25th digit was just removed. OK is disabled again
                // and D-pad focus goes back to the digit and delete buttons.
                if (this.segment5.length() == 4) {
                    // 全桁揃っていないので OK ボタンを無効にする
                    Button button = (Button) dialog.findViewById(R.id.buttonOK);
                    button.setEnabled(false);
                    if (Build.VERSION.SDK_INT >= 23) {
                        button.setTextColor(getResources().getColor(R.color.buttonDisabledText, getContext().getTheme()));
                    } else {
                        button.setTextColor(getResources().getColor(R.color.buttonDisabledText));
                    }
                    ((Button) dialog.findViewById(R.id.button1)).setNextFocusDownId(R.id.buttonDel);
                    ((Button) dialog.findViewById(R.id.buttonDel)).setNextFocusRightId(R.id.button1);
                }
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The segments are cleared each time the dialog is built, so a recreated dialog starts
        // empty.
        this.segment1 = "";
        this.segment2 = "";
        this.segment3 = "";
        this.segment4 = "";
        this.segment5 = "";
        Dialog dialog = new Dialog(getActivity());
        this.dialog = dialog;

        // 戻るキーで一文字削除する
        dialog.setOnKeyListener(new PasscodeKeyListener(this));

        // Android requires window features to be requested before `setContentView`, so this call
        // must stay first.
        this.dialog.requestWindowFeature(1);
        this.dialog.setContentView(R.layout.pin_input);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.getWindow().setLayout(-1, -1);
        return this.dialog;
    }
}
