/*
 * Callback interface that receives an HTTP request's codes and result text.
 */
package com.app.dajiayiguan;

public interface PBHttpListener {
    public void onSuccess(int requestCode, int statusCode, String result);
}
