package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.naa.songs.icon.group.R;
import com.wellaren.context.ApplicationContext;

import app.core.api.ForumService.TopicResult;
import app.core.support.AsyncTaskBase;
import app.core.util.Logger;

/**
 * A form of up to three fields whose button sends them to the forum in the background: sign-in,
 * new topic and new conversation. Success finishes with result code 1; a refusal shows the
 * server's message and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	public EditText firstField;
	public EditText secondField;
	public EditText bodyField;

	/** Hint resources of the first, second and body fields; 0 hides a field. */
	public abstract int[] getHints();

	public abstract int getButtonText();

	/** Runs in the background. */
	public abstract TopicResult submit() throws Exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_form);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		firstField = findViewById(R.id.first_field);
		secondField = findViewById(R.id.second_field);
		bodyField = findViewById(R.id.body_field);
		EditText[] fields = { firstField, secondField, bodyField };
		for (int i = 0; i < fields.length; i++) {
			if (getHints()[i] == 0) {
				fields[i].setVisibility(View.GONE);
			} else {
				fields[i].setHint(getHints()[i]);
			}
		}
		Button button = findViewById(R.id.submit);
		button.setText(getButtonText());
		setTitle(getButtonText());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SubmitTask().execute();
			}
		});
	}

	public static String text(EditText field) {
		return field.getText().toString();
	}

	public class SubmitTask extends AsyncTaskBase<Void, Void, TopicResult> {
		@Override
		public TopicResult doInBackground(Void... params) {
			try {
				return submit();
			} catch (Exception ex) {
				Logger.logException(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(TopicResult result) {
			if (result != null && result.success) {
				setResult(1);
				finish();
			} else {
				String message = result != null && !TextUtils.isEmpty(result.message) ? result.message
						: getString(R.string.standard_error_message);
				Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
