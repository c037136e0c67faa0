/*
 * Sends HTTP GET, PUT, POST and DELETE requests with JSON bodies through Apache HttpClient, making
 * a new DefaultHttpClient per call and shutting its connection manager down afterwards or on
 * failure. Session key, member id and user type live in static fields, so every instance sends and
 * updates the same session. put and post read the reply as a LoginResponse and store the member id
 * it carries, and put also stores its session key, which later requests send in a Sessionkey
 * header. get turns the reply body into a caller-given type, while getData, postData, putData and
 * deleteData hand back the raw HttpResponse, or null when the call fails. Only JSON encoding is
 * handled, and any other setting makes a call fail before or after sending.
 */
package zallenix.android.restkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.GsonExclusionStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Client implements Cloneable {

    /**
     * Static, so a key stored through any instance is sent by all of them until clear() or
     * setSessionKey replaces it.
     */
    private static String mSessionKey = null;
    private static int mMemberId = 0;
    private static int mUserType = 0;
    private static String mTransactionIdentifier = null;
    /**
     * Per instance and defaulting to JSON; any other value makes each body-handling request method
     * fail.
     */
    private RESTkit.Encoding encoding = RESTkit.Encoding.JSON;

    public Client() {}

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }
    
    public RESTkit.Encoding getEncoding(){ return encoding; }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public Client setEncoding(RESTkit.Encoding _encoding){ encoding = _encoding; return this; }
    
    /**
     * Resets the shared static session state, which affects every instance, not only this one.
     */
    public void clear() {
        mSessionKey = null;
        mMemberId   = 0;
        mUserType   = 0;
        mTransactionIdentifier = null;
    }
    
    /**
     * Parses the body into _type whatever the HTTP status, so an error reply is deserialized too.
     * Returns null when there is no entity or on a protocol or I/O failure; a non-JSON encoding
     * and a Gson parse error are not caught and reach the caller.
     */
    @SuppressWarnings("unchecked") public <T> T get(String _uri, Type _type) throws IllegalAccessException, InstantiationException, Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(_uri);
        // The key is sent only once put or setSessionKey has stored one.
        if (mSessionKey != null)
            request.addHeader("Sessionkey", mSessionKey);
        request.addHeader("Source", "Android");
        request.addHeader("Content-type", "application/json");
        request.addHeader("Accepts", "application/json");
        HttpResponse response;
        String result = null;
        T t = null;
        try {
            ZallenixDEBUG.log(request);
            response = httpclient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            ZallenixDEBUG.log("-------- HTTP GET response status = " + status);
            String message = response.getStatusLine().getReasonPhrase();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                // convertStreamToString already closes the stream, so the close below is a second
                // one.
                result = convertStreamToString(instream);
                instream.close();
                if (ZallenixDEBUG.usingJSONFormatter()) {
                    ZallenixDEBUG.log(response, ZallenixDEBUG.Options.SKIP_ENTITY);
                    ZallenixDEBUG.log(result, ZallenixDEBUG.Options.AS_FORMATTED_JSON);                    
                } else
                    ZallenixDEBUG.log(response, result);
                if (getEncoding() != RESTkit.Encoding.JSON) {
                    throw new Exception("XML format is not presently supported");
                }
                GsonBuilder gsonb = (new GsonBuilder()).serializeNulls();
                Gson gson = gsonb.create();
                t = gson.fromJson(result, _type);
            }
        } catch (ClientProtocolException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        } catch (IOException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return t;
    }

    /**
     * Returns the raw response without reading it, or null when execute throws. The client is shut
     * down only on failure, so on success the entity stays open for the caller to read.
     */
    @SuppressWarnings("unchecked") public HttpResponse getData(String aUri) throws IllegalAccessException, InstantiationException, Exception {
        ZallenixDEBUG.log("---- Client::getData() IN : -----");
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(aUri);
        if (mSessionKey != null)
            request.addHeader("Sessionkey", mSessionKey);
        request.addHeader("Source", "Android");
        request.addHeader("Content-type", "application/json");
        request.addHeader("Accepts", "application/json");
        HttpResponse response = null;
        try {
            ZallenixDEBUG.log(request);
            response = httpclient.execute(request);
        } catch (ClientProtocolException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        } catch (IOException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        }
        ZallenixDEBUG.log("---- Client::getData() OUT. -----");
        return response;
    }


    public <T> int put(String _uri, T t, Class<T> _clazz)  throws IllegalAccessException, InstantiationException {
        // -10 is this method's failure code, and it is also what remains if an exception is caught
        // before a server code is parsed.
        int status = -10;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPut request = new HttpPut(_uri);
        GsonBuilder gsonb = (new GsonBuilder()).serializeNulls();
        Gson gson = gsonb.create();
        try {
            // Unlike the other requests, no Sessionkey header is added here.
            request.addHeader("Content-type", "application/json");
            request.addHeader("Accepts", "application/json");
            request.addHeader("Source", "Android");
            String result = null;
            HttpResponse response;
            // Thrown inside the try, so the catch-all below turns it into a -10 return without
            // sending anything.
            if (getEncoding() != RESTkit.Encoding.JSON)
                throw new Exception("XML format is not presently supported");
            String jsonMember = gson.toJson(t, _clazz);
            StringEntity se = new StringEntity(jsonMember);
            request.setEntity(se);
            ZallenixDEBUG.log(request);
            response = httpclient.execute(request);
            ZallenixDEBUG.log(response, ZallenixDEBUG.Options.SKIP_ENTITY);
            // Any HTTP status other than 200 gives -10; unlike post, the HTTP code itself is not
            // returned.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                ZallenixDEBUG.log("--------- HTTP put() : Http response entity is NULL !!!  ------");
                return -10;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                ZallenixDEBUG.log("--------- HTTP put() : Http response entity is NULL !!!  ------");
                return -10;
            }
            InputStream instream = entity.getContent();
            result = convertStreamToString(instream);
            instream.close();
            if (ZallenixDEBUG.usingJSONFormatter()) {
                ZallenixDEBUG.log(response, ZallenixDEBUG.Options.SKIP_ENTITY);
                ZallenixDEBUG.log(result, ZallenixDEBUG.Options.AS_FORMATTED_JSON);                    
            } else
                ZallenixDEBUG.log(response, result);
            if (getEncoding() != RESTkit.Encoding.JSON) {
                throw new Exception("XML format is not presently supported");
            }
            gsonb = (new GsonBuilder()).serializeNulls();
            gson = gsonb.create();
            // The reply is always read as a LoginResponse, whatever type T was sent.
            LoginResponse lr = gson.fromJson(result,LoginResponse.class); 
            if(lr == null){
                ZallenixDEBUG.log("------- HTTP put() : WARNING post() response data entity is NULL !!! -----");
                return -10;
            }
            ServerResponse r = lr.mSrvResponse;
            // A reply without the server-response part counts as success and returns 0.
            if (r == null)
                return 0;
            // A non-numeric code throws NumberFormatException, which the catch-all takes, leaving
            // status at -10. Negative codes are returned as they are, for example "-3" gives -3;
            // zero or positive codes fall through and are returned unchanged at the end.
            status = Integer.parseInt(r.getCode());
            if (status < 0) {
                ZallenixDEBUG.log("---------- WARNING : HTTP put() respCode = " + status);
                ZallenixDEBUG.log("---------- WARNING : HTTP put() respMessage = " + r.getMessage());
                return status;
            }
            String sessionKey = lr.mSessionKey;
            String smstext = lr.mSmsText;
            int userId = lr.mUserId;
            int userType = lr.mUserType;
            ZallenixDEBUG.log("---------- HTTP put() response values: --------------");
            ZallenixDEBUG.log("---------- sessionKey = " + (sessionKey != null ? "****" : "null"));
            ZallenixDEBUG.log("---------- smstext = " + smstext);
            ZallenixDEBUG.log("---------- userId = " + userId);
            ZallenixDEBUG.log("---------- userType =" + userType);
            // Only positive ids replace the stored member id and are passed to
            // RESTkit.setCurrentMember; 0 or a negative id keeps the old one.
            if (userId > 0) {
                this.mMemberId = userId;
                RESTkit.setCurrentMember(mMemberId);
            }
            // A missing key keeps the previous session key instead of clearing it.
            if (sessionKey != null)
                this.mSessionKey = sessionKey;
        } catch (UnsupportedEncodingException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        } catch (IOException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        ZallenixDEBUG.log("---------- HTTP put()()" + " OUT. status = " + status + " --------");
        return status;
    }
    

    /**
     * Returns 200 when the server code is 0, the server's own code when it is positive or
     * negative, the HTTP status when that is not 200, 0 when the reply has no server-response
     * part, and -10 on a missing entity, a null parse or any exception.
     */
    @SuppressWarnings("unchecked") public <T> int post(String aUri, T aSrc, Class<T> aClass) throws IllegalAccessException, InstantiationException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost request = new HttpPost(aUri);
        GsonBuilder gsonb = (new GsonBuilder()).serializeNulls();
        Gson gson = gsonb.create();
        int status;
        try {
            if (mSessionKey != null)
                request.addHeader("Sessionkey", mSessionKey);
            request.addHeader("Source", "Android");
            request.addHeader("Content-type", "application/json");
            request.addHeader("Accepts", "application/json");
            String result = null;
            // With a null source the POST goes out without a body and skips the encoding check.
            if (aSrc != null) {
                if (getEncoding() != RESTkit.Encoding.JSON)
                    throw new Exception("XML format is not presently supported");
                String jsonMember = gson.toJson(aSrc, aClass);
                StringEntity se = new StringEntity(jsonMember);
                request.setEntity(se);
                ZallenixDEBUG.log(request);
            }
            HttpResponse response = null;
            ZallenixDEBUG.log("--------- Client::post() next execute(): ------");
            try {
                response = httpclient.execute(request);
            } catch (Exception e) {
                ZallenixDEBUG.log(e.toString());
            }
            ZallenixDEBUG.log(response, ZallenixDEBUG.Options.SKIP_ENTITY);
            status = response.getStatusLine().getStatusCode();
            // HTTP errors come back as their own status, for example 404.
            if (status != HttpStatus.SC_OK) {
                String message = response.getStatusLine().getReasonPhrase();
                ZallenixDEBUG.log("------ Client::post() : Response ERROR : status = " + status + ", phrase = " + message);
                return status;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                ZallenixDEBUG.log("--------- Client::post() : Http response entity is NULL !!!  ------");
                return -10;
            }
            InputStream instream = entity.getContent();
            result = convertStreamToString(instream);
            instream.close();
            if (ZallenixDEBUG.usingJSONFormatter()) {
                ZallenixDEBUG.log(response, ZallenixDEBUG.Options.SKIP_ENTITY);
                ZallenixDEBUG.log(result, ZallenixDEBUG.Options.AS_FORMATTED_JSON);                    
            } else
                ZallenixDEBUG.log(response, result);
            if (getEncoding() != RESTkit.Encoding.JSON) {
                throw new Exception("XML format is not presently supported");
            }
            gsonb = (new GsonBuilder()).serializeNulls();
            gson = gsonb.create();
            LoginResponse lr = gson.fromJson(result,LoginResponse.class); 
            if(lr == null){
                ZallenixDEBUG.log("------- Client::post() : WARNING response data entity is NULL !!! -----");
                return -10;
            }
            ServerResponse r = lr.mSrvResponse;
            if (r == null) return 0;
            // Parsed as in put, so a non-numeric code ends in the catch-all and returns -10.
            status = Integer.parseInt(r.getCode());
            if (status < 0) {
                ZallenixDEBUG.log("---------- WARNING post() respCode = " + status);
                ZallenixDEBUG.log("---------- WARNING post() respMessage = " + r.getMessage());
                return status;
            }
            // Only the member id is stored from this reply; the session key is read here just for
            // logging.
            String sessionKey = lr.mSessionKey;
            int userId = lr.mUserId;
            String smstext = lr.mSmsText;
            int userType = lr.mUserType;
            ZallenixDEBUG.log("---------- Client::post() response values: --------------");
            ZallenixDEBUG.log("---------- sessionKey = " + (sessionKey != null ? "****" : "null"));
            ZallenixDEBUG.log("---------- smstext = " + smstext);
            ZallenixDEBUG.log("---------- userId = " + userId);
            ZallenixDEBUG.log("---------- userType =" + userType);
            if (userId > 0) { 
                this.mMemberId = userId;
                RESTkit.setCurrentMember(mMemberId);
            }
            // Maps the server's success code 0 to 200 so callers can compare with
            // HttpStatus.SC_OK; other codes, such as 5, pass through.
            if(status == 0)
                status = HttpStatus.SC_OK;
        } catch (UnsupportedEncodingException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
            return -10;
        } catch (ClientProtocolException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
            return -10;
        } catch (IOException e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
            return -10;
        } catch (Exception e) {
            e.printStackTrace();
            return -10;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        ZallenixDEBUG.log("---------- Client::post() OUT. status = " + status + " --------");
        return status;
    }
    
/**
 * Object.clone makes a shallow copy, so the copy carries the same encoding while the static
 * session fields stay shared. Client implements Cloneable, so clone itself does not take the
 * null-returning catch path; a null argument throws NullPointerException.
 */
public static Client from(Client client){
        
        Client clone = null;
        
        try {               
            clone = (Client) client.clone();                
        } catch (CloneNotSupportedException e) {                
            ZallenixDEBUG.log(e.toString());             
        }       
        return clone;
        
    }
    
    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n" and a body
     * without a trailing newline gains one. Uses the platform default charset, closes the given
     * stream, and on a read error returns the text read so far.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) { sb.append(line + "\n"); }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }        
        }
        return sb.toString();
    }


    /**
     * Serializes with a GsonExclusionStrategy added, so whatever it excludes is left out of the
     * body. Returns the unread response, or null when building the body or executing fails; on
     * success the client is not shut down, so the entity stays readable.
     */
    public <T> HttpResponse postData(String aUri, T t, Class<T> aClass) throws IllegalAccessException, InstantiationException {
        ZallenixDEBUG.log("---- Client::postData() IN : -----");
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost request = new HttpPost(aUri);
        GsonBuilder gsonb = (new GsonBuilder()).serializeNulls().addSerializationExclusionStrategy(new GsonExclusionStrategy());
        Gson gson = gsonb.create();
        HttpResponse response  = null;
        try {
            if (mSessionKey != null)
                request.addHeader("Sessionkey", mSessionKey);
            request.addHeader("Source", "Android");
            request.addHeader("Content-type", "application/json");
            request.addHeader("Accepts", "application/json");
            if (t != null) {
                if (getEncoding() != RESTkit.Encoding.JSON) {
                    throw new Exception("XML format is not presently supported");
                }
                String jsonMember = gson.toJson(t, aClass);
                StringEntity se = new StringEntity(jsonMember);
                request.setEntity(se);
                ZallenixDEBUG.log(request);
            }
            ZallenixDEBUG.log("--------- Client::postData() next execute(): ------");
            try {
                // Execute failures are swallowed here, so the outer catch never shuts the client
                // down for them.
                response = httpclient.execute(request);
            } catch (Exception e) {
                ZallenixDEBUG.log(e.toString());
            }
        } catch (Exception e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        }
        ZallenixDEBUG.log("---- Client::postData() OUT. -----");
        return response;
    }
    

    /**
     * Same flow as postData but with PUT, and the JSON body is also written to the debug log
     * before sending.
     */
    public <T> HttpResponse putData(String aUri, T t, Class<T> aClass) throws IllegalAccessException, InstantiationException {
        ZallenixDEBUG.log("---- Client::putData() IN : -----");
        HttpClient httpclient = new DefaultHttpClient();
        HttpPut request = new HttpPut(aUri);
        GsonBuilder gsonb = (new GsonBuilder()).serializeNulls().addSerializationExclusionStrategy(new GsonExclusionStrategy());
        Gson gson = gsonb.create();
        HttpResponse response = null;
        try {
            
            if (mSessionKey != null)
                request.addHeader("Sessionkey", mSessionKey);
            request.addHeader("Source", "Android");
            request.addHeader("Content-type", "application/json");
            request.addHeader("Accepts", "application/json");
            if (t != null) {
                if (getEncoding() != RESTkit.Encoding.JSON) {
                    throw new Exception("XML format is not presently supported");
                }
                String jsonMember = gson.toJson(t, aClass);
                ZallenixDEBUG.log("---- Client::putData() REQUEST : -----");
                ZallenixDEBUG.log(jsonMember);
                StringEntity se = new StringEntity(jsonMember);
                request.setEntity(se);
                ZallenixDEBUG.log(request);
            }
            ZallenixDEBUG.log("--------- Client::putData() next execute(): ------");
            try {
                response = httpclient.execute(request);
            } catch (Exception e) {
                ZallenixDEBUG.log(e.toString());
            }
        } catch (Exception e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        }
        ZallenixDEBUG.log("---- Client::putData() OUT. -----");
        return response;
    }
    

    /**
     * Sends no body, only the same headers as the other requests, and returns null when execute
     * fails.
     */
    public <T> HttpResponse deleteData(String aUri) throws IllegalAccessException, InstantiationException {
        ZallenixDEBUG.log("---- Client::deleteData() IN : -----");
        HttpClient httpclient = new DefaultHttpClient();
        HttpDelete request = new HttpDelete(aUri);
        HttpResponse response = null;
        try {
            
            if (mSessionKey != null)
                request.addHeader("Sessionkey", mSessionKey);
            request.addHeader("Source", "Android");
            request.addHeader("Content-type", "application/json");
            request.addHeader("Accepts", "application/json");
            ZallenixDEBUG.log(request);
            ZallenixDEBUG.log("--------- Client::deleteData() next execute(): ------");
            try {
                response = httpclient.execute(request);
            } catch (Exception e) {
                ZallenixDEBUG.log(e.toString());
            }
        } catch (Exception e) {
            httpclient.getConnectionManager().shutdown();
            e.printStackTrace();
        }
        ZallenixDEBUG.log("---- Client::deleteData() OUT. -----");
        return response;
    }
    
    /**
     * These accessors read and write the static fields through this, so a change made on one
     * instance is seen by all.
     */
    public void setUserType(int aType) { this.mUserType = aType; }

    public int getUserType() { return this.mUserType; }

    public int getMemberId() { return this.mMemberId; }

    public void setMemberId(int aId) { this.mMemberId = aId; }

    public void setSessionKey(String aKey) { this.mSessionKey = aKey; }

    public String getSessionKey() { return this.mSessionKey; }
}
