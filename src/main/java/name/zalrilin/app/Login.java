/*
 * Decides at startup whether to replay a saved login or show the login form, and drives the form's
 * login, registration and Facebook sign-in. onCreate reads the saved flags: a saved Facebook login
 * or a saved email login shows only the logo layout and hands straight to LoginTask, while
 * otherwise the full layout with a three-page ViewFlipper is wired up. Every login path ends in a
 * LoginTask whose loginActivity is this activity, and that task writes the shared preferences and
 * either opens the home tabs or restarts this activity. Facebook results come back through
 * onActivityResult into onSessionStateChange.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

import name.zalrilin.name.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
    RelativeLayout rl;
    Button loginBtn,registerBtn;
    TextView loginResult,privacy;
    EditText emailText,pwdText,rEmailText,rPwdText,rCPwdText;
    CheckBox rememberMe;
    TextView leftLink,rightLink;
    ImageView logo;
    ProgressBar loginProgress;
    //layout registrazione
    TextView registerResult;
    RadioGroup registerGroup;
    /**
     * Must stay equal to LoginTask.LOGIN_PREFS, because both classes open the preferences file by
     * this name and a mismatch would hide saved logins from the next start.
     */
    public static final String LOGIN_PREFS = "zalrilin_prefs";
    private ViewFlipper vf;
    private LoginButton authButton;
    TextView res;
    /**
     * Holds the active Facebook session found when the form is built; onActivityResult reads the
     * active session again rather than using this field.
     */
    Session session;
    TextView pwdRecovery;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs a thread policy that permits every operation, so StrictMode reports nothing for
        // work done on this thread, which is the main thread during onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // The three flags below select the start path. LoginTask sets both fblogin and logged
        // after a Facebook login, so fblogin must be tested first: fblogin true with logged true
        // takes the Facebook branch, and logged true alone takes the email branch.
        SharedPreferences sharedPrefs = getSharedPreferences(LOGIN_PREFS, Activity.MODE_PRIVATE);
        Boolean logged=sharedPrefs.getBoolean("logged",false);
        Boolean fbLogged=sharedPrefs.getBoolean("fblogin",false);
        Boolean save_remember_me=sharedPrefs.getBoolean("remember_me",false);

        loginResult =(TextView) findViewById(R.id.loginResult);
        loginProgress =(ProgressBar) findViewById(R.id.loginProgressBar);
        if(fbLogged){
            // The logo layout must be set before execute, because LoginTask's onPreExecute looks
            // up the progress bar and result text in the activity's current layout.
            setContentView(R.layout.login_logo_layout);

            // Offline, the only effect is a toast; the logo layout stays, with no form and no
            // retry.
            if(Utility.isOnline(this)) {
                LoginTask loginTask = new LoginTask();
                loginTask.loginActivity = this;
                // With fb set, LoginTask logs in through the active Facebook session instead of an
                // email and password.
                loginTask.fb = true;
                loginTask.execute(sharedPrefs.getString("fbid", "null"));
            }
            else{
                Toast.makeText(this, "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }else {

            if (logged) {
                setContentView(R.layout.login_logo_layout);
                if(Utility.isOnline(this)) {
                    LoginTask loginTask = new LoginTask();
                    loginTask.loginActivity = this;
                    // direct marks the credentials as read from preferences, so on success
                    // LoginTask does not rewrite them or the remember_me flag and only refreshes
                    // the user id and type.
                    loginTask.direct = true;
                    // Replays the email and password saved by the last form login; doInBackground
                    // reads them as data[0] and data[1], so this order matters.
                    loginTask.execute(sharedPrefs.getString("email", "example@shop-site.example"), sharedPrefs.getString("password", "helloprinternet"));
                }
                else{
                    Toast.makeText(this, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // No saved login, so the full form is built. The footer link labels below treat
                // the flipper's children as login at 0, privacy at 1 and registration at 2.
                setContentView(R.layout.login_layout);
                vf = (ViewFlipper) findViewById(R.id.loginFlipper);
                logo = (ImageView) findViewById(R.id.loginLogo);
                emailText = (EditText) findViewById(R.id.loginEmail);
                pwdText = (EditText) findViewById(R.id.loginPassword);
                rEmailText = (EditText) findViewById(R.id.registerEmail);
                rPwdText = (EditText) findViewById(R.id.registerPassword);
                rCPwdText = (EditText) findViewById(R.id.registerCheckPassword);
                loginBtn = (Button) findViewById(R.id.loginButton);
                registerBtn = (Button) findViewById(R.id.registerButton);
                leftLink = (TextView) findViewById(R.id.footerLeftLink);
                rightLink = (TextView) findViewById(R.id.footerRightLink);
                registerResult = (TextView) findViewById(R.id.registerResult);
                registerGroup = (RadioGroup) findViewById(R.id.registerType);
                rememberMe = (CheckBox) findViewById(R.id.loginRemember);
                authButton = (LoginButton) findViewById(R.id.authButton);
                pwdRecovery = (TextView) findViewById(R.id.passwordRecovery);


                // LinkMovementMethod makes taps on the anchor open the link; without it the HTML
                // link is drawn but does not respond.
                pwdRecovery.setMovementMethod(LinkMovementMethod.getInstance());
                pwdRecovery.setText(Html.fromHtml( "<a href='http://www.shop-site.example/change_password.php'>Forgot password?</a>"));

                // These read permissions are asked for when the Facebook button opens a new
                // session.
                authButton.setReadPermissions(Arrays.asList("email", "user_location"));

                // A session that is already opened or closed when the form appears is handled at
                // once: an opened one starts the Facebook login, a closed one only logs. Sessions
                // in any other state wait for onActivityResult.
                session = Session.getActiveSession();
                if(session!=null && (session.isOpened() || session.isClosed())){
                    if(Utility.isOnline(this)){
                        onSessionStateChange(session, session.getState(), null);
                    }
                    else
                        Toast.makeText(this, "Network Error: Internet non abilitato.", Toast.LENGTH_LONG).show();
                }

                TextView privacyText = (TextView) findViewById(R.id.privacyText);
                // ScrollingMovementMethod lets the long policy text scroll inside its TextView.
                privacyText.setMovementMethod(new ScrollingMovementMethod());
                privacyText.setText(Html.fromHtml("<b color='#008df5'> Overview </b> <br/><small> The privacy and security of your personal information that we receive and collect from you are important to us. As such, we have set forth certain privacy and security standards intended to safeguard your personal information. This policy covers the privacy practices that apply to the Web Site and the Services of ZALRILIN. This policy does not cover the practices of companies that ZALRILIN does not control, own or work with, or to persons that ZALRILIN does not employ, contract to or manage. " +
                        " </small>" +
                        "<br /><b color='#008df5'> Information Collection </b> <br/><small> Personal information is information about you that we collect when you register with ZALRILIN in connection with accessing the Web Site or providing you with the Services, or when you voluntarily provide such information. Some of the Services may be co-branded and offered in conjunction with selected third parties." +
                        " Credentials such as your ZALRILIN username, password, security questions and answers. " +
                        "Personally identifiable information such as your name, birth date, gender, occupation, industry, personal interests, miscellaneous information about you and contact information such as your home and work address, ZIP code/postal code, email address, and phone number." +
                        " " +
                        "Browser information such as your IP address, cookies and recorded information such your browser type, language, transactions, contributed content and the date and time of your activities " +
                        "</small>" +
                        "<br /><b color='#008df5'> Information Use </b> <br/><small> We may combine personal information collected from you with information from third parties or other companies for providing better user experience and customized services for you." +
                        " We may use information for purposes relating to: Customizing the content and advertising that you see " +
                        "Conducting analyses and research " +
                        "Providing/improving products and services that you have requested or that you are most active with " +
                        "Providing anonymous statistics information to internal and external parties " +
                        "Complying with legal processes, subpoenas, court orders, prevent fraud or imminent harm, and ensuring the security of our network and services. " +
                        "Enforce the terms of the Privacy rules and the terms and conditions of the Web Site [link to the Terms] " +
                        "Respond to claims that contents of the information violate the rights of third parties " +
                        "Protect the interests of ZALRILIN or others " +
                        "ZALRILIN may also use information to communicate with you information about ZALRILIN, newsletters, promotions and products and services. You may opt-out of receiving non-essential communications; however, certain essential emails, which are necessary for the administration and maintenance of your account, may still be communicated with you. " +
                        "</small>" +
                        "<br /><b color='#008df5'> Information sharing </b> <br/><small> We do not rent, sell or share your personal information with other people or non-affiliated companies except to provide you with or improve on products and services and only when we receive your permission." +
                        " In limited circumstances when work with third parties requiring sharing of your personal information, we will in best efforts require that they meet our Privacy Policy and any other appropriate confidentiality and security measures." +
                        " " +
                        "In the case ZALRILIN is acquired by or merged with another company, ZALRILIN will transfer your information to the acquired or merged company. However, ZALRILIN will notify you before your information is transferred and becomes subject to a different privacy policy." +
                        " " +
                        "</small>" +
                        "<br /><b color='#008df5'> Information Access </b> <br/><small> You have the right to view or edit your personal information yourself when you are signed into your account. For personal information that may not be accessible via the Web Site, you may still access that information by writing to us by email to info@shop-site.example and we will contact you within 30 days regarding your request. " +
                        "You also have the right to limit certain personal information from being displayed on your user profile for the public to view. You may limit the information yourself when you are signed into your account. " +
                        "We limit access to your personal information to persons under the employment of, contracted by, or managed under ZALRILIN who we believe reasonably need to come into contact with your information in order to do their jobs. " +
                        "</small>" +"<br /><b color='#008df5'> Use Of Cookies </b> <br/><small>ZALRILIN use 'cookies' to enable you to sign in to the Services. Your session id is stored on the cookie. We recommend not to use the Services from a public access or other untrusted computer.</small>" +

                        "<br /><b color='#008df5'> Third Party Advertising </b> <br/><small> Ads may be delivered to you by ZALRILIN or one of our advertising partners. Our advertising partners may set cookies, which would allow the ad server to recognize your computer each time they send you an online advertisement. " +
                        "In this way, ad servers may compile information about where you, or others who are using your computer, saw their advertisements and determine which ads are clicked on. This information allows an ad network to deliver targeted advertisements that they believe will be of most interest to you. " +
                        "This privacy policy covers the use of cookies by ZALRILIN and does not cover the use of cookies by any advertisers.</small>" +
                        "<br /><br /><small>If you have any questions or suggestions relating to our privacy policy and information practice, please contact us at info@shop-site.example</small>" +
                        ""));
                // remember_me only controls pre-filling the form; LoginTask saves the email and
                // password on every successful form login, whatever the checkbox says.
                rememberMe.setChecked(save_remember_me);
                if (rememberMe.isChecked()) {
                    emailText.setText(sharedPrefs.getString("email", "example@shop-site.example"));
                    pwdText.setText(sharedPrefs.getString("password", "helloprinternet"));
                }

                // Both footer links move the flipper one page and then relabel themselves from the
                // new index, so each link names the page it leads to. The flipper wraps, so with
                // three children showPrevious from child 0 lands on child 2, which is why case 0
                // labels the left link Register.
                leftLink.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        // The left link slides the previous page in from the left, matching its
                        // side of the footer.
                        vf.setInAnimation(Login.this, R.anim.slide_in_left);
                        vf.setOutAnimation(Login.this, R.anim.slide_out_right);
                        vf.showPrevious();

                        // Only indexes 0 to 2 are labelled; any further child would keep the
                        // previous labels.
                        switch (vf.getDisplayedChild()) {
                            case 0:
                                leftLink.setText("Register");
                                rightLink.setText("Privacy");
                                break;
                            case 1:
                                leftLink.setText("Login");
                                rightLink.setText("Register");
                                break;
                            case 2:
                                leftLink.setText("Privacy");
                                rightLink.setText("Login");
                                break;
                        }
                        // Clears the registration message on every page change so it does not
                        // reappear when the register page comes back.
                        registerResult.setText("");
                    }


                });
                // Mirror of the left link, stepping forward; from child 2 showNext wraps to child
                // 0, which matches the Login label set for case 2.
                rightLink.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        vf.setInAnimation(Login.this, R.anim.slide_in_right);
                        vf.setOutAnimation(Login.this, R.anim.slide_out_left);
                        vf.showNext();

                        switch (vf.getDisplayedChild()) {
                            case 0:
                                leftLink.setText("Register");
                                rightLink.setText("Privacy");
                                break;
                            case 1:
                                leftLink.setText("Login");
                                rightLink.setText("Register");
                                break;
                            case 2:
                                leftLink.setText("Privacy");
                                rightLink.setText("Login");
                                break;
                        }
                        registerResult.setText("");
                    }


                });
                //per login button
                loginBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Neither direct nor fb is set, so on success LoginTask stores these
                        // credentials and the checkbox state.
                        if(Utility.isOnline(Login.this)) {
                            LoginTask loginTask = new LoginTask();
                            loginTask.loginActivity = Login.this;
                            // A new task is made per click, since an AsyncTask instance can be
                            // executed only once.
                            loginTask.execute(emailText.getText().toString(), pwdText.getText().toString());
                        }
                        else{
                            Toast.makeText(Login.this, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                //per register button
                registerBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if(Utility.isOnline(Login.this)) {
                            final String email = rEmailText.getText().toString();
                            // With no button checked the id is -1, findViewById finds no view and
                            // indexOfChild returns -1, which the check below rejects. Otherwise
                            // the account type is the button's position in the group, for example
                            // 1 for the second child.
                            int radioButtonID = registerGroup.getCheckedRadioButtonId();
                            View radioButtonSelected = registerGroup.findViewById(radioButtonID);
                            final int accountType = registerGroup.indexOfChild(radioButtonSelected);

                            // Checks run in order: all fields filled, e-mail format, then matching
                            // passwords; the first failure writes its message to registerResult
                            // and no request is sent.
                            if (!email.isEmpty() && !rPwdText.getText().toString().isEmpty() && !rCPwdText.getText().toString().isEmpty() && accountType != -1) {
                                if (Utility.isEmailValid(email)) {

                                    if (rPwdText.getText().toString().equals(rCPwdText.getText().toString())) {

                                        // The request runs off the main thread and onPostExecute
                                        // maps the reply code to a message on the main thread. A
                                        // code other than the three handled leaves the text
                                        // unchanged, and a reply that is not JSON or has no code
                                        // shows ERROR.
                                        new AsyncTask<Void, Void, String>() {

                                            protected String doInBackground(Void... data) {
                                                String response = HttpRequest.RegisterRequest(email, rPwdText.getText().toString(), accountType);

                                                return response;
                                            }


                                            protected void onPostExecute(String result) {
                                                try {
                                                    JSONObject jsobj = new JSONObject(result);
                                                    if (jsobj.getString("code").equals("0123")) {
                                                        registerResult.setText("Successful registered! Activate your account by e-mail.");
                                                    } else if (jsobj.getString("code").equals("0121")) {
                                                        registerResult.setText("This e-mail is waiting for activation.");
                                                    } else if (jsobj.getString("code").equals("0122")) {
                                                        registerResult.setText("This e-mail is already registered.");
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    registerResult.setText("ERROR");
                                                }
                                            }
                                        }.execute();

                                    } else {
                                        registerResult.setText("Different passwords.");
                                    }
                                } else {
                                    registerResult.setText("Invalid E-Mail.");
                                }
                            } else {
                                registerResult.setText("You must fill all the fields.");
                            }
                        }else{
                            Toast.makeText(Login.this, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

    }



    // disable back button
    @Override
    public void onBackPressed() {
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    //FB
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session must process the returned result first, so that getState on the next line
        // reflects the finished login attempt.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        onSessionStateChange(Session.getActiveSession(), Session.getActiveSession().getState(), null);
    }
    /**
     * Only an opened state acts, starting a Facebook LoginTask with no arguments, which is enough
     * because that path reads the active session. A closed state only logs, and other states such
     * as opening do nothing.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i("Facebook", "Logged in...");
            LoginTask loginTask = new LoginTask();
            loginTask.loginActivity=this;
            loginTask.fb=true;
            loginTask.execute();
        } else if (state.isClosed()) {
            Log.i("Facebook", "Logged out...");
        }
    }

}
