/*
 * Builds the item information form. onCreateView inflates the layout and binds the annotated
 * EditText and TextView fields with ButterKnife; initForm then looks up the three money fields and
 * seven RadioButtons by hand. Each money field starts at 0.00 and is reset to 0.00 when it is
 * cleared or set to a bare 0. The RadioButtons all share this fragment as click listener, and
 * onClick uses the view id to flip the matching flag and button, giving each one an on/off toggle.
 * The Unbinder kept from binding is released in onDestroyView.
 */
package zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import zallenix.android.R;
import zallenix.android.base.ZallenixDEBUG;

public class FragmentInfoTab extends Fragment implements View.OnTouchListener, View.OnClickListener 
{
	///
	/// Members
	///
	
	// EditText
	private Unbinder mUnbinder;
	
	@BindView(R.id.item_upc_edit)
	EditText mUpcEdit;
	
	@BindView(R.id.item_plu_edit)
	EditText mPluEdit;
	
	@BindView(R.id.item_category_edit)
	EditText mCategoryEdit;
	
	@BindView(R.id.item_subcategory_edit)
	EditText mSubCategoryEdit;

	@BindView(R.id.item_type_edit)
	EditText mTypeEdit;
	
	@BindView(R.id.item_name_edit)
	EditText mNameEdit;
	
	@BindView(R.id.item_measurement_edit)
	EditText mMeasurementEdit;
	
	@BindView(R.id.item_weight_edit)
	EditText mWeightEdit;
	
	@BindView(R.id.item_quantity_edit)
	EditText mQuantityEdit;
	
	@BindView(R.id.item_reorder_treshold_edit)
	EditText mReOrderTresholdEdit;
	
	@BindView(R.id.item_display_order_edit)
	EditText mDisplayOrderEdit;
	
	@BindView(R.id.item_availability_edit)
	EditText mAvailabilityEdit;
	
	/**
	 * These fields are not annotated, so ButterKnife leaves them null until initForm assigns them.
	 */
	EditText mCostEdit;
	EditText mValueEdit;
	EditText mPriceEdit;
	
	@BindView(R.id.item_sku_dialog_btn)
	TextView mSkuDialogBtn;

	
	// RadioButtons
	RadioButton mTaxableRadioBtn;
	/**
	 * Each flag mirrors its RadioButton; onClick flips the flag and pushes the new value to the
	 * button.
	 */
	boolean mTaxableChecked = false;
	
	RadioButton mEnabledRadioBtn;
	boolean mEnabledChecked = false;
	
	RadioButton mSellOnlineRadioBtn;	
	boolean mSellOnlineChecked = false;

	RadioButton mSellMobileRadioBtn;
	boolean mSellMobileChecked = false;

	RadioButton mSellInStoreRadioBtn;	
	boolean mSellInStoreChecked = false;
	
	RadioButton mSellInMarketPlaceRadioBtn;
	boolean mSellInMarketPlaceChecked = false;
	
	RadioButton mExcludeReOrderRadioBtn;
	boolean mExcludeReOrderChecked = false;
	

	
	///
	/// Methods
	///
	
	// OnCreateView Event Handler
	@Override
	public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, Bundle savedInstanceState) 
	{
		ZallenixDEBUG.log("FragmentConfigTab::onCreateView()");
		final View view = aInflater.inflate(R.layout.fragment_inventory_item_info_tab, aContainer, false);
		
		// Bind the views
		mUnbinder = ButterKnife.bind(this, view);
		
		// Initialise form
		initForm(view);
		
		return view;
	}

	
	//
	// Implementation of OnTouch Listener
	//
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		return false;
	}

	
	// OnDestroyView Event Handler
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// unbind clears the bound view fields so that this fragment does not keep the destroyed
		// view hierarchy alive. The null check covers a view that was never bound.
		if (mUnbinder != null) {
			mUnbinder.unbind();
		}
	}

	
	//
	// OnClickListener
	//
	@Override
	public void onClick(View v) {
		
		// Each case handles a RadioButton that would otherwise stay checked when clicked. For
		// example, mTaxableChecked false becomes true with the button checked, and the next click
		// gives false so that setChecked(false) unchecks it. Ids not listed fall through to
		// default and change nothing.
		switch (v.getId()) {
			
			case R.id.item_taxable_radio_btn: 
				mTaxableChecked = mTaxableChecked ? false : true;
				mTaxableRadioBtn.setChecked(mTaxableChecked);
				break;

			case R.id.item_enabled_radio_btn:
				mEnabledChecked = mEnabledChecked ? false : true;
				mEnabledRadioBtn.setChecked(mEnabledChecked);
				break;
				
			case R.id.item_sell_online_radio_btn:
				mSellOnlineChecked = mSellOnlineChecked ? false : true;
				mSellOnlineRadioBtn.setChecked(mSellOnlineChecked);
				break;
				
			case R.id.item_sell_mobile_radio_btn:
				mSellMobileChecked = mSellMobileChecked ? false : true;
				mSellMobileRadioBtn.setChecked(mSellMobileChecked);
				break;
				
			case R.id.item_sell_instore_radio_btn:
				mSellInStoreChecked = mSellInStoreChecked ? false : true;
				mSellInStoreRadioBtn.setChecked(mSellInStoreChecked);
				break;
				
			case R.id.item_sell_inmarketplace_radio_btn:
				mSellInMarketPlaceChecked = mSellInMarketPlaceChecked ? false : true;
				mSellInMarketPlaceRadioBtn.setChecked(mSellInMarketPlaceChecked);
				break;
				
			case R.id.item_exclude_reorder_radio_btn:
				mExcludeReOrderChecked = mExcludeReOrderChecked ? false : true;
				mExcludeReOrderRadioBtn.setChecked(mExcludeReOrderChecked);
				break;
				
		default:break;
		}
	}
	
	
	///
	/// Methods
	///
	private void initForm(final View v) 
	{
		// TextFields
		mCostEdit = ButterKnife.findById(v, R.id.item_cost_edit);
		// The text is set before the watcher is added, so this initial value does not trigger it.
		mCostEdit.setText("0.00");
		mCostEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
				String editText = editable.toString();
				
				// Calling setText here re-enters this watcher, which then sees 0.00 and stops.
				// Clearing the field therefore goes from empty to 0.00, and typing 0 gives 0.00.
				// Only the exact text 0 is replaced, so 00 or 0.0 stay as typed.
				if(editText.isEmpty() || editText.equalsIgnoreCase("0")) {
					mCostEdit.setText("0.00");
				}
			}
		});
		
		mValueEdit = ButterKnife.findById(v, R.id.item_value_edit);
		mValueEdit.setText("0.00");
		mValueEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
				String editText = editable.toString();
				
				if(editText.isEmpty() || editText.equalsIgnoreCase("0")) {
					mValueEdit.setText("0.00");
				}
			}
		});
		
		mPriceEdit = ButterKnife.findById(v, R.id.item_price_edit);
		mPriceEdit.setText("0.00");
		mPriceEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
				String editText = editable.toString();
				
				if(editText.isEmpty() || editText.equalsIgnoreCase("0")) {
					mPriceEdit.setText("0.00");
				}
			}
		});
		
		// RadioButtons
		
		mTaxableRadioBtn = ButterKnife.findById(v, R.id.item_taxable_radio_btn);
		// Passing this routes every RadioButton click to onClick above, which picks the flag to
		// flip by the button's id.
		mTaxableRadioBtn.setOnClickListener(this);
		
		mEnabledRadioBtn = ButterKnife.findById(v, R.id.item_enabled_radio_btn);
		mEnabledRadioBtn.setOnClickListener(this);
		
		mSellOnlineRadioBtn = ButterKnife.findById(v, R.id.item_sell_online_radio_btn);
		mSellOnlineRadioBtn.setOnClickListener(this);

		mSellMobileRadioBtn = ButterKnife.findById(v, R.id.item_sell_mobile_radio_btn);
		mSellMobileRadioBtn.setOnClickListener(this);

		mSellInStoreRadioBtn = ButterKnife.findById(v, R.id.item_sell_instore_radio_btn);
		mSellInStoreRadioBtn.setOnClickListener(this);

		mSellInMarketPlaceRadioBtn = ButterKnife.findById(v, R.id.item_sell_inmarketplace_radio_btn);
		mSellInMarketPlaceRadioBtn.setOnClickListener(this);

		mExcludeReOrderRadioBtn = ButterKnife.findById(v, R.id.item_exclude_reorder_radio_btn);
		mExcludeReOrderRadioBtn.setOnClickListener(this);
	}
}
