/*
 * Dialog with two password fields and confirm and cancel buttons. Confirm passes both raw texts to
 * the listener given at construction, and cancel closes the dialog. The dialog does no comparison
 * or validation and does not close itself on confirm, so the listener decides whether the inputs
 * match and when to dismiss.
 */
package cn.taldabex.defineview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.taldabex.bbsclient.R;

public class SetPasswordDialog extends Dialog implements View.OnClickListener {
    private Context dialogContext;
    private OnPasswordSetListener submitListener;
    private View contentView;
    private EditText newPwdInput;
    private EditText surePwdInput;

    public SetPasswordDialog(Context context, OnPasswordSetListener submitListener) {
        super(context, R.style.add_dialog);
        // Touches outside the dialog do not close it, so an outside tap cannot discard typed
        // input.
        setCanceledOnTouchOutside(false);
        this.dialogContext = context;
        this.submitListener = submitListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.dialog_changepwd, null);
            setContentView(contentView);
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;//设置对话框位置为屏幕居中
            ((Button) (contentView.findViewById(R.id.sure))).setOnClickListener(this);
            ((Button) (contentView.findViewById(R.id.cancel))).setOnClickListener(this);
            // These fields are read on each confirm tap, so the listener gets the text as it
            // stands at that moment.
            newPwdInput = ((EditText) (contentView.findViewById(R.id.newpwd)));
            surePwdInput = ((EditText) (contentView.findViewById(R.id.surepwd)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure:
                // The first argument is the new password and the second is the confirmation;
                // either may be an empty string.
                submitListener.onPasswordSet(newPwdInput.getText().toString(),
                        surePwdInput.getText().toString());
                break;
            case R.id.cancel:
                cancel();
                break;

        }
    }

    public interface OnPasswordSetListener {
        void onPasswordSet(String inputPassword, String surePassword);
    }
}
