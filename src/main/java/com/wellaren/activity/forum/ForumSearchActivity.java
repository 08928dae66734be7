/*
 * Shows search results: onCreate titles the screen with the query and, on first creation only,
 * puts a ForumTopicFragment in Search mode into the content view with the module id and the query;
 * a picked topic opens through MainActivity.openTopicPage.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constants.ForumEnums.DisplayMode;

/**
 * The topics that match ARG_SEARCH_QUERY in module ARG_MODULE_ID, under an overlaid action bar
 * titled with the query.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
		setTitle(query);
		// After a recreation the fragment manager restores the fragment itself, and adding another
		// here would stack a second list.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			// A missing module id extra becomes 0.
			bundle.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			bundle.putString("ARG_SEARCH_QUERY", query);
			bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.openTopicPage(this, (ApplicationContext) getApplicationContext(), moduleId, forumId, topicId);
	}
}
