/*
 * Shows a paged, scrollable list of forum conversations for one module and hands a tapped
 * conversation to the host activity. LoadConversationsTask fetches page+1 in the background. On
 * success it advances page, builds ConversationAdapter for the first page or appends to it
 * afterwards, and drops the loading footer once a short page arrives. The scroll listener starts
 * the next load when the last row shows and the previous task has finished. Refresh and a
 * new-conversation result clear the adapter, reset page to -1 and reload. Fields outlive the view,
 * so onActivityCreated reattaches a finished adapter instead of reloading.
 */
package app.forum.ui;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import app.common.ColorUtils;
import app.common.DateUtils;
import app.common.DisplayUtils;
import app.common.ErrorLogger;
import app.model.forum.ConversationPage;
import app.model.forum.ForumConversation;
import app.model.forum.ForumModule;
import app.service.result.ServiceResult;
import app.util.BackgroundTask;
import app.util.IconTintUtils;

import in.svnenglishschool.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationFragment extends Fragment {
	public ApplicationContext appContext;

	public View footerView;
	public ListView listView;
	public LoadConversationsTask loadTask;
	/**
	 * Index of the last page loaded successfully, where -1 means none, so the first request asks
	 * for page 0. It is only incremented on success, so a failed request retries the same page.
	 */
	public int page = -1;
	/**
	 * Number of rows requested per page; a response with fewer rows than this ends paging.
	 */
	public int pageSize = 20;
	/**
	 * Cleared by a short page and set again by resumePaging; while it is false the scroll listener
	 * starts no load.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll listener together with the loadTask status before another load starts;
	 * reset to false after a successful page.
	 */
	public boolean loading = false;
	public ConversationAdapter adapter;
	public long moduleId;
	public TextView emptyView;
	/**
	 * The host activity, cast in onAttach; openConversation passes it the module id and the
	 * conversation id.
	 */
	public OnConversationSelectedListener listener;
	public ForumModule forumModule;

	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Row views are cached in each inflated row's tag, so getView looks them up once per row
	 * rather than on every rebind.
	 */
	public class ViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView shortContentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Adapter for the conversation list items
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		/**
		 * This is the same list instance that ArrayAdapter stores, so addAll and clear made
		 * through the adapter are what getView reads here.
		 */
		public List<ForumConversation> conversations;
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		/**
		 * The row layout that getView actually inflates; the resource passed to super only serves
		 * ArrayAdapter's default view, which getView overrides.
		 */
		public int layoutResId;

		public ConversationAdapter(Context context, int resource, List<ForumConversation> objects,
				int layoutCardResId) {
			super(context, resource, objects);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = objects;
			this.layoutResId = layoutCardResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				ViewHolder holder;
				// Views are inflated and cached only for a fresh row; a recycled convertView
				// already carries its ViewHolder in its tag.
				if (view == null) {
					view = inflater.inflate(layoutResId, null, false);
					holder = new ViewHolder();
					holder.authorView = view.findViewById(R.id.conversationauthor);
					holder.timeView = view.findViewById(R.id.conversationtime);
					holder.titleView = view.findViewById(R.id.conversationtitle);
					holder.shortContentView = view.findViewById(R.id.shortcontent);
					holder.avatarView = view.findViewById(R.id.usericon);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				ForumConversation conversation = conversations.get(position);

				// Author
				String iconUrl = null;
				String author = null;
				// participants maps the author id to a map of fields. icon_url is read as a
				// string, while username arrives as bytes and is decoded with the platform default
				// charset.
				if (conversation.participants != null) {
					if (conversation.participants.containsKey(conversation.authorId)) {
						HashMap<String, Object> au = (HashMap<String, Object>) conversation.participants
								.get(conversation.authorId);
						if (au.containsKey("icon_url")) {
							iconUrl = (String) au.get("icon_url");
						}
						if (au.containsKey("username")) {
							author = new String((byte[]) au.get("username"));
						}
					}

					// A missing or empty icon URL falls back to the bundled avatar for the dark or
					// light theme. Otherwise Fresco loads the URL and reuses this view's previous
					// controller.
					if (iconUrl != null && iconUrl.length() > 0) {
						Uri uri = Uri.parse(iconUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
								.setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();
						holder.avatarView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView.setImageResource(R.drawable.default_avatar_light);
						}
					}
				}

				// When no username was found, the raw author id is shown.
				if (author == null) {
					author = conversation.authorId;
				}
				holder.authorView.setText(author);

				// Time
				if (conversation.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// A conversation dated today shows only its time, and one from any other day
					// shows only its date, both in the device time zone.
					if (DateUtils.isSameDay(conversation.date, new Date())) {
						holder.timeView
								.setText(DateUtils.formatTime(appContext, conversation.date, TimeZone.getDefault()));
					} else {
						holder.timeView
								.setText(DateUtils.formatDate(appContext, conversation.date, TimeZone.getDefault()));
					}
				} else {
					// An undated row shows an empty time, so a recycled row does not keep the
					// earlier row's time.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView
							.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView
							.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView
							.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.shortContentView
							.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView
							.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView
							.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView
							.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.shortContentView
							.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Title
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return view;
		}

	}

	/**
	 * Background task to load conversations
	 */
	public class LoadConversationsTask extends BackgroundTask<Void,Void,ServiceResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			// Show loading indicator
			emptyView.setVisibility(View.GONE);
			showLoadingIndicator();
		}

		@Override
		public ServiceResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Requests the page after the last one loaded; with page at -1 this is page 0.
				// Exceptions are logged and become a null result, which onPostExecute handles as
				// an error.
				return appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(ServiceResult<ConversationPage> result) {
			// All UI work is skipped if the fragment was detached while the request ran.
			if (!isAdded()) return;

			if (result != null && result.success && result.data != null && result.data.conversations != null
					&& result.data.conversations.size() >= 0) {
				page++;

				// The first successful page builds the adapter over the returned list, using the
				// dark or light card layout. Later pages append to it, and a ListView rebuilt
				// after view recreation has no adapter yet, so the adapter is attached here.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					}

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// Example: with pageSize 20, a response of 13 rows sets hasMore false and removes
				// the footer, so scrolling starts no more loads. A full page of 20 leaves paging
				// on, and the next request may return 0 rows, which ends it.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (hasMore == false) {
					listView.removeFooterView(footerView);
				}

				// The empty message replaces the list only when nothing at all has been loaded,
				// not merely nothing on this page.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page, the list moves to the first row below the spacer header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideLoadingIndicator();
			} else { // Error
				// Conversations already loaded stay in view.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// The service's own message is preferred; the standard error string is used when
				// that message is null or empty.
				String message;
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			// Runs on both outcomes, so the progress bar also fades out after an error.
			hideLoadingIndicator();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Reads the theme's actionBarSize attribute as a pixel size, returning -1 if it does not
	 * resolve. The TypedArray is recycled before returning.
	 */
	public int getActionBarSize() {
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();

		try {
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionbar = activity.getSupportActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);


			// The module id comes from the arguments set by the parent fragment under
			// ARG_MODULE_ID. forumModule is looked up from it for the sign-in check in the menu.
			moduleId = getArguments().getLong(ARG_MODULE_ID);
			forumModule = appContext.forumManager.getModule(moduleId);

			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);
			// A header view that reserves the action bar height plus 2dp at the top of the list.
			// It takes list position 0, which openConversation accounts for.
			View actionBarSpacerView = new View(getActivity());
			actionBarSpacerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					getActionBarSize() + DisplayUtils.dpToPx(appContext, 2.0F)));
			actionBarSpacerView.setMinimumHeight(getActionBarSize());
			actionBarSpacerView.setClickable(true);
			listView.addHeaderView(actionBarSpacerView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}
			});

			// Load the next page when the end of the list is reached
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// A load fires only when the last row, including the footer, is on screen and
					// paging is still open. The loading flag must also be clear and the previous
					// task finished, so a task still running blocks a second request for the same
					// page.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem
							+ visibleItemCount == totalItemCount) {
						if (!loading && loadTask != null
								&& loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadTask = new LoadConversationsTask();
							loadTask.execute();
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});

			// ListView footer loading indicator
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView,
						false);
				listView.addFooterView(footerView);
			}

			// A retained loadTask means loading began before this view was built. A finished task
			// reattaches the existing adapter and shows the list or the empty message according to
			// its count. A running task is left alone, and its onPostExecute attaches the adapter.
			// Only the first creation starts a load here.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 comes from the new-conversation menu action. Result code 1 triggers a
		// full reload from the first page, with the same steps as refresh.
		if (requestCode == SELECT_NEW_CONVERSATION_REQUEST_CODE && resultCode == 1) {
			// Refresh list after posting new conversation
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			resumePaging();
			page = -1;
			loadTask = new LoadConversationsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnConversationSelectedListener; otherwise attaching
			// fails with a ClassCastException that names the activity.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets onCreateOptionsMenu add the refresh and new-conversation actions.
		this.setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			// Set Menu Icons
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenuItem = menu.findItem(R.id.menu_new_conversation);
			// Icons are tinted white when the theme's action bar background parses to white, and
			// grey600 for any other colour.
			if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				IconTintUtils.tint(appContext, refreshMenuItem, R.color.white);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				IconTintUtils.tint(appContext, newConversationMenuItem, R.color.white);
			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				IconTintUtils.tint(appContext, refreshMenuItem, R.color.grey600);
				newConversationMenuItem.setIcon(R.drawable.pencil_outline);
				IconTintUtils.tint(appContext, newConversationMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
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
				// Signed-in users open the compose screen for a result with request code 8. Others
				// go to sign-in without a result, so the list is not reloaded on return.
				if (forumModule.isLoggedIn()) {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra(ARG_MODULE_ID, moduleId);
					getActivity().startActivityForResult(intent, SELECT_NEW_CONVERSATION_REQUEST_CODE);
				} else {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra(ARG_MODULE_ID, moduleId);
					getActivity().startActivity(intent);
				}

				break;
			case R.id.menu_refresh:
				// Refresh is ignored while a load is running, so two tasks never advance page at
				// once. Otherwise it empties the adapter, reopens paging, resets page to -1 and
				// requests page 0.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					// Refresh ListView
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					resumePaging();
					page = -1;
					loadTask = new LoadConversationsTask();
					loadTask.execute();
				}

				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * A reload pages again, even after a short page removed the loading footer.
	 */
	public final void resumePaging() {
		// Reopens paging and adds the footer back only when none is present, so repeated calls do
		// not stack footers.
		hasMore = true;
		if (listView.getFooterViewsCount() == 0) {
			footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
			listView.addFooterView(footerView);
		}
	}

	public final void openConversation(int position) {
		// Position is offset by the list header. The loading footer has no conversation.
		if (adapter == null || position < 1 || position > adapter.getCount()) return;
		// Example: with 5 loaded rows, positions 1 to 5 map to items 0 to 4. Position 0 is the
		// header and 6 is the footer, and both are ignored.
		ForumConversation conversation = adapter.getItem(position - 1);
		// The chosen conversation is already in forumCache.selectedConversation by the time the
		// listener runs.
		appContext.forumCache.selectedConversation = conversation;

		listener.onConversationSelected(moduleId, conversation.id);
	}

	/**
	 * Show loading indicator
	 */
	public final void showLoadingIndicator() {
		try {
			// Any failure, including a missing view, is logged rather than thrown.
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Hide loading indicator
	 */
	public final void hideLoadingIndicator() {
		try {
			// The progress bar fades out with fade_out_fast. FadeOutListener sets it to GONE when
			// the animation ends, because the animation alone does not change its visibility.
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * The request code that onActivityResult matches in order to reload after a new conversation
	 * is posted.
	 */
	static final int SELECT_NEW_CONVERSATION_REQUEST_CODE = 8;
	/**
	 * The key for the module id, used both in this fragment's arguments and in the intent extras
	 * sent to the compose and sign-in activities.
	 */
	public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
}
