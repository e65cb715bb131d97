/*
 * Shows a form for name, email and feedback text and posts it through AUser.feedbackWithEmail. All
 * three fields must be non-empty before anything is sent. A loading dialog covers the request
 * until the ApiListener callbacks dismiss it. Either outcome is reported in an alert, and the
 * screen stays open.
 */
package co.priveza.android.brewguide.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.util.StringUtil;

public class FeedbackActivity extends BasicActivity implements View.OnClickListener, AUser.ApiListener {

    private EditText editText_name;
    private EditText editText_mail;
    private EditText editText_feedback;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle();
        iniView();
    }

    private void setTitle() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.feedback));

        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText(getResources().getText(R.string.post));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        editText_name = (EditText) findViewById(R.id.editText_name);
        editText_mail = (EditText) findViewById(R.id.editText_mail);
        editText_feedback = (EditText) findViewById(R.id.editText_feedback);

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.tv_right) {
            postFeedback();
        }
    }

    private void postFeedback() {
        // Each field is checked for null text and then for emptiness. Either failure gives the
        // same toast and sends no request.
        if (editText_mail.getText() != null && editText_name.getText() != null && editText_feedback.getText() != null) {
            String mail = editText_mail.getText().toString();
            String name = editText_name.getText().toString();
            String content = editText_feedback.getText().toString();

            if (!StringUtil.isNullOrEmpty(mail) && !StringUtil.isNullOrEmpty(name) && !StringUtil.isNullOrEmpty(content)) {
                loadingDialog.show();
                // The dialog stays up until onSuccess or onFailed runs for this request.
                AUser.currentUser(this).feedbackWithEmail(mail, name, content, this);
            } else {
                Toast.makeText(FeedbackActivity.this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(FeedbackActivity.this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(FeedbackActivity.this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(getResources().getString(R.string.close), null);
        dialog.show();
    }

    @Override
    public void onSuccess() {
        // Success shows an alert but neither finishes the screen nor clears the fields, so the
        // submitted text stays in place.
        loadingDialog.dismiss();
        showAlert(getResources().getString(R.string.post), "Success!!!");
    }

    @Override
    public void onFailed(String errorCode, String message) {
        loadingDialog.dismiss();
        showAlert("Error", message);
    }
}
