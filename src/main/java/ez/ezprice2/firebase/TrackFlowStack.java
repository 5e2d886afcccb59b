/*
 * Records funnel steps as a persisted stack of FLOW names and logs a step to Firebase Analytics
 * only when the stack contains that step's whole predecessor chain in order and its sent flag is
 * still "NO". pushAllStack appends a step that is not yet present, then checkAllStackPoint reads
 * the per-ordinal sent flag and tests the chain with matchAll; it then either logs the step and
 * marks it sent, or pops the step if it arrived out of order. getPreviousPoint defines the chains,
 * getFlow turns a chain into a regex, and getAllStack flattens the stack into a delimited string
 * for that regex. Every change to the model is saved through FirebaseNoteFunction.
 */
package ez.ezprice2.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ez.ezprice2.firebase.sharedpreferences.FirebaseNoteFunction;
import ez.ezprice2.firebase.sharedpreferences.model.TrackFlowStackModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackFlowStack {
    public FirebaseNoteFunction firebaseNoteFunction;
    public TrackFlowStackModel trackFlowStackModel;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Ordinals are the keys for stored state: callers pass them as ints, isSendAllStack is indexed
     * by them and cacheRegex is keyed by their string form, so inserting or reordering constants
     * shifts every saved entry.
     */
    public enum FLOW {
        homepage_start,
        search_begin,                    //搜尋開始
        view_search_result,              //查看搜尋結果
        linkout_from_srchpage,           //linkout_from_search_point
        pd_from_search_result,           //查看搜尋結果眼睛icon
        linkout_from_pd,                 //linkout_from_detailpage
        pd_inner,                        //查看其他商品（详情页列表上）
        linkout_from_pd_inner,           //linkout_from_detailpage上其他商品
        homepage_start_unlogin,          //首页 未登入
        search_begin_unlogin,            //搜尋開始_登入前
        view_search_result_unlogin,      //查看搜尋結果_登入前
        add_favorite_unlogin,            //商品追蹤點選未登入
        login_popup_favorite,            //商品收藏點選彈窗登入
        login_favorite,                  //商品收藏點選login
        addfavortie_begin,
        add_favorite_complete ,          //商品收藏看成功
        add_alert_unlogin,               //降价通知点选未登入
        login_popup_alert,               //降价通知点选彈窗登入
        login_alert,                     //降价通知点选login
        add_alert_begin,
        add_alert_complete,              //降价通知看成功

        //nav進入登入頁
        favorite_nav,                    //追蹤商品點選 追蹤頁
        login_empty_favortie,            //追蹤商品點選 登入(原追蹤空頁)
        sign_up_favorite_nav,            //追蹤商品點選 註冊(原追蹤空頁)
        login_favorite_nav,              //追蹤商品點選 登入(原追蹤-滑一滑)
        alert_nav,                       //降價通知點選 追蹤頁
        login_empty_alert,               //降價通知點選 登入(原降價通知空頁)
        sign_up_alert_nav,               //降價通知點選 註冊(原降價通知空頁)
        login_alert_nav                  //降價通知點選 登入(原降價通知-滑一滑)
    }


    /**
     * cleanCache() runs on every construction and cleanAllLog() only when isClean is true; the
     * model is read after both, so it reflects any clearing, and if the read throws,
     * trackFlowStackModel stays null.
     */
    public TrackFlowStack(Context c, Boolean isClean) {
        this.firebaseNoteFunction = new FirebaseNoteFunction(c);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(c);

        this.firebaseNoteFunction.cleanCache();
        if (isClean) {
            this.firebaseNoteFunction.cleanAllLog();
        }

        try {
            this.trackFlowStackModel = this.firebaseNoteFunction.readTrackFlowStack();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public int pushAllStack(int callpoint, JSONObject allInOne) {
        Boolean check = false;

        // A linear scan by name; a step already in the stack is not appended again, so it keeps
        // its first position.
        for (int i = 0; i < this.trackFlowStackModel.getAllStack().length(); i++) {
            try {
                if (this.trackFlowStackModel.getAllStack().getString(i).equals(FLOW.values()[callpoint].name())) {
                    check = true;
                    break;
                }
            } catch (JSONException e) {
            }
        }

        if (!check) {

            this.trackFlowStackModel.getAllStack().put(FLOW.values()[callpoint].name()); //put in stack

            this.firebaseNoteFunction.saveTrackFlowStack(this.trackFlowStackModel);
        }

        // The result always comes from checkAllStackPoint, even when nothing was appended.
        return checkAllStackPoint(callpoint, allInOne);
    }

    /*
    看有沒有送
     */
    public int checkAllStackPoint(int flow, JSONObject allInOne) {
        // Result codes: 2 already sent; 3 chain matched and event logged now; 4 chain failed with
        // this step on top, so it was popped; 5 chain failed with another step on top, which can
        // happen when this step was already in the stack.
        int value = 5;
        try {
            try {
                // Any value other than "NO" counts as already sent; an index past the end of the
                // flag array throws a JSONException, which is rethrown below as a
                // RuntimeException.
                if (this.trackFlowStackModel.getIsSendAllStack().getString(flow).equals("NO")) { //判斷有沒有送過
                    if (matchAll(flow)) {
                        value = 3;
                        Bundle bundle = new Bundle();
                        // names() is null for an object with no keys, and the event is then logged
                        // with an empty bundle; otherwise every key becomes a string parameter.
                        JSONArray keys = allInOne.names();

                        if (keys != null && keys.length() > 0) {

                            for (int i = 0; i < keys.length(); i++) {
                                try {
                                    bundle.putString(keys.get(i).toString(), allInOne.getString(keys.get(i).toString()));
                                } catch (JSONException e) {
                                }
                            }
                        }
                        this.mFirebaseAnalytics.logEvent(FLOW.values()[flow].name(), bundle);
                        this.trackFlowStackModel.getIsSendAllStack().put(flow, "YES");
                        this.firebaseNoteFunction.saveTrackFlowStack(this.trackFlowStackModel);
                    } else {
                        // Example: with the stack [homepage_start_unlogin], pushing
                        // view_search_result fails, because \bhomepage_start\b cannot match before
                        // "_unlogin"; the step is on top, so it is popped and 4 is returned.
                        if (this.trackFlowStackModel.getAllStack().getString(this.trackFlowStackModel.getAllStack().length() - 1).equals(FLOW.values()[flow].name())) { //不match，看最後一個stack是不是自己
                            value = 4;
                            popAllStack();//抛掉多餘的假设自己是error
                        }
                    }
                } else { //送過
                    value = 2;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        } finally {
        }
        return value;
    }

    //上一个树上
    public int getPreviousPoint(int flow) {
        // Gives the parent of each step in its chain; the roots and any step not listed give 0
        // (homepage_start), but getFlow stops at the roots before calling this.
        FLOW aa = FLOW.values()[flow];
        switch (aa) {
            case search_begin:
                return FLOW.homepage_start.ordinal();
            case view_search_result:
                return FLOW.search_begin.ordinal();
            case linkout_from_srchpage:
                return FLOW.view_search_result.ordinal();
            case pd_from_search_result:
                return FLOW.view_search_result.ordinal();
            case linkout_from_pd:
                return FLOW.pd_from_search_result.ordinal();
            case pd_inner:
                return FLOW.linkout_from_pd.ordinal();
            case linkout_from_pd_inner:
                return FLOW.pd_inner.ordinal();
            case search_begin_unlogin:
                return FLOW.homepage_start_unlogin.ordinal();
            case view_search_result_unlogin:
                return FLOW.search_begin_unlogin.ordinal();
            case add_favorite_unlogin:
                return FLOW.view_search_result_unlogin.ordinal();
            case login_popup_favorite:
                return FLOW.add_favorite_unlogin.ordinal();
            case login_favorite:
                return FLOW.login_popup_favorite.ordinal();
            case addfavortie_begin:
                return FLOW.login_favorite.ordinal();
            case add_favorite_complete:
                return FLOW.addfavortie_begin.ordinal();
            case add_alert_unlogin:
                return FLOW.view_search_result_unlogin.ordinal();
            case login_popup_alert:
                return FLOW.add_alert_unlogin.ordinal();
            case login_alert:
                return FLOW.login_popup_alert.ordinal();
            case add_alert_begin:
                return FLOW.login_alert.ordinal();
            case add_alert_complete:
                return FLOW.add_alert_begin.ordinal();
            case login_empty_favortie:
                return FLOW.favorite_nav.ordinal();
            case sign_up_favorite_nav:
                return FLOW.login_empty_favortie.ordinal();

            case login_favorite_nav:
                return FLOW.login_empty_favortie.ordinal();
            case login_empty_alert:
                return FLOW.alert_nav.ordinal();
            case sign_up_alert_nav:
                return FLOW.login_empty_alert.ordinal();
            case login_alert_nav:
                return FLOW.login_empty_alert.ordinal();

            default:
                return 0;
        }
    }

    //找出以前得flow
    public String getFlow(int fromIndex) {
        // The roots are homepage_start, homepage_start_unlogin, favorite_nav and alert_nav. For
        // example, view_search_result gives
        // "\bhomepage_start\b.+\bsearch_begin\b.+\bview_search_result\b"; the word
        // boundaries keep homepage_start from matching inside homepage_start_unlogin.
        if (fromIndex == FLOW.homepage_start.ordinal() ||
                fromIndex == FLOW.homepage_start_unlogin.ordinal() ||
                fromIndex == FLOW.favorite_nav.ordinal() ||
                fromIndex == FLOW.alert_nav.ordinal()) {
            return "\\b" + FLOW.values()[fromIndex].name() + "\\b";
        } else {
            // The recursion prepends the ancestors, so add_favorite_complete yields a pattern of
            // eight names beginning at homepage_start_unlogin.
            return getFlow(getPreviousPoint(fromIndex)) + ".+\\b" + FLOW.values()[fromIndex].name() + "\\b";
        }
    }

    //自己在trackFlowStackModel.getAllStack()這一段的位置
    public Boolean matchAll(int fromIndex) {
        Boolean result = false;
        String regix = "";
        // A stored regex is reused only when cleanCache() returns false and an entry exists for
        // this ordinal; otherwise it is rebuilt from getFlow and stored.
        if (!this.firebaseNoteFunction.cleanCache() && !this.trackFlowStackModel.getCacheRegex().isNull(String.valueOf(fromIndex))) {
            try {
                regix = this.trackFlowStackModel.getCacheRegex().getString(String.valueOf(fromIndex));
            } catch (JSONException e) {
            }
        } else {
            // matches() needs the whole string, and the outer .+ absorb the delimiters and other
            // steps. For example, ".+\bhomepage_start\b.+\bsearch_begin\b.+" matches
            // "#:EZPRICE:#homepage_start#:EZPRICE:#x#:EZPRICE:#search_begin#:EZPRICE:#".
            regix = ".+" + getFlow(fromIndex) + ".+";
            try {
                this.trackFlowStackModel.getCacheRegex().put(String.valueOf(fromIndex), regix);
                this.firebaseNoteFunction.saveTrackFlowStack(this.trackFlowStackModel);
            } catch (JSONException e) {
            }
        }
        // matches() must cover the whole flattened stack, so other steps may sit between the
        // chain's names, but those names must appear in chain order.
        Pattern p = Pattern.compile(regix);
        Matcher m = p.matcher(getAllStack());
        if (m.matches()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void popAllStack() {
        // On an empty stack last is -1, which RemoveJSONArray never skips, so the result is still
        // an empty array.
        int last = this.trackFlowStackModel.getAllStack().length() - 1;
        this.trackFlowStackModel.setAllStack(this.RemoveJSONArray(this.trackFlowStackModel.getAllStack(), last));
        this.firebaseNoteFunction.saveTrackFlowStack(this.trackFlowStackModel);
    }

    public String getAllStack() {
        // Each name is preceded by the delimiter and one more delimiter closes the string, so an
        // empty stack gives just "#:EZPRICE:#".
        String s = "";
        for (int i = 0; i < this.trackFlowStackModel.getAllStack().length(); i++) {
            try {
                s = s + "#:EZPRICE:#" + this.trackFlowStackModel.getAllStack().getString(i);
            } catch (JSONException e) {
            }
        }
        return s + "#:EZPRICE:#";
    }

    public static JSONArray RemoveJSONArray(final JSONArray jarray, final int pos) {
        // Builds a new array without pos instead of editing jarray; a pos outside 0 to length-1
        // gives a full copy.
        final JSONArray Njarray = new JSONArray();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                if (i != pos)
                    Njarray.put(jarray.get(i));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Njarray;
    }
}
