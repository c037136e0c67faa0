/*
 * Shows the user's community members in a pull-to-refresh list loaded five at a time, with search,
 * a load-next row and an add-member menu. loadAllMembers, search and pull refresh reset the page
 * counter and list, then loadList builds a begin/end URL for the next page and sets isLoadingNext.
 * onRequestComplete, run through mHandler, appends the page or reports failure and clears the
 * flag. A reset during a pending load sets reloadPending, so the stale page is dropped and page 1
 * is requested afterward. The adapter reads Members, currentLoadedPage and lastLoadedCount
 * directly to decide its rows, and the menu opens AddMemberActivity, a Facebook app invite or a
 * tweet.
 */
package zallenix.android.ui.community;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.community.CommunityMember;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.twitter.TwitterApi;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MyCommunityActivity extends Activity implements AdapterView.OnItemClickListener
{
	private static final int HTTP_REQ_MY_MEMBER_LIST = 8547;
	private static final int HTTP_REQ_FACEBOOK_LIST = 8547;
	private static final int ADD_MEMBER = 3254;
	/**
	 * Passed as the page to loadList, this reloads every page loaded so far in one request, and it
	 * is let through even while another load is running.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	public static final int TOTAL_ITEM_IN_PAGE = 5;
	public static MerchantModel merchant;
	private HttpGet mHttpGet;
	private String search;
	/**
	 * Replaced, not cleared, on each reset; onLoadMyMembers appends each page to it and the
	 * adapter reads it directly.
	 */
	public List<CommunityMember> Members = new ArrayList<CommunityMember>();
	public int currentLoadedPage = 0;
	/**
	 * Size of the last page received, or -1 until one arrives; a full page of TOTAL_ITEM_IN_PAGE
	 * makes the adapter add a load-next row.
	 */
	public int lastLoadedCount = -1;
	/**
	 * True from submitting a list request until its result is handled; it blocks other page loads
	 * and makes the load-next row show its spinner.
	 */
	private boolean isLoadingNext = false;
	private boolean isSearch = false;
	private boolean isPullRefreshing = false;
	/**
	 * Set when the list was reset while a page load was pending. The pending result is then
	 * discarded and page 1 is loaded once it completes.
	 */
	private boolean reloadPending = false;
	private PullToRefreshListView mPullRefreshListView;
	private EditText editSearch;
	private ImageButton buttonClear;
	private MemberAdapter adapter;
	private View layoutButtons;
	protected static final int SHOW_MEMBER_DETAILS = 4125;
	private ImageLoader imageLoader;
	Button mAddBtn = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_community_mem_layout);
		// The engine and handler are set before the first load, since loadList submits through
		// mWebService and completion is posted to mHandler.
		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();
		imageLoader = new ImageLoader(this);
		// setupViews creates the adapter, which loadList notifies, so it must run before
		// loadAllMembers.
		setupViews();
		loadAllMembers();
		mAddBtn = (Button)findViewById(R.id.my_community_add_btn);
		mAddBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showAddMemberDialog();
			}
		});
	}

	private void setupViews()
	{
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.listMyMember);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh(PullToRefreshBase refreshView)
			{
				// Marks the load as pull-driven, so no progress dialog is shown and the pull
				// indicator is closed when the result arrives.
				isPullRefreshing = true;
				loadAllMembers();
			}
		});
		adapter = new MemberAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
		editSearch = (EditText)findViewById(R.id.editSearch);
		buttonClear = (ImageButton)findViewById(R.id.buttonClear);
		editSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The clear button stays visible while search results are shown even if the text
				// is deleted, so the full list can still be brought back.
				if(s.length() > 0 || isSearch)
				{
					buttonClear.setVisibility(View.VISIBLE);
				}
				else
					buttonClear.setVisibility(View.INVISIBLE);
			}
		});
		editSearch.setText("");
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					search();
					handled = true;
				}
				return handled;
			}
		});
		editSearch.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					search();
					handled = true;
				}
				return handled;
			}
		});
		buttonClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editSearch.setText("");
				buttonClear.setVisibility(View.INVISIBLE);
				// Only a shown search result needs a reload; otherwise clearing just empties the
				// text.
				if(isSearch)
				{
					isSearch = false;
					loadAllMembers();
				}
			}
		});
		layoutButtons = findViewById(R.id.layoutButtons);
		layoutButtons.setVisibility(View.GONE);
	}

	private void loadAllMembers()
	{
		currentLoadedPage = 0;
		search = "";
		Members = new ArrayList<CommunityMember>();
		// While a request is running the reset is deferred: onRequestComplete discards that result
		// and loads page 1 instead.
		if(isLoadingNext)
			reloadPending = true;
		else
			loadList(search, currentLoadedPage + 1);
	}

	private void search()
	{
		isSearch = true;
		search = editSearch.getText().toString();
		currentLoadedPage = 0;
		Members = new ArrayList<CommunityMember>();
		if(isLoadingNext)
			reloadPending = true;
		else
			loadList(search, currentLoadedPage + 1);
	}

	private void loadList(String search, int page)
	{
		// A new page load starts only when none is running; REFRESH_PAGE bypasses this.
		if(!isLoadingNext || page == REFRESH_PAGE)
		{
			isLoadingNext = true;
			String uri = null;
			try
			{
				uri = RESTkit.resourceFor("my_community_member");
			}
			catch(ResourceNotFoundException e)
			{
				ZallenixDEBUG.log(e.toString());
			}
			catch(Exception e)
			{
				ZallenixDEBUG.log(e.toString());
			}
			if(uri != null)
			{
				int begin, end, count;
				// With currentLoadedPage 2, a refresh asks for items 1 to 10; a normal page 3 asks
				// for items 11 to 15.
				if(page == REFRESH_PAGE)
				{
					begin = 1;
					end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
					count = 0;
				}
				else
				{
					begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
					end = page * TOTAL_ITEM_IN_PAGE;
					count = 0;
				}
				uri += "/begin/" + begin;
				uri += "/end/" + end;
				uri += "/count/" + count;
				// The one-argument URLEncoder.encode uses the platform default charset and turns
				// spaces into plus signs.
				uri += "/mynetwork?as=json&search=" + URLEncoder.encode(search);
				uri += "&passionid=";
				mHttpGet = new HttpGet(uri, HTTP_REQ_MY_MEMBER_LIST, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
				// The blocking dialog is only for a first page or a full refresh, and never during
				// a pull, which has its own indicator.
				if((page == 1 || page == REFRESH_PAGE) && !isPullRefreshing)
				{
					mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
				}
				// Redraws the load-next row so its spinner reflects the new isLoadingNext.
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The reset methods already emptied Members and set currentLoadedPage to 0, so
				// currentLoadedPage + 1 here is page 1 with the current search text.
				if(aReqId == HTTP_REQ_MY_MEMBER_LIST && reloadPending)
				{
					// The list was reset while this request was pending: drop its result and load
					// page 1 of the current list.
					reloadPending = false;
					isLoadingNext = false;
					loadList(search, currentLoadedPage + 1);
					return;
				}
				if(aStatus == HttpURLConnection.HTTP_OK)
				{
					switch(aReqId)
					{
					case HTTP_REQ_MY_MEMBER_LIST:
						onLoadMyMembers();
						break;
					}
				}
				else if(aStatus == HttpURLConnection.HTTP_BAD_REQUEST || aStatus == HttpURLConnection.HTTP_NO_CONTENT)
				{
					// 400 and 204 are both treated as no records; currentLoadedPage is not
					// advanced, so the next load asks for the same page again.
					switch(aReqId)
					{
					case HTTP_REQ_MY_MEMBER_LIST:
						onFailedLoadMyMember();
						break;
					}
				}
				else
				{
					// Any other status clears the loading state the same way as a failure but
					// reports a network error.
					isLoadingNext = false;
					if(!isPullRefreshing)
						mProgressDialog.dismiss();
					isPullRefreshing = false;
					mPullRefreshListView.onRefreshComplete();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	}

	protected void onLoadMyMembers()
	{
		isLoadingNext = false;
		// The page counter moves only on success, so the next loadList call asks for the following
		// block of five.
		currentLoadedPage++;
		@SuppressWarnings("rawtypes")
		Type list = new TypeToken<ArrayList<CommunityMember>>()
		{}.getType();
		@SuppressWarnings("unchecked")
		ArrayList<CommunityMember> NewList = (ArrayList<CommunityMember>)mHttpGet.getDataAsArrayList(list);
		lastLoadedCount = NewList.size();
		Members.addAll(NewList);
		if(!isPullRefreshing)
			mProgressDialog.dismiss();
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		adapter.notifyDataSetInvalidated();
	}

	protected void onFailedLoadMyMember()
	{
		isLoadingNext = false;
		if(!isPullRefreshing)
			mProgressDialog.dismiss();
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		showToast(getString(R.string.No_Records_Found_text));
		adapter.notifyDataSetInvalidated();
	}


	protected void showMemberDetail(CommunityMember member)
	{
		Intent intent = new Intent(getBaseContext(), MyCommunityMemberDetailActivity.class);
		// The detail screen gets the member through its static field, which is set before the
		// activity starts.
		MyCommunityMemberDetailActivity.member = member;
		startActivityForResult(intent, SHOW_MEMBER_DETAILS);
	}

	protected void onActionClicked()
	{}

	@Override
	protected void onDestroy()
	{
		// The static merchant is cleared only when the activity is really ending, not when it is
		// destroyed for recreation.
		if(isFinishing())
		{
			merchant = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Subtracting one turns the list position into a Members index, so position 1 is member 0;
		// a position past the members gives null, which is the load-next row.
		CommunityMember member = (CommunityMember)adapter.getItem(position - 1);
		if(member == null)
		{
			// A tap on the load-next row requests the next page; loadList ignores it while a load
			// is already running.
			loadList(search, currentLoadedPage + 1);
			adapter.notifyDataSetChanged();
		}
		else
		{
			showMemberDetail(member);
		}
	}

	public void showBottomButtons()
	{
		layoutButtons.setVisibility(View.VISIBLE);
	}

	public void hideBottomButtons()
	{
		layoutButtons.setVisibility(View.GONE);
	}

	private void showAddMemberDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(R.string.Cancel, null);

		builder.setItems(R.array.addMemberChoices, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Choice 1 opens the Facebook invite, 2 the tweet, and any other index, including
				// 0, the add-member form.
				switch(which)
				{
				case 1:
					inviteFbContact();
					break;
				case 2:
					addTwitterContact();
					break;
				default:
					addContact();
				}
			}
		});
		AlertDialog addMemberDialog = builder.create();
		addMemberDialog.show();
	}

	private void addContact()
	{
		Intent iContact = new Intent(this, AddMemberActivity.class);
		startActivityForResult(iContact, ADD_MEMBER);
	}

	private void inviteFbContact()
	{
		if(!canUseFacebookSDK())
		{
			showToast(R.string.facebook_not_supported);
		}
		else
		{
			Settings s = RESTkit.getUserSettings();
			// A publishFacebook setting of "0" stops here with a prompt to enable Facebook.
			if(s.publishFacebook.equals("0"))
				showToast(getString(R.string.enable_facebook));
			else if(AppInviteDialog.canShow())
			{
				AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl("https://fb.me/APP_LINK_ID").build();
				AppInviteDialog inviteDialog = new AppInviteDialog(this);
				AppInviteDialog.show(this, content);
			}
			else
			{
				// Reached when the invite dialog cannot be shown; the user is asked to install
				// Facebook.
				ZallenixDEBUG.log("--- MyCommunityActivity::inviteFbContact = NOK");
				showToast(R.string.install_facebook);
			}
		}
	}

	private void addTwitterContact()
	{
		// The Twitter side of the app invite: a tweet to the member's followers, by the tokens of
		// the member's Twitter link.
		final String token = RESTkit.getLoginResponse() == null ? null : RESTkit.getLoginResponse().twitterAccessCode;
		final String secret = token == null ? null : RESTkit.getLoginResponse().twitterAccessSecretCode;
		// A missing login response, a null token or an empty token all end with the prompt to
		// enable Twitter.
		if(token == null || token.length() == 0)
		{
			showToast("Please enable Twitter in your settings first.");
		}
		else
		{
			final String message = "Join my community on " + getString(R.string.app_name);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Posting_text), false);
			// The tweet runs on its own thread to keep network work off the UI thread, and the
			// result is posted back to mHandler to close the dialog and show the outcome.
			new Thread(new Runnable()
			{
				public void run()
				{
					final boolean sent = TwitterApi.tweet(token, secret, message);
					mHandler.post(new Runnable()
					{
						public void run()
						{
							mProgressDialog.dismiss();
							showToast(sent ? R.string.Invitation_sent_text : R.string.Network_Error_text);
						}
					});
				}
			}).start();
		}
	}

	public class MemberAdapter extends BaseAdapter
	{
		/**
		 * Scratch value reused by every getView call; it does not belong to any one row.
		 */
		String memberName = null;

		@Override
		public int getCount()
		{
			// With 10 members, currentLoadedPage 2 and lastLoadedCount 5 this returns 11; if the
			// last page held 3, it returns the member count alone.
			int c = Members.size();
			// extra row for the "load next page" item
			if(currentLoadedPage != 0 && lastLoadedCount >= TOTAL_ITEM_IN_PAGE)
				c++;
			return c;
		}

		@Override
		public Object getItem(int position)
		{
			// Positions past the member list return null, which marks the load-next row.
			if(position < Members.size())
				return Members.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			CommunityMember member = (CommunityMember)getItem(position);
			if(member != null)
			{
				// A recycled view is reused only if it has the member row layout, since the
				// load-next row is inflated from a different layout.
				if(convertView != null && convertView.findViewById(R.id.layoutMerchant) != null)
					view = convertView;
				else
					view = getLayoutInflater().inflate(R.layout.my_member_item, parent, false);
				memberName = member.getFullName();
				if(memberName == null)
					memberName = getString(R.string.Anonymous);
				((TextView)view.findViewById(R.id.textName)).setText(memberName);
				((TextView)view.findViewById(R.id.textDetails)).setText(Html.fromHtml("<b>Member Since: </b>" + member.invitedate));
				final View progress = view.findViewById(R.id.progress);
				final ImageView logo = (ImageView)view.findViewById(R.id.imageProfilePhoto);
				// The photo stays hidden behind the progress view until the loader's callback
				// reports the image loaded.
				progress.setVisibility(View.VISIBLE);
				logo.setVisibility(View.GONE);
				logo.setTag(member.picture);
				imageLoader.DisplayImage(member.picture, logo, new ImageLoader.OnImageLoadedListener()
				{
					@Override
					public void onImageLoaded(Bitmap bitmap)
					{
						progress.setVisibility(View.GONE);
						logo.setVisibility(View.VISIBLE);
					}
				});
			}
			else
			{
				// The load-next row is inflated fresh each time and shows its spinner only while a
				// page load is running.
				view = getLayoutInflater().inflate(R.layout.member_load_next_layout, parent, false);
				if(isLoadingNext)
				{
					view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				}
				else
				{
					view.findViewById(R.id.progress).setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
}
