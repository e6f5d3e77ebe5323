/*
 * Fetches the inbox from the server whenever the fragment's activity is created, stores the parsed
 * items in PangoData and flattens them into one row list for display. Each item with messages adds
 * a header row holding its date, followed by its messages. InboxAdapter tells the two row kinds
 * apart by type and uses one layout for both, showing either the date or the message part. The
 * progress bar stays until a reply of either kind arrives.
 */
package com.belnenor.pangousa.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.InboxItem;
import com.belnenor.pangousa.models.InboxItemHolder;
import com.belnenor.pangousa.models.InboxMessage;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

/**
 * The side menu's inbox: the server's messages, each under the date of its inbox item.
 */
public class PushInboxFragment extends SherlockFragment implements VolleyService.VolleyServiceListener {

	private PangoData pangoData;
	private RestErrorHandler restErrorHandler;
	private ListView listViewInbox;
	private TextView textViewEmpty;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_push_inbox, container, false);
		listViewInbox = (ListView) v.findViewById(R.id.listView_inbox);
		textViewEmpty = (TextView) v.findViewById(R.id.textView_inbox_empty);
		progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar_inbox);

		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#ffffff'>" + getString(R.string.inbox) + "</font>"));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pangoData = PangoData.getInstance();
		restErrorHandler = new RestErrorHandler(getActivity());
		// Sent on every activity creation, so the list is fetched afresh each time the screen
		// opens.
		MainApplication.getRequestQueue().add(
				VolleyService.createVolleyRequest(VolleyService.Services.GET_INBOX_MESSAGES, null, this));
	}

	@Override
	public void onServiceSuccess(VolleyService.Services service, String response) {
		// A reply can arrive after the fragment is detached; it then returns before touching any
		// view.
		if (getActivity() == null)
			return;
		// An empty body parses to a null list, which the check below turns into no rows and the
		// empty view.
		ArrayList<InboxItem> inboxItems = new Gson().fromJson(response,
				new TypeToken<ArrayList<InboxItem>>() {
				}.getType());
		pangoData.setInboxItems(inboxItems);

		// One row per date header (an InboxItemHolder), followed by that item's messages.
		ArrayList<Object> rows = new ArrayList<Object>();
		if (inboxItems != null) {
			for (InboxItem item : inboxItems) {
				// An item with a null or empty message list adds no header, so a date never
				// appears without messages under it.
				if (item.getMessages() != null && !item.getMessages().isEmpty()) {
					rows.add(new InboxItemHolder(item.getDate()));
					rows.addAll(item.getMessages());
				}
			}
		}
		progressBar.setVisibility(View.GONE);
		// The empty view shows when rows is empty, for example when every item had no messages.
		listViewInbox.setEmptyView(textViewEmpty);
		listViewInbox.setAdapter(new InboxAdapter(rows));
	}

	@Override
	public void onServiceError(VolleyService.Services service, VolleyError error) {
		if (getActivity() == null)
			return;
		progressBar.setVisibility(View.GONE);
		restErrorHandler.handlePangoRestError(RestError.getRestErrorFromResponse(error, service.name()), false);
	}

	private class InboxAdapter extends BaseAdapter {

		private ArrayList<Object> rows;

		InboxAdapter(ArrayList<Object> rows) {
			this.rows = rows;
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every row is disabled, so no row can be clicked or selected.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// One layout serves both row kinds, so any recycled row fits either; visibility is set
			// on every bind because the recycled row may have been the other kind.
			View row = convertView != null ? convertView
					: getActivity().getLayoutInflater().inflate(R.layout.item_inbox_message, parent, false);
			TextView date = (TextView) row.findViewById(R.id.textView_inbox_date);
			View message = row.findViewById(R.id.layout_inbox_message);
			Object item = rows.get(position);
			if (item instanceof InboxItemHolder) {
				date.setVisibility(View.VISIBLE);
				message.setVisibility(View.GONE);
				date.setText(((InboxItemHolder) item).date);
			} else {
				InboxMessage inboxMessage = (InboxMessage) item;
				date.setVisibility(View.GONE);
				// Only the time of day is printed, in the default locale and time zone, because
				// the header row above carries the date.
				message.setVisibility(View.VISIBLE);
				((TextView) row.findViewById(R.id.textView_inbox_title)).setText(inboxMessage.getTitle());
				((TextView) row.findViewById(R.id.textView_inbox_text)).setText(inboxMessage.getText());
				((TextView) row.findViewById(R.id.textView_inbox_time)).setText(
						DateTimeFormat.shortTime().withLocale(null).print(inboxMessage.getDate()));
			}
			return row;
		}
	}
}
