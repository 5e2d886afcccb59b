package ez.ezprice2.newmain;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    private LayoutInflater mInflater;
    public RelativeLayout mfragment_search;
    public LinearLayout listView;

    public JSONObject originalBrandJson;
    public JSONObject originalCategortJson;
    public JSONObject originalStoreJson;

    private View filterCateView;

    public int filterCount = 0;

    private EZMainActivity mActivity = (EZMainActivity) getActivity();

    public String isLoadData = "N";
    public String setKwNew= "";
    private String setPageNew = "";
    private String setCIDNew = "";
    private String setBIDNew = "";
    private String setMIDNew = "";
    private String setLowPriceNew = "";
    private String setHighPriceNew = "";
    private String filterPed;
    private String filterPst;
    private String setSortNew;

    private boolean shopstatus = false;
    private String shoplist = "nolist";


    private JSONObject searchNew = new JSONObject();
    private String totalPage = "0";
    private String nowPage = "1";

    private Boolean errorFlag= true;
    private EZFunction ezFunction =new  EZFunction();

    public Boolean storeErrorFlag= true;
    public Boolean brandErrorFlag= true;
    private String filterCateViewFlag= "N";
    public Boolean cateErrorFlag= true;

    private TextView storeList;
    private TextView brandList;
    private TextView cateList;


    private String resetFlag= "N";

    private Button resetButton;
    
    
    
    // 分類Dialog
    private void addCateView() {
	 // Marks the category overlay as attached; every path that removes filterCateView sets this
	 // back to "N".
	 filterCateViewFlag = "Y";
	 filterCateView = mInflater.inflate(R.layout.view_filter_cate, null);
	 final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	     ViewGroup.LayoutParams.MATCH_PARENT,
	     ViewGroup.LayoutParams.MATCH_PARENT);

	 LinearLayout cate_list = (LinearLayout) filterCateView
	     .findViewById(R.id.cate_list);
	 Button cate_confirm = (Button) filterCateView
	     .findViewById(R.id.cate_confirm);
	 Button cate_cancel = (Button) filterCateView
	     .findViewById(R.id.cate_cancel);
	 Button cate_clean = (Button) filterCateView
	     .findViewById(R.id.cate_clean);

	 // Holds exactly one checkbox per category entry, parent rows included, in key order. The
	 // clean button indexes it by i, so it must stay aligned with "k0".."k{n-1}".
	 final ArrayList<CheckBox> cid_ckeboxArray = new ArrayList<CheckBox>();

	 if (!cateErrorFlag && originalCategortJson != null) {

	     // Entries are read as keys "k0" to "k{length-1}", so the keys must be contiguous. A
	     // missing or malformed entry throws JSONException, and the catch below skips only that
	     // entry.
	     for (int i = 0; i < originalCategortJson.length(); i++) {

		   try {

		    // Only child rows (isparent "N") get a toggle listener. Parent rows show the name
		    // without a count and have no listener.
		    if (originalCategortJson.getJSONObject(
		        "k" + i).getString("isparent").equals(
		            "N")) {
		     final int notow_i = i;

		     View subfilter_cid = mInflater.inflate(
		         R.layout.filter_cid_sub, null);
		     TextView filter_cid_name = (TextView) subfilter_cid
		         .findViewById(R.id.filter_cid_name);
		     final CheckBox filter_cid_check = (CheckBox) subfilter_cid
		         .findViewById(R.id.filter_cid_check);

		     cid_ckeboxArray.add(filter_cid_check);

		     filter_cid_name
		         .setText(originalCategortJson
		             .getJSONObject("k" + i)
		             .getString("category")
		             + "("
		             + originalCategortJson
		                 .getJSONObject("k" + i)
		                 .getInt("pdcount") + ")");

		     // The starting state comes from the committed "ischecked" flag. It is set before the
		     // listener is attached, so it does not write back into "ischeck".
		     filter_cid_check
		         .setChecked(originalCategortJson
		             .getJSONObject(
		                 "k" + i)
		             .getString(
		                 "ischecked")
		             .equals(
		                 "Y"));

		     filter_cid_check
		         .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		      @Override
		      public void onCheckedChanged(
		          CompoundButton buttonView,
		          boolean isChecked) {

		       // The dialog edits only the pending "ischeck" flag. The committed "ischecked" flag
		       // changes only on confirm, so a cancel leaves the summary and isFilter unchanged.
		       if (isChecked) {

			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "Y");

			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       } else {
			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "N");

			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       }

		      }
		  });

		     subfilter_cid
		         .setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {

		       // A click on the row toggles the checkbox too. setChecked fires the listener above,
		       // which writes the same value to "ischeck" again.
		       if (filter_cid_check.isChecked()) {

			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "N");
			       filter_cid_check
				   .setChecked(false);
			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       } else {

			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "Y");
			       filter_cid_check
				   .setChecked(true);
			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       }
		      }
		  });

		     cate_list.addView(subfilter_cid);

		 } else {

		     View mainfilter_cid = mInflater.inflate(
		         R.layout.filter_cid, null);
		     TextView filter_cid_name_main = (TextView) mainfilter_cid
		         .findViewById(R.id.filter_cid_name_main);
		     CheckBox filter_cid_check_main = (CheckBox) mainfilter_cid
		         .findViewById(R.id.filter_cid_check_main);
		     cid_ckeboxArray.add(filter_cid_check_main);

		     filter_cid_name_main
		         .setText(originalCategortJson
		             .getJSONObject("k" + i)
		             .getString("category"));

		     cate_list.addView(mainfilter_cid);

		 }

		   } catch (JSONException e) {
		 e.printStackTrace();
		   }

	     }
	 } else {
	     TextView cate_nodata = (TextView) filterCateView
		 .findViewById(R.id.cate_nodata);
	     cate_nodata.setVisibility(View.VISIBLE);
	 }

	 mfragment_search.addView(filterCateView, layoutParams);

	 cate_confirm.setOnClickListener(new View.OnClickListener() {

	     @Override
	     public void onClick(View v) {

		 // Commits the choices by copying each pending "ischeck" into "ischecked". An entry with
		 // no "ischeck" yet throws and keeps its old committed value.
		 if (!cateErrorFlag && originalCategortJson != null) {
		     for (int i = 0; i < originalCategortJson.length(); i++) {
			  try {
			      String isChecked = originalCategortJson
				  .getJSONObject("k" + i)
				  .getString("ischeck");

			      resetFlag = "N";
			      originalCategortJson
				  .getJSONObject(
				      "k"
					  + i)
				  .put(
				      "ischecked",
				      (isChecked));

			  } catch (JSONException e) {
			      e.printStackTrace();
			  }
		     }
		     changeResetButtonColor();
		 }

		 filterCateViewFlag = "N";
		 mfragment_search.removeView(filterCateView);
		 
		 // The labels are rebuilt only after the overlay is removed, and only from the committed
		 // flags.
		 resetFilterList();
	     }
	 });

	 // Cancel discards nothing explicitly. Pending "ischeck" values stay in the JSON, but nothing
	 // reads them until the next confirm.
	 cate_cancel.setOnClickListener(new View.OnClickListener() {
	     @Override
	     public void onClick(View v) {
		 filterCateViewFlag = "N";
		 mfragment_search.removeView(filterCateView);
	     }
	 });

	 cate_clean.setOnClickListener(new View.OnClickListener() {

	     @Override
	     public void onClick(View v) {
		 if (!cateErrorFlag && originalCategortJson != null) {
		     for (int i = 0; i < originalCategortJson.length(); i++) {
			  // Parent checkboxes are cleared here as well, because they are in the list too.
			  cid_ckeboxArray.get(i).setChecked(false);
			  try {
			      originalCategortJson
				  .getJSONObject(
				      "k"
					  + i)
				  .put(
				      "ischeck",
				      "N");

			  } catch (JSONException e) {
			      e.printStackTrace();
			  }
		     }
		 }
	     }
	 });
    }
    
    
    /**
     * Builds each summary label from committed "ischecked" flags. With nothing checked it shows a
     * prompt, with every entry checked a single all-label, otherwise the names joined by commas.
     */
    private void resetFilterList() {
	int checkcount = 0;
	String checkString = "";
	if (!brandErrorFlag && originalBrandJson != null) {

	    for (int i = 0; i < originalBrandJson.length(); i++) {

		try {
		    if (originalBrandJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {

			checkcount++;
			if (checkString.equals("")) {
			    checkString = originalBrandJson.getJSONObject(
				    "k" + i).getString("brand");
			} else {
			    checkString = checkString
				    + ","
				    + originalBrandJson.getJSONObject("k" + i)
					    .getString("brand");
			}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }

	    if (checkString.equals("")) {
		brandList.setText("\u8acb\u9078\u64c7\u54c1\u724c");
	    } else if (checkcount == originalBrandJson.length()) {
		brandList.setText("\u5168\u90e8");
	    } else {
		brandList.setText(checkString);
	    }

	} else {

	    brandList.setText("\u6c92\u6709\u9805\u76ee");
	}

	// 分類
	if (!cateErrorFlag && originalCategortJson != null) {

	    checkcount = 0;
	    checkString = "";
	    for (int i = 0; i < originalCategortJson.length(); i++) {

		try {

		    if (originalCategortJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {

			checkcount++;
			if (checkString.equals("")) {
			    checkString = originalCategortJson.getJSONObject(
				    "k" + i).getString("category");
			} else {
			    checkString = checkString
				    + ","
				    + originalCategortJson.getJSONObject("k" + i)
					    .getString("category");
			}

		    } else {

			// Parents count as checked for the all-label test. For example, with 2 parents and 3
			// children all checked, 5 equals length 5 and the all-label is shown. With no child
			// checked, checkString is still empty, so the prompt wins.
			if (originalCategortJson.getJSONObject("k" + i)
				.getString("isparent").equals("Y")) {
			    checkcount++;
			}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}

	    }

	    if (checkString.equals("")) {
		cateList.setText("\u8acb\u9078\u64c7\u5206\u985e");
	    } else if (checkcount == originalCategortJson.length()) {
		cateList.setText("\u5168\u90e8");
	    } else {
		cateList.setText(checkString);
	    }

	} else {
	    cateList.setText("\u6c92\u6709\u9805\u76ee");
	}

	// 商家
	if (!storeErrorFlag && originalStoreJson != null) {
	    checkcount = 0;
	    checkString = "";
	    for (int i = 0; i < originalStoreJson.length(); i++) {
		try {
		    if (originalStoreJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			checkcount++;
			if (checkString.equals("")) {
			    checkString = originalStoreJson.getJSONObject(
				    "k" + i).getString("shopname");
			} else {
			    checkString = checkString
				    + ","
				    + originalStoreJson.getJSONObject("k" + i)
					    .getString("shopname");
			}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}

	    }
	    if (checkString.equals("")) {
		storeList.setText("\u8acb\u9078\u64c7\u5e97\u5bb6");
	    } else if (checkcount == originalStoreJson.length()) {
		storeList.setText("\u5168\u90e8");
	    } else {
		storeList.setText(checkString);
	    }

	} else {
	    storeList.setText("\u6c92\u6709\u9805\u76ee");
	}

    }

    private void changeResetButtonColor() {
	if (isFilter() ) {
	    resetButton.setTextColor(getResources().getColor(
		    R.color.ezorange));
	} else {
	    resetButton.setTextColor(getResources()
		    .getColor(R.color.ezgray193));
	}
    }
    /**
     * True if a value is set in filterPed or filterPst, or if any store, brand or category entry
     * is committed as checked. Pending "ischeck" edits are ignored.
     */
    private boolean isFilter() {
	boolean isfilter = false;

	if (filterPed!=null && !filterPed.equals("")) {
	    isfilter = true;
	}
	if (filterPst!=null && !filterPst.equals("")) {
	    isfilter = true;
	}

	if (!storeErrorFlag && originalStoreJson != null) {
	    for (int i = 0; i < originalStoreJson.length(); i++) {

		try {
		    if (originalStoreJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			isfilter = true;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	}

	if (!brandErrorFlag && originalBrandJson != null) {

	    for (int i = 0; i < originalBrandJson.length(); i++) {

		try {

		    if (originalBrandJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			isfilter = true;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	}


	if (!cateErrorFlag && originalCategortJson != null) {
	    for (int i = 0; i < originalCategortJson.length(); i++) {

		try {

		    if (originalCategortJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			isfilter = true;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	}

	return isfilter;
    }

    private void countFilter() {
	
	filterCount = 0;
	if(!setMIDNew.equals("")){
	    filterCount++;
	}
	if(!setBIDNew.equals("")){
	    filterCount++;
	}
	if(!setCIDNew.equals("")){
	    filterCount++;
	}
	// Price counts as one filter when a bound is non-empty and the two bounds are not both "0".
	// For example, lp "" and hp "500" counts, lp "0" and hp "0" does not.
	if((!setHighPriceNew.equals("") || !setLowPriceNew.equals("")) && (!setHighPriceNew.equals("0") || !setLowPriceNew.equals("0"))){
	    filterCount++;
	}
	
	if(mActivity.filterImageButton!=null){
	    // The zoom animation plays only for the first page, so loading later pages keeps the icon
	    // but does not replay it.
	    if (filterCount > 0 && nowPage.equals("1")) {
		    YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.filterImageButton);
		    mActivity.filterImageButton.setBackgroundResource(R.drawable.tuned);

		} else if (filterCount > 0) {
		    mActivity.filterImageButton.setBackgroundResource(R.drawable.tuned);
		} else if (filterCount == 0) {
		    mActivity.filterImageButton.setBackgroundResource(R.drawable.tune);
		}
	}
    }
 
   
    
    class LoadListNew extends AsyncTask<String, Void, String> {
	protected void onPreExecute() {
	      isLoadData = "Y";
	}

	@Override
	protected String doInBackground(String... url) {

	    String responseflag = "";
	    String textline = "";
	    String response = "";
	    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
		    1);

	    // An empty keyword is sent as the literal text "null".
	    if(setKwNew==null || setKwNew.isEmpty()){
		setKwNew = "null";
	    }
	    if(setPageNew==null || setPageNew.isEmpty()){
		setPageNew = "1";
	    }
	    if(setCIDNew==null || setCIDNew.isEmpty()){
		setCIDNew = "";
	    }
	    if(setBIDNew==null || setBIDNew.isEmpty()){
		setBIDNew = "";
	    }
	    if(setMIDNew==null || setMIDNew.isEmpty()){
		setMIDNew = "";
	    }
	    if(setLowPriceNew==null || setLowPriceNew.isEmpty()){
		setLowPriceNew = "";
	    }
	    if(setHighPriceNew==null || setHighPriceNew.isEmpty()){
		setHighPriceNew = "";
	    }
	    
	    // With the shop option on, the shop list is appended to the store IDs and stored back into
	    // setMIDNew.
	    if (shopstatus && !shoplist.equals("nolist")) {
		if (!setMIDNew.equals(""))
		    setMIDNew = setMIDNew + "," + shoplist;
		else
		    setMIDNew = shoplist;
	    }
	    
	    if(setSortNew==null || setSortNew.isEmpty()){
		// "4" is the sort order used when none is set.
		setSortNew = "4";
	    }

	    String localhostpath = "";
	    String serverpath = "https://sp.pricecompare.example/app/?kw=";
	    String kw_utf8 ="";
	    try {
		// Only the keyword is URL-encoded. The other values go into the query as they are, so they
		// must already be URL-safe, for example comma-separated IDs.
		kw_utf8 = URLEncoder.encode(setKwNew, "utf-8");

		localhostpath = serverpath + kw_utf8 + "&p=" + setPageNew
			+ "&cid=" + setCIDNew + "&mid=" + setMIDNew +
			"&bid=" + setBIDNew +
			"&lp=" + setLowPriceNew + "&hp="
			+ setHighPriceNew
			+ "&st=" + setSortNew + "&method=search";
		
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }

	    try {
		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(localhostpath);
		httpPost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

		if (nameValuePairs != null)
		    httpClient = new DefaultHttpClient();

		// Network and protocol errors are caught here and leave response empty, which fails the
		// isJson check and yields "FAIL".
		try {
		    HttpResponse httpresponse = httpClient.execute(httpPost);
		    textline = EntityUtils.toString(httpresponse.getEntity());
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		response = textline;

	    } catch (Exception ex) {
	    }
	
	   
	    if(ezFunction.isJson(response)){

		try {
		    // If isJson accepts the text but parsing still fails, responseflag stays "".
		    // onPostExecute then takes the error path as it does for "FAIL".
		    searchNew = new JSONObject(response);
		    responseflag = "OK";
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }else{
		responseflag = "FAIL";
	    }

	    return responseflag;
	}

	@Override
	protected void onPostExecute(String result) {
	    
	    // The loading cell is removed and isLoadData cleared before any result handling, so a
	    // later page request is not blocked by an error.
	    removeProgressBarCell(listView);
	    isLoadData = "N";
    
	    EZMainActivity activity = mActivity;
	    String responseflag = result;
	    try {
		if (responseflag.equals("OK")) {
		    noError();

		    // ERR must be numeric text. Zero means success, and any other value goes to the error
		    // path.
		    if (Integer.parseInt(searchNew.getString("ERR").toString()) == 0) {

			errorFlag= false;
			nowPage = searchNew
				.getJSONObject("SYSCONF").getString(
					"page");

			totalPage = searchNew.getString("TOTALPAGE");

			countFilter();
			if (!isCancelled()){
			    // The server's page decides the action: page "1" replaces the list and records
			    // tracking events, and any other page is appended.
			    if (nowPage.equals("1")) {

				new Thread(new Runnable() {
				    public void run() {

					// Runs off the main thread. The result-view event is always pushed, and the
					// logged-out event is pushed too when the UID is zero or less.
					TrackFlowStack stack = new TrackFlowStack(mActivity, false);
					stack.pushAllStack(TrackFlowStack.FLOW.view_search_result.ordinal(),
							new JSONObject());
					if(EZFunction.getEZUID(mActivity) <=0) {

					    stack.pushAllStack(TrackFlowStack.FLOW.view_search_result_unlogin.ordinal(),
							    new JSONObject());

					}
				    }
				}).start();

				addListNew();
			    }else{
				addNextPageNew();
			    }
			    
			    // The comparison is textual, so "3" and "03" differ. A loading cell for the next
			    // page is added only while the pages differ.
			    if (!nowPage.equals(totalPage)) {
				addProgressBarCell(listView, false);
			    }

			}else{
			    isFirstError();
			    errorFlag= true;
			}

		    } else {
			isFirstError();
			errorFlag= true;
		    }
		} else {
		    isFirstError();
		    errorFlag= true;
		}

	    } catch (JSONException e) {
		e.printStackTrace();
		isFirstError();
	    }
	}
    }
    
    
    
 
    public interface OnFragmentInteractionListener {
	public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onStop() {
	super.onStop();
    }

}
