/*
 * Base AsyncTask with String parameters and a String result for the app's network tasks; its
 * doInBackground returns null, so subclasses override it.
 */
package ez.ezprice2.ezobject;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EZAsyncTask extends AsyncTask<String, Void, String>{

	public EZAsyncTask() {
		super();
	}

	@Override
	protected String doInBackground(String... strings) {
		return null;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
	}

    //判斷是不是json
    public boolean isJson(String jsonInString) {
        // Returns true only when the text parses as a JSON object; a JSON array such as "[1]"
        // gives false.
        try {
            JSONObject json = new JSONObject(jsonInString);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
