/*
 * Exposes a process-wide SharedObjectStore to other processes through ContentProvider.call, so a
 * Bundle can be read, stored or removed by key. The row-based provider methods do nothing.
 */
package cn.syvofen.support.base.multiprocess;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import shareobj.SharedObjectStore;

public class KShareObjProvider extends ContentProvider {
   @Override
   public Bundle call(String method, String key, Bundle value) {
      // An empty method or key returns null without touching the store.
      if (!TextUtils.isEmpty(method) && !TextUtils.isEmpty(key)) {
         // An unknown method, and put, return this empty Bundle rather than null.
         Bundle result = new Bundle();
         if ("get".equals(method)) {
            // get and remove return whatever Bundle the store gives back for the key.
            result = SharedObjectStore.getInstance().get(key);
         } else if ("put".equals(method)) {
            SharedObjectStore.getInstance().put(key, value);
         } else if ("remove".equals(method)) {
            result = SharedObjectStore.getInstance().remove(key);
         }
         return result;
      }
      return null;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public String getType(Uri uri) {
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
