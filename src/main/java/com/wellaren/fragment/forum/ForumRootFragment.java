/*
 * On first creation it adds the mode's starting list, with no back-stack entry: a forum level at
 * the root id for Browse, or a topic list for any other mode. After that, every back-stack change
 * calls showNewestFrame, which shows one frame and sets the other GONE, so a hidden list keeps its
 * fragment.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.naa.songs.icon.group.R;

import app.core.constants.ForumEnums.DisplayMode;

/**
 * The parent of one list mode's forum and topic lists: forum_browse_root_frame and
 * forum_topic_root_frame one over the other, the frame that took the newest back-stack entry on
 * top. Arguments ARG_MODULE_ID and ARG_DISPLAY_MODE.
 */
public class ForumRootFragment extends Fragment {
	public DisplayMode displayMode;
	public View browseFrame;
	public View topicFrame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_root, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		browseFrame = view.findViewById(R.id.forum_browse_root_frame);
		topicFrame = view.findViewById(R.id.forum_topic_root_frame);
		long moduleId = getArguments().getLong("ARG_MODULE_ID");
		displayMode = (DisplayMode) getArguments().getSerializable("ARG_DISPLAY_MODE");
		FragmentManager fragmentManager = getChildFragmentManager();
		// Empty only on first creation; after a recreation the manager has restored the lists and
		// their back stack.
		if (fragmentManager.getFragments().isEmpty()) {
			Bundle bundle = new Bundle();
			if (displayMode == DisplayMode.Browse) {
				bundle.putLong("ModuleId", moduleId);
				bundle.putString("ForumId", ForumBrowseFragment.ROOT_FORUM_ID);
				ForumBrowseFragment fragment = new ForumBrowseFragment();
				fragment.setArguments(bundle);
				fragmentManager.beginTransaction().add(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment").commit();
			} else {
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", displayMode);
				ForumTopicFragment fragment = new ForumTopicFragment();
				fragment.setArguments(bundle);
				fragmentManager.beginTransaction().add(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
			}
		}
		// Listens to the child manager because the lists add their entries there through
		// getParentFragmentManager.
		fragmentManager.addOnBackStackChangedListener(this::showNewestFrame);
		// Sets the frames at once, since the initial add fires no back-stack change.
		showNewestFrame();
	}

	public void showNewestFrame() {
		FragmentManager fragmentManager = getChildFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		// Example: in Browse mode, opening a level and then a forum leaves two entries, and the
		// newest is named ForumTopicFragment, so the topic frame shows; Back leaves one named
		// ForumBrowseFragment, and the browse frame returns.
		boolean browseOnTop = count == 0 ? displayMode == DisplayMode.Browse
				: "ForumBrowseFragment".equals(fragmentManager.getBackStackEntryAt(count - 1).getName());
		browseFrame.setVisibility(browseOnTop ? View.VISIBLE : View.GONE);
		topicFrame.setVisibility(browseOnTop ? View.GONE : View.VISIBLE);
	}
}
