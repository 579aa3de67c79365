/*
 * Runs one login request off the main thread and applies its reply code on the main thread.
 * doInBackground sends email and password from data[0] and data[1], or the active Facebook session
 * when fb is set, and returns the raw reply. On the two codes carrying id and type, onPostExecute
 * saves user data and opens TabHostManager, closing the login activity; otherwise it shows a
 * message and, if a saved login was replayed, clears the saved flags and restarts the activity.
 * loginActivity, plus fb or direct when needed, must be set before execute.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Map;

import name.zalrilin.name.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, String> {
    /**
     * Must equal Login.LOGIN_PREFS, since both classes share this preferences file.
     */
    public static final String LOGIN_PREFS = "zalrilin_prefs";
    ProgressBar loginProgress;
    TextView loginResult;
    /**
     * Set when the credentials were read from preferences; success then skips rewriting the saved
     * login and, for code 2123, the logged flag.
     */
    boolean direct=false;
    Activity loginActivity;
    boolean fb=false;
    /**
     * Filled in doInBackground or from the reply, then written to preferences in onPostExecute.
     */
    String email,password,u_id,u_a_type,fb_id;

    protected String doInBackground(String... data) {
        String response;

        if(fb){
            Session currentSession = Session.getActiveSession();


            // Without a usable session the task returns the local code 2125, which onPostExecute
            // handles before any JSON parsing.
            if (currentSession != null && !currentSession.isClosed()) {
               response =  HttpRequest.FBLogin(Session.getActiveSession());
            }
            else{
                response = "2125";
            }
        }
        else {
            // A non-Facebook task needs two arguments, email then password; fewer would throw
            // here.
            email=data[0];
            password=data[1];
            response = HttpRequest.LoginRequest(email, password);
        }
        return response;
    }


    protected void onPreExecute() {
        super.onPreExecute();
        // update UI to mark that work is starting
        loginProgress = (ProgressBar)loginActivity.findViewById(R.id.loginProgressBar);
        loginResult=(TextView) loginActivity.findViewById(R.id.loginResult);
        loginProgress.setVisibility(View.VISIBLE);
        loginResult.setText("Logging in...");
    }


    @Override
    protected void onPostExecute(final String response) {

        Log.v("DATALOGIN",response);
        SharedPreferences sharedPrefs = loginActivity.getSharedPreferences(LOGIN_PREFS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        // 2125 is not JSON, so it is handled first. If a saved login was being replayed, the flags
        // are cleared and the activity restarted; for example a saved Facebook login whose session
        // has closed ends on the form. The fblogin change is staged on the same editor and written
        // by the commit on logged.
        if(response.equals("2125")){

            loginProgress.setVisibility(View.INVISIBLE);
            loginResult.setText("ERROR");

            if(sharedPrefs.getBoolean("logged",false) || sharedPrefs.getBoolean("fblogin",false)) {
                if(fb) {
                    prefsEditor.putBoolean("fblogin", false);
                }
                prefsEditor.putBoolean("logged", false).commit();
                // Finishing and restarting with the same intent runs onCreate again, which now
                // finds no saved flags and builds the form.
                Intent intent = loginActivity.getIntent();
                loginActivity.finish();
                loginActivity.startActivity(intent);
            }
            return;
        }

        String code="2120";
        try{
            JSONObject jsobj=new JSONObject(response);

            code=jsobj.getString("code");
            if(code.equals("2123") || code.equals("2122")){
                // id and type are read only for the two codes that open the home screen, and fb
                // only for a Facebook login.
                u_id=jsobj.getString("id");
                u_a_type=jsobj.getString("type");
                if(fb){
                    fb_id=jsobj.getString("fb");
                }
            }
        }catch(JSONException e){
            // A reply that is not JSON, or lacks code, or lacks id, type or fb where they are
            // read, sets code to an empty string and so reaches the final ERROR branch; a 2123
            // reply without id therefore shows ERROR.
            e.printStackTrace();
            code="";
        }



        //Login
        if(code.equals("2123")) {
            loginProgress.setVisibility(View.INVISIBLE);
            loginResult.setText("Login Successful!");
            CheckBox remember;
            //Resetto id preferenze relative al'ultimo utente loggato

            Utility.resetUserData(loginActivity);
            // Only a fresh login stores credentials: Facebook saves its id and fblogin, the form
            // saves email, password and the checkbox state, and both set logged so the next start
            // replays them.
            if(!direct) {
                remember = (CheckBox) loginActivity.findViewById(R.id.loginRemember);
                if(fb){
                    prefsEditor.putBoolean("fblogin", true);
                    prefsEditor.putString("fbid",fb_id);
                }
                else {
                    prefsEditor.putBoolean("remember_me", remember.isChecked());
                    prefsEditor.putString("email",email);
                    prefsEditor.putString("password",password);
                }
                prefsEditor.putBoolean("logged", true);
            }
            // user_id and u_type are refreshed on every success, direct replays included; this
            // single commit writes every value staged above.
            prefsEditor.putString("user_id",u_id);
            prefsEditor.putString("u_type",u_a_type).commit();


            Intent home=new Intent(loginActivity,TabHostManager.class);

            // Finishing after starting the home screen takes the login screen off the back stack.
            loginActivity.startActivity(home);

            loginActivity.finish();
        }
        else if(code.equals("2122")){ //prima volta che utente si logga
            loginProgress.setVisibility(View.INVISIBLE);
            loginResult.setText("Login Successful!");
            //Resetto id preferenze relative al'ultimo utente loggato
            Utility.resetUserData(loginActivity);

            CheckBox remember;
            if(!direct){
                remember=(CheckBox)loginActivity.findViewById(R.id.loginRemember);

                if(fb){
                    prefsEditor.putBoolean("fblogin", true);
                    prefsEditor.putString("fbid",fb_id);
                }
                else {
                    prefsEditor.putBoolean("remember_me", remember.isChecked());
                    prefsEditor.putString("email",email);
                    prefsEditor.putString("password",password);
                }
            }
            prefsEditor.putBoolean("logged", true).commit();
            prefsEditor.putString("user_id",u_id);
            prefsEditor.putString("u_type",u_a_type).commit();
            Intent firstLogin=new Intent(loginActivity,TabHostManager.class);
            firstLogin.putExtra("first_login",1);
            loginActivity.startActivity(firstLogin);
            loginActivity.finish();
        }
        else if(code.equals("2121")){
            loginProgress.setVisibility(View.INVISIBLE);
            loginResult.setText("Your e-mail is waiting for activation.");
            if(sharedPrefs.getBoolean("fblogin",false) || sharedPrefs.getBoolean("logged",false)) {
                if(fb) {
                    prefsEditor.putBoolean("fblogin", false);
                }
                prefsEditor.putBoolean("logged", false).commit();
                Intent intent = loginActivity.getIntent();
                loginActivity.finish();
                loginActivity.startActivity(intent);
            }

        }
        else if(code.equals("2120")) {
            loginProgress.setVisibility(View.INVISIBLE);
            loginResult.setText("E-mail or password are wrong.");
            //fb sconnessione utente loggato

            if(sharedPrefs.getBoolean("fblogin",false) || sharedPrefs.getBoolean("logged",false)) {
                if(fb) {
                    prefsEditor.putBoolean("fblogin", false);
                }
                prefsEditor.putBoolean("logged", false).commit();
                Intent intent = loginActivity.getIntent();
                loginActivity.finish();
                loginActivity.startActivity(intent);
            }
        }
        else{
            loginProgress.setVisibility(View.INVISIBLE);
            loginResult.setText("ERROR");

            if(sharedPrefs.getBoolean("fblogin",false) || sharedPrefs.getBoolean("logged",false)) {
                if(fb) {
                    prefsEditor.putBoolean("fblogin", false);
                }
                prefsEditor.putBoolean("logged", false).commit();
                Intent intent = loginActivity.getIntent();
                loginActivity.finish();
                loginActivity.startActivity(intent);
            }
        }
    }



    void register(final String password)
    {
        new AsyncTask<Void, Void, String>() {
            // Set only when registration returns 0123, and read in onPostExecute only in that
            // case.
            Response response;

            protected void onPreExecute() {
            };

            // FBRegister and, for code 0123, the profile request both block, so they run here off
            // the main thread.
            protected String doInBackground(Void... data) {
                String result = HttpRequest.FBRegister(password, Session.getActiveSession());

                // A new account's profile is fetched here, off the UI thread, for onPostExecute.
                try {
                    if (new JSONObject(result).getString("code").equals("0123")) {
                        Bundle params = new Bundle();
                        params.putString("fields", "id,first_name,last_name,email");

                        Request request = new Request(Session.getActiveSession(),"me",params,null);
                        response = request.executeAndWait();
                    }
                } catch (JSONException e) {
                    // onPostExecute reports the unreadable reply.
                }
                return result;
            }

            protected void onPostExecute(String result) {


                try {
                    JSONObject jsobj = new JSONObject(result);

                    if (jsobj.getString("code").equals("0123")){

                        // A profile request that returned no graph object stops here with an ERROR
                        // toast.
                        if (response.getGraphObject() == null) {
                            Toast.makeText(LoginTask.this.loginActivity, "ERROR", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Map<String,Object> fb_map = response.getGraphObject().asMap();

                        // A new LoginTask is needed for each login because an AsyncTask runs only
                        // once; it logs in through the active Facebook session.
                        LoginTask loginTask = new LoginTask();
                        loginTask.loginActivity=LoginTask.this.loginActivity;
                        loginTask.fb=true;
                        loginTask.execute(((String)fb_map.get("id")));

                    } else if (jsobj.getString("code").equals("0121")){
                        //L'e-mail e` in attesa di autorizzazione.
                        Toast.makeText(LoginTask.this.loginActivity, "Errore: 0121", Toast.LENGTH_LONG).show();
                    } else if (jsobj.getString("code").equals("0122")) {
                        LoginTask loginTask = new LoginTask();
                        loginTask.loginActivity = LoginTask.this.loginActivity;
                        loginTask.fb=true;
                        // A 0122 reply also starts a Facebook login, passing the reply's fb value.
                        loginTask.execute(jsobj.getString("fb"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginTask.this.loginActivity, "ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

}
