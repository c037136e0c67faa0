package zallenix.android.helpers;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * DigitListener for amounts, with $ and decimal.
 */
public class AmountTextListener extends DigitsKeyListener  {

	/**
	 * Only these characters pass the DigitsKeyListener base filter; the base filter drops anything
	 * else.
	 */
	public static final char[] ACCEPTABLE = new char[] {
		'0','1','2','3','4','5','6','7','8','9', '.', '$'
	};
	
	public AmountTextListener() {
		// Sign not allowed, decimal point allowed.
		super(false, true);
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	}

	@Override
	protected char[] getAcceptedChars() {
		return (ACCEPTABLE);
	}

	 /**
     * Filters out unwanted characters.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        // if unchanged, work on the original source
        if (out == null) {
            out = source;
        }
        
        // Nothing may be typed in front of an existing leading "$", so it stays the first
        // character.
        if (out.length() > 0 && dstart == 0 && dest.toString().startsWith("$")) {
        	return "";
        } // if
 
        //prevent $'s from going past the first character
        if(out.toString().contains("$") && dest.toString().startsWith("$")){
        	out = out.toString().replace("$", "");
        } // if
       
        //if they didn't clear the dot, zero it out
        if(out.length() == 0 && dstart == 1 && dend < dest.length()){
        	if(dest.charAt(dend) == '.'){
        		return "0";
        	}
        } // if

        //add the $ if not already there
        if(source.length() > 0){
        	if(!dest.toString().startsWith("$") && !out.toString().startsWith("$")){
        		return "$" + out;
        	}
        } else if(dstart == 0){
        	return "$";
        } // if-else       
        
        //allow only a single decimal point
        if(out.toString().contains(".")){
       
        	// if there is a dot in the destination string then don't add another one
        	if(dest.toString().contains(".")){
        		// The whole insert is rejected, including any digits pasted along with the dot.
        		return "";
        	} // if
        	
        	//if source contains more than one dot remove the subsequent ones
        	int firstIndexOfDot = out.toString().indexOf(".");
        	int lastIndexOfDot = out.toString().lastIndexOf(".");
	
        	if(firstIndexOfDot != lastIndexOfDot){ // we have a multiple dot situation
        		// Keeps everything before the second dot, e.g. pasted "1.2.3" becomes "1.2".
        		return out.subSequence(0, out.toString().indexOf(".", firstIndexOfDot + 1));
        	} else {
	           	// if the dot is the first character, add a 0 preceeding it
	        	if(dstart == 1 && out.toString().startsWith(".")){
	        		// A dot typed right after "$" becomes "$0.".
	        		return ("0" + out);
	        	} // if
	 
        	} // if-else
        } // if

        // Returning null tells the framework to keep the source unchanged.
        if (out.equals(source)) {
            return (null); // keep original
        } // if

        return (out);
    }

}
