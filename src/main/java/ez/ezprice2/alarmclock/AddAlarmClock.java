/*
 * Screen for setting a price-drop alert on one product, and for choosing which collection folder
 * it goes into. Product fields come in through intent extras in onCreate, and getData then
 * requests the folder list. initView expects folderData to be filled, builds one selectable row
 * per folder plus an add-folder row, and wires the buttons. The add button sends the alert with
 * the id of the single selected row. onActivityResult either updates the expected price or
 * rebuilds the folder list, with the last folder preselected.
 */
package ez.ezprice2.alarmclock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.collect.AddCollectGroup;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.gcm.MagicLenGCM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the product extras, the folder rows and the selection state for the whole screen.
 * selectViewObjectArrayList must stay in the same order as the rows added to list, because
 * selectList matches rows by index.
 */
public class AddAlarmClock extends AppCompatActivity {

	/**
	 * Ties one folder row's toggle to that folder's JSON. isCheck is the flag getSelectLid reads;
	 * the toggle only mirrors it on screen.
	 */
	public class CollectFolderSelectViewObject{
		public ToggleButton toggleButton;
		public JSONObject itemData;
		public Boolean isCheck;
		public CollectFolderSelectViewObject(ToggleButton toggleButton,JSONObject itemData,Boolean isCheck)
		{
			this.toggleButton=toggleButton;
			this.itemData=itemData;
			this.isCheck=isCheck;
		}
	}
	private Button addButton;
	private Button editButton;
	private ImageView pdImage;
	private TextView pnameTV;
	private TextView currentPriceTV;
	private TextView expectPriceTV;
	private LinearLayout list;
	private RelativeLayout editView;
	private Button button_back;
	private ScrollView scrollView;
	private TextView storeTV;
	/**
	 * tex is filled from the "twa" extra, can be replaced by an EditAlarmClockPrice result, and is
	 * sent back under "twa".
	 */
	private String tex;
	private String tpr;
	private String tim;
	private String tna;
	private String tty;
	private String tid;
	private String tst;
	/**
	 * Defaults to -1 when the caller passes no "count" extra; it is only forwarded to the add
	 * request.
	 */
	private int nowAddedAlarmClockCount;
	private Boolean isGetAlarmClockList;

	/**
	 * Sent as "ttr" when adding; it starts as "1" and is overwritten by the ttr extra of a
	 * ReloadCode result.
	 */
	private String ttr="1";
	/**
	 * Only read from the intent in edit mode, and only sent in edit mode.
	 */
	private String lid;
    private ActionBar actionBar;
	private Boolean isEdit;
	public JSONObject folderData;
	/**
	 * false preselects the first folder; true preselects the last folder and scrolls to it. It is
	 * set to true only when a ReloadCode result arrives with no data.
	 */
	private Boolean isCheckLastOne=false;
	public List<CollectFolderSelectViewObject> selectViewObjectArrayList=new ArrayList<>();
	private EZFunction ezFunction=new EZFunction();
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ezFunction=new EZFunction();
		ezFunction.changeStatusBarColorWebView(this);
		setContentView(R.layout.activity_add_alarm_clock);
		EZFunction.sendPageView(this, "addalert",null);
		Intent intent=getIntent();
		tid=intent.getStringExtra("tid");
		tpr=intent.getStringExtra("tpr");
		tty=intent.getStringExtra("tty");
		tna=intent.getStringExtra("tna");
		tim=intent.getStringExtra("tim");
		// The "twa" extra is stored in tex, not in a field of the same name.
		tex=intent.getStringExtra("twa");
		tst=intent.getStringExtra("tst");
		nowAddedAlarmClockCount=intent.getIntExtra("count",-1);
		isGetAlarmClockList=intent.getBooleanExtra("isGetAlarmClockList",false);
		isEdit=intent.getBooleanExtra("isEdit",false);
		if(isEdit)
		{
			lid=intent.getStringExtra("lid");
		}
		// The shared loader is initialised here, before getData, so initView can call displayImage
		// on the product and folder thumbnails.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader loader = ImageLoader.getInstance();
		loader.init(configuration);
		restoreActionBar();
		getData();
		try
		{
			// Both token sends happen only for a logged-in user, meaning a userid that parses to a
			// number greater than zero. The GCM registration is started before its id is read.
			if(Integer.parseInt(ezFunction.getUserData(AddAlarmClock.this).getString("userid"))>0) {
				MagicLenGCM magicLenGCM = new MagicLenGCM(AddAlarmClock.this);
				magicLenGCM.startGCM();
				sendTokenData(magicLenGCM.getRegistrationId(), "gcm");
			}
			if(Integer.parseInt(ezFunction.getUserData(AddAlarmClock.this).getString("userid"))>0)
			{
				sendTokenData(FirebaseInstanceId.getInstance().getToken(),"fcm");
			}
		}
		catch(JSONException jsonException)
		{
			ezFunction.getErrorMessage(jsonException,AddAlarmClock.this,"send tokek addalarmclock");
		}
	}
	/**
	 * Posts a push token with a device-type code chosen from the token kind and the isTablet
	 * resource. GCM gives 3 on a tablet and 4 on a phone, FCM gives 5 or 6, and any other kind
	 * gives 4. Example: ty "fcm" on a phone builds {"dto": token, "dty": 6}.
	 */
	public void sendTokenData(String token,String ty)
	{
		int dty;
		Boolean isTable=getResources().getBoolean(R.bool.isTablet);
		if(ty.equals("gcm"))
		{
			if(isTable)
			{
				dty=3;
			}
			else
			{
				dty=4;
			}
		}
		else if(ty.equals("fcm"))
		{
			if(isTable)
			{
				dty=5;//平板
			}
			else
			{
				dty=6;//手機
			}
		}
		else
		{
			dty=4;
		}
		JSONObject jsonObject=new JSONObject();
		try
		{
			jsonObject.put("dto",token);
			jsonObject.put("dty",dty);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// The JSON is built first, but the request is skipped for a null token, an empty token or
		// the literal text "null". The null test comes first so the equals calls cannot throw.
		if(token!=null&&!token.equals("")&&!token.isEmpty()&&!token.equals("null")) {
			EZAlarmClockConnection directSendMessage = new EZAlarmClockConnection(AddAlarmClock.this, jsonObject, EZConfig.EZMainActivity, 1, 5);
			directSendMessage.sendRequest();
		}
	}

	public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_title_cancel_gray_header);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		actionBar.setTitle("");
        // The custom view's parent is the Toolbar. Zeroing its padding and content insets lets the
        // gray header span the full width.
        Toolbar toolbar=(Toolbar)actionBar.getCustomView().getParent();
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0,0);
		TextView textView_title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_cancel_gray_header_title);
		textView_title.setText("設定降價鬧鐘");
		button_back = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_title_cancel_gray_header_cancel);
		// Cancel logs the page event and then closes the screen without sending anything.
		button_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ezFunction.sendPageEvent(AddAlarmClock.this, "addalert1","cancel", "",null);
				finish();
			}
		});
    }

	/**
	 * The prefix "在價格低於" is 5 characters long, so the price occupies indexes 5 to tex.length()+5.
	 * Example: a 4-character formatted price gets the 18sp bold span over 5 to 9, while the whole
	 * sentence gets 15sp gray.
	 */
	private void setExpectPriceTextView(String tex)
	{
		SpannableString text=new SpannableString("在價格低於"+tex+"時通知我");
		text.setSpan(new AbsoluteSizeSpan(15, true), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezgray74)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(18, true), 5, tex.length()+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezgray74)), 5, tex.length()+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new StyleSpan(Typeface.BOLD), 5, tex.length()+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		expectPriceTV.setText(text);
	}
	/**
	 * Without a network connection no request is made, and the folder list stays empty.
	 */
	public void getData()
	{
		if(ezFunction.isNetworkAvailable(this)) {
			EZCollectConnection ezCollectConnection = new EZCollectConnection(this, null, EZConfig.AddAlarmClock, 1, 4,1);
			ezCollectConnection.sendRequest();
		}
	}
    /**
     * Returns true if any exception is thrown while building the screen, and false otherwise. This
     * includes a null folderData, since the loop reads its length.
     */
    public Boolean initView() {
		Boolean error = false;
		try {
			pdImage = (ImageView) this.findViewById(R.id.add_alarm_clock_pdimage);
			pnameTV = (TextView) this.findViewById(R.id.add_alarm_clock_pname);
			currentPriceTV = (TextView) this.findViewById(R.id.add_alarm_clock_current_price);
			expectPriceTV = (TextView) this.findViewById(R.id.add_alarm_clock_expect_price);
			editButton = (Button) this.findViewById(R.id.add_alarm_clock_expect_edit_button);
			addButton = (Button) this.findViewById(R.id.add_alarm_clock_add_button);
			list = (LinearLayout) this.findViewById(R.id.add_alarm_clock_collect_list);
			storeTV = (TextView) findViewById(R.id.add_alarm_clock_store);
			editView = (RelativeLayout) findViewById(R.id.add_alarm_clock_set_alarm_clock_view);

			scrollView = (ScrollView) findViewById(R.id.add_alarm_clock_collect_scroll_view);
			final LayoutInflater inflater = LayoutInflater.from(this);
			// Folders are read from folderData under keys "k0", "k1" and so on, up to its length.
			for (int i = 0; i < folderData.length(); i++) {
				final View cell = inflater.inflate(R.layout.cell_selectcollectgroup, null);
				TextView textView = (TextView) cell.findViewById(R.id.cell_selectcollectgroup_listname_textview);
				final ImageView imageView1 = (ImageView) cell.findViewById(R.id.cell_selectcollectgroup_listname_pdimage1);
				final ImageView imageView2 = (ImageView) cell.findViewById(R.id.cell_selectcollectgroup_listname_pdimage2);
				final ImageView imageView3 = (ImageView) cell.findViewById(R.id.cell_selectcollectgroup_listname_pdimage3);

				ToggleButton toggleButton=(ToggleButton)cell.findViewById(R.id.cell_selectcollectgroup_toggleButton);
				toggleButton.setVisibility(View.VISIBLE);
				TextView countTV=(TextView)cell.findViewById(R.id.cell_selectcollectgroup_count);
				// Each row shows the folder's "count" value as its item count.
				countTV.setText(ezFunction.isNullJsonStringForNumber(folderData.getJSONObject("k" + i),"count"));
				// Exactly one row starts checked. Example with three folders k0 to k2: on the
				// first load k0 is checked; after a reload with isCheckLastOne set, k2 is checked.
				if(!isCheckLastOne&&i==0)
				{
					toggleButton.setChecked(true);
					selectViewObjectArrayList.add(new CollectFolderSelectViewObject(toggleButton,folderData.getJSONObject("k" + i),true));
				}
				else if(!isCheckLastOne)
				{
					toggleButton.setChecked(false);
					selectViewObjectArrayList.add(new CollectFolderSelectViewObject(toggleButton,folderData.getJSONObject("k" + i),false));
				}
				else if(i==(folderData.length()-1))
				{
					toggleButton.setChecked(true);
					selectViewObjectArrayList.add(new CollectFolderSelectViewObject(toggleButton,folderData.getJSONObject("k" + i),true));
				}
				else
				{
					toggleButton.setChecked(false);
					selectViewObjectArrayList.add(new CollectFolderSelectViewObject(toggleButton,folderData.getJSONObject("k" + i),false));
				}
				// A final copy of i is needed so the click listeners can pass this row's index to
				// selectList.
				final int finalI = i;
				toggleButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectList(finalI);
					}
				});
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectList(finalI);
					}
				});

				// "list" holds a JSON string of images keyed "k0", "k1" and so on. If it fails to
				// parse, imageData stays empty and no thumbnails load for this row.
				JSONObject imageData = new JSONObject();
				try {
					String image = ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + i), "list");
					imageData = new JSONObject(image);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for (int j = 0; j < imageData.length(); j++) {
					try {
						String response = ezFunction.isNullJsonStringForString(imageData.getJSONObject("k" + j), "image");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ImageView imageView;
					// Only the first three images fill the row's three thumbnail slots. Index 3
					// and up load into a new ImageView that is never added to the layout.
					switch (j) {
						case 0:
							imageView = imageView1;
							break;
						case 1:
							imageView = imageView2;
							break;
						case 2:
							imageView = imageView3;
							break;
						default:
							imageView = new ImageView(this);
							break;
					}
					try {
						ImageLoader imageLoader = ImageLoader.getInstance();
						// The listener sets a gray background while loading, the nopic drawable on
						// failure, and a transparent background when loading completes or is
						// cancelled.
						imageLoader.displayImage(ezFunction.isNullJsonStringForString(imageData.getJSONObject("k" + j), "image"), imageView, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								view.setBackgroundResource(R.color.ezgray216);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								view.setBackgroundResource(R.drawable.nopic);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								view.setBackgroundResource(R.color.eztransparent);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								view.setBackgroundResource(R.color.eztransparent);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					textView.setText(ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + i), "name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Rows are added in the same order as selectViewObjectArrayList, so a row's index
				// matches its list position.
				list.addView(cell);
				// The add-folder row is appended once, after the last folder. With zero folders,
				// no rows and no add-folder row appear.
				if (i == folderData.length() - 1) {
					final View add_cell = inflater.inflate(R.layout.cell_selectcollectgroup_new_group, null);
					add_cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							ezFunction.sendPageEvent(AddAlarmClock.this, "addalert1","newlist", "",null);
							Intent intent = new Intent(AddAlarmClock.this, AddCollectGroup.class);
							intent.putExtra("from", "4");
							startActivityForResult(intent, EZConfig.AddCollectGroupCode);
						}
					});
					list.addView(add_cell);

					// posts the scroll so it runs after the rows just added are laid out, bringing
					// the preselected last folder and the add row into view.
					if(isCheckLastOne)
					{
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.fullScroll(View.FOCUS_DOWN);
							}
						});
					}
				}
			}
			// The edit button and the whole price area share one listener. It opens
			// EditAlarmClockPrice with the current values; its ReloadCode result returns the new
			// twa and ttr.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					ezFunction.sendPageEvent(AddAlarmClock.this, "addalert1","priceset", "",null);
					Intent intent = new Intent(AddAlarmClock.this, EditAlarmClockPrice.class);
					intent.putExtra("from", EZConfig.AddAlarmClock);
					intent.putExtra("tpr", tpr);
					intent.putExtra("twa", tex);
					intent.putExtra("tty", tty);
					intent.putExtra("tid", tid);
					startActivityForResult(intent, EZConfig.EditAlarmClockPriceCode);
				}
			};
			editButton.setOnClickListener(onClickListener);
			editView.setOnClickListener(onClickListener);

			float scale = getResources().getDisplayMetrics().density;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int height = displayMetrics.heightPixels;
			int width = displayMetrics.widthPixels;
			// Edit mode resends the stored lid with no ttr or tio. Add mode logs the flow on a
			// background thread, then sends the folder chosen in the list along with ttr, tio "1",
			// the count and the list flag.
			addButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isEdit) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("tid", tid);
							jsonObject.put("tim", tim);
							jsonObject.put("tna", tna);
							jsonObject.put("tpr", tpr);
							jsonObject.put("tty", tty);
							jsonObject.put("twa", tex);
							jsonObject.put("lid", lid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						EZAlarmClockConnection ezAlarmClockConnection = new EZAlarmClockConnection(AddAlarmClock.this, jsonObject, EZConfig.AddAlarmClock, 3, 3);
						ezAlarmClockConnection.sendRequest();
					} else {
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								TrackFlowStack trackFlowStack = new TrackFlowStack(AddAlarmClock.this, false);
								JSONObject jsonObject = new JSONObject();
								trackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_complete.ordinal(), jsonObject);
							}
						});
						thread.start();
						JSONObject jsonObject = new JSONObject();
						try {
							ezFunction.sendPageEvent(AddAlarmClock.this, "addalert1", "addalert2", " id=" + tid + "&addedprice=" + tpr + "&expectprice=" + tex,null);
							jsonObject.put("tid", tid);
							jsonObject.put("tim", tim);
							jsonObject.put("tna", tna);
							jsonObject.put("tpr", tpr);
							jsonObject.put("tty", tty);
							jsonObject.put("twa", tex);
							jsonObject.put("ttr", ttr);
							jsonObject.put("tio", "1");
							// The id of the checked folder row, or "" if no row is checked.
							jsonObject.put("lid", getSelectLid());
							EZAlarmClockConnection ezAlarmClockConnection = new EZAlarmClockConnection(AddAlarmClock.this, jsonObject, EZConfig.AddAlarmClock, 2, 1, nowAddedAlarmClockCount, isGetAlarmClockList);
							ezAlarmClockConnection.sendRequest();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Fills the product header from the extras. Both prices go through toEZPrice before
			// display.
			storeTV.setText(tst);
			pnameTV.setText(tna);
			currentPriceTV.setText(ezFunction.toEZPrice(tpr));
			setExpectPriceTextView(ezFunction.toEZPrice(tex));
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The product image uses the same placeholder backgrounds as the folder thumbnails.
			imageLoader.displayImage(tim, pdImage, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					pdImage.setBackgroundResource(R.color.ezgray216);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					pdImage.setBackgroundResource(R.drawable.nopic);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					pdImage.setBackgroundResource(R.color.eztransparent);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					pdImage.setBackgroundResource(R.color.eztransparent);
				}
			});
		} catch (Exception e) {
			// Any failure while building the screen is reported only through this return value.
			return true;
		}
		return error;
	}
	/**
	 * onCreate recolours the status bar with changeStatusBarColorWebView; changeStatusBarColor is
	 * called here when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ezFunction.changeStatusBarColor(this);
	}
	@Override
	protected void onPause(){
		super.onPause();
    }
	/**
	 * ezFunction is replaced with a new instance on every resume, so any state held inside it does
	 * not carry over.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		ezFunction=new EZFunction();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	/**
	 * Only resultCode is checked, not requestCode, so either child screen can trigger each branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		if(resultCode==EZConfig.DataErrorCode)
		{
			Toast.makeText(this,"資料錯誤",Toast.LENGTH_SHORT).show();
		}
		else if(resultCode==EZConfig.ReloadCode)
		{
			// A result with data carries a new expected price and ttr. Only the price sentence is
			// redrawn; the folder rows are left alone.
			if(data!=null)
			{
				tex=data.getStringExtra("twa");
				ttr=data.getStringExtra("ttr");
				setExpectPriceTextView(ezFunction.toEZPrice(tex));
			}
			else
			{
				// A result without data rebuilds the folder list. The rows and their selection
				// objects are cleared first so the next initView does not append duplicates, and
				// the last folder will be preselected.
				isCheckLastOne=true;
				selectViewObjectArrayList=new ArrayList<>();
				list.removeAllViews();
				getData();
			}
		}
	}
	/**
	 * Scans every row and returns the "id" of the last one whose isCheck is true. selectList keeps
	 * at most one row checked. If no row is checked, or reading the id fails, the result is "".
	 */
	public String getSelectLid()
	{
		String lid="";
		for(int i=0;i<selectViewObjectArrayList.size();i++)
		{
			if(selectViewObjectArrayList.get(i).isCheck)
			{
				try {
					lid=selectViewObjectArrayList.get(i).itemData.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return lid;
	}
	/**
	 * Single selection: the clicked row is checked and every other row is cleared, in both the
	 * toggle and isCheck. Tapping a row that is already checked toggles it off briefly and back
	 * on, so it stays selected.
	 */
	public void selectList(int position)
	{
		ezFunction.sendPageEvent(this, "addalert1","selectlist", "",null);
		// Position is an index into selectViewObjectArrayList, which matches the order the rows
		// were built in.
		for(int i=0;i<selectViewObjectArrayList.size();i++)
		{
			if(i==position)
			{
				selectViewObjectArrayList.get(i).toggleButton.setChecked(true);
				selectViewObjectArrayList.get(i).isCheck=true;
			}
			else
			{
				selectViewObjectArrayList.get(i).toggleButton.setChecked(false);
				selectViewObjectArrayList.get(i).isCheck=false;
			}
		}
	}
}
