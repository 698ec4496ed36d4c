/*
 * Turns Base64 text into files in the app's private storage, and bitmaps into Base64 PNG text.
 * decodeFile writes into a fixed subfolder of getFilesDir and decodeInternalFile into the private
 * getDir("InternalDownload") folder. Both write under the filename field and return the written
 * path, or "" on an IOException. The two- and three-argument constructors set that filename and
 * create the subfolder. The context-only constructor sets neither, so getFile must supply a
 * filename before either decode method runs.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class EncodeDecode64 {

    private String TAG = "base64";
    String strFile;
    File decoded,filesDir;
    Context context;
    File file,mydir;
    /**
     * filename is the name both decode methods write under; fullpath and d_path keep the last path
     * produced and are what those methods return.
     */
    String fullpath,filename,path,d_path,filePath;

    public EncodeDecode64(Context context,String filename) {
        this.context = context;
        this.filename = filename;

        filesDir = context.getFilesDir();

        mydir = new File(filesDir.getAbsolutePath() + "/SeafarerPortalNauticFleet");
        mydir.mkdirs(); //Create folder.

    }

    public EncodeDecode64( String filePath,Context context,String filename) {
        this.filePath = filePath;
        this.context = context;
        this.filename = filename;

        filesDir = context.getFilesDir();

        mydir = new File(filesDir.getAbsolutePath() + "/SeafarerPortalNauticFleet");
        mydir.mkdirs(); //Create folder.

    }
    public EncodeDecode64(Context context) {

        this.context = context;
    }

    /**
     * Returns a File directly in getFilesDir, not the subfolder, and also overwrites the context
     * and filename fields, so later decodeFile and decodeInternalFile calls write under this new
     * name.
     */
    public File getFile(Context context, String filename) {
        this.context = context;
        this.filename = filename;
        filesDir = context.getFilesDir();
        return new File(filesDir.getAbsolutePath(), filename);

    }

    public String decodeFile(String encodedData) {


        try {
            // Only IOException is caught below, so malformed Base64 makes decode throw
            // IllegalArgumentException to the caller instead of returning "".
            byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);

            filesDir = context.getFilesDir();
            mydir = new File(filesDir.getAbsolutePath() + "/SeafarerPortalNauticFleet");
            // Checked again here because the context-only constructor never creates the subfolder.
            if(!mydir.exists()){
                Log.i(TAG, "directory created");
                mydir.mkdirs(); //Create folder.
            }

            // Built by concatenation to match new File(mydir, filename), since filesDir is already
            // absolute; this string is the success return value.
            fullpath = filesDir.getAbsolutePath() + "/SeafarerPortalNauticFleet/" + filename;

            File output = new File(mydir,filename);
            FileOutputStream outStream = new FileOutputStream(output);
            outStream.write(decodedBytes);
            outStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            return "";

        }
        return fullpath;

    }

    /**
     * Writes into a getDir directory that is separate from the SeafarerPortalNauticFleet
     * subfolder. Returns the path of the written file, or "" when writing fails.
     */
    public String decodeInternalFile(String encodedData) {
        try {

            // getDir creates the folder when it does not exist, so no mkdirs call is needed on
            // this path.
            decoded = context.getDir("InternalDownload",
                    Context.MODE_PRIVATE);
            d_path = decoded.getAbsolutePath();

            // Decoded file path
            d_path = d_path + "/" + filename;

            Log.i(TAG, "Internal path :" + d_path);

            byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);
            FileUtils.writeByteArrayToFile(new File(d_path), decodedBytes);

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return d_path;
    }


    //storing the bitmap as a PNG in the app's files directory
    public String decodeExternalBitmapFile(Bitmap image, String filename) {
        try {
            filesDir = context.getFilesDir();
            mydir = new File(filesDir.getAbsolutePath() + "/SeafarerPortalNauticFleet");
            if(!mydir.exists()){
                Log.i(TAG, "directory created");
                mydir.mkdirs(); //Create folder.
            }

            fullpath = filesDir.getAbsolutePath() + "/SeafarerPortalNauticFleet/" + filename;
            File output = new File(mydir,filename);

            // Uses the filename parameter, not the field, so the name used by the decode methods
            // is left alone; d_path equals fullpath because mydir's string form is its absolute
            // path.
            d_path = mydir+"/"+ filename;
            FileOutputStream fOut = new FileOutputStream(output);
            // for allowing transparency
            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return d_path;
    }

    public String encodeFileToBase64Bitmap(Bitmap bitmap) {
        try {
            //resize the original bitmap,to prevent  the out of memory exception

            Bitmap resizedBitmap = getResizedBitmap(bitmap, 500 );
            ByteArrayOutputStream bytArrOS = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument, so this 100 and the fallback's 50
            // encode the same bitmap identically.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytArrOS);

            return Base64.encodeToString(bytArrOS.toByteArray(),Base64.DEFAULT);
        }
        catch (Exception e) {

            // Any failure while resizing or compressing falls back to encoding the original,
            // unresized bitmap.
            ByteArrayOutputStream bytArrOS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, bytArrOS);

            return Base64.encodeToString(bytArrOS.toByteArray(),Base64.DEFAULT);
        }


    }


    /**
     * @return the resized bitmap
     * @params original bitmap and the max size you want
     */
    public Bitmap getResizedBitmap(Bitmap bm, int maxSize) {
        // Scales so the longer side becomes maxSize while keeping the aspect ratio, so small
        // images are enlarged as well as large ones shrunk. With maxSize 500, 1000x500 has ratio
        // 2.0 and becomes 500x250, and 400x800 has ratio 0.5 and becomes 250x500. A square 300x300
        // has ratio 1, takes the else branch and becomes 500x500.
        int width = bm.getWidth();
        int height = bm.getHeight();

        float ratio = (float) width / height;

        if (ratio > 1){
            //landscape
            width = maxSize;
            // The int cast truncates: 900x700 gives 500 / 1.2857 = 388.88, stored as 388.
            height = (int) (width / ratio);
        }
        else{
            //portrate
            height = maxSize;
            width = (int) (height * ratio);
        }

        return Bitmap.createScaledBitmap(bm, width, height, true);
    }


}
