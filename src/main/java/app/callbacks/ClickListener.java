package app.callbacks;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

import jp.alroria.cloudsignagepro.QRCodeScannerActivity;
import dialogs.ClickHandler;
import dialogs.DialogHolder;
import dialogs.ItemViewHolder;

/**
 * One click listener whose target type is chosen by kind. The target must be of the type that kind
 * casts it to.
 */
public final class ClickListener implements View.OnClickListener {

    public final Object target;
    public final int kind;

    public ClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object target = this.target;
        switch (this.kind) {
            case 0 -> ((QRCodeScannerActivity) target).finishAndRemoveTask();

            case 1 -> MaterialDatePicker.g((MaterialDatePicker) target, view);

            case 2 -> DialogHolder.handleClick((DialogHolder) target);

            case 3 -> {
                ItemViewHolder holder = (ItemViewHolder) target;
                int bindingAdapterPosition = holder.getBindingAdapterPosition();
                DialogHolder binding = holder.dialogHolder;
                View specifyDate = binding.specifyDateView;
                // Row 0 picks the start date, row 1 picks the deadline, and any other row closes
                // the dialog.
                if (bindingAdapterPosition == 0) {
                    binding.selectDate(binding.millis, specifyDate);
                } else if (bindingAdapterPosition == 1) {
                    binding.selectDate(binding.millisDeadline, specifyDate);
                } else {
                    binding.dialog.dismiss();
                }
            }

            default -> ClickHandler.handleClick((ClickHandler) target, view);
        }
    }
}
