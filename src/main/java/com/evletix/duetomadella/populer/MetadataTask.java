package com.evletix.duetomadella.populer;

import android.os.AsyncTask;

/**
 * Common type of the background tasks that fetch track info, so a screen can keep any of them
 * in one field and cancel it.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
