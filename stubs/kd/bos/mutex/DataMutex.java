/*
 * Stand-in for the hosting platform's data lock: a lock on a record of an entity, held by an
 * owner until released. Kept in the store ("locks"), so that a lock outlives one run.
 */
package kd.bos.mutex;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class DataMutex {

    /** Takes the lock; false when another owner holds it. */
    public static boolean require(String entity, Object id, String owner) {
        JSONObject locks = Store.current().section("locks");
        String key = entity + ":" + id;
        String holder = locks.getString(key);
        if (holder != null && !holder.equals(owner)) {
            return false;
        }
        locks.put(key, owner);
        return true;
    }

    public static void release(String entity, Object id) {
        Store.current().section("locks").remove(entity + ":" + id);
    }
}
