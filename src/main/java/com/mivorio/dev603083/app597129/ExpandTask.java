package com.mivorio.dev603083.app597129;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches. Podcast34772 holds whichever one runs under this type, so it can
 * cancel it when the progress dialog is cancelled or the activity is destroyed.
 */
abstract class ExpandTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
