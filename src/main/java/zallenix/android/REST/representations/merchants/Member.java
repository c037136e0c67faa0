/*
 * Holds a member profile mapped from JSON by Gson and read through getters; getMemberSince turns
 * the invitedate text into a Date on its first call and caches it in MemberSince.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Member {

	/**
	 * One instance shared by every Member; it reads month, then day, then a four-digit year,
	 * separated by slashes.
	 */
	public static final SimpleDateFormat MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");

	@SerializedName("address")
	public String address;

	@SerializedName("corpayid")
	public String corpayid;

	@SerializedName("email")
	public String email;

	@SerializedName("facebookId")
	public String facebookId;

	@SerializedName("facebookAccessCode")
	public String facebookAccessCode;

	@SerializedName("firstname")
	public String firstname;

	@SerializedName("invitedate")
	public String invitedate;

	@SerializedName("lastname")
	public String lastname;

	@SerializedName("memberid")
	public String memberid;

	@SerializedName("phone")
	public String phone;

	@SerializedName("picture")
	public String picture;

	@SerializedName("screenName")
	public String screenName;

	@SerializedName("twitterId")
	public String twitterId;
	
	@SerializedName("twitterScreenName")
	public String twitterScreenName;

	public Date MemberSince;

	public String getMemberID() {
		// Returns corpayid, not memberid.
		return corpayid;
	}

	public String getFullName() {
		// Joins with one space; a null part shows as the text "null", since string concatenation
		// turns null into that word.
		return firstname + " " + lastname;
	}

	public String getPhoneNumber() {
		return phone;
	}

	public String getEmailID() {
		return email;
	}

	public Date getMemberSince() {
		// Parses only once, so later changes to invitedate are ignored while MemberSince is set.
		// Any failure, including a null invitedate, stores Date(0), the epoch start, so callers
		// always get a non-null Date.
		if (MemberSince == null) {
			try {
				MemberSince = MM_DD_YYYY.parse(invitedate);
			} catch (Exception e) {
				MemberSince = new Date(0);
			}
		}
		return MemberSince;
	}

	public String getAddress() {
		return address;
	}

}
