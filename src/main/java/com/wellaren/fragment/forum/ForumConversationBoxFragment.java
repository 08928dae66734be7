/*
 * Shows one forum module's conversations as a paged list: LoadConversationsTask fetches the page
 * after `page`, creates or extends a ConversationAdapter and toggles the list, empty view, footer
 * and progress bar. Scrolling to the bottom starts the next page while `hasMore` is true. The
 * refresh menu item and a result from the new-conversation screen clear the adapter and reset
 * `page` to -1 for a fresh load. The task, scroll listener and menu handlers share `page`,
 * `hasMore`, `loadTask`, `adapter` and the views. onCreate must set `applicationContext`, and
 * onActivityCreated must find the views, before the first task runs.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.naa.songs.icon.group.R;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumData;
import app.core.service.ForumService.ListResult;
import app.core.support.AsyncTaskBase;
import app.core.support.MenuTintUtils;
import app.core.util.ColorParser;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	public ApplicationContext applicationContext;
	public ConversationAdapter adapter;
	/**
	 * Index of the last page loaded successfully; -1 means none, so the next fetch asks for page
	 * 0.
	 */
	public int page = -1;
	public int pageSize = 20;
	/**
	 * Turns false once a page returns fewer than `pageSize` items; it gates scroll loading and the
	 * loading footer.
	 */
	public boolean hasMore = true;
	public boolean loadingMore = false;
	/**
	 * The current or most recent load; the scroll listener starts another only when this one is
	 * FINISHED, and refresh does so only when it is null or FINISHED.
	 */
	public LoadConversationsTask loadTask;
	public TextView emptyView;
	public ListView listView;
	/**
	 * Loading row shown under the list while more pages may exist; removed once `hasMore` is
	 * false.
	 */
	public View footerView;
	public OnConversationSelectedListener listener;
	/**
	 * Read from the ARG_MODULE_ID argument; passed to each fetch and to the activities started
	 * from the menu.
	 */
	public long moduleId;
	public ForumData forumInfo;

	/**
	 * Resolves the theme's actionBarSize in pixels, returning -1 when the attribute gives no
	 * dimension.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		// The TypedArray is recycled only after the size is read from it.
		a.recycle();
		return actionBarHeight;
	}


	/**
	 * One fetch of the next page: onPreExecute prepares the views, doInBackground calls the forum
	 * manager, and onPostExecute applies the result.
	 */
	public class LoadConversationsTask extends AsyncTaskBase<Void, Void, ListResult<ConversationList>> {
		public LoadConversationsTask() {
		}

		@Override
		public void onPreExecute() {
			// Hidden while loading, so the empty message is not shown during a fetch.
			emptyView.setVisibility(View.GONE);
			// A reload from page 0 pages again, with the loading footer back in place.
			if (page == -1) {
				hasMore = true;
				// The footer may have been removed when an earlier list ran out; the count check
				// stops it being added twice.
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView);
			}
			showProgress();
		}

		@Override
		public ListResult<ConversationList> doInBackground(Void... params) {
			try {
				// `page` is only read here; onPostExecute advances it on success, so a failed
				// fetch asks for the same page again. After page 0 has loaded, page is 0 and this
				// requests 1.
				int currentPage = page + 1;
				return applicationContext.forumManager.getConversations(
						moduleId, currentPage, pageSize);
			} catch (Exception ex) {
				// Any exception ends in a null result, which onPostExecute handles as a failure.
				Logger.logException(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ListResult<ConversationList> result) {
			// The result can arrive after the fragment is detached, when getString and the views
			// can no longer be used.
			if (!isAdded())
				return; // not added to a activity, skip

			// Because size() >= 0 always holds, an empty items list still counts as success: it
			// advances `page` and, being under pageSize, ends paging.
			if (result != null && result.success && result.value != null
					&& result.value.items != null && result.value.items.size() >= 0) {
				page++;

				// The first successful page builds the adapter around the returned list, with the
				// dark or light card layout. Later pages are appended.
				if (adapter == null) {
					if (applicationContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(
								applicationContext, R.layout.forum_conversation_box,
								result.value.items, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(
								applicationContext, R.layout.forum_conversation_box,
								result.value.items, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.value.items);
					// Reattaches the existing adapter if the list currently has none.
					if (listView.getAdapter() == null) {
						listView
								.setAdapter(adapter);
					}
				}
				// With pageSize 20, a reply of 13 items ends paging and removes the footer. A
				// reply of exactly 20 keeps `hasMore`, so one more request follows, and an empty
				// reply then ends it.
				if (result.value.items.size() < pageSize) {
					hasMore = false;
				}
				if (hasMore == false) {
					listView.removeFooterView(footerView);
				}

				if (adapter != null
						&& adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Page 0 is the first page after a reload, so the list jumps to the first row just
				// below the spacer header.
				if (page == 0)
					listView.setSelectionAfterHeaderView();
				loadingMore = false;
				fadeOutProgress();

			} else {
				// The empty view shows only when no rows were loaded before.
				if (adapter == null
						|| adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// A non-empty server message replaces the generic error text.
				String message = getString(R.string.standard_error_message);
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				}
				Toast.makeText(getActivity(), message,
						Toast.LENGTH_LONG).show();
			}
			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}
	}


	/**
	 * Caches a row's views in the row's tag, so recycled rows skip the lookups.
	 */
	public class ViewHolder {
		public TextView author;
		public TextView title;
		public TextView time;
		public TextView shortContent;
		public SimpleDraweeView avatar;
	}


	/**
	 * Binds Conversation rows. getView is overridden, so rows are inflated from `layoutResId`, and
	 * the resource id passed to the superclass is not used for them.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public LayoutInflater inflater;
		/**
		 * The same list handed to the ArrayAdapter superclass, so addAll and clear on the adapter
		 * are seen by items.get in getView.
		 */
		public List<Conversation> items;
		public int layoutResId;
		public ApplicationContext applicationContext;

		public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> items,
				int _layoutResId) {
			super(context, textViewResourceId, items);
			applicationContext = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutResId = _layoutResId;
			inflater = (LayoutInflater) applicationContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			try {
				ViewHolder holder;

				if (convertView == null) {
					rowView = inflater.inflate(layoutResId, null, false);
					holder = new ViewHolder();
					holder.author = rowView.findViewById(R.id.conversationauthor);
					holder.time = rowView.findViewById(R.id.conversationtime);
					holder.title = rowView.findViewById(R.id.conversationtitle);
					holder.shortContent = rowView.findViewById(R.id.shortcontent);
					holder.avatar = rowView.findViewById(R.id.usericon);
					rowView.setTag(holder);
				} else {
					rowView = convertView;
					holder = (ViewHolder) rowView.getTag();
				}

				// The position is already an adapter index; the ListView removes the header
				// offset.
				Conversation item = items.get(position);
				String line = item.name;
				String iconurl = null;
				if (item.extras != null) {
					String username = null;
					// Extras are keyed by the conversation's name; the entry is a map that may
					// carry icon_url and a username stored as bytes. The bytes are decoded with
					// the platform's default charset.
					if (item.extras.containsKey( item.name)) {
						HashMap<String, Object> participant = (HashMap<String, Object>) item.extras.get(item.name);
						if (participant.containsKey("icon_url"))
							iconurl = (String) participant.get("icon_url");
						if (participant.containsKey("username"))
							username = new String((byte[]) participant.get("username"));
					}
					// Without a username the author line keeps the conversation name.
					if (username != null) {
						line = username;
					}
				}
				// A missing or empty icon_url, as for a conversation without extras, falls back to
				// the theme's default avatar.
				if (iconurl != null && iconurl.length() > 0) {
					Uri uri = Uri.parse(iconurl);

					DraweeController draweeController = Fresco.newDraweeControllerBuilder()
							.setUri(uri).setAutoPlayAnimations(true)
							.setOldController(holder.avatar.getController()).build();

					holder.avatar.setController(draweeController);
				}
				else {
					// Rows are recycled, so this branch sets the avatar explicitly and no image
					// from an earlier row remains.
					if (applicationContext.themeManager.isDarkTheme()) {
						holder.avatar.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatar.setImageResource(R.drawable.default_avatar_light);
					}
				}

				holder.author.setText(line);

				Date date = item.date;
				if (date != null) {
					holder.time.setVisibility(View.VISIBLE);
					// Dates from today are shown relative to now; older dates are shown as a date,
					// both in the device's default time zone.
					if (DateUtils.isSameDay(date, new Date())) {
						holder.time.setText(DateUtils.formatRelative(applicationContext, date, TimeZone
								.getDefault()));
					} else {
						holder.time.setText(DateUtils.formatDate(applicationContext, date, TimeZone
								.getDefault()));
					}

				} else {
					// The empty text clears any time left by a recycled row.
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setText("");
				}

				// Colors are reapplied on every bind from the current theme.
				if (applicationContext.themeManager.isDarkTheme()) {
					holder.title.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_dark_title));
					holder.time.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_dark_footer));
					holder.author.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_dark_footer));
					holder.shortContent.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_dark_footer));
				} else {
					holder.title.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_light_title));
					holder.time.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_light_footer));
					holder.author.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_light_footer));
					holder.shortContent.setTextColor(applicationContext.getResources().getColor(
							R.color.theme_light_footer));
				}

				// A null or empty title hides the title view; shortContent is only colored here,
				// never filled.
				if (item.title != null && item.title.length() > 0) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(item.title);
				} else {
					holder.title.setVisibility(View.GONE);
				}

				return rowView;
			} catch (Exception ex) {
				Logger.logException(ex);
			}
			return rowView;
		}

	}

	/**
	 * The fade alone leaves the bar visible once the animation ends, so this listener sets it GONE
	 * at the end.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar _progressBar) {
			progressBar = _progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	public final void fadeOutProgress() {
		try {
			// getView() is null once the view is destroyed, as when a load finishes after that,
			// and then nothing is animated.
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	public final void showProgress() {
		try {
			// No null check; any failure, such as a missing view, is caught and logged.
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Implemented by the host activity, which onAttach checks.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();
		try {
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// Bundle.getLong returns 0 when the key is absent.
			moduleId = this.getArguments().getLong("ARG_MODULE_ID");
			forumInfo = applicationContext.forumManager.getModule(moduleId);

			emptyView = rootView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (applicationContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

			listView = rootView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// spacer header so the first row is not hidden under the action bar
			View headerView = new View(getActivity());
			// The spacer is the action bar height plus 2 dp; with a 112 px bar and a density of 2
			// it is 116 px.
			headerView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DimensionUtils.dpToPx(applicationContext, 2.0F)));
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);
			listView.addHeaderView(headerView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectItem(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Fires when the last visible row is the last row, footer included: 5 + 8
					// visible of 13 total loads the next page.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
						// A null or still running task blocks a new load, so scrolling never
						// starts overlapping fetches.
						if (!loadingMore && loadTask != null
								&& loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
							loadTask = new LoadConversationsTask();
							loadTask.execute();
						}
					}
				}
			});

			// `hasMore` starts true, so a fresh view always gets the footer.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading,
						this.listView, false);
				listView.addFooterView(footerView);
			}

			// check loadTask
			if (loadTask != null) {
				if (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}

	}

	/**
	 * Header views count in ListView positions, so the adapter index is one less; position 0 is
	 * the spacer header and has no item, nor has the loading footer after the last item.
	 */
	public final void selectItem(int position) {
		if (listView.getItemAtPosition(position) == null)
			return;
		// position 0 is the header view
		Conversation item = adapter.getItem(position - 1);
		// The session gets the selection before the listener runs, so the listener can read it.
		applicationContext.forumSession.selectedConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that does not implement the interface fails here with a
			// ClassCastException.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 is the one used to start ForumNewConversationActivity; result code 1
		// triggers a reload.
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// With page at -1 the next task fetches page 0, and onPreExecute resets `hasMore` and
			// restores the footer.
			page = -1;

			loadTask = new LoadConversationsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The task and onActivityCreated use this, so it must be set before they run.
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem menu_refresh = menu.findItem(R.id.menu_refresh);
			MenuItem menu_new_conversation = menu.findItem(R.id.menu_new_conversation);
			// A white action bar gets white icons; any other color gets grey600.
			if (ColorParser.parseColor(applicationContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				menu_refresh.setIcon(R.drawable.refresh);
				MenuTintUtils.tint(applicationContext, menu_refresh, R.color.white);
				menu_new_conversation.setIcon(R.drawable.pencil_outline);
				MenuTintUtils.tint(applicationContext, menu_new_conversation, R.color.white);
			} else {
				menu_refresh.setIcon(R.drawable.refresh);
				MenuTintUtils.tint(applicationContext, menu_refresh, R.color.grey600);
				menu_new_conversation.setIcon(R.drawable.pencil_outline);
				MenuTintUtils.tint(applicationContext, menu_new_conversation, R.color.grey600);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_conversation:
			// Signed-out users go to sign-in, not for a result; signed-in users open the
			// new-conversation screen with request code 8.
			if (forumInfo.isSignedIn() == false) {
				Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				applicationContext.startActivity(intent);
			}
			else {
				Intent intent = new Intent(applicationContext,
						ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
			break;

		case R.id.menu_refresh: {
			// A refresh while a load is running is ignored.
			if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;

				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
			break;
		}

		}
		// Both handled items fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menu_refresh = menu.findItem(R.id.menu_refresh);
		// Refresh is enabled each time the menu is prepared.
		menu_refresh.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
