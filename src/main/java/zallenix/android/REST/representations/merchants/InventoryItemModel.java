/*
 * Holds one item record from JSON with Gson, gathering catalogue values, sales and visibility
 * flags, option settings and order or cart context in a single type. Every field carries Expose,
 * so a Gson built to skip unexposed fields still reads and writes all of them. All numbers use
 * wrapper types such as Integer and Double, so a key missing from the JSON leaves null rather than
 * zero, and code that reads them must check for null before unboxing.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InventoryItemModel {
        @Expose
        @SerializedName("availabledate")
        public String availabledate;
        @Expose
        @SerializedName("b2bclient")
        public String b2bclient;
        @Expose
        @SerializedName("beverageClassType")
        public String beverageClassType;
        @Expose
        @SerializedName("buttoncolor")
        public String buttoncolor;
        /**
         * Integer, so null here means the key was absent, which a primitive int could not show.
         */
        @Expose
        @SerializedName("cartitemid")
        public Integer cartitemid;
        @Expose
        @SerializedName("category")
        public String category;
        @Expose
        @SerializedName("categoryid")
        public Integer categoryid;
        @Expose
        @SerializedName("checkedIn")
        public Integer checkedIn;
        /**
         * This flag and the other Integer flags below expect a JSON number; a JSON true or false
         * would fail to parse into an Integer.
         */
        @Expose
        @SerializedName("coloron")
        public Integer coloron;
        /**
         * Gson fills String arrays from JSON arrays of strings; the array stays null when the key
         * is missing, so loops over it must check first.
         */
        @Expose
        @SerializedName("colors")
        public String[] colors;
        @Expose
        @SerializedName("colortypeid")
        public Integer colortypeid;
        @Expose
        @SerializedName("containerSize")
        public String containerSize;
        @Expose
        @SerializedName("content")
        public String content;
        @Expose
        @SerializedName("cookingoptionon")
        public Integer cookingoptionon;
        @Expose
        @SerializedName("cookingoptions")
        public String[] cookingoptions;
        /**
         * A Double, so a whole JSON number such as 5 also parses, giving 5.0.
         */
        @Expose
        @SerializedName("cost")
        public Double cost;
        @Expose
        @SerializedName("customOptions")
        public Integer customOptions;
        @Expose
        @SerializedName("customername")
        public String customername;
        @Expose
        @SerializedName("customerphone")
        public String customerphone;
        @Expose
        @SerializedName("description")
        public String description;
        /**
         * Declared as Object, so Gson picks the runtime type from the JSON shape: a string stays a
         * String, a number becomes a Double, an object becomes a map and an array a list.
         */
        @Expose
        @SerializedName("destinationPrinter")
        public Object destinationPrinter;
        /**
         * discountamount, discounttype and discountvalue are separate keys; this type derives none
         * from the others, so each holds exactly what the response sent.
         */
        @Expose
        @SerializedName("discountamount")
        public Double discountamount;
        @Expose
        @SerializedName("discounttype")
        public String discounttype;
        @Expose
        @SerializedName("discountvalue")
        public Double discountvalue;
        /**
         * Null when absent, so a sort on this field must handle null entries before comparing.
         */
        @Expose
        @SerializedName("displayorder")
        public Integer displayorder;
        @Expose
        @SerializedName("enabled")
        public Integer enabled;
        @Expose
        @SerializedName("excludereorder")
        public Integer excludereorder;
        @Expose
        @SerializedName("fooditem")
        public Integer fooditem;
        @Expose
        @SerializedName("foodoptiongroup")
        public String[] foodoptiongroup;
        @Expose
        @SerializedName("foodoptions")
        public String[] foodoptions;
        @Expose
        @SerializedName("freesideitemscnt")
        public Integer freesideitemscnt;
        @Expose
        @SerializedName("gl")
        public String gl;
        @Expose
        @SerializedName("guests")
        public String guests;
        @Expose
        @SerializedName("image")
        public String image;
        @Expose
        @SerializedName("includebread")
        public Integer includebread;
        @Expose
        @SerializedName("includecheese")
        public Integer includecheese;
        @Expose
        @SerializedName("includekidsdrink")
        public Integer includekidsdrink;
        @Expose
        @SerializedName("includemeat")
        public Integer includemeat;
        @Expose
        @SerializedName("includeoptionalitems")
        public Integer includeoptionalitems;
        @Expose
        @SerializedName("includepopdrink")
        public Integer includepopdrink;
        @Expose
        @SerializedName("includesalad")
        public Integer includesalad;
        @Expose
        @SerializedName("includesauce")
        public Integer includesauce;
        @Expose
        @SerializedName("includesoup")
        public Integer includesoup;
        @Expose
        @SerializedName("includespicelevel")
        public Integer includespicelevel;
        @Expose
        @SerializedName("includetoppings")
        public Integer includetoppings;
        @Expose
        @SerializedName("item")
        public String item;
        /**
         * Integer here but a primitive int in CashierInventoryItem, where a missing key reads as 0
         * instead of null.
         */
        @Expose
        @SerializedName("itemid")
        public Integer itemid;
        @Expose
        @SerializedName("menuid")
        public Integer menuid;
        @Expose
        @SerializedName("menuname")
        public String menuname;
        @Expose
        @SerializedName("modifier")
        public Integer modifier;
        @Expose
        @SerializedName("note")
        public String note;
        @Expose
        @SerializedName("numberOfContainer")
        public String numberOfContainer;
        @Expose
        @SerializedName("optionstotal")
        public Integer optionstotal;
        @Expose
        @SerializedName("optionsummary")
        public String optionsummary;
        @Expose
        @SerializedName("orderid")
        public Integer orderid;
        @Expose
        @SerializedName("orderstatus")
        public String orderstatus;
        /**
         * Dates such as availabledate and paiddate stay raw strings; this type parses none of
         * them.
         */
        @Expose
        @SerializedName("paiddate")
        public String paiddate;
        @Expose
        @SerializedName("plu")
        public String plu;
        /**
         * Keeps fractions, so 2.5 stays 2.5; it is null, not 0.0, when the key is missing.
         */
        @Expose
        @SerializedName("price")
        public Double price;
        /**
         * A fractional JSON number such as 1.5 would not parse into this Integer.
         */
        @Expose
        @SerializedName("quantity")
        public Integer quantity;
        @Expose
        @SerializedName("refundVoidRequireApproval")
        public Integer refundVoidRequireApproval;
        /**
         * Carried as a String, unlike the Integer flags around it, so it must be compared as text;
         * voidable is handled the same way.
         */
        @Expose
        @SerializedName("refundable")
        public String refundable;
        @Expose
        @SerializedName("reorderthreshold")
        public Integer reorderthreshold;
        @Expose
        @SerializedName("selectedcolor")
        public String selectedcolor;
        @Expose
        @SerializedName("selectedsize")
        public String selectedsize;
        @Expose
        @SerializedName("sellinmarketplace")
        public Integer sellinmarketplace;
        @Expose
        @SerializedName("sellinstore")
        public Integer sellinstore;
        @Expose
        @SerializedName("sellmobile")
        public Integer sellmobile;
        @Expose
        @SerializedName("sellonline")
        public Integer sellonline;
        /**
         * The same key is a primitive int in CashierInventoryItem, where absence reads as 0.
         */
        @Expose
        @SerializedName("shoppingcartid")
        public Integer shoppingcartid;
        @Expose
        @SerializedName("sideitemscnt")
        public Integer sideitemscnt;
        @Expose
        @SerializedName("sideitemson")
        public Integer sideitemson;
        @Expose
        @SerializedName("sizeon")
        public Integer sizeon;
        @Expose
        @SerializedName("sizes")
        public String[] sizes;
        @Expose
        @SerializedName("sizetypeid")
        public Integer sizetypeid;
        @Expose
        @SerializedName("sku")
        public String sku;
        @Expose
        @SerializedName("subcategory")
        public String subcategory;
        @Expose
        @SerializedName("subcategoryid")
        public Integer subcategoryid;
        /**
         * Integer while price, tax and cost are Double, so the JSON must carry a whole number
         * here; a value like 12.5 fails to parse.
         */
        @Expose
        @SerializedName("subtotal")
        public Integer subtotal;
        @Expose
        @SerializedName("table")
        public String table;
        @Expose
        @SerializedName("tax")
        public Double tax;
        /**
         * Integer here, int in BaseInventoryItem and boolean in CashierInventoryItem, so the same
         * key is read three ways depending on the receiving type.
         */
        @Expose
        @SerializedName("taxable")
        public Integer taxable;
        @Expose
        @SerializedName("taxrate")
        public Double taxrate;
        @Expose
        @SerializedName("taxtypes")
        public String[] taxtypes;
        @Expose
        @SerializedName("transactionIdentifier")
        public String transactionIdentifier;
        @Expose
        @SerializedName("type")
        public String type;
        /**
         * upc holds one code and upclist an array of codes; nothing here keeps them in step.
         */
        @Expose
        @SerializedName("upc")
        public String upc;
        @Expose
        @SerializedName("upclist")
        public String[] upclist;
        @Expose
        @SerializedName("value")
        public Double value;
        @Expose
        @SerializedName("visibleOnline")
        public Integer visibleOnline;
        @Expose
        @SerializedName("visiblebyConsumer")
        public Integer visiblebyConsumer;
        @Expose
        @SerializedName("visiblebyServer")
        public Integer visiblebyServer;
        @Expose
        @SerializedName("visibleinMarketplace")
        public Integer visibleinMarketplace;
        @Expose
        @SerializedName("visibleonRegister")
        public Integer visibleonRegister;
        @Expose
        @SerializedName("voidable")
        public String voidable;
        /**
         * The number carries no unit by itself; the unit text sits apart in weightmeasurement.
         */
        @Expose
        @SerializedName("weight")
        public Double weight;
        @Expose
        @SerializedName("weightmeasurement")
        public String weightmeasurement;
}
