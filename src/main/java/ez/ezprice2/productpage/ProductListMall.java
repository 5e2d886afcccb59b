/*
 * Builds a scrollable list of mall seller offers from the host ProductList's seller JSON (objects
 * keyed "k0", "k1", …), one separator plus one cell per seller, and opens the seller page when a
 * cell is tapped. While the list is built, each seller's row position and comma-free price are
 * stored in parallel arrays, and the first seller whose merchant_id is "12" becomes the reference
 * price. Scroll-changed listeners then move a floating flag along the scroll track and label it
 * with the percentage difference between the seller under that position and the reference price. A
 * scroll-stopped listener fades the flag out. The host activity reference arrives in onAttach and
 * must be set before onCreateView runs.
 */
package ez.ezprice2.productpage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.other.CustomScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because onCreate retains the instance, every field below survives a configuration change while
 * the views are inflated again.
 */
public class ProductListMall extends Fragment {
	private String TAG;
	private EZFunction ezFunction = new EZFunction();
	/**
	 * Seller data copied from the host only when mallCount is above zero; otherwise it stays null
	 * and the build loop never reads it.
	 */
	private JSONObject jObject_blockMallSellers;
	public int status = 10;
	private View rootView;
	private EZDetectChrome ezDetectChrome;
	/**
	 * Floating overlay that the scroll listeners show, hide, relabel and shift by top margin.
	 */
	public LinearLayout flag;
	/**
	 * Row start offsets, indexed by seller position; entry i is i * 135.
	 */
	private JSONArray heightData;
	/**
	 * Sum of one 135 unit per seller, so heightData[j] / all_sum equals j / mallCount.
	 */
	float all_sum;
	/**
	 * Comma-free reference price, or the sentinel "0" when no seller has merchant_id "12"; "0"
	 * keeps the flag hidden and fade-outs off.
	 */
	String pchomePrice;
	/**
	 * Stays false until the first touch on the scroll view; until then the flag is neither shown
	 * nor moved.
	 */
	Boolean isTouch;
	private JSONArray pricetData;
	/**
	 * Fragment.getActivity() returns null before attachment, so this starts as null and onAttach
	 * assigns the real host.
	 */
	ProductList getActivity = (ProductList) getActivity();
	/**
	 * Held in fields so onDestroyView can unregister them; the touch one is assigned only after
	 * the first touch.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollChangedListener, touchScrollChangedListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ezFunction = new EZFunction();
		ezDetectChrome = new EZDetectChrome();
		ezDetectChrome.detectChrome(getActivity);
	    TAG = "ProductListMall";
	    
	    isTouch = false;
	    // Reading the seller block only for a positive count avoids depending on it when the host
	    // has no sellers.
	    if(getActivity.mallCount > 0) {
	    	jObject_blockMallSellers = getActivity.jObject_blockMallSellers;
	    }
	    rootView = inflater.inflate(R.layout.fragment_productlist_mall, container, false);
	    LinearLayout productlist_mall_content_getchoose=(LinearLayout) rootView.findViewById(R.id.fragment_productlist_mall_content_view);
	    
	    // With no sellers the loop below runs zero times, so a full-size no-data view fills the
	    // empty area instead.
	    if(getActivity.mallCount == 0) {
	    	RelativeLayout nodata= (RelativeLayout)rootView.findViewById(R.id.mall_content_view);
	    	View viewnode= inflater.inflate(R.layout.view_productlist_nodata, container, false);
	    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    	viewnode.setLayoutParams(params);
	    	nodata.addView(viewnode);
	    }
	    flag = (LinearLayout)rootView.findViewById(R.id.mall_flag);
	    
	    heightData = new JSONArray();
	    pricetData = new JSONArray();
		all_sum = 0;
		pchomePrice = "0";
		// Rows get a fixed 135 unit rather than a measured height; for 3 sellers heightData
		// becomes [0, 135, 270] and all_sum becomes 405.
		float cd = 135;
	    for(int i = 0; i < getActivity.mallCount; i++) {
	    	
	    	// j = 0 adds a separator and j = 1 adds the seller cell, so every seller gets a
	    	// separator above its cell.
	    	for(int j = 0; j < 2; j++) {
	    		if(j == 0) {
	    			productlist_mall_content_getchoose.addView(inflater.inflate(R.layout.productlist_cell_separat, null));
	    		}else {
	    			int height = (int) (i * cd);
	    			
	    			try {
	    				all_sum  += cd;
	    				// The height is stored before any lookup that can throw, so heightData has
	    				// an entry for each seller even when its price is missing.
	    				heightData.put(i, height);
	    				pricetData.put(i, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("price").getString(0).replace(",",""));
	    				// Only the first matching seller sets the reference, because later matches
	    				// find pchomePrice no longer equal to "0".
	    				if(jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("merchant_id").getString(0).equals("12")
	    						&& pchomePrice.equals("0")){
	    					pchomePrice = jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("price").getString(0).replace(",","");
	    				}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	    			
	    			
	    			View productlist_mall_cell = inflater.inflate(R.layout.productlist_mall_cell, null);
	    			TextView productlist_mall_cell_price_textview=(TextView) productlist_mall_cell.findViewById(R.id.productlist_mall_cell_price);
	    			TextView productlist_mall_cell_prodcct_name_textview=(TextView) productlist_mall_cell.findViewById(R.id.productlist_mall_cell_prodcct_name);
	    			ImageView productlist_mall_cell_shop_image=(ImageView) productlist_mall_cell.findViewById(R.id.productlist_mall_cell_shop_imageview);
	    			LinearLayout productlist_mall_cell_other_view =(LinearLayout) productlist_mall_cell.findViewById(R.id.productlist_mall_cell_other_view);
	    			LinearLayout productlist_mall_cell_pay_view =(LinearLayout) productlist_mall_cell.findViewById(R.id.productlist_mall_cell_pay_view);
	    			
	    			TextView fail_textview=(TextView) productlist_mall_cell.findViewById(R.id.productlist_mall_cell_fail_textview);
	    			ImageView fail_imageview =(ImageView) productlist_mall_cell.findViewById(R.id.productlist_mall_cell_fail_image);
	    			
	    		 try {
	    			 	// The first seller's price is drawn in bold.
	    			 	if(i == 0) {
	    			 		productlist_mall_cell_price_textview.setTypeface(Typeface.DEFAULT_BOLD);
	    			 	}
	    			 	
	    				// Each seller field is stored as a view tag, so the shared click listener
	    				// can read it from the tapped view instead of from loop variables.
	    				productlist_mall_cell.setTag(R.id.tag_pid, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("pid").getString(0));
	    				productlist_mall_cell.setTag(R.id.tag_snum, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("snum").getString(0));
	    				productlist_mall_cell.setTag(R.id.tag_pname, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("pname").getString(0));
	    				productlist_mall_cell.setTag(R.id.tag_price, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("price").getString(0).replace(",",""));
	    				productlist_mall_cell.setTag(R.id.tag_merchant, jObject_blockMallSellers.getJSONObject("k"+i).getString("merchant"));
	    				productlist_mall_cell.setTag(R.id.tag_merchant_id, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("merchant_id").getString(0));
	    				productlist_mall_cell.setTag(R.id.tag_image, jObject_blockMallSellers.getJSONObject("k"+i).getString("image"));
	    				productlist_mall_cell.setTag(R.id.tag_url, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("url").getString(0));
	    				productlist_mall_cell.setTag(R.id.tag_og_url, jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("originalUrl").getString(0));
						
	    				productlist_mall_cell_price_textview.setText("$" + jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("price").getString(0));
	    				productlist_mall_cell_prodcct_name_textview.setText(jObject_blockMallSellers.getJSONObject("k"+i).getJSONArray("pname").getString(0));
	    				productlist_mall_cell_shop_image.setTag(R.id.tag_merchant, jObject_blockMallSellers.getJSONObject("k"+i).getString("merchant"));
	    				
	    				// on failure show the merchant name and a placeholder icon
	    				ImageLoader.getInstance().displayImage(jObject_blockMallSellers.getJSONObject("k"+i).getString("image")+"?t=555", productlist_mall_cell_shop_image, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								
								
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								productlist_mall_cell_shop_image.setBackgroundResource(R.color.ezgray226);
								// The view passed back is the shop ImageView, whose merchant tag
								// was set above, so the fallback text shows that seller's name.
								fail_textview.setText(view.getTag(R.id.tag_merchant).toString());
								fail_imageview.setImageResource(R.drawable.house);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {

								
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								
							}
						});
	    				
	    				// org.json's getString turns a JSON null into the text "null", so this
	    				// test hides the time row when no time is given.
	    				if(!jObject_blockMallSellers.getJSONObject("k"+i).getJSONObject("offer").getJSONObject("data").getString("time").equals("null")) {
	    					View productlist_mall_cell_time = inflater.inflate(R.layout.productlist_mall_cell_time, null);
	    					TextView time_textview=(TextView) productlist_mall_cell_time.findViewById(R.id.productlist_mall_cell_time_textview);
	    					time_textview.setText(jObject_blockMallSellers.getJSONObject("k"+i).getJSONObject("offer").getJSONObject("data").getString("time"));
	    					productlist_mall_cell_other_view.addView(productlist_mall_cell_time);
	    				}
	    				
	    				// The fee row uses the same "null" test as the time row.
	    				if(!jObject_blockMallSellers.getJSONObject("k"+i).getJSONObject("offer").getJSONObject("data").getString("fee").equals("null")) {
	    					View productlist_mall_cell_cost = inflater.inflate(R.layout.productlist_mall_cell_cost, null);
	    					TextView cost_textview=(TextView) productlist_mall_cell_cost.findViewById(R.id.productlist_mall_cell_cost_textview);
	    					cost_textview.setText(jObject_blockMallSellers.getJSONObject("k"+i).getJSONObject("offer").getJSONObject("data").getString("fee"));
	    					productlist_mall_cell_other_view.addView(productlist_mall_cell_cost);
	    				}

	    				// Payment codes "1", "3", "8" and "7" map to the atm, creditcard,
	    				// familymart and icon711 drawables. An ImageView is created for every code
	    				// but is added only for these four, so other codes show nothing.
	    				for(int k = 0; k < jObject_blockMallSellers.getJSONObject("k"+i).getJSONObject("offer").getJSONObject("data").getJSONArray("payment").length(); k++) {
	    					String paymentType = jObject_blockMallSellers.getJSONObject("k"+i).getJSONObject("offer").getJSONObject("data").getJSONArray("payment").getString(k);
	    					ImageView payIconIV = new ImageView(getActivity());
	    					if (paymentType.equals("1")) {
			    				// The first two icons are dp_23 wide and the last two dp_17 wide.
			    				// All are dp_16 high with 5 px side margins.
			    				LayoutParams lp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.dp_23), (int)getResources().getDimension(R.dimen.dp_16));
	    						lp.setMargins(5, 0, 5, 0);
	    						lp.gravity = Gravity.CENTER_VERTICAL;
	    						payIconIV.setImageResource(R.drawable.atm);
	    						payIconIV.setLayoutParams(lp);
		    					productlist_mall_cell_pay_view.addView(payIconIV);
	    					}else if (paymentType.equals("3")) {
			    				LayoutParams lp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.dp_23), (int)getResources().getDimension(R.dimen.dp_16));
			    				lp.setMargins(5, 0, 5, 0);
	    						lp.gravity = Gravity.CENTER_VERTICAL;
	    						payIconIV.setImageResource(R.drawable.creditcard);
	    						payIconIV.setLayoutParams(lp);
		    					productlist_mall_cell_pay_view.addView(payIconIV);
	    					}else if (paymentType.equals("8")) {
			    				LayoutParams lp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.dp_17), (int)getResources().getDimension(R.dimen.dp_16));
			    				lp.setMargins(5, 0, 5, 0);
	    						lp.gravity = Gravity.CENTER_VERTICAL;
	    						payIconIV.setImageResource(R.drawable.familymart);
	    						payIconIV.setLayoutParams(lp);
		    					productlist_mall_cell_pay_view.addView(payIconIV);
	    					}else if (paymentType.equals("7")) {
			    				LayoutParams lp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.dp_17), (int)getResources().getDimension(R.dimen.dp_16));
			    				lp.setMargins(5, 0, 5, 0);
	    						lp.gravity = Gravity.CENTER_VERTICAL;
	    						payIconIV.setImageResource(R.drawable.icon711);
	    						payIconIV.setLayoutParams(lp);
		    					productlist_mall_cell_pay_view.addView(payIconIV);
	    					}
	    				}
	    			} catch (JSONException e) {
	    				// Any JSONException ends the filling of this cell where it occurred. The
	    				// cell is still given its click listener and added, with whatever tags and
	    				// text were already set.
	    				e.printStackTrace();
	    			}
    				// track the link-out and open the seller page
	    			productlist_mall_cell.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The tags are read on the UI thread into finals because the
							// background thread below cannot use v.
							final String mid = "" + v.getTag(R.id.tag_merchant_id);
							final String ezpdid = "" + v.getTag(R.id.tag_pid);
							new Thread(new Runnable() {
								public void run() {
									// Flow tracking runs on its own thread and records the
									// merchant and product ids as sid and pid.
									TrackFlowStack mTrackFlowStack = new TrackFlowStack(getActivity, false);
									JSONObject targetJson = new JSONObject();
									try {
										targetJson.put("sid", mid);
										targetJson.put("pid", ezpdid);
									} catch (JSONException e1) {
									}
									mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_pd_inner.ordinal(), targetJson);
								}		
							}).start();
							// Analytics event under "productdetail" / "linkout", labelled with the
							// merchant id.
							ezFunction.sendPageEvent(getActivity, "productdetail", "linkout", ""+v.getTag(R.id.tag_merchant_id), null);
								JSONObject jObject=new JSONObject();
								try {
									jObject.put("ezpdid", ""+v.getTag(R.id.tag_pid));
									jObject.put("snum", ""+v.getTag(R.id.tag_snum));
									jObject.put("pname", ""+v.getTag(R.id.tag_pname));
									jObject.put("price", ""+v.getTag(R.id.tag_price));
									jObject.put("shopname", ""+v.getTag(R.id.tag_merchant));
									// imageUrl is the host product's image, not the seller's shop
									// image stored in tag_image.
									jObject.put("imageUrl", getActivity.getImage);
									jObject.put("url", v.getTag(R.id.tag_url)+"");
									jObject.put("og_url", v.getTag(R.id.tag_og_url)+"");
									jObject.put("mid", ""+v.getTag(R.id.tag_merchant_id));
									jObject.put("ismylist", "no");
									
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Every value is stringified with "" +, so a missing tag is passed
								// as the text "null" rather than failing the put.
								ezDetectChrome.detectWeb(getActivity(),jObject, EZConfig.LinkoutPageCode);
	    				}
	    			});
	    			// The cell is added even when parsing failed, which keeps cells in the same
	    			// order as the heightData and pricetData indexes.
	    			productlist_mall_content_getchoose.addView(productlist_mall_cell);
	    		}
	    	}
	    }
	    
	    // set scroll listener
	    final CustomScrollView productlist_mall_content_scrollview = (CustomScrollView)
        		rootView.findViewById(R.id.fragment_productlist_mall_content_scroll_view);
        // On the first touch this listener replaces itself with a lighter one. It then registers a
        // second scroll-stopped listener and a second scroll-changed listener, so its setup body
        // runs only once.
        productlist_mall_content_scrollview.setOnTouchListener(new OnTouchListener() {
			@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		
        		CustomScrollView   productlist_mall_content_scrollview=  (CustomScrollView)rootView.findViewById(R.id.fragment_productlist_mall_content_scroll_view);  
        		
        		// After the first touch, every touch sets isTouch, and finger release starts the
        		// scroll view's scroller task.
        		productlist_mall_content_scrollview.setOnTouchListener(new OnTouchListener(){

        			public boolean onTouch(View v, MotionEvent event) {
        				isTouch = true;
        				if(event.getAction() == MotionEvent.ACTION_UP) {
        					productlist_mall_content_scrollview.startScrollerTask();            				
        				}
        				return false;
        			}});
        		
        		// Same fade-out rule as the listener registered after the touch setup, installed
        		// again here on the first touch.
        		productlist_mall_content_scrollview.setOnScrollStoppedListener(new CustomScrollView.OnScrollStoppedListener(){
        			public void onScrollStopped(){
        				int height = productlist_mall_content_scrollview.getChildAt(0).getHeight(); //ScrollView内容的总高度 
        				 //scrollview高度
        				int scrollViewMeasuredHeight=productlist_mall_content_scrollview.getHeight();
        				if((int)flag.getAlpha() == 1 && !pchomePrice.equals("0") && height > scrollViewMeasuredHeight){
        					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        					alphaAnimation.setDuration(200);
        					alphaAnimation.setFillAfter(true);
        					flag.startAnimation(alphaAnimation);	
        				}
        			}});
        		
        		// Same logic as scrollChangedListener below; after the first touch both are
        		// registered and run on each scroll change.
        		productlist_mall_content_scrollview.getViewTreeObserver().addOnScrollChangedListener(touchScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener(){
//                  //监听事件
        			public void onScrollChanged(){
        			
        				float y = productlist_mall_content_scrollview.getScrollY();
        				float x = productlist_mall_content_scrollview.getScrollX();
        		    
        				int height = productlist_mall_content_scrollview.getChildAt(0).getHeight(); //ScrollView内容的总高度 
        				 //scrollview高度
        				int scrollViewMeasuredHeight=productlist_mall_content_scrollview.getHeight();
        				
        				LinearLayout flag =(LinearLayout) rootView.findViewById(R.id.mall_flag);
        				TextView loc = (TextView) rootView.findViewById(R.id.mall_flag_pchome_textview);
        				TextView rank =(TextView) rootView.findViewById(R.id.mall_flag_rank_textview);
        				
        				// Both alpha values being equal gives no visible animation; with fillAfter
        				// the flag is pinned fully opaque (1,1) or fully transparent (0,0).
        				if (!pchomePrice.equals("0") && isTouch && height > scrollViewMeasuredHeight) {
        					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);
        					alphaAnimation.setFillAfter(true);
        					flag.setAnimation(alphaAnimation);
        				} else {
        					AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
        					alphaAnimation.setFillAfter(true);
        					flag.setAnimation(alphaAnimation);
        				}
                   
        				flag.bringToFront();
        				Rect rect = new Rect();
        				productlist_mall_content_scrollview.getHitRect(rect);
//                  // 换算 px = dp * density
                   
        				float scale = getActivity.getResources().getDisplayMetrics().density;
        				// ratio is scroll progress from 0 to 1; a view 1000 px high over content
        				// 2000 px high, scrolled to y = 500, gives 500 / 1000 = 0.5.
        				float ratio = y/(height - scrollViewMeasuredHeight);
        				// Continuing the example at density 2: 1000 * 0.5 - 19 * 2 = 462 px, which
        				// becomes the flag's top margin.
        				float delt = (scrollViewMeasuredHeight * ratio - 19.0f * scale);
        				if(delt < 0) {
        					delt = 0.0f;
        				}
        				// The clamp keeps the top margin between 0 and 38 dp above the bottom of
        				// the view; at density 2 the upper bound is 1000 - 76 = 924.
        				if(delt > scrollViewMeasuredHeight - (38.0f * scale)) {
        					delt =  scrollViewMeasuredHeight - (38.0f * scale);
        				}
        				
        				// Every row whose start ratio j / mallCount is below the scroll ratio
        				// rewrites the label, so the last passing row wins. With 4 sellers and
        				// ratio 0.6, rows 0–2 pass (0, 0.25, 0.5) and row 2 is shown.
        				for(int j = 0; j < heightData.length(); j++) {
        					int indexHeight;
							try {
								indexHeight = heightData.getInt(j);
								float indexRatio = indexHeight / all_sum;
	        					if (ratio > indexRatio) {
	        						String pchomeStr = "比PChome";
	        						SpannableString styledText = new SpannableString(pchomeStr);
	        						// Index 7 is the length of "比PChome", so both spans cover the
	        						// whole text; the true flag makes 11 a dip size.
	        						styledText.setSpan(new AbsoluteSizeSpan((int)(11), true), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        						styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezwhite)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        						loc.setText(styledText);
	        						
	        						// A seller at 900 against a reference of 1000 gives 90 - 100 =
	        						// -10; one at 1200 gives 20. intValue truncates toward zero.
	        						Float percent = ((Float.parseFloat(pricetData.getString(j)) / Float.parseFloat(pchomePrice)) * 100) - 100;
	        						int percent_int = percent.intValue();
	        						rank.setTextSize(14);
	        						rank.setTextColor(getResources().getColor(R.color.ezwhite));
	        				
	        						// Equal prices count as the cheap case, so the label shows "省
	        						// 0%" with the cheap background.
	        						if (Float.parseFloat(pricetData.getString(j)) <= Float.parseFloat(pchomePrice)) {
	        							rank.setText( "省 " + Math.abs(percent_int) +"%" );
	        							flag.setBackgroundResource(R.drawable.cheap);
	        						} else {                       
	        							rank.setText( "貴 " + Math.abs(percent_int)+ "%" );
	        							flag.setBackgroundResource(R.drawable.expensive);
	        						}
	        					}
							} catch (JSONException | NumberFormatException e) {
								e.printStackTrace();
							}
        				}
        				
        				// Before the first touch the label can change but the flag is never moved.
        				if (isTouch) {
        					setMargins(flag, 0, (int)delt, 0, 0);
        				}
        			}});
        		// The first touch also counts as a touch, so it sets isTouch and handles release
        		// like the replacement listener does.
        		isTouch = true;
        		if(event.getAction() == MotionEvent.ACTION_UP) {
        			productlist_mall_content_scrollview.startScrollerTask();            				
        		}
				return false;
        	}     	
        });
        
        // Fade-out is set up before any touch. It runs only when the view's alpha property is 1, a
        // reference price exists and the content is taller than the view.
        productlist_mall_content_scrollview.setOnScrollStoppedListener(new CustomScrollView.OnScrollStoppedListener(){
			public void onScrollStopped(){
				// ScrollView holds a single child, so child 0's height is the full content height.
				int height = productlist_mall_content_scrollview.getChildAt(0).getHeight(); //ScrollView内容的总高度 
				 //scrollview高度
				int scrollViewMeasuredHeight=productlist_mall_content_scrollview.getHeight();
				if((int)flag.getAlpha() == 1 && !pchomePrice.equals("0") && height > scrollViewMeasuredHeight){
					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
					// A 200 ms fade with fillAfter leaves the flag invisible until the next scroll
					// change pins it again.
					alphaAnimation.setDuration(200);
					alphaAnimation.setFillAfter(true);
					flag.startAnimation(alphaAnimation);	
				}
			}});
		
		// Registered at creation so scroll changes are handled before any touch. Because isTouch
		// is still false then, the flag stays pinned transparent and unmoved.
		productlist_mall_content_scrollview.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener(){
//          //监听事件
			public void onScrollChanged(){
			
				float y = productlist_mall_content_scrollview.getScrollY();
				float x = productlist_mall_content_scrollview.getScrollX();
		    
				int height = productlist_mall_content_scrollview.getChildAt(0).getHeight(); //ScrollView内容的总高度 
				 //scrollview高度
				int scrollViewMeasuredHeight=productlist_mall_content_scrollview.getHeight();
				
				// The views are looked up again on each call rather than taken from the flag
				// field; both refer to the same mall_flag view.
				LinearLayout flag =(LinearLayout) rootView.findViewById(R.id.mall_flag);
				TextView loc = (TextView) rootView.findViewById(R.id.mall_flag_pchome_textview);
				TextView rank =(TextView) rootView.findViewById(R.id.mall_flag_rank_textview);
				
				if (!pchomePrice.equals("0") && isTouch && height > scrollViewMeasuredHeight) {
					AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);
					alphaAnimation.setFillAfter(true);
					flag.setAnimation(alphaAnimation);
				} else {
					AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
					alphaAnimation.setFillAfter(true);
					flag.setAnimation(alphaAnimation);
				}
           
				flag.bringToFront();
				Rect rect = new Rect();
				productlist_mall_content_scrollview.getHitRect(rect);
//            // 换算 px = dp * density
           
				float scale = getActivity.getResources().getDisplayMetrics().density;
				// With content no taller than the view the divisor is zero or negative; the
				// visibility test above has already hidden the flag in that case.
				float ratio = y/(height - scrollViewMeasuredHeight);
				float delt = (scrollViewMeasuredHeight * ratio - 19.0f * scale);
				if(delt < 0) {
					delt = 0.0f;
				}
				if(delt > scrollViewMeasuredHeight - (38.0f * scale)) {
					delt =  scrollViewMeasuredHeight - (38.0f * scale);
				}
				
				for(int j = 0; j < heightData.length(); j++) {
					int indexHeight;
					try {
						indexHeight = heightData.getInt(j);
						float indexRatio = indexHeight / all_sum;
						if (ratio > indexRatio) {
							String pchomeStr = "比PChome";
							SpannableString styledText = new SpannableString(pchomeStr);
							styledText.setSpan(new AbsoluteSizeSpan((int)(11), true), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezwhite)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							loc.setText(styledText);
							
							Float percent = ((Float.parseFloat(pricetData.getString(j)) / Float.parseFloat(pchomePrice)) * 100) - 100;
							int percent_int = percent.intValue();
							rank.setTextSize(14);
							rank.setTextColor(getResources().getColor(R.color.ezwhite));
					
							if (Float.parseFloat(pricetData.getString(j)) <= Float.parseFloat(pchomePrice)) {
								rank.setText( "省 " + Math.abs(percent_int) +"%" );
								flag.setBackgroundResource(R.drawable.cheap);
							} else {                       
								rank.setText( "貴 " + Math.abs(percent_int)+ "%" );
								flag.setBackgroundResource(R.drawable.expensive);
							}
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				if (isTouch) {
					setMargins(flag, 0, (int)delt, 0, 0);
				}
			}});
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so onAttach and onCreateView run
		// again on the same object with its fields intact.
		setRetainInstance(true);
	}
	
    /**
     * Margins apply only when the view's layout params support them; otherwise the call does
     * nothing. requestLayout makes the new top margin take effect.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This assignment supplies the host that onCreateView, the click handler and the scroll
        // listeners read through getActivity.
        getActivity = (ProductList) activity;
    }
    
    @Override
    public void onDetach() {
    		super.onDetach();
    		// After detach, listeners that still reference getActivity, such as the tracking
    		// thread, see null.
    		getActivity = null;
    }
    
    @Override
    public void onDestroyView() {
    		// Both listeners capture views from this layout, so they are unregistered before the
    		// view hierarchy is torn down.
    		rootView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
    		rootView.getViewTreeObserver().removeOnScrollChangedListener(touchScrollChangedListener);
    		super.onDestroyView();
	}
    
    @Override
	public void onStop() {
    		super.onStop();
	}
	
}
