/*
 * An EditText for entering decimal amounts that shows a numeric keyboard with a decimal point and
 * installs an AmountTextListener as its only input filter. On losing focus it completes or resets
 * partial entries, and setAmount and getAmount convert between a double and the text.
 */
package zallenix.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import zallenix.android.helpers.AmountTextListener;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class AmountEditText extends EditText implements View.OnFocusChangeListener
{
	public static NumberFormat DecimalFormat = NumberFormat.getNumberInstance();
	
    /**
     * The formatter requires no fraction digits and allows any number of them.
     */
    static
    {
    	DecimalFormat.setMinimumFractionDigits(0);
    	DecimalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
    }
    
	public AmountEditText (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		AmountTextListener listener = new AmountTextListener();
		
		InputFilter[] filter = { listener };
		
		setFilters(filter);
		
		setOnFocusChangeListener(this);
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (!hasFocus)
		{
			// A trailing point is completed, so "12." becomes "12.0".
			if (getText().toString().endsWith("."))
				setText(getText() + "0");

			// A lone non-digit such as "$" or "-" is reset to "0". A lone "." was already turned
			// into ".0" by the step above, so it no longer has length 1.
			if (getText().length() == 1 && !Character.isDigit(getText().charAt(0)))
				setAmount(0);
		}		
	}

	public void setAmount(double amount)
	{
		// Zero is written directly as "0". Other values drop trailing zeros without an exponent:
		// 1000.0 gives 1E+3 after stripping, and toPlainString prints it as "1000".
		if (amount == 0)
			setText("0");
		else
			setText(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString());
	}
	
	public double getAmount()
	{
		double amount = 0;
		
		// Empty text or text that is not a number makes parsing throw, so the amount stays 0.
		try
		{
			// A leading "$" is skipped before parsing
			amount = getText().toString().startsWith("$") ? 
				Double.valueOf(getText().toString().substring(1)) :
					Double.valueOf(getText().toString());
		}
		
		catch (Exception ex)
		{
		}
		
		return amount;
	}
}
