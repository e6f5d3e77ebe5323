/*
 * Builds the side navigation list and turns taps into content switches or actions.
 * onActivityCreated fills itemsFbStyle with a header row plus menu entries, and MyCustomAdapter
 * renders them. onListItemClick maps each entry's menuType either to a fragment passed to
 * MainActivity.switchContent or to a direct action: the contact context menu, the store page or a
 * Facebook share. Sharing goes through the Facebook Session. shareOnFacebook opens the session
 * when needed, SessionStatusCallback publishes once it opens or once publish permission arrives,
 * and publishStory posts to me/feed asynchronously. The flags isFromShareButton and
 * pendingPublishReauthorization carry intent between these steps, and the second one survives
 * recreation through the saved state.
 */
package com.belnenor.pangousa.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.ItemFbStyle;
import com.belnenor.pangousa.models.ItemFbStyle.menuType;
import com.belnenor.pangousa.utils.AlertUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MainListFragment extends ListFragment {

	/**
	 * Index 0 is always the logo header with a null type; getView gives it the large layout and
	 * onListItemClick ignores it.
	 */
	private ArrayList<ItemFbStyle> itemsFbStyle;
	private PangoData pangoData;
	/**
	 * Bundle key for pendingPublishReauthorization, read back in onCreateView and written in
	 * onSaveInstanceState.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private UiLifecycleHelper uiHelper;
	/**
	 * Set when a share tap had to open the session first; the status callback publishes on the
	 * first opened state and clears it.
	 */
	private boolean isFromShareButton;
	/**
	 * Set when publishStory had to request publish_actions; the callback resumes the post on
	 * OPENED_TOKEN_UPDATED and clears it.
	 */
	private boolean pendingPublishReauthorization = false;
	private ProgressDialog progressDialogShareSettings;

	public class MyCustomAdapter extends ArrayAdapter<ItemFbStyle> {

		/**
		 * The same list given to super, so getView reads exactly the items the adapter counts.
		 */
		ArrayList<ItemFbStyle> list;

		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<ItemFbStyle> itemsFbStyle) {
			super(context, textViewResourceId, itemsFbStyle);
			this.list = itemsFbStyle;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getActivity().getLayoutInflater();

			View row;

			// Row 0 uses a different layout from all other rows, and a new row is inflated on
			// every call, so a row of one kind is never shown for the other.
			if (position == 0) {
				row = inflater.inflate(R.layout.large_item_list_facebook_style,
						parent, false);
			} else {
				row = inflater.inflate(R.layout.item_list_facebook_style,
						parent, false);
			}

			ImageView icon = (ImageView) row.findViewById(R.id.imgListIcon);
			icon.setImageDrawable(list.get(position).getImage());

			TextView item_title = (TextView) row.findViewById(R.id.item_title);
			item_title.setText(list.get(position).getName());

			return row;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restored here because this runs before onActivityCreated and before any status callback
		// can read the flag.
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					PENDING_PUBLISH_KEY, false);
		}
		View view = inflater.inflate(R.layout.list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pangoData = PangoData.getInstance();
		// The helper is created here; onSaveInstanceState calls it and so depends on this method
		// having run first.
		uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		uiHelper.onCreate(savedInstanceState);
		itemsFbStyle = new ArrayList<ItemFbStyle>();
		itemsFbStyle
				.add(new ItemFbStyle("", null,
						getResources().getDrawable(R.drawable.logo_fb_style)));
		itemsFbStyle.add(new ItemFbStyle(getResources().getString(R.string.map),
				menuType.MAIN_MAP, getResources().getDrawable(
						R.drawable.main_fb_style)));
		itemsFbStyle.add(new ItemFbStyle(getResources().getString(
				R.string.parking_events), menuType.PARKING_HISTORY,
				getResources().getDrawable(R.drawable.parking_history_fb_style)));
		itemsFbStyle
				.add(new ItemFbStyle(getResources().getString(R.string.account),
						menuType.MY_ACCOUNT, getResources().getDrawable(
								R.drawable.account_fb_style)));
		itemsFbStyle
				.add(new ItemFbStyle(getResources().getString(R.string.inbox),
						menuType.INBOX, getResources().getDrawable(
								R.drawable.inbox_fb_style)));
		// The payment entry needs a logged-in user: payGarageMode 1 adds PAY_TICKET, 2 adds
		// FILL_URBS, and any other value adds neither. Later entries shift by one position, which
		// is harmless because clicks are resolved by type, not position.
		if (pangoData.getPangoUser() != null) {
			if (pangoData.getPangoUser().getSysInfo().payGarageMode == 1) // cash pay
			{
				itemsFbStyle.add(new ItemFbStyle(getResources().getString(
						R.string.pay_your_ticket), menuType.PAY_TICKET,
						getResources().getDrawable(R.drawable.barcode)));
			} else if (pangoData.getPangoUser().getSysInfo().payGarageMode == 2) // prepaid
			{
				itemsFbStyle
						.add(new ItemFbStyle(getResources().getString(
								R.string.urbs_title), menuType.FILL_URBS,
								getResources().getDrawable(R.drawable.bus)));
			}
		}
		itemsFbStyle.add(new ItemFbStyle(getResources().getString(
				R.string.find_my_car), menuType.FIND_MY_CAR, getResources()
				.getDrawable(R.drawable.facebook_car_icon)));
		itemsFbStyle.add(new ItemFbStyle(getResources().getString(
				R.string.cupons), menuType.COUPONS, getResources().getDrawable(
				R.drawable.coupon_fb_style)));
		itemsFbStyle.add(new ItemFbStyle(getResources().getString(R.string.info),
				menuType.INFO, getResources().getDrawable(
						R.drawable.about_fb_style)));
		itemsFbStyle.add(new ItemFbStyle(getResources().getString(
				R.string.contact_us), menuType.CONTACT_US, getResources()
				.getDrawable(R.drawable.contact_us_fb_style)));
		itemsFbStyle
				.add(new ItemFbStyle(getResources().getString(R.string.rate_us),
						menuType.RATE_US, getResources().getDrawable(
								R.drawable.rate)));
		itemsFbStyle.add(new ItemFbStyle(getResources().getString(
				R.string.settings_title), menuType.SETTINGS, getResources()
				.getDrawable(R.drawable.settings)));
		itemsFbStyle.add(new ItemFbStyle(
				getResources().getString(R.string.share), menuType.SHARE,
				getResources().getDrawable(R.drawable.facebook_share)));

		ArrayAdapter<ItemFbStyle> adapter = new MyCustomAdapter(getActivity(),
				R.layout.item_list_facebook_style, itemsFbStyle);
		// Registration lets the CONTACT_US entry open the context menu through openContextMenu.
		registerForContextMenu(getListView());
		setListAdapter(adapter);

	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Fragment newContent = null;
		String tag = "";
		// Skips the header row, whose type is null and would fail in the switch.
		if (position != 0) {

			menuType typeItemSelected = ((ItemFbStyle) lv.getAdapter()
					.getItem(position)).getType();
			switch (typeItemSelected) {
			case MAIN_MAP:
				// Reuses the static instance when one exists, so returning to the map does not
				// rebuild it; FIND_MY_CAR below follows the same rule.
				if (PangoMapFragment.instance == null)
					newContent = new PangoMapFragment();
				else
					newContent = PangoMapFragment.instance;
				tag = PangoMapFragment.class.getSimpleName();
				break;
			case PARKING_HISTORY:
				newContent = new ParkingHistoryFragment();
				tag = ParkingHistoryFragment.class.getSimpleName();
				break;
			case MY_ACCOUNT:
				newContent = new UserDetailsFragment();
				tag = UserDetailsFragment.class.getSimpleName();
				break;
			case INBOX:
				newContent = new PushInboxFragment();
				tag = PushInboxFragment.class.getSimpleName();
				break;
			case PAY_TICKET:
				newContent = new PayTicketFragment();
				tag = PayTicketFragment.class.getSimpleName();
				break;
			case FILL_URBS:
				newContent = new PrepaidFragment();
				Bundle args = new Bundle();
				// PrepaidFragment reads these arguments to run in URBS mode with the matching
				// title.
				args.putBoolean("isURBS", true);
				args.putString("prepaidTitle", getString(R.string.urbs_title));
				newContent.setArguments(args);
				tag = PrepaidFragment.class.getSimpleName();
				break;
			case FIND_MY_CAR:

				if (FindMyCarFragment.instance == null)
					newContent = new FindMyCarFragment();
				else
					newContent = FindMyCarFragment.instance;
				tag = FindMyCarFragment.class.getSimpleName();
				break;
			case COUPONS:
				newContent = new CouponsFragment();
				tag = CouponsFragment.class.getSimpleName();
				break;
			case INFO:
				newContent = new AboutFragment();
				tag = AboutFragment.class.getSimpleName();
				break;
			case CONTACT_US:
				// Leaves newContent null, so nothing is switched; the menu comes from
				// onCreateContextMenu.
				getActivity().openContextMenu(v);
				break;
			case RATE_US:
				final String appPackageName = getActivity().getPackageName();
				// A market: URI needs a store app; without one, the same package id is opened as a
				// web page.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ appPackageName)));
				}
				break;
			case SETTINGS:
				newContent = new SettingsFragment();
				tag = SettingsFragment.class.getSimpleName();
				break;
			case SHARE:
				// newContent stays null here as well, so sharing never changes the displayed
				// content.
				shareOnFacebook();
			default:
				break;
			}

			// do the main content switching here
			if (newContent != null) {
				// Only entries that produced a fragment reach here; action entries have already
				// run.
				switchFragment(newContent, tag);
			}
		}

	}

	private void createEmailIntent(String chooserTitle, String emailSubject,
			String emailBody) {
		// Reached only through the context menu, which onCreateContextMenu builds only when a user
		// exists; a null or empty support address falls back to a fixed one.
		String emailAddress = pangoData.getPangoUser().getSysInfo().supportEmailAddress;
		if (emailAddress == null
				|| (emailAddress != null && emailAddress.length() == 0))
			emailAddress = "info@support.example";
		// ACTION_SENDTO with a mailto: URI restricts the chooser to email apps, with the given
		// title, subject and body prefilled.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", emailAddress, null));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Every item needs the logged-in user's support details, so with no user no menu opens.
		if (pangoData.getPangoUser() == null)
			return;

		getActivity().getMenuInflater().inflate(R.menu.menu_contact_us, menu);

		menu.setHeaderTitle(getString(R.string.contact_us));
		// Titles are set by index, so the first two items of menu_contact_us must be the email
		// entry and the phone entry, in that order.
		menu.getItem(0)
				.setTitle(
						getString(R.string.email)
								+ " "
								+ pangoData.getPangoUser().getSysInfo().supportEmailAddress);
		menu.getItem(1).setTitle(
				getString(R.string.call_to_free)
						+ " "
						+ pangoData.getPangoUser().getSysInfo().helpDeskPhoneNumber);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {// pressing menu item
															// in menu
		final Resources resources = getResources();
		switch (item.getItemId()) {
		case R.id.action_email:
			String chooserTitle = resources.getString(R.string.contact_pango_chooser_title);
			String emailSubject = resources.getString(R.string.contact_pango_email_subject);
			// The subject becomes the resource text, a space, the version name, then "Account#"
			// followed by the account number.
			emailSubject += " " + pangoData.getVersionName() + " Account#" + pangoData.getPangoUser().getAccount_num();
			String emailBody = resources.getString(R.string.contact_pango_email_body);

			createEmailIntent(chooserTitle, emailSubject, emailBody);

			break;
		case R.id.action_telephone:
			final String phoneNumber = pangoData.getPangoUser().getSysInfo().helpDeskPhoneNumber;
			// ACTION_CALL dials straight away instead of opening the dialer, which requires the
			// CALL_PHONE permission.
			final Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+phoneNumber));
			this.getActivity().startActivity(intent);
			
			break;
		case R.id.action_sendLog:
			chooserTitle = resources.getString(R.string.contact_send_log);
			emailSubject = resources.getString(R.string.contact_send_log_title);
			// The body is the log text stored under "Pango-Log" in the default preferences, or
			// empty when nothing was stored.
			emailBody = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getString("Pango-Log", "");

			createEmailIntent(chooserTitle, emailSubject, emailBody);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private void switchFragment(Fragment fragment, String tag) {
		// Guards against clicks arriving after detach; with another host type the switch is
		// silently skipped.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainActivity) {
			MainActivity ma = (MainActivity) getActivity();
			ma.switchContent(fragment, tag, true, true);
		}
		return;
	}

	/**
	 * The only permission needed for the feed post; isSubsetOf checks the session's permissions
	 * against it.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	public void shareOnFacebook()
	{

		Session session = Session.getActiveSession();

		// An open session posts at once; otherwise the flag is set so the status callback posts
		// once the session opens.
		if (session.isOpened()) {

			publishStory();
		} else {
			isFromShareButton = true;

			// A created but not yet opened session is opened for publishing directly; a closed one
			// is replaced through openActiveSession, with the login UI allowed.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForPublish(new Session.OpenRequest(this).setPermissions(PERMISSIONS).setCallback(statusCallback) );

			} else {
				Session.openActiveSession(getActivity(), true, statusCallback);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes login and permission results back to the session so it can finish opening and
		// fire statusCallback.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with onStart, so the callback only receives state changes while the fragment is
		// started.
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			// Resumes a post that stopped in publishStory to ask for publish_actions, once the
			// token comes back updated.
			if (pendingPublishReauthorization && 
					state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory();
			}
			if (isFromShareButton && state.isOpened())
			{
				isFromShareButton = false;
				publishStory();				
			}
		}
	}

	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private void publishStory() {

		Session session = Session.getActiveSession();
		
		// The dialog goes up before the permission check; failures of show() are swallowed.
		progressDialogShareSettings= new ProgressDialog(getActivity());
		progressDialogShareSettings.setMessage("Sending");	
		try {
			progressDialogShareSettings.show();
		} catch (Exception ex) {

		}
		progressDialogShareSettings.setCancelable(false);
		

		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// Without publish_actions, the dialog is dismissed, the flag set and new permissions
			// requested; the callback later calls this method again.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				
				progressDialogShareSettings.dismiss();
				
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			Bundle postParams = new Bundle();
			postParams.putString("name", "Pango");
			postParams.putString("message", getString(R.string.fb_share_menu_left));
			postParams.putString("link", getResources().getString(R.string.fb_share_pango_url));

			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					
					// Dismissal errors are ignored, because the response may arrive after the
					// dialog's window is gone.
					try
					{
						progressDialogShareSettings.dismiss();
					}
					catch(Exception ex)
					{
						
					}

					FacebookRequestError error = response.getError();
					if (error != null) {
						// A failed post only shows the SDK's error text in a short toast; success
						// shows the confirmation dialog.
						Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
					} else {
						DisplayShareDialogSuccess();
					}
				}		
			};

			// The POST to the user's feed runs on a background task, and the callback above
			// handles its completion.
			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
	
	private void DisplayShareDialogSuccess() {

		AlertUtil.createCustomDialog(getActivity(), R.string.app_name, R.string.fb_post_success, true, R.string.ok)
				.show();
	}

	/**
	 * Returns true for an empty subset and false on the first missing element.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
}
