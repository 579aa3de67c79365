/*
 * Lets the user identified by TabHostManager.user_id view and edit a company profile spread over
 * four pages, and change its profile picture. onCreate wires four tab headers to a ViewFlipper,
 * fetches the current profile in the background with a "get" request, and fills the text fields
 * once the JSON arrives. Saving packs the fields into a fixed-order list, sends a "set" request
 * off the main thread and goes straight to TabHostManager's home screen. Tapping the picture
 * starts a camera or gallery activity. Its result comes back through onActivityResult, which
 * uploads the bitmap and shows it at once.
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

public class CompanyProfileEdit extends Activity {

	/**
	 * Holds the four edit pages; the header listeners below treat child indices 0 to 3 as work,
	 * contact, map and social, in that order.
	 */
	private ViewFlipper vf;
	ImageView userImage;
	/**
	 * Shared ImageLoader singleton, used only to load the stored profile picture from its URL into
	 * userImage.
	 */
	ImageLoader imageLoader;
	View.OnTouchListener gestureListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_profile_edit_layout);
		imageLoader = ImageLoader.getInstance();
		vf = (ViewFlipper) findViewById(R.id.editFlipper);
		
		RelativeLayout workC = (RelativeLayout)findViewById(R.id.editWorkC);
		RelativeLayout mapC = (RelativeLayout)findViewById(R.id.editMapC);
		RelativeLayout socialC = (RelativeLayout)findViewById(R.id.editSocialC);
		RelativeLayout contactC = (RelativeLayout)findViewById(R.id.editContactC);
		ImageView workI = (ImageView) findViewById(R.id.editWorkImage);
		ImageView mapI = (ImageView) findViewById(R.id.editMapImage);
		ImageView sociaI = (ImageView) findViewById(R.id.editSocialImage);
		ImageView contactI = (ImageView) findViewById(R.id.editContactImage);

		// Each header listener lights its own icon, turns the other three off and fades to its
		// page. The guard skips all of this when that page is already shown, so a repeated tap
		// does not replay the animation.
		workC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (vf.getDisplayedChild() != 0) {
					workI.setImageResource(R.drawable.edit_work_on);
					mapI.setImageResource(R.drawable.edit_map_off);
					sociaI.setImageResource(R.drawable.edit_social_off);
					contactI.setImageResource(R.drawable.edit_contact_off);
					vf.setInAnimation(CompanyProfileEdit.this, R.anim.fade_in);
					vf.setOutAnimation(CompanyProfileEdit.this, R.anim.fade_out);
					vf.setDisplayedChild(0);
				}
			}
		});

		// Contact is child 1 even though its header view is looked up last above. The index passed
		// to setDisplayedChild must follow the flipper's child order, not the order of these
		// listeners.
		contactC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (vf.getDisplayedChild() != 1) {
					workI.setImageResource(R.drawable.edit_work_off);
					mapI.setImageResource(R.drawable.edit_map_off);
					sociaI.setImageResource(R.drawable.edit_social_off);
					contactI.setImageResource(R.drawable.edit_contact_on);
					vf.setInAnimation(CompanyProfileEdit.this, R.anim.fade_in);
					vf.setOutAnimation(CompanyProfileEdit.this, R.anim.fade_out);
					vf.setDisplayedChild(1);
				}
			}
		});

		mapC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (vf.getDisplayedChild() != 2) {
					workI.setImageResource(R.drawable.edit_work_off);
					mapI.setImageResource(R.drawable.edit_map_on);
					sociaI.setImageResource(R.drawable.edit_social_off);
					contactI.setImageResource(R.drawable.edit_contact_off);
					vf.setInAnimation(CompanyProfileEdit.this, R.anim.fade_in);
					vf.setOutAnimation(CompanyProfileEdit.this, R.anim.fade_out);
					vf.setDisplayedChild(2);
				}
			}
		});

		socialC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (vf.getDisplayedChild() != 3) {
					workI.setImageResource(R.drawable.edit_work_off);
					mapI.setImageResource(R.drawable.edit_map_off);
					sociaI.setImageResource(R.drawable.edit_social_on);
					contactI.setImageResource(R.drawable.edit_contact_off);
					vf.setInAnimation(CompanyProfileEdit.this, R.anim.fade_in);
					vf.setOutAnimation(CompanyProfileEdit.this, R.anim.fade_out);
					vf.setDisplayedChild(3);
				}
			}
		});
		
		// Captured once here and used by the load and save requests. The picture upload and the
		// image URL read TabHostManager.user_id again at the moment they run.
		final String id = TabHostManager.user_id;
		
		userImage = (ImageView) findViewById(R.id.userEditImage);
		userImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// With setCancelable(false), back and outside taps do nothing, so one of the three
				// buttons must be chosen. Request code 0 marks a camera result and 1 a gallery
				// result, and onActivityResult branches on these codes.
				AlertDialog.Builder builder = new AlertDialog.Builder(CompanyProfileEdit.this);
				builder.setMessage("Choose an image for your profile.")
				       .setCancelable(false)
				       .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
							    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							    cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
							    // No output Uri is given, so the camera hands back a small bitmap
							    // in the "data" extra, which case 0 of onActivityResult reads.
							    startActivityForResult(cameraIntent, 0); 
				           }
				       })
				       .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				        	   startActivityForResult(photoPickerIntent, 1);
				           }
				       })
				       .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.dismiss();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		final EditText userCompany = (EditText) findViewById(R.id.userEditCompany);
		final EditText userSector = (EditText) findViewById(R.id.userEditSector);
		final EditText userWifi = (EditText) findViewById(R.id.userEditWifi);
		final EditText userVat = (EditText) findViewById(R.id.userEditVat);
		final EditText userAddress = (EditText) findViewById(R.id.userEditAddress);
		final EditText userCity = (EditText) findViewById(R.id.userEditCity);
		final EditText userCountry = (EditText) findViewById(R.id.userEditCountry);
		final EditText userMobile = (EditText) findViewById(R.id.userEditMobile);
		final EditText userPhone = (EditText) findViewById(R.id.userEditPhone);
		final EditText userWeb = (EditText) findViewById(R.id.userEditWeb);
		final EditText userSkype = (EditText) findViewById(R.id.userEditSkype);
		final Button userSave = (Button) findViewById(R.id.userEditSave);

		// Loads the profile off the main thread. onPreExecute shows an indeterminate progress
		// dialog, and onPostExecute dismisses it before parsing, so the dialog closes even when
		// parsing fails.
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog pDialog;
			@Override
			protected String doInBackground(Void... params) {
				String data = HttpRequest.EditUserRequest(id, "get");
				return data;
			}
			@Override
			protected void onPreExecute() {
				pDialog = ProgressDialog.show(CompanyProfileEdit.this, "", "Loading profile...", true);
			}
			@Override
			protected void onPostExecute(String result) {
				pDialog.dismiss(); 
				try {
					// getString throws JSONException for any missing key. One absent key therefore
					// leaves every later field unfilled and skips the Save button update.
					JSONObject jsobj = new JSONObject(result);
					// The stored picture is requested only when the server sends the string "1"
					// for image. Otherwise the image view keeps whatever the layout gives it.
					if(jsobj.getString("image").equals("1")) {
						String url = "http://www.example-host.example/upload/" + TabHostManager.user_id + "/profile_small.jpg";
						imageLoader.displayImage(url, userImage);
					}
					userCompany.setText(jsobj.getString("company"));
					userSector.setText(jsobj.getString("sector"));
					userWifi.setText(jsobj.getString("wifipass"));
					userVat.setText(jsobj.getString("vat"));
					userAddress.setText(jsobj.getString("address"));
					userCity.setText(jsobj.getString("city"));
					userCountry.setText(jsobj.getString("country"));
					userMobile.setText(jsobj.getString("mobile"));
					userPhone.setText(jsobj.getString("phone"));
					userWeb.setText(jsobj.getString("web"));
					userSkype.setText(jsobj.getString("skype"));
					// Save is relabelled and enabled only here, after every field has been filled
					// from the response.
					userSave.setText("Save");
					userSave.setEnabled(true);					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
		
		userSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Builds the update as a positional list of 15 strings. Indices 0 to 4 hold
				// company, sector, wifi, VAT and address, and 6 to 11 hold city, country, mobile,
				// phone, web and Skype. Indices 5, 12, 13 and 14 are empty strings for slots this
				// screen does not edit, so each value's meaning comes from its position alone.
				final ArrayList<String> list = new ArrayList<String>();
				list.add(userCompany.getText().toString());
				list.add(userSector.getText().toString());
				list.add(userWifi.getText().toString());
				list.add(userVat.getText().toString());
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
				// Only company and sector are required; the other fields may be sent as empty
				// strings. The check uses the raw text, so a value made only of spaces passes.
				if(!userCompany.getText().toString().isEmpty() && !userSector.getText().toString().isEmpty()){
					// The request is fired without waiting for it. User data is reset and the home
					// screen is started at once, so the next screen can appear before the update
					// has finished.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							HttpRequest.EditUserRequest(id, "set", list);						
							return null;
						}
					}.execute();
					Utility.resetUserData(CompanyProfileEdit.this);
					Intent home = new Intent(CompanyProfileEdit.this, TabHostManager.class);
					home.putExtra("activity", Utility.Home);
					startActivity(home);
				} else {
					Toast.makeText(CompanyProfileEdit.this, "You need to insert at least the Company and Sector fields.", Toast.LENGTH_LONG).show();
				}

			}
		});

	}
	    
	  /**
	   * Shows a simple dialog on the given activity. Neither button has a listener, so either one
	   * just closes it, and a null title leaves the dialog untitled.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        // The request codes match those set in the picture dialog, and any other code falls
        // through untouched. A cancelled capture or pick (result not RESULT_OK) leaves the current
        // picture as it is.
        switch(requestCode) { 
        case 0:
            if(resultCode == RESULT_OK){  
        		// The same bitmap is uploaded on a worker thread and shown right away, so the view
        		// changes before the upload ends.
        		final Bitmap selectedImage = (Bitmap) imageReturnedIntent.getExtras().get("data");
				new AsyncTask<Void, Void, Void>() {					
					@Override
					protected Void doInBackground(Void... params) {
						HttpRequest.UploadProfileImage(CompanyProfileEdit.this, TabHostManager.user_id, selectedImage);
						return null;
					}
				}.execute();
                userImage.setImageBitmap(selectedImage);
            }
            break; 
        case 1:
            if(resultCode == RESULT_OK){  
                // The gallery returns a content Uri rather than a bitmap, so the image is opened
                // as a stream through the ContentResolver.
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
				
                // The stream is decoded with no sampling options, so the bitmap is at full size.
                // ExifUtil.rotateBitmap gets it together with its Uri, and its result is what gets
                // uploaded and shown.
                final Bitmap thumb = ExifUtil.rotateBitmap(this, selectedImage, BitmapFactory.decodeStream(in, null, null));
                // The stream is closed only after decoding. A failure to close is just logged and
                // does not stop the upload.
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
				new AsyncTask<Void, Void, Void>() {					
					@Override
					protected Void doInBackground(Void... params) {
						HttpRequest.UploadProfileImage(CompanyProfileEdit.this, TabHostManager.user_id, thumb);
						return null;
					}
				}.execute();
                userImage.setImageBitmap(thumb);
            }
            break;
        }
    }
	
}
