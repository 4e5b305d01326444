/*
 * Saves and loads scenes in the scene table; each scene is a named, per-controller set of switch
 * states. store packs the boolean status array into a text of '0' and '1' characters and fetchList
 * unpacks it, with position i of the text standing for array element i.
 */
package com.lanravex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanravex.entity.SceneInfo;

import java.util.ArrayList;

/**
 * 情景模式存储操作
 * 1. 新增、修改模式
 * 2. 获取模式列表
 *
 * */

public class Scene extends Base{

    public Scene(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public Scene(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public void store(SceneInfo scene){
        SQLiteDatabase db = this.getWritableDatabase();
        String status = "";
        // Exactly 16 flags are written, so getStatus() must have at least 16 entries; for example,
        // true at 0 and 2 only gives "1010000000000000".
        for(int i = 0; i < 16; ++i){
            status += scene.getStatus()[i] ? "1" : "0";
        }
        ContentValues cvScene = new ContentValues();
        cvScene.put("device_id", scene.getDeviceId());
        cvScene.put("name", scene.getName());
        cvScene.put("icon", scene.getIcon());
        cvScene.put("status", status);
        if(scene.getId() == 0){
            // Insert failures are logged and dropped, so the caller gets no signal; updates are
            // not wrapped.
            try {
                db.insert("scene", null, cvScene);
            }catch(Exception ex){
                Log.d("====Scene====", ex.getMessage());
            }
        }else{
            String []args = { String.valueOf(scene.getId()) };
            db.update("scene", cvScene, "id=?", args);
        }
        db.close();
    }
    
    /**
     * 获取情景模式
     * */
    public ArrayList<SceneInfo> fetchList(int deviceId){
        SQLiteDatabase db = this.getWritableDatabase();
        String []columns = { "id", "device_id", "name", "icon", "status" };
        String []args = { String.valueOf(deviceId) };
        Cursor cur  = db.query("scene", columns, "device_id=?",
                               args, null, null, "id asc");
        ArrayList<SceneInfo> scenes = new ArrayList<SceneInfo>();
        while(cur.moveToNext()){
            SceneInfo scene = new SceneInfo();
            scene.setId(cur.getInt(0));
            scene.setDeviceId(cur.getInt(1));
            scene.setName(cur.getString(2));
            scene.setIcon(cur.getInt(3));
            String status = cur.getString(4);
            // Unpacking stops at the shorter of the text and the array. Any character other than
            // '1' reads as false, and elements beyond the text keep the value the new SceneInfo
            // started with.
            for(int i = 0; i < status.length() && i < scene.getStatus().length; ++i){
                scene.getStatus()[i] = status.charAt(i) == '1';
            }
            scenes.add(scene);
        }
        cur.close();
        db.close();

        return scenes;
    }
}
