/*
 * Builds its list in code, fills it with those of the module's forums whose parent is this level's
 * id, and opens a picked forum as a new back-stack entry in the parent fragment's manager. The
 * forum tree lives on the shared ForumData module, so a level that finds it set shows at once
 * without a network call.
 */
package com.wellaren.fragment.forum;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.naa.songs.icon.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.constants.ForumEnums.DisplayMode;
import app.core.data.forum.ForumData;
import app.core.data.forum.SubForum;
import app.core.support.AsyncTaskBase;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

/**
 * Lists the forums whose parentId is the argument "ForumId" of module "ModuleId", loading the
 * forum tree and the stored user's account first while the tree is not loaded. A category or a
 * forum with children opens another level in forum_browse_root_frame, any other forum its topics
 * in forum_topic_root_frame.
 */
public class ForumBrowseFragment extends Fragment {
	/**
	 * The parentId of top-level forums; ForumRootFragment opens the first level with it.
	 */
	public static final String ROOT_FORUM_ID = "-1";

	/**
	 * Set in onCreateView and read by the load task, showForums and openForum.
	 */
	public ApplicationContext appContext;
	public ForumData forumModule;
	public long moduleId;
	public String forumId;
	public ListView listView;
	/**
	 * The rows shown; showForums refills it and clicks read it by position, so it must keep the
	 * adapter's order.
	 */
	public final List<SubForum> forums = new ArrayList<SubForum>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = (ApplicationContext) requireContext().getApplicationContext();
		moduleId = getArguments().getLong("ModuleId");
		forumId = getArguments().getString("ForumId");
		forumModule = appContext.forumManager.getModule(moduleId);
		listView = new ListView(getContext());
		listView.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme()
				? R.color.main_background_dark : R.color.main_background_light));
		if (getActivity() instanceof MainActivity) {
			// The list starts below the overlaid toolbar and its 50dp search box.
			TypedArray a = requireActivity().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
			listView.setPadding(0, a.getDimensionPixelSize(0, 0) + DimensionUtils.dpToPx(appContext, 54), 0, 0);
			// Rows can then scroll under the overlaid bars instead of being cut at the padding
			// edge.
			listView.setClipToPadding(false);
			a.recycle();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openForum(forums.get(position));
			}
		});
		return listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (forumModule.forums != null) {
			showForums();
		} else {
			new AsyncTaskBase<Void, Void, Boolean>() {
				@Override
				public Boolean doInBackground(Void... params) {
					try {
						appContext.forumManager.loadConfig(moduleId);
						// As TopicLoadTask: signs in with the stored credentials, then loads the account.
						appContext.moduleManager.setActiveModule(moduleId);
						// Sign-in and account loading run only while the module has no account,
						// and signIn only when not signed in already, with the stored name and
						// password, which are null if none were saved; the module is made active
						// first because these calls take no module id.
						if (forumModule.account == null) {
							if (!appContext.forumManager.isSignedIn()) {
								appContext.forumManager.signIn(appContext.credentialStore.getUserName(forumModule),
										appContext.credentialStore.getPassword(forumModule));
							}
							appContext.forumManager.loadAccount(moduleId);
						}
						return true;
					} catch (Exception ex) {
						Logger.logException(ex);
						// The false result is never read; onPostExecute shows the list either way,
						// and it is empty when the tree failed to load.
						return false;
					}
				}

				@Override
				public void onPostExecute(Boolean result) {
					// The fragment may have left its activity while loading, and showForums needs
					// requireContext.
					if (isAdded() && listView != null) {
						showForums();
					}
				}
			}.execute();
		}
	}

	public void showForums() {
		forums.clear();
		if (forumModule.forums != null) {
			for (SubForum forum : forumModule.forums) {
				// Called on forumId, so a forum with a null parentId simply does not match; at the
				// top level only forums whose parentId is "-1" stay.
				if (forumId.equals(forum.parentId)) {
					forums.add(forum);
				}
			}
		}
		final int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark
				: R.layout.forum_browse_item_card_light;
		listView.setAdapter(new ArrayAdapter<SubForum>(requireContext(), layout, forums) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list passes one and inflates only otherwise.
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(layout, parent, false);
				((TextView) row.findViewById(R.id.title)).setText(getItem(position).name);
				return row;
			}
		});
	}

	/** As ForumTopicFragment.openChildForum: the same frames, tags and back-stack names. */
	public void openForum(SubForum forum) {
		boolean isParent = false;
		// A forum counts as a parent when any forum in the tree names it as its parentId.
		for (SubForum child : forumModule.forums) {
			isParent |= forum.id.equals(child.parentId);
		}
		Bundle bundle = new Bundle();
		Fragment fragment;
		String name;
		int frame;
		// The two fragments read different argument keys: ForumBrowseFragment reads ModuleId and
		// ForumId, ForumTopicFragment the ARG_ names.
		if (forum.isCategory || isParent) {
			bundle.putLong("ModuleId", moduleId);
			bundle.putString("ForumId", forum.id);
			fragment = new ForumBrowseFragment();
			name = "ForumBrowseFragment";
			frame = R.id.forum_browse_root_frame;
		} else {
			bundle.putLong("ARG_MODULE_ID", moduleId);
			bundle.putString("ARG_FORUM_ID", forum.id);
			bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
			fragment = new ForumTopicFragment();
			name = "ForumTopicFragment";
			frame = R.id.forum_topic_root_frame;
		}
		fragment.setArguments(bundle);
		// The tag and the back-stack name match, and ForumRootFragment reads the newest entry's
		// name to choose the frame it shows; commitAllowingStateLoss lets a click that comes after
		// the state was saved commit without throwing.
		getParentFragmentManager().beginTransaction().replace(frame, fragment, name).addToBackStack(name)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
	}
}
