/*
 * Ships a prepared SQLite file in the app's assets and serves it as the app's local store.
 * createDataBase copies the asset into the databases directory when no openable copy exists, and
 * openDataBase then opens it into myDataBase. The query methods all go through that one handle, so
 * openDataBase must run first. Saved products and the notify list live in shopnote, viewed
 * products in searchlog, search words in searchkw and accounts in profile, with each user's rows
 * tagged by the static EZMainActivity.guestid. Most readers return each row as one comma-joined
 * string. The small state tables help, tips, shopset, shopstatus and logincount are rebuilt empty
 * or with defaults when reading them throws SQLiteException.
 */
package ez.ezprice2.other;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crash.FirebaseCrash;

import ez.ezprice2.newmain.EZMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extends SQLiteOpenHelper mainly to get the database file created and named. onCreate and
 * onUpgrade are empty, so the schema comes from the asset file, and later columns come from
 * dtype_exists.
 */
public class DataBaseHelper extends SQLiteOpenHelper{

    // 資料庫優先從asset中copy到這個目錄下
    private String DB_PATH = "/data/data/ez.ezprice2/databases/";

    /**
     * Kept to reach the asset file and to delete a failed copy.
     */
    private final Context myContext;
    /**
     * Passed to the helper, but with onUpgrade empty, raising it changes no schema.
     */
    private static final int _DBVersion = 2;

    //資料庫名稱：
    private static String DB_NAME = "ezprice.db";
    /**
     * Set only by openDataBase and null before it, so any query method called earlier throws
     * NullPointerException.
     */
    private SQLiteDatabase myDataBase;

    /**
     * 建構子
     * 取得Context,資料庫名稱
     * @param context
     */
    public DataBaseHelper(Context context)
    {
        // No CursorFactory is given, so cursors are the platform's default type.
        super(context, DB_NAME, null, _DBVersion);
        myContext = context;
        // Replaces the preset path with the context's real database directory. The trailing slash
        // is needed because every path is built as DB_PATH + DB_NAME.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    /**
     * 建立一個空的資料庫於手機中
     * 並且從手機的assets中copy資料庫至剛空的資料庫
     * @throws IOException
     */
    public void createDataBase() throws IOException{

        // An existing file that opens read-write is kept as is, so a newer asset never replaces a
        // database already on the device.
        boolean dbExist = checkDataBase();

        if(dbExist){
            //do nothing - database already exist
        }else{
            //取得本地的writable database,之後會被覆蓋
            this.getWritableDatabase();
            // Closed before the copy, so no open handle or journal of the empty file stays.
            this.close();

            try {
                // FileOutputStream truncates the empty file just created and writes the asset
                // bytes over it.
                copyDataBase();

            } catch (IOException e) {
                // Copy errors are logged and swallowed, so createDataBase returns normally whether
                // or not the copy worked. The unfinished file is removed, so the next start copies
                // again.
                FirebaseCrash.log("Error = "+ e);
                myContext.deleteDatabase(DB_NAME);
            }
        }
    }

    /**
     * 檢查是否已建立資料庫
     * @return
     */
    private boolean checkDataBase(){

        // Returns true only when the file exists, is not a directory and opens read-write. A file
        // whose open throws SQLiteException counts as missing, and createDataBase then copies over
        // it.
        SQLiteDatabase checkDB = null;

        try{
            String myPath = DB_PATH + DB_NAME;
            File chkdbfile = new File(myPath);
            if(chkdbfile.exists() && !chkdbfile.isDirectory())
            {
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            }
        }catch(SQLiteException e){
            //database does't exist yet.
        }

        if(checkDB != null){
            // The handle is only a probe and is closed at once, so checkDataBase leaves nothing
            // open.
            checkDB.close();
        }
        if(checkDB != null)
        {
            return true;
        }else
        {
            return false;
        }
    }

    /**
     * 從asset中開啟資料庫來源檔
     * 使用OutputStream轉入剛剛的空資料庫中
     * @throws IOException
     */
    private void copyDataBase() throws IOException{
        //合併一個目的地字串
        String tmpFileName = DB_NAME;

        // stage 1
        //從assets資料夾中開啟資料庫來源檔
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        //此時myInput指向了asset資料夾中的資料庫檔

        // stage 2
        String outFileName = DB_PATH + tmpFileName;

        //建立新資料庫的OutputStream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // stage 3
        //將目前的Inputstream的資訊byte轉接至新建立的OutputStream
        byte[] buffer = new byte[1024];
        // The input is read in 1024-byte chunks until read returns -1. For example, a 5000-byte
        // asset takes four full chunks and a last one of 904 bytes.
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        // stage 4
        //關閉資料流
        myOutput.flush();
        // Flushing before closing makes sure the whole copy is on disk before openDataBase reads
        // it.
        myOutput.close();
        myInput.close();

    }

    /**
     * 外部呼叫的方法
     * 供開啟資料庫,使用SQLiteDatabase類別操作
     * @throws SQLException
     */
    public void openDataBase() throws SQLException
    {
        //開啟資料庫
        String myPath = DB_PATH + DB_NAME;
        // Opens the copied file directly, separate from the helper's own handle. If the file is
        // missing or unreadable, this throws SQLiteException, which is a kind of
        // android.database.SQLException.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        // The directly opened handle is closed first, then the helper's own handle through
        // super.close().
        if(myDataBase != null)
        {
            myDataBase.close();
        }

        super.close();

    }

    /**
     * Left empty because the tables arrive already built inside the asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Left empty; missing columns are added by dtype_exists and missing state tables by the new*
     * and ck* methods.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //檢查dtype 有沒有建立
    public void dtype_exists()
    {
        // Each block reads at most one row only to learn the column names. getColumnIndex returns
        // -1 for a missing column, and only then is it added with a default, so calling
        // dtype_exists again changes nothing. An empty table still reports its columns.
        Cursor check_noti = myDataBase.rawQuery("SELECT * FROM shopnote LIMIT 0,1",null);
        int Column = check_noti.getColumnIndex("dtype");
        if (Column != -1) {
            check_noti.close();
        } else {
            myDataBase.execSQL("ALTER TABLE shopnote ADD COLUMN dtype varchar(2) DEFAULT 'N'");
            check_noti.close();
        }

        Cursor check_lowpriceid = myDataBase.rawQuery("SELECT * FROM shopnote LIMIT 0,1",null);
        int ColumnLow = check_lowpriceid.getColumnIndex("lowpriceid");
        if (ColumnLow != -1) {
            check_lowpriceid.close();
        } else {
            myDataBase.execSQL("ALTER TABLE shopnote ADD COLUMN lowpriceid varchar(20) DEFAULT '0'");
            check_lowpriceid.close();
        }


        Cursor check_tkprice = myDataBase.rawQuery("SELECT * FROM shopnote LIMIT 0,1",null);
        int Column_tkprice = check_tkprice.getColumnIndex("tkprice");
        if (Column_tkprice != -1) {
            check_tkprice.close();
        } else {
            myDataBase.execSQL("ALTER TABLE shopnote ADD COLUMN tkprice varchar(20) DEFAULT '0'");
            check_tkprice.close();
        }


        Cursor check_tkdate = myDataBase.rawQuery("SELECT * FROM shopnote LIMIT 0,1",null);
        int Column_tkdate = check_tkdate.getColumnIndex("tkdate");
        if (Column_tkdate != -1) {
            check_tkdate.close();
        } else {
            myDataBase.execSQL("ALTER TABLE shopnote ADD COLUMN tkdate varchar(20) DEFAULT '0'");
            check_tkdate.close();
        }


        Cursor check_tkstore = myDataBase.rawQuery("SELECT * FROM shopnote LIMIT 0,1",null);
        int Column_tkstore = check_tkstore.getColumnIndex("tkstore");
        if (Column_tkstore != -1) {
            check_tkstore.close();
        } else {
            myDataBase.execSQL("ALTER TABLE shopnote ADD COLUMN tkstore varchar(20) DEFAULT ''");
            check_tkstore.close();
        }


        Cursor check_logintime = myDataBase.rawQuery("SELECT * FROM profile LIMIT 0,1",null);
        int column_logintime = check_logintime.getColumnIndex("logintime");
        if (column_logintime != -1) {
            check_logintime.close();
        } else {
            // SQLite only lets a NOT NULL column be added when it has a non-null default, hence
            // DEFAULT ''.
            myDataBase.execSQL("ALTER TABLE profile ADD COLUMN logintime varchar(255) DEFAULT ''  NOT NULL");
            check_logintime.close();

            // When logintime had to be added, every profile is set to status N and profid 1 is
            // made the current one.
            logoutuser();
        }






    }

    //抓取資料庫
    public String[] mySqllite(String sort)
    {
        int i = 0;
        String[] data_db = null ;
        String order = "";

        // "T" sorts newest bdate first and "N" sorts by name A to Z; any other value sorts by name
        // Z to A. A null sort throws NullPointerException.
        if(sort.equals("T")) {
            order = "bdate DESC";
        }else if(sort.equals("N")) {
            order =  "pname ASC";
        }else{
            order = "pname DESC";
        }

        // Only the fixed order strings above are joined into the SQL, and profid is passed as a
        // bound argument.
        Cursor last = myDataBase.rawQuery("select snum, pname, price, storename, image, url, bdate,dtype, tkprice, tkdate, tkstore" +
                " from " +
                "shopnote where profid =? " +
                "ORDER BY " + order, new String[]{String.valueOf(EZMainActivity.guestid)});

        // The array always matches the row count, so no rows gives a zero-length array, not null.
        data_db =new String[last.getCount()];
        int rowCnt = last.getCount();

        if(rowCnt != 0 ){
            last.moveToFirst();
            for(i = 0; i < rowCnt; i++)
            {
                // Fields follow the select order, from snum at index 0 to tkstore at index 10. A
                // NULL column comes out as the text null.
                data_db[i]= last.getString(0) +","+
                        last.getString(1)+","+
                        last.getString(2)+","+
                        last.getString(3)+","+
                        last.getString(4)+","+
                        last.getString(5)+","+
                        last.getString(6)+","+
                        last.getString(7)+","+
                        last.getString(8)+","+
                        last.getString(9)+","+
                        last.getString(10);
                last.moveToNext();
            }

        }
        last.close();
        return data_db;

    }


    //抓取等待通知資料庫
    public String[] mySqllite_wait(String sort)
    {
        int i = 0;
        String[] data_db = null ;
        String order = "";

        if(sort.equals("T")) {
            order = "bdate DESC";
        }else if(sort.equals("N")) {
            order =  "pname ASC";
        }else{
            order = "pname DESC";
        }

        // Same layout and sorting as mySqllite, limited to rows with dtype Y, which addlistlow
        // writes.
        Cursor last = myDataBase.rawQuery("select snum, pname, price, storename, image, url, bdate, dtype, tkprice, tkdate, tkstore" +
                " from " +
                "shopnote where dtype='Y' and profid =? " +
                "ORDER BY " + order, new String[]{String.valueOf(EZMainActivity.guestid)});

        data_db =new String[last.getCount()];
        int rowCnt = last.getCount();

        if(rowCnt != 0 ){
            last.moveToFirst();
            for(i = 0; i < rowCnt; i++)
            {
                data_db[i]= last.getString(0) +","+
                        last.getString(1)+","+
                        last.getString(2)+","+
                        last.getString(3)+","+
                        last.getString(4)+","+
                        last.getString(5)+","+
                        last.getString(6)+","+
                        last.getString(7)+","+
                        last.getString(8)+","+
                        last.getString(9)+","+
                        last.getString(10);
                last.moveToNext();
            }

        }
        last.close();
        return data_db;

    }

    public String[] mylinklog()
    {
        int i = 0;
        String[] data_db = null ;
        // Returns at most the three newest searchlog rows of the current user, each as seven
        // fields from snum to bdate.
        Cursor log = myDataBase.rawQuery("select snum, pname, price, image, url, ezpdid, bdate" +
                " from " +
                "searchlog where profid =? " +
                "ORDER BY bdate DESC limit 3", new String[]{String.valueOf(EZMainActivity.guestid)});

        data_db =new String[log.getCount()];
        int rowCnt = log.getCount();

        if(rowCnt != 0 ){
            log.moveToFirst();
            for(i = 0; i < rowCnt; i++)
            {
                data_db[i]= log.getString(0) +","+
                        log.getString(1)+","+
                        log.getString(2)+","+
                        log.getString(3)+","+
                        log.getString(4)+","+
                        log.getString(5)+","+
                        log.getString(6);
                // Each joined row is also printed to standard output.
                System.out.println(data_db[i]);
                log.moveToNext();
            }

        }
        log.close();
        return data_db;

    }


    public String[] mylinklogfull(String sort)
    {
        int i = 0;
        String order = "";

        // Same sort rule as mySqllite, with the extra spaces keeping the clause separated once
        // concatenated.
        if(sort.equals("T")) {
            order = " bdate DESC ";
        }else if(sort.equals("N")) {
            order =  " pname ASC ";
        }else{
            order = " pname desc ";
        }

        String[] data_db = null ;
        // Returns up to 30 rows of the current user, in the same seven-field layout as mylinklog.
        Cursor log = myDataBase.rawQuery("select snum, pname, price, image, url, ezpdid, bdate" +
                " from " +
                "searchlog where profid =? " +
                "ORDER BY " + order +
                " limit 30", new String[]{String.valueOf(EZMainActivity.guestid)});

        data_db =new String[log.getCount()];
        int rowCnt = log.getCount();

        if(rowCnt != 0 ){
            log.moveToFirst();
            for(i = 0; i < rowCnt; i++)
            {
                data_db[i]= log.getString(0) +","+
                        log.getString(1)+","+
                        log.getString(2)+","+
                        log.getString(3)+","+
                        log.getString(4)+","+
                        log.getString(5)+","+
                        log.getString(6);
                System.out.println(data_db[i]);
                log.moveToNext();
            }

        }
        log.close();
        return data_db;

    }


    public String getezpdid()
    {
        String ezpdid = "";
        String ezpdids = "";
        // Not filtered by profid, so it covers every user's history, and ezpdid>0 skips rows with
        // no product id.
        Cursor ids = myDataBase.rawQuery("select ezpdid from searchlog where ezpdid>0 ORDER BY bdate DESC limit 3", null);
        int rowCnt = ids.getCount();

        if(rowCnt != 0 ){
            ids.moveToFirst();
            for(int i = 0; i < rowCnt; i++)
            {
                ezpdid= ids.getString(0);

                // The last id gets no comma. For example, ids 12, 7 and 5 give "12,7,5", and no
                // rows give "".
                if(i==rowCnt-1)
                    ezpdids = ezpdids + ezpdid;
                else
                    ezpdids = ezpdids + ezpdid +",";
                ids.moveToNext();
            }
        }
        ids.close();
        return ezpdids;

    }


    public void addlist(String snum,String pname,String price,String storename,String image, String url, String bdate,String dtype)
    {
        String FieldsLabel;
        String FieldsValue;
        // now is whole seconds since the epoch written as decimal text.
        Long tsLong = System.currentTimeMillis() / 1000;
        String now = tsLong.toString();

        // The url works as the key: an existing shopnote row with this url, under any profid, is
        // updated instead of a second row being added.
        boolean is_url =  checkurl(url);

        if(is_url == true){
            // A bdate shorter than 5 characters, such as "" or "0", is treated as absent and
            // replaced by the current time.
            if(bdate.length() < 5){
                FieldsValue=now;
            }else{
                FieldsValue=bdate;
            }
            // The update passes empty tkprice, tkdate and tkstore, which clears them, and leaves
            // dtype unchanged.
            updatenote(snum, pname,  price, storename, image, url,FieldsValue,"","","");

        } else {
            ContentValues recordValues = new ContentValues();
            FieldsLabel = "profid";
            recordValues.put(FieldsLabel, EZMainActivity.guestid);
            FieldsLabel = "snum";
            recordValues.put(FieldsLabel, snum);
            FieldsLabel = "pname";
            recordValues.put(FieldsLabel, pname);
            FieldsLabel = "price";
            recordValues.put(FieldsLabel,price);
            FieldsLabel = "storename";
            recordValues.put(FieldsLabel,storename);
            FieldsLabel = "image";
            recordValues.put(FieldsLabel,image);
            FieldsLabel = "url";
            recordValues.put(FieldsLabel,url);
            FieldsLabel = "bdate";
            // A new row always gets the current time; the given bdate is used only on the update
            // path.
            recordValues.put(FieldsLabel,now);
            FieldsLabel = "dtype";
            recordValues.put(FieldsLabel,dtype);
            FieldsLabel = "tkprice";
            recordValues.put(FieldsLabel,"");
            FieldsLabel = "tkdate";
            recordValues.put(FieldsLabel,"");
            FieldsLabel = "tkstore";

            recordValues.put(FieldsLabel,"");
            // A failed insert leaves the list unchanged, and the caller is not told.
            try{
                myDataBase.insert("shopnote", null, recordValues);
            }catch(Exception e)
            {

            }
        }
    }

    public void addlistlow(String snum,String pname,String price,String storename,String image, String url, String bdate, String lowpriceid, String tkprice, String tkdate, String tkstore)
    {
        String FieldsLabel;
        Long tsLong = System.currentTimeMillis() / 1000;
        String now = tsLong.toString();
        // Unlike addlist, a bdate of 5 or more characters is used on both the update and the
        // insert path.
        if(bdate.length()>=5){now=bdate;}

        boolean is_url =  checkurl(url);

        if(is_url == true){

            // On update, dtype and lowpriceid keep their stored values; only the insert path sets
            // dtype to Y and stores lowpriceid.
            updatenote(snum, pname,  price, storename, image, url,now,tkprice,tkdate,tkstore);

        } else {
            ContentValues recordValues = new ContentValues();
            FieldsLabel = "profid";
            recordValues.put(FieldsLabel, EZMainActivity.guestid);
            FieldsLabel = "snum";
            recordValues.put(FieldsLabel, snum);
            FieldsLabel = "pname";
            recordValues.put(FieldsLabel, pname);
            FieldsLabel = "price";
            recordValues.put(FieldsLabel,price);
            FieldsLabel = "storename";
            recordValues.put(FieldsLabel,storename);
            FieldsLabel = "image";
            recordValues.put(FieldsLabel,image);
            FieldsLabel = "url";
            recordValues.put(FieldsLabel,url);
            FieldsLabel = "bdate";
            recordValues.put(FieldsLabel,now);
            FieldsLabel = "dtype";
            recordValues.put(FieldsLabel,"Y");  //Y代表為通知清單資料
            FieldsLabel = "lowpriceid";
            recordValues.put(FieldsLabel,lowpriceid);
            FieldsLabel = "tkprice";
            recordValues.put(FieldsLabel,tkprice);
            FieldsLabel = "tkdate";
            recordValues.put(FieldsLabel,tkdate);
            FieldsLabel = "tkstore";
            recordValues.put(FieldsLabel,tkstore);
            try{
                myDataBase.insert("shopnote", null, recordValues);
            }catch(Exception e)
            {

            }
        }

    }







    //更新最低價資料庫
    public void updatenote(String snum,String pname,String price,String storename,String image, String url, String bdate,String tkprice, String tkdate, String tkstore)
    {
        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "profid";
        // profid is rewritten too, so an updated row moves to the current guestid.
        recordValues.put(FieldsLabel, EZMainActivity.guestid);
        FieldsLabel = "snum";
        recordValues.put(FieldsLabel, snum);
        FieldsLabel = "pname";
        recordValues.put(FieldsLabel, pname);
        FieldsLabel = "price";
        recordValues.put(FieldsLabel,price);
        FieldsLabel = "storename";
        recordValues.put(FieldsLabel,storename);
        FieldsLabel = "image";
        recordValues.put(FieldsLabel,image);
        FieldsLabel = "bdate";
        recordValues.put(FieldsLabel, bdate);
        FieldsLabel = "tkprice";
        recordValues.put(FieldsLabel, tkprice);
        FieldsLabel = "tkdate";
        recordValues.put(FieldsLabel, tkdate);
        FieldsLabel = "tkstore";
        recordValues.put(FieldsLabel, tkstore);



        try{
            FieldsLabel  = "url=?";
            // Every shopnote row with this url is rewritten. The url itself is not in the values,
            // so it stays the row key. dtype and lowpriceid are untouched.
            myDataBase.update("shopnote", recordValues, FieldsLabel, new String[]{String.valueOf(url)});
        }catch(Exception e)
        {

        }
    }

    //砍單筆資料
    public boolean dellist(String url)
    {
        // Deletes matching rows for every profid and returns true when at least one row was
        // removed.
        return myDataBase.delete("shopnote", "url=?", new String[]{String.valueOf(url)}) > 0;
    }
    public boolean dellog(String url)
    {
        return myDataBase.delete("searchlog", "url=?", new String[]{String.valueOf(url)}) > 0;
    }
    public boolean cleandellog()
    {
        // An empty where clause deletes every row in the table for all users. The result is false
        // when the table was already empty.
        return myDataBase.delete("searchlog", "", null) > 0;
    }
    public boolean delsearchlog(String kw)
    {
        return myDataBase.delete("searchkw", "kw=?", new String[]{String.valueOf(kw)}) > 0;
    }
    public boolean cleansearchlog()
    {
        // Deletes every search word for all users, like cleandellog does for searchlog.
        return myDataBase.delete("searchkw", "", null) > 0;
    }
    //砍全部資料
    public boolean cleanlist()
    {
        return myDataBase.delete("shopnote", "", null) > 0;
    }
    //記錄收尋資料
    public void addsearchlog(String snum, String pname, String price, String priceshow, String image, String url,String ezpdid)
    {
        String FieldsLabel;
        Long tsLong = System.currentTimeMillis() / 1000;
        String now = tsLong.toString();

        String SQLstr="insert into searchlog(" +
                "profid, snum, pname, price, image, url, bdate, ezpdid" +
                ") values( " +
                " '"+ EZMainActivity.guestid +"', " +
                "'"+snum+"', " +
                "'"+pname+"', " +
                "'"+price+"', " +
                "'"+image+"', " +
                "'"+url+"', " +
                "'"+now+"', " +
                "'"+ezpdid+"'" +
                " )";
        // The statement text is printed to standard output.
        System.out.println(SQLstr);

        {
            // No duplicate check is made here, so viewing the same url twice adds two searchlog
            // rows, each stamped with the current time.
            ContentValues recordValues = new ContentValues();
            FieldsLabel = "profid";
            recordValues.put(FieldsLabel, EZMainActivity.guestid);
            FieldsLabel = "snum";
            recordValues.put(FieldsLabel, snum);
            FieldsLabel = "pname";
            recordValues.put(FieldsLabel, pname);
            FieldsLabel = "price";
            recordValues.put(FieldsLabel,price);
            FieldsLabel = "image";
            recordValues.put(FieldsLabel,image);
            FieldsLabel = "url";
            recordValues.put(FieldsLabel,url);
            FieldsLabel = "bdate";
            recordValues.put(FieldsLabel,now);
            FieldsLabel = "ezpdid";
            recordValues.put(FieldsLabel,ezpdid);
            try{
                myDataBase.insert("searchlog", null, recordValues);
            }catch(Exception e)
            {

            }
        }

    }

    public String getunuser()
    {
        String trueuser="none";
        // Finds the current account as the first profile whose status is Y.
        Cursor user = myDataBase.rawQuery("select profid, EZuseKey, ezuid, nick, fbid, himage, email, status,logintime from profile " +
                " where status ='Y' limit 1", null);
        int rowCnt = user.getCount();

        if(rowCnt != 0 ) {
            user.moveToFirst();
            for (int i = 0; i < rowCnt; i++) {
                String profid=user.getString(0);
                String EZuseKey=user.getString(1);
                String ezuid=user.getString(2);
                String nick=user.getString(3);
                String fbid=user.getString(4);
                String himage=user.getString(5);
                String email=user.getString(6);
                String status=user.getString(7);
                String logintime=user.getString(8);

                // Eight fields, from profid to status, in the same layout that addunuser returns.
                trueuser = profid + "," + EZuseKey + "," + ezuid + "," + nick + "," + fbid + "," + himage + "," + email + "," + status;
                user.moveToNext();

            }
        }else{
            // When no profile has status Y, a guest profile with ezuid "0" is inserted as current,
            // and the method reads again to return that new row.
            addunuser("0","","","","");
            trueuser=getunuser();
        }
        user.close();
        return trueuser;

    }

    public String addunuser(String ezuid,String nick,String fbid,String himage,String email)
    {
        String FieldsLabel;
        String FieldsValue;
        Long tsLong = System.currentTimeMillis() / 1000;
        String now = tsLong.toString();

        // The key is "an", then the device id, then the seconds. For example, device id "x1" at
        // second 1000 gives "anx1" followed by "1000".
        FieldsValue = "an"+ EZMainActivity.DEV_id +now;


        //是新user 寫入

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "EZuseKey";
        recordValues.put(FieldsLabel, FieldsValue);

        FieldsLabel = "ezuid";
        recordValues.put(FieldsLabel, ezuid);

        FieldsLabel = "nick";
        recordValues.put(FieldsLabel, nick);

        FieldsLabel = "fbid";
        recordValues.put(FieldsLabel,fbid);

        FieldsLabel = "himage";
        recordValues.put(FieldsLabel,himage);

        FieldsLabel = "email";
        recordValues.put(FieldsLabel,email);

        FieldsLabel = "status";
        recordValues.put(FieldsLabel,"Y");

        FieldsLabel = "logintime";
        recordValues.put(FieldsLabel,"");

        try {
            myDataBase.insert("profile", null, recordValues);

        }catch(Exception e)
        {

        }
        // Follows getunuser's eight-field layout, with 1 in the profid slot and Y as the status.
        return "1,"+FieldsValue+","+ezuid+","+nick+","+fbid+","+himage+","+email+",Y";

    }

    public String updateKey()
    {
        String FieldsLabel;
        String FieldsValue;

        Long tsLong = System.currentTimeMillis() / 1000;
        String now = tsLong.toString();

        FieldsValue = "an"+ EZMainActivity.DEV_id +now;


        ContentValues recordValues = new ContentValues();
        FieldsLabel = "EZuseKey";
        recordValues.put(FieldsLabel, FieldsValue);
        FieldsLabel = "email";
        recordValues.put(FieldsLabel, "");

        // Only profid 1 gets the new key, and its email is cleared at the same time.
        myDataBase.update("profile", recordValues, "profid=1", null);

        return FieldsValue;
    }


    public String getoldkey()
    {
        String EZuseKey = "none";

        Cursor user = myDataBase.rawQuery("select EZuseKey from profile " +
                "where profid ='1' limit 1", null);
        int rowCnt = user.getCount();

        if(rowCnt != 0 ){
            user.moveToFirst();
            for (int i = 0; i < rowCnt; i++) {
                EZuseKey=user.getString(0);
                user.moveToNext();

            }
        }

        user.close();
        return EZuseKey;

    }

    public void updatemail(String email)
    {
        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "email";
        recordValues.put(FieldsLabel, email);

        // Writes to the profile whose profid equals the current guestid.
        myDataBase.update("profile", recordValues, "profid=?", new String[]{String.valueOf(EZMainActivity.guestid)});

    }

    public void updateuser(String ezuid)
    {
        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "status";
        recordValues.put(FieldsLabel, "N");

        // All profiles are set to N first and then the match to Y, so at most one ezuid group is
        // current. If no ezuid matches, none is current, and the next getunuser creates a guest
        // profile.
        myDataBase.update("profile", recordValues, "", null);

        ContentValues recordValues2 = new ContentValues();
        FieldsLabel = "status";
        recordValues2.put(FieldsLabel, "Y");

        myDataBase.update("profile", recordValues2,  "ezuid=?", new String[]{String.valueOf(ezuid)});


    }

    public void logoutuser()
    {
        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "status";
        recordValues.put(FieldsLabel, "N");

        // Same two steps as updateuser, making profid 1 the current profile.
        myDataBase.update("profile", recordValues, "", null);

        ContentValues recordValues2 = new ContentValues();
        FieldsLabel = "status";
        recordValues2.put(FieldsLabel, "Y");

        myDataBase.update("profile", recordValues2,  "profid=1" , null);


    }
    public void updatelist()
    {
        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "profid";
        recordValues.put(FieldsLabel, EZMainActivity.guestid);

        // Moves the searchlog and shopnote rows owned by profid 1 to the current guestid. When
        // guestid is 1, nothing changes.
        myDataBase.update("searchlog", recordValues,  "profid=1", null);


        ContentValues recordValues2 = new ContentValues();
        FieldsLabel = "profid";
        recordValues2.put(FieldsLabel, EZMainActivity.guestid);

        myDataBase.update("shopnote", recordValues2,  "profid=1", null);


    }



    public String checkuser(String ezuid,String email)
    {
        String trueuser="";

        Cursor user = myDataBase.rawQuery("select profid, EZuseKey, ezuid, nick, fbid, himage, email, status from profile " +
                " where ezuid  =?  limit 1", new String[]{String.valueOf(ezuid)});
        int rowCnt = user.getCount();

        // When the ezuid is found, its EZuseKey is returned and the given email is stored on that
        // profile. Otherwise the result is "" and nothing is written.
        if(rowCnt != 0 ) {
            user.moveToFirst();
            for (int i = 0; i < rowCnt; i++) {
                String profid=user.getString(0);
                String EZuseKey=user.getString(1);
                String ezuid2=user.getString(2);

                trueuser = EZuseKey;
                user.moveToNext();

            }
            String FieldsLabel;

            ContentValues recordValues2 = new ContentValues();
            FieldsLabel = "email";
            recordValues2.put(FieldsLabel, email);

            myDataBase.update("profile", recordValues2,  "ezuid=?", new String[]{String.valueOf(ezuid)});
        }
        user.close();
        return trueuser;

    }

    public void addkw(String kw,String ezpdid)
    {
        String FieldsLabel;
        Long tsLong = System.currentTimeMillis() / 1000;
        String now = tsLong.toString();
        ContentValues recordValues = new ContentValues();
        FieldsLabel = "profid";
        // Each call inserts a new row, so the same word searched twice is stored twice; getkwlog
        // groups them.
        recordValues.put(FieldsLabel, EZMainActivity.guestid);
        FieldsLabel = "kw";
        recordValues.put(FieldsLabel, kw);
        FieldsLabel = "ezpdid";
        recordValues.put(FieldsLabel,ezpdid);
        FieldsLabel = "bdate";
        recordValues.put(FieldsLabel,now);


        try{
            myDataBase.insert("searchkw", null, recordValues);
        }catch(Exception e)
        {

        }

    }

    public String[] getkwlog()
    {
        int i = 0;
        String[] data_db = null ;
        // Covers all users and gives one entry per distinct kw, at most 8. In a grouped SQLite
        // query, the plain bdate and ezpdid are taken from one row of each group.
        Cursor log = myDataBase.rawQuery("select distinct kw, ezpdid from searchkw group by kw order by bdate desc limit 8", null);

        data_db =new String[log.getCount()];
        int rowCnt = log.getCount();

        if(rowCnt != 0 ){
            log.moveToFirst();
            for(i = 0; i < rowCnt; i++)
            {
                // Each entry keeps a trailing comma, for example "tv,12,".
                data_db[i]= log.getString(0) +","+log.getString(1)+",";
                log.moveToNext();
            }

        }else{
            // Unlike the other readers, an empty result gives null here, not a zero-length array.
            data_db = null;
        }
        log.close();
        return data_db;

    }


    public String gethelp()
    {
        String help=null;

        Cursor user = myDataBase.rawQuery("select main, search, searchlog from help " +
                " where idx ='1' limit 1", null);
        int rowCnt = user.getCount();

        if(rowCnt != 0 ) {
            user.moveToFirst();
            // Overwritten by the loop; the result is "main,search,searchlog," with a trailing
            // comma, or null when there is no idx 1 row.
            help="1,1,1,";
            for (int i = 0; i < rowCnt; i++) {
                help=user.getString(0)+","+
                        user.getString(1)+","+
                        user.getString(2)+"," ;
                user.moveToNext();

            }
        }
        user.close();
        return help;

    }

    public void updatehelp(String colname,String switchon)
    {
        ContentValues recordValues = new ContentValues();
        // colname is used directly as the column name, so it must be one of the help columns such
        // as main, search, searchlog or open.
        recordValues.put(colname, switchon);

        myDataBase.update("help", recordValues, "idx=1", null);


    }

    public void resethelp()
    {
        ContentValues recordValues = new ContentValues();
        recordValues.put("main",  "1");
        recordValues.put("search",  "1");
        recordValues.put("searchlog",  "1");

        myDataBase.update("help", recordValues, "idx=1", null);
        // Resetting help also sets the tips flag back to 1.
        updatetips("1");
    }



    public boolean checkurl(String url)
    {
        // True when any shopnote row, under any profid, has this url.
        Cursor user = myDataBase.rawQuery("select url from shopnote " +
                "where url  =?  limit 1", new String[]{String.valueOf(url)});
        int rowCnt = user.getCount();
        boolean yorn=false;

        if(rowCnt != 0 ){
            user.moveToFirst();
            for(int i = 0; i < rowCnt; i++)
            {
                user.moveToNext();
                yorn=true;
            }
        }
        user.close();
        return yorn;

    }

    public boolean checkurllist(String url)
    {
        // Same query and result as checkurl.
        Cursor user = myDataBase.rawQuery("select url from shopnote " +
                "where url  =?  limit 1", new String[]{String.valueOf(url)});
        int rowCnt = user.getCount();
        boolean yorn=false;

        if(rowCnt != 0 ){
            user.moveToFirst();
            for(int i = 0; i < rowCnt; i++)
            {
                user.moveToNext();
                yorn=true;
            }
        }
        user.close();
        return yorn;

    }

    public String newhelp()
    {
        String open="3";

        boolean dberror=false;
        // A SQLiteException here means the help table or its open column is missing, and the table
        // is rebuilt below.
        try {
            Cursor user = myDataBase.rawQuery("select open from help where idx='1' limit 1", null);
            int rowCnt = user.getCount();
            if (rowCnt != 0 ) {
                user.moveToFirst();
                open = "3";
                for (int i = 0; i < rowCnt; i++) {
                    open = user.getString(0);
                    user.moveToNext();
                }
            }
            user.close();
        }catch(SQLiteException e)
        {
            dberror=true;
        }

        if(dberror) {
            myDataBase.execSQL("DROP TABLE IF EXISTS help");
            myDataBase.execSQL("CREATE TABLE help (  idx integer PRIMARY KEY,  main integer(1),  search integer(1),  searchlog integer(1),  open integer(1) );");

            ContentValues recordValues = new ContentValues();
            recordValues.put("idx",  "1");
            recordValues.put("main",  "1");
            recordValues.put("search",  "1");
            recordValues.put("searchlog",  "1");
            recordValues.put("open",  "3");
            try{
                myDataBase.insert("help", null, recordValues);
            }catch(Exception e)
            {

            }
            // A rebuilt table starts the countdown at 3 and returns "3" without counting down.
            return "3";
        }else{
            // A NULL or non-numeric open throws NumberFormatException.
            int open_int = Integer.parseInt(open);
            // Counts down one step per call. A stored 3 returns "2", then "1", then "0", and later
            // calls stay at "0". With no idx 1 row, open stays "3", the update changes nothing,
            // and every call returns "2".
            if (open_int>0 ){
                open_int--;
                ContentValues recordValues = new ContentValues();
                recordValues.put("open",  Integer.toString(open_int));
                myDataBase.update("help", recordValues, "idx=1", null);

                return Integer.toString(open_int);
            }else{
                return "0";
            }
        }

    }

    public String newtips()
    {
        String open="1";

        boolean dberror=false;

        //查詢是否有這個表格
        try {
            // Unlike newhelp, this only reads the flag and never changes it; updatetips writes it.
            Cursor user = myDataBase.rawQuery("select open from tips where idx='1' limit 1", null);
            int rowCnt = user.getCount();
            if (rowCnt != 0 ) {
                user.moveToFirst();
                open = "1";
                for (int i = 0; i < rowCnt; i++) {
                    open = user.getString(0);
                    user.moveToNext();
                }
            }
            user.close();
        }catch(SQLiteException e)
        {
            dberror=true;
        }

        //沒有就新增
        if(dberror) {
            myDataBase.execSQL("DROP TABLE IF EXISTS tips");
            myDataBase.execSQL("CREATE TABLE tips(  idx integer PRIMARY KEY, open integer(1) );");

            ContentValues recordValues = new ContentValues();
            recordValues.put("idx",  "1");
            recordValues.put("open",  "1");
            try{
                myDataBase.insert("tips", null, recordValues);
            }catch(Exception e)
            {

            }
            // A missing tips table is rebuilt with open 1, and "1" is returned.
            return "1";
        }else{
             //有表格的話 回傳判斷物件
            return open;
        }

    }
    public void updatetips(String open)
    {
        ContentValues recordValues = new ContentValues();
        recordValues.put("open",  open);
        myDataBase.update("tips", recordValues, "idx=1", null);
    }

    public String newshop()
    {
        // Stays "noshoptable" both when the table is missing and when no row has status Y; "yes"
        // means at least one does.
        String NewShop="noshoptable";
        boolean dberror=false;
        try {
            Cursor user = myDataBase.rawQuery("select merchant_id from shopset where status='Y' limit 1", null);

            int rowCnt = user.getCount();
            if (rowCnt != 0 ) {
                user.moveToFirst();
                for (int i = 0; i < rowCnt; i++) {
                    NewShop = "yes";
                    user.moveToNext();
                }
            }
            user.close();
        }catch(SQLiteException e)
        {
            dberror=true;
        }

        if(dberror) {
            myDataBase.execSQL("DROP TABLE IF EXISTS shopset");
            // Rebuilt empty, so later calls return "noshoptable" until updateshop adds merchants.
            myDataBase.execSQL("CREATE TABLE shopset (  merchant_id integer PRIMARY KEY,  storename varchar(200),  status varchar(1) , now varchar(1) );");
        }
        return NewShop;
    }

    public String getshopset()
    {
        String shopset="nolist";

        // Selects merchants that are both switched on (status Y) and current (now Y). For example,
        // ids 3 and 8 give "3,8", and none gives "nolist".
        Cursor user = myDataBase.rawQuery("select merchant_id from shopset where status='Y' and now='Y'", null);
        int rowCnt = user.getCount();
        if(rowCnt != 0 ){
            user.moveToFirst();
            for(int i = 0; i < rowCnt; i++)
            {
                String mid=user.getString(0);
                if(i>0){
                    shopset=shopset+","+mid;
                }else{
                    shopset=mid;
                }

                user.moveToNext();
            }
        }
        user.close();
        return shopset;
    }

    public String getshopall()
    {
        String shopset="";

        // Entries are "id##name##N" joined by ",,", for example "3##A##N,,8##B##N", or "" when
        // none has now Y. Each entry ends in N whatever status is stored.
        Cursor user = myDataBase.rawQuery("select merchant_id, storename from shopset where now='Y'", null);
        int rowCnt = user.getCount();
        if(rowCnt != 0 ){
            user.moveToFirst();
            for(int i = 0; i < rowCnt; i++)
            {
                String mid=user.getString(0);
                String storename=user.getString(1);
                if(i>0){
                    shopset=shopset+",,"+mid+"##"+storename+"##N";
                }else{
                    shopset=mid+"##"+storename+"##N";
                }

                user.moveToNext();
            }
        }
        user.close();
        return shopset;
    }



    public boolean ckshopstatus()
    {
        boolean shopcheck=false;
        // Starts true and is cleared only after the query finishes, so any SQLiteException leads
        // to the rebuild.
        boolean dberror=true;

        try {
            Cursor user = myDataBase.rawQuery("select status from shopstatus where status='Y' limit 1", null);
            int rowCnt = user.getCount();
            if (rowCnt != 0 ) {
                user.moveToFirst();
                for (int i = 0; i < rowCnt; i++) {

                    shopcheck=true;
                    user.moveToNext();
                }
            }
            user.close();
            dberror=false;
        }catch(SQLiteException e)
        {
            //找不到資料表
            dberror=true;
        }


        if(dberror) {
            myDataBase.execSQL("DROP TABLE IF EXISTS shopstatus");
            // The rebuilt table holds one row, idx 1 with status N, and the method returns false.
            myDataBase.execSQL("CREATE TABLE shopstatus (  idx integer PRIMARY KEY, status varchar(1) );");

            ContentValues recordValues = new ContentValues();
            recordValues.put("idx",  "1");
            recordValues.put("status",  "N");
            try{
                myDataBase.insert("shopstatus", null, recordValues);
            }catch(Exception e)
            {

            }
        }
        return shopcheck;
    }

    /**
     * Returns the merchant's stored status, or "N" when it is new. An existing row gets the new
     * name and now Y; a new row is inserted switched off with now Y. Since cleanshopset sets now
     * to N on every row, now Y marks merchants passed here since the last clean.
     */
    public String updateshop(String merid,String name)
    {

        String Fstatus="N";
        boolean getmerid=false;

        Cursor user = myDataBase.rawQuery("select status from shopset where merchant_id=? limit 1", new String[]{String.valueOf(merid)});
        int rowCnt = user.getCount();
        if(rowCnt != 0 ){
            user.moveToFirst();
            for(int i = 0; i < rowCnt; i++)
            {
                Fstatus = user.getString(0);
                user.moveToNext();
                getmerid=true;

            }
        }
        user.close();

        if(getmerid){
            String FieldsLabel;

            ContentValues recordValues = new ContentValues();
            FieldsLabel = "storename";
            recordValues.put(FieldsLabel, name);

            FieldsLabel = "now";
            recordValues.put(FieldsLabel,  "Y");
            myDataBase.update("shopset", recordValues,  "merchant_id=?", new String[]{String.valueOf(merid)});

        }else{
            String FieldsLabel;
            ContentValues recordValues = new ContentValues();
            FieldsLabel = "merchant_id";
            recordValues.put(FieldsLabel, merid);
            FieldsLabel = "storename";
            recordValues.put(FieldsLabel, name);
            FieldsLabel = "status";
            recordValues.put(FieldsLabel,  "N");
            FieldsLabel = "now";
            recordValues.put(FieldsLabel,  "Y");
            try{
                myDataBase.insert("shopset", null, recordValues);
            }catch(Exception e)
            {

            }
        }
        return Fstatus;

    }
    public void changeshopset(String merid,String instatus)
    {

        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "status";
        recordValues.put(FieldsLabel,  instatus);
        // Sets one merchant's status, which getshopset and newshop read.
        myDataBase.update("shopset", recordValues,  "merchant_id=?", new String[]{String.valueOf(merid)});


    }

    public void cleanshopset()
    {

        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "now";
        recordValues.put(FieldsLabel,  "N");
        // An empty where clause updates every shopset row.
        myDataBase.update("shopset", recordValues,  "", null);

    }


    public void changeshopstatus(String instatus)
    {

        String FieldsLabel;

        ContentValues recordValues = new ContentValues();
        FieldsLabel = "status";
        recordValues.put(FieldsLabel,  instatus);
        // Writes the single idx 1 row, which ckshopstatus reads.
        myDataBase.update("shopstatus", recordValues,  "idx=1", null);




    }

    /**
     * Counts the days of use per ezid within the current month. For example, stored count 4 on day
     * 10: a call on day 11 of the same month stores and returns 5, a second call that day returns
     * 5, and a call in a new month stores and returns 1.
     */
    public String newlogincount(String ezid)
    {
        String count="1",dmon="0",dday="0";
        boolean errocode=false;
        try {
            Cursor user = myDataBase.rawQuery("select count, dmon, dday from logincount where ezid=? limit 1",
                    new String[]{String.valueOf(ezid)});
            int rowCnt = user.getCount();
            if (rowCnt != 0 ) {
                user.moveToFirst();
                // With a row found, all three values come from it. With no row for this ezid, dmon
                // stays "0" and differs from the current month, the update matches nothing, and
                // a row at count 1 is inserted.
                dday=dmon=count="0";
                for (int i = 0; i < rowCnt; i++) {
                    count = user.getString(0);
                    dmon = user.getString(1);
                    dday = user.getString(2);
                    user.moveToNext();
                }
            }
            user.close();
        }catch(SQLiteException e)
        {
            errocode=true;
        }

        if(errocode) {
            myDataBase.execSQL("DROP TABLE IF EXISTS logincount");
            // ezid is the primary key, so each id has at most one row.
            myDataBase.execSQL("CREATE TABLE logincount (  ezid integer PRIMARY KEY,  count integer(2),  dmon varchar(2), dday varchar(2)  );");

            ContentValues recordValues = new ContentValues();
            recordValues.put("ezid",  ezid);
            recordValues.put("count",  "1");
            recordValues.put("dmon",  EZMainActivity.dmon);
            recordValues.put("dday",  EZMainActivity.dday);
            try{
                myDataBase.insert("logincount", null, recordValues);
            }catch(Exception e)
            {

            }
            return "1";
        }else{
            int this_count = Integer.parseInt(count);
            if(dmon.equals(EZMainActivity.dmon)){
                if(dday.equals(EZMainActivity.dday)){
                    // A call on the same day returns the stored count and writes nothing.
                    return count;
                }else{
                    this_count++;
                    ContentValues recordValues = new ContentValues();
                    recordValues.put("count",  Integer.toString(this_count));
                    recordValues.put("dday",  EZMainActivity.dday);
                    myDataBase.update("logincount", recordValues, "ezid= ?", new String[]{String.valueOf(ezid)});
                }
            }else{
                this_count=1;
                ContentValues recordValues = new ContentValues();
                recordValues.put("count",  Integer.toString(this_count));
                recordValues.put("dmon",  EZMainActivity.dmon);
                recordValues.put("dday",  EZMainActivity.dday);
                // An update that changes 0 rows means this ezid has no row yet, so one is inserted
                // with count 1 and today's month and day.
                if (myDataBase.update("logincount", recordValues, "ezid= ?", new String[]{String.valueOf(ezid)}) == 0) {
                    recordValues.put("ezid",  ezid);
                    myDataBase.insert("logincount", null, recordValues);
                }
            }
            return Integer.toString(this_count);
        }

    }



}
