/*
 * Shows a pageable list of forum topics for one forum module, with subscribed sub-forums added in
 * one mode, and sends taps on to topic or sub-forum screens. onActivityCreated reads the display
 * mode and ids from the fragment arguments and starts a TopicLoadTask. That task fetches the next
 * page off the UI thread, then turns TopicData and SubForum records into ForumItem rows and
 * appends them to ForumTopicAdapter. The page, canLoadMore and loading fields are shared by the
 * task, the scroll listener, the refresh paths and the new-topic result, and each refresh path
 * resets page to -1 to start again from page 0. Long presses drive subscribe and share actions,
 * and scroll gestures show or hide the floating button and, inside MainActivity, the toolbar and
 * bottom bar.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.naa.songs.icon.group.R;

import app.core.api.ForumService;
import app.core.api.ForumService.ListResult;
import app.core.api.ForumService.TopicResult;
import app.core.constants.ForumEnums.DisplayMode;
import app.core.constants.ForumEnums.ScreenId;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumItem.ItemType;
import app.core.data.forum.SubForum;
import app.core.data.forum.TopicData;
import app.core.support.AsyncTaskBase;
import app.core.support.AsyncTaskBase.TaskStatus;
import app.core.support.ColorUtils;
import app.core.support.MenuTintUtils;
import app.core.util.ColorParser;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnTopicSelectedListener, and the arguments must hold
 * ARG_MODULE_ID and ARG_DISPLAY_MODE before onActivityCreated runs. Browse mode also reads
 * ARG_FORUM_ID, the per-user modes read ARG_USER_NAME and ARG_USER_ID, and Search reads
 * ARG_SEARCH_QUERY.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener,
SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	public ApplicationContext appContext;
	public ForumData forumModule;
	public View footerView;
	public View headerView;
	public ForumTopicAdapter adapter;
	public OnTopicSelectedListener listener;
	public MainActivity mainActivity;
	/**
	 * Built with the fragment. onRefresh uses it to post the delayed stop of the pull-to-refresh
	 * spinner.
	 */
	public final Handler handler = new Handler();
	public SearchView searchView;
	public MenuItem searchMenuItem = null;
	public MultiSwipeRefreshLayout swipeRefresh;

	/**
	 * Identifies the forum module for every manager call, intent extra and child fragment created
	 * here.
	 */
	public long moduleId;
	/**
	 * Set only when the arguments carry ARG_FORUM_ID, so it stays null in modes other than Browse
	 * unless a caller passes it.
	 */
	public String forumId;
	/**
	 * Cleared once a page comes back shorter than pageSize or the mode has no paging. The loading
	 * footer is removed at that point. A load of page 0 sets it again and puts the footer back.
	 */
	public boolean canLoadMore = true;
	/**
	 * Set in onPreExecute and cleared when a page succeeds or hits the exception path. The scroll
	 * listener starts no new page while it is true, which keeps two page requests from
	 * overlapping.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page appended to the adapter, with -1 meaning nothing is loaded yet. The
	 * task requests page + 1, and incrementPage only runs after a good result: with page at 2 the
	 * next request asks for page 3, and page stays 2 if that request fails.
	 */
	public int page = -1;
	/**
	 * Rows requested per page. A page that returns fewer rows than this ends paging.
	 */
	public int pageSize = 20;
	/**
	 * The latest load, or null before the first load and after a task finishes on a detached
	 * fragment. onActivityCreated checks its state to decide between reusing the adapter and
	 * starting a load. The scroll listener only starts a new page when this task has FINISHED.
	 */
	public TopicLoadTask loadTask;
	public DisplayMode displayMode;
	public String userName;
	public String userId;
	public String searchQuery;
	public TextView emptyView;
	/**
	 * 1 when a spacer header sits above the rows and 0 otherwise. ListView positions count the
	 * header, so position minus this value gives the adapter index.
	 */
	public int headerOffset;
	public ObservableListView listView;
	/**
	 * Set from the display mode in onCreateOptionsMenu, and true only in Browse. The scroll
	 * callbacks and onActivityCreated read it to decide whether the floating button may appear.
	 */
	public boolean showFab = false;
	public FloatingActionButton fab;

	/**
	 * Callback to the host activity when a topic row is opened. It receives the module id and the
	 * topic's own forum and topic ids.
	 */
	public interface OnTopicSelectedListener {
		public void onTopicSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Caches the child views of one row so recycled rows skip findViewById. Forum rows fill only
	 * forumIcon and forumName, and topic rows fill the rest.
	 */
	public class ViewHolder {
		public TextView title;
		public TextView author;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView breaker;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView breaker3;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView breaker2;
		public ImageView subscribeIcon;
		public SimpleDraweeView userIcon;
		public TextView shortContent;
		public TextView topicTime;
		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView closedIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
		public TextView forumName;
		public ImageView forumIcon;
	}

	/**
	 * Binds ForumItem rows with two layouts: a forum card for ItemType.Forum and the
	 * theme-specific topic card passed in as layout for all other items.
	 */
	public class ForumTopicAdapter extends ArrayAdapter<ForumItem> {
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public int layoutResId;

		/**
		 * The context's application context is cast to ApplicationContext, so the context must
		 * come from that application. The resource argument goes to ArrayAdapter, and layout is
		 * kept as the topic row layout that getView inflates.
		 */
		public ForumTopicAdapter(Context context, int resource, List<ForumItem> objects, int layout) {
			super(context, resource, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			layoutResId = layout;

			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Two recycling pools, one per row layout. The value from getItemViewType must stay below
		 * this count.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Uses the item's type ordinal, so forum and topic rows are recycled only into views of
		 * their own layout and the holder taken from the tag always matches.
		 */
		@Override
		public int getItemViewType(int position) {
			return getAdapter().getItem(position).type.ordinal();
		}

		/**
		 * Each branch inflates a new row and holder when there is no recycled view, and otherwise
		 * reuses the holder stored in the view's tag. It then sets every visible property on each
		 * call, because a recycled row still shows the values of its earlier item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Forum rows show only a name and an icon, both colored by the same unread rule used
			// for topic titles.
			if (getItemViewType(position) == ItemType.Forum.ordinal()) {
				ViewHolder holder = null;
				try {
					if (convertView == null) {
						// The forum card layout is picked from the theme when the row is first
						// inflated. A theme change therefore shows only on newly inflated rows.
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}

						holder = new ViewHolder();
						holder.forumIcon = convertView.findViewById(R.id.icon);
						holder.forumName = convertView.findViewById(R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumItem item = getAdapter().getItem(position);

					// title
					holder.forumName.setText(item.forumName);

					// An item is dimmed to the footer color only when the module supports unread
					// tracking, the user is signed in and the item has no new post. In all other
					// cases it uses the full title color.
					if (appContext.themeManager.isDarkTheme()) {
						if ((getForumModule().isUnreadSupported() && getForumModule().isSignedIn() && !item.hasNewPost)) {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));

						} else {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if ((getForumModule().isUnreadSupported() && getForumModule().isSignedIn() && !item.hasNewPost)) {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));

						} else {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

				} catch (Exception ex) {
					Logger.logException(ex);
				}
			} else {
				ViewHolder holder = null;
				try {
					if (convertView == null) {
						// Topic rows use the layout chosen when the adapter was built, which is
						// either the dark card or the light card.
						convertView = inflater.inflate(layoutResId, null, false);

						holder = new ViewHolder();

						holder.title = convertView.findViewById(R.id.topictitle);
						holder.replyCount = convertView.findViewById(R.id.reply_num);
						holder.replyIcon = convertView.findViewById(R.id.reply_icon);
						holder.breaker = convertView.findViewById(R.id.breaker);

						holder.likeCount = convertView.findViewById(R.id.like_num);
						holder.likeIcon = convertView.findViewById(R.id.like_icon);
						holder.breaker3 = convertView.findViewById(R.id.breaker3);

						holder.viewCount = convertView.findViewById(R.id.view_num);
						holder.viewIcon = convertView.findViewById(R.id.view_icon);
						holder.breaker2 = convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
						holder.author = convertView.findViewById(R.id.topicauthor);
						holder.shortContent = convertView.findViewById(R.id.shortcontent);
						holder.topicTime = convertView.findViewById(R.id.topictime);
						holder.userIcon = convertView.findViewById(R.id.usericon);
						holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
						holder.announcementIcon = convertView.findViewById(R.id.topic_ann);
						holder.closedIcon = convertView.findViewById(R.id.close);
						holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = convertView.findViewById(R.id.forumtitle);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumItem item = getAdapter().getItem(position);

					// عنوان
					if (appContext.themeManager.isDarkTheme()) {
						// Same dimming rule as the forum rows, applied to the topic title.
						if ((getForumModule().isUnreadSupported() && getForumModule().isSignedIn() && !item.hasNewPost)) {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if ((getForumModule().isUnreadSupported() && getForumModule().isSignedIn() && !item.hasNewPost)) {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
					// The strike-through bit is added or cleared on the existing paint flags
					// rather than replaced. Clearing it matters because a recycled row may still
					// carry it from a deleted topic.
					if (item.isDeleted) {
						holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}

					holder.title.setText(item.title);

					// The author, counts, time and preview text all use the theme's footer color.
					if (appContext.themeManager.isDarkTheme()) {
						holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// نویسنده
					String author = item.authorName;
					// The author name falls back in order to the user name, then the author id,
					// then empty text. For example, a null authorName with authorUserName "sam"
					// shows "sam".
					if (author == null) {
						author = item.authorUserName;
					}
					if (author == null) {
						author = item.authorId;
					}
					if (author == null) {
						holder.author.setText("");
					} else {
						holder.author.setText(author);
					}

					// مشاهده

					if (item.viewCount > 0) {
						// A count of zero or below hides both the number and its icon, so a topic
						// with 0 views shows no view block at all.
						holder.viewCount.setText(String.valueOf(item.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					// پاسخ

					if (item.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(item.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					// لایک

					if (item.likeCount > 0) {
						// The like block also hides its own breaker3 separator. It plays no part
						// in the breaker count below.
						holder.likeCount.setText(String.valueOf(item.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// زمان
					Date date = item.lastReplyTime;
					// The shown time is the last reply time, or the post time when the topic has
					// no replies.
					if (date == null) {
						date = item.postTime;
					}
					// A date on the current day shows only the time, and any other date shows only
					// the date, both in the device's default time zone.
					if (date != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						// زمان
						if (DateUtils.isSameDay(date, new Date())) {
							holder.topicTime.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
						} else {
							holder.topicTime.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
						}

					} else {
						// With no date at all the time view stays visible with blank text.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}

					// توصیف
					if (item.shortContent != null && item.shortContent.length() > 0) {
						// A preview is shown only when the short content is non-empty. Otherwise
						// the view collapses.
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					// عکس پروفايل
					if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
						// The avatar URL is handed to the Drawee view as a Uri. Rows without a URL
						// get the theme's default avatar, which also replaces an image left on a
						// recycled row.
						Uri uri = Uri.parse(item.avatarUrl);

						holder.userIcon.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}

					// The closed, sticky and announcement markers are set on every bind for the
					// same recycling reason.
					if (item.isClosed) {
						holder.closedIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closedIcon.setVisibility(View.GONE);
					}

					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (item.isAnnouncement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// Both separators are hidden first, so only the cases below turn them back on.
					holder.breaker.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);

					// c counts how many of the replies, views and time blocks are visible. For
					// example, 5 replies, 0 views and a shown time give c = 2.
					int c = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						c++;
					}

					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						c++;
					}

					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						c++;
					}

					// With all three blocks shown, both separators appear. With c = 1 or 0 both
					// stay hidden.
					if (c == 3) {
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (c == 2) {
						// With two blocks, breaker shows only when replies and views are visible
						// and the time is gone; any other pair shows breaker2. In the example of 5
						// replies, 0 views and a shown time, breaker2 shows.
						if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.topicTime.getVisibility() == View.GONE) {
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}

					// The subscribe marker follows isSubscribed. toggleSubscribe and the rollback
					// in TopicSubscribeTask both rely on this bind to redraw it.
					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				} catch (Exception ex) {
					// A binding failure is logged and the row is still returned as far as it got
					// bound.
					Logger.logException(ex);
				}
			}
			return convertView;
		}
	}

	/**
	 * Stores the host as the topic listener. A host that does not implement it fails at once with
	 * a clearer ClassCastException message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			listener = (OnTopicSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
		}
	}

	/**
	 * Enables the options menu. mainActivity stays null for any other host, which turns off the
	 * toolbar and bottom-bar handling in onUpOrCancelMotionEvent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fragment has its own option menu
		setHasOptionsMenu(true);

		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}

		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	/**
	 * Resolves the theme's actionBarSize attribute in pixels, returning -1 when it does not
	 * resolve.
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();

		int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };

		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		// The TypedArray is recycled once the value is read, since it must not be used afterwards.
		a.recycle();

		return actionBarHeight;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the topic card layout without a parent, so no layout params from the container
		// apply to the root.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Sets up pull-to-refresh. onRefresh on this fragment handles the gesture.
		swipeRefresh = view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		// configure SwipeRefresh colors
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);

		int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The spinner is pushed below the action bar plus 50 dp. For example, a 168 px action bar
		// at density 3 gives 168 + 150 = 318 px, and each margin is added to that for the start
		// and end offsets.
		int actionBarSize = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
		swipeRefresh.setProgressViewOffset(false, actionBarSize + progressBarStartMargin, actionBarSize + progressBarEndMargin);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
		// The refresh layout's background follows the theme so the area behind the list matches
		// the main background.
		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	/**
	 * Reads the arguments, builds the header spacer, floating button and list listeners, and then
	 * either reattaches an adapter from a finished load or starts the first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {

			// A missing Bundle or argument throws here. The catch at the end logs it, and the
			// fragment is left without a list.
			Bundle bundle = getArguments();

			moduleId = bundle.getLong("ARG_MODULE_ID");
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			searchQuery = bundle.getString("ARG_SEARCH_QUERY");

			// Marks this module as active before its data is fetched from the forum manager.
			appContext.moduleManager.setActiveModule(moduleId);

			forumModule = appContext.forumManager.getModule(moduleId);

			// The display mode decides which manager call TopicLoadTask makes and whether the
			// new-topic actions appear.
			displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");

			if (bundle.containsKey("ARG_FORUM_ID")) {
				forumId = bundle.getString("ARG_FORUM_ID");
			}

			View view = this.getView();
			emptyView = view.findViewById(R.id.empty);
			listView = view.findViewById(R.id.list);

			headerOffset = 0;

			// Inside ForumSearchActivity or MainActivity, a blank header keeps the first row clear
			// of the bars on top of the list. It is the action bar height plus 4 dp, or plus 54 dp
			// in MainActivity, and headerOffset becomes 1 to account for it.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerOffset = 1;

				int extraHeightDp = 0;
				if (getActivity() instanceof MainActivity) {
					extraHeightDp = 50;
				}

				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
						+ DimensionUtils.dpToPx(appContext, extraHeightDp + 4)));
				// The minimum height keeps at least the action bar height even when the layout
				// params change.
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);

			}
			// Routes scroll gestures to onUpOrCancelMotionEvent for the floating button and
			// toolbar.
			listView.setScrollViewCallbacks(this);

			fab = view.findViewById(R.id.float_action_button);
			try {
				// The normal color comes from the theme, and the pressed color is that color
				// darkened by 0.2. A color that fails to parse is logged and the button keeps its
				// layout colors.
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
				fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
			} catch (Exception e) {
				Logger.logException(e);
			}

			// Restores the floating button from the current showFab value without animation.
			// onCreateOptionsMenu sets it again from the display mode.
			if (showFab) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}

			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A guest is sent to sign in first. A signed-in user gets the new-topic screen
					// for this forum with request code 4, which onActivityResult watches.
					if (!getForumModule().isSignedIn()) {
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						appContext.startActivity(intent);
					} else {
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						intent.putExtra("ARG_FORUM_ID", getForumId());
						startActivityForResult(intent, 4);
					}
				}
			});

			// Both views start hidden, and the load or restore code below decides which one to
			// show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Long presses on rows open the menu built in onCreateContextMenu.
			registerForContextMenu(listView);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// Taps on a header or footer return null here, since both are added without data. A
			// forum row opens that sub-forum and a topic row opens the topic, and both convert the
			// list position to an adapter index. With a header, tapping position 3 opens adapter
			// item 2.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The loading footer has no item.
					if (parent.getItemAtPosition(position) == null) {
						return;
					}
					if (((ForumItem) parent.getItemAtPosition(position)).type == ItemType.Forum) {
						openForum(position - getHeaderOffset());
					} else {
						openTopic(position - getHeaderOffset());
					}
				}
			});

			// Triggers the next page when the last row, which is the loading footer while paging
			// is on, comes into view.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (getCanLoadMore()) {
						if (visibleItemCount > 0 && totalItemCount > 0) {
							// The end is reached when the first visible row plus the visible count
							// equals the total. For example 10 + 12 = 22 with 22 rows, including
							// header and footer.
							if (firstVisibleItem + visibleItemCount == totalItemCount) {
								if (!getLoading()) {
									// A new page starts only when the previous task has finished.
									// That also means no page is fetched while loadTask is null.
									if (getLoadTask() != null && getLoadTask().getStatus() == TaskStatus.FINISHED) {
										setLoadTask(new TopicLoadTask());
										getLoadTask().execute(new Void[] {});
									}
								}
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}
			});

			// The loading footer is added only while more pages may exist. onPreExecute adds it
			// back for a fresh load if it was removed.
			if (canLoadMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// When the view is rebuilt after a finished load, the kept adapter is reattached and
			// either the list or the empty view is shown. While a load is still running nothing
			// happens here, and that task's onPostExecute sets up the list.
			if (loadTask != null) {
				if (loadTask.getStatus() == TaskStatus.FINISHED) {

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
				// With no earlier task, the first page is requested.
				loadTask = new TopicLoadTask();
				loadTask.execute(new Void[] {});

			}

		} catch (Exception ex) {
			// Any failure during setup, such as missing arguments or views, is logged instead of
			// crashing the host.
			Logger.logException(ex);
		}
	}

	/**
	 * Request code 4 comes from the new-topic screen. Result code 1 empties the adapter and
	 * reloads from page 0 so the new topic appears.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 4) {
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				// page -1 makes the next task request page 0, and makes its onPreExecute turn
				// paging and the footer back on.
				page = -1;
				loadTask = new TopicLoadTask();
				loadTask.execute(new Void[] {});
			}
		}
	}

	/**
	 * Ignores indexes that hold no item and forum rows. It records the chosen item in the forum
	 * session before telling the host, so the next screen can read it there.
	 */
	public final void openTopic(int index) {
		try {
			ForumItem item = getAdapter().getItem(index);
			if (item == null) {
				return;
			}

			if (item.type != ItemType.Topic) {
				return;
			}

			appContext.forumSession.selectedItem = getAdapter().getItem(index);
			// The item's own forum id is passed, which in modes other than Browse can differ for
			// each row.
			listener.onTopicSelected(moduleId, item.forumId, item.topicId);

		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Opens a sub-forum row through openChildForum, passing "-1" as the topic id.
	 */
	public final void openForum(int index) {
		try {
			ForumItem item = getAdapter().getItem(index);
			openChildForum(moduleId, item.forumId, "-1");

		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Decides from the module's forum list whether forumId holds topics or only more forums. A
	 * forum that is not a category and is no forum's parent opens as a new topic list in Browse
	 * mode. Any other forum opens in ForumBrowseFragment. Unknown forum ids do nothing.
	 */
	public void openChildForum(Long moduleId, String forumId, String topicId) {
		try {
			ForumData module = appContext.forumManager.getModule(moduleId);

			SubForum subForum = appContext.forumManager.getForum(moduleId, forumId);
			if (subForum == null) {
				return;
			}

			// isParent becomes true when any forum in the module names forumId as its parent.
			// Categories skip the scan because they already go to the browse screen.
			boolean isParent = false;

			if (!subForum.isCategory) {
				for (SubForum child : module.forums) {
					if (child.parentId.equals(forumId)) {
						isParent = true;
						break;
					}
				}
			}

			if ((!subForum.isCategory && !isParent) || topicId == forumId) {
				ForumTopicFragment forumTopicFragment = new ForumTopicFragment();

				// Bundle
				Bundle bundle = new Bundle();
				bundle.putString("ARG_FORUM_ID", forumId);
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);

				// Parent Fragment
				forumTopicFragment.setArguments(bundle);
				// Both branches replace a frame inside the parent fragment through its child
				// fragment manager, so this fragment must sit inside a parent fragment. Each is
				// added to the back stack so Back returns here.
				FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.forum_topic_root_frame, forumTopicFragment, "ForumTopicFragment");
				fragmentTransaction.addToBackStack("ForumTopicFragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commitAllowingStateLoss();

			} else {
				// The browse fragment reads its ids under "ForumId" and "ModuleId", not the ARG_
				// keys used for this fragment.
				ForumBrowseFragment forumBrowseFragment = new ForumBrowseFragment();

				// Bundle
				Bundle bundle = new Bundle();
				bundle.putString("ForumId", forumId);
				bundle.putLong("ModuleId", moduleId);

				// Parent Fragment
				forumBrowseFragment.setArguments(bundle);
				FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
				fragmentTransaction.addToBackStack("ForumBrowseFragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commitAllowingStateLoss();

			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Titles the menu with the pressed row's topic, and hides the subscribe action for guests.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// info.position counts the header, so it is shifted back by headerOffset to index the
			// adapter.
			ForumItem item = getAdapter().getItem(info.position - getHeaderOffset());
			if (item.title != null) {
				menu.setHeaderTitle(item.title);
			}

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);

			MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			if (!forumModule.isSignedIn()) {
				toggleSubscribeItem.setVisible(false);
			}

		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Context item callbacks can reach every fragment in the host. Only the fragment whose
	 * user-visible hint is set handles them, and returning false lets another fragment take the
	 * item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (this.getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			try {
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					// The position is converted to an adapter index before subscribing or sharing.
					// The three jump items are consumed with no further action.
					toggleSubscribe(info.position - getHeaderOffset());
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - getHeaderOffset());
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				} else {
					return super.onContextItemSelected(item);
				}

			} catch (Exception ex) {
				Logger.logException(ex);
				return super.onContextItemSelected(item);
			}
		}

		return false;
	}

	/**
	 * Flips the subscribe icon on the visible row right away, based on the current flag, and then
	 * starts TopicSubscribeTask. That task flips the item's flag and undoes both if the request
	 * fails.
	 */
	public final void toggleSubscribe(int index) {
		try {
			// مشترک شده است؟
			if (getAdapter().getItem(index).isSubscribed) {
				// غیر مشترک کن

				ImageView v = getChildViewAt(index + getHeaderOffset()).findViewById(R.id.subscribe_icon);
				// index + headerOffset turns the adapter index back into a list position, which is
				// what getChildViewAt expects.
				v.setVisibility(View.GONE);
			}
			// مشترک کن
			else {
				ImageView v = getChildViewAt(index + getHeaderOffset()).findViewById(R.id.subscribe_icon);
				v.setVisibility(View.VISIBLE);

			}

			// The task reads its item again by adapter index in onPreExecute.
			new TopicSubscribeTask(index).execute(new Void[] {});

		} catch (Exception ex) {
			Logger.logException(ex);
		} catch (Error ex) {
			Logger.logError(ex);
		}
	}

	/**
	 * Shares a topic row's title and web link through the system chooser. Forum rows and missing
	 * items are ignored.
	 */
	public final void shareTopic(int index) {
		try {
			// گرفتن اطلاعات تاپیک
			ForumItem item = getAdapter().getItem(index);
			if (item == null) {
				return;
			}

			if (item.type != ItemType.Topic) {
				return;
			}

			// ForumService builds the link from the module and the topic's id, title, forum and
			// announcement flag.
			String url = ForumService.getTopicUrl(forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);

			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			// The text is the title, a blank line and then the link, for example "Welcome\n\n"
			// followed by the URL.
			intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);

			intent.setType("text/plain");

			startActivity(Intent.createChooser(intent, getString(R.string.share)));

		} catch (Exception ex) {
			Logger.logException(ex);
		} catch (Error ex) {
			Logger.logError(ex);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// A refresh is ignored while a load is still running. Otherwise it clears the rows
				// and reloads from page 0.
				if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
					if (displayMode == DisplayMode.Subscribed) {
						// In Subscribed mode the manager's stored subscribed topics are cleared
						// first, so page 0 is fetched again rather than served from that store.
						appContext.forumManager.clearSubscribedTopics(moduleId);
					}

					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					page = -1;
					loadTask = new TopicLoadTask();
					loadTask.execute(new Void[] {});

				}
				break;

			// Same sign-in or new-topic flow as the floating button, here using the forumId field
			// directly.
			case R.id.menu_new_thread:
				if (!getForumModule().isSignedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					intent.putExtra("ARG_FORUM_ID", forumId);
					startActivityForResult(intent, 4);
				}

				break;
		}

		// Every item also goes to the superclass, and its result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Builds the search, refresh and new-topic items and sets the floating button state from
		// the display mode.
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.displaySettings.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			// مجاز به جستجو است؟
			if (!getForumModule().isSignedIn() && !getForumModule().isGuestSearchAllowed()) {
				// The search item ends up visible only when searching is allowed and the host is
				// MainActivity, which is also the only case where the SearchView is wired. Guests
				// see it only when the module allows guest search.
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);

				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);

				} else {
					searchMenuItem.setVisible(false);
				}
			}

			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem menuNewTopic = menu.findItem(R.id.menu_new_thread);
			// Starting a topic is offered only in Browse mode, where a forum id is known.
			menuNewTopic.setVisible(displayMode == DisplayMode.Browse);

			// showFab is kept so that later scroll gestures and a rebuilt view apply the same
			// choice.
			showFab = (displayMode == DisplayMode.Browse);
			if (showFab) {
				fab.show(false);
			} else {
				fab.hide(false);
			}

			// A white contrast color tints the icons white. Any other value tints them grey600.
			int contrastColor = ColorParser.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
			if (contrastColor == Color.WHITE) {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuTintUtils.tint(appContext, menuRefresh, R.color.white);

				menuNewTopic.setIcon(R.drawable.pencil_outline);
				MenuTintUtils.tint(appContext, menuNewTopic, R.color.white);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuTintUtils.tint(appContext, searchMenuItem, R.color.white);

			} else {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuTintUtils.tint(appContext, menuRefresh, R.color.grey600);

				menuNewTopic.setIcon(R.drawable.pencil_outline);
				MenuTintUtils.tint(appContext, menuNewTopic, R.color.grey600);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuTintUtils.tint(appContext, searchMenuItem, R.color.grey600);

			}
			// The subscribe toggle is hidden in the options menu. It is offered through the row
			// context menu instead.
			MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			toggleSubscribeItem.setVisible(false);

		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is enabled again each time the menu is prepared. The refresh handler itself
		// ignores taps during a load.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Aligns the query text to the locale's direction, collapses the view to an icon by default,
	 * and links it to the host's searchable configuration when the search service exists. Query
	 * and close events come back to this fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);

		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Submitting opens ForumSearchActivity for this module rather than filtering the list in
	 * place. Returning true marks the submit as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {

		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);

		// collapse
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			// The search field collapses after submit so it is not left open when the user
			// returns.
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling.
		return false;
	}

	@Override
	public boolean onClose() {
		// Returning false lets the SearchView run its default close behavior.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Screen tracking runs on every resume, not only the first.
		appContext.tracker.trackScreen(ScreenId.FeedArticleView);

		// setup actionbar click
		TextView v = getActivity().findViewById(R.id.app_bar_search);
		if (v != null) {
			// The host's app bar search text, when present, expands the menu's search view on tap.
			// That requires searchMenuItem to be set by onCreateOptionsMenu first.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			// The text entry is shown only when the search mode setting is 2.
			if (appContext.displaySettings.getSearchMode() == 2) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}

		this.setMenuVisibility(true);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onRefresh() {
		// The spinner is stopped after 1000 ms no matter how the load goes. The loading indicator,
		// not the spinner, tracks the actual request.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSwipeRefresh().setRefreshing(false);
			}
		}, 1000);

		// Same reset and reload as the menu refresh. A pull during a running load only shows the
		// spinner briefly.
		if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
			if (displayMode == DisplayMode.Subscribed) {
				appContext.forumManager.clearSubscribedTopics(moduleId);
			}

			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			page = -1;
			loadTask = new TopicLoadTask();
			loadTask.execute(new Void[] {});

		}
	}

	/**
	 * Loads one page for the current display mode and appends it to the adapter. The result lists
	 * are fields of this task and start null, so a mode that never fills a list leaves it null for
	 * onPostExecute.
	 */
	public class TopicLoadTask extends AsyncTaskBase<Void, Void, Boolean> {
		public boolean success = true;
		public String errorMessage;
		public List<TopicData> topics;
		public List<SubForum> subForums;
		public List<TopicData> stickyTopics;
		public List<TopicData> announcements;

		@Override
		public void onPreExecute() {
			// set is loading
			setLoading(true);

			// page -1 marks a fresh load. It turns paging back on and puts the loading footer back
			// when an earlier load removed it.
			if (getPage() == -1) {
				setCanLoadMore(true);
				if (getListView().getFooterViewsCount() == 0) {
					getListView().addFooterView(getFooterView());
				}
			}

			// The full-screen progress bar appears only when no rows are listed. Later pages rely
			// on the footer instead.
			if (getAdapter() == null || getAdapter().getCount() == 0) {
				showLoadingIndicator();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// Works on a local copy, so the shared page field changes only after a good
				// result.
				int currentPage = getPage();
				currentPage++;

				// Config is loaded lazily on first use.
				if (getForumModule().config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}

				// With no account loaded, the task signs in with the stored credentials when the
				// manager is signed out, then loads the account.
				if (getForumModule().account == null) {
					if (!appContext.forumManager.isSignedIn()) {
						String username = appContext.credentialStore.getUserName(getForumModule());
						String password = appContext.credentialStore.getPassword(getForumModule());
						appContext.forumManager.signIn(username, password);
					}

					appContext.forumManager.loadAccount(moduleId);
				}

				if (getDisplayMode() == DisplayMode.Browse) {
					// Only page 0 in Browse mode also fetches the sticky "TOP" list and the "ANN"
					// announcement list, so they appear once at the top of the list.
					if (currentPage == 0) {
						stickyTopics = appContext.forumManager.getTopics(moduleId, getForumId(), currentPage, getPageSize(), "TOP");
						announcements = appContext.forumManager.getTopics(moduleId, getForumId(), currentPage, getPageSize(),
								"ANN");
					}

					topics = appContext.forumManager.getTopics(moduleId, getForumId(), currentPage, getPageSize(), "");

				} else if (getDisplayMode() == DisplayMode.Subscribed) {
					// Subscribed mode adds the subscribed forums on page 0 only. onPostExecute
					// shows them as forum rows above the topics.
					topics = appContext.forumManager.getSubscribedTopics(moduleId, currentPage, getPageSize());
					if (currentPage == 0) {
						appContext.forumManager.loadSubscribedForums(moduleId);
						subForums = appContext.forumManager.getSubscribedForums(moduleId);
					}

				} else if (getDisplayMode() == DisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId, currentPage, getPageSize(), getUserName(), getUserId());

				} else if (getDisplayMode() == DisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, currentPage, getPageSize());

				} else if (getDisplayMode() == DisplayMode.Timeline) {
					topics = appContext.forumManager.getTimelineTopics(moduleId, currentPage, getPageSize());

				} else if (getDisplayMode() == DisplayMode.StartedBy) {
					// The started-by and replied-by lists come in one call with no page, so paging
					// is switched off and a failure reported in the result shows as a toast.
					ListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, getUserName(), getUserId());
					if (result != null) {
						topics = (List<TopicData>) result.data;
						success = result.success;
						errorMessage = result.message;
					}
					// can not load more
					setCanLoadMore(false);

				} else if (getDisplayMode() == DisplayMode.RepliedBy) {
					ListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, getUserName(), getUserId());
					if (result != null) {
						topics = (List<TopicData>) result.data;
						success = result.success;
						errorMessage = result.message;
					}
					setCanLoadMore(false);

				} else if (getDisplayMode() == DisplayMode.Search) {
					// Search pages through the query given in the arguments.
					topics = appContext.forumManager.searchTopics(moduleId, currentPage, getPageSize(), getSearchQuery());
				}

			} catch (Exception ex) {
				Logger.logException(ex);
				// Any exception yields false, which leads to the general error toast in
				// onPostExecute.
				return false;
			}

			return true;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		/**
		 * Shows any reported failure, or else merges sticky topics, announcements and sub-forums
		 * with the page, appends them to the adapter, updates paging and the footer, and picks the
		 * list or the empty view.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			try {
				// لغو شده و دیگر فرگمنت از کار افتاده
				if (!isAdded()) {
					// The fragment was detached while loading, and its views and resources can no
					// longer be used. Dropping the task makes a rebuilt view load the page again.
					setLoadTask(null);
					return;
				}

				// A failure reported by the manager shows its message when it has one, keeps
				// existing rows visible, and leaves page unchanged.
				if (success == false) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (getAdapter() != null && getAdapter().getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						getListView().setVisibility(View.GONE);
					}

					hideLoadingIndicator();

					return;
				}

				// Reaching here means doInBackground ran without an exception.
				if (result != null && result == true) {
					// nothing was loaded
					if (topics == null && subForums == null) {
						// When neither topics nor sub-forums came back, the empty view is shown
						// and page is not advanced.
						getListView().setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);

						hideLoadingIndicator();
						return;
					}

					// set page to next page
					incrementPage();

					// sticky اول لیست
					// add sticky

					if (getPage() == 0) {
						// add topic
						if (stickyTopics != null && stickyTopics.size() > 0) {
							// getPage() has already been advanced, so 0 means the first page. Each
							// item is inserted at index 0, which reverses its order and puts
							// announcements above stickies. For example, stickies [S1, S2],
							// announcements [A1] and topics [T1] become [A1, S2, S1, T1]. Deleted
							// entries are skipped.
							for (TopicData topic : stickyTopics) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isSticky = true;
								topics.add(0, topic);
							}
						}

						// می افزاید
						if (announcements != null && announcements.size() > 0) {
							// The announcement flag is set on each inserted topic so its row shows
							// the announcement marker.
							for (TopicData topic : announcements) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isAnnouncement = true;
								topics.add(0, topic);
							}
						}
					}

					// create topic items
					List<ForumItem> items = new ArrayList<ForumItem>();

					//subforum
					if (subForums != null && subForums.size() > 0) {
						// Sub-forum rows are added before the topic rows, so in Subscribed mode
						// they head the first page.
						for (SubForum subforum : subForums) {
							ForumItem i = new ForumItem();
							i.type = ItemType.Forum;
							i.forumId = subforum.id;
							i.forumName = subforum.name;
							i.hasNewPost = subforum.hasNewPost;
							items.add(i);
						}
					}
					
					//topic
					for (TopicData topic : topics) {
						// Each TopicData becomes a topic row that copies the display fields and
						// the moderation flags.
						ForumItem i = new ForumItem();
						i.type = ItemType.Topic;
						i.forumId = topic.forumId;
						i.topicId = topic.topicId;
						i.title = topic.title;
						i.isSticky = topic.isSticky;
						i.isAnnouncement = topic.isAnnouncement;
						i.isClosed = topic.isClosed;
						i.isDeleted = topic.isDeleted;
						i.replyCount = topic.replyCount;
						i.hasNewPost = topic.hasNewPost;
						i.viewCount = topic.viewCount;
						i.authorName = topic.authorName;
						i.authorUserName = topic.authorUserName;
						i.authorId = topic.authorId;
						i.likeCount = topic.likeCount;
						i.lastReplyTime = topic.lastReplyTime;
						i.postTime = topic.postTime;
						i.shortContent = topic.shortContent;
						i.avatarUrl = topic.avatarUrl;
						i.isSubscribed = topic.isSubscribed;
						i.canStick = topic.canStick;
						i.canClose = topic.canClose;
						i.canDelete = topic.canDelete;
						i.canApprove = topic.canApprove;
						i.canMove = topic.canMove;
						i.isApproved = topic.isApproved;
						i.isBanned = topic.isBanned;

						items.add(i);
					}
					
					if (getAdapter() == null) { // if adapter not exists
						// create adapter

						if (appContext.themeManager.isDarkTheme()) {
							// The first successful page creates the adapter with the theme's topic
							// card layout and attaches it to the list.
							setAdapter(new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark));
						} else {
							setAdapter(new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light));
						}
						getListView().setAdapter(getAdapter());
					} else { // if adapter exists
						// append items to adapter
						getAdapter().addAll(items);

						// ArrayAdapter.addAll above notifies the list. The adapter is attached
						// again only if the list lost it.
						if (getListView().getAdapter() == null) {
							getListView().setAdapter(getAdapter());
						}
					}

					// fewer items than a page: nothing more to load
					if (topics.size() < getPageSize()) {
						// The size includes stickies and announcements merged into page 0. For
						// example, with a page size of 20, 2 stickies plus 18 topics keep paging
						// on, while 13 topics alone end it.
						setCanLoadMore(false);
					}

					// remove footer
					if (!getCanLoadMore()) {
						// With paging off, the footer is removed so the end of the list does not
						// keep showing a loading row.
						getListView().removeFooterView(getFooterView());
					}

					// show the empty view when the adapter has no items
					if (getAdapter() == null || getAdapter().getCount() == 0) {
						// An empty adapter, for example an empty subscribed list, shows the empty
						// view instead of the list.
						getListView().setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else { // else show the list
						getListView().setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}

					// go to top
					if (getPage() == 0) {
						// A first page scrolls to the first row below the header, which also
						// resets the position after a refresh.
						getListView().setSelectionAfterHeaderView();
					}

					// is loading set to false
					setLoading(false);

					hideLoadingIndicator();

				} else {
					// handle error
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

					// Rows already listed stay, and a later scroll tries the page again.
					if (getAdapter() == null || getAdapter().getCount() == 0) {
						// The empty view is shown only when nothing at all is listed.
						getListView().setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					setLoading(false);
					hideLoadingIndicator();
				}

			} catch (Exception ex) {
				Logger.logException(ex);
			}

		}

	}

	/**
	 * Subscribes to or unsubscribes from one topic row, chosen by adapter index. toggleSubscribe
	 * has already updated the visible icon.
	 */
	public class TopicSubscribeTask extends AsyncTaskBase<Void, Void, TopicResult> {
		public int position;
		public ForumItem topic;

		/**
		 * position is an adapter index, not a list position.
		 */
		public TopicSubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showLoadingIndicator();

			try {
				// The item is read on the UI thread before the background step, which uses it.
				topic = getAdapter().getItem(position);
				if (topic == null) {
					// The task is cancelled when the index holds no item or a forum row.
					cancel(false);
					return;
				}

				if (topic.type != ItemType.Topic) {
					cancel(false);
					return;
				}

			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}

		@Override
		public TopicResult doInBackground(Void... params) {
			// The item's flag is flipped before the request is sent. If the request throws, null
			// is returned and onPostExecute flips it back and shows the standard error message.
			try {
				// مشترک شده است؟
				if (topic.isSubscribed) {
					// غیر مشترک کن
					topic.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);

				} else { // مشترک کن
					topic.isSubscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);

				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(TopicResult result) {
			// The progress bar is hidden whatever the outcome. On success no further change is
			// needed, since the item and its icon already show the new state.
			hideLoadingIndicator();

			if (result == null || result.success == false) {
				// The subscription did not change, so the item and its row show the old state again.
				topic.isSubscribed = !topic.isSubscribed;
				// notifyDataSetChanged rebinds the rows, and the row's icon follows the restored
				// flag through getView.
				getAdapter().notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}

				return;
			}

		}

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * Hides the floating button, and in MainActivity the toolbar and bottom bar, on an UP scroll
	 * state, and shows them on DOWN. Each call only acts when the current state differs, and the
	 * button is left alone unless showFab is set.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (showFab) {
				if (!fab.isHidden()) {
					fab.hide(true);
				}
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab) {
				if (fab.isHidden()) {
					fab.show(true);
				}
			}
		}

		// mainActivity is set only when the host is MainActivity, so other hosts keep their bars
		// fixed.
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarVisible()) {
					mainActivity.hideToolbar(null);
					appContext.bottomBar.hide();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarVisible()) {
					mainActivity.showToolbar(null);
					appContext.bottomBar.show();
				}
			}
		}
	}

	/**
	 * Fades the progress bar out and sets it GONE when the animation ends through
	 * AnimationHideListener. It does nothing once the fragment has no view.
	 */
	public final void hideLoadingIndicator() {
		try {
			if (this.getView() != null) {
				ProgressBar progressBar = this.getView().findViewById(R.id.progress);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOutAnimation.setAnimationListener(new AnimationHideListener(progressBar));
				progressBar.startAnimation(fadeOutAnimation);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Hides its progress bar at the end of the fade so the bar stops taking layout space.
	 */
	public class AnimationHideListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public AnimationHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the progress bar at once. A missing view or bar throws and is only logged.
	 */
	public final void showLoadingIndicator() {
		try {
			ProgressBar progressBar = this.getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Takes a list position that counts the header, and returns that row's view only while it is
	 * on screen; any other position gives null. ListView children hold only the visible rows, so
	 * with the first visible position at 5, position 7 is child 2.
	 */
	public final View getChildViewAt(int index) {
		try {
			if (index < this.getListView().getFirstVisiblePosition() || index > this.getListView().getLastVisiblePosition()) {
				return null;
			} else {
				return this.getListView().getChildAt(index - this.getListView().getFirstVisiblePosition());
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}

		return null;
	}

	// *** getter setter ***

	public MultiSwipeRefreshLayout getSwipeRefresh() {
		return swipeRefresh;
	}

	public boolean getCanLoadMore() {
		return canLoadMore;
	}

	/**
	 * Set from the background thread in the started-by and replied-by modes, and from onPreExecute
	 * and onPostExecute on the UI thread.
	 */
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

	public boolean getLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public ForumTopicAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ForumTopicAdapter adapter) {
		this.adapter = adapter;
	}

	public ForumData getForumModule() {
		return forumModule;
	}

	public String getForumId() {
		return forumId;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Called only in onPostExecute after a page returns data, so a failed page is requested again
	 * next time.
	 */
	public void incrementPage() {
		page++;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public int getPageSize() {
		return pageSize;
	}

	public TopicLoadTask getLoadTask() {
		return loadTask;
	}

	/**
	 * onPostExecute sets this to null when the fragment is detached, so a rebuilt view starts a
	 * fresh load.
	 */
	public void setLoadTask(TopicLoadTask loadTask) {
		this.loadTask = loadTask;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public int getHeaderOffset() {
		return headerOffset;
	}

	public ObservableListView getListView() {
		return listView;
	}

	public View getFooterView() {
		return footerView;
	}
}
