package zallenix.android.helpers;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves out of the JSON every field marked with @ExcludeField.
 */
public class GsonExclusionStrategy implements ExclusionStrategy {

	public boolean shouldSkipField(FieldAttributes f) {
		return f.getAnnotation(ExcludeField.class) != null;
	}

	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
