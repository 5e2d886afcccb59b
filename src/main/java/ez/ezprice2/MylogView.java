/*
 * Builds the browsing-history list by hand, with no adapter. It reads log rows as comma-separated
 * strings from the local database in the order named by MylogActivity.page_sort and inflates one
 * cell per row into a LinearLayout. Each cell opens its product link through EZDetectChrome. Every
 * sort change or deletion replaces the whole fragment with newInstance, so onCreateView runs again
 * and re-reads the database. An empty or failed read shows a no-history view instead, whose button
 * ends the activity with a result code.
 */
package ez.ezprice2;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.nostra13.universalimageloader.core.ImageLoader;

import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.other.FontManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MylogView extends Fragment {
	private String[] listarr;
	private MylogActivity mactivity = (MylogActivity) getActivity();
	public EZDetectChrome ezDetectChrome;
	/**
	 * Groups thousands with commas and drops decimals, e.g. 12999 becomes "12,999".
	 */
	private NumberFormat number = new DecimalFormat("#,###,###");
    private Typeface iconFont;
	
	@Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		ezDetectChrome = new EZDetectChrome();
		ezDetectChrome.detectChrome(mactivity);

        //Load font
        iconFont = FontManager.getTypeface(mactivity, "fonts/fontawesome-webfont.ttf");

		View view = inflater.inflate(R.layout.mylist_page, container, false);
		final LinearLayout linlay = (LinearLayout)view.findViewById(R.id.mylist_linear);
		final RelativeLayout mylist_page = (RelativeLayout)view.findViewById(R.id.mylist_page);
		TextView mylist_sort_time = (TextView)view.findViewById (R.id.mylist_sort_time);
		TextView mylist_sort_name = (TextView)view.findViewById (R.id.mylist_sort_name);
		TextView mylist_del_all = (TextView)view.findViewById (R.id.mylist_del_all);

        //Set the FontAwesome Characters
        FontManager.markAsIconContainer(mylist_sort_time, iconFont);
        FontManager.markAsIconContainer(mylist_sort_name, iconFont);
        FontManager.markAsIconContainer(mylist_del_all, iconFont);

        // The active sort label gets the highlight color and the other gets the gray. For name
        // sorting, the label shows the ascending icon for "N" and the descending icon for anything
        // else, i.e. "N2".
        if (MylogActivity.page_sort.equals("T")) {
            mylist_sort_name.setTextColor(Color.parseColor("#e2e2e2"));
            mylist_sort_time.setTextColor(Color.parseColor("#ff752b"));
        }else {
            mylist_sort_name.setTextColor(Color.parseColor("#ff752b"));
            mylist_sort_time.setTextColor(Color.parseColor("#e2e2e2"));
            if (MylogActivity.page_sort.equals("N")) {
                mylist_sort_name.setText(getResources().getString(R.string.fa_filter_name_asc));
            }else {
                mylist_sort_name.setText(getResources().getString(R.string.fa_filter_name_desc));
            }
        }

		mylist_sort_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View current_view) {
				MylogActivity.page_sort = "T";
					mactivity.getFragmentManager().beginTransaction().replace(R.id.container_mylist, MylogView.newInstance()).commit();
			} 
		});

		mylist_sort_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View current_view) {
                // Toggles the name order: from "T" or "N2" it goes to "N", and from "N" to "N2".
                if (MylogActivity.page_sort.equals("N")) {
                    MylogActivity.page_sort = "N2";
                }else {
                    MylogActivity.page_sort = "N";
                }

				mactivity.getFragmentManager().beginTransaction().replace(R.id.container_mylist, MylogView.newInstance()).commit();
			} 
		});

		mylist_del_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View current_view) {
				// Deletes all log rows without the analytics event the activity's menu sends, then
				// reloads.
				new EZFunction().initDataBase(mactivity).cleandellog();
				mactivity.getFragmentManager().beginTransaction().replace(R.id.container_mylist, MylogView.newInstance()).commit();
			} 
		});

		// Any failure reading the log is sent to Firebase Crash and treated as an empty list,
		// which leads to the no-history view.
		try {
    	listarr = new EZFunction().initDataBase(mactivity).mylinklogfull(MylogActivity.page_sort);
    }
    catch(Exception e)
    {
    	FirebaseCrash.log("Error = "+e);
    	listarr = new String[0];
    }
    
    if (listarr.length > 0) 
    {
	        LayoutInflater cellInflater = inflater;
					// cellMargin
	        for(int j = 0; j < listarr.length; j++) 
	        {
	        	// A spacer cell is added once, before the first row.
	        	if (j == 0) {
		        	View cell1 = inflater.inflate(R.layout.cell_empty_16, null);
		        	linlay.addView(cell1);
	        	}
		        	
	
	        	View convertView = cellInflater.inflate(R.layout.cell_log, null);
	        	
	        	// Each row needs at least seven fields: 0 serial number, 1 name, 2 price, 3 image
	        	// URL, 4 link URL, 6 view time in seconds.
	        	String[] myitem = listarr[j].split(",");
	        	
	        	
	        	final ImageView imageView = (ImageView)convertView.findViewById(R.id.cell_log_imageview);
	        	TextView pname = (TextView)convertView.findViewById(R.id.cell_log_pname);
	        	TextView price = (TextView)convertView.findViewById(R.id.cell_log_price);
	        	TextView cell_log_time = (TextView)convertView.findViewById(R.id.cell_log_time);
	        	LinearLayout cell_log_click_view = (LinearLayout)convertView.findViewById(R.id.cell_log_click_view);
	        	// linkout data
	        	final String o_snum = myitem[0];
	        	final String o_pname = myitem[1];
	        	final String o_price = myitem[2];
	        	String o_shopName = myitem[4];
	        	final String o_image = myitem[3];
	        	final String o_url = myitem[4];
	        	String ap_time = myitem[6];
	        	
	        	try
	        	{
		        	// Image and price are only filled when the serial number is non-empty. Each
		        	// field has its own try, so one bad value leaves only that view unset.
		        	if (o_snum.length() > 0)
		        	{
		        			ImageLoader.getInstance().displayImage(o_image,imageView);
		        	}
	        	}
	        	catch(Exception e){}
	        	
	        	try
	        	{
	        		pname.setText(o_pname);
	        	}
	        	catch(Exception e){}
	        	
	        	try
	        	{
		        	if (o_snum.length() > 0)
		        	{
		        		// Price must parse as an int, so "12999" shows as "$12,999". A decimal or
		        		// out-of-range value throws and leaves the price unset.
		        		price.setText("$"+number.format(Integer.parseInt(o_price)));
		        	}		        }
	        	catch(Exception e){}
	        	
	        	
		      	// The stored time is in seconds, so it is multiplied by 1000 for milliseconds,
		      	// then formatted as yyyy.MM.dd in the device's default time zone.
		      	try
	        	{
						//  日期設置 : 
						long datetime_log = Long.parseLong(ap_time) * 1000 ;
						
						//1.轉換型態
						SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy.MM.dd");
						String format_dateformat1 = dateformat1.format(datetime_log);
				   
		        	cell_log_time.setText(format_dateformat1+"瀏覽");
	        	}
	        	catch(Exception e){}
	        	
				cell_log_click_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (!LinkoutPage.openIntent) {
						    // GA_log_linkout
							new EZFunction().sendPageEvent(MylogView.this.mactivity, "history", "linkout", o_snum.substring(0, Math.max(0, o_snum.length() - 8)), null);

							// mid is snum without its last 8 characters, the same value sent as
							// the analytics label above. A 12-character snum gives its first 4
							// characters, and one of 8 or fewer gives an empty string because of
							// Math.max. og_url repeats url, and shopname is the literal text
							// "null".
							JSONObject e_obj= new JSONObject();
							try {
								e_obj.put("ezpdid", "0");
								e_obj.put("snum",o_snum);
								e_obj.put("pname",o_pname);
								e_obj.put("price",o_price);
								e_obj.put("shopname","null");
								e_obj.put("imageUrl",o_image);
								e_obj.put("url",o_url);
								e_obj.put("og_url" , o_url);
								e_obj.put("mid",o_snum.substring(0, Math.max(0, o_snum.length() - 8)));
								e_obj.put("ismylist","yes");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The payload and LinkoutPageCode go to the EZDetectChrome created at
							// the top of onCreateView.
							ezDetectChrome.detectWeb(mactivity,e_obj,EZConfig.LinkoutPageCode);
						}
					}
				});

	        	linlay.addView(convertView);
	        } // for
    } 
    else 
    {						
					// The no-history view is added to the outer RelativeLayout, not to the row
					// list, and stretched to fill it.
					View convertViewNew = inflater.inflate(R.layout.no_history, null);
					convertViewNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT));
					Button no_history_search = (Button)convertViewNew.findViewById(R.id.no_history_search);

					no_history_search.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View new_view)
		        {
	    					// close with result code 54
									mactivity.setResult(EZConfig.GoEnterWordCode);
									mactivity.finish();
		        }
					});
					
					mylist_page.addView(convertViewNew);
    }

			// The tail layout is hidden whether or not rows exist.
			LinearLayout mylist_tail = (LinearLayout)view.findViewById(R.id.mylist_tail);
			mylist_tail.setVisibility(View.INVISIBLE);
    	return view;
	}
	
	/**
	 * Takes no arguments; each instance reads all its state from page_sort and the database when
	 * its view is built.
	 */
	public static MylogView newInstance() 
	{
		MylogView fragment = new MylogView();
		return fragment;
	};

	/**
	 * Runs before onCreateView in the fragment lifecycle, so mactivity is set before the listeners
	 * and database calls use it. The host must be a MylogActivity or the cast throws.
	 */
	@Override public void onAttach(Activity activity) 
	{
		super.onAttach(activity); 
		mactivity = (MylogActivity) activity;
	}; 
	
	@Override  public void onDestroyView(){
	  super.onDestroyView();
	}
	  
	@Override public void onStop(){
	  super.onStop();
	}
}
