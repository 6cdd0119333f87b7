/*
 * Turns a live stream URL into its server's status page URL, fetches that page on a background
 * thread and parses it into a ShoutcastInfo. On every failure path, fail stores the uri and an
 * error code and returns null. onPostExecute then reports that code before passing the null result
 * on. doInBackground writes the error fields and onPostExecute reads them, and the listener is
 * only called on the main thread.
 */
package com.teldeto.bossjassmanak;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up the status of a live stream on its server's Shoutcast v1 status page: for the stream
 * http://host:port/any the page is http://host:port/7.html, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Only the first uri given to execute is looked up.
 */
final class MetadataTask2 extends MetadataTask<String>
{
	/**
	 * Both methods are called on the main thread. On failure onError comes first, then
	 * onInfoLoaded(null).
	 */
	interface ShoutcastInfoListener
	{
		void onInfoLoaded(ShoutcastInfo info);

		/**
		 * @param code -1: the answer is not a stream status page; -2: network or I/O error;
		 *             -3: the uri cannot be used (malformed or not http)
		 */
		void onError(String uri, int code);
	}

	private static final int ERROR_NOT_STATUS_PAGE = -1;
	private static final int ERROR_IO = -2;
	private static final int ERROR_BAD_URI = -3;

	/**
	 * Applied separately to the connect and to each read, so a slow page can take longer than 15 s
	 * in total.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	/** The page is one short line; a longer answer is not a status page (e.g. audio). */
	private static final int MAX_PAGE_CHARS = 8192;

	private final ShoutcastInfoListener listener;
	// Set by doInBackground, read by onPostExecute (AsyncTask orders the two).
	private String errorUri;
	private int errorCode;

	MetadataTask2(ShoutcastInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... streamUrls)
	{
		String uri = streamUrls[0];
		URL statusUrl;
		try
		{
			URL streamUrl = new URL(uri);
			if (!"http".equalsIgnoreCase(streamUrl.getProtocol()) || streamUrl.getHost().length() == 0)
				return fail(uri, ERROR_BAD_URI);
			statusUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
		}
		catch (MalformedURLException e)
		{
			return fail(uri, ERROR_BAD_URI);
		}

		String page;
		try
		{
			page = fetch(statusUrl);
		}
		catch (IOException e)
		{
			return fail(uri, ERROR_IO);
		}
		// A null page (non-200 answer or too long) is reported as -1, not as a network error.
		ShoutcastInfo info = page != null ? parse(page) : null;
		return info != null ? info : fail(uri, ERROR_NOT_STATUS_PAGE);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// Both calls run on failure, so the listener must accept a null info after onError.
		if (result == null)
			listener.onError(errorUri, errorCode);
		listener.onInfoLoaded((ShoutcastInfo)result);
	}

	private Object fail(String uri, int code)
	{
		errorUri = uri;
		errorCode = code;
		return null;
	}

	/**
	 * Returns the page text, or null when the server answers with anything but a short page.
	 */
	private static String fetch(URL statusUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast v1 servers send the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A non-200 status is not an exception here. It returns null, which the caller reports
			// as -1.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1)
			{
				page.append(buffer, 0, count);
				// Checked after each append, so at most MAX_PAGE_CHARS plus one buffer is read
				// before giving up. An endless audio body cannot stall the task.
				if (page.length() > MAX_PAGE_CHARS)
					return null;
			}
			return page.toString();
		}
		finally
		{
			// In finally, so the connection is also dropped on the early null returns and on
			// exceptions.
			connection.disconnect();
		}
	}

	/**
	 * Returns null when the body is not the seven comma-separated fields. The song title is
	 * everything after the sixth comma, so it may hold commas; its HTML entities are decoded.
	 */
	private static ShoutcastInfo parse(String page)
	{
		String lower = page.toLowerCase(Locale.ROOT);
		int bodyTag = lower.indexOf("<body");
		// start is the index just after the '>' closing the body tag. If "<body" has no '>',
		// indexOf gives -1 and start becomes 0, which the next line turns into end = -1 and so a
		// null result.
		int start = bodyTag >= 0 ? lower.indexOf('>', bodyTag) + 1 : -1;
		int end = start > 0 ? lower.indexOf("</body>", start) : -1;
		if (end < 0)
			return null;

		// A limit of 7 keeps commas in the title: "5,1,9,100,12,128,A, B" gives the title "A, B".
		String[] fields = page.substring(start, end).split(",", 7);
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try
		{
			// The first six fields must all be integers, surrounding spaces allowed. One bad field
			// rejects the page.
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		@SuppressWarnings("deprecation")
		String songTitle = Html.fromHtml(fields[6]).toString().trim();
		// The arguments follow the page fields in the order status, current listeners, unique
		// listeners, peak listeners, max listeners and bitrate, then the title. This is not the
		// order they have on the page.
		return new ShoutcastInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
				numbers[5], songTitle);
	}
}
