/*
 * Shows one cashier inventory item, lets the user pick a quantity, and adds it to the merchant's
 * shopping cart on the server. The item comes from the static item field, which must be set before
 * the screen opens. The quantity field's text watcher keeps quantity and the line total in step,
 * and the quantity dialog writes into that field. The Add action posts an AddCartRequest. The
 * reply comes back through onRequestComplete and onAddCartComplete. On success the new cart id is
 * saved and the cart summary opens, and its result decides how this screen closes.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.CashierInventoryItem;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.text.NumberFormat;

public class MerchantCashierItemDetailActivity extends IPhoneHeaderActivity {

    /**
     * JSON body for the merchant_add_cart request; shoppingcartid is 0 when no cart exists yet,
     * otherwise the cached cart id parsed to an int.
     */
    public class AddCartRequest {

        public int itemid;
        public double price;
        public int quantity;
        public int shoppingcartid;
    }

    /**
     * Parsed reply to the add-cart post; only Response's code, Response's message and
     * shoppingcartid are read here.
     */
    public class AddCartResponse {

        public String shoppingcartid;
        public int runningTotal;
        public ServerResponse Response;
    }
    private static final int HTTP_REQ_ADD_CART = 7134;
    private static final int CART_SUMMARY = 6342;
    /**
     * Shared with the screen that opens this one and read throughout without a null check, so it
     * must be assigned before launch.
     */
    public static CashierInventoryItem item;
    private TextView textName;
    private TextView textQuantity;
    private TextView textTotal;
    private TextView textDescription;
    private TextView textAmount;
    private TextView textInStock;
    private View layoutQuantity;
    /**
     * Quantity sent with the add-cart request; the quantity field's text watcher updates it, and
     * unparsable text resets it to 1.
     */
    private int quantity = 1;
    private ImageLoader imageLoader;
    private ImageView imagePhoto;
    private HttpPost<AddCartRequest> mHttpPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isGlobalVariableExist() is false, no layout is set and no field is initialised.
        if (isGlobalVariableExist()) {
            setContentView(R.layout.merchant_cashier_inventory_item_detail_layout);
            // Connected before setupViews because onActionClicked later reads the merchant and
            // cart id from this cache.
            mDataCache = DataCacheEngine.connect();
            setTitle(" ");
            setActionText(getString(R.string.Add_text));
            showActionButton();
            imageLoader = new ImageLoader(this);
            setupViews();
        }
    }

    private void setupViews() {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);

        textName = (TextView) findViewById(R.id.textName);
        textQuantity = (TextView) findViewById(R.id.textQuantity);
        textTotal = (TextView) findViewById(R.id.textTotal);

        textDescription = (TextView) findViewById(R.id.textDescription);
        textAmount = (TextView) findViewById(R.id.textAmount);
        textInStock = (TextView) findViewById(R.id.textInStock);

        layoutQuantity = findViewById(R.id.layoutQuantity);
        imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
        imagePhoto.setTag(item.image);
        // An item already flagged noIconFound, or one without an image URL, skips the loader and
        // gets the placeholder straight away.
        if (!item.noIconFound && item.image != null && item.image.length() != 0) {
            imageLoader.DisplayImage(item.image, imagePhoto, new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(Bitmap aBitmap) {
                    // A null bitmap flags the shared item, so the check above skips the download
                    // the next time this item is shown.
                    if (aBitmap == null) {
                        item.noIconFound = true;
                        imagePhoto.setImageResource(R.drawable.inventory_item);
                    }
                }
            });
            // The placeholder is set right after the loader call, and a null result sets it again
            // in the callback.
            imagePhoto.setImageResource(R.drawable.inventory_item);
        } else {
            imagePhoto.setImageResource(R.drawable.inventory_item);
        }
        textName.setText(item.item);
        textDescription.setText(item.description);
        textAmount.setText(CurrencyConverter.CURRENCY_FORMAT.format(item.price));
        textQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text, or a number too large for an int, throws and
                    // falls back to 1, so the total is never left blank.
                    quantity = Integer.valueOf(s.toString());
                } catch (Exception e) {
                    quantity = 1;
                }
                // For example, a price of 2.5 with text "3" gives quantity 3 and a displayed total
                // of 7.50.
                textTotal.setText(CurrencyConverter.CURRENCY_FORMAT.format(quantity * item.price));
            }
        });
        // Set after the watcher is attached so this first assignment also fills in the total.
        textQuantity.setText("" + quantity);

        // Zero or negative stock counts as out of stock.
        if (item.quantity > 0) {
            textInStock.setText(R.string.In_stock);
            textInStock.setTextColor(Color.GREEN);
        } else {
            textInStock.setText(R.string.Out_of_stock);
            textInStock.setTextColor(Color.RED);
        }
        setupQuantityClick();
    }

    public void setupQuantityClick() {
        layoutQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the number input type is requested, so entries are typed as digits, and the
                // dialog's handler still checks what is entered.
                showDialog(InputType.TYPE_CLASS_NUMBER, textQuantity, getString(R.string.Quantity_text));
            }
        });
    }

    public void showDialog(int aInputType, final TextView aText, String aTitle) {
        View view = getLayoutInflater().inflate(R.layout.settings_text_dialog_layout, null, false);
        final EditText editValue = (EditText) view.findViewById(R.id.editValue);
        editValue.setInputType(aInputType);
        editValue.setText(aText.getText());

        AlertDialog.Builder builder = new AlertDialog.Builder(MerchantCashierItemDetailActivity.this);
        builder.setTitle(aTitle)
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        final AlertDialog dialog = builder.show();
        // Replace the positive button's handler so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editValue.getText().length() == 0) {
                    showNoteWithOK(getString(R.string.Quantity_text), getString(R.string.Enter_Quantity));
                } else {
                    try {
                        int quantity = Integer.valueOf(editValue.getText().toString());
                        // A request larger than item.quantity is refused and the dialog stays
                        // open. For example, with 5 in stock, 6 is rejected and 4 is accepted.
                        // Zero passes this check.
                        if (item.quantity < quantity) {
                            showNoteWithOK(getString(R.string.Quantity_text), getString(R.string.Given_quanitity_is_less_than_available_quantity));
                        } else {
                            // Writing to the field fires its text watcher, which updates quantity
                            // and the total.
                            aText.setText("" + quantity);
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        showNoteWithOK(getString(R.string.Quantity_text), getString(R.string.Invalid_quantity));
                    }
                }
            }
        });
    }

    @Override
    protected void onActionClicked() {
        String resource = null;
        try {
            // If the lookup fails, the error is only logged: nothing is sent and no progress
            // dialog appears.
            resource = RESTkit.resourceFor("merchant_add_cart");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (resource != null) {
            resource = resource
                    + "?as=json"
                    + "&provisionaccountid=" + mDataCache.merchant.ProvisionAccountID;
            AddCartRequest requestObj = new AddCartRequest();
            requestObj.price = item.price;
            requestObj.quantity = quantity;
            requestObj.itemid = item.itemid;
            String cartid = mDataCache.shoppingCartId;
            // A null, empty or "0" cached cart id means no cart yet, so 0 is sent.
            if (cartid == null || cartid.equals("0") || cartid.length() == 0) {
                requestObj.shoppingcartid = 0;
            } else {
                requestObj.shoppingcartid = Integer.parseInt(cartid);
            }
            mHttpPost = new HttpPost<AddCartRequest>(resource, requestObj, AddCartRequest.class, HTTP_REQ_ADD_CART, this);
            mWebService.submit(mHttpPost);
            // Shown after submitting; onAddCartComplete or the error branch of onRequestComplete
            // dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Adding_to_cart), false);
        }
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        // The work is posted to mHandler so the dialogs and views are touched there rather than on
        // the thread that reported the result.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aStatus == 200) {
                    switch (aReqId) {
                        case HTTP_REQ_ADD_CART:
                            onAddCartComplete();
                            break;
                    }
                } else {
                    mProgressDialog.dismiss();
                    showToast(getString(R.string.Network_Error_text));
                }
            }
        });
    }

    protected void onAddCartComplete() {
        mProgressDialog.dismiss();
        AddCartResponse data = mHttpPost.getDataAsInstance(AddCartResponse.class);
        // A response code of "00" takes the success path; any other code shows the server's
        // message and keeps the screen open.
        if (data.Response.getCode().equals("00")) {
            CartUtil utils = new CartUtil(this);
            // A fresh copy is added to the cart so its quantity can be the amount chosen while the
            // shared item keeps its stock count.
            CashierInventoryItem cartItem = new CashierInventoryItem();
            cartItem.availabledate = item.availabledate;
            cartItem.category = item.category;
            cartItem.categoryid = item.categoryid;
            cartItem.description = item.description;
            cartItem.gl = item.gl;
            cartItem.image = item.image;
            cartItem.item = item.item;
            cartItem.itemid = item.itemid;
            cartItem.plu = item.plu;
            cartItem.price = item.price;
            cartItem.quantity = quantity;
            cartItem.shoppingcartid = item.shoppingcartid;
            cartItem.sku = item.sku;
            cartItem.subcategory = item.subcategory;
            cartItem.subcategoryid = item.subcategoryid;
            cartItem.taxable = item.taxable;
            cartItem.type = item.type;
            utils.addToCart(cartItem);
            utils.setShoppingCartID(data.shoppingcartid);
            // Caching the returned id makes the next onActionClicked send it, so later adds go to
            // the same cart.
            mDataCache.shoppingCartId = data.shoppingcartid;
            openCartSummary();
        } else {
            showNoteWithOK(getString(R.string.Error_text), data.Response.getMessage());
        }
    }

    private void openCartSummary() {
        Intent intent = new Intent(this, MerchantCartSummary.class);
        // CART_SUMMARY tags the request so onActivityResult can tell the summary's result apart.
        startActivityForResult(intent, CART_SUMMARY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the summary returns OK_SUMMARY_NEXT, that result is passed on to this screen's
        // caller.
        if (requestCode == CART_SUMMARY && resultCode == AppSettings.OK_SUMMARY_NEXT) {
            setResult(AppSettings.OK_SUMMARY_NEXT);
            finish();
        } else if (requestCode == CART_SUMMARY) {
            finish();
        }
    }
}
