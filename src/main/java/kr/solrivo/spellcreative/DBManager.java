/*
 * Keeps one SQLite table, DATA_LIST_1, whose rows hold a child name, a phone number and a history
 * number keyed by an auto-increment _id. Callers pass complete SQL strings to insert, update and
 * delete. The select methods read one column of a row by id and rely on the column order _id,
 * childName, phoneNumber, SmshisNum (indexes 0 to 3). print_List_Save_Data also copies every row
 * into three lists held by VariableHandler.
 */
package kr.solrivo.spellcreative;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {

    public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sb = "CREATE TABLE DATA_LIST_1( _id INTEGER PRIMARY KEY AUTOINCREMENT, childName TEXT, phoneNumber TEXT, SmshisNum TEXT);";
        db.execSQL(sb);
    }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, losing all its rows, and recreates it empty.
            db.execSQL("DROP TABLE DATA_LIST_1");
            onCreate(db);
        }

        public void createTable() {

            SQLiteDatabase mDB = getWritableDatabase();

            // IF NOT EXISTS lets this run after onCreate has already made the table, leaving
            // existing rows untouched.
            String sb = "CREATE TABLE IF NOT EXISTS DATA_LIST_1( _id INTEGER PRIMARY KEY AUTOINCREMENT, childName TEXT, phoneNumber TEXT, SmshisNum TEXT);";
            mDB.execSQL(sb);
            mDB.close();
        }

        /**
         * Runs the caller's statement as given and then closes the database; update and delete
         * behave the same way.
         */
        public void insert(String query) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query);
            db.close();
        }



        public void update(String query) {

            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query);
            db.close();
        }



        public void delete(String query) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query);
            db.close();
        }


        public String select_Phone_Data(int id) {
            String ret_phoneNumber = "";
            SQLiteDatabase mDB = getWritableDatabase();
            // Reads only the first matching row, and an unknown id returns an empty string. Unlike
            // select_phone_Data, this method leaves the database open.
            Cursor mCursor = mDB.rawQuery("select * from DATA_LIST_1 where _id = " + id + ";", null);

            if (mCursor.moveToFirst()) {

                // childName phoneNumber SmshisNum
                ret_phoneNumber = mCursor.getString(2);
            }

            mCursor.close();
            return ret_phoneNumber;
        }


        public String select_Chrild_Data(int id) {
            String ret_childName = "";
            SQLiteDatabase mDB = getWritableDatabase();
            Cursor mCursor = mDB.rawQuery("select * from DATA_LIST_1 where _id = " + id + ";", null);

            if (mCursor.moveToFirst()) {

                // childName phoneNumber SmshisNum
                ret_childName = mCursor.getString(1);
            }

            mCursor.close();
            return ret_childName;
        }


        // 리스트 저장된 데이터 개수 가져오기
        public String get_count() {

            SQLiteDatabase mDb = getWritableDatabase();
            String sql = "select count(*) from DATA_LIST_1";
            Cursor mCursor = mDb.rawQuery(sql, null);
            mCursor.moveToFirst();
            // count(*) always returns one row, so moveToFirst succeeds even on an empty table,
            // which gives "0".
            String count = mCursor.getString(0);

            mCursor.close();

            return count;
        }


        // 저장된 행 개수 가져오기
        public int get_index() {
            // Same count as get_count, but returned as an int, and this method closes the
            // database.
            SQLiteDatabase mDb = getReadableDatabase();
            String sql = "select count(*) from DATA_LIST_1";
            Cursor mCursor = mDb.rawQuery(sql, null);
            mCursor.moveToFirst();
            int count = mCursor.getInt(0);

            mCursor.close();
            mDb.close();
            return count;
        }


        //_id 의 smshisNum값을 가져오기
        public String select_smshis_Data(int id) {
            String result = "";

            SQLiteDatabase mDB = getReadableDatabase();
            Cursor mCursor = mDB.rawQuery("select * from DATA_LIST_1 where _id = " + id + ";", null);

            // Appends column 3 of each matching row. Because _id is the primary key there is at
            // most one, so the result is that value, or "" for an unknown id, or the text "null"
            // when the column is NULL.
            while (mCursor.moveToNext()) {

                //childName phoneNumber SmshisNum
                result += mCursor.getString(3);
            }

            mCursor.close();
            mDB.close();
            return result;
        }

        //_id 의 phoneNumber값을 가져오기
        public String select_phone_Data(int id) {
            String result = "";

            SQLiteDatabase mDB = getReadableDatabase();
            Cursor mCursor = mDB.rawQuery("select * from DATA_LIST_1 where _id = " + id + ";", null);

            // Same pattern with column 2, phoneNumber: one value, or "" for an unknown id.
            while (mCursor.moveToNext()) {

                //childName phoneNumber SmshisNum
                result += mCursor.getString(2);
            }

            mCursor.close();
            mDB.close();
            return result;
        }


        //_id 의 childName값을 가져오기
        public String select_chrid_Data(int id) {
            String result = "";

            SQLiteDatabase mDB = getReadableDatabase();
            Cursor mCursor = mDB.rawQuery("select * from DATA_LIST_1 where _id = " + id + ";", null);

            // Same pattern with column 1, childName.
            while (mCursor.moveToNext()) {

                //childName phoneNumber SmshisNum
                result += mCursor.getString(1);
            }

            mCursor.close();
            mDB.close();
            return result;
        }


        //해당 쿼리의 디비내역 아웃풋 표시
        public String print_List_Save_Data()
        {

            String result = "";

            SQLiteDatabase mDB = getReadableDatabase();
            Cursor mCursor = mDB.rawQuery("select * from DATA_LIST_1", null);

            while (mCursor.moveToNext()) {

                // Each row adds a line such as "1 : childName = A, phoneNumber = P, SmshisNum = 7"
                // followed by a newline.
                result += mCursor.getInt(0) + " : "+"childName = " + mCursor.getString(1) +", phoneNumber = " + mCursor.getString(2) + ", SmshisNum = " + mCursor.getString(3) +"\n";

                System.out.print("_____cursor1:" +mCursor.getString(1));
                System.out.print("_____cursor2:" +mCursor.getString(2));
                System.out.print("_____cursor3:" +mCursor.getString(3));

                //아래 array리스트변수에 디비내역 저장
                VariableHandler.smschil_dblist.add(mCursor.getString(1));
                VariableHandler.phoneNumber_dblist.add(mCursor.getString(2));
                VariableHandler.smshisNum_dblist.add(mCursor.getString(3));
            }

            mCursor.close();
            mDB.close();
            return result;
        }
}
