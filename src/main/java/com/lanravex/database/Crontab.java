/*
 * Persists timer entries for one switch position of a controller in the crontab table. Each method
 * opens the shared database, runs one insert, update, query or delete, and closes it again. Rows
 * are keyed by id and looked up by device_id and position.
 */
package com.lanravex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanravex.entity.CrontabInfo;

import java.util.ArrayList;

/**
 * 定时任务存储操作
 * 1. 新增定时任务
 * 2. 移除定时任务
 * 3. 获取定时任务
 *
 * */
public class Crontab extends Base{
    public Crontab(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public Crontab(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public void store(CrontabInfo crontab){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cvCrontab = new ContentValues();
        cvCrontab.put("device_id", crontab.getDeviceId());
        cvCrontab.put("position", crontab.getPosition());
        cvCrontab.put("opentime", crontab.getOpenTime());
        cvCrontab.put("closetime", crontab.getCloseTime());
        cvCrontab.put("weeks", crontab.getWeekStr());
        cvCrontab.put("enable", true);

        // An id of 0 marks an unsaved entry and inserts a new row; any other id updates that row,
        // and an id with no row changes nothing. Every save writes enable as true, so re-saving a
        // disabled entry enables it again.
        if(crontab.getId() == 0){
            db.insert("crontab", null, cvCrontab);
        }else{
            String []args = { String.valueOf(crontab.getId()) };
            db.update("crontab", cvCrontab, "id=?", args);
        }
        db.close();
    }

    /**
     * 获取CU的定时计划
     *
     * @param   deviceId      控制器ID
     * @param   position      位置
     * */
    public ArrayList<CrontabInfo> fetchCrontabs(int deviceId, int position){
        SQLiteDatabase db = this.getWritableDatabase();
        String []columns = {"id","device_id","position","opentime","closetime","weeks","enable"};
        String []args = { String.valueOf(deviceId), String.valueOf(position) };
        // Returns the entries for one position in creation order; an unmatched pair gives an empty
        // list.
        Cursor cur = db.query("crontab", columns, "device_id=? and position=?",
                              args, null, null, "id asc");
        ArrayList<CrontabInfo> crontabs = new ArrayList<CrontabInfo>();
        while(cur.moveToNext()) {
            CrontabInfo crontab = new CrontabInfo();
            crontab.setId(cur.getInt(0));
            crontab.setDeviceId(cur.getInt(1));
            crontab.setPosition(cur.getInt(2));
            crontab.setOpenTime(cur.getString(3));
            crontab.setCloseTime(cur.getString(4));
            crontab.setWeekStr(cur.getString(5));
            // enable is read back as an integer, so the stored 1 or 0 becomes true or false.
            crontab.setEnable(cur.getInt(6) != 0);
            crontabs.add(crontab);
        }
        cur.close();
        db.close();
        return crontabs;
    }

    /**
     * 移除一个定时任务
     * */
    public boolean remove(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // id is an int formatted with %d, so only digits and a sign reach the SQL. The result is
        // true even when no row matched.
        String sql = String.format("delete from crontab where id=%d", id);
        db.execSQL(sql);
        db.close();
        return true;
    }

    /**
     * 保存任务运行状态
     * */
    public void storeStatus(final int id, boolean enable){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Changes only the enable column and leaves the schedule fields untouched.
        cv.put("enable", enable);
        String []args = { String.valueOf(id) };
        db.update("crontab", cv, "id=?", args);
        db.close();
    }
}
