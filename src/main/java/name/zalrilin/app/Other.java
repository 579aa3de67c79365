/*
 * Hub screen of buttons that each open another activity. Business card and coupons open SmallApps,
 * while flyers, menus and catalogues open A4Apps, each with an int type extra for the item kind
 * (6, 10, 7, 8, 9). The QR button opens QRCodeReader, and Back starts TabHostManager on its Home
 * screen.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import name.zalrilin.name.utils.Utility;

public class Other extends Activity{
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_layout);
		
		//Mapping ids
		Button bcard = (Button)findViewById(R.id.other_bcard);
		Button flyers = (Button)findViewById(R.id.other_flyer);
		Button menus = (Button)findViewById(R.id.other_menus);
		Button coupons = (Button)findViewById(R.id.other_coupons);
		Button catalogues = (Button)findViewById(R.id.other_catalogues);
		Button qrcode = (Button)findViewById(R.id.other_qrcode);
		
		bcard.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				Intent bcard_intent = new Intent(Other.this,SmallApps.class);
				
				bcard_intent.putExtra("type",6);
				startActivity(bcard_intent);
			}
		});
		
		flyers.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				Intent flyers_intent = new Intent(Other.this,A4Apps.class);
				
				flyers_intent.putExtra("type",7);
				startActivity(flyers_intent);
			}
		});
		
		menus.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				Intent menu_intent = new Intent(Other.this,A4Apps.class);
				
				// 8 matches the menu type that MultiPageViewer reads, and 9 below its catalogue
				// type.
				menu_intent.putExtra("type",8);
				startActivity(menu_intent);
			}
		});
				
		coupons.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				Intent coupons_intent = new Intent(Other.this,SmallApps.class);
				
				coupons_intent.putExtra("type",10);
				
				startActivity(coupons_intent);
			}
		});
		
		catalogues.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				Intent cat_intent = new Intent(Other.this,A4Apps.class);
				cat_intent.putExtra("type",9);
				
				startActivity(cat_intent);
			}
		});
		
		//QRCODE
		qrcode.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				Intent intent = new Intent( Other.this, QRCodeReader.class );
				startActivity(intent);		
			}
		});
	}
	
	@Override
	  public void onBackPressed() 
	  {
	  
		  // Back does not call super, so this activity is not finished. It starts TabHostManager
		  // on Home and stays on the back stack beneath it.
		  Intent edit = new Intent(Other.this,TabHostManager.class);
		  edit.putExtra("activity",Utility.Home);
		  startActivity(edit);
		  
	  }

}
