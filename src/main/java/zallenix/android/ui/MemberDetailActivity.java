/*
 * Shows one member of a merchant: a list header with the member's name, address, photo and a
 * payment-request button, followed by the member's inbox messages, loaded page by page from a REST
 * resource. loadAllMessages resets paging and calls loadList, which builds a begin/end range URI
 * and submits an HttpGet. onRequestComplete routes the result back on the handler to
 * onLoadMessages or onFailedLoadMessages, which clear isLoadingNext and refresh MessagesAdapter.
 * The member and merchant arrive through static fields set by the launching screen and are passed
 * on the same way to the send and payment-request screens. Only one request runs at a time; a
 * reload asked for meanwhile is recorded in isReloadPending and replayed once the request
 * completes.
 */
package zallenix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.Member;
import zallenix.android.REST.representations.merchants.MemberMessage;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DateUtil;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MemberDetailActivity extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener {

   /**
    * Set by the caller before this activity starts and cleared in onDestroy when it finishes;
    * onIsGlobalVariableExist requires both to be non-null.
    */
   public static MerchantModel merchant;
   public static Member member;

   /**
    * Page size; a page that returns this many messages is taken as a sign that more may follow,
    * which adds the load-next row.
    */
   public static final int TOTAL_ITEM_IN_PAGE = 5;
   private static final int PAYMENT_REQUEST = 1023;
   /**
    * Equals Integer.MIN_VALUE, which no real page number reaches; passing it to loadList requests
    * messages 1 through everything loaded so far instead of a single page.
    */
   public static final int REFRESH_PAGE = (int) 0x80000000L;

   /**
    * Maps an upper-cased message type to its list icon; getIcon falls back to the email icon for
    * any type not listed here.
    */
   private static HashMap<String, Integer> IconMap = new HashMap<String, Integer>();

   static {
      IconMap.put("EMAIL", R.drawable.email);
      IconMap.put("SMS", R.drawable.sms);
      IconMap.put("FACEBOOK", R.drawable.facebook);
      IconMap.put("TWITTER", R.drawable.twitter);

   }

   private HttpGet mHttpGet;
   private ListView list;
   private MessagesAdapter adapter;
   /**
    * MessagesAdapter reads this field directly, so when loadAllMessages replaces the list the
    * adapter sees the new one on its next refresh.
    */
   private ArrayList<MemberMessage> Messages = new ArrayList<MemberMessage>();
   /**
    * Number of pages appended so far; it rises only when a load succeeds, and onItemClick always
    * asks for currentLoadedPage + 1.
    */
   public int currentLoadedPage = 0;
   private boolean isLoadingNext;
   private boolean isReloadPending;
   /**
    * Size of the most recent page; it starts at -1 so that no load-next row shows before the first
    * page arrives.
    */
   public int lastLoadedCount = -1;
   private ImageLoader imageLoader;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (isGlobalVariableExist()) {

         setContentView(R.layout.member_detail_layout);
         // Created before setupViews because addHeaderView uses it to load the member's photo.
         imageLoader = new ImageLoader(this);
         setTitle("Member Details");

         showActionButton();
         setActionText("");
         setActionIcon(getResources().getDrawable(
                  R.drawable.write_message_icon));
         setupViews();

         // Load first messages.
         loadAllMessages();
      }
   }

   @Override
   protected boolean onIsGlobalVariableExist() {
      return super.onIsGlobalVariableExist()
               && (MemberDetailActivity.merchant != null && MemberDetailActivity.member != null);
   }

   /**
    * Resets paging and the list, then asks for page 1. While another request is in flight, the
    * reload is deferred until that request completes.
    */
   private void loadAllMessages() {
      if (isLoadingNext) {
         isReloadPending = true;
         return;
      }
      currentLoadedPage = 0;
      Messages = new ArrayList<MemberMessage>();
      loadList(currentLoadedPage + 1);
   }

   private void loadList(int requestedPage) {
      // Only one request at a time. The flag is set here and cleared when the request completes.
      if (isLoadingNext == false) {
         isLoadingNext = true;
         String resourceUri = null;
         try {
            resourceUri = RESTkit.resourceFor("my_member_message_list");
         } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
         } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
         }

         if (resourceUri != null) {
            final int TOTAL_ITEM_IN_PAGE = 5;
            int BEGIN = 1;
            int END = 0;
            int COUNT = 0;

            if (requestedPage != REFRESH_PAGE) {
               // For page 3: BEGIN = 5 * 2 + 1 = 11 and END = 5 * 3 = 15, so messages 11 through
               // 15 are requested.
               BEGIN = TOTAL_ITEM_IN_PAGE * (requestedPage - 1) + 1;
               END = TOTAL_ITEM_IN_PAGE * (requestedPage);
            } else {
               // Refresh: reload every page loaded so far.
               BEGIN = 1;
               // After two loaded pages, END = 10, so the refresh asks for messages 1 through 10.
               END = TOTAL_ITEM_IN_PAGE * (currentLoadedPage);
            }
            resourceUri = resourceUri + "/begin/" + BEGIN;
            resourceUri = resourceUri + "/end/" + END;
            resourceUri = resourceUri + "/count/" + COUNT;
            // For page 3 the path ends in /begin/11/end/15/count/0/inbox, with the member's
            // corpayid as the memberid query value and empty date filters.
            resourceUri = resourceUri + "/inbox?as=json&startDate=&endDate=&memberid=" + member.corpayid;

            mHttpGet = new HttpGet(resourceUri,
                     HTTP_REQ_MESSAGES, this);
            mHttpGet.setRequiredStatusLine(true);
            mWebService.submit(mHttpGet);
            // The blocking progress dialog appears only for the first page or a refresh; later
            // pages show the spinner inside the load-next row instead.
            if (requestedPage == 1
                     || requestedPage == REFRESH_PAGE) {
               mProgressDialog = ProgressDialog.show(this, null, "Loading...",
                        false);
            }
         }
      }
   }

   private void setupViews() {
      list = (ListView) findViewById(R.id.list);
      addHeaderView();
      adapter = new MessagesAdapter();
      list.setHeaderDividersEnabled(false);
      list.setCacheColorHint(0);
      list.setAdapter(adapter);
      // Clicks reach onItemClick with positions that count the header row.
      list.setOnItemClickListener(this);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
      // Position 0 is the header; a null item is the "load next" row.
      if (position != 0) {
         // Subtracting 1 turns the list position, which includes the header, into an adapter
         // index.
         MemberMessage message = (MemberMessage) adapter
                  .getItem(position - 1);
         if (message == null) {
            loadList(currentLoadedPage + 1);
            // Redraws the rows so the load-next row shows its spinner now that isLoadingNext is
            // set.
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Success path for HTTP_REQ_MESSAGES: parses the body as an array of MemberMessage, appends it
    * to the loaded messages and advances the page count.
    */
   protected void onLoadMessages() {
      if (mProgressDialog != null) {
         mProgressDialog.dismiss();
         mProgressDialog = null;
      }
      isLoadingNext = false;
      currentLoadedPage++;
      Type list = new TypeToken<ArrayList<MemberMessage>>() {
      }.getType();
      ArrayList<MemberMessage> NewList = (ArrayList<MemberMessage>) mHttpGet
               .getDataAsArrayList(list);
      // Drives getTotalItems: a full page of 5 keeps the load-next row, and a shorter page removes
      // it.
      lastLoadedCount = NewList.size();

      Messages.addAll(NewList);

      adapter.notifyDataSetInvalidated();
   }

   /**
    * Handles 400 and 204: clears the in-flight flag but leaves the page count and loaded messages
    * unchanged, so the same page can be requested again.
    */
   protected void onFailedLoadMessages() {
      if (mProgressDialog != null) {
         mProgressDialog.dismiss();
         mProgressDialog = null;
      }
      isLoadingNext = false;
      Toast.makeText(this, "No Records Found", Toast.LENGTH_LONG).show();
      adapter.notifyDataSetInvalidated();
   }

   /**
    * Supplies the rows below the header: one per loaded message, plus a trailing load-next row
    * when the last page was full, or a single blank row when nothing is loaded.
    */
   public class MessagesAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         // An empty list still reports one row, so getView can return a blank placeholder.
         if (Messages.size() == 0) {
            return 1;
         } else {
            return getTotalItems();
         }
      }

      public int getTotalItems() {
         // Two full pages give 10 messages and lastLoadedCount 5, so 11 rows; if the second page
         // had returned 3, the count would be 8 with no load-next row.
         return Messages.size()
                  + ((lastLoadedCount < TOTAL_ITEM_IN_PAGE) ? 0 : 1);
      }

      @Override
      public Object getItem(int position) {
         // Any position past the messages is the load-next row and yields null, which is how
         // onItemClick and getView recognise it.
         if (position < Messages.size())
            return Messages.get(position);
         else
            return null;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         MemberMessage message = (MemberMessage) getItem(position);
         View view;

         // With no messages at all, a bare View is returned and the row styling below is skipped.
         if (message == null && Messages.size() == 0) {
            view = new View(MemberDetailActivity.this);
         } else {
            if (message == null) {
               view = getLayoutInflater().inflate(
                        R.layout.member_detail_message_load_next, parent,
                        false);
            } else if (convertView == null
                     || convertView.findViewById(R.id.textName) == null) {

               // A recycled view is reused only if it contains textName, so a recycled load-next
               // row is never filled in as a message row.
               view = getLayoutInflater().inflate(
                        R.layout.member_detail_message_item, parent, false);
            } else {
               view = convertView;
            }

            if (message != null) {
               ((TextView) view.findViewById(R.id.textName)).setText(message.from);
               ((TextView) view.findViewById(R.id.textNotes))
                        .setText(message.message);
               ((ImageView) view.findViewById(R.id.imageMessageType))
                        .setImageResource(getIcon(message));

               Date sendDate = message.getSendDate();
               ((TextView) view.findViewById(R.id.textDate)).setText(DateUtil
                        .getElapsedDateString(sendDate, true));

               // The time of day is shown only for messages older than 30 days; newer ones get a
               // single space.
               if (DateUtil.isMoreThan30Days(sendDate)) {
                  ((TextView) view.findViewById(R.id.textTime))
                           .setText(DateUtil.formatTime(sendDate));
               } else {
                  ((TextView) view.findViewById(R.id.textTime)).setText(" ");
               }
            } else {
               ((TextView) view.findViewById(R.id.textLoadNext))
                        .setText("next " + TOTAL_ITEM_IN_PAGE + " messages");
               // The row's spinner follows isLoadingNext, which loadList sets before the click
               // handler redraws the list.
               if (isLoadingNext) {
                  view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
               } else {
                  view.findViewById(R.id.progress).setVisibility(View.GONE);
               }
            }
            View layout = view.findViewById(R.id.layout);
            // The background piece follows the row's place in the group: with 3 rows, position 0
            // gets the top piece, 1 the middle and 2 the bottom; a lone row gets the single piece
            // with padding on all sides.
            if (getCount() == 1) {
               layout.setBackgroundResource(R.drawable.iphone_content_single);
               view.setPadding(15, 15, 15, 15);
            } else {
               if (position == 0) {
                  layout.setBackgroundResource(R.drawable.iphone_content_top);
                  view.setPadding(15, 15, 15, 0);
               } else if (position == getCount() - 1) {
                  layout.setBackgroundResource(R.drawable.iphone_content_bottom);
                  view.setPadding(15, 0, 15, 15);
               } else {
                  layout.setBackgroundResource(R.drawable.iphone_content_middle);
                  view.setPadding(15, 0, 15, 0);
               }
            }
            layout.setClickable(false);
            layout.setPadding(10, 10, 10, 10);
            view.setBackgroundColor(Color.TRANSPARENT);
         }
         return view;
      }

   }

   /**
    * Posts the handling to mHandler, so the dialog, flags and adapter are updated on that
    * handler's thread whatever thread reports completion.
    */
   @Override
   public void onRequestComplete(final int aStatus, final int aReqId) {
      mHandler.post(new Runnable() {

         @Override
         public void run() {
            if (aStatus == 200) {
               switch (aReqId) {
                  case HTTP_REQ_MESSAGES:
                     onLoadMessages();
                     break;
                  default:
                     break;
               }
            } else if (aStatus == 400
                     || aStatus == 204) {
               switch (aReqId) {
                  case HTTP_REQ_MESSAGES:
                     onFailedLoadMessages();
                     break;
                  default:
                     break;
               }
            } else {
               // For any other status, the dialog is dismissed and the loading flag cleared so
               // another page can be requested, and a networking error toast is shown.
               if (mProgressDialog != null) {
                  mProgressDialog.dismiss();
               }
               isLoadingNext = false;
               adapter.notifyDataSetChanged();
               MemberDetailActivity.this
                        .showToast("--- Networking error ----");
            }
            // Runs after every outcome: a reload deferred by loadAllMessages starts once no
            // request is in flight.
            if (isReloadPending && !isLoadingNext) {
               isReloadPending = false;
               loadAllMessages();
            }
         }
      });

   }

   /**
    * Builds the non-selectable first list row with the member's name, address and photo, and a tap
    * area that opens the payment-request screen.
    */
   private void addHeaderView() {
      final View header = getLayoutInflater().inflate(
               R.layout.member_item_header_layout, list, false);
      header.setClickable(false);
      header.setFocusableInTouchMode(false);
      header.setFocusable(false);

      ((TextView) header.findViewById(R.id.textName)).setText(member
               .getFullName());

      ((TextView) header.findViewById(R.id.textAddress)).setText(member
               .getAddress());

      if (member.picture != null && member.picture.length() > 0) {
         // The photo loads only when the member has a non-empty picture reference; the
         // loaded-bitmap callback does nothing.
         imageLoader.DisplayImage(member.picture,
                  (ImageView) header.findViewById(R.id.imageProfilePhoto),
                  new ImageLoader.OnImageLoadedListener() {
                     @Override
                     public void onImageLoaded(Bitmap bitmap) {
                     }
                  });
      }
      LinearLayout layoutRequestPayment = (LinearLayout) header.findViewById(R.id.layoutRequestPayment);
      layoutRequestPayment.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent i = new Intent(MemberDetailActivity.this,
                     MemberPaymentRequestActivity.class);
            // Hands the member over through the target's static field before that activity starts.
            MemberPaymentRequestActivity.member = MemberDetailActivity.member;
            MemberDetailActivity.this.startActivityForResult(i,
                     PAYMENT_REQUEST);
         }
      });
      // Passing false as isSelectable keeps the header out of item selection; onItemClick also
      // skips position 0.
      list.addHeaderView(header, null, false);
   }

   @Override
   protected void onDestroy() {
      if (mProgressDialog != null) {
         mProgressDialog.dismiss();
         mProgressDialog = null;
      }
      // The static fields are cleared only when the activity is really finishing, so a recreated
      // instance can still find the member and merchant.
      if (isFinishing()) {
         MemberDetailActivity.merchant = null;
         MemberDetailActivity.member = null;
      }
      super.onDestroy();
   }

   protected static final int SEND_MESSAGE = 4713;

   /**
    * The header action opens MemberSendActivity with the same member and merchant; its result
    * comes back to onActivityResult.
    */
   @Override
   protected void onActionClicked() {
      Intent intent = new Intent(this, MemberSendActivity.class);

      MemberSendActivity.member = MemberDetailActivity.member;
      MemberSendActivity.merchant = MemberDetailActivity.merchant;

      startActivityForResult(intent, SEND_MESSAGE);

   };

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only a successful send reloads the messages from page 1; every other result, including the
      // payment-request screen's, goes straight to the superclass.
      if (resultCode == Activity.RESULT_OK && requestCode == SEND_MESSAGE) {
         loadAllMessages();
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private static final int HTTP_REQ_MESSAGES = 74;

   public int getIcon(MemberMessage sentMessage) {
      // The type lookup ignores case, so "sms" finds the SMS icon.
      Integer icon = IconMap.get(sentMessage.type.toUpperCase());
      return icon != null ? icon : R.drawable.email;
   }

}
