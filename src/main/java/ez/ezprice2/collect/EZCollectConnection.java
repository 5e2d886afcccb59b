/*
 * Runs the collect requests of many screens against one HTTP GET API. A screen builds an instance
 * with itself, a JSON payload and the activityID, typeID and actID codes (sometimes also modID),
 * then calls sendRequest. sendRequest shows a progress dialog, except for the background refresh
 * codes, and starts one AsyncTask inner class chosen by matching those codes. Each task builds its
 * query URL from getEZUID and the payload in doInBackground and reads response.status from the
 * JSON reply. In onPostExecute it dismisses the shared progressDialog, writes data to or calls
 * methods on the calling screen, and shows a toast. The tasks read the instance's fields, so each
 * task works only with the screen field its constructor filled.
 */
package ez.ezprice2.collect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import ez.ezprice2.alarmclock.AddAlarmClock;
import ez.ezprice2.ezbottomview.EZModifyBottomView;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.newmain.AlarmClockFragment;
import ez.ezprice2.newmain.CollectFragment;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.newmain.SearchFragment;
import ez.ezprice2.newmain.collect.CollectListFragment;
import ez.ezprice2.other.DataBaseHelper;
import ez.ezprice2.productpage.ProductPage;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the screen field set by the chosen constructor is non-null. activity holds that screen, or
 * the fragment's host activity, and every toast, progress dialog and ezFunction call goes through
 * it.
 */
public class EZCollectConnection {
	private EZFunction ezFunction = new EZFunction();
	private EZMainActivity ezMainActivity;
	private LinkoutPage linkoutPage;
	private ProductPage productPage;
	private AddAlarmClock addAlarmClock;
	private MoveCollect moveCollect;
	private SelectCollectGroup selectCollectGroup;
	private AddCollectGroup addCollectGroup;
	private EditCollectGroup editCollectGroup;
	private CollectListFragment collectListFragment;
	private CollectFragment collectFragment;
	private AlarmClockFragment alarmClockFragment;
	private SearchFragment searchFragment;
	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * These codes select the task in sendRequest and go into the request URL as typ and act, and
	 * as mod in some tasks. collectCount is the caller's current number of collected items,
	 * compared with EZConfig.CollectLimit before an add.
	 */
	private int actID, modID, typeID, activityID, collectCount;
	/**
	 * Whether the caller had finished loading its collected list. Only the add paths of
	 * sendRequest read it, and constructors without this parameter leave it null.
	 */
	private Boolean isGetCollectList;
	private JSONObject getData;
	/**
	 * Static, so the helper and the raw user record read by getEZUID are shared by every instance.
	 */
	public static DataBaseHelper dataBaseHelper;
	private static String userback;
	/**
	 * Last user id parsed by getEZUID. It keeps its previous value when a later parse fails.
	 */
	private String getUserId = "";
	private String TAG = "EZCollectConnection";

	/**
	 * Each constructor copies the payload and codes and points activity at the calling screen. The
	 * activityID passed must name that same screen, because the tasks dereference the screen field
	 * selected by activityID, and every other screen field is null.
	 */
	public EZCollectConnection(LinkoutPage linkoutPage, JSONObject getData,
			int activityID, int typeID, int actID, int collectCount,
			Boolean isGetCollectList) {
		this.getData = getData;
		this.activityID = activityID;
		this.linkoutPage = linkoutPage;
		this.actID = actID;
		this.typeID = typeID;
		this.collectCount = collectCount;
		activity = this.linkoutPage;
		this.isGetCollectList = isGetCollectList;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(ProductPage productPage, JSONObject getData,
			int activityID, int typeID, int actID, int collectCount,
			Boolean isGetCollectList) {
		this.getData = getData;
		this.activityID = activityID;
		this.productPage = productPage;
		this.actID = actID;
		this.typeID = typeID;
		this.collectCount = collectCount;
		activity = this.productPage;
		this.isGetCollectList = isGetCollectList;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(SelectCollectGroup selectCollectGroup,
			JSONObject getData, int activityID, int typeID, int actID,
			int modID, int collectCount, Boolean isGetCollectList) {
		this.getData = getData;
		this.activityID = activityID;
		this.selectCollectGroup = selectCollectGroup;
		this.actID = actID;
		this.typeID = typeID;
		this.modID = modID;
		this.collectCount = collectCount;
		activity = this.selectCollectGroup;
		this.isGetCollectList = isGetCollectList;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(AddCollectGroup addCollectGroup,
			JSONObject getData, int activityID, int typeID, int actID, int modID) {
		this.getData = getData;
		this.activityID = activityID;
		this.addCollectGroup = addCollectGroup;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.addCollectGroup;
		this.modID = modID;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(SelectCollectGroup selectCollectGroup,
			JSONObject getData, int activityID, int typeID, int actID, int modID) {
		this.getData = getData;
		this.activityID = activityID;
		this.selectCollectGroup = selectCollectGroup;
		this.actID = actID;
		this.typeID = typeID;
		this.modID = modID;
		activity = this.selectCollectGroup;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(MoveCollect moveCollect, JSONObject getData,
			int activityID, int typeID, int actID, int modID) {
		this.getData = getData;
		this.activityID = activityID;
		this.moveCollect = moveCollect;
		this.actID = actID;
		this.typeID = typeID;
		this.modID = modID;
		activity = this.moveCollect;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(EditCollectGroup editCollectGroup,
			JSONObject getData, int activityID, int typeID, int actID) {
		this.getData = getData;
		this.activityID = activityID;
		this.editCollectGroup = editCollectGroup;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.editCollectGroup;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(AddCollectGroup addCollectGroup,
			JSONObject getData, int activityID, int typeID, int actID) {
		this.getData = getData;
		this.activityID = activityID;
		this.addCollectGroup = addCollectGroup;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.addCollectGroup;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(AddAlarmClock addAlarmClock,
			JSONObject getData, int activityID, int typeID, int actID, int modID) {
		this.getData = getData;
		this.activityID = activityID;
		this.addAlarmClock = addAlarmClock;
		this.actID = actID;
		this.typeID = typeID;
		this.modID = modID;
		activity = this.addAlarmClock;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(ProductPage productPage, JSONObject getData,
			int activityID, int typeID, int actID) {
		this.getData = getData;
		this.activityID = activityID;
		this.productPage = productPage;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.productPage;

		ezFunction = new EZFunction();
	}

	public EZCollectConnection(LinkoutPage linkoutPage, JSONObject getData,
			int activityID, int typeID, int actID) {
		this.getData = getData;
		this.activityID = activityID;
		this.linkoutPage = linkoutPage;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.linkoutPage;
		ezFunction = new EZFunction();
	}

	public EZCollectConnection(CollectListFragment collectListFragment,
			JSONObject getData, int activityID, int typeID, int actID, int modID) {
		this.getData = getData;
		this.activityID = activityID;
		this.collectListFragment = collectListFragment;
		this.actID = actID;
		this.typeID = typeID;
		this.modID = modID;
		// getActivity is read once, here, so the fragment must be attached when the connection is
		// built; otherwise activity stays null for the whole request.
		activity = this.collectListFragment.getActivity();
		ezFunction = new EZFunction();
	}

	public EZCollectConnection(EZMainActivity ezMainActivity,
			JSONObject getData, int activityID, int typeID, int actID, int modID) {
		this.getData = getData;
		this.activityID = activityID;
		this.ezMainActivity = ezMainActivity;
		this.actID = actID;
		this.typeID = typeID;
		this.modID = modID;
		activity = this.ezMainActivity;
		ezFunction = new EZFunction();
	}

	public EZCollectConnection(CollectFragment collectFragment,
			JSONObject getData, int activityID, int typeID, int actID) {
		this.getData = getData;
		this.activityID = activityID;
		this.collectFragment = collectFragment;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.collectFragment.getActivity();
		ezFunction = new EZFunction();
	}

	public EZCollectConnection(AlarmClockFragment alarmClockFragment,
			JSONObject getData, int activityID, int typeID, int actID, int modID) {
		this.getData = getData;
		this.activityID = activityID;
		this.alarmClockFragment = alarmClockFragment;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.alarmClockFragment.getActivity();
		this.modID = modID;
		ezFunction = new EZFunction();
	}

	public EZCollectConnection(SearchFragment searchFragment,
			JSONObject getData, int activityID, int typeID, int actID) {
		this.getData = getData;
		this.activityID = activityID;
		this.searchFragment = searchFragment;
		this.actID = actID;
		this.typeID = typeID;
		activity = this.searchFragment.getActivity();
		ezFunction = new EZFunction();
	}

	public EZCollectConnection(SearchFragment searchFragment,
			JSONObject getData, int activityID, int typeID, int actID,
			int collectCount, Boolean isGetCollectList) {
		this.getData = getData;
		this.activityID = activityID;
		this.searchFragment = searchFragment;
		this.actID = actID;
		this.typeID = typeID;
		this.collectCount = collectCount;
		activity = this.searchFragment.getActivity();
		this.isGetCollectList = isGetCollectList;
		ezFunction = new EZFunction();
	}

	// Picks the request task from the calling screen (activityID), type and action.
	public void sendRequest() {
		// Example: LinkoutPage with typeID 2 and actID 5 skips the dialog and then reaches
		// GetCollectListForCompare, which never touches progressDialog. The same holds for
		// ProductPage and SearchFragment with these codes.
		if ((activityID == EZConfig.LinkoutPage && typeID == 2 && actID == 5)
				|| (activityID == EZConfig.ProductPage && typeID == 2 && actID == 5)
				|| (activityID == EZConfig.SearchFragment && typeID == 2 && actID == 5)) {
			// background refresh of the collected list, no progress dialog
		} else {
			// Every other code path shows the dialog here and relies on a later dismiss, made
			// either by a refusing branch below or by the chosen task's onPostExecute.
			progressDialog = ezFunction.showProgressDialog(activity);
		}
		// Any exception thrown while choosing or starting a task is caught below and not reported.
		try {
			// Branches are tested in order and the first match wins. A set of codes matching none
			// of them falls to the final else, which toasts and dismisses the dialog.
			if ((activityID == EZConfig.SelectCollectGroup && typeID == 1 && actID == 4 && modID == 1)
					|| (activityID == EZConfig.MoveCollect && typeID == 1 && actID == 4 && modID == 1)
					|| (activityID == EZConfig.AddAlarmClock && typeID == 1 && actID == 4 && modID == 1)) {
				new GetCollectList().execute("");
			} else if (activityID == EZConfig.AddCollectGroup && typeID == 2 && actID == 1
					&& modID == 1) {
				new SendCollectWithAddGroup().execute("");
			} else if ((activityID == EZConfig.SelectCollectGroup && typeID == 2 && actID == 1)
					|| (activityID == EZConfig.ProductPage && typeID == 2 && actID == 1)
					|| (activityID == EZConfig.LinkoutPage && typeID == 2 && actID == 1)) {
				// Adds are refused on the client when the caller's count has reached
				// EZConfig.CollectLimit, so a count equal to the limit is already refused. They
				// are also refused while the caller's list is still loading. Both cases dismiss
				// the dialog here because no task will run to do it.
				if (collectCount >= EZConfig.CollectLimit) {
					showToast("收藏已達上限180筆");
					progressDialog.dismiss();
				} else if (isGetCollectList == false) {
					showToast("資料載入中...請稍候再試");
					progressDialog.dismiss();
				} else {
					new SendCollect().execute("");
				}
			} else if ((activityID == EZConfig.SelectCollectGroup && typeID == 2 && actID == 3)
					|| (activityID == EZConfig.EZMainActivity && typeID == 2 && actID == 3)) {
				// SelectCollectGroup and EZMainActivity both use this task, which branches on
				// activityID when the reply arrives.
				new MoveCollectMethod().execute("");
			} else if (activityID == EZConfig.AddCollectGroup && typeID == 2 && actID == 3
					&& modID == 1) {
				new MoveCollectWithAddGroup().execute("");
			} else if (activityID == EZConfig.AddCollectGroup && typeID == 1 && actID == 1) {
				new SendAddCollectGroup().execute("");
			} else if (activityID == EZConfig.EditCollectGroup && typeID == 1 && actID == 3) {
				new SendEditCollectGroup().execute("");
			} else if ((activityID == EZConfig.LinkoutPage && typeID == 2 && actID == 5)
					|| (activityID == EZConfig.ProductPage && typeID == 2 && actID == 5)) {
				// These codes never show a dialog, because the opening check skipped it for them.
				new GetCollectListForCompare().execute("");
			} else if ((activityID == EZConfig.LinkoutPage && typeID == 2 && actID == 2)
					|| (activityID == EZConfig.ProductPage && typeID == 2 && actID == 2)) {
				new DeleteCollectItem().execute("");
			} else if ((activityID == EZConfig.CollectFragment && typeID == 1 && actID == 4)
					|| (activityID == EZConfig.AlarmClockFragment && typeID == 1 && actID == 4 && modID == 0)) {
				// AlarmClockFragment reaches this fetch only with modID 0. Any other modID for it
				// matches no branch and ends in the error toast.
				new GetCollectListForCollect().execute("");
			} else if (activityID == EZConfig.CollectFragment && typeID == 1 && actID == 2) {
				new DeleteCollectList().execute("");
			} else if (activityID == EZConfig.CollectListFragment && typeID == 2 && actID == 4) {
				new GetCollectFolderList().execute("");
			} else if (activityID == EZConfig.CollectListFragment && typeID == 2 && actID == 5) {
				new GetCollectFolderListForAll().execute("");
			} else if (activityID == EZConfig.EZMainActivity && typeID == 2 && actID == 2
					&& modID == 1) {
				// EZMainActivity with typeID 2 and actID 2 splits on modID: 1 deletes through
				// DeleteAllItemCollectList, and 0 through DeleteCollectItem.
				new DeleteAllItemCollectList().execute("");
			} else if (activityID == EZConfig.EZMainActivity && typeID == 2 && actID == 2
					&& modID == 0) {
				new DeleteCollectItem().execute("");
			} else if (activityID == EZConfig.SearchFragment && typeID == 2 && actID == 5) {
				new GetCollectListForCompare().execute("");
			} else if (activityID == EZConfig.SearchFragment && typeID == 2 && actID == 2) {
				new DeleteCollectItem().execute("");
			} else if (activityID == EZConfig.SearchFragment && typeID == 2 && actID == 1) {
				if (collectCount >= EZConfig.CollectLimit) {
					showToast("收藏已達上限180筆");
					progressDialog.dismiss();
				} else if (isGetCollectList == false) {
					showToast("資料載入中...請稍候再試");
					progressDialog.dismiss();
				} else {
					new SendCollect().execute("");
				}
			} else {
				showToast("發生錯誤");
				progressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Short toast on the stored activity. For a fragment-based connection this is the host
	 * captured at construction.
	 */
	void showToast(String sendString) {
		Toast.makeText(activity, sendString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the payload's tid, tpr, tty, tna and tim with the target lid and lin. sendRequest
	 * starts it only after its limit and loading checks pass.
	 */
	class SendCollect extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					// Only tna and lin are URL-encoded as UTF-8. tid, tpr, tty, tim and lid are
					// appended as they stand, so they must already be valid in a query string. A
					// missing payload key throws JSONException here, before any request is sent.
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&tid=" + getData.getString("tid") + "&tpr="
							+ getData.getString("tpr") + "&tty="
							+ getData.getString("tty") + "&tna="
							+ URLEncoder.encode(getData.getString("tna"),
									"utf-8") + "&tim="
							+ getData.getString("tim") + "&lin="
							+ URLEncoder.encode(getData.getString("lin"),
									"utf-8") + "&lid="
							+ getData.getString("lid"));

					// Any HTTP status code is accepted at this point; only the JSON
					// response.status below decides success.
					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			// A failed request leaves getResult at its initial value, which does not parse, so the
			// task returns an empty status. A reply whose response.status is anything but 200 also
			// returns an empty status.
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first on every outcome; sendRequest showed it for every code that reaches
			// this task.
			progressDialog.dismiss();
			if (result.equals("200")) {
				// Called for every 200 reply before the activityID branch, so it still runs when
				// that branch ends in the error toast.
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.SelectCollectGroup) {
					showToast("新增成功");
					Intent intent = new Intent();
					try {
						intent.putExtra("tid", getData.getString("tid"));
						intent.putExtra("tpr", getData.getString("tpr"));
						intent.putExtra("tty", getData.getString("tty"));
						intent.putExtra("tna", getData.getString("tna"));
						intent.putExtra("tim", getData.getString("tim"));
						intent.putExtra("tst", getData.getString("tst"));
						intent.putExtra("lin", getData.getString("lin"));
						intent.putExtra("lid", getData.getString("lid"));
						intent.putExtra("tst", getData.getString("tst"));
						// Stores the current time in milliseconds with the lid and lin through
						// ezFunction. The failure branches below call resetLastCollectedData
						// instead.
						ezFunction.putLastCollectedData(selectCollectGroup,
								Calendar.getInstance().getTimeInMillis(),
								getData.getString("lid"),
								getData.getString("lin"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The caller receives the payload fields under EZConfig.CollectedReloadCode,
					// and then this screen closes.
					selectCollectGroup.setResult(EZConfig.CollectedReloadCode, intent);
					selectCollectGroup.finish();
				} else if (activityID == EZConfig.LinkoutPage) {
					Intent intent = new Intent();
					try {
						intent.putExtra("tid", getData.getString("tid"));
						intent.putExtra("tpr", getData.getString("tpr"));
						intent.putExtra("tty", getData.getString("tty"));
						intent.putExtra("tna", getData.getString("tna"));
						intent.putExtra("tim", getData.getString("tim"));
						intent.putExtra("lin", getData.getString("lin"));
						intent.putExtra("lid", getData.getString("lid"));
						intent.putExtra("tst", getData.getString("tst"));
						ezFunction.putLastCollectedData(linkoutPage,
								Calendar.getInstance().getTimeInMillis(),
								getData.getString("lid"),
								getData.getString("lin"));
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("tid", getData.getString("tid"));
							jsonObject.put("tpr", getData.getString("tpr"));
							jsonObject.put("tty", getData.getString("tty"));
							jsonObject.put("tna", getData.getString("tna"));
							jsonObject.put("tim", getData.getString("tim"));
							jsonObject.put("lin", getData.getString("lin"));
							jsonObject.put("lid", getData.getString("lid"));
							jsonObject.put("tst", getData.getString("tst"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Shows a bottom view on linkoutPage.mainView, built from a fresh copy of
						// the payload, with the folder name lin quoted in its message.
						new EZModifyBottomView(linkoutPage, jsonObject,
								linkoutPage.mainView, "商品已經加入\""
										+ jsonObject.getString("lin") + "\"清單",
								"更改", 0, 2).addToMainView();
						linkoutPage.getCollectListNew();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (activityID == EZConfig.ProductPage) {
					Intent intent = new Intent();
					try {
						intent.putExtra("tid", getData.getString("tid"));
						intent.putExtra("tpr", getData.getString("tpr"));
						intent.putExtra("tty", getData.getString("tty"));
						intent.putExtra("tna", getData.getString("tna"));
						intent.putExtra("tim", getData.getString("tim"));
						intent.putExtra("lin", getData.getString("lin"));
						intent.putExtra("lid", getData.getString("lid"));
						intent.putExtra("tst", getData.getString("tst"));
						ezFunction.putLastCollectedData(productPage,
								Calendar.getInstance().getTimeInMillis(),
								getData.getString("lid"),
								getData.getString("lin"));
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("tid", getData.getString("tid"));
							jsonObject.put("tpr", getData.getString("tpr"));
							jsonObject.put("tty", getData.getString("tty"));
							jsonObject.put("tna", getData.getString("tna"));
							jsonObject.put("tim", getData.getString("tim"));
							jsonObject.put("lin", getData.getString("lin"));
							jsonObject.put("lid", getData.getString("lid"));
							jsonObject.put("tst", getData.getString("tst"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						new EZModifyBottomView(productPage, jsonObject,
								productPage.mainView, "商品已經加入\""
										+ jsonObject.getString("lin") + "\"清單",
								"更改", 0, 1).addToMainView();
						productPage.getCollectListNew();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (activityID == EZConfig.SearchFragment) {
					Intent intent = new Intent();
					try {
						intent.putExtra("tid", getData.getString("tid"));
						intent.putExtra("tpr", getData.getString("tpr"));
						intent.putExtra("tty", getData.getString("tty"));
						intent.putExtra("tna", getData.getString("tna"));
						intent.putExtra("tim", getData.getString("tim"));
						intent.putExtra("lin", getData.getString("lin"));
						intent.putExtra("lid", getData.getString("lid"));
						intent.putExtra("tst", getData.getString("tst"));
						ezFunction.putLastCollectedData(
								searchFragment.getActivity(),
								Calendar.getInstance().getTimeInMillis(),
								getData.getString("lid"),
								getData.getString("lin"));
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("tid", getData.getString("tid"));
							jsonObject.put("tpr", getData.getString("tpr"));
							jsonObject.put("tty", getData.getString("tty"));
							jsonObject.put("tna", getData.getString("tna"));
							jsonObject.put("tim", getData.getString("tim"));
							jsonObject.put("lin", getData.getString("lin"));
							jsonObject.put("lid", getData.getString("lid"));
							jsonObject.put("tst", getData.getString("tst"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						new EZModifyBottomView(searchFragment.getActivity(),
								jsonObject,
								searchFragment.mfragment_search,
								"商品已經加入\""
										+ jsonObject.getString("lin") + "\"清單",
								"更改", 0, 0).addToMainView();
						// SearchFragment refetches both its collected list and its alarm-clock
						// list. The two page screens above refetch only the collected list.
						searchFragment.getCollectListNew();
						searchFragment.getAlarmClockListNew();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A 200 reply for a screen with no branch here is treated as a failure and
					// clears the stored last-collected data.
					ezFunction.resetLastCollectedData(activity);
					showToast("新增出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				// A 100 reply only toasts, so the last-collected data survives it. Every other
				// failure clears that data.
				ezFunction.resetLastCollectedData(activity);
				showToast("新增出現錯誤");
			}
		}

		/**
		 * Parse check used by doInBackground. Any string that new JSONObject rejects, such as
		 * plain text or a JSON array, returns false. Every task carries its own copy of this
		 * check.
		 */
		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Sends the item's tid and tty with the lid and lde folder values. None of these values is
	 * URL-encoded.
	 */
	class MoveCollectMethod extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&tid=" + getData.getString("tid") + "&tty="
							+ getData.getString("tty") + "&lid="
							+ getData.getString("lid") + "&lde="
							+ getData.getString("lde"));

					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.SelectCollectGroup) {
					showToast("修改成功");
					Intent intent = new Intent();
					try {
						intent.putExtra("tid", getData.getString("tid"));
						intent.putExtra("tpr", getData.getString("tpr"));
						intent.putExtra("tty", getData.getString("tty"));
						intent.putExtra("tna", getData.getString("tna"));
						intent.putExtra("tim", getData.getString("tim"));
						intent.putExtra("tst", getData.getString("tst"));
						intent.putExtra("lin", getData.getString("lin"));
						// The result intent reports lde under the key lid, so the caller sees the
						// lde value as its lid. The last-collected record also uses lde.
						intent.putExtra("lid", getData.getString("lde"));
						ezFunction.putLastCollectedData(selectCollectGroup,
								Calendar.getInstance().getTimeInMillis(),
								getData.getString("lde"),
								getData.getString("lin"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					selectCollectGroup.setResult(EZConfig.CollectedReloadCode, intent);
					selectCollectGroup.finish();

				} else if (activityID == EZConfig.EZMainActivity) {
					// Resets the collect list fragment to mode 1, clears its list views and
					// refetches through getData. DeleteCollectItem does the same reset for this
					// screen.
					ezFunction.changeStatusBarColor(ezMainActivity);
					ezMainActivity.mCollectListFragment.mode = 1;
					ezMainActivity.mCollectListFragment.resetActionBar();
					ezMainActivity.mCollectListFragment.list.removeAllViews();
					ezMainActivity.mCollectListFragment.getData();
					showToast("修改成功");
				} else {
					showToast("修改出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("修改出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Fetches the folder list for a picker screen, with mod fixed at 1 in the URL whatever modID
	 * holds. It parses response.folder into that screen's folderData.
	 */
	public class GetCollectList extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				// This URL uses no payload keys, so only an IOException from the request can stop
				// it.
				getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
						+ getEZUID() + "&typ=" + typeID + "&act=" + actID
						+ "&mod=" + "1");
				HttpResponse response = client.execute(getrequest);
				getResult = EntityUtils
						.toString(response.getEntity());
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
						// folderData is written on the background thread in doInBackground.
						// onPostExecute calls initView only afterwards, so initView sees the
						// parsed data.
						if (activityID == EZConfig.SelectCollectGroup) {
							selectCollectGroup.folderData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("folder"));
						} else if (activityID == EZConfig.MoveCollect) {
							moveCollect.folderData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("folder"));
						} else if (activityID == EZConfig.AddAlarmClock) {
							addAlarmClock.folderData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("folder"));
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				if (activityID == EZConfig.SelectCollectGroup) {
					selectCollectGroup.initView();
				} else if (activityID == EZConfig.MoveCollect) {
					moveCollect.initView();
				} else if (activityID == EZConfig.AddAlarmClock) {
					addAlarmClock.initView();
				} else {
					showToast("資料讀取錯誤");
				}

			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("資料讀取錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Serves CollectFragment and AlarmClockFragment with the same request. On a 200 reply the
	 * reply's folder JSON goes into the calling fragment's folderData.
	 */
	public class GetCollectListForCollect extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
						+ getEZUID() + "&typ=" + typeID + "&act=" + actID);
				HttpResponse response = client.execute(getrequest);
				getResult = EntityUtils
						.toString(response.getEntity());
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
						if (activityID == EZConfig.CollectFragment) {
							collectFragment.folderData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("folder"));
						} else if (activityID == EZConfig.AlarmClockFragment) {
							alarmClockFragment.folderData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("folder"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				if (activityID == EZConfig.CollectFragment) {
					// isGetData becomes true only on a 200 reply. Every other reply sets it false
					// for CollectFragment, and a non-100 failure does so without a toast.
					collectFragment.isGetData = true;
					collectFragment.initView();
				} else if (activityID == EZConfig.AlarmClockFragment) {
					// AlarmClockFragment gets no isGetData flag; only its loadList is called.
					alarmClockFragment.loadList();
				} else {
					showToast("資料讀取錯誤");
				}
			} else if (result.equals("100")) {
				if (activityID == EZConfig.CollectFragment) {
					collectFragment.isGetData = false;
					showToast("維修中");
				} else {
					showToast("維修中");
				}
			} else {
				if (activityID == EZConfig.CollectFragment) {
					collectFragment.isGetData = false;
				} else {
					showToast("資料讀取錯誤");
				}
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Background refresh that rebuilds the caller's collected-id strings and collectCount. It
	 * never uses progressDialog, which matches sendRequest skipping the dialog for these codes.
	 */
	public class GetCollectListForCompare extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request and marks the screen's list as loading.
			// onPostExecute sets the flag back to true whatever the result.
			if (activityID == EZConfig.LinkoutPage) {
				linkoutPage.isGetCollectList = false;
			} else if (activityID == EZConfig.ProductPage) {
				productPage.isGetCollectList = false;
			} else if (activityID == EZConfig.SearchFragment) {
				searchFragment.isGetCollectList = false;
			}

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
						+ getEZUID() + "&typ=" + typeID + "&act=" + actID);
				HttpResponse response = client.execute(getrequest);
				getResult = EntityUtils
						.toString(response.getEntity());
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					// Unlike the other tasks, this one keeps the status whatever the server sent,
					// so onPostExecute can tell 100 apart and stay silent for it.
					getStatus = jsonObject.getJSONObject("response")
							.getString("status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The collected id lists are wrapped in marker strings at both ends
				if (activityID == EZConfig.LinkoutPage) {
					// The strings are reset on every run, so ids from an earlier refresh never
					// linger.
					linkoutPage.snumCollectedList = "#EZPRICE##EZPRICE##EZPRICE#";
				} else if (activityID == EZConfig.ProductPage) {
					productPage.ezpdidCollectedList = "#EZPRICE##EZPRICE##EZPRICE#";
				} else if (activityID == EZConfig.SearchFragment) {
					searchFragment.ezpdidCollectedList = "#EZPRICE##EZPRICE##EZPRICE#";
					searchFragment.snumCollectedList = "#EZPRICE##EZPRICE##EZPRICE#";
				}
				try {
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						if (activityID == EZConfig.LinkoutPage) {
							linkoutPage.collectData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("data"));
							// collectCount is the number of top-level keys, and the loop expects
							// those keys to be named k0 up to k(n-1). A missing key throws and
							// stops the loop at that point.
							linkoutPage.collectCount = linkoutPage.collectData
									.length();
							for (int i = 0; i < linkoutPage.collectData
									.length(); i++) {
								if (linkoutPage.collectData.getJSONObject(
										"k" + i).getString("type")
										.equals("L")) {
									// Each matching id is wrapped in its own pair of # characters.
									// Example: LinkoutPage entries k0 of type L with snum 12 and
									// k1 of type P give the marker, then #12#, then the closing
									// marker. The type P entry is skipped on this screen.
									linkoutPage.snumCollectedList = linkoutPage.snumCollectedList
											+ "#"
											+ linkoutPage.collectData
													.getJSONObject(
															"k" + i)
													.getString("snum") + "#";
								}
							}
						} else if (activityID == EZConfig.ProductPage) {
							productPage.collectData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("data"));
							productPage.collectCount = productPage.collectData
									.length();
							for (int i = 0; i < productPage.collectData
									.length(); i++) {
								if (productPage.collectData.getJSONObject(
										"k" + i).getString("type")
										.equals("P")) {
									productPage.ezpdidCollectedList = productPage.ezpdidCollectedList
											+ "#"
											+ productPage.collectData
													.getJSONObject(
															"k" + i)
													.getString("ezpdid")
											+ "#";
								}
							}
						} else if (activityID == EZConfig.SearchFragment) {
							searchFragment.collectData = new JSONObject(
									jsonObject.getJSONObject("response")
											.getString("data"));
							searchFragment.collectCount = searchFragment.collectData
									.length();
							for (int i = 0; i < searchFragment.collectData
									.length(); i++) {
								// SearchFragment fills both strings: type P ids go to
								// ezpdidCollectedList and type L ids to snumCollectedList. Entries
								// of other types count toward collectCount but appear in neither
								// string.
								if (searchFragment.collectData
										.getJSONObject("k" + i)
										.getString("type").equals("P")) {
									searchFragment.ezpdidCollectedList = searchFragment.ezpdidCollectedList
											+ "#"
											+ searchFragment.collectData
													.getJSONObject(
															"k" + i)
													.getString("ezpdid")
											+ "#";
								} else if (searchFragment.collectData
										.getJSONObject("k" + i)
										.getString("type").equals("L")) {
									searchFragment.snumCollectedList = searchFragment.snumCollectedList
											+ "#"
											+ searchFragment.collectData
													.getJSONObject(
															"k" + i)
													.getString("snum") + "#";
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after the catch, so even a failed or partial parse leaves each string
				// ending in the marker, holding the ids read so far.
				if (activityID == EZConfig.LinkoutPage) {
					linkoutPage.snumCollectedList += "#EZPRICE##EZPRICE##EZPRICE#";
				} else if (activityID == EZConfig.ProductPage) {
					productPage.ezpdidCollectedList += "#EZPRICE##EZPRICE##EZPRICE#";
				} else if (activityID == EZConfig.SearchFragment) {
					searchFragment.ezpdidCollectedList += "#EZPRICE##EZPRICE##EZPRICE#";
					searchFragment.snumCollectedList += "#EZPRICE##EZPRICE##EZPRICE#";
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs before the status check, so the loading flag is cleared even when the request
			// failed. LinkoutPage and ProductPage then chain getAlarmClockListNew; SearchFragment
			// does not.
			if (activityID == EZConfig.LinkoutPage) {
				linkoutPage.isGetCollectList = true;
				linkoutPage.getAlarmClockListNew();
			} else if (activityID == EZConfig.ProductPage) {
				productPage.isGetCollectList = true;
				productPage.getAlarmClockListNew();
			} else if (activityID == EZConfig.SearchFragment) {
				searchFragment.isGetCollectList = true;
			}
			// A 200 reply gives no toast for the three screens that reach this task, and a 100
			// reply is silent. Anything else shows a read-error toast.
			if (result.equals("200")) {
				if (activityID == EZConfig.LinkoutPage || activityID == EZConfig.ProductPage
						|| activityID == EZConfig.SearchFragment) {

				} else {
					showToast("資料讀取錯誤");
				}
			} else if (result.equals("100")) {

			} else {
				showToast("資料讀取錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Sends tid, tty and lid without encoding. It is reached by LinkoutPage, ProductPage and
	 * SearchFragment with actID 2, and by EZMainActivity with modID 0.
	 */
	class DeleteCollectItem extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&tid=" + getData.getString("tid") + "&tty="
							+ getData.getString("tty") + "&lid="
							+ getData.getString("lid"));

					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.LinkoutPage) {
					// LinkoutPage and ProductPage only refetch their collected list.
					// SearchFragment below also refetches its alarm-clock list.
					linkoutPage.getCollectListNew();
					showToast("刪除成功");
				} else if (activityID == EZConfig.ProductPage) {
					productPage.getCollectListNew();
					showToast("刪除成功");
				} else if (activityID == EZConfig.EZMainActivity) {
					// Same fragment reset as MoveCollectMethod uses for EZMainActivity: mode 1,
					// action bar reset, list views cleared, then getData.
					ezMainActivity.mCollectListFragment.mode = 1;
					ezMainActivity.mCollectListFragment.resetActionBar();
					ezMainActivity.mCollectListFragment.list.removeAllViews();
					ezMainActivity.mCollectListFragment.getData();
					showToast("刪除成功");
				} else if (activityID == EZConfig.SearchFragment) {
					searchFragment.getCollectListNew();
					searchFragment.getAlarmClockListNew();
					showToast("刪除成功");
				} else {
					showToast("刪除出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("刪除出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Used by EZMainActivity with modID 1. It sends lid with mod fixed at 1 in the URL.
	 */
	public class DeleteAllItemCollectList extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&lid=" + getData.getString("lid") + "&mod=" + 1);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				HttpResponse response = client.execute(getrequest);
				getResult = EntityUtils
						.toString(response.getEntity());
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				// Every 200 reply raises this flag through ezFunction before the screen check, as
				// in the other writing tasks.
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.EZMainActivity) {
					ezMainActivity.mCollectListFragment.list.removeAllViews();
					// The fragment's cached allData and alarmClockData are replaced with empty
					// objects, and isNeedReload is set, before getData refetches.
					ezMainActivity.mCollectListFragment.alarmClockData = new JSONObject();
					ezMainActivity.mCollectListFragment.allData = new JSONObject();
					ezMainActivity.mCollectListFragment.isNeedReload = true;
					ezMainActivity.mCollectListFragment.getData();
				} else {
					showToast("刪除出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("刪除出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Sends the payload's lin, UTF-8 encoded. AddCollectGroup reaches it with typeID 1 and actID
	 * 1.
	 */
	class SendAddCollectGroup extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&lin="
							+ URLEncoder.encode(getData.getString("lin"),
									"utf-8"));

					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.AddCollectGroup) {
					showToast("新增成功");
					// Hides the soft keyboard through the focused view's window token before
					// finish. When no view has focus there is no keyboard to hide.
					View view = addCollectGroup.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) addCollectGroup
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					// Returns EZConfig.ReloadCode without an intent.
					addCollectGroup.setResult(EZConfig.ReloadCode);
					addCollectGroup.finish();
				} else {
					showToast("新增出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("新增出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Sends lid and an encoded lin. On success it returns both to the caller under
	 * EZConfig.ReloadCode.
	 */
	class SendEditCollectGroup extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&lin="
							+ URLEncoder.encode(getData.getString("lin"),
									"utf-8") + "&lid="
							+ getData.getString("lid"));

					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.EditCollectGroup) {
					showToast("新增成功");
					View view = editCollectGroup.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) editCollectGroup
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					Intent intent = new Intent();
					try {
						intent.putExtra("lin", getData.getString("lin"));
						intent.putExtra("lid", getData.getString("lid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					editCollectGroup.setResult(EZConfig.ReloadCode, intent);
					editCollectGroup.finish();
				} else {
					showToast("新增出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("新增出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Used by AddCollectGroup with typeID 2, actID 3 and modID 1. It sends the item fields with
	 * mod, lin and lid, and the reply carries the folder at response.insertResponse.insertFolder.
	 */
	class MoveCollectWithAddGroup extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&mod=" + modID + "&tid="
							+ getData.getString("tid") + "&tpr="
							+ getData.getString("tpr") + "&tty="
							+ getData.getString("tty") + "&tna="
							+ URLEncoder.encode(getData.getString("tna"), "utf-8")
							+ "&tim=" + getData.getString("tim") + "&lin="
							+ URLEncoder.encode(getData.getString("lin"), "utf-8")
							+ "&lid=" + getData.getString("lid"));

					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
						if (activityID == EZConfig.AddCollectGroup) {
							Intent intent = new Intent();
							// The reply's folderId and folderName become the result's lid and lin
							// and also the last-collected record. The screen is closed with
							// EZConfig.GetDataCode from within doInBackground, before
							// onPostExecute shows its toast.
							intent.putExtra("lid", jsonObject.getJSONObject(
									"response")
									.getJSONObject("insertResponse")
									.getJSONObject("insertFolder")
									.getString("folderId"));
							intent.putExtra("lin", jsonObject.getJSONObject(
									"response")
									.getJSONObject("insertResponse")
									.getJSONObject("insertFolder")
									.getString("folderName"));

							ezFunction.putLastCollectedData(addCollectGroup,
									Calendar.getInstance().getTimeInMillis(),
									jsonObject.getJSONObject("response")
											.getJSONObject("insertResponse")
											.getJSONObject("insertFolder")
											.getString("folderId"),
									jsonObject.getJSONObject("response")
											.getJSONObject("insertResponse")
											.getJSONObject("insertFolder")
											.getString("folderName"));

							addCollectGroup.setResult(EZConfig.GetDataCode, intent);
							addCollectGroup.finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.AddCollectGroup) {
					showToast("修改成功");
				} else {
					showToast("修改出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("修改出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Same flow as MoveCollectWithAddGroup, except that lid is not in the URL and the folder is
	 * read from response.insertFolder, one level higher than in that task.
	 */
	class SendCollectWithAddGroup extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&mod=" + modID + "&tid="
							+ getData.getString("tid") + "&tpr="
							+ getData.getString("tpr") + "&tty="
							+ getData.getString("tty") + "&tna="
							+ URLEncoder.encode(getData.getString("tna"), "utf-8")
							+ "&tim=" + getData.getString("tim") + "&lin="
							+ URLEncoder.encode(getData.getString("lin"), "utf-8"));

					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
						// The result is set only for AddCollectGroup, the only screen sendRequest
						// sends to this task.
						if (activityID == EZConfig.AddCollectGroup) {
							Intent intent = new Intent();
							intent.putExtra("lid", jsonObject.getJSONObject(
									"response")
									.getJSONObject("insertFolder")
									.getString("folderId"));
							intent.putExtra("lin", jsonObject.getJSONObject(
									"response")
									.getJSONObject("insertFolder")
									.getString("folderName"));

							ezFunction.putLastCollectedData(addCollectGroup,
									Calendar.getInstance().getTimeInMillis(),
									jsonObject.getJSONObject("response")
											.getJSONObject("insertFolder")
											.getString("folderId"),
									jsonObject.getJSONObject("response")
											.getJSONObject("insertFolder")
											.getString("folderName"));

							addCollectGroup.setResult(EZConfig.GetDataCode, intent);
							addCollectGroup.finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.AddCollectGroup) {
					showToast("新增成功");
				} else {
					// Failures clear the last-collected data as SendCollect does; a 100 reply
					// leaves that data in place.
					ezFunction.resetLastCollectedData(activity);
					showToast("新增出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				ezFunction.resetLastCollectedData(activity);
				showToast("新增出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Fetches one folder, named by the payload's lid and lin, for CollectListFragment.
	 * GetCollectFolderListForAll runs the same code and differs only by the actID (4 here, 5
	 * there) that sendRequest routed on and that goes into the URL.
	 */
	public class GetCollectFolderList extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&lid=" + getData.getString("lid") + "&lin="
							+ URLEncoder.encode(getData.getString("lin"), "utf-8"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				HttpResponse response = client.execute(getrequest);
				getResult = EntityUtils
						.toString(response.getEntity());
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
							.getString("status");
						if (activityID == EZConfig.CollectListFragment) {
							// data and filter each fall back to an empty JSONObject when
							// ezFunction.isJson rejects the string, so a non-JSON value leaves the
							// fragment with an empty object rather than throwing.
							collectListFragment.allData = ezFunction.isJson(
									jsonObject.getJSONObject("response")
											.getString("data")) ? jsonObject
									.getJSONObject("response").getJSONObject(
											"data") : new JSONObject();
							collectListFragment.alarmClockData = ezFunction.isJson(
									jsonObject.getJSONObject("response")
											.getString("filter")) ? jsonObject.getJSONObject(
									"response").getJSONObject("filter")
									: new JSONObject();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("200")) {
				if (activityID == EZConfig.CollectListFragment) {
					// mode is set to 1 before initView(0, true), the same value the move and
					// delete tasks set on this fragment before refetching.
					collectListFragment.mode = 1;
					collectListFragment.initView(0, true);
				} else {
					showToast("資料讀取錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("資料讀取錯誤");
			}
			// The dialog is dismissed after the view is rebuilt, the reverse of most tasks, so it
			// stays up while initView runs.
			progressDialog.dismiss();
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Same request and handling as GetCollectFolderList. sendRequest sends CollectListFragment
	 * here when actID is 5.
	 */
	public class GetCollectFolderListForAll extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&lid=" + getData.getString("lid") + "&lin="
							+ URLEncoder.encode(getData.getString("lin"), "utf-8"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				HttpResponse response = client.execute(getrequest);
				getResult = EntityUtils
						.toString(response.getEntity());
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				try {
					JSONObject jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
						if (activityID == EZConfig.CollectListFragment) {
							collectListFragment.allData = ezFunction.isJson(
									jsonObject.getJSONObject("response")
											.getString("data")) ? jsonObject
									.getJSONObject("response").getJSONObject(
											"data") : new JSONObject();
							collectListFragment.alarmClockData = ezFunction.isJson(
									jsonObject.getJSONObject("response")
											.getString("filter")) ? jsonObject
									.getJSONObject("response").getJSONObject(
											"filter") : new JSONObject();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("200")) {
				if (activityID == EZConfig.CollectListFragment) {
					collectListFragment.mode = 1;
					collectListFragment.initView(0, true);
				} else {
					showToast("資料讀取錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("資料讀取錯誤");
			}
			progressDialog.dismiss();
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Used by CollectFragment with typeID 1 and actID 2. It sends the encoded lin and the lid, and
	 * on success chains a reload of the folder list.
	 */
	class DeleteCollectList extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			HttpGet getrequest = null;
			String getResult = "";
			String getStatus = "";
			try {
				HttpClient client = new DefaultHttpClient();
				try {
					getrequest = new HttpGet("https://api.pricecompare.example/app/?method=album&uid="
							+ getEZUID() + "&typ=" + typeID + "&act=" + actID
							+ "&lin="
							+ URLEncoder.encode(getData.getString("lin"),
									"utf-8") + "&lid="
							+ getData.getString("lid"));

					HttpResponse response = client.execute(getrequest);
					getResult = EntityUtils
							.toString(response.getEntity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (isJson(getResult)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(getResult);
					if (jsonObject.getJSONObject("response")
							.getString("status").equals("200")) {
						getStatus = jsonObject.getJSONObject("response")
								.getString("status");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return getStatus;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result.equals("200")) {
				ezFunction.setEZMainReloadData(activity, 10, true);
				if (activityID == EZConfig.CollectFragment) {
					showToast("刪除成功");
					// reload the folder list after the delete
					typeID = 1;
					// typeID and actID are overwritten on this instance because
					// GetCollectListForCollect builds its URL from them. A later sendRequest on
					// the same instance would dispatch with typeID 1 and actID 4.
					actID = 4;
					// The reload's onPostExecute dismisses progressDialog again. On success it
					// sets isGetData and calls initView on the fragment.
					new GetCollectListForCollect().execute("");
				} else {
					showToast("刪除出現錯誤");
				}
			} else if (result.equals("100")) {
				showToast("維修中");
			} else {
				showToast("刪除出現錯誤");
			}
		}

		public boolean isJson(String content) {
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Called from each task's doInBackground, on a background thread. It reinitialises the shared
	 * static helper, splits the user record on commas and takes the third field. Example: a record
	 * of a,b,c yields c. A record with fewer than three fields throws, the catch drops the
	 * exception, and the last parsed id is returned, empty if none was ever parsed.
	 */
	String getEZUID() {
		try {
			dataBaseHelper = ezFunction.initDataBase(activity);
			userback = dataBaseHelper.getunuser();
			getUserId = userback.split(",")[2];
		} catch (Exception e) {
		}
		return getUserId;
	}
}
