/*
 * Unpacks a ZIP stream into an in-memory map from entry name to bytes, and also keeps the text of
 * a Readme.txt entry in a separate field. Parsing has a 5000 ms budget counted from its start;
 * going over it makes the whole result null. A static default instance is built once, not from a
 * ZIP but from three asset files of one render model, stored under Overlay/ keys.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipFileUtils {
    private static final String TAG = "ZipFileUtils";

    /**
     * The public constructor replaces this with parser's result, so it is null when the stream was
     * null or parsing timed out; the private constructor keeps the empty map.
     */
    HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
    public ZipFileUtils(InputStream inputStream) {
        fileMap = parser(inputStream);
    }

    /**
     * Field initializers run before the constructor body, so a Readme.txt found by parser
     * overwrites this default rather than being reset by it.
     */
    String readme = "None";

    /**
     * Cached by loacDefault; once set, later calls return it without rereading assets.
     */
    static ZipFileUtils defaultZip;

    /**
     * Returns null for a null stream or a timeout, otherwise every accepted entry read so far; an
     * IOException ends the loop but still returns the entries collected before it.
     */
    private HashMap<String, byte[]> parser(InputStream inputStream) {

        Log.d(TAG, "ZipFileUtils::parser() Begin");

        if(inputStream == null)
        {
            Log.d(TAG, "ZipFileUtils::parser() End");
            return null;
        }

        HashMap<String, byte[]> fileStream = new HashMap<String, byte[]>();

        try
        {			
            ZipInputStream zipIn = new ZipInputStream( inputStream );
            ZipEntry zipEntry = null;

            int totalCPFS = 0;
            int totalFS = 0;
            int totalRS = 0;

            byte[] writeBuffer = new byte[1024];
            // Milliseconds from nanoTime, so the budget follows elapsed time rather than the wall
            // clock.
            long startTime = System.nanoTime()/1000000;
            long timeoutMilliSecond = 5000;

            Log.d(TAG, "ZipFileUtils::parser() loading");
            while( (zipEntry = zipIn.getNextEntry()) != null )
            {
                // Directory entries are skipped but still checked against the time budget.
                if(zipEntry.isDirectory())
                {
                    long endTime = System.nanoTime()/1000000;
                    if (endTime - startTime > timeoutMilliSecond)
                    {
                        Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                        zipIn.closeEntry();
                        return null;
                    }

                    continue;
                }

                //get ReadMe info, if has
                if (zipEntry.getName().equals("Readme.txt"))
                {
                    // Read with its own buffer until read returns 0 or less, checking the budget
                    // after each chunk.
                    int len = 0;
                    byte[] buff = new byte[1024];
                    ByteArrayOutputStream readmeStream = new ByteArrayOutputStream();

                    while ((len = zipIn.read(buff)) > 0)
                    {
                        readmeStream.write(buff, 0, len);

                        long endTime = System.nanoTime()/1000000;
                        if (endTime - startTime > timeoutMilliSecond)
                        {
                            Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                            zipIn.closeEntry();
                            return null;
                        }
                    }
                    // toString decodes the bytes with the platform default charset.
                    readme = readmeStream.toString();
                    // The entry is drained now, so it is stored here rather than read again below.
                    fileStream.put(zipEntry.getName(), readmeStream.toByteArray());
                    zipIn.closeEntry();
                    continue;
                }

                //check ZIP file name without illegal string
                String fn = zipEntry.getName();
                // Sizes come from the entry header and are -1 when not known there, so the logged
                // totals may differ from the bytes actually read.
                long fsize = zipEntry.getSize();
                long fcompSize = zipEntry.getCompressedSize();

                byte[] fileContent = null;
                int readSize = 0;
                int freadSize = 0;

                // reject entry names containing relative path segments
                if (fn.contains("../") || fn.contains("./"))
                {
                    // A name like "a/../b" or "./x" contains one of these and is skipped, and
                    // getNextEntry passes over its unread bytes.
                    Log.w(TAG, "ZipFileUtils::parser() : File[" + fn + "] in ZIP file is illegal.");
                    continue;
                }
                
                ByteArrayOutputStream contentWriteStream = new ByteArrayOutputStream();
                // Reads until the end of the entry (-1), checking the budget after each chunk of
                // up to 1024 bytes.
                while ( ( freadSize = zipIn.read(writeBuffer, 0 , writeBuffer.length) ) != -1 )
                {
                    contentWriteStream.write(writeBuffer, 0, freadSize);

                    long endTime = System.nanoTime()/1000000;
                    if (endTime - startTime > timeoutMilliSecond)
                    {
                        Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                        zipIn.closeEntry();
                        return null;
                    }
                }
                fileContent = contentWriteStream.toByteArray();

                if (fileContent == null)
                    Log.d(TAG, "Load compFile [" + fn + "] failure");
                else
                {
                    fileStream.put(fn, fileContent);
                    // Compound assignment narrows the long sizes to int; these totals feed only
                    // the log line after the loop.
                    totalCPFS += fcompSize;
                    totalFS += fsize;
                    totalRS += fileContent.length;
                }

                zipIn.closeEntry();

                // A last check per entry covers time spent in closeEntry.
                long endTime = System.nanoTime()/1000000;
                if (endTime - startTime > timeoutMilliSecond)
                {
                    Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                    zipIn.closeEntry();
                    return null;
                }
            }
            Log.i(TAG, "Compress Data Info : FS = " + totalFS + " CPS = " + totalCPFS + " RS = " + totalRS);
        }
        catch(IOException e)
        {
            Log.d(TAG, "ZipFileUtils::parser() e = " + e);
        }

        Log.d(TAG, "ZipFileUtils::parser() End");
        return fileStream;
    }
    private ZipFileUtils() {

    }

    /**
     * Sizes the buffer from available() and does a single read; any IOException prints the trace
     * and returns null.
     */
    static byte[] read(Context ctx, String filename){
        Log.i(TAG, "open "+ filename);
        try (InputStream is = ctx.getAssets().open(filename)) {
            byte[] buff = new byte[is.available()];
            is.read(buff);
            return buff;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the default through the private constructor, so fileMap starts as the empty
     * initializer map. Each .mtl, .obj and .png asset under rendermodels/<model>/ that reads
     * successfully is stored as Overlay/<model><ext>, and missing ones are left out.
     */
    static ZipFileUtils loacDefault(Context ctx){
        if(defaultZip!=null) return defaultZip;
        defaultZip = new ZipFileUtils();

        String modelName = "vr_controller_tank_0_8";
        String typeName = ".mtl";
        String filename = "rendermodels/"+modelName+"/"+modelName+typeName;
        byte[] buff = read(ctx,filename);
        if(null != buff) {
            defaultZip.fileMap.put("Overlay/"+modelName + typeName,buff);
        }

        typeName = ".obj";
        filename = "rendermodels/"+modelName+"/"+modelName+typeName;
        buff = read(ctx,filename);
        if(null != buff) {
            defaultZip.fileMap.put("Overlay/"+modelName + typeName,buff);
        }

        typeName = ".png";
        filename = "rendermodels/"+modelName+"/"+modelName+typeName;
        buff = read(ctx,filename);
        if(null != buff) {
            defaultZip.fileMap.put("Overlay/"+modelName + typeName,buff);
        }

        defaultZip.readme = "I am client testing render model file for Default";

        return defaultZip;
    }
}
