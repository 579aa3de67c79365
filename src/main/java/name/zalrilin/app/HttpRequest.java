/*
 * Wraps every call the app makes to its PHP backend. Each public static method builds a list of
 * form fields, always ending with hash_app, and hands it to Set, which POSTs them form-encoded and
 * returns the whole response body as one string. Some methods return that raw string for the
 * caller to parse. Others parse the JSON themselves, either into a code string or into lists of
 * string maps keyed by the server's field names. Parse failures are printed and swallowed, so list
 * methods return empty or partial lists and code methods fall back to a default. Every call blocks
 * the calling thread on network I/O, and the two Facebook methods also block on a Graph request
 * first.
 */
package name.zalrilin.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.zalrilin.name.utils.FileCache;
import name.zalrilin.name.utils.Utility;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

	/**
	 * Computed once, when the class loads, by Utility.getMD5 over a fixed string, and sent
	 * unchanged as the hash_app field of every request below. It is public and not final, so a
	 * reassignment anywhere changes what all later requests send.
	 */
	public static String hash_code = Utility.getMD5("APP_SECRET_PLACEHOLDER");

	//coupon
	public static String ConvalidateCoupon(String idc, String target, String owner){
		// Returns Set's raw body. After a network failure the caller therefore receives the
		// exception's toString text rather than JSON, and must tell the two apart itself.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("app_id", idc));
		nvp.add(new BasicNameValuePair("app_target", target));
		nvp.add(new BasicNameValuePair("app_owner", owner));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_convalidate_coupon.php", nvp);

	}
	//SendBCard
	public static String SendBCard(ArrayList<String> ids){
		// Serializes the id list into one JSON array string, for example ["12","40"], sent as the
		// single app_targets field rather than one field per id.
		JSONArray jsarr = new JSONArray(ids);
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		// The sender id is read from the static TabHostManager.user_id at call time rather than
		// passed in, so that field must already hold the current user before this runs.
		nvp.add(new BasicNameValuePair("app_id", TabHostManager.user_id));
		nvp.add(new BasicNameValuePair("app_targets", jsarr.toString()));
		nvp.add(new BasicNameValuePair("app_action", "1"));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_send_bcard.php", nvp);
	}

	public static String SendBCardEmail(String u_id, String email){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", u_id));
		nvp.add(new BasicNameValuePair("app_to", email));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		String response = Set("http://www.cardapp.example/app_php/mob_send_bcard_email.php", nvp);
		// Preset so that a body that is not JSON or lacks "code" yields 1025. That includes the
		// exception text Set returns on a network failure.
		String cd = "1025"; //error

		try {
			// new JSONObject throws JSONException on non-JSON input, and getString throws when
			// "code" is absent; either way cd keeps its preset value.
			cd = new JSONObject(response).getString("code");
		}catch(JSONException e){
			e.printStackTrace();
		}

		return cd;
	}

	//GPS
	public static ArrayList<Map<String, String>> GetOnlineUsers(String u_id, String longitude, String latitude){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("app_id", u_id));
		nvp.add(new BasicNameValuePair("app_long", longitude));
		nvp.add(new BasicNameValuePair("app_lat", latitude));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// Created before the request so that every path, including a failed parse, returns a list
		// and never null.
		ArrayList<Map<String,String>> user_messages = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_online_users.php", nvp);
			// Throws if the body is not JSON or has no "users" array, so a failed request ends in
			// the catch with an empty list.
			JSONArray jsarr = new JSONObject(response).getJSONArray("users");

			// Each map keeps only id_user, name and image. A missing key throws mid-loop, and the
			// maps added before it stay in the result: if the third user lacks "image", the list
			// holds the first two.
			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("id_user", temp_obj.getString("id_user"));
				temp_map.put("name", temp_obj.getString("name"));
				temp_map.put("image", temp_obj.getString("image"));

				user_messages.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_messages;
	}

	/**
	 * Nothing is returned: Set's result, including any error text, is discarded, so the caller
	 * cannot learn whether the position was stored.
	 */
	public static void UpdatePosition(String u_id, String longitude, String latitude){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("app_id", u_id));
		nvp.add(new BasicNameValuePair("app_long", longitude));
		nvp.add(new BasicNameValuePair("app_lat", latitude));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		Set("http://www.cardapp.example/app_php/mob_update_position.php", nvp);
	}

	//MESSAGES
	public static void MessageDeleteOut(String m_id){
		// Sends only the message id; the response is discarded.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_m_id", m_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));
		Set("http://www.cardapp.example/app_php/mob_mess_delete_out.php", nvp);
	}

	public static void MessageDeleteIn(String m_id, String u_id){
		// Unlike MessageDeleteOut, this also sends the user id as app_u_id alongside the message
		// id; the response is discarded.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_m_id", m_id));
		nvp.add(new BasicNameValuePair("app_u_id", u_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));
		Set("http://www.cardapp.example/app_php/mob_mess_delete_in.php", nvp);
	}

	public static void MessageSetCheck(String m_id, String u_id){
		// Same two fields as MessageDeleteIn, posted to the set-check endpoint; the result is
		// ignored.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_m_id", m_id));
		nvp.add(new BasicNameValuePair("app_u_id", u_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));
		Set("http://www.cardapp.example/app_php/mob_mess_set_check.php", nvp);
	}


	public static String CheckView(String u_id, String t_id){

		// Returns the raw body unparsed, so interpreting the check result is left to the caller.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id", u_id));
		nvp.add(new BasicNameValuePair("app_target", t_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_user_view_check.php", nvp);
	}

	//DETAILS OF FLYERS/CATALOGUES/COUPONS/MENUS
	public static String FlyerInfo(String f_id){

		// FlyerInfo, CatalogueInfo, CouponInfo and MenuInfo differ only in endpoint. Each sends
		// the item id as app_id and returns the raw body, or Set's exception text, for the caller
		// to parse.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", f_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_flyer_info.php", nvp);
	}

	public static String CatalogueInfo(String ct_id){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", ct_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_catalogue_info.php", nvp);
	}

	public static String CouponInfo(String cp_id){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", cp_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_coupon_info.php", nvp);
	}

	public static String MenuInfo(String mn_id){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", mn_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_menu_info.php", nvp);
	}

	//INBOX/OUTBOX
	public static ArrayList<Map<String,String>> GetUserInbox(String user_id){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_messages = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_mess_get_inbox.php", nvp);
			// A non-JSON body or a missing "messages" key sends control to the catch, and the list
			// comes back empty.
			JSONArray jsarr = new JSONObject(response).getJSONArray("messages");

			// Each map copies six fields as strings. "checked" stays the server's string value and
			// is not converted to a boolean.
			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("id_message", temp_obj.getString("id_message"));
				temp_map.put("checked", temp_obj.getString("checked"));
				temp_map.put("from", temp_obj.getString("from"));
				temp_map.put("subject", temp_obj.getString("subject"));
				temp_map.put("text", temp_obj.getString("text"));
				temp_map.put("date", temp_obj.getString("date"));

				user_messages.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_messages;
	}

	public static ArrayList<Map<String,String>> GetUserOutbox(String user_id){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_messages = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_mess_get_outbox.php", nvp);
			JSONObject jsobj = new JSONObject(response);
			// A code of 4102 skips parsing and returns an empty list without printing a trace. Any
			// other code requires a "messages" array. A body with no "code" at all throws in
			// getString and also yields an empty list.
			if(!jsobj.getString("code").equals("4102")){
				JSONArray jsarr = jsobj.getJSONArray("messages");
				for(int i=0; i<jsarr.length(); i++){
					JSONObject temp_obj = jsarr.getJSONObject(i);
					Map<String,String> temp_map = new HashMap<String, String>();
					temp_map.put("id_message", temp_obj.getString("id_message"));
					// Outbox rows carry "to" where inbox rows carry "from", and have no "checked"
					// field.
					temp_map.put("to", temp_obj.getString("to"));
					temp_map.put("subject", temp_obj.getString("subject"));
					temp_map.put("text", temp_obj.getString("text"));
					temp_map.put("date", temp_obj.getString("date"));

					user_messages.add(temp_map);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_messages;
	}

	public static String SendMessage(String user_id, String subject, String message, ArrayList<String> targets){

		// Recipient ids go out as one JSON array string in app_targets.
		JSONArray jsarr = new JSONArray(targets);
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("app_subject", subject));
		nvp.add(new BasicNameValuePair("app_message", message));
		nvp.add(new BasicNameValuePair("app_targets", jsarr.toString()));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// cd starts as null, so callers get null, not a fallback code, when the body is not JSON
		// or lacks "code". SendBCardEmail and TakeItem preset a code instead.
		String cd = null;
		try {
			String response = Set("http://www.cardapp.example/app_php/mob_mess_send.php", nvp);
			cd = new JSONObject(response).getString("code");
		}catch(JSONException e){
			e.printStackTrace();
		}

		return cd;
	}

	//TYPE
	public static String UserType(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		String response = Set("http://www.cardapp.example/app_php/mob_acc_type.php", nvp);
		try{
			// The same variable is reused. On success it holds only the "type" value; on any parse
			// failure it becomes null, so the raw body is never returned.
			response = new JSONObject(response).getString("type");
		}catch(JSONException e){
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	//UPDATES
	public static void InsertUserUpdate(String user_id, String up_type, String up_id){
		// The update type and id go as app_uptype and app_upid; the response is ignored.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("app_uptype", up_type));
		nvp.add(new BasicNameValuePair("app_upid", up_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		Set("http://www.cardapp.example/app_php/mob_insert_update.php", nvp);
	}

	public static ArrayList<Map<String, String>> GetUserUpdates(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));
		ArrayList<Map<String,String>> user_ups = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_updates.php", nvp);
			// A missing "updates" array or a non-JSON body leaves the list empty.
			JSONArray jsarr = new JSONObject(response).getJSONArray("updates");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String,String>();
				// Server keys are renamed here: type becomes u_type, target_id becomes u_t_id and
				// date becomes u_date. Code reading these maps must use the new names.
				temp_map.put("u_type", temp_obj.getString("type"));
				temp_map.put("u_t_id", temp_obj.getString("target_id"));
				temp_map.put("u_date", temp_obj.getString("date"));
				user_ups.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ups;
	}

	public static ArrayList<Map<String, String>> GetPersonalFlyers(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		// Uses app_uid rather than app_id, as do the other content list getters below.
		nvp.add(new BasicNameValuePair("app_uid", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));
		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_personal_flyers.php", nvp);
			JSONObject jsobj = new JSONObject(response);
			// Only this list getter checks for its array key first, so a response without "flyers"
			// returns an empty list quietly instead of printing a trace.
			if(jsobj.has("flyers")){
				JSONArray jsarr = jsobj.getJSONArray("flyers");

				for(int i=0; i<jsarr.length(); i++){
					JSONObject temp_obj = jsarr.getJSONObject(i);
					Map<String,String> temp_map = new HashMap<String, String>();
					temp_map.put("id_flyer", temp_obj.getString("id_flyer"));
					temp_map.put("from", temp_obj.getString("from"));
					temp_map.put("title", temp_obj.getString("title"));
					temp_map.put("path", temp_obj.getString("path"));
					temp_map.put("date", temp_obj.getString("date"));

					user_ids.add(temp_map);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	public static ArrayList<Map<String, String>> GetFlyers(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_uid", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_flyers.php", nvp);
			// Same row shape as GetPersonalFlyers plus user_name. Here a missing "flyers" key
			// throws, is printed, and yields an empty list.
			JSONArray jsarr = new JSONObject(response).getJSONArray("flyers");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("id_flyer", temp_obj.getString("id_flyer"));
				temp_map.put("from", temp_obj.getString("from"));
				temp_map.put("title", temp_obj.getString("title"));
				temp_map.put("path", temp_obj.getString("path"));
				temp_map.put("date", temp_obj.getString("date"));
				temp_map.put("user_name", temp_obj.getString("user_name"));

				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	public static ArrayList<Map<String, String>> GetCatalogues(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_uid", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_catalogues.php", nvp);
			// Catalogue rows store "pages" where flyer rows store "path".
			JSONArray jsarr = new JSONObject(response).getJSONArray("catalogues");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("id_catalogue", temp_obj.getString("id_catalogue"));
				temp_map.put("from", temp_obj.getString("from"));
				temp_map.put("title", temp_obj.getString("title"));
				temp_map.put("pages", temp_obj.getString("pages"));
				temp_map.put("date", temp_obj.getString("date"));
				temp_map.put("user_name", temp_obj.getString("user_name"));

				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	public static ArrayList<Map<String, String>> GetCoupons(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_uid", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_coupons.php", nvp);
			// Coupon rows have neither path nor pages; a row missing any of the five read keys
			// ends the loop at that row.
			JSONArray jsarr = new JSONObject(response).getJSONArray("coupons");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("id_coupon", temp_obj.getString("id_coupon"));
				temp_map.put("from", temp_obj.getString("from"));
				temp_map.put("title", temp_obj.getString("title"));
				temp_map.put("date", temp_obj.getString("date"));
				temp_map.put("user_name", temp_obj.getString("user_name"));

				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	public static ArrayList<Map<String, String>> GetMenus(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_uid", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_menus.php", nvp);
			// Menu rows have the same keys as catalogue rows, with id_menu as the id.
			JSONArray jsarr = new JSONObject(response).getJSONArray("menus");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("id_menu", temp_obj.getString("id_menu"));
				temp_map.put("pages", temp_obj.getString("pages"));
				temp_map.put("from", temp_obj.getString("from"));
				temp_map.put("title", temp_obj.getString("title"));
				temp_map.put("date", temp_obj.getString("date"));
				temp_map.put("user_name", temp_obj.getString("user_name"));

				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	public static ArrayList<Map<String, String>> GetBCards(String user_id){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_uid", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_get_bcards.php", nvp);
			// Business-card rows carry the card value under "bcard" plus the owner's name, email,
			// sector and image.
			JSONArray jsarr = new JSONObject(response).getJSONArray("bcards");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("id_user", temp_obj.getString("id_user"));
				temp_map.put("bcard", temp_obj.getString("bcard"));
				temp_map.put("name", temp_obj.getString("name"));
				temp_map.put("email", temp_obj.getString("email"));
				temp_map.put("sector", temp_obj.getString("sector"));
				temp_map.put("image", temp_obj.getString("image"));

				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	//MESSAGES CONTACTS
	public static ArrayList<Map<String,String>> MessageContactsRequest(String user_id){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_mess_contacts.php", nvp);
			JSONArray jsarr = new JSONObject(response).getJSONArray("contacts");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();

				temp_map.put("id", temp_obj.getString("id"));
				temp_map.put("type", temp_obj.getString("type"));
				// Only the exact string "0" selects the person fields. Any other type value,
				// including an empty one, is read as a company and must carry company and sector,
				// or the loop stops at that row.
				if(temp_obj.getString("type").equals("0")){ //user
					temp_map.put("name", temp_obj.getString("name"));
					temp_map.put("surname", temp_obj.getString("surname"));
					temp_map.put("job", temp_obj.getString("job"));
					temp_map.put("at", temp_obj.getString("at"));
				}else { //company
					temp_map.put("company", temp_obj.getString("company"));
					temp_map.put("sector", temp_obj.getString("sector"));
				}
				// These three keys are read for both kinds of contact, so every row must have
				// them.
				temp_map.put("city", temp_obj.getString("city"));
				temp_map.put("country", temp_obj.getString("country"));
				temp_map.put("image", temp_obj.getString("image"));

				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	//CONTACTS LISTS
	public static ArrayList<Map<String,String>> ViewersRequest(String user_id, boolean me){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		// The boolean is sent as the string "yes" or "no".
		nvp.add(new BasicNameValuePair("app_me", me ? "yes" : "no"));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_viewers.php", nvp);
			JSONObject jsobj = new JSONObject(response);
			// Only code 4101 parses the ids array. Any other code returns a one-element list whose
			// single map holds just "code", so callers must check for that key before reading id
			// or name.
			if(jsobj.getString("code").equals("4101")){
				JSONArray jsarr = jsobj.getJSONArray("ids");

				for(int i=0; i<jsarr.length(); i++){
					JSONObject temp_obj = jsarr.getJSONObject(i);
					Map<String,String> temp_map = new HashMap<String, String>();

					temp_map.put("id", temp_obj.getString("id"));
					// "fb" and "bcard" are copied as strings like the rest; a row missing either
					// key ends parsing at that row.
					temp_map.put("fb", temp_obj.getString("fb"));
					temp_map.put("type", temp_obj.getString("type"));
					temp_map.put("name", temp_obj.getString("name"));
					temp_map.put("sector", temp_obj.getString("sector"));
					temp_map.put("city", temp_obj.getString("city"));
					temp_map.put("country", temp_obj.getString("country"));
					temp_map.put("image", temp_obj.getString("image"));
					temp_map.put("bcard", temp_obj.getString("bcard"));

					user_ids.add(temp_map);
				}
			}else{
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("code", jsobj.getString("code"));
				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	public static ArrayList<Map<String,String>> ViewingRequest(String user_id, boolean me){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id", user_id));
		nvp.add(new BasicNameValuePair("app_me", me ? "yes" : "no"));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_viewings.php", nvp);
			JSONObject jsobj = new JSONObject(response);
			// Same branching as ViewersRequest: 4101 gives the parsed rows, any other code gives a
			// single map holding only that code.
			if(jsobj.getString("code").equals("4101")){
				JSONArray jsarr = jsobj.getJSONArray("ids");

				for(int i=0; i<jsarr.length(); i++){
					JSONObject temp_obj = jsarr.getJSONObject(i);
					Map<String,String> temp_map = new HashMap<String, String>();

					temp_map.put("id", temp_obj.getString("id"));
					temp_map.put("fb", temp_obj.getString("fb"));
					temp_map.put("type", temp_obj.getString("type"));
					temp_map.put("name", temp_obj.getString("name"));
					temp_map.put("sector", temp_obj.getString("sector"));
					temp_map.put("city", temp_obj.getString("city"));
					temp_map.put("country", temp_obj.getString("country"));
					temp_map.put("image", temp_obj.getString("image"));
					temp_map.put("bcard", temp_obj.getString("bcard"));

					user_ids.add(temp_map);
				}
			}else{
				Map<String,String> temp_map = new HashMap<String, String>();
				temp_map.put("code", jsobj.getString("code"));
				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	public static String UnviewRequest(String viewer, String viewed){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id", viewer));
		nvp.add(new BasicNameValuePair("app_unview", viewed));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// Returns the raw body. The viewer goes as app_id and the viewed user as app_unview.
		return Set("http://www.cardapp.example/app_php/mob_unview.php", nvp);
	}

	public static String TakeItem(String item, String target, String type){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_item", item));
		nvp.add(new BasicNameValuePair("app_target", target));
		nvp.add(new BasicNameValuePair("app_type", type));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// Kept when the body is not JSON or has no "code", including when Set returned exception
		// text.
		String cd = "1001"; //generic error
		String response = Set("http://www.cardapp.example/app_php/mob_take_item.php", nvp);
		try{
			cd = new JSONObject(response).getString("code");
		}catch(JSONException e){
			e.printStackTrace();
		}

		return cd;
	}

	//VIEW
	public static String ViewRequest(String viewer, String viewed){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id", viewer));
		nvp.add(new BasicNameValuePair("app_view", viewed));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// Mirror of UnviewRequest: the viewed id goes as app_view, and the raw body is returned.
		return Set("http://www.cardapp.example/app_php/mob_view.php", nvp);
	}
	
	//COMPANY MORE/INFO
	public static String UserInfo(String id){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("app_id", id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// Returns the raw body for the caller to parse.
		return Set("http://www.cardapp.example/app_php/mob_user_info.php", nvp);
	}
	
	public static String CompanyInfo(String id, String[] rows){
		
		// Arrays.asList lets JSONArray take the array as a collection, so rows {"a","b"} go out as
		// ["a","b"] in app_rows.
		JSONArray jsarr = new JSONArray(Arrays.asList(rows));
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id", id));
		nvp.add(new BasicNameValuePair("app_rows", jsarr.toString()));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_company_info.php", nvp);
	}
	
	//SEARCH
	public static ArrayList<Map<String,String>> SearchQuery(String user_id, String query){
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		// Search rows have the same keys as ViewersRequest rows except bcard, and there is no code
		// check; a body without "ids" gives an empty list.
		nvp.add(new BasicNameValuePair("app_query", query));
		nvp.add(new BasicNameValuePair("app_uid", user_id));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		ArrayList<Map<String,String>> user_ids = new ArrayList<Map<String, String>>();

		try {
			String response = Set("http://www.cardapp.example/app_php/mob_search.php", nvp);
			JSONArray jsarr = new JSONObject(response).getJSONArray("ids");

			for(int i=0; i<jsarr.length(); i++){
				JSONObject temp_obj = jsarr.getJSONObject(i);
				Map<String,String> temp_map = new HashMap<String, String>();

				temp_map.put("id", temp_obj.getString("id"));
				temp_map.put("fb", temp_obj.getString("fb"));
				temp_map.put("type", temp_obj.getString("type"));
				temp_map.put("name", temp_obj.getString("name"));
				temp_map.put("sector", temp_obj.getString("sector"));
				temp_map.put("city", temp_obj.getString("city"));
				temp_map.put("country", temp_obj.getString("country"));
				temp_map.put("image", temp_obj.getString("image"));

				user_ids.add(temp_map);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return user_ids;
	}

	//EDIT
	public static void UploadProfileImage(Context ct, String id, Bitmap image){

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Compresses to JPEG at quality 90 in memory, then Base64-encodes with DEFAULT flags,
		// which insert line breaks. The image is held as bitmap, byte array and string at once.
		image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		String image_str = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id", id));
		nvp.add(new BasicNameValuePair("app_image", image_str));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// The response is ignored, so the cache deletion below runs whether or not the upload
		// succeeded.
		Set("http://www.cardapp.example/app_php/mob_edit_userimage.php", nvp);

		//deletes old profile image from cache file
		FileCache fc = new FileCache(ct);
		// The cache entry is keyed by a URL built from the user id: id 7 gives
		// .../upload/7/profile_small.jpg. Only that small profile image is removed.
		fc.deleteFile("http://www.cardapp.example/upload/"+id+"/profile_small.jpg");
	}

	public static String EditUserRequest(String id, String action){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id",id));
		nvp.add(new BasicNameValuePair("app_action", action));
		nvp.add(new BasicNameValuePair("hash_app",hash_code));

		// Returns the raw body for this single-action request.
		return Set("http://www.cardapp.example/app_php/mob_edit_userprofile.php", nvp);

	}

	public static void EditUserRequest(String id, String action, ArrayList<String> data){

		// The data list becomes a JSON array string in app_data, and app_action is always the
		// literal "set".
		JSONArray jsarr = new JSONArray(data);
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
		nvp.add(new BasicNameValuePair("app_id", id));
		nvp.add(new BasicNameValuePair("app_action", "set"));
		nvp.add(new BasicNameValuePair("app_data", jsarr.toString()));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// The raw response, or Set's exception text, is written to the verbose log under tag
		// "http", and nothing is returned. Set never returns null, so Log.v always gets a message.
		Log.v("http", Set("http://www.cardapp.example/app_php/mob_edit_userprofile.php", nvp));
	}

	//LOGIN/REGISTER
	public static String LoginRequest(String email, String password){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_email", email));
		nvp.add(new BasicNameValuePair("app_password", password));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		// Email and password are sent as plain form fields; the raw body is returned.
		return Set("http://www.cardapp.example/app_php/mob_login.php", nvp);
	}

	public static String FBLogin(Session session){
		//facebook request
		Bundle params = new Bundle();
		// Only these four fields are requested from the Graph "me" node. executeAndWait blocks
		// until that call finishes.
		params.putString("fields", "id,first_name,last_name,email");
		Request request = new Request(session, "me", params, null);
		Response response = request.executeAndWait();
		// A failed Graph call leaves no graph object. The literal "ERROR" is then returned instead
		// of a backend response, so callers must check for it before parsing.
		if (response.getGraphObject() == null) {
			return "ERROR";
		}
		Map<String,Object> fb_map = response.getGraphObject().asMap();
		//end facebook request

		//HTTP Request
		List<NameValuePair>nvp = new ArrayList<NameValuePair>();
		// Each profile value is cast to String. A field absent from the Graph map, such as an
		// email the user did not share, arrives here as null.
		nvp.add(new BasicNameValuePair("app_fb", (String)fb_map.get("id")));
		nvp.add(new BasicNameValuePair("app_name", (String)fb_map.get("first_name")));
		nvp.add(new BasicNameValuePair("app_surname", (String)fb_map.get("last_name")));
		nvp.add(new BasicNameValuePair("app_email", (String)fb_map.get("email")));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));
		//end HTTP request
		return Set("http://www.cardapp.example/app_php/mob_login_fb_android.php", nvp);

	}

	public static String RegisterRequest(String email, String password, int type){

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_email", email));
		nvp.add(new BasicNameValuePair("app_password", password));
		// The int type is sent as its decimal string: 1 becomes "1".
		nvp.add(new BasicNameValuePair("app_type", String.valueOf(type)));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/app_php/mob_register.php", nvp);
	}

	public static String FBRegister(String password, Session session){
		//facebook request
		Bundle params = new Bundle();
		params.putString("fields", "id,first_name,last_name,email");
		// Same Graph lookup and "ERROR" fallback as FBLogin.
		Request request = new Request(session, "me", params, null);
		Response response = request.executeAndWait();
		if (response.getGraphObject() == null) {
			return "ERROR";
		}
		Map<String,Object> fb_map = response.getGraphObject().asMap();
		//end facebook request

		//http request
		List<NameValuePair>nvp = new ArrayList<NameValuePair>(6);
		nvp.add(new BasicNameValuePair("app_fb",(String)fb_map.get("id")));
		// The chosen password goes as app_pwd, not app_password as in RegisterRequest.
		nvp.add(new BasicNameValuePair("app_pwd",password));
		nvp.add(new BasicNameValuePair("app_name",(String)fb_map.get("first_name")));
		nvp.add(new BasicNameValuePair("app_surname",(String)fb_map.get("last_name")));
		nvp.add(new BasicNameValuePair("app_email",(String)fb_map.get("email")));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));
		//end http request

		return Set("http://www.cardapp.example/app_php/mob_register_fb.php", nvp);
	}

	public static String BCardRequest(String email){
		List<NameValuePair>nvp = new ArrayList<NameValuePair>(2);
		// This request's field is "email" without the app_ prefix, and its endpoint sits under
		// mob_php rather than app_php.
		nvp.add(new BasicNameValuePair("email", email));
		nvp.add(new BasicNameValuePair("hash_app", hash_code));

		return Set("http://www.cardapp.example/mob_php/bcard_url_receiver.php", nvp);
	}

	//posts the form values and returns the response body, or the exception text on failure
	public static String Set(String url, List<NameValuePair> list){
		// Declared outside the try but used only inside it.
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		// A new client is built per call and shut down in finally, so each request opens its own
		// connection and none is reused.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		BufferedReader br;
		String line;

		try{
			HttpEntity entity;
			httppost.setEntity(new UrlEncodedFormEntity(list));
			// The status code is never inspected, so an error page is read and returned like a
			// normal body.
			HttpResponse response = httpclient.execute(httppost);
			entity = response.getEntity();
			is = entity.getContent();
			// With no charset given, InputStreamReader decodes with the platform default, which is
			// UTF-8 on Android.
			br = new BufferedReader(new InputStreamReader(is));
			// readLine drops line terminators and nothing is appended between lines, so a body of
			// two lines x and y comes back as "xy".
			while ((line=br.readLine()) != null){
				sb.append(line);
			}
			// When an exception is thrown, the catch returns before these closes run; only the
			// finally shutdown still happens.
			br.close();
			is.close();
		}
		catch(ClientProtocolException ex){
			// A failure returns the exception's toString, for example an UnknownHostException
			// text, as though it were a body. Callers that parse JSON then land in their
			// JSONException handler.
			return ex.toString();
		}
		catch(IOException ex){
			return ex.toString();
		}
		finally{
			// Runs both after a normal read and after a catch has returned, so the connection
			// manager is released on every path that reaches here.
			httpclient.getConnectionManager().shutdown();
		}

		String response= sb.toString();
		return response;
	}

	/**
	 * Instance method, unlike the static calls above. It issues a GET with no body, so any
	 * parameters must already be in the URL; reading and error handling match Set.
	 */
	public String Get(String url){
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		BufferedReader br;
		String line;
		try{
			// As in Set, the response status is not checked and the entity content is read
			// whatever the status.
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			br = new BufferedReader(new InputStreamReader(is));
			while ((line=br.readLine()) != null){
				sb.append(line);
			}
			br.close();
			is.close();
		}
		catch(ClientProtocolException ex){
			// Errors are returned as exception text, the same convention as Set.
			return ex.toString();
		}
		catch(IOException ex){
			return ex.toString();
		}
		finally{
			// Releases the per-call client on every path, including after a catch returns.
			httpclient.getConnectionManager().shutdown();
		}

		String response= sb.toString();
		return response;
	}
}
