/*
 * Makes the second field a password field and, on submit, tries the entered name and password
 * against the module; an accepted pair is stored and the account loaded, while a refused one
 * returns a message.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.naa.songs.icon.group.R;

import app.core.api.ForumService.TopicResult;
import app.core.data.forum.ForumData;

/**
 * Signs in to module ARG_MODULE_ID; what the server accepts is stored and the account loaded.
 */
public class ForumSignInActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Masks what is typed in the second field.
		secondField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public int[] getHints() {
		return new int[] { R.string.user_name, R.string.password, 0 };
	}

	@Override
	public int getButtonText() {
		return R.string.sign_in;
	}

	@Override
	public TopicResult submit() throws Exception {
		TopicResult result = new TopicResult();
		// The module is made active before signIn, which takes no module id.
		appContext.moduleManager.setActiveModule(moduleId);
		result.success = appContext.forumManager.signIn(text(firstField), text(secondField));
		if (result.success) {
			ForumData forum = appContext.forumManager.getModule(moduleId);
			// Stored only after the server accepted the pair, so a wrong password never overwrites
			// saved credentials.
			appContext.credentialStore.save(forum, text(firstField), text(secondField));
			appContext.forumManager.loadAccount(moduleId);
		} else {
			result.message = getString(R.string.sign_in_refused);
		}
		return result;
	}
}
