/*
 * Caches the children of one view by id, so each id is looked up with findViewById once and then
 * served from the map. The map is attached to the view as a weak-reference tag, and getViewHolder
 * reuses the attached map or builds a new one. The typed getters cast the cached view.
 */
package zallenix.android.helpers;

import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import zallenix.android.R;

import java.lang.ref.WeakReference;

public class ViewHolderMap extends SparseArray<View> {
    private View view;
    
    private ViewHolderMap(View view) {
        this.view = view;
        // The weak reference lets the map be collected; getViewHolder then finds a cleared
        // reference and attaches a fresh map.
        view.setTag(R.id.view_holder, new WeakReference<ViewHolderMap>(this));
    }

    @Override
    public View get(int key) {
        View child = super.get(key);

        // A missing id stores null, which reads the same as absent, so that id is searched again
        // on every call.
        if (child == null) {
            child = view.findViewById(key);
            put(key, child);
        }

        return child;
    }
    
    public View getView(int key) { return get(key); }
    /**
     * These casts throw ClassCastException when the id belongs to another widget type.
     */
    public TextView getTextView(int key) { return (TextView) getView(key); }
    public ImageView getImageView(int key) { return (ImageView) getView(key); }
    public Button getButton(int key) { return (Button) getView(key); }
    public EditText getEditText(int key) { return (EditText) getView(key); }
    public CheckBox getCheckBox(int key) { return (CheckBox) getView(key); }
    public Spinner getSpinner(int key) { return (Spinner) getView(key); }
    public ImageButton getImageButton(int key) { return (ImageButton) getView(key); } 

    public static ViewHolderMap getViewHolder(View view) {
        @SuppressWarnings("unchecked")
        WeakReference<ViewHolderMap> holderWeak =
        (WeakReference<ViewHolderMap>) view.getTag(R.id.view_holder);
        return (holderWeak != null && holderWeak.get() != null) ? holderWeak.get() : new ViewHolderMap(view);
    }
}
