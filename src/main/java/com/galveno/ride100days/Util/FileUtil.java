/*
 * Saves one list of integers to an app-private file, named when the object is built, using Java
 * object serialization, and reads it back. saveList and loadList use the same context and
 * filename, so a list saved by one instance can be loaded by another built with the same name.
 * Failures are logged through LogUtil and are not thrown to the caller.
 */
package com.galveno.ride100days.Util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class FileUtil {

    static final String TAG = "FileUtil";

    Context context;
    String filename;

    public FileUtil(Context context, String filename) {
        this.context = context;
        this.filename = filename;
    }

    public void saveList(ArrayList<Integer> list) {
        // MODE_PRIVATE replaces any existing file, so each save overwrites the previous list
        // rather than appending. Both streams are closed also when writing fails.
        try (FileOutputStream outFile = context.openFileOutput(filename, Context.MODE_PRIVATE);
                ObjectOutputStream outObject = new ObjectOutputStream(outFile)) {
            outObject.writeObject(list);
        } catch (FileNotFoundException e) {
            LogUtil.errorProc(TAG, e);
        } catch (IOException e) {
            LogUtil.errorProc(TAG, e);
        }
    }

    public ArrayList<Integer> loadList() {
        // Starts as an empty list, so a missing or unreadable file gives an empty list instead of
        // null; any exception below leaves this value in place.
        ArrayList<Integer> list = new ArrayList<Integer>();

        try (FileInputStream inFile = context.openFileInput(filename);
                ObjectInputStream inObject = new ObjectInputStream(inFile)) {
            // The generic cast is unchecked: at runtime only the outer ArrayList type is checked,
            // not the type of its elements.
            list = (ArrayList<Integer>) inObject.readObject();
        } catch (FileNotFoundException e) {
            // Thrown by openFileInput when the file does not exist yet, for example before the
            // first saveList call.
            LogUtil.errorProc(TAG, e);
        } catch (StreamCorruptedException e) {
            LogUtil.errorProc(TAG, e);
        } catch (IOException e) {
            LogUtil.errorProc(TAG, e);
        } catch (ClassNotFoundException e) {
            LogUtil.errorProc(TAG, e);
        }

        return list;
    }
}
