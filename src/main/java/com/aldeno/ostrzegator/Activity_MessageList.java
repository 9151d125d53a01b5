package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The launcher and main list of active messages, read ones included. While resumed, a timer
 * rebuilds the list when the repository or the device location changes, or a message starts or ends.
 */
public class Activity_MessageList extends Activity implements TaskRunner.TaskFinishedListener<String>, TimerUpdater.TimerUpdateListener {
	private static final int ACTIVITY_RESULT_MESSAGE = 1;
	private static final int ACTIVITY_RESULT_SETTINGS = 2;
	private static final int ACTIVITY_RESULT_WARNINGS = 3;
	private static final int ACTIVITY_RESULT_FILTER = 4;

	/**
	 * Card type for every row, read by the adapter: 0 full card, 1 short card (option 7).
	 */
	static int listSize;
	/**
	 * In-memory only; the adapter highlights the rows whose ids it holds.
	 */
	IdSet idSetSelected = new IdSet();
	/**
	 * Size of idSetSelected; above 0 a tap toggles selection instead of running the tap gesture.
	 */
	int selected;
	int menuMessageId;

	private final Repository repository = new Repository();
	/**
	 * Given to the adapter, so it is only changed in place.
	 */
	private final ArrayList<Message> messages = new ArrayList<>();
	private final GeoPoint lastDevLocation = new GeoPoint();
	private final TaskRunner<String> taskRunner = new TaskRunner<>();
	private final int[] gestureActionCache = new int[4];
	private RecyclerView recyclerView;
	private MessageList_RecyclerViewAdapter recyclerViewAdapter;
	private SwipeCallback swipeCallback;
	private TimerUpdater timerCheckListUpdate;
	/**
	 * Theme (option 1) and font scale (option 15) this instance was built with; Settings does not
	 * report their change, so onResume compares them.
	 */
	private int theme, fontScale;
	/**
	 * The nearest time (s) at which a message refreshList went through starts or ends; read by the timer.
	 */
	private volatile long nextChange = Long.MAX_VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		// nothing else creates them on a fresh install
		Tools.makeAppDirectories(this);
		// data of version 3.x is upgraded first, because it carries the intro phase
		if (getSharedPreferences("com.aldeno.ostrzegator.PREFS", MODE_PRIVATE).getString("komunikatyUUID", "").length() > 0)
			Version.upgrade(this, 3_000_001);
		if (Tools.s2i(Tools.loadOneLineFromFile(this, "config/introPhase"), 0) < 1000) {
			startActivity(new Intent(this, Activity_Intro.class));
			finish();
			return;
		}
		Settings.ensureLanguageLoaded(this);
		setContentView(R.layout.activity_messagelist);
		theme = Settings.getInt(this, Settings.OPT_COLOR_THEME);
		fontScale = Settings.getInt(this, Settings.OPT_FONT_SCALE);
		listSize = Settings.getBool(this, Settings.OPT_SHOW_SHORT_LIST) ? 1 : 0;

		recyclerView = findViewById(R.id.MessageList_RecyclerView);
		recyclerView.setAdapter(recyclerViewAdapter = new MessageList_RecyclerViewAdapter(this, messages));
		enableSwipe();
		refreshList();

		Repository.feedDownload(this, false, taskRunner, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (theme != Settings.getInt(this, Settings.OPT_COLOR_THEME) || fontScale != Settings.getInt(this, Settings.OPT_FONT_SCALE)) {
			recreate();
			return;
		}
		// gestures may have been changed in Settings
		setupGestures();
		boolean fromNotification;
		Locks.lock(this, "fromNotification");
		try {
			fromNotification = Tools.loadOneLineFromFile(this, "config/fromNotification").equals("1");
			Tools.removeFile(this, "config/fromNotification");
		} finally {
			Locks.unlock(this, "fromNotification");
		}
		if (fromNotification) {
			refreshList();
			recyclerView.scrollToPosition(0);
		}
		findViewById(R.id.MessageList_HeaderWarningIcon).setVisibility(Activity_Warnings.areWarnings(this, new Places(this)) ? View.VISIBLE : View.GONE);
		timerCheckListUpdate = new TimerUpdater(this, Const.MESSAGES_CHECK_DELAY, Const.MESSAGES_CHECK_ID);
	}

	@Override
	protected void onPause() {
		if (timerCheckListUpdate != null)
			timerCheckListUpdate.askToStop();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu first, then the selection, and only then the screen.
		if (findViewById(R.id.MessageList_MenuCurtain).getVisibility() == View.VISIBLE)
			onMenuCurtainClick(null);
		else if (selected > 0)
			clearSelection();
		else
			super.onBackPressed();
	}

	@Override
	public void callback_onTaskFinished(int taskId, String result, Exception exception) {
		if (taskId == 2) {
			Settings.setBool(this, Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS, false);
			refreshList();
		}
	}

	/**
	 * Runs on the timer thread; the rebuild itself is posted to the UI thread.
	 */
	@Override
	public void callback_onTimerUpdate(int timerId) {
		GeoPoint devLocation = new GeoPoint();
		Receiver_Location.getDevLocation(this, devLocation);
		if (Repository.loadRepositoryUpdateTime(this) != repository.lastUpdateTime || devLocation.lat != lastDevLocation.lat || devLocation.lng != lastDevLocation.lng
			|| System.currentTimeMillis() / 1000L >= nextChange)
			runOnUiThread(this::refreshList);
	}

	//*************** BUILDING THE LIST ***************

	/**
	 * Chooses the messages as Receiver_Widget.setMessages does, read ones included. Ids listed for
	 * the first time are also queued in messagesToSend, which the next feed reports.
	 */
	void refreshList() {
		if (repository.messages == null || Repository.loadRepositoryUpdateTime(this) != repository.lastUpdateTime)
			repository.loadFromFiles(this, true, true, false, true);
		Places places = new Places(this);
		Filters filters = new Filters(this);
		Receiver_Location.getDevLocation(this, lastDevLocation);
		// option 5: only the user's places count, not the device location
		GeoPoint devLocation = Settings.getBool(this, Settings.OPT_ONLY_PLACES) ? null : lastDevLocation;
		IdSet categories = new IdSet(this, "categoriesSelected", true);
		IdSet messagesDeleted = new IdSet(this, "messagesDeleted", true);
		IdSet messagesRead = new IdSet(this, "messagesRead", true);
		IdSet messagesLocated = new IdSet(this, "messagesLocated", true);
		int showLocated = Settings.getInt(this, Settings.OPT_SHOW_MESSAGES_LOCATED);
		long now = System.currentTimeMillis() / 1000L;
		int weekDay = Tools.getWeekDay();
		int hour = Tools.getHour();

		ArrayList<Message> messagesNew = new ArrayList<>();
		IdSet shown = new IdSet();
		nextChange = Long.MAX_VALUE;
		for (Message m : repository.messages.values()) {
			if (m.timeStart > now)
				nextChange = Math.min(nextChange, m.timeStart);
			else if (m.timeExpires >= now)
				nextChange = Math.min(nextChange, m.timeExpires + 1);
			boolean read = messagesRead.contains(m.messageId);
			// isActive also fills activePlaces, which the card shows
			if (!m.isActive(places, filters, weekDay, hour, now, categories, messagesDeleted, -1, devLocation, null, messagesLocated, read, showLocated))
				continue;
			Category c = repository.getCategoryById(m.categoryId);
			m.categoryName = c != null ? c.getName() : "";
			m.unread = !read;
			messagesNew.add(new Message(m));
			shown.add(m.messageId);
		}
		sortMessages(messagesNew);

		IdSet listedNow = new IdSet(shown);
		listedNow.removeAll(new IdSet(this, "messagesListed", true));
		if (listedNow.size() > 0) {
			IdSet.addAll_atomic(this, "messagesListed", listedNow);
			IdSet.addAll_atomic(this, "messagesToSend", listedNow);
		}

		idSetSelected.retainAll(shown);
		showMessages(messagesNew);
		showHideMenuSelected();
	}

	/**
	 * Newest first; unread first when option 8 is on. The second sort is stable, so it keeps the
	 * time order within the unread and the read part.
	 */
	private void sortMessages(List<Message> list) {
		Collections.sort(list, new MessageWidgetComparator());
		if (Settings.getBool(this, Settings.OPT_SHOW_UNREAD_FIRST))
			Collections.sort(list, (m1, m2) -> Boolean.compare(m2.unread, m1.unread));
	}

	/**
	 * Replaces the shown list and tells the adapter only what changed.
	 */
	private void showMessages(ArrayList<Message> messagesNew) {
		DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtilCallback(messages, messagesNew));
		messages.clear();
		messages.addAll(messagesNew);
		diff.dispatchUpdatesTo(recyclerViewAdapter);

		int unread = 0;
		for (Message m : messages)
			if (m.unread)
				unread++;
		String subtitle = getString(R.string.MessageList_Liczba_komunikatów, messages.size(),
			getString(Tools.pluralName(messages.size(), R.string.MessageList_komunikat1, R.string.MessageList_komunikat2, R.string.MessageList_komunikat5)));
		if (unread > 0)
			subtitle += getString(R.string.MessageList_Liczba_nowych, unread);
		((TextView) findViewById(R.id.MessageList_HeaderSubtitle)).setText(Tools.fromHtml(subtitle));
		findViewById(R.id.MessageList_EmptyInfo).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private Message findMessage(int messageId) {
		for (Message m : messages)
			if (m.messageId == messageId)
				return m;
		return null;
	}

	//*************** ACTIONS ***************

	private void setupGestures() {
		// gesture 1 left (option 10), 2 right (11), 3 click (12), 4 long click (13)
		for (int i = 0; i < gestureActionCache.length; i++)
			gestureActionCache[i] = Settings.getInt(this, Settings.OPT_GESTURE_LEFT + i);
		swipeCallback.setMoveLeftRight(gestureActionCache[0] != Settings.GESTURE_NOTHING, gestureActionCache[1] != Settings.GESTURE_NOTHING);
		swipeCallback.setIconLeftRight(gestureActionCache[0], gestureActionCache[1]);
	}

	private void enableSwipe() {
		swipeCallback = new SwipeCallback(this) {
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				int position = viewHolder.getAdapterPosition();
				// a row the action leaves untouched is rebound, so it slides back
				if (actionForGesture(direction == ItemTouchHelper.LEFT ? Settings.GESTURE_LEFT_ID : Settings.GESTURE_RIGHT_ID, messages.get(position), position))
					recyclerViewAdapter.notifyItemChanged(position);
			}
		};
		new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
	}

	/**
	 * Returns true when the row stays as it was, so a swiped row must be rebound; the other
	 * actions update the rows themselves. The position is not needed, because the message is
	 * looked up again after the list may have changed.
	 */
	boolean actionForGesture(int gesture, Message m, int position) {
		return actionDo(gestureActionCache[gesture - 1], m);
	}

	private boolean actionDo(int action, Message m) {
		switch (action) {
			case Settings.GESTURE_SHOW:
				actionShow(m);
				return true;
			case Settings.GESTURE_DELETE:
				deleteMessages(Collections.singletonList(m));
				return false;
			case Settings.GESTURE_MARK_AS_READ:
				setUnread(Collections.singletonList(m), !m.unread);
				return false;
			case Settings.GESTURE_SHOW_MENU:
				menuMessageId = m.messageId;
				showHideMessageMenu(true);
				return true;
			case Settings.GESTURE_MARK:
				if (!idSetSelected.remove(m.messageId))
					idSetSelected.add(m.messageId);
				recyclerViewAdapter.notifyItemChanged(messages.indexOf(m));
				showHideMenuSelected();
				return false;
			default:
				return false;
		}
	}

	private void actionShow(Message m) {
		Intent intent = messageIntent(Activity_Message.class, m);
		intent.putExtra("placesDetected", m.activePlaces2str());
		startActivityForResult(intent, ACTIVITY_RESULT_MESSAGE);
		if (m.unread)
			setUnread(Collections.singletonList(m), false);
	}

	private Intent messageIntent(Class<?> activity, Message m) {
		StringBuilder messageStr = new StringBuilder();
		m.appendToStringBuilder(messageStr);
		return new Intent(this, activity).putExtra("message", messageStr.toString());
	}

	/**
	 * The shown messages are replaced by changed copies, so the diff sees the change. They are
	 * re-sorted at once only when option 44 forces it for the unread-first order.
	 */
	private void setUnread(List<Message> list, boolean unread) {
		ArrayList<Message> messagesNew = new ArrayList<>(messages);
		for (Message m : list) {
			if (unread)
				IdSet.remove_atomic(this, "messagesRead", m.messageId);
			else
				IdSet.add_atomic(this, "messagesRead", m.messageId);
			Message changed = new Message(m);
			changed.unread = unread;
			messagesNew.set(messagesNew.indexOf(m), changed);
		}
		if (Settings.getBool(this, Settings.OPT_SHOW_UNREAD_FIRST) && Settings.getBool(this, Settings.OPT_FORCE_UNREAD_SORT))
			sortMessages(messagesNew);
		showMessages(messagesNew);
		Receiver_Widget.updateWidgets(getApplication());
	}

	private void deleteMessages(List<Message> list) {
		ArrayList<Message> messagesNew = new ArrayList<>(messages);
		for (Message m : list) {
			IdSet.add_atomic(this, "messagesDeleted", m.messageId);
			idSetSelected.remove(m.messageId);
			messagesNew.remove(m);
		}
		showMessages(messagesNew);
		showHideMenuSelected();
		Tools.toast(this, getString(list.size() == 1 ? R.string.Komunikat_usunięty : R.string.MessageList_Usunięto_zaznaczone), Toast.LENGTH_SHORT);
		Receiver_Widget.updateWidgets(getApplication());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		boolean refresh = false;
		switch (requestCode) {
			case ACTIVITY_RESULT_MESSAGE:
				int messageId = data.getIntExtra("messageId", -1);
				if (data.getBooleanExtra("messageFullBodyDownloaded", false)) {
					// both copies, so the next show passes the full body
					for (Message m : new Message[]{repository.getMessageById(messageId), findMessage(messageId)})
						if (m != null)
							m.body = data.getStringExtra("fullBody");
				}
				// Activity_Message has already stored the deletion
				if (data.getBooleanExtra("messageDeleted", false)) {
					refresh = true;
					Receiver_Widget.updateWidgets(getApplication());
				}
				refresh |= data.getBooleanExtra("filterChanged", false);
				break;
			case ACTIVITY_RESULT_SETTINGS:
				int size = Settings.getBool(this, Settings.OPT_SHOW_SHORT_LIST) ? 1 : 0;
				if (size != listSize) {
					listSize = size;
					// every row needs the other card layout
					recyclerViewAdapter.notifyDataSetChanged();
				}
				// the list build reloads filters and places itself
				refresh = data.getBooleanExtra("changeRequiresListRefresh", false) || data.getBooleanExtra("changeRequiresFilterReload", false) || data.getBooleanExtra("changeRequiresPlacesReload", false);
				break;
			case ACTIVITY_RESULT_WARNINGS:
				refresh = data.getBooleanExtra("placesChanged", false);
				break;
			case ACTIVITY_RESULT_FILTER:
				refresh = data.getBooleanExtra("filterChanged", false);
				break;
		}
		if (refresh)
			refreshList();
	}

	//*************** HEADER, MENUS AND SELECTION ***************

	public void onWarningsClick(View view) {
		startActivityForResult(new Intent(this, Activity_Warnings.class), ACTIVITY_RESULT_WARNINGS);
	}

	public void onMenuClick(View view) {
		findViewById(R.id.MessageList_MenuDeveloper).setVisibility(Settings.getBool(this, Settings.OPT_DEVELOPER_ON) ? View.VISIBLE : View.GONE);
		showHideMenu(true);
	}

	/**
	 * Both menus share the curtain; only one of them is open at a time.
	 */
	private void showHideOverlay(int menuId, boolean show) {
		View menu = findViewById(menuId);
		if ((menu.getVisibility() == View.VISIBLE) == show)
			return;
		View curtain = findViewById(R.id.MessageList_MenuCurtain);
		menu.setVisibility(show ? View.VISIBLE : View.GONE);
		curtain.setVisibility(show ? View.VISIBLE : View.GONE);
		curtain.announceForAccessibility(getString(show ? R.string.Pokazała_się_lista_wyboru_TB : R.string.Schowano_listę_wyboru_TB));
	}

	void showHideMenu(boolean show) {
		showHideOverlay(R.id.MessageList_Menu, show);
	}

	void showHideMessageMenu(boolean show) {
		if (show) {
			Message m = findMessage(menuMessageId);
			if (m == null)
				return;
			((TextView) findViewById(R.id.MessageList_MessageMenuRead)).setText(m.unread ? R.string.MessageList_Oznacz_przeczytany : R.string.MessageList_Oznacz_nieprzeczytany);
			findViewById(R.id.MessageList_MessageMenuMap).setVisibility(m.placeRangeCnt > 0 || m.placeEventCnt > 0 ? View.VISIBLE : View.GONE);
		}
		showHideOverlay(R.id.MessageList_MessageMenu, show);
	}

	public void onMenuCurtainClick(View view) {
		showHideMenu(false);
		showHideMessageMenu(false);
	}

	public void onSettingsClick(View view) {
		showHideMenu(false);
		startActivityForResult(new Intent(this, Activity_Settings.class), ACTIVITY_RESULT_SETTINGS);
	}

	public void onReportClick(View view) {
		showHideMenu(false);
		startActivity(new Intent(this, Activity_ReportCategoryList.class));
	}

	public void onAboutClick(View view) {
		showHideMenu(false);
		startActivity(new Intent(this, Activity_About.class));
	}

	public void onDebugClick(View view) {
		showHideMenu(false);
		startActivity(new Intent(this, Activity_Debug.class));
	}

	public void onDebugMapClick(View view) {
		showHideMenu(false);
		startActivity(new Intent(this, Activity_DebugMap.class));
	}

	/**
	 * The item's tag is a gesture action (Settings.GESTURE_*), or "map" or "filter".
	 */
	public void onMessageMenuClick(View view) {
		showHideMessageMenu(false);
		Message m = findMessage(menuMessageId);
		if (m == null)
			return;
		String tag = view.getTag().toString();
		if (tag.equals("map"))
			startActivity(messageIntent(Activity_MessageMap.class, m));
		else if (tag.equals("filter"))
			startActivityForResult(messageIntent(Activity_Filter.class, m), ACTIVITY_RESULT_FILTER);
		else
			actionDo(Tools.s2i(tag, 0), m);
	}

	void showHideMenuSelected() {
		selected = idSetSelected.size();
		findViewById(R.id.MessageList_MenuSelected).setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.MessageList_MenuSelectedCount)).setText(getString(R.string.MessageList_Zaznaczono, selected));
	}

	private void clearSelection() {
		idSetSelected = new IdSet();
		recyclerViewAdapter.notifyItemRangeChanged(0, messages.size());
		showHideMenuSelected();
	}

	private ArrayList<Message> getSelectedMessages() {
		ArrayList<Message> list = new ArrayList<>();
		for (Message m : messages)
			if (idSetSelected.contains(m.messageId))
				list.add(m);
		return list;
	}

	public void onSelectedReadClick(View view) {
		setUnread(getSelectedMessages(), false);
		clearSelection();
	}

	public void onSelectedDeleteClick(View view) {
		deleteMessages(getSelectedMessages());
	}

	/**
	 * Shares the selected messages as one text with the footnote only after the last one.
	 */
	public void onSelectedShareClick(View view) {
		ArrayList<Message> list = getSelectedMessages();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
			list.get(i).toShare(this, text, i == list.size() - 1);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		startActivity(Intent.createChooser(intent, getString(R.string.Udostępnij_komunikat)));
		clearSelection();
	}

	public void onSelectedCloseClick(View view) {
		clearSelection();
	}


	// ***********************************************************************************************************************
	// *** nested classes ****************************************************************************************************
	// ***********************************************************************************************************************

	/**
	 * Newest timeStart first, then the higher id. Also orders the widget list.
	 */
	static class MessageWidgetComparator implements Comparator<Message> {
		@Override
		public int compare(Message m1, Message m2) {
			if (m1.timeStart != m2.timeStart)
				return Long.compare(m2.timeStart, m1.timeStart);
			return Integer.compare(m2.messageId, m1.messageId);
		}
	}

	private static class DiffUtilCallback extends DiffUtil.Callback {
		private final List<Message> messagesOld;
		private final List<Message> messagesNew;
		DiffUtilCallback(List<Message> messagesOld, List<Message> messagesNew) {
			this.messagesOld = messagesOld;
			this.messagesNew = messagesNew;
		}
		@Override
		public int getOldListSize() {
			return messagesOld.size();
		}
		@Override
		public int getNewListSize() {
			return messagesNew.size();
		}
		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			return messagesOld.get(oldItemPosition).messageId == messagesNew.get(newItemPosition).messageId;
		}
		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			return !messagesOld.get(oldItemPosition).isDifferentForList(messagesNew.get(newItemPosition));
		}
	}
}
