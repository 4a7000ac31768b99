/*
 * Subclasses call the onCreate overload with their layout and field ids and supply send, which
 * runs on a background thread. submit reads the fields in order, so values[i] is the text of
 * fieldIds[i].
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.common.ErrorLogger;
import app.forum.ui.ForumConversationFragment;
import app.service.result.ServiceResult;
import app.util.BackgroundTask;

import in.svnenglishschool.R;

/**
 * A form of the forum module in the extra ARG_MODULE_ID: its button sends the fields when none is empty, and
 * the screen closes with result code 1 once the forum has taken them.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	public int[] fieldIds;

	/**
	 * An overload, not an override: each subclass's onCreate(Bundle) must call it, and it calls
	 * super.onCreate. The layout must contain R.id.send and every field id.
	 */
	public void onCreate(Bundle savedInstanceState, int layoutResId, int... fieldIds) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(layoutResId);
			appContext = (ApplicationContext) getApplicationContext();
			// A missing extra gives 0.
			moduleId = getIntent().getLongExtra(ForumConversationFragment.ARG_MODULE_ID, 0);
			this.fieldIds = fieldIds;
			findViewById(R.id.send).setOnClickListener(view -> submit());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public abstract ServiceResult<Void> send(String... values);

	public void submit() {
		final String[] values = new String[fieldIds.length];
		for (int i = 0; i < fieldIds.length; i++) {
			EditText field = findViewById(fieldIds[i]);
			values[i] = field.getText().toString();
			// Tests the trimmed text but keeps the untrimmed one; the first blank field gets the
			// error and nothing is sent, so a field holding only spaces stops the send.
			if (values[i].trim().length() == 0) {
				field.setError(getString(R.string.field_required));
				return;
			}
		}

		new BackgroundTask<Void, Void, ServiceResult<Void>>() {
			@Override
			public ServiceResult<Void> doInBackground(Void... params) {
				return send(values);
			}

			@Override
			public void onPostExecute(ServiceResult<Void> result) {
				// Result code 1 tells the caller that the forum accepted; otherwise the server's
				// text is shown, or the standard message when there is none, and the form stays
				// open.
				if (result.success) {
					setResult(1);
					finish();
				} else if (result.message != null && result.message.length() > 0) {
					Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
