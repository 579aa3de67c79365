/*
 * Lets the signed-in user view and change their profile. onCreate wires four tab areas that flip a
 * ViewFlipper between pages of fields. It fetches the current profile in the background behind a
 * progress dialog, fills eleven text fields from the JSON reply, and only after that enables Save.
 * Save checks three required fields, sends all values in a fixed order in the background, calls
 * Utility.resetUserData and opens the home tab without waiting for the reply. Users without a
 * Facebook login can tap the photo to take or pick a picture, which onActivityResult uploads in
 * the background and shows at once.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import name.zalrilin.name.utils.ExifUtil;
import name.zalrilin.name.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileEdit extends Activity {

    View.OnTouchListener gestureListener;
    private ViewFlipper vf;
    ImageLoader imageLoader;
    /**
     * Kept as fields: the load task sets both after onCreate returns, and onActivityResult also
     * updates userImage.
     */
    ImageView userImage;
    Button userSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_edit_layout);

        imageLoader=ImageLoader.getInstance();

        vf = (ViewFlipper)findViewById(R.id.editFlipper);

        RelativeLayout workC = (RelativeLayout) findViewById(R.id.editWorkC);
        RelativeLayout mapC = (RelativeLayout) findViewById(R.id.editMapC);
        RelativeLayout socialC = (RelativeLayout) findViewById(R.id.editSocialC);
        RelativeLayout contactC = (RelativeLayout) findViewById(R.id.editContactC);

        final ImageView workI = (ImageView) findViewById(R.id.editWorkImage);
        final ImageView mapI = (ImageView) findViewById(R.id.editMapImage);
        final ImageView sociaI = (ImageView) findViewById(R.id.editSocialImage);
        final ImageView contactI = (ImageView) findViewById(R.id.editContactImage);

        // Each tab area shows one flipper page (work 0, contact 1, map 2, social 3), turns its own
        // icon on and turns the other three off. The page indexes follow the flipper's child
        // order, not the order in which these listeners are declared.
        workC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping the tab already shown does nothing, so the fade does not replay on the
                // visible page.
                if (vf.getDisplayedChild() != 0) {
                    workI.setImageResource(R.drawable.edit_work_on);
                    mapI.setImageResource(R.drawable.edit_map_off);
                    sociaI.setImageResource(R.drawable.edit_social_off);
                    contactI.setImageResource(R.drawable.edit_contact_off);
                    vf.setInAnimation(UserProfileEdit.this, R.anim.fade_in);
                    vf.setOutAnimation(UserProfileEdit.this, R.anim.fade_out);
                    vf.setDisplayedChild(0);
                }
            }
        });

        contactC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (vf.getDisplayedChild() != 1) {
                    workI.setImageResource(R.drawable.edit_work_off);
                    mapI.setImageResource(R.drawable.edit_map_off);
                    sociaI.setImageResource(R.drawable.edit_social_off);
                    contactI.setImageResource(R.drawable.edit_contact_on);
                    vf.setInAnimation(UserProfileEdit.this, R.anim.fade_in);
                    vf.setOutAnimation(UserProfileEdit.this, R.anim.fade_out);
                    vf.setDisplayedChild(1);
                }
            }
        });

        mapC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (vf.getDisplayedChild() != 2) {
                    workI.setImageResource(R.drawable.edit_work_off);
                    mapI.setImageResource(R.drawable.edit_map_on);
                    sociaI.setImageResource(R.drawable.edit_social_off);
                    contactI.setImageResource(R.drawable.edit_contact_off);
                    vf.setInAnimation(UserProfileEdit.this, R.anim.fade_in);
                    vf.setOutAnimation(UserProfileEdit.this, R.anim.fade_out);
                    vf.setDisplayedChild(2);
                }
            }
        });

        socialC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (vf.getDisplayedChild() != 3) {
                    workI.setImageResource(R.drawable.edit_work_off);
                    mapI.setImageResource(R.drawable.edit_map_off);
                    sociaI.setImageResource(R.drawable.edit_social_on);
                    contactI.setImageResource(R.drawable.edit_contact_off);
                    vf.setInAnimation(UserProfileEdit.this, R.anim.fade_in);
                    vf.setOutAnimation(UserProfileEdit.this, R.anim.fade_out);
                    vf.setDisplayedChild(3);
                }
            }
        });

        // Read once and captured by both the load task and the Save handler.
        final String id = TabHostManager.user_id;
        // Decides where the profile picture comes from and whether it can be changed on this
        // screen.
        final boolean fbLogin = Utility.getUserBool(this,"fblogin");

        userImage = (ImageView) findViewById(R.id.userEditImage);

        // The photo only becomes tappable for accounts without the Facebook login; for those with
        // it, the picture is the Facebook one loaded below.
        if(!fbLogin) {
            userImage.setOnClickListener((new View.OnClickListener() {
                public void onClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileEdit.this);
                    // The dialog is not cancelable, so it closes only through one of its three
                    // buttons.
                    builder.setMessage("Choose an image for your profile.")
                        .setCancelable(false)
                        .setPositiveButton("Camera",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Without an output URI, the camera returns only a small
                                    // bitmap in the "data" extra, which case 0 of onActivityResult
                                    // reads.
                                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    takePicture.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                    // Request code 0 is the camera and 1 is the gallery;
                                    // onActivityResult switches on these same numbers, so they
                                    // must stay in step.
                                    startActivityForResult(takePicture, 0);
                                }
                            }).setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(pickPhoto, 1);
                        }
                    }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }));
        }

        final EditText userName = (EditText) findViewById(R.id.userEditName);
        final EditText userSurname = (EditText) findViewById(R.id.userEditSurname);
        final EditText userJob = (EditText) findViewById(R.id.userEditJob);
        final EditText userAt = (EditText) findViewById(R.id.userEditAt);
        final EditText userAddress = (EditText) findViewById(R.id.userEditAddress);

        final EditText userCity = (EditText) findViewById(R.id.userEditCity);
        final EditText userCountry = (EditText) findViewById(R.id.userEditCountry);
        final EditText userMobile = (EditText) findViewById(R.id.userEditMobile);
        final EditText userPhone = (EditText) findViewById(R.id.userEditPhone);
        final EditText userWeb = (EditText) findViewById(R.id.userEditWeb);
        final EditText userSkype = (EditText) findViewById(R.id.userEditSkype);

        userSave = (Button) findViewById(R.id.userEditSave);

        // The request runs off the main thread; parsing and filling the fields happen in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog pDialog;
            @Override
            protected String doInBackground(Void... params) {
                String data = HttpRequest.EditUserRequest(id,"get");
                return data;
            }

            @Override
            protected void onPreExecute() {
                // An indeterminate dialog is shown before the request starts. onPostExecute
                // dismisses it first, whether or not the reply then parses.
                pDialog = ProgressDialog.show(UserProfileEdit.this,"","Loading profile...",true);
            }

            @Override
            protected void onPostExecute(String result) {
                pDialog.dismiss();
                try{
                    // A JSONException from a malformed reply or a missing key stops filling at
                    // that point. Later fields stay as they were, and Save is not enabled, since
                    // those lines come after.
                    JSONObject jsobj = new JSONObject(result);
                    // With that login, the picture is the Facebook one at 200 x 200. Otherwise the
                    // uploaded small profile image is loaded only when "image" is "1", and any
                    // other value keeps the layout's picture.
                    if(fbLogin){
                        String url = "https://graph.facebook.com/"+ Utility.getUserData(UserProfileEdit.this,"fbid")+"/picture?type=square&width=200&height=200";
                        imageLoader.displayImage(url,userImage);
                    }else {
                        if (jsobj.getString("image").equals("1")) {
                            String url = "http://www.cardshare.example/upload/" + TabHostManager.user_id + "/profile_small.jpg";
                            imageLoader.displayImage(url, userImage);
                        }
                    }
                    userName.setText(jsobj.getString("name"));
                    userSurname.setText(jsobj.getString("surname"));
                    userJob.setText(jsobj.getString("job"));
                    userAt.setText(jsobj.getString("at"));
                    userAddress.setText(jsobj.getString("address"));
                    userCity.setText(jsobj.getString("city"));
                    userCountry.setText(jsobj.getString("country"));
                    userMobile.setText(jsobj.getString("mobile"));
                    userPhone.setText(jsobj.getString("phone"));
                    userWeb.setText(jsobj.getString("web"));
                    userSkype.setText(jsobj.getString("skype"));

                    // Only reached once all eleven fields have been set from the reply.
                    userSave.setText("Save");
                    userSave.setEnabled(true);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();

        userSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The list is positional: fifteen entries, with empty strings at indexes 5, 12, 13
                // and 14. Each value's meaning to EditUserRequest depends on its place, so
                // inserting or reordering an entry shifts every later value.
                final ArrayList<String> list = new ArrayList<String>();
                list.add(userName.getText().toString());
                list.add(userSurname.getText().toString());
                list.add(userJob.getText().toString());
                list.add(userAt.getText().toString());
                list.add(userAddress.getText().toString());
                list.add("");
                list.add(userCity.getText().toString());
                list.add(userCountry.getText().toString());
                list.add(userMobile.getText().toString());
                list.add(userPhone.getText().toString());
                list.add(userWeb.getText().toString());
                list.add(userSkype.getText().toString());
                list.add("");
                list.add("");
                list.add("");

                // Only name, surname and job must be non-empty. A space counts as filled, and the
                // other fields may be blank.
                if(!userName.getText().toString().isEmpty()&&!userSurname.getText().toString().isEmpty()&&!userJob.getText().toString().isEmpty()) {
                    // The request is started and not awaited: resetUserData runs and home opens
                    // immediately, and no result or failure is reported back to this screen.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            HttpRequest.EditUserRequest(id, "set", list);
                            return null;
                        }
                    }.execute();

                    Utility.resetUserData(UserProfileEdit.this);

                    Intent home = new Intent(UserProfileEdit.this, TabHostManager.class);
                    home.putExtra("activity", Utility.Home);
                    startActivity(home);
                }else Toast.makeText(UserProfileEdit.this,"You need to insert at least the Name,Surname and Job.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a dialog on the given activity with an optional title. Neither button has a listener,
     * so either one only closes the dialog.
     */
    public void showDialog(Activity activity, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        // Request codes 0 and 1 match the camera and gallery intents. A result other than
        // RESULT_OK, such as a cancel, changes nothing.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch(requestCode) {
            case 0:
                if(resultCode == RESULT_OK){
                    // The captured bitmap comes from the "data" extra and is uploaded as it is,
                    // with no EXIF rotation, unlike the gallery case.
                    final Bitmap selectedImage =(Bitmap) imageReturnedIntent.getExtras().get("data");
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            HttpRequest.UploadProfileImage(UserProfileEdit.this,TabHostManager.user_id,selectedImage);
                            return null;
                        }
                    }.execute();
                    // The new picture is shown right away while the upload runs; the screen
                    // neither waits for nor checks the upload.
                    userImage.setImageBitmap(selectedImage);
                }
                break;
            case 1:
                if(resultCode == RESULT_OK){
                    // The gallery returns a content URI, which is read through the ContentResolver
                    // rather than as a file path.
                    Uri selectedImage = imageReturnedIntent.getData();
                    ContentResolver cr = getContentResolver();
                    InputStream in = null;
                    // A picture that cannot be opened is left as it is.
                    try {
                        in = cr.openInputStream(selectedImage);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }

                    // No decoding options are passed, so the whole picture is decoded at full
                    // size.
                    Bitmap bi= BitmapFactory.decodeStream(in, null, null);
                    // The stream is closed before rotation; a failure to close is only logged, and
                    // the decoded image is still used.
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The bitmap is oriented using EXIF data read from the picture the URI names
                    // before it is uploaded and shown.
                    final Bitmap thumb = ExifUtil.rotateBitmap(this,selectedImage,bi);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // thumb is final so the background task can capture it.
                            HttpRequest.UploadProfileImage(UserProfileEdit.this,TabHostManager.user_id,thumb);
                            return null;
                        }
                    }.execute();
                    // As in the camera case, the rotated bitmap is shown without waiting for the
                    // upload to finish.
                    userImage.setImageBitmap(thumb);
                }
                break;
        }
    }
}
