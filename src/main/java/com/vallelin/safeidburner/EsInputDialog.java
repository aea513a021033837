/*
 * Builds a title-less, non-cancelable input dialog from the es_dialog_input layout, 80% of the
 * screen wide, with a title, a text field and positive and cancel buttons. At first, both buttons
 * only dismiss the dialog. Each setter replaces that with a handler that dismisses first and then
 * calls the caller's listener with the clicked view. Callers can preset the text, read it back
 * through getInputData, and hide the cancel button together with its divider.
 */
package com.vallelin.safeidburner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EsInputDialog extends Dialog {

    private Button btnCancel;
    private Button btnPositive;
    private EditText mEditText;

    private View vDivider;

    public EsInputDialog(Context context, String title) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.es_dialog_input, null);

        // Must come before setContentView, because Android rejects window feature requests after
        // content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(v);

        btnCancel = v.findViewById(R.id.es_btn_msg_dialog_cancel);
        btnPositive = v.findViewById(R.id.es_btn_msg_dialog_positive);
        vDivider = v.findViewById(R.id.es_view_divider_between_btns);

        mEditText = v.findViewById(R.id.es_et_input);

        TextView contentTextView = v.findViewById(R.id.es_tv_input_title);

        contentTextView.setText(title);

        // Back presses and outside touches no longer close the dialog, so only the two buttons
        // dismiss it.
        this.setCancelable(false);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // For example, a 1080-pixel-wide display yields an 864-pixel-wide dialog.
        layoutParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
        getWindow().setAttributes(layoutParams);

        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EsInputDialog.this.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EsInputDialog.this.dismiss();
            }
        });
    }

    /**
     * Replaces the default dismiss-only handler; with a null listener the button still just
     * dismisses.
     */
    public void setBtnCancelOnClickListener(final View.OnClickListener listener) {
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EsInputDialog.this.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Same pattern as the cancel setter: dismiss, then call the listener if there is one.
     */
    public void setBtnPositiveOnClickListener(final View.OnClickListener listener) {
        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EsInputDialog.this.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Hides the divider as well, so no separator is left once only the positive button shows.
     */
    public void removeCancelBtn() {
        btnCancel.setVisibility(View.GONE);
        vDivider.setVisibility(View.GONE);
    }

    public void setCancelBtn() {
        btnCancel.setVisibility(View.VISIBLE);
        vDivider.setVisibility(View.VISIBLE);
    }

    public void setBtnPositiveText(String text) {
        btnPositive.setText(text);
    }

    public void setBtnPositiveTextBold(boolean isBold) {
        btnPositive.getPaint().setFakeBoldText(isBold);
    }

    public String getInputData(){
        return mEditText.getText().toString();
    }

    public void setDefaultInput(String defaultInput){
        // Null is treated as empty text.
        if(defaultInput == null){
            defaultInput = "";
        }
        mEditText.setText(defaultInput);
    }
}
