/*
 * Callback the app uses to pass pause and resume events on.
 */
package com.ixlaza.sisyphus_service;

interface AppStatusListener {
    void onAppPause();

    void onAppResume();
}
