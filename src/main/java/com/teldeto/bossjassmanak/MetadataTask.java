package com.teldeto.bossjassmanak;

import android.os.AsyncTask;

/**
 * Base type of the track-info lookups; P is what execute is given (a uri or an asset file).
 * Each subclass hands its result to its listener on the main thread. A cancelled lookup
 * reports nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object>
{
}
