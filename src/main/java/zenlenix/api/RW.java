/*
 * Reads and writes one small text file in shared storage, choosing the storage route by API level.
 * On API 30 and above, Write and Read hand off to Write11 and Read11 before any permission check.
 * Those methods find the item in the MediaStore Downloads collection by its TITLE. Below API 30,
 * both methods check the two external storage permissions, can request the missing ones from an
 * Activity, and then use direct file I/O under the external storage root. CheckWRPermissionIsBan
 * and OpenSettingView let a caller check the permissions ahead of time or send the user to the
 * app's settings screen. Every read path returns only the first line of the file.
 */
package zenlenix.api;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RW {

    /**
     * Returned by Read when permissions are missing or reading throws. It is public and not final,
     * so a caller can assign a value that tells failure apart from the "" returned for a missing
     * file.
     */
    public static String FAILED_STR = "";
    /**
     * MIME type stored only when Write11 inserts a new Downloads row.
     */
    private static final String FILE_MIME_TYPE = "application/octet-stream";

    /**
     * Returns true only when both storage permissions are granted; false means at least one is
     * missing. With asReqIfFailed set, it also requests just the missing ones, which needs context
     * to be an Activity. Unlike Write and Read, it makes no API-level check.
     */
    public static boolean CheckWRPermissionIsBan(Context context, boolean asReqIfFailed){
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        List<String> permissionsResult = CheckPermissionIsBan(context, permissions);
        if(permissionsResult.size()>0){
            if(asReqIfFailed) ReqPermission(context, permissionsResult.toArray(new String[0]) );
            return false;
        }
        return true;
    }
    /**
     * Opens the system details screen for this app, where the user can grant permissions that were
     * denied earlier. FLAG_ACTIVITY_NEW_TASK lets the call start the activity from a non-Activity
     * context.
     */
    public static void OpenSettingView(Context context){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Returns true on success. On API 30 and above the result comes from Write11. Below that,
     * missing permissions return false and can trigger a request, and any exception during the
     * write is caught and turned into false.
     */
    public static boolean Write(Context context, String folderName, String fileName, String strData, boolean asReqIfFailed){
        try{
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            if(IsAndroid11()){
                return Write11( context,  folderName,  fileName,  strData);
            }

            List<String> permissionsResult = CheckPermissionIsBan(context, permissions);
            if(permissionsResult.size()>0){
                if(asReqIfFailed) ReqPermission(context, permissionsResult.toArray(new String[0]) );
                return false;
            }

            // The target path is the external storage root, then folderName, then fileName.
            String rootPath = GetPath() + "/" + folderName + "/" + fileName;
            File file = new File(rootPath);
            if (file.exists() == false) {
                file.mkdirs();
            }
            if (file.exists() == false) {
                file.createNewFile();
            }
            // Deleting and then recreating the file makes the new data replace the old content
            // instead of being appended to it.
            if (file.exists()) {
                file.delete();//清除原档案内容
            }

            file.createNewFile();//重新建立档案
            FileOutputStream stream = new FileOutputStream(file);
            // The data is written in a single call, encoded explicitly as UTF-8.
            byte[] data = strData.getBytes(StandardCharsets.UTF_8);
            stream.write(data);
            stream.close();
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Possible results below API 30: FAILED_STR when permissions are missing or reading throws, ""
     * when the file does not exist, and otherwise the first line. readLine gives null for an empty
     * file, so null can also come back.
     */
    public static String Read(Context context, String folderName, String fileName, boolean asReqIfFailed){

        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // On API 30 and above, no permission check is made and the result is whatever Read11
        // returns.
        if(IsAndroid11()){
            return Read11( context,  folderName,  fileName);
        }

        List<String> permissionsResult = CheckPermissionIsBan(context, permissions);
        if(permissionsResult.size()>0){
            if(asReqIfFailed) ReqPermission(context, permissionsResult.toArray(new String[0]) );
            return FAILED_STR;
        }

        String rootPath = GetPath() + "/" + folderName + "/" + fileName;
        File file = new File(rootPath);
        if(!file.exists()){
            return "";
        }
        String readStr = "";
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufReader = new BufferedReader(fileReader);
            // Only the first line is read.
            readStr = bufReader.readLine();
            bufReader.close();
        } catch (Exception e){
            return FAILED_STR;
        }
        return readStr;
    }

    /**
     * True on API level 30 (VERSION_CODES.R) and later. This one test decides between the
     * MediaStore route and direct file access.
     */
    static boolean IsAndroid11(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Root of shared external storage, on which the direct-file paths in Write and Read are built.
     */
    static String GetPath(){
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Casts context to Activity, so a non-Activity context throws ClassCastException here. Every
     * request uses request code 0, so the permission result callback cannot tell which caller
     * asked.
     */
    static void ReqPermission(Context context, String[] permissionList){
        ActivityCompat.requestPermissions((Activity)context, permissionList, 0);
    }

    /**
     * Collects the entries of permissionList that are not yet granted, keeping their input order.
     * An empty list means all of them are granted.
     */
    static List<String> CheckPermissionIsBan(Context context, String[] permissionList){
        List<String> ls = new ArrayList<String>();
        for(String permission : permissionList){
            if(ContextCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED){
                ls.add(permission);
            }
        }
        return ls;
    }

    /**
     * Queries the Downloads collection for rows whose TITLE equals fileName and uses the first
     * match. It returns that item's first line, null if the item is empty, and "" when no row
     * matches or opening or reading throws IOException.
     */
    static String Read11(Context context, String folderName, String fileName){
        final Uri downloadCollection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                downloadCollection,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.TITLE + "=?",
                new String[]{fileName},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            // Appending the row id to the collection URI gives a content URI for that single item.
            // The cursor is closed at once because only the id was needed.
            Uri existingUri =  ContentUris.withAppendedId(downloadCollection, cursor.getLong(0));
            cursor.close();
            InputStream in = null;
            BufferedReader reader = null;
            String retString = "";
            try {
                in = resolver.openInputStream(existingUri);
                if (in != null) {
                    reader = new BufferedReader(new InputStreamReader(in));
                    retString = reader.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both closes sit in finally, so the reader and the stream are released even when
                // readLine throws.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return retString;
        }
        // Reached when the query found no row or returned null. The cursor is closed here because
        // the branch above only closes it after a match.
        if (cursor != null) cursor.close();

        return "";
    }

    /**
     * Overwrites the Downloads row that Read11 finds for fileName. When there is none, it inserts
     * one under Download/folderName, with TITLE and DISPLAY_NAME both set to fileName.
     */
    static boolean Write11(Context context, String folderName, String fileName, String strData){
        final ContentResolver resolver = context.getContentResolver();
        final Uri downloadCollection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // These values are used only when a new row has to be inserted. A row that already exists
        // keeps its own path and name.
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, FILE_MIME_TYPE);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + folderName);
        Cursor cursor = resolver.query(downloadCollection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.TITLE + "=?", new String[]{fileName}, null);
        // Reuses the first row that has the same TITLE, so repeated writes overwrite one item
        // instead of adding duplicates. insert can return null, which leads to the final return
        // false.
        Uri fileUri = cursor != null && cursor.moveToFirst()
                ? ContentUris.withAppendedId(downloadCollection, cursor.getLong(0))
                : resolver.insert(downloadCollection, values);
        if (cursor != null) cursor.close();

        if (fileUri != null) {
            OutputStream writeStream = null;
            try {
                // Mode "wt" truncates the existing content before writing, so shorter data leaves
                // no old bytes behind.
                writeStream = resolver.openOutputStream(fileUri, "wt");
                if (writeStream != null) {
                    // getBytes() without an argument encodes with the platform default charset.
                    writeStream.write(strData.getBytes());
                    // Returning from inside try still runs the finally block, which closes the
                    // stream.
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                // An IOException from opening or writing is printed and then falls through to
                // return false.
                e.printStackTrace();
            }finally{
                if (writeStream != null) {
                    try {
                        writeStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

}
