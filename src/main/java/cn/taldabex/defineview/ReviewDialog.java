/*
 * Shows a review dialog with a rating bar and a text box. onCreate inflates the layout, and
 * bindViews wires both image buttons to the dialog's own onClick. Commit passes the chosen rating
 * and the typed text to the OnReviewCommitListener and then closes the dialog, while cancel only
 * closes it.
 */
package cn.taldabex.defineview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import cn.taldabex.bbsclient.R;

public class ReviewDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private OnReviewCommitListener listener;
    private int score;
    private EditText contentEdit;
    private ImageView commitButton;
    private ImageView cancelButton;
    private RatingBar ratingBar;

    public ReviewDialog(Activity activity, int score, OnReviewCommitListener listener) {
        super(activity, R.style.add_dialog);
        this.activity = activity;
        this.listener = listener;
        // Touches outside the window do not close it, so the dialog closes through its buttons or
        // the back key.
        setCanceledOnTouchOutside(false);
        this.score = score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_dialog_view);
        // bindViews has to run after setContentView, because findViewById searches the content
        // view set on the previous line.
        bindViews();
    }

    private void bindViews() {
        commitButton = (ImageView) findViewById(R.id.commit);
        cancelButton = (ImageView) findViewById(R.id.cancle);
        contentEdit = (EditText) findViewById(R.id.edit);
        ratingBar = (RatingBar) findViewById(R.id.rating);
        commitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancle:
                dismiss();
                break;
            case R.id.commit:
                // The int cast truncates the float rating, so 3.5 stars is reported as 3. The
                // listener runs before dismiss and must not be null.
                listener.onCommit((int) ratingBar.getRating(), contentEdit.getText().toString());
                dismiss();
                break;
        }
    }

    public interface OnReviewCommitListener {
        void onCommit(int score, String content);
    }
}
