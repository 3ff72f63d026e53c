/*
 * Callback contract for the mixi calls: onComplete delivers a result Bundle, onError and onFatal
 * each carry an ErrorInfo, and onCancel carries no data.
 */
package com.galveno.ride100days.mixilib;

import android.os.Bundle;

public interface CallbackListener {

    public void onComplete(Bundle values);
    public void onError(ErrorInfo e);
    public void onFatal(ErrorInfo e);
    public void onCancel();
}
