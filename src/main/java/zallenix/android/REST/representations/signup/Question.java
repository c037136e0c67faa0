/*
 * Signup security question holding a numeric id and its text, bound by Gson to the keys id and
 * question. Both fields are package-private and reach other packages only through the two read
 * accessors.
 */
package zallenix.android.REST.representations.signup;

import com.google.gson.annotations.SerializedName;

public class Question
{
    @SerializedName("id")
    int mId;
    
    @SerializedName("question")
    String mQuestion;

    public Question(int aId, String aQuestion)
    {
        super();
        mId = aId;
        mQuestion = aQuestion;
    }
    
    public int Id()
    {
        return mId;
    }
    
    public String question()
    {
        return mQuestion;
    }
    
}
